/*
 * Runs the login screen and main menu of a handheld scanner app. On creation it downloads the user
 * list, the table list and the pending reasons over HTTP, and it asks the server for the device's
 * last error. The operator fills up to five user spinners by picking or scanning. Login hides the
 * login layout, shows a three-tab menu, opens a WebSocket client and starts a one-minute ping
 * loop. A WebSocket HELLO makes it register each chosen user with the chosen table. One shared
 * popup shows OK and NG alerts. An NG alert can lock the screen until a scanned ID passes the
 * server's unlock check. The static fields share this state with other classes.
 */
package com.bravonor.anickd;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.keyence.autoid.sdk.scan.DecodeResult;
import com.bravonor.anickd.lib.ActionListenerCallback;
import com.bravonor.anickd.lib.CkdInterface;
import com.bravonor.anickd.lib.ErrorCode;
import com.bravonor.anickd.lib.KeyMapping;
import com.bravonor.anickd.lib.ProductionSchedule;
import com.bravonor.anickd.lib.Scanner;
import com.bravonor.anickd.lib.Settings;
import com.bravonor.anickd.lib.SpinAdapter;
import com.bravonor.anickd.lib.TableMaster;
import com.bravonor.anickd.lib.User;
import com.bravonor.anickd.lib.common.AsyncHttpClient;
import com.bravonor.anickd.lib.common.CallbackListener;
import com.bravonor.anickd.lib.common.CustomEditText;
import com.bravonor.anickd.lib.common.MessageListener;
import com.bravonor.anickd.lib.common.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import okhttp3.WebSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scanner delivers decoded barcodes through processData. The interfaces bring in the HTTP result
 * callback (onFinished), the WebSocket message callback (onMessage), and the job and stage
 * getters, which both return null here.
 */
public class MainActivity extends Scanner implements CallbackListener, MessageListener, CkdInterface {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Holds the three menu pages added in onCreate. setupWithViewPager then turns them into tabs.
     */
    private ViewPagerAdapter viewPagerAdapter;

    /**
     * Set in onCreate. The static ping runnable reads string resources through it, and the lock
     * check in alertError reads the user map through it, so it must be set before either runs.
     */
    public static MainActivity instance = null;
    /**
     * Replaced whenever WsClient.getInstance is called with arguments: at login, in onResume when
     * the connection has dropped, and when the activity is created with intent extras.
     */
    public static WsClient wsClient = null;
    /**
     * Filled only when the pending_master response parses as a JSON array. It stays null until
     * then and keeps its earlier value if parsing fails.
     */
    public static JSONArray pendingMasterJsonArray = null;
    /**
     * Maps user id to User and includes a blank User under the key "". The download replaces it
     * with a new empty map before parsing, so an empty or unparsable response leaves it empty.
     */
    public static HashMap<String, User> userHashMap=null;
    /**
     * Maps table id to TableMaster and is built the same way as userHashMap, with a blank entry
     * under "" and an empty map after an empty or failed response.
     */
    public static HashMap<String,TableMaster> tblHashMap=null;

    // Storage Permissions variables
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Requested in onCreate with request code REQUEST_EXTERNAL_STORAGE when write access has not
     * been granted.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * One handler is shared by all instances and drives the ping loop. The login handler calls
     * removeCallbacks before postDelayed, so at most one chain of pings is queued.
     */
    private static Handler handler = new Handler();
    /**
     * 1000 * 60 * 1 = 60000 ms between ticks of the ping loop.
     */
    private static final int interval = 1000 * 60 * 1; // 1 min

    /**
     * On each tick it either reconnects or sends a PING carrying the user, the device number and
     * the device type. It then schedules itself again, so the loop keeps going until
     * removeCallbacks is called.
     */
    private static Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // A missing or disconnected client gets a connect call in place of a ping; pinging
            // resumes on a later tick once the client reports it is connected.
            if (wsClient == null || wsClient.isConnected() == false) {
                wsClient.connect();
            } else {
                try {
                    JSONObject j_ext = new JSONObject();
                    j_ext.put("user_id", Settings.getUser());
                    j_ext.put("device_id", Settings.getDeviceNo());
                    j_ext.put("device_type", instance.getString(R.string.device_type));
                    WsClient.getInstance().sendMessage(
                            WsProtocol.encapsulation(WsProtocol.COMMAND.PING.toString(),
                                    j_ext));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Reposted after both branches and after a caught exception, so a failed ping does not
            // end the loop.
            handler.postDelayed(runnable, interval);
        }
    };

    /**
     * Set to true when get_log_last_error shows an NG alert. It is cleared by a scan that passes
     * the unlock check or by the level check in alertError. While it is true, ENT on the popup
     * does nothing and every scan goes to the unlock path.
     */
    private boolean screen_locked = false;
    /**
     * Read only in processData. When it is true and the HT_WAIT_SERVER_RESPONSE setting equals
     * "1", scans are answered with a wait message and not processed.
     */
    private boolean waiting_ws_response = false;


    /**
     * Counts taps on the main title. The seventh tap opens the settings screen and resets the
     * count to 0. Being static, the count outlives a recreated activity.
     */
    private static int title_click = 0;
    private RelativeLayout popupLayout2;
    private TextView lbl_main_title;
    private TextView lbl_err;
    private Button btn_adduser;
    private RelativeLayout layout_login;
    private RelativeLayout layout_menu;
    private TextView lbl_version;
    /**
     * Runs from 1 to 5. It tracks how far the add and clear buttons have gone, and it picks which
     * user spinner the next scan fills. Being static, it outlives a recreated activity.
     */
    private static int add_user_num = 1;


    /**
     * The ID from the last scan that passed the unlock check. clear_log_ng sends it as both
     * user_id and event_det, and it is null before any unlock.
     */
    private String str_leader;
    /**
     * The user ids read from the five spinners when login is clicked. They are null until that
     * handler runs, and "" stands for the blank first row. The HELLO handler registers each one
     * that is not "".
     */
    private String str_user1;
    private String str_user2;
    private String str_user3;
    private String str_user4;
    private String str_user5;
    /**
     * Shared by all five user spinners; row 0 is the blank user. It stays null until a non-empty
     * user list downloads, and calls made on it before then throw.
     */
    private SpinAdapter usrListArrayAdapter;
    /**
     * Bound to the table spinner, with row 0 as the blank table. It stays null until a non-empty
     * table list downloads.
     */
    private SpinAdapter tblListArrayAdapter;
    private CustomEditText txt_password;
    private Spinner user1;
    private Spinner user2;
    private Spinner user3;
    private Spinner user4;
    private Spinner user5;
    private Button btn_login;

    @Override
    public String getJobId() {
        // Returns null; no job id comes from this activity.
        return null;
    }

    @Override
    public String getStage() {
        // Returns null; no stage comes from this activity.
        return null;
    }

    @Override
    public void onFinished(String result) {
        // Only logs the result; nothing else reacts to it.
        Log.d(getString(R.string.tag), "onFinished() on class " + getLocalClassName()
                + "|result:"+result);
    }

    @Override
    public void onResume() {
        // Runs on every return to the screen, including after the settings activity. Before anyone
        // has logged in, nothing here runs past the next check.
        super.onResume();
        Log.d(getString(R.string.tag), "onResume() on class " + getLocalClassName());
        // With no logged-in user there is no user id to send, so the WebSocket work is skipped.
        if (Settings.getLoginUser() == null) return;
        WsClient client = WsClient.getInstance();
        if (client != null) {
            // Points the existing client's messages back to this activity, so HELLO and
            // REGISTER_ACK reach onMessage again after another screen had them.
            client.setOnMessageListener(this);
            if (client.isConnected() == false) {
                // A disconnected client is rebuilt only when the management list has a ws_node
                // address.
                if (Settings.getMgmtList().containsKey("ws_node") &&
                        Settings.getLoginUser() != null) {
                    // build new one
                    wsClient = WsClient.getInstance(this,
                            this,
                            getApplicationContext(),
                            Settings.getMgmtList().get("ws_node"));
                }
            }

            // RESET_REQUEST is sent with the logged-in user's id whether or not the client was
            // rebuilt just above. Any failure is only logged.
            try {
                JSONObject j_ext = new JSONObject();
                j_ext.put("user_id", Settings.getLoginUser().getId());
                j_ext.put("device_id", Settings.getDeviceNo());
                j_ext.put("device_type", getString(R.string.device_type));
                WsClient.getInstance().sendMessage(
                        WsProtocol.encapsulation(WsProtocol.COMMAND.RESET_REQUEST.toString(),
                                j_ext));
            } catch (Exception e) {
                Log.e(getString(R.string.tag), "ERROR:"+e.getMessage());
            }
        } else {
            // With no client at all, one is built when ws_node is configured, and no RESET_REQUEST
            // is sent on this pass.
            if (Settings.getMgmtList().containsKey("ws_node") &&
                    Settings.getLoginUser() != null) {
                // build new one
                wsClient = WsClient.getInstance(this,
                        this,
                        getApplicationContext(),
                        Settings.getMgmtList().get("ws_node"));
            }
        }


    }


    @Override
    public void onMessage(WebSocket webSocket, String text) {
        // Dispatches on the message's "cmd" through WsProtocol.COMMAND.valueOf. A name that is not
        // in the enum throws IllegalArgumentException, which the second catch logs.
        Log.d(getString(R.string.tag), String.format("%s : received -> \"%s\"", getLocalClassName(), text));
        try {
            JSONObject jsonObject = new JSONObject(text);
            switch (WsProtocol.COMMAND.valueOf(jsonObject.getString("cmd"))) {
                case HELLO:
                    // The "ext" member holds JSON as a string, so it is parsed a second time to
                    // read the server's client id.
                    JSONObject j_ext = new JSONObject(jsonObject.getString("ext"));
                    WsClient.getInstance().client_id = j_ext.getInt("id");

                    // Reads the table spinner's position. With no table adapter the registration
                    // carries "" as the table id.
                    int selected_id = ((Spinner) findViewById(R.id.ddl_tableid)).getSelectedItemPosition();
                    String table_id = tblListArrayAdapter == null ? "" : tblListArrayAdapter.getItem(selected_id).getId();

                    // Sends one REGISTER_REQUEST per filled user slot, each with the same device
                    // and table. For example, if slots 1 and 3 hold ids and the rest hold "",
                    // exactly two requests go out.
                    if (!str_user1.equals("")){
                        j_ext = new JSONObject();
                        j_ext.put("user_id", str_user1);
                        j_ext.put("device_id", Settings.getDeviceNo());
                        j_ext.put("device_type", getString(R.string.device_type));
                        j_ext.put("tablemaster_id",table_id);
                        WsClient.getInstance().sendMessage(
                                WsProtocol.encapsulation(WsProtocol.COMMAND.REGISTER_REQUEST.toString(),
                                        j_ext));
                    }

                    if (!str_user2.equals("")){
                        j_ext = new JSONObject();
                        j_ext.put("user_id", str_user2);
                        j_ext.put("device_id", Settings.getDeviceNo());
                        j_ext.put("device_type", getString(R.string.device_type));
                        j_ext.put("tablemaster_id",table_id);
                        WsClient.getInstance().sendMessage(
                                WsProtocol.encapsulation(WsProtocol.COMMAND.REGISTER_REQUEST.toString(),
                                        j_ext));
                    }

                    if (!str_user3.equals("")){
                        j_ext = new JSONObject();
                        j_ext.put("user_id", str_user3);
                        j_ext.put("device_id", Settings.getDeviceNo());
                        j_ext.put("device_type", getString(R.string.device_type));
                        j_ext.put("tablemaster_id",table_id);
                        WsClient.getInstance().sendMessage(
                                WsProtocol.encapsulation(WsProtocol.COMMAND.REGISTER_REQUEST.toString(),
                                        j_ext));
                    }

                    if (!str_user4.equals("")){
                        j_ext = new JSONObject();
                        j_ext.put("user_id", str_user4);
                        j_ext.put("device_id", Settings.getDeviceNo());
                        j_ext.put("device_type", getString(R.string.device_type));
                        j_ext.put("tablemaster_id",table_id);
                        WsClient.getInstance().sendMessage(
                                WsProtocol.encapsulation(WsProtocol.COMMAND.REGISTER_REQUEST.toString(),
                                        j_ext));
                    }

                    if (!str_user5.equals("")){
                        j_ext = new JSONObject();
                        j_ext.put("user_id", str_user5);
                        j_ext.put("device_id", Settings.getDeviceNo());
                        j_ext.put("device_type", getString(R.string.device_type));
                        j_ext.put("tablemaster_id",table_id);
                        WsClient.getInstance().sendMessage(
                                WsProtocol.encapsulation(WsProtocol.COMMAND.REGISTER_REQUEST.toString(),
                                        j_ext));
                    }
                    break;
                // The server acknowledged a registration, so the client's status goes back to
                // IDLE.
                case REGISTER_ACK:
                    WsClient.getInstance().status = WsClient.STATUS.IDLE;
                    break;
                // Every other command is ignored here.
                default:
                    break;
            }

        } catch (JSONException e) {
            Log.e(getString(R.string.tag), "ERROR:"+e.getMessage());
        } catch (Exception e) {
            Log.e(getString(R.string.tag), "ERROR:"+e.getMessage());
        }
    }


    /**
     * Posts the device number to api_tablet.php and reads back an array of records holding
     * error_det, error_code and stage. Each record whose code is not "0" opens a locking NG alert.
     * All the alerts share one popup, so the last such record's text is the one left showing.
     */
    private void get_log_last_error() {
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", "get_log_last_error");
            json.put("device_id", Settings.getDeviceNo());

            new AsyncHttpClient(this.getApplicationContext(),
                    Settings.getMgmtList().get("web_api") + "/api_tablet.php",
                    json.toString()) {
                @Override
                public void onFinished(String response, int resp_code) {
                    Log.d(getString(R.string.tag), "response: " + response);
                    try {
                        // A body that is not a JSON array lands in the catch below and shows an
                        // error dialog.
                        JSONArray jArray = new JSONArray(response);
                        Log.d(getString(R.string.tag), "response json length: " + jArray.length());

                        for (int i = 0; i < jArray.length(); i++) {
                            String str_error         =  jArray.getJSONObject(i).getString("error_det");
                            String str_error_code    =  jArray.getJSONObject(i).getString("error_code");
                            String str_error_stage    =  jArray.getJSONObject(i).getString("stage");

                            // The code is compared as text, so only the exact string "0" counts as
                            // no error; "00" or "" would still raise the alert.
                            if (!str_error_code.equals("0")){
                                // The assignment inside the argument list sets screen_locked to
                                // true and also passes true as isLockScreen. From here on ENT is
                                // ignored and scans go to the unlock path.
                                alertError("ERROR:"+"\r\n"+str_error_stage+"\r\nCODE :"+ str_error_code +"\r\n" +str_error, new ActionListenerCallback() {
                                            // Both callbacks are empty, so the outcome of the
                                            // level check in alertError leads to nothing further
                                            // here.
                                            @Override
                                            public void onActionSuccess(String successMessage) throws Exception {
                                            }

                                            @Override
                                            public void onActionFailure(Throwable throwableError) {
                                            }
                                        }
                                        ,screen_locked=true);

                            }
                        }

                    } catch (JSONException e) {
                        // Runs when the response does not parse; the error text goes into a
                        // dialog.
                        new SweetAlertDialog(MainActivity.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("ERROR")
                                .setContentText(e.getMessage())
                                .show();
                    }
                }
            }.execute();

        } catch (JSONException e) {
            // Runs if building the request body throws; the request is not sent.
            new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("ERROR")
                    .setContentText(e.getMessage())
                    .show();
        }

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // only ENT is handled here: it clears the NG log or submits the login
        if ((keyCode >= KeyMapping.P1.getId() && keyCode <= KeyMapping.P4.getId())
                || keyCode != KeyMapping.ENT.getId()) {
            return super.onKeyUp(keyCode, event);
        }

        // With the popup showing and the screen not locked, ENT asks the server to clear the NG
        // log, crediting str_leader.
        if (popupLayout2.getVisibility() == View.VISIBLE) {
            // a locked screen waits for a permitted user's scan
            if (screen_locked) return false;
            try {
                try {

                    JSONObject json = new JSONObject();
                    json.put("cmd", "clear_log_ng");
                    json.put("device_id", Settings.getDeviceNo());
                    json.put("user_id", str_leader);
                    json.put("event_det", str_leader);

                    // The popup is hidden only when the server answers, whatever the response code
                    // or body.
                    new AsyncHttpClient(this.getApplicationContext(),
                            Settings.getMgmtList().get("web_api") + "/api_tablet.php",
                            json.toString()) {
                        @Override
                        public void onFinished(String response, int resp_code) {
                            Log.d(getString(R.string.tag), "response: " + response);
                            popupLayout2.setVisibility(View.GONE);
                        }
                    }.execute();

                } catch (JSONException e) {
                    new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("ERROR")
                            .setContentText(e.getMessage())
                            .show();
                }
            } catch (Exception e1) {
            }

        } else if (layout_login.getVisibility() == View.VISIBLE) {
            // When the login layout is showing, ENT acts like the login button. Focus moves to the
            // button before the click so the focused view matches the action.
            Log.d(getString(R.string.tag), "do button perform click");
            btn_login.requestFocus();
            btn_login.performClick();
        }
        // ENT returns false in every branch, so this method never reports the event as handled.
        return false;
    }

    /**
     * Reuses the shared popup as a green OK box with the ID field hidden. Clicking OK sends
     * clear_log_ng and hides the popup once the server answers.
     */
    private void alertOk(String msg, ActionListenerCallback callback) {
        // default_view, assigned to the txt_tmp view in onCreate, takes focus so no input field
        // stays focused while the popup shows.
        default_view.requestFocus();
        RelativeLayout layout = popupLayout2;
        TextView lbl_msg = findViewById(R.id.popupLayout2_txt);
        Button btn = findViewById(R.id.popupLayout2_btn1);
        EditText txt_leader_password = findViewById(R.id.txt_leader_password);
        txt_leader_password.setEnabled(false);

        lbl_msg.setText(msg);
        lbl_msg.setTextColor(getColor(R.color.black));
        layout.setVisibility(View.VISIBLE);
        txt_leader_password.setVisibility(View.GONE);
        btn.setBackgroundColor(getColor(R.color.green));
        btn.setTextColor(getColor(R.color.white));
        btn.setText("OK [ENT]");
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("cmd", "clear_log_ng");
                        json.put("device_id", Settings.getDeviceNo());
                        json.put("user_id", str_leader);
                        json.put("event_det", str_leader);

                        new AsyncHttpClient(getApplicationContext(),
                                Settings.getMgmtList().get("web_api") + "/api_tablet.php",
                                json.toString()) {
                            @Override
                            public void onFinished(String response, int resp_code) {
                                Log.d(getString(R.string.tag), "response: " + response);
                                layout.setVisibility(View.GONE);
                            }
                        }.execute();

                    } catch (JSONException e) {
                        new SweetAlertDialog(MainActivity.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("ERROR")
                                .setContentText(e.getMessage())
                                .show();
                    }
                    // The callback runs as soon as the request is queued, before any server reply;
                    // exceptions it throws are swallowed by the outer catch.
                    callback.onActionSuccess("");
                } catch (Exception ex) {

                }
            }
        });
    }

    /**
     * Shorthand for a red "NG" alert whose unlock level is read from the setting named by
     * LEVEL_PERMIT_UNLOCK_SCREEN.
     */
    private void alertError(String msg, ActionListenerCallback callback,Boolean isLockScreen) {
        alertError(msg, callback,isLockScreen,
                R.string.LEVEL_PERMIT_UNLOCK_SCREEN,
                R.color.red,
                R.color.red,
                R.color.white,
                "NG");
    }

    /**
     * Sets up the shared popup and binds its button. In lock mode the button runs a level check: a
     * missing level setting fails with E111, an ID not in userHashMap fails with E112, and a level
     * not in the list fails with E122. Otherwise it clears the lock, hides the popup and passes
     * the ID to onActionSuccess. Without the lock it just hides the popup and reports success.
     */
    private void alertError(String msg, ActionListenerCallback callback, Boolean isLockScreen, int level_permit,int txt_color,int btn_bg_color,int btn_txt_color,String btn_prefix) {
        default_view.requestFocus();
        RelativeLayout layout = popupLayout2;
        TextView lbl_msg = findViewById(R.id.popupLayout2_txt);
        Button btn = findViewById(R.id.popupLayout2_btn1);
        final EditText txt_leader_password = findViewById(R.id.txt_leader_password);
        txt_leader_password.setEnabled(false);

        // isLockScreen is unboxed here, so a null argument throws.
        if (isLockScreen == true) {
            txt_leader_password.setVisibility(View.VISIBLE);
            txt_leader_password.setText("");

            // The siren plays only for a locking alert whose prefix is "NG", compared without
            // regard to case. A non-locking alert plays a tone.
            if (btn_prefix.equalsIgnoreCase("NG")) {
                Utils.playMedia(getApplicationContext(), R.raw.ship_siren);
            }
        } else {
            txt_leader_password.setVisibility(View.GONE);
            Utils.playTones(ToneGenerator.TONE_CDMA_ABBR_ALERT, 10000, 900);
        }

        lbl_msg.setText(msg);

        lbl_msg.setTextColor(getColor(txt_color));
        layout.setVisibility(View.VISIBLE);
        btn.setBackgroundColor(getColor(btn_bg_color));
        btn.setTextColor(getColor(btn_txt_color));
        // For example, the short form with the lock gives the label "NG [scan]"; without the lock
        // it reads "NG [ENT]".
        btn.setText(btn_prefix + " [" + (isLockScreen ? "scan":"ENT") + "]");
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (isLockScreen == false) {
                        layout.setVisibility(View.GONE);
                        callback.onActionSuccess("");
                        return;
                    } else {

                        // getString(level_permit) turns the resource id into the key looked up in
                        // the management settings.
                        if (Settings.getMgmtList().containsKey(getString(level_permit)) == false) {
                            callback.onActionFailure(new Exception(String.valueOf(ErrorCode.E111.getId())));
                            return;
                        } else {
                            // The setting's value is split on the DELIMITER_SETTINGS string into
                            // the list of user levels allowed to unlock.
                            List<String> levelTokens = Arrays.asList(Settings.getMgmtList().get(getString(level_permit)).split(getString(R.string.DELIMITER_SETTINGS)));
                            final EditText txt_leader_password = findViewById(R.id.txt_leader_password);
                            txt_leader_password.setEnabled(false);

                            // The text in the ID field must match a key of the downloaded user map
                            // exactly. If the map was never loaded, the resulting exception is
                            // swallowed and nothing happens.
                            if (instance.userHashMap.containsKey(txt_leader_password.getText().toString()) == false) {
                                callback.onActionFailure(new Exception(String.valueOf(ErrorCode.E112.getId())));
                                return;
                            } else {
                                User user = instance.userHashMap.get(txt_leader_password.getText().toString());
                                // Exact string match; for example, with allowed levels ["A", "B"],
                                // a user whose level is "B" unlocks and one whose level is "C"
                                // gets E122.
                                if (levelTokens.contains(user.getLevel())) {
                                    screen_locked = false;
                                    layout.setVisibility(View.GONE);
                                    callback.onActionSuccess(txt_leader_password.getText().toString());
                                } else {
                                    callback.onActionFailure(new Exception(String.valueOf(ErrorCode.E122.getId())));
                                }
                            }
                        }

                    }

                } catch (Exception ex) {

                }
            }
        });
    }


    /**
     * Posts "inquiry" to pending_master.php and keeps the raw response array in
     * pendingMasterJsonArray. Failures are only logged.
     */
    private void downloadPendingReason() {
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", "inquiry");


            new AsyncHttpClient(this.getApplicationContext(),
                    Settings.getMgmtList().get("web_api") + "/pending_master.php",
                    json.toString()) {
                @Override
                public void onFinished(String response, int resp_code) {
                    Log.d(getString(R.string.tag), "response: " + response);
                    try {
                        pendingMasterJsonArray = new JSONArray(response);
                    } catch (JSONException e) {
                        Log.e(getString(R.string.tag), "ERROR:"+e.getMessage());
                    }
                }
            }.execute();

        } catch (JSONException e) {
            Log.e(getString(R.string.tag), "ERROR:"+e.getMessage());
        }

    }

    /**
     * Posts "search" to table_master.php. It builds one TableMaster per record behind a blank
     * first entry, indexes them by id in tblHashMap, and binds the array to the table spinner.
     */
    private void downloadTableMaster() {
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", "search");

            new AsyncHttpClient(this.getApplicationContext(),
                    Settings.getMgmtList().get("web_api") + "/table_master.php",
                    json.toString()) {
                @Override
                public void onFinished(String response, int resp_code) {
                    Log.d(getString(R.string.tag), "response: " + response);
                    try {
                        // The map is replaced before the body is parsed, so a parse failure leaves
                        // an empty map and not the previous one.
                        tblHashMap = new HashMap<>();
                        JSONArray jArray = new JSONArray(response);
                        Log.d(getString(R.string.tag), "response json length: " + jArray.length());

                        // An empty list returns before any adapter is made, so the spinner and
                        // tblListArrayAdapter keep what they had.
                        if (jArray.length() == 0) {
                            return;
                        }

                        // One extra slot holds the blank row. For example, 2 records give an array
                        // of length 3, with index 0 blank and the records at 1 and 2.
                        TableMaster[] tablemaster = new TableMaster[jArray.length() + 1];
                        tablemaster[0] = new TableMaster("", "");
                        tblHashMap.put("", tablemaster[0]);

                        Integer iarr = 1;
                        for (int i = 0; i < jArray.length(); i++) {
                            Log.d(getString(R.string.tag), String.valueOf(i));
                            String id = jArray.getJSONObject(i).getString("id");
                            Log.d(getString(R.string.tag), id);
                            String name = jArray.getJSONObject(i).getString("name");

                            // iarr always equals i + 1, which keeps the blank row at index 0.
                            tablemaster[iarr] = new TableMaster(id, name);
                            tblHashMap.put(id, tablemaster[iarr]);
                            iarr++;
                        }

                        Spinner ddl_tbl = findViewById(R.id.ddl_tableid);
                        tblListArrayAdapter = new SpinAdapter(
                                getApplicationContext(),
                                R.layout.spinner_usr_list,
                                tablemaster);
                        ddl_tbl.setAdapter(tblListArrayAdapter);

                    } catch (JSONException e) {
                        Log.e(getString(R.string.tag), "ERROR:"+e.getMessage());
                    }
                }
            }.execute();

        } catch (JSONException e) {
            Log.e(getString(R.string.tag), "ERROR:"+e.getMessage());
        }

    }

    /**
     * Posts "search" to users.php and builds the shared user adapter the same way as the table
     * list, with a blank User at row 0. Only ddl_user1 is bound here; the add button binds the
     * other spinners when it shows them.
     */
    private void downloadUser() {
        // 0. download the recent user
        // 1. perform search operation
        try {
           JSONObject json = new JSONObject();
            json.put("cmd", "search");

            new AsyncHttpClient(this.getApplicationContext(),
                    Settings.getMgmtList().get("web_api") + "/users.php",
                    json.toString()) {
                @Override
                public void onFinished(String response, int resp_code) {
                    // the user list carries passwords, so the body is not logged
                    Log.d(getString(R.string.tag), "response received");
                    try {
                        userHashMap = new HashMap<>();
                        JSONArray jArray = new JSONArray(response);
                        Log.d(getString(R.string.tag), "response json length: " + jArray.length());

                        // An empty user list returns with the map already emptied and
                        // usrListArrayAdapter unchanged.
                        if (jArray.length() == 0) {
                            return;
                        }

                        // For example, 3 users give an array of 4, so spinner position p shows
                        // users[p] and position 0 is blank.
                        User[] users = new User[jArray.length() + 1];
                        users[0] = new User("", "", "","","","");
                        userHashMap.put("",users[0]);

                        Integer arr = 1;
                        for (int i = 0; i < jArray.length(); i++) {
                            Log.d(getString(R.string.tag), String.valueOf(i));
                            String id = jArray.getJSONObject(i).getString("id");
                            Log.d(getString(R.string.tag), id);
                            String name = jArray.getJSONObject(i).getString("name");
                            String dept = jArray.getJSONObject(i).getString("dept_id");
                            String role = jArray.getJSONObject(i).getString("auth_id");
                            String password = jArray.getJSONObject(i).getString("password");
                            String status = jArray.getJSONObject(i).getString("status");

                            users[arr] = new User(id, name, password, dept, role, status);
                            // A repeated id overwrites the earlier map entry, but both users stay
                            // in the array shown by the spinners.
                            userHashMap.put(id,users[arr]);
                            arr++;
                        }

                        Spinner ddl_user = findViewById(R.id.ddl_user1);
                        usrListArrayAdapter = new SpinAdapter(
                                getApplicationContext(),
                                R.layout.spinner_usr_list,
                                users);
                        ddl_user.setAdapter(usrListArrayAdapter);

                    } catch (JSONException e) {
                        Log.e(getString(R.string.tag), "ERROR:"+e.getMessage());
                    }
                }
            }.execute();

        } catch (JSONException e) {
            Log.e(getString(R.string.tag), "ERROR:"+e.getMessage());
        }

    }

    private void init() {
        // The three requests are started without waiting on each other, so their responses can
        // arrive in any order.
        downloadUser();
        downloadTableMaster();
        downloadPendingReason();
    }

    @Override
    public void processData(String data, DecodeResult.Result result, String codeType) {
        try {
            if (waiting_ws_response && Settings.getMgmtList().get("HT_WAIT_SERVER_RESPONSE").equals("1")) {
                alertOk("Please waiting for server response.", new ActionListenerCallback() {
                    @Override
                    public void onActionSuccess(String successMessage) {
                    }

                    @Override
                    public void onActionFailure(Throwable throwableError) {
                    }
                });
                return;
            }

            Log.d(getString(R.string.tag), "data read:" + data);
            // Before the user list has loaded, usrListArrayAdapter is null. The call below then
            // throws, the outer catch logs it, and the scan is dropped.
            User user = (User) usrListArrayAdapter.findItem(data);
            int pos = usrListArrayAdapter.getPosition(user);
            Log.d(getString(R.string.tag), "user list index:" + pos);

            // a scanned leader ID unlocks the locked screen
            if (screen_locked) {
                // The scanned data goes into the ID field, then check_user_unlock runs. An empty
                // result shows a toast and keeps the lock. A non-empty result stores the ID in
                // str_leader, turns the popup into a green "Unlock complete" box and clears the
                // lock. The popup stays open, so the next ENT sends clear_log_ng crediting that
                // ID.
                EditText txt_leader_password = findViewById(R.id.txt_leader_password);
                txt_leader_password.setEnabled(false);
                txt_leader_password.setText(data);
                try {
                    JSONObject json = new JSONObject();
                    json.put("cmd", "check_user_unlock");
                    json.put("id", data);

                    new AsyncHttpClient(this.getApplicationContext(),
                            Settings.getMgmtList().get("web_api") + "/api_tablet.php",
                            json.toString()) {
                        @Override
                        public void onFinished(String response, int resp_code) {
                            Log.d(getString(R.string.tag), "response: " + response);
                            try {
                                JSONArray jArray = new JSONArray(response);
                                Log.d(getString(R.string.tag), "response json length: " + jArray.length());

                                if (jArray.length() == 0) {
                                    Toast.makeText(MainActivity.this, "Not found users", Toast.LENGTH_SHORT).show();
                                } else {
                                    RelativeLayout layout = popupLayout2;
                                    TextView lbl_msg = findViewById(R.id.popupLayout2_txt);
                                    Button btn = findViewById(R.id.popupLayout2_btn1);
                                    EditText txt_leader_password = findViewById(R.id.txt_leader_password);
                                    txt_leader_password.setText(data.trim());
                                    str_leader = data.trim();
                                    txt_leader_password.setEnabled(false);
                                    lbl_msg.setText("Unlock complete");
                                    layout.setVisibility(View.VISIBLE);
                                    txt_leader_password.setVisibility(View.GONE);
                                    btn.setBackgroundColor(getColor(R.color.green));
                                    btn.setTextColor(getColor(R.color.white));
                                    btn.setText("OK [ENT]");
                                    screen_locked = false;
                                }
                            } catch (JSONException e) {
                                new SweetAlertDialog(MainActivity.this, SweetAlertDialog.ERROR_TYPE)
                                        .setTitleText("ERROR")
                                        .setContentText(e.getMessage())
                                        .show();
                            }
                        }
                    }.execute();

                } catch (JSONException e) {
                    new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("ERROR")
                            .setContentText(e.getMessage())
                            .show();
                }
                // An unlock scan stops here and never fills a user slot or starts a login.
                return;
            }

            // Each scan fills the spinner chosen by the counter and then advances it, even when
            // the ID is not found. For example, three scans fill slots 1, 2 and 3 and leave the
            // counter at 4. Slot 5 keeps the counter at 5. The counter also drives the add and
            // clear buttons, so a scan moves it without showing a spinner or binding an adapter.
            switch (add_user_num) {
                case 1:
                    if (user != null) {
                        ((Spinner) findViewById(R.id.ddl_user1)).setSelection(pos);
                    } else {
                        Toast.makeText(getApplicationContext(), "User ID[" + data + "] not found!", Toast.LENGTH_LONG).show();
                    }
                    add_user_num = 2;
                    break;
                case 2:
                    if (user != null) {
                        ((Spinner) findViewById(R.id.ddl_user2)).setSelection(pos);
                    } else {
                        Toast.makeText(getApplicationContext(), "User ID[" + data + "] not found!", Toast.LENGTH_LONG).show();
                    }
                    add_user_num = 3;
                    break;
                case 3:
                    if (user != null) {
                        ((Spinner) findViewById(R.id.ddl_user3)).setSelection(pos);
                    } else {
                        Toast.makeText(getApplicationContext(), "User ID[" + data + "] not found!", Toast.LENGTH_LONG).show();
                    }
                    add_user_num = 4;
                    break;
                case 4:
                    if (user != null) {
                        ((Spinner) findViewById(R.id.ddl_user4)).setSelection(pos);
                    } else {
                        Toast.makeText(getApplicationContext(), "User ID[" + data + "] not found!", Toast.LENGTH_LONG).show();
                    }
                    add_user_num = 5;
                    break;
                case 5:
                    if (user != null) {
                        ((Spinner) findViewById(R.id.ddl_user5)).setSelection(pos);
                    } else {
                        Toast.makeText(getApplicationContext(), "User ID[" + data + "] not found!", Toast.LENGTH_LONG).show();
                    }
                    break;
                default:
                    break;
            }

            // a known user logs in automatically
            if (user != null) {
                // Every known ID scanned, in any slot, asks the server for check_user_auto_login.
                // A non-empty answer puts the returned name on the user label and runs the login
                // handler, which reads the spinners, including the one the scan just set.
                try {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("cmd", "check_user_auto_login");
                        json.put("id", data);

                        new AsyncHttpClient(this.getApplicationContext(),
                                Settings.getMgmtList().get("web_api") + "/api_tablet.php",
                                json.toString()) {
                            @Override
                            public void onFinished(String response, int resp_code) {
                                Log.d(getString(R.string.tag), "response: " + response);
                                try {
                                    JSONArray jArray = new JSONArray(response);
                                    Log.d(getString(R.string.tag), "response json length: " + jArray.length());

                                    if (jArray.length() == 0) {
                                        Toast.makeText(MainActivity.this, "Not found users", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Intent intent = getIntent();
                                        intent.getExtras();
                                        String name = jArray.getJSONObject(0).getString("name");
                                        TextView label_username = findViewById(R.id.lbl_user_code);
                                        label_username.setText(name);
                                        // callOnClick runs the login listener directly, so any
                                        // rejection there, such as an empty slot 1, still applies.
                                        btn_login.callOnClick();
                                    }
                                } catch (JSONException e) {
                                    new SweetAlertDialog(MainActivity.this, SweetAlertDialog.ERROR_TYPE)
                                            .setTitleText("ERROR")
                                            .setContentText(e.getMessage())
                                            .show();
                                }
                            }
                        }.execute();

                    } catch (JSONException e) {
                        new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("ERROR")
                                .setContentText(e.getMessage())
                                .show();
                    }
                } catch (Exception e1) {
                    // nothing
                }
            }

            // Hides the soft keyboard through default_view after every scan that gets this far.
            Utils.hideKeyboardFrom(getApplicationContext(), default_view);
        } catch (Exception e1) {
            Log.e(getString(R.string.tag), "ERROR: " + e1.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: Settings.init must run before init() and the login handler, because
        // both read the web_api and ws_node addresses from the management list.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_phase4);
        // Checking for permission to avoid crash.
        if (ContextCompat.checkSelfPermission(
                MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Both permission requests are asynchronous. The check just below still sees write
            // access denied, so when it is missing both requests are issued, with codes 0 and
            // REQUEST_EXTERNAL_STORAGE.
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }

        int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }


        // Add items to your view pager
        viewPager = findViewById(R.id.viewpager);
        // The three menu pages live in the menu layout, which stays hidden until login.
        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPagerAdapter.add(new MenuPage1(), "Page 1");
        viewPagerAdapter.add(new MenuPage2(), "Page 2");
        viewPagerAdapter.add(new MenuPage3(), "Page 3");
        // Sets up the tabs
        viewPager.setAdapter(viewPagerAdapter);
        tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);


        // Set here so the static runnable and the lock check can reach this activity.
        instance = this;
        default_view = findViewById(R.id.txt_tmp);

        Settings.init(this);

        layout_login = findViewById(R.id.layout_login);
        layout_menu = findViewById(R.id.layout_menu);
        // The activity starts on the login layout. The extras path near the end of this method can
        // switch straight to the menu.
        layout_login.setVisibility(View.VISIBLE);
        layout_menu.setVisibility(View.GONE);


        btn_login = findViewById(R.id.btn_login);
        popupLayout2 = findViewById(R.id.popupLayout2);
        lbl_main_title = findViewById(R.id.lbl_main_title);
        lbl_err = findViewById(R.id.lbl_err);


        lbl_version = findViewById(R.id.lbl_version);
        lbl_version.setText("v.1.6.8");

        user1 = findViewById(R.id.ddl_user1);
        user2 = findViewById(R.id.ddl_user2);
        user3 = findViewById(R.id.ddl_user3);
        user4 = findViewById(R.id.ddl_user4);
        user5 = findViewById(R.id.ddl_user5);
        // Only the first user spinner shows at start; the add button reveals the rest one at a
        // time.
        user2.setVisibility(View.GONE);
        user3.setVisibility(View.GONE);
        user4.setVisibility(View.GONE);
        user5.setVisibility(View.GONE);
        btn_adduser = findViewById(R.id.btn_adduser);
        // Each click shows the spinner numbered one above the counter, binds the shared adapter to
        // it, moves the add-user row below it and raises the counter. At 4 it shows ddl_user5 and
        // leaves the counter at 4, so more clicks repeat that case. A counter of 5, reachable only
        // through scans, matches no case and nothing happens.
        btn_adduser.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                switch (add_user_num) {
                    case 1:
                        user2.setVisibility(View.VISIBLE);
                        user2.setAdapter(usrListArrayAdapter);

                        // Fresh layout params with a BELOW rule keep the add-user row under the
                        // lowest visible spinner; the rule is the only change to its position.
                        RelativeLayout.LayoutParams newParams =
                                new RelativeLayout.LayoutParams
                                        (
                                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                                RelativeLayout.LayoutParams.WRAP_CONTENT
                                        );
                        newParams.addRule(RelativeLayout.BELOW, R.id.ddl_user2);
                        LinearLayout lbl = findViewById(R.id.lbl_adduser);
                        lbl.setLayoutParams(newParams);
                        add_user_num = 2;

                        break;

                    case 2:
                        user3.setVisibility(View.VISIBLE);
                        user3.setAdapter(usrListArrayAdapter);

                        RelativeLayout.LayoutParams newParams1 =
                                new RelativeLayout.LayoutParams
                                        (
                                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                                RelativeLayout.LayoutParams.WRAP_CONTENT
                                        );
                        newParams1.addRule(RelativeLayout.BELOW, R.id.ddl_user3);
                        LinearLayout lbl1 = findViewById(R.id.lbl_adduser);
                        lbl1.setLayoutParams(newParams1);
                        add_user_num = 3;
                        break;

                    case 3:
                        user4.setVisibility(View.VISIBLE);
                        user4.setAdapter(usrListArrayAdapter);

                        RelativeLayout.LayoutParams newParams2 =
                                new RelativeLayout.LayoutParams
                                        (
                                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                                RelativeLayout.LayoutParams.WRAP_CONTENT
                                        );
                        newParams2.addRule(RelativeLayout.BELOW, R.id.ddl_user4);
                        LinearLayout lbl2 = findViewById(R.id.lbl_adduser);
                        lbl2.setLayoutParams(newParams2);
                        add_user_num = 4;

                        break;

                    case 4:
                        user5.setVisibility(View.VISIBLE);
                        user5.setAdapter(usrListArrayAdapter);

                        RelativeLayout.LayoutParams newParams3 =
                                new RelativeLayout.LayoutParams
                                        (
                                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                                RelativeLayout.LayoutParams.WRAP_CONTENT
                                        );
                        newParams3.addRule(RelativeLayout.BELOW, R.id.ddl_user5);
                        LinearLayout lbl3 = findViewById(R.id.lbl_adduser);
                        lbl3.setLayoutParams(newParams3);

                        break;

                }

            }
        });

        Button btn_clsuser = findViewById(R.id.btn_clsuser);
        // Each click follows the counter n. It hides spinner n + 1 and removes its adapter,
        // anchors the add-user row below spinner n, and sets the counter to n - 1. At n = 1 it
        // hides ddl_user2 and leaves the counter at 1.
        btn_clsuser.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                switch (add_user_num) {

                    case 1:

                        user2.setVisibility(View.GONE);
                        user2.setAdapter(null);

                        RelativeLayout.LayoutParams newParams =
                                new RelativeLayout.LayoutParams
                                        (
                                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                                RelativeLayout.LayoutParams.WRAP_CONTENT
                                        );
                        newParams.addRule(RelativeLayout.BELOW, R.id.ddl_user1);
                        LinearLayout lbl = findViewById(R.id.lbl_adduser);
                        lbl.setLayoutParams(newParams);

                        break;

                    case 2:

                        user3.setVisibility(View.GONE);
                        user3.setAdapter(null);


                        RelativeLayout.LayoutParams newParams1 =
                                new RelativeLayout.LayoutParams
                                        (
                                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                                RelativeLayout.LayoutParams.WRAP_CONTENT
                                        );
                        newParams1.addRule(RelativeLayout.BELOW, R.id.ddl_user2);
                        LinearLayout lbl1 = findViewById(R.id.lbl_adduser);
                        lbl1.setLayoutParams(newParams1);
                        add_user_num = 1;
                        break;
                    case 3:

                        user4.setVisibility(View.GONE);
                        user4.setAdapter(null);


                        RelativeLayout.LayoutParams newParams2 =
                                new RelativeLayout.LayoutParams
                                        (
                                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                                RelativeLayout.LayoutParams.WRAP_CONTENT
                                        );
                        newParams2.addRule(RelativeLayout.BELOW, R.id.ddl_user3);
                        LinearLayout lbl2 = findViewById(R.id.lbl_adduser);
                        lbl2.setLayoutParams(newParams2);
                        add_user_num = 2;
                        break;
                    case 4:

                        user5.setVisibility(View.GONE);
                        user5.setAdapter(null);

                        RelativeLayout.LayoutParams newParams3 =
                                new RelativeLayout.LayoutParams
                                        (
                                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                                RelativeLayout.LayoutParams.WRAP_CONTENT
                                        );
                        newParams3.addRule(RelativeLayout.BELOW, R.id.ddl_user4);
                        LinearLayout lbl3 = findViewById(R.id.lbl_adduser);
                        lbl3.setLayoutParams(newParams3);
                        add_user_num = 3;
                        break;
                }

            }
        });


        lbl_main_title.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The counter is never reset between taps, so seven taps spread over any length of
                // time open settings. For example, the 7th tap starts SettingsActivity and sets
                // the count back to 0.
                title_click++;
                if (title_click == 7) {
                    title_click = 0;
                    Toast.makeText(getApplicationContext(), "Settings mode!", Toast.LENGTH_LONG).show();
                    Log.d(getString(R.string.tag), "start settings activity");

                    // Create an intent to start the settings activity
                    Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                    startActivity(intent);
                }
            }
        });

        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // selected_id is reused further down as the source of the logged-in user.
                int selected_id = ((Spinner) findViewById(R.id.ddl_user1)).getSelectedItemPosition();
                if (usrListArrayAdapter != null) usrListArrayAdapter.getItem(selected_id).getName();

                // Each slot is read in its own try block. A slot whose spinner has no adapter
                // throws and is skipped, and its str_userN keeps its earlier value.
                try {
                    int int_user1 = ((Spinner) findViewById(R.id.ddl_user1)).getSelectedItemPosition();
                    str_user1 = usrListArrayAdapter.getItem(int_user1).getId();
                } catch (Exception err) {
                    err.printStackTrace();
                }

                try {
                    int int_user2 = ((Spinner) findViewById(R.id.ddl_user2)).getSelectedItemPosition();
                    str_user2 = usrListArrayAdapter.getItem(int_user2).getId();
                } catch (Exception err) {
                    err.printStackTrace();
                }

                try {
                    int int_user3 = ((Spinner) findViewById(R.id.ddl_user3)).getSelectedItemPosition();
                    str_user3 = usrListArrayAdapter.getItem(int_user3).getId();
                } catch (Exception err) {
                    err.printStackTrace();
                }

                try {
                    int int_user4 = ((Spinner) findViewById(R.id.ddl_user4)).getSelectedItemPosition();
                    str_user4 = usrListArrayAdapter.getItem(int_user4).getId();
                } catch (Exception err) {
                    err.printStackTrace();
                }

                try {
                    int int_user5 = ((Spinner) findViewById(R.id.ddl_user5)).getSelectedItemPosition();
                    str_user5 = usrListArrayAdapter.getItem(int_user5).getId();
                } catch (Exception err) {
                    err.printStackTrace();
                }



                // Slot 1 on the blank row gives "", so the login is refused with a toast and an
                // alert tone.
                if (str_user1 == null || str_user1.equals("")) {
                    Toast.makeText(getApplicationContext(), "Please specify user code. !", Toast.LENGTH_LONG).show();
                    Utils.playTones(ToneGenerator.TONE_CDMA_ABBR_ALERT, 10000, 900);
                    return;
                }

                // The logged-in user is always the one in slot 1; the other slots are used only
                // for WebSocket registration.
                Settings.setLoginUser(usrListArrayAdapter.getItem(selected_id));
                TextView label_username = findViewById(R.id.lbl_user_code);
                label_username.setText(Settings.getLoginUser().getName());
                TextView label_device_id = findViewById(R.id.lbl_device_no);
                label_device_id.setText(Settings.getDeviceNo());


                // The scan listener is removed and the scan manager released, so after login this
                // activity gets no more scans.
                mScanManager.removeDataListener(MainActivity.this);
                mScanManager.releaseScanManager();

                layout_login.setVisibility(View.GONE);
                layout_menu.setVisibility(View.VISIBLE);

                // The client is built only when ws_node is configured. Its HELLO later triggers
                // the registrations for the ids gathered above.
                if (Settings.getMgmtList().containsKey("ws_node")) {
                    // build new one
                    wsClient = WsClient.getInstance(MainActivity.this,
                            MainActivity.this,
                            getApplicationContext(),
                            Settings.getMgmtList().get("ws_node"));

                }
                // Clearing pending ticks first means a second login restarts the one-minute timer,
                // not adding a second ping chain.
                handler.removeCallbacks(runnable);
                handler.postDelayed(runnable, interval);

                int selected_table_id = ((Spinner) findViewById(R.id.ddl_tableid)).getSelectedItemPosition();
                if (tblListArrayAdapter != null) tblListArrayAdapter.getItem(selected_table_id).getId();



                try {
                    final EditText txt_leader_password = findViewById(R.id.txt_leader_password);

                    // Logs an HT_LOGIN_OPEN event marked COMPLETED, with error code and detail
                    // "0". event_det gets the ID field's current text object, which holds the last
                    // unlock ID if there was one.
                    WsClient.sendWsEventLog(
                            MainActivity.this, new HashMap<String, Object>() {
                                {
                                    put("event_det", txt_leader_password.getText());
                                    put("error_code", "0");
                                    put("error_det", "0");
                                }
                            },
                            WsProtocol.EVENT.HT_LOGIN_OPEN,
                            ProductionSchedule.STATUS.COMPLETED);



                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        // Started after Settings.init and the listeners, so the responses can bind spinners that
        // already exist.
        init();


        try {
            // Any intent extras mean the activity was opened with a user already logged in, so it
            // skips straight to the menu. If no login user is set, the label call throws, the
            // catch swallows it and the login layout stays.
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            if (extras != null) {

                TextView label_username = findViewById(R.id.lbl_user_code);
                label_username.setText(Settings.getLoginUser().getName());
                TextView label_device_id = findViewById(R.id.lbl_device_no);
                label_device_id.setText(Settings.getDeviceNo());


                // instance was set to this earlier in onCreate, so this removes this activity's
                // own scan listener.
                mScanManager.removeDataListener(instance);
                mScanManager.releaseScanManager();
                layout_login.setVisibility(View.GONE);
                layout_menu.setVisibility(View.VISIBLE);

                if (Settings.getMgmtList().containsKey("ws_node")) {
                    // build new one
                    wsClient = WsClient.getInstance(instance,
                            instance,
                            getApplicationContext(),
                            Settings.getMgmtList().get("ws_node"));
                }
            }
        } catch (Exception e1) {
            // nothing
        }


        try {
            // Runs on every creation. A non-zero last error shows the locking NG alert before
            // anyone can log in.
            this.get_log_last_error();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

}

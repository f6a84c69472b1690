/*
 * Drives the staging step on a handheld scanner. Each label scan is cut into fixed-width fields,
 * checked against the lot remembered from the first successful lookup, and sent over the shared
 * WebSocket client as an HT_STAGING_SCAN_STEP1 event. Replies arrive in onMessage, which fills the
 * part display from the returned schedules, stores a checkpoint with a randomly placed correct
 * answer, and lays out the four choices on MEIJI_CARD_READY_REQUEST. An answer button then goes
 * through checkpoint_check, which logs a STAGED success or raises a locked alert. A locked alert
 * is released when a scanned leader id passes the level check in alertError, while pending and NG
 * reasons are picked in popupLayout1 and logged once per schedule.
 */
package com.bravonor.anickd;

import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.keyence.autoid.sdk.scan.DecodeResult;
import com.bravonor.anickd.lib.ActionListenerCallback;
import com.bravonor.anickd.lib.CkdInterface;
import com.bravonor.anickd.lib.ErrorCode;
import com.bravonor.anickd.lib.KeyMapping;
import com.bravonor.anickd.lib.PendingMaster;
import com.bravonor.anickd.lib.ProductionSchedule;
import com.bravonor.anickd.lib.Scanner;
import com.bravonor.anickd.lib.Settings;
import com.bravonor.anickd.lib.SpinAdapter;
import com.bravonor.anickd.lib.User;
import com.bravonor.anickd.lib.common.CallbackListener;
import com.bravonor.anickd.lib.common.MessageListener;
import com.bravonor.anickd.lib.common.StringUtil;
import com.bravonor.anickd.lib.common.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import okhttp3.WebSocket;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for the staging area. Scanner supplies scans through processData and owns default_view.
 * MessageListener receives every WebSocket reply through onMessage, and CkdInterface is answered
 * by getJobId and getStage. All UI updates from server replies are posted to the UI thread before
 * they touch the fields below.
 */
public class StagingActivity_Phase3 extends Scanner implements CallbackListener, MessageListener, CkdInterface {

    /**
     * Display fields for the current lookup. lbl_tablet_no also acts as a gate, because
     * processData ignores scans while it is blank.
     */
    TextView lbl_tablet_no, txt_pc_no, txt_part_no, txt_color, txt_maker, txt_control, txt_ttl_qty;
    /**
     * The four checkpoint choice labels. MEIJI_CARD_READY_REQUEST fills them, and reset blanks
     * them.
     */
    TextView txt_chk_point1, txt_chk_point2, txt_chk_point3, txt_chk_point4;
    ConstraintLayout content_page2;
    /**
     * The answer buttons pass their own text to checkpoint_check. The action buttons are also
     * clicked from the hardware P1 to P4 keys in onKeyUp.
     */
    Button btn_answer1, btn_answer2, btn_answer3, btn_answer4;
    Button btn_main_menu, btn_clear, btn_pending, btn_ng;

    /**
     * Lot from the first lookup that succeeded with work remaining. Later scans must match its
     * pc_no and the first three characters of its control_no. reset leaves these values alone.
     * Only the unlock after a "not match" alert clears them, so a mismatch makes the next scan
     * count as a first scan again.
     */
    private String pc_no_scan1, control_no_scan1;
    /**
     * Fields parsed from the most recent scan. Every event log payload copies them at send time,
     * so a new scan changes what later pending, NG and checkpoint events report.
     */
    private String pc_no, control_no, part_no, part_color, s_qty, model_no, case_no, str_packing_no;
    /**
     * popupLayout1 is the reason picker, popupLayout2 is the shared alert and lock popup, and
     * popupLayout3 is the card prompt shown at start and after each reset.
     */
    private RelativeLayout popupLayout1, popupLayout2, popupLayout3;
    /**
     * Schedules from the last HT_STAGING_SCAN_STEP1_SUCCESS, or null before any lookup and after
     * reset. The pending and NG buttons do nothing while it is null.
     */
    private JSONArray j_schedules;
    private JSONArray matched_schedules;
    /**
     * Checkpoint object from HT_STAGING_CHECKPOINT, with an added accept_choice string from "1" to
     * "4". It must be present when MEIJI_CARD_READY_REQUEST arrives for the choices to be shown.
     */
    private JSONObject checkpoint;
    /**
     * Reason adapters built on the first press of their button and kept for the life of the
     * screen. A build that throws leaves the adapter null, so the next press tries again.
     */
    private SpinAdapter pendingSpinAdapter = null;
    private SpinAdapter ngSpinAdapter = null;
    /**
     * Sum of plan minus actual over the schedules of the latest lookup. Each lookup's reply
     * starts it from zero.
     */
    private int total_remaining = 0;
    /**
     * Reported by getStage. Nothing in this class reassigns it.
     */
    private ProductionSchedule.STAGE stage = ProductionSchedule.STAGE.STAGING;

    /**
     * Set when a step-1 lookup is sent and cleared by any incoming message, not only the matching
     * reply. It blocks scans only when the HT_WAIT_SERVER_RESPONSE setting is "1".
     */
    private boolean waiting_ws_response = false;
    /**
     * Set through the third argument of each alertError call, written as an assignment inside the
     * call. While true, a scan is treated as a leader id rather than a label.
     */
    private boolean screen_locked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staging_phase3);

        // default_view takes focus whenever an alert opens, and hideKeyboardFrom uses it after
        // each scan.
        default_view = findViewById(R.id.txt_tmp);

        // Registers this activity as the single receiver of WebSocket messages, so every reply
        // handled in onMessage arrives through this registration.
        WsClient.getInstance().setOnMessageListener(this);

        // Empty values mark the next scan as the first of a lot, which skips the lot comparison in
        // processData.
        pc_no_scan1 = "";
        control_no_scan1 = "";

        btn_answer1 = findViewById(R.id.btn_answer1);
        btn_answer2 = findViewById(R.id.btn_answer2);
        btn_answer3 = findViewById(R.id.btn_answer3);
        btn_answer4 = findViewById(R.id.btn_answer4);

        btn_main_menu = findViewById(R.id.btn_main_menu);
        btn_clear = findViewById(R.id.btn_clear);
        btn_pending = findViewById(R.id.btn_pending);
        btn_ng = findViewById(R.id.btn_ng);

        txt_pc_no = findViewById(R.id.txt_pc_no);
        txt_part_no = findViewById(R.id.txt_part_no);
        txt_color = findViewById(R.id.txt_color);
        txt_maker = findViewById(R.id.txt_maker);
        txt_control = findViewById(R.id.txt_control);
        txt_ttl_qty = findViewById(R.id.txt_ttl_qty);

        txt_chk_point1 = findViewById(R.id.txt_chk_point1);
        txt_chk_point2 = findViewById(R.id.txt_chk_point2);
        txt_chk_point3 = findViewById(R.id.txt_chk_point3);
        txt_chk_point4 = findViewById(R.id.txt_chk_point4);

        lbl_tablet_no = findViewById(R.id.lbl_tablet_no);
        content_page2 = findViewById(R.id.content_page2);

        popupLayout1 = findViewById(R.id.popupLayout1);
        popupLayout2 = findViewById(R.id.popupLayout2);
        popupLayout3 = findViewById(R.id.popupLayout3);
        // The screen opens on the card prompt. Its button, or the P2 key, hides it before work
        // starts.
        popupLayout3.setVisibility(View.VISIBLE);

        // Announces the staging area, logs the screen opening and asks for paired devices. The
        // GET_PAIRED_DEVICE_ACK reply fills lbl_tablet_no, and until that happens processData
        // refuses every scan. A failure here is only logged.
        try {
            WsClient.sendWs(this, new HashMap<String, Object>() {{
                put("area", ProductionSchedule.AREA.STAGING);
            }}, WsProtocol.COMMAND.SET_AREA_REQUEST);
            WsClient.sendWsEventLog(this, null, WsProtocol.EVENT.HT_STAGING_OPEN, ProductionSchedule.STATUS.WORKING);
            WsClient.sendWs(this, null, WsProtocol.COMMAND.GET_PAIRED_DEVICE_REQUEST);
        } catch (Exception ex) {
            Log.e(getString(R.string.tag), "ERROR: " + ex.getMessage());
        }

        btn_main_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the screen. onBackPressed is empty, so this button, also reached by P1,
                // is the way out that this class provides.
                finish();
            }
        });

        btn_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the current lookup but keeps the remembered lot from the first scan.
                reset();
            }
        });
        btn_pending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pending only applies once a schedule lookup has succeeded.
                if (j_schedules == null) return;

                // Builds the picker from the rows of MainActivity.pendingMasterJsonArray whose
                // "sec" is "pending", ignoring case, using "id" and "mesg". For example, rows with
                // sec "Pending" and "ng" give a one-item list.
                if (pendingSpinAdapter == null) {
                    JSONArray jArray = MainActivity.pendingMasterJsonArray;
                    if (jArray != null) {
                        try {
                            // An empty master array returns without any alert and leaves the
                            // adapter null. A null array skips the build and falls through to the
                            // E115 lock below.
                            if (jArray.length() == 0) {
                                return;
                            }

                            List<PendingMaster> list = new ArrayList<>();

                            for (int i = 0; i < jArray.length(); i++) {

                                if (jArray.getJSONObject(i).getString("sec").equalsIgnoreCase("pending")) {
                                    String id = jArray.getJSONObject(i).getString("id");
                                    String name = jArray.getJSONObject(i).getString("mesg");

                                    list.add(new PendingMaster(id, name));
                                }
                            }

                            PendingMaster[] masters = list.toArray(new PendingMaster[0]);
                            Log.d(getString(R.string.tag), Arrays.deepToString(masters));
                            pendingSpinAdapter = new SpinAdapter(getApplicationContext(), R.layout.spinner_usr_list, masters);
                        } catch (Exception ex) {
                            Log.e(getString(R.string.tag), "ERROR: " + ex.getMessage());
                            alertError(ex.getMessage(), new ActionListenerCallback() {
                                @Override
                                public void onActionSuccess(String result) throws Exception {

                                }

                                @Override
                                public void onActionFailure(Throwable error) {

                                }
                            }, screen_locked = false);
                        }
                    }

                }

                // If no pending reasons are loaded or configured, the screen locks with E115. A
                // failed unlock is logged as HT_UNLOCK_SCREEN_FAILED.
                if (pendingSpinAdapter == null || pendingSpinAdapter.getCount() == 0) {
                    alertError(ErrorCode.E115.toString(),
                            new ActionListenerCallback() {
                                @Override
                                public void onActionSuccess(String result) throws Exception {

                                }

                                @Override
                                public void onActionFailure(Throwable error) {
                                    // The failure message is the numeric ErrorCode id that
                                    // alertError passes (E111, E112 or E122). It is parsed back to
                                    // show a toast and log the failed unlock, and the screen stays
                                    // locked for another scan.
                                    ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(error.getMessage()));
                                    Toast.makeText(StagingActivity_Phase3.this, errorCode.toString(), Toast.LENGTH_LONG).show();
                                    try {
                                        WsClient.sendWsEventLog(StagingActivity_Phase3.this, new HashMap<String, Object>() {{
                                            put("event_det", WsProtocol.EVENT.HT_STAGING_PENDING);
                                            put("error_code", errorCode.getId());
                                            put("error_det", errorCode.getDet());
                                        }}, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);
                                    } catch (Exception ex1) {
                                        Log.e(getString(R.string.tag), ex1.getMessage());
                                    }
                                }
                            }, screen_locked = true);
                    return;
                }

                // popupLayout1 shows the reason list. P1 or its OK button cancels through
                // onActionFailure, which does nothing here. Confirm passes the selected reason's
                // name as result.
                confirmation("Please select the reason for pending.", getColor(R.color.red), true,
                        new ActionListenerCallback() {
                            @Override
                            public void onActionSuccess(String result) throws Exception {
                                // Sends one HT_STAGING_PENDING event for each schedule. Every
                                // payload carries the same scan fields and reason, so two
                                // schedules produce two identical events.
                                for (int i = 0; i < j_schedules.length(); i++) {
                                    JSONObject j_schedule = j_schedules.getJSONObject(i);
                                    WsClient.sendWsEventLog(StagingActivity_Phase3.this, new HashMap<String, Object>() {{
                                        put("event_det", result);
                                        put("packing_no", str_packing_no);
                                        put("case_no", case_no);
                                        put("pc_no", pc_no);
                                        put("control_no", control_no);
                                        put("part_no", part_no);
                                        put("part_color", part_color);
                                    }}, WsProtocol.EVENT.HT_STAGING_PENDING, ProductionSchedule.STATUS.PENDING);
                                }
                                // The form is cleared only after the operator acknowledges the
                                // message. Until then the lookup data stays in place.
                                alertOk("Pending saved.",
                                        new ActionListenerCallback() {
                                            @Override
                                            public void onActionSuccess(String result) throws Exception {
                                                reset();
                                            }

                                            @Override
                                            public void onActionFailure(Throwable error) {

                                            }
                                        });
                            }

                            @Override
                            public void onActionFailure(Throwable error) {
                            }
                        }, pendingSpinAdapter);
            }
        });

        btn_ng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // NG mirrors pending but filters master rows with sec "ng", locks with E116, and
                // logs with status NG.
                if (j_schedules == null) return;

                if (ngSpinAdapter == null) {
                    JSONArray jArray = MainActivity.pendingMasterJsonArray;
                    if (jArray != null) {
                        try {
                            // An empty master array returns silently here as well, while a null
                            // array falls through to the E116 lock.
                            if (jArray.length() == 0) {
                                return;
                            }

                            List<PendingMaster> list = new ArrayList<>();

                            for (int i = 0; i < jArray.length(); i++) {

                                if (jArray.getJSONObject(i).getString("sec").equalsIgnoreCase("ng")) {
                                    String id = jArray.getJSONObject(i).getString("id");
                                    String name = jArray.getJSONObject(i).getString("mesg");

                                    list.add(new PendingMaster(id, name));
                                }
                            }

                            PendingMaster[] masters = list.toArray(new PendingMaster[0]);
                            Log.d(getString(R.string.tag), Arrays.deepToString(masters));
                            // Cached once it is built, so changes to pendingMasterJsonArray after
                            // this point are not picked up by this screen.
                            ngSpinAdapter = new SpinAdapter(getApplicationContext(), R.layout.spinner_usr_list, masters);
                        } catch (Exception ex) {
                            Log.e(getString(R.string.tag), "ERROR: " + ex.getMessage());
                            alertError(ex.getMessage(), new ActionListenerCallback() {
                                @Override
                                public void onActionSuccess(String result) throws Exception {

                                }

                                @Override
                                public void onActionFailure(Throwable error) {

                                }
                            }, screen_locked = false);
                        }
                    }

                }

                // If no NG reasons are loaded or configured, the screen locks with E116.
                if (ngSpinAdapter == null || ngSpinAdapter.getCount() == 0) {
                    alertError(ErrorCode.E116.toString(),
                            new ActionListenerCallback() {
                                @Override
                                public void onActionSuccess(String result) throws Exception {

                                }

                                @Override
                                public void onActionFailure(Throwable error) {
                                    // Same id round trip as the pending lock: the failure carries
                                    // the ErrorCode id chosen in alertError, and the screen stays
                                    // locked.
                                    ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(error.getMessage()));
                                    Toast.makeText(StagingActivity_Phase3.this, errorCode.toString(), Toast.LENGTH_LONG).show();
                                    try {
                                        WsClient.sendWsEventLog(StagingActivity_Phase3.this, new HashMap<String, Object>() {{
                                            put("event_det", WsProtocol.EVENT.HT_STAGING_NG);
                                            put("error_code", errorCode.getId());
                                            put("error_det", errorCode.getDet());
                                        }}, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);
                                    } catch (Exception ex1) {
                                        Log.e(getString(R.string.tag), ex1.getMessage());
                                    }
                                }
                            }, screen_locked = true);
                    return;
                }

                confirmation("Please select the reason for NG.", getColor(R.color.red), true,
                        new ActionListenerCallback() {
                            @Override
                            public void onActionSuccess(String result) throws Exception {
                                // One HT_STAGING_NG event per schedule, each with identical scan
                                // fields and the chosen reason name.
                                for (int i = 0; i < j_schedules.length(); i++) {
                                    JSONObject j_schedule = j_schedules.getJSONObject(i);
                                    WsClient.sendWsEventLog(StagingActivity_Phase3.this, new HashMap<String, Object>() {{
                                        put("event_det", result);
                                        put("pc_no", pc_no);
                                        put("control_no", control_no);
                                        put("part_no", part_no);
                                        put("part_color", part_color);
                                        put("case_no", case_no);
                                        put("packing_no", str_packing_no);
                                    }}, WsProtocol.EVENT.HT_STAGING_NG, ProductionSchedule.STATUS.NG);
                                }
                                alertOk("NG saved.",
                                        new ActionListenerCallback() {
                                            @Override
                                            public void onActionSuccess(String result) throws Exception {
                                                reset();
                                            }

                                            @Override
                                            public void onActionFailure(Throwable error) {

                                            }
                                        });
                            }

                            @Override
                            public void onActionFailure(Throwable error) {
                            }
                        }, ngSpinAdapter);
            }
        });

        btn_answer1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkpoint_check compares this text with accept_choice ignoring case. A button
                // counts as correct only when its text equals that digit string, "1" to "4".
                checkpoint_check(btn_answer1.getText().toString());
            }
        });
        btn_answer2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkpoint_check(btn_answer2.getText().toString());
            }
        });
        btn_answer3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkpoint_check(btn_answer3.getText().toString());
            }
        });
        btn_answer4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkpoint_check(btn_answer4.getText().toString());
            }
        });

        // The card prompt button logs that the card step was called, with the login user, the
        // device and the device type. It hides the prompt even if the send throws.
        Button btn3Ok = findViewById(R.id.popupLayout3_btn1);
        btn3Ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    WsClient.sendWsEventLog(StagingActivity_Phase3.this, new HashMap<String, Object>() {{
                        put("user_id", Settings.getLoginUser().getId());
                        put("device_id", Settings.getDeviceNo());
                        put("device_type", getString(R.string.device_type));
                    }}, WsProtocol.EVENT.HT_STAGING_SCAN_STEP1_CALL_MEIJICARD, ProductionSchedule.STATUS.WORKING);
                } catch (Exception ex) {
                    Log.e(getString(R.string.tag), ex.getMessage());
                    ex.printStackTrace();
                }
                popupLayout3.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Returns the screen to the start of a label. It drops the lookup, checkpoint and remaining
     * count, clears the lock and wait flags, blanks the fields, hides the choices and shows the
     * card prompt again. It does not change pc_no_scan1, control_no_scan1, the popups or
     * btn_main_menu's enabled state.
     */
    private void reset() {
        // clear view
        j_schedules =null;
        matched_schedules=null;
        checkpoint = null;
        total_remaining = 0;
        screen_locked = false;
        waiting_ws_response = false;

        txt_pc_no.setText("");
        txt_part_no.setText("");
        txt_color.setText("");
        txt_maker.setText("");
        txt_control.setText("");
        txt_ttl_qty.setText("");
        txt_chk_point1.setText("");
        txt_chk_point2.setText("");
        txt_chk_point3.setText("");
        txt_chk_point4.setText("");
        content_page2.setVisibility(View.INVISIBLE);

        popupLayout3.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // Adds nothing to the base teardown. The listener set on WsClient in onCreate is not
        // replaced here.
        super.onDestroy();
    }

    /**
     * The CallbackListener completion is ignored by this screen.
     */
    @Override
    public void onFinished(String result) {
    }

    public String getJobId() {
        // No job id is tracked on this screen.
        return null;
    }

    @Override
    public String getStage() {
        // Returns the STAGING value's string, since the field keeps its initial value.
        return stage.toString();
    }

    @Override
    public void processData(final String data, DecodeResult.Result result, String resultType) {
        // while locked the scan is the leader password, so it is not logged
        Log.d(getString(R.string.tag), screen_locked ? "***" : data);

        // A whitespace-only scan is dropped without any alert.
        if (data.trim().equals("")) {
            Log.e(getString(R.string.tag), "ERROR: " + "data.trim().equals ");
            return;
        }
        // No paired tablet is known yet, so the scan is dropped with only a log line.
        if (lbl_tablet_no.getText().toString().trim().equals("")) {
            Log.e(getString(R.string.tag), "ERROR: " + " " + lbl_tablet_no.getText().toString());
            return;
        }
        // Blocks a second scan until any server message arrives, but only when the management
        // setting is exactly "1". With any other value, scans pass while a lookup is still in
        // flight.
        if (waiting_ws_response && Settings.getMgmtList().get("HT_WAIT_SERVER_RESPONSE").equals("1")) {
            alertOk("Please waiting for server response.",
                    new ActionListenerCallback() {
                        @Override
                        public void onActionSuccess(String result) throws Exception {

                        }

                        @Override
                        public void onActionFailure(Throwable error) {

                        }
                    });
            return;
        }
        // The scanned id goes into the disabled password box and the popupLayout2 button is
        // clicked. That runs the unlock check wired by the most recent alertError call.
        if (screen_locked) {
            Log.e(getString(R.string.tag), "ERROR: " + "screen_locked");
            EditText txt_leader_password = findViewById(R.id.txt_leader_password);
            txt_leader_password.setEnabled(false);
            txt_leader_password.setText(data);

            Button btn = findViewById(R.id.popupLayout2_btn1);
            btn.performClick();

            return;
        }

        try {
            // Logged in full because locked scans returned above.
            Log.d(getString(R.string.tag), String.format("data read[%d bytes]: %s", data.length(), data));

            // The label is a fixed-width record and the fields below are cut by position up to
            // offset 138, so anything under 143 characters is refused as E110.
            if (data.length() < 143) {
                String str_error_det = ErrorCode.E110.toString();
                alertError(str_error_det, new ActionListenerCallback() {
                    @Override
                    public void onActionSuccess(String result) throws Exception {

                    }

                    @Override
                    public void onActionFailure(Throwable error) {

                    }
                }, screen_locked = false);

                return;
            }

            // Cuts the label by position, with exclusive end indexes. part_no keeps all 29
            // characters, including padding, until the regex step. color is 59–70, pc 70–85,
            // control 85–92, quantity 92–99, received date 111–119 and model 119–122.
            part_no = data.substring(0, 29);
            part_color = data.substring(59, 70).trim();
            pc_no = data.substring(70, 85).trim();
            control_no = data.substring(85, 92).trim();
            s_qty = data.substring(92, 99).trim();
            final String recv_date = data.substring(111, 119).trim();
            model_no = data.substring(119, 122);

            // For model "PPP" the same positions are read differently. The control number comes
            // from 134–138, and 85–88 and 89–92 become case and packing numbers with leading zeros
            // dropped, so "007" becomes "7". A non-digit in either throws a NumberFormatException
            // that reaches the catch below.
            if (model_no.equals("PPP")) {
                control_no = data.substring(134, 138).trim();
                case_no = data.substring(85, 88).trim();
                case_no = String.valueOf(Integer.parseInt(case_no));
                str_packing_no = data.substring(89, 92).trim();
                str_packing_no = String.valueOf(Integer.parseInt(str_packing_no));
                Log.d(getString(R.string.tag), "Found PPP part change control_no=" + control_no);

            } else {
                // For other models the model number is taken from 134–138 instead, and case and
                // packing numbers are sent as empty strings.
                model_no = data.substring(134, 138).trim();
                case_no = "";
                str_packing_no = "";
            }
            Log.d(getString(R.string.tag), "case_no =" + case_no +" str_packing_no" + str_packing_no );

            // Matches a 5-character block, a hyphen, 3 characters, a space, a hyphenated segment
            // of 4 or more, then a parenthesised code of 4 or more. Since \w already includes
            // digits, [\d\w] is the same as \w.
            String p = "([\\d\\w]{5})-([\\d\\w]{3})\\s-[\\d\\w\\-]{4,}\\s+\\(([\\w\\d\\-]{4,})\\).*";
            String[] part_fields = StringUtil.doScanner(part_no, p);

            Log.d(getString(R.string.tag), String.format("part_no : \"%s\"", part_no));
            Log.d(getString(R.string.tag), Arrays.deepToString(part_fields));
            // When doScanner yields three fields, they are joined as first plus second, a space,
            // and the third. For example, "12345", "ABC" and "ZZ-99" give "12345ABC ZZ-99", which
            // the next line turns into "12345ABC ZZ99". Otherwise the raw 29 characters are kept.
            if (part_fields.length == 3) {
                part_no = String.format("%s%s %s", part_fields[0], part_fields[1], part_fields[2]);
            }
            // Hyphens are removed in either case, so the display, the lot comparison and every
            // event use the hyphen-free forms.
            part_no = part_no.replace("-", "").trim();
            pc_no = pc_no.replace("-", "");


            Log.d(getString(R.string.tag), String.format("%s,%s,%s,%s,%s", part_no, part_color, pc_no, control_no, s_qty));

            Log.d(getString(R.string.tag), "pc_no  = " + pc_no_scan1);
            // Takes the first three characters of control_no. A control number shorter than three
            // characters makes substring throw, and the scan ends in the "Please try again!!"
            // alert.
            Log.d(getString(R.string.tag), "control_no " + control_no.substring(0, 3) + " = " + control_no_scan1);
            // No lot is remembered yet, so the scan is sent for lookup as is. pc_no_scan1 is
            // filled only after a successful reply with remaining quantity.
            if (pc_no_scan1.trim().equals("") && control_no_scan1.trim().equals("")) {
                Log.d(getString(R.string.tag), "all ==''");

                waiting_ws_response = true;

                WsClient.sendWsEventLog(this, new HashMap<String, Object>() {{
                    put("part_no", part_no);
                    put("part_color", part_color);
                    put("pc_no", pc_no);
                    put("control_no", control_no);
                    put("recv_date", recv_date);
                    put("packing_no", str_packing_no);
                    put("case_no", case_no);
                    put("event_det", "");
                }}, WsProtocol.EVENT.HT_STAGING_SCAN_STEP1, ProductionSchedule.STATUS.WORKING);
            } else {
                Log.d(getString(R.string.tag), "!=''");
                // A later label must carry the same pc_no, ignoring case, and the same first three
                // control characters as the first label. For example, a remembered control "A12X"
                // accepts "A129" but refuses "B12X".
                if (pc_no_scan1.trim().equalsIgnoreCase(pc_no.trim()) && (control_no_scan1.substring(0, 3).trim().equalsIgnoreCase(control_no.substring(0, 3).trim()))) {
                    Log.d(getString(R.string.tag), "=='' no alert");
                    waiting_ws_response = true;

                    WsClient.sendWsEventLog(this, new HashMap<String, Object>() {{
                        put("part_no", part_no);
                        put("part_color", part_color);
                        put("pc_no", pc_no);
                        put("control_no", control_no);
                        put("recv_date", recv_date);
                        put("packing_no", str_packing_no);
                        put("case_no", case_no);
                        put("event_det", "");
                    }}, WsProtocol.EVENT.HT_STAGING_SCAN_STEP1, ProductionSchedule.STATUS.WORKING);
                } else {
                    Log.d(getString(R.string.tag), "!='' alert");
                    // A mismatch locks the screen. After a leader unlocks it, reset runs and the
                    // remembered lot is forgotten, so the next scan starts a new lot.
                    alertError("PC.Lot or Control not match!!",
                            new ActionListenerCallback() {
                                @Override
                                public void onActionSuccess(String result) throws Exception {
                                    reset();
                                    pc_no_scan1 = "";
                                    control_no_scan1 = "";
                                }

                                @Override
                                public void onActionFailure(Throwable error) {

                                }
                            }, screen_locked = true);
                }
            }
            // force hide keyboard
            Utils.hideKeyboardFrom(getApplicationContext(), default_view);
        } catch (Exception ex) {

            // Any parse or send failure shows an unlocked alert that resets the form on OK, so a
            // bad label never leaves partial data on screen.
            Log.e(getString(R.string.tag), "ERROR: " + ex.getMessage());
            alertError("Please try again!!",
                    new ActionListenerCallback() {
                        @Override
                        public void onActionSuccess(String result) throws Exception {
                            reset();
                        }

                        @Override
                        public void onActionFailure(Throwable error) {

                        }
                    }, screen_locked = false);
        }
    }

    /**
     * Called on the WebSocket thread. The wait flag is cleared here before any parsing, so even an
     * unknown or malformed message unblocks scanning.
     */
    public void onMessage(WebSocket webSocket, final String text) {
        waiting_ws_response = false;
        Log.d(getString(R.string.tag), String.format("%s : received -> \"%s\"", getLocalClassName(), text));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An unknown "cmd" makes valueOf throw. The catch at the end only logs it, and
                    // commands without a case below are ignored.
                    JSONObject j_data = new JSONObject(text);
                    WsProtocol.COMMAND cmd = WsProtocol.COMMAND.valueOf(j_data.getString("cmd"));
                    switch (cmd) {
                        case DEVICE_PAIRING_NOTIFY_REQUEST:
                            // Device Pairing Notify Request
                            lbl_tablet_no.setText(j_data.getJSONObject("ext").getString("device_id"));
                            WsClient.sendWs(StagingActivity_Phase3.this, null, WsProtocol.COMMAND.DEVICE_PAIRING_NOTIFY_ACK);
                            break;
                        case HELLO:
                            // on HELLO
                            JSONObject j_ext = new JSONObject(j_data.getString("ext"));
                            WsClient.getInstance().client_id = j_ext.getInt("id");
                            WsClient.sendWs(StagingActivity_Phase3.this, null, WsProtocol.COMMAND.REGISTER_REQUEST);
                            break;
                        case GET_PAIRED_DEVICE_ACK:
                            // Get Paired Device Ack
                            lbl_tablet_no.setText("");
                            JSONArray j_devices = new JSONArray(j_data.getString("ext"));
                            if (j_devices.length() > 0) {
                                String device_ids = "";
                                for (int k = 0; k < j_devices.length(); k++) {
                                    device_ids = String.format("%s%s%s", device_ids, (k > 0 ? "," : ""), j_devices.getJSONObject(k).getString("device_id"));
                                }
                                lbl_tablet_no.setText(device_ids);
                            }
                            break;
                        case EVENT_LOG_ACK:
                            // Only acknowledgements whose "ext" names an event are handled. Others
                            // pass through to the break.
                            if (j_data.has("ext") && j_data.getJSONObject("ext").has("event")) {
                                WsProtocol.EVENT event = WsProtocol.EVENT.valueOf(j_data.getJSONObject("ext").getString("event"));
                                switch (event) {
                                    // The server refused the lookup, so its text is shown in a
                                    // locked alert. The throw ends the handler early, and the
                                    // outer catch only logs it.
                                    case HT_STAGING_SCAN_STEP1_FAILED:
                                        String str_event_det = j_data.getJSONObject("ext").getString("event_det");
                                        alertError(str_event_det,
                                                new ActionListenerCallback() {
                                                    @Override
                                                    public void onActionSuccess(String result) throws Exception {

                                                    }

                                                    @Override
                                                    public void onActionFailure(Throwable error) {
                                                        ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(error.getMessage()));
                                                        Toast.makeText(StagingActivity_Phase3.this, errorCode.toString(), Toast.LENGTH_LONG).show();
                                                        try {
                                                            WsClient.sendWsEventLog(StagingActivity_Phase3.this, new HashMap<String, Object>() {{
                                                                put("event_det", WsProtocol.EVENT.HT_STAGING_SCAN_STEP1_FAILED);
                                                                put("error_code", errorCode.getId());
                                                                put("error_det", errorCode.getDet());
                                                            }}, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);
                                                        } catch (Exception ex1) {
                                                            Log.e(getString(R.string.tag), ex1.getMessage());
                                                        }
                                                    }
                                                }, screen_locked = true);

                                        throw new Exception(str_event_det);
                                    case HT_STAGING_SCAN_STEP1_SUCCESS:
                                        // event_det carries the schedule list as a JSON array
                                        // string. An empty list changes nothing on screen, and the
                                        // flag cleared above lets the next scan through.
                                        j_schedules = new JSONArray(j_data.getJSONObject("ext").getString("event_det"));

                                        if (j_schedules.length() > 0) {
                                            JSONObject j_schedule = j_schedules.getJSONObject(0);
                                            // When the first schedule has no po_no, one E103
                                            // failure event is sent per schedule. Processing still
                                            // continues to fill the display below.
                                            if (!j_schedule.has("po_no") || j_schedule.isNull("po_no")) {
                                                for (int i = 0; i < j_schedules.length(); i++) {
                                                    j_schedules.getJSONObject(i);
                                                    WsClient.sendWsEventLog(StagingActivity_Phase3.this, new HashMap<String, Object>() {{
                                                        put("pc_no", pc_no);
                                                        put("control_no", control_no);
                                                        put("part_no", part_no);
                                                        put("part_color", part_color);
                                                        put("case_no", case_no);
                                                        put("packing_no", str_packing_no);
                                                        put("error_code", ErrorCode.E103.getId());
                                                        put("error_det", ErrorCode.E103.getDet());
                                                    }}, WsProtocol.EVENT.HT_STAGING_SCAN_STEP1_FAILED, ProductionSchedule.STATUS.NG);
                                                }
                                            }

                                            String schedule_ids = "";
                                            // Restarted from zero for each reply, then summed as
                                            // plan minus actual over all schedules. For example,
                                            // plans 10 and 5 with actuals 4 and 5 give 6 + 0 = 6.
                                            total_remaining = 0;
                                            for (int i = 0; i < j_schedules.length(); i++) {
                                                total_remaining += j_schedules.getJSONObject(i).getInt("staging_plan_qty") - j_schedules.getJSONObject(i).getInt("staging_act_qty");

                                                schedule_ids += ((i == 0 ? "" : ",") + j_schedules.getJSONObject(i).getString("id"));
                                            }
                                            // The maker shown is taken from the first schedule
                                            // only.
                                            String maker = j_schedules.getJSONObject(0).getString("maker_code").trim();

                                            txt_pc_no.setText(pc_no);
                                            txt_part_no.setText(part_no);
                                            txt_color.setText(part_color);
                                            txt_control.setText(control_no);
                                            txt_maker.setText(maker);
                                            // Shows the smaller of the label quantity and the
                                            // remaining quantity. With 6 remaining, a label of 8
                                            // shows "6" and a label of 4 shows "4". A non-numeric
                                            // s_qty throws here, after the other fields are
                                            // already filled.
                                            txt_ttl_qty.setText( Integer.parseInt(s_qty) < total_remaining ? s_qty : String.valueOf(total_remaining));
                                            Log.d(getString(R.string.tag), "total_remaining :" + total_remaining);

                                            // Nothing is left to stage, so the form is reset once
                                            // the message is acknowledged, and the lot is not
                                            // remembered.
                                            if (total_remaining == 0) {
                                                alertOk("This job has already finished.",
                                                        new ActionListenerCallback() {
                                                            @Override
                                                            public void onActionSuccess(String result) throws Exception {
                                                                reset();
                                                            }

                                                            @Override
                                                            public void onActionFailure(Throwable error) {

                                                            }
                                                        });
                                            } else {
                                                // Only the first successful lookup fixes the lot.
                                                // Later matching scans leave the remembered values
                                                // as they were.
                                                if (pc_no_scan1.trim().equals("") && control_no_scan1.trim().equals("")) {
                                                    pc_no_scan1 = pc_no;
                                                    control_no_scan1 = control_no;
                                                }
                                                Log.d(getString(R.string.tag), "pc_no_scan1 :" + pc_no_scan1);
                                                Log.d(getString(R.string.tag), "control_no_scan1 :" + control_no_scan1);

                                                // Confirms step 1 with the model number included.
                                                // The handlers below need HT_STAGING_CHECKPOINT
                                                // before MEIJI_CARD_READY_REQUEST, or the card-ready
                                                // request locks with E114.
                                                WsClient.sendWsEventLog(StagingActivity_Phase3.this, new HashMap<String, Object>() {{
                                                    put("pc_no", pc_no);
                                                    put("control_no", control_no);
                                                    put("part_no", part_no);
                                                    put("part_color", part_color);
                                                    put("model_no", model_no);
                                                    put("case_no", case_no);
                                                    put("packing_no", str_packing_no);
                                                }}, WsProtocol.EVENT.HT_STAGING_SCAN_STEP1_SUCCESS, ProductionSchedule.STATUS.WORKING);

                                            }
                                        }
                                        break;
                                    case HT_STAGING_CHECKPOINT:
                                        // Replaces any earlier checkpoint, so only the latest one
                                        // is compared in checkpoint_check.
                                        checkpoint = j_data.getJSONObject("ext").getJSONObject("event_det");

                                        int min = 1;
                                        int max = 4;

                                        Random r = new Random();
                                        // nextInt(4) yields 0 to 3, so adding min gives 1 to 4. It
                                        // is stored as a string so that it matches both the switch
                                        // cases below and the answer button text.
                                        checkpoint.put("accept_choice", String.valueOf(r.nextInt((max - min) + 1) + min));


                                        break;
                                    case WB_CHECKPOINT_DATA_NOT_FOUND:
                                        // Reports E114 once per schedule. This loop reads
                                        // j_schedules, so it expects a successful lookup to have
                                        // been stored.
                                        for (int i = 0; i < j_schedules.length(); i++) {
                                            JSONObject j_schedule = j_schedules.getJSONObject(i);
                                            WsClient.sendWsEventLog(StagingActivity_Phase3.this, new HashMap<String, Object>() {{
                                                put("pc_no", pc_no);
                                                put("control_no", control_no);
                                                put("part_no", part_no);
                                                put("part_color", part_color);
                                                put("case_no", case_no);
                                                put("packing_no", str_packing_no);
                                                put("error_code", ErrorCode.E114.getId());
                                                put("error_det", ErrorCode.E114.getDet());
                                            }}, WsProtocol.EVENT.HT_STAGING_CHECKPOINT_FAILED, ProductionSchedule.STATUS.NG);
                                        }
                                        alertError(ErrorCode.E114.toString(),
                                                new ActionListenerCallback() {
                                                    @Override
                                                    public void onActionSuccess(String result) throws Exception {

                                                    }

                                                    @Override
                                                    public void onActionFailure(Throwable error) {
                                                        ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(error.getMessage()));
                                                        Toast.makeText(StagingActivity_Phase3.this, errorCode.toString(), Toast.LENGTH_LONG).show();
                                                        try {
                                                            WsClient.sendWsEventLog(StagingActivity_Phase3.this, new HashMap<String, Object>() {{
                                                                put("event_det", WsProtocol.EVENT.HT_STAGING_CHECKPOINT_FAILED);
                                                                put("error_code", errorCode.getId());
                                                                put("error_det", errorCode.getDet());
                                                            }}, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);
                                                        } catch (Exception ex1) {
                                                            Log.e(getString(R.string.tag), ex1.getMessage());
                                                        }
                                                    }
                                                }, screen_locked = true);

                                        // Ends handling after the locked alert is already shown.
                                        // The outer catch only logs the thrown message.
                                        throw new Exception(ErrorCode.E114.toString());
                                    case WB_INVALID_WORKING_STEP:
                                        // The callbacks are empty, so a failed unlock scan here
                                        // shows nothing and logs nothing, and the lock simply
                                        // waits for a permitted leader.
                                        alertError(ErrorCode.E203.toString(), new ActionListenerCallback() {
                                            @Override
                                            public void onActionSuccess(String result) throws Exception {
                                            }

                                            @Override
                                            public void onActionFailure(Throwable error) {
                                            }
                                        }, screen_locked = true);
                                        break;
                                }
                            }
                            break;
                        case MEIJI_CARD_READY_REQUEST:
                            // Meiji Card Ready Request
                            WsClient.sendWsEventLog(StagingActivity_Phase3.this, null, WsProtocol.EVENT.HT_STAGING_CHECKPOINT, ProductionSchedule.STATUS.WORKING);

                            if (checkpoint != null) {
                                // The true chk_point goes into the slot numbered by accept_choice,
                                // and dummy1 to dummy3 fill the others in order. For example, "3"
                                // gives dummy1, dummy2, chk_point, dummy3.
                                switch (checkpoint.getString("accept_choice")) {
                                    case "1":
                                        txt_chk_point1.setText(checkpoint.getString("chk_point"));
                                        txt_chk_point2.setText(checkpoint.getString("dummy1"));
                                        txt_chk_point3.setText(checkpoint.getString("dummy2"));
                                        txt_chk_point4.setText(checkpoint.getString("dummy3"));
                                        break;
                                    case "2":
                                        txt_chk_point1.setText(checkpoint.getString("dummy1"));
                                        txt_chk_point2.setText(checkpoint.getString("chk_point"));
                                        txt_chk_point3.setText(checkpoint.getString("dummy2"));
                                        txt_chk_point4.setText(checkpoint.getString("dummy3"));
                                        break;
                                    case "3":
                                        txt_chk_point1.setText(checkpoint.getString("dummy1"));
                                        txt_chk_point2.setText(checkpoint.getString("dummy2"));
                                        txt_chk_point3.setText(checkpoint.getString("chk_point"));
                                        txt_chk_point4.setText(checkpoint.getString("dummy3"));
                                        break;
                                    case "4":
                                        txt_chk_point1.setText(checkpoint.getString("dummy1"));
                                        txt_chk_point2.setText(checkpoint.getString("dummy2"));
                                        txt_chk_point3.setText(checkpoint.getString("dummy3"));
                                        txt_chk_point4.setText(checkpoint.getString("chk_point"));
                                        break;
                                }
                                // The choices become visible only here. reset hides them again.
                                content_page2.setVisibility(View.VISIBLE);
                            } else {
                                // With no checkpoint stored, one E114 failure is logged per
                                // schedule and the screen locks.
                                for (int i = 0; i < j_schedules.length(); i++) {
                                    JSONObject j_schedule = j_schedules.getJSONObject(i);
                                    WsClient.sendWsEventLog(StagingActivity_Phase3.this, new HashMap<String, Object>() {{
                                        put("pc_no", pc_no);
                                        put("control_no", control_no);
                                        put("part_no", part_no);
                                        put("case_no", case_no);
                                        put("packing_no", str_packing_no);
                                        put("part_color", part_color);
                                        put("error_code", ErrorCode.E114.getId());
                                        put("error_det", ErrorCode.E114.getDet());
                                    }}, WsProtocol.EVENT.HT_STAGING_CHECKPOINT_FAILED, ProductionSchedule.STATUS.NG);
                                }
                                alertError(ErrorCode.E114.toString(),
                                        new ActionListenerCallback() {
                                            @Override
                                            public void onActionSuccess(String result) throws Exception {

                                            }

                                            @Override
                                            public void onActionFailure(Throwable error) {
                                                ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(error.getMessage()));
                                                Toast.makeText(StagingActivity_Phase3.this, errorCode.toString(), Toast.LENGTH_LONG).show();
                                                try {
                                                    WsClient.sendWsEventLog(StagingActivity_Phase3.this, new HashMap<String, Object>() {{
                                                        put("event_det", WsProtocol.EVENT.HT_STAGING_CHECKPOINT_FAILED);
                                                        put("error_code", errorCode.getId());
                                                        put("error_det", errorCode.getDet());
                                                    }}, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);
                                                } catch (Exception ex1) {
                                                    Log.e(getString(R.string.tag), ex1.getMessage());
                                                }
                                            }
                                        }, screen_locked = true);
                            }
                            break;
                    }
                } catch (Exception ex) {
                    // Errors from any branch, including the deliberate throws above, end up here
                    // and are only logged, and the UI keeps whatever the branch had already shown.
                    Log.e(getString(R.string.tag), "ERROR: " + ex.getMessage());
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Grades one answer. A finished job only shows a message, with no reset. A missing checkpoint
     * locks with E114. A correct answer logs STAGED and completes, and a wrong one locks with
     * E105.
     */
    private void checkpoint_check(final String ans) {
        Log.d(getString(R.string.tag), "check answer: " + ans);
        // total_remaining is zero before any lookup and after reset, so a press at those times
        // reports the job as finished.
        if (total_remaining == 0) {
            alertOk("This job has already finished.",
                    new ActionListenerCallback() {
                        @Override
                        public void onActionSuccess(String result) throws Exception {

                        }

                        @Override
                        public void onActionFailure(Throwable error) {

                        }
                    });
            return;
        }

        if (checkpoint != null) {

            try {
                // Compares the pressed button's text with the stored slot number, ignoring case.
                if (ans.equalsIgnoreCase(checkpoint.getString("accept_choice"))) {
                    // Checkpoint success
                    WsClient.sendWsEventLog(this, new HashMap<String, Object>() {{
                        put("part_no", part_no);
                        put("part_color", part_color);
                        put("pc_no", pc_no);
                        put("control_no", control_no);
                        put("case_no", case_no);
                        put("packing_no", str_packing_no);
                        put("error_det", "Correct checkpoint.");
                        put("event_det", checkpoint.get("chk_point").toString());
                        // The schedule id sent is that of the first schedule only, read as a
                        // double.
                        put("schedule_id", j_schedules.getJSONObject(0).getDouble("id"));
                    }}, WsProtocol.EVENT.HT_STAGING_CHECKPOINT_SUCCESS, ProductionSchedule.STATUS.STAGED);
                    // Two acknowledgements follow: "matched", then "staging completed!" with a
                    // notification sound. The form resets only after the second OK.
                    alertOk("matched",
                            new ActionListenerCallback() {
                                @Override
                                public void onActionSuccess(String result) throws Exception {
                                    alertOk("staging completed!",
                                            new ActionListenerCallback() {
                                                @Override
                                                public void onActionSuccess(String result) throws Exception {
                                                    reset();
                                                }

                                                @Override
                                                public void onActionFailure(Throwable error) {

                                                }
                                            });
                                    Utils.playNotification(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
                                }

                                @Override
                                public void onActionFailure(Throwable error) {

                                }
                            });
                } else {
                    // Checkpoint Fail
                    String str_error_det = "Non-matched\n" + ErrorCode.E105.toString();
                    // A wrong answer locks the screen. The failure callback logs each refused
                    // leader scan with the error id and the scan fields.
                    alertError(str_error_det, new ActionListenerCallback() {
                        @Override
                        public void onActionSuccess(String result) throws Exception {

                        }

                        @Override
                        public void onActionFailure(Throwable error) {
                            ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(error.getMessage()));
                            Toast.makeText(StagingActivity_Phase3.this, errorCode.toString(), Toast.LENGTH_LONG).show();
                            try {
                                WsClient.sendWsEventLog(StagingActivity_Phase3.this, new HashMap<String, Object>() {{
                                    put("event_det", WsProtocol.EVENT.HT_STAGING_CHECKPOINT_FAILED);
                                    put("error_code", errorCode.getId());
                                    put("error_det", errorCode.getDet());
                                    put("schedule_id", j_schedules.getJSONObject(0).getDouble("id"));
                                    put("pc_no", pc_no);
                                    put("control_no", control_no);
                                    put("part_no", part_no);
                                    put("part_color", part_color);
                                    put("case_no", case_no);
                                    put("packing_no", str_packing_no);
                                }}, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);
                            } catch (Exception ex1) {
                                Log.e(getString(R.string.tag), ex1.getMessage());
                            }
                        }
                    }, screen_locked = true);
                    // The E105 failure event is sent right away, independent of whether or how the
                    // lock is later released.
                    WsClient.sendWsEventLog(this, new HashMap<String, Object>() {{
                        put("error_code", ErrorCode.E105.getId());
                        put("error_det", ErrorCode.E105.getDet());
                        put("schedule_id", j_schedules.getJSONObject(0).getDouble("id"));
                        put("pc_no", pc_no);
                        put("control_no", control_no);
                        put("part_no", part_no);
                        put("part_color", part_color);
                        put("case_no", case_no);
                        put("packing_no", str_packing_no);
                    }}, WsProtocol.EVENT.HT_STAGING_CHECKPOINT_FAILED, ProductionSchedule.STATUS.NG);

                }
            } catch (Exception ex) {
                // JSON errors, such as a missing accept_choice, show their own message in an
                // unlocked alert, and the form stays as it is.
                Log.e(getString(R.string.tag), "ERROR: " + ex.getMessage());
                String str_error_det = ex.getMessage();
                alertError(str_error_det, new ActionListenerCallback() {
                    @Override
                    public void onActionSuccess(String result) throws Exception {

                    }

                    @Override
                    public void onActionFailure(Throwable error) {

                    }
                }, screen_locked = false);
            }
        } else {
            // not found checkpoint
            String str_error_det = ErrorCode.E114.toString();
            // No checkpoint is stored for this answer, so the screen locks with E114.
            alertError(str_error_det, new ActionListenerCallback() {
                @Override
                public void onActionSuccess(String result) throws Exception {

                }

                @Override
                public void onActionFailure(Throwable error) {
                    ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(error.getMessage()));
                    Toast.makeText(StagingActivity_Phase3.this, errorCode.toString(), Toast.LENGTH_LONG).show();
                    try {
                        WsClient.sendWsEventLog(StagingActivity_Phase3.this, new HashMap<String, Object>() {{
                            put("event_det", WsProtocol.EVENT.HT_STAGING_CHECKPOINT_FAILED);
                            put("error_code", errorCode.getId());
                            put("error_det", errorCode.getDet());
                            // Reads the first schedule. This expects j_schedules to have been set
                            // by a successful lookup.
                            put("schedule_id", j_schedules.getJSONObject(0).getDouble("id"));
                            put("pc_no", pc_no);
                            put("control_no", control_no);
                            put("part_no", part_no);
                            put("part_color", part_color);
                            put("case_no", case_no);
                            put("packing_no", str_packing_no);
                        }}, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);
                    } catch (Exception ex1) {
                        Log.e(getString(R.string.tag), ex1.getMessage());
                    }
                }
            }, screen_locked = true);
        }

    }


    // pending / NG reason input
    private void confirmation(final String msg, final int color, final boolean isBtnOkShow, final ActionListenerCallback callback, final SpinAdapter spinAdapter) {
        // Opens popupLayout1 as a chooser. The OK button cancels through onActionFailure(null),
        // and Confirm passes the selected item's name to onActionSuccess.
        Log.d(getString(R.string.tag), "confirmation() " + msg);

        final RelativeLayout layout = popupLayout1;
        TextView lbl_msg = findViewById(R.id.popupLayout1_txt);
        Button btnOk = findViewById(R.id.popupLayout1_btn1);
        Button btnConfirm = findViewById(R.id.popupLayout1_btn2);
        final Spinner ddl_options = findViewById(R.id.ddl_options);

        // The spinner is hidden when no adapter is given. In that case Confirm's getItem call
        // throws inside its try and is dropped after the popup is hidden.
        ddl_options.setVisibility(spinAdapter == null ? View.GONE : View.VISIBLE);
        if (spinAdapter != null) {
            ddl_options.setAdapter(spinAdapter);
        }

        lbl_msg.setText(msg);
        lbl_msg.setTextColor(color);

        // isBtnOkShow only hides the cancel button. P1 in onKeyUp still clicks it while it is
        // invisible.
        btnOk.setVisibility(isBtnOkShow ? View.VISIBLE : View.INVISIBLE);
        layout.setVisibility(View.VISIBLE);

        // The listeners are replaced on every call, so only the callback from the latest
        // confirmation runs.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    layout.setVisibility(View.GONE);
                    callback.onActionFailure(null);
                } catch (Exception ex) {
                }
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    layout.setVisibility(View.GONE);
                    callback.onActionSuccess(spinAdapter.getItem(ddl_options.getSelectedItemPosition()).getName());
                } catch (Exception ex) {
                }
            }
        });
    }

    // notify error message
    private void alertError(String msg, final ActionListenerCallback callback, final Boolean isLockScreen) {
        // Uses the default permission key, LEVEL_PERMIT_UNLOCK_SCREEN, to decide which user levels
        // may unlock.
        alertError(msg, callback, isLockScreen, R.string.LEVEL_PERMIT_UNLOCK_SCREEN);
    }

    // notify error message
    private void alertError(String msg, final ActionListenerCallback callback, final Boolean isLockScreen, final int level_permit) {
        // Shows a red message in popupLayout2, the popup that alertOk also uses, so the latest
        // call's text and listener win. isLockScreen only changes the sound, the password field
        // and the unlock path, while callers set screen_locked through the argument expression.
        default_view.requestFocus();
        final RelativeLayout layout = popupLayout2;
        TextView lbl_msg = findViewById(R.id.popupLayout2_txt);
        final Button btn = findViewById(R.id.popupLayout2_btn1);
        final EditText txt_leader_password = findViewById(R.id.txt_leader_password);
        // The password box stays disabled, so on a locked screen it is filled only by a scan
        // routed from processData.
        txt_leader_password.setEnabled(false);

        if (isLockScreen) {
            txt_leader_password.setVisibility(View.VISIBLE);
            txt_leader_password.setText("");
            // While locked, the main menu button is disabled. Only a successful unlock in the
            // listener below enables it again.
            btn_main_menu.setEnabled(false);
            Utils.playMedia(getApplicationContext(), R.raw.ship_siren);
        } else {
            txt_leader_password.setVisibility(View.GONE);
            Utils.playTones(ToneGenerator.TONE_CDMA_ABBR_ALERT, 10000, 900);
        }

        lbl_msg.setText(msg);
        lbl_msg.setTextColor(getColor(R.color.red));
        layout.setVisibility(View.VISIBLE);

        btn.setBackgroundColor(getColor(R.color.red));
        btn.setTextColor(getColor(R.color.white));
        // The label shows how to dismiss: "ENT" for a plain alert, "scan" for a lock. ENT still
        // clicks the button on a locked alert, which runs the check on whatever the box holds.
        btn.setText("NG [" + (isLockScreen ? "scan" : "ENT") + "]");
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(getString(R.string.tag), "onClick() alertError");
                try {
                    // A plain alert hides itself and reports success with an empty result.
                    if (!isLockScreen) {
                        layout.setVisibility(View.GONE);
                        callback.onActionSuccess("");
                    } else {
                        // The unlock check runs in order: the permission setting must exist
                        // (E111), the scanned text must be a known user id (E112), and that user's
                        // level must be listed (E122). Each failure passes the id as the exception
                        // message and leaves the popup and lock in place.
                        if (!Settings.getMgmtList().containsKey(getString(level_permit))) {
                            callback.onActionFailure(new Exception(String.valueOf(ErrorCode.E111.getId())));
                            return;
                        } else {
                            // The setting value is split with the settings delimiter resource. If
                            // that delimiter were a comma, "2,3" would admit users whose level is
                            // "2" or "3".
                            List<String> levelTokens = Arrays.asList(Settings.getMgmtList().get(getString(level_permit)).split(getString(R.string.DELIMITER_SETTINGS)));
                            EditText txt_leader_password = findViewById(R.id.txt_leader_password);
                            txt_leader_password.setEnabled(false);
                            if (!MainActivity.userHashMap.containsKey(txt_leader_password.getText().toString())) {
                                callback.onActionFailure(new Exception(String.valueOf(ErrorCode.E112.getId())));
                                return;
                            } else {
                                User user = MainActivity.userHashMap.get(txt_leader_password.getText().toString());
                                // Only a permitted level clears the lock, re-enables the main
                                // menu, hides the popup and calls onActionSuccess.
                                if (levelTokens.contains(user.getLevel())) {
                                    btn_main_menu.setEnabled(true);
                                    screen_locked = false;
                                    layout.setVisibility(View.GONE);
                                    callback.onActionSuccess("");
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


    // notify success message
    private void alertOk(String msg, final ActionListenerCallback callback) {
        // Shares popupLayout2 with alertError but hides the password field and leaves
        // screen_locked unchanged. Its green OK button hides the popup and reports success.
        default_view.requestFocus();
        final RelativeLayout layout = popupLayout2;
        TextView lbl_msg = findViewById(R.id.popupLayout2_txt);
        final Button btn = findViewById(R.id.popupLayout2_btn1);
        final EditText txt_leader_password = findViewById(R.id.txt_leader_password);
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
            public void onClick(View v) {
                Log.d(getString(R.string.tag), "onClick() alertOK");
                try {
                    layout.setVisibility(View.GONE);
                    callback.onActionSuccess("");
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Hardware keys. Any code between the P1 and P4 ids goes first to the reason picker when it is
     * open (P1 cancel, P2 confirm), then to the card prompt (P2 only), and otherwise, unless the
     * screen is locked, to main menu, clear, pending and NG. ENT clicks the popupLayout2 button
     * when it is shown.
     */
    @Override
    public boolean onKeyUp(final int keyCode, KeyEvent event) {
        Log.d(getString(R.string.tag), String.format("keyCode: %d", keyCode));

        // The range test relies on the P1 to P4 ids bounding these keys. Which popup is visible
        // decides what each key does.
        if (keyCode >= KeyMapping.P1.getId() && keyCode <= KeyMapping.P4.getId()) {

            // With the reason picker open, P1 cancels and P2 confirms. P3 and P4 are ignored.
            if (popupLayout1.getVisibility() == View.VISIBLE) {
                // OK, Confirm
                Button btnOk = findViewById(R.id.popupLayout1_btn1);
                Button btnConfirm = findViewById(R.id.popupLayout1_btn2);
                switch (KeyMapping.fromId(keyCode)) {
                    case P1:
                        btnOk.performClick();
                        break;
                    case P2:
                        btnConfirm.performClick();
                        break;
                }
            } else if (popupLayout3.getVisibility() == View.VISIBLE) {
                // On the card prompt only P2 acts, clicking its OK button to log the card call and
                // hide the prompt.
                Button btnOk = findViewById(R.id.popupLayout3_btn1);
                switch (KeyMapping.fromId(keyCode)) {
                    case P2:
                        btnOk.performClick();
                        break;
                }
            } else if (!screen_locked) {
                // Only popupLayout1 and popupLayout3 are checked, so P keys reach these buttons
                // while an alert is showing, but not while a lock awaits a leader scan.
                switch (KeyMapping.fromId(keyCode)) {
                    // Main menu, Clear form, pending, NG
                    case P1:
                        btn_main_menu.performClick();
                        break;
                    case P2:
                        btn_clear.performClick();
                        break;
                    case P3:
                        btn_pending.performClick();
                        break;
                    case P4:
                        btn_ng.performClick();
                        break;
                }
            }
        } else if (keyCode == KeyMapping.ENT.getId()) {
            // ENT dismisses or checks popupLayout2 when it is visible. ENT is consumed either way,
            // without reaching the base class.
            if (popupLayout2.getVisibility() == View.VISIBLE) {
                // click button ok or ng
                Button btn = findViewById(R.id.popupLayout2_btn1);
                btn.requestFocus();
                btn.performClick();
            }
            return false;
        }
        // Keys other than P1 to P4 and ENT go to the base activity.
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Back is swallowed, so leaving goes through btn_main_menu, which is disabled while a lock is
     * active.
     */
    @Override
    public void onBackPressed() {

    }
}

/*
 * Runs a staging station on a handheld scanner: schedules pushed over the websocket are listed,
 * the operator picks one, scans its fixed-width tag, then answers a four-choice checkpoint with a
 * quantity. onMessage fills mapItems and the table, processData matches the scanned tag against
 * the chosen schedule and moves scan_step from 0 to 1, and a checkpoint carried by an event-log
 * acknowledgement enables checkpoint_check. These paths share meiji_card_schedule, checkpoint,
 * scan_step and screen_locked, which reset() returns to the start. Locking failures block input
 * until a leader code with a permitted level is scanned.
 */
package com.bravonor.anickd;

import android.content.Context;
import android.graphics.Color;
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
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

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
import com.bravonor.anickd.lib.common.StringConvert;
import com.bravonor.anickd.lib.common.StringUtil;
import com.bravonor.anickd.lib.common.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import okhttp3.WebSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scanned data reaches processData through the Scanner base class and websocket frames reach
 * onMessage; getJobId and getStage report the current job id and the fixed STAGING stage.
 */
public class StagingActivity extends Scanner implements CallbackListener, MessageListener, CkdInterface{

    private Button btn_main_menu;
    private Button btn_clear;
    private Button btn_pending;
    private Button btn_ng;
    private Button btn_answer1;
    private Button btn_answer2;
    private Button btn_answer3;
    private Button btn_answer4;

    private TableLayout tbl_schedules_table;

    private EditText txt_pc_no;
    private EditText txt_part_no;
    private EditText txt_part_color;
    private EditText txt_control_no;
    private EditText txt_qty;
    private EditText txt_maker;
    private TextView txt_chk_point1;
    private TextView txt_chk_point2;
    private TextView txt_chk_point3;
    private TextView txt_chk_point4;

    private TextView lbl_tablet_no;
    private TextView lbl_open_meiji_card;

    private RelativeLayout content_page1;
    private RelativeLayout content_page2;
    private RelativeLayout content_page3;

    private RelativeLayout popupLayout1;
    private RelativeLayout popupLayout2;

    /**
     * Checkpoint received in an event-log acknowledgement, with an added accept_choice digit from
     * "1" to "4" naming the slot that holds the real answer. It is null until then and after
     * reset(); checkpoint_check and the digit keys depend on it.
     */
    private JSONObject checkpoint;
    /**
     * Schedule chosen by tapping a table row. It stays null until a row is tapped, after reset(),
     * or when the tapped row's plan equals its actual quantity; the tag match and every event log
     * that carries schedule_id read it.
     */
    private JSONObject meiji_card_schedule;
    /**
     * Schedule array from the last MEIJI_CARD_READY_REQUEST. While it is null processData refuses
     * every scan with an alert, so after reset() nothing can be scanned until the next list
     * arrives.
     */
    private JSONArray meiji_card_schedules;
    /**
     * Built on the first Pending press that succeeds and then reused for the life of the activity;
     * an adapter built with no entries stays cached, so later presses go straight to the E115
     * lock.
     */
    private SpinAdapter pendingSpinAdapter = null;
    /**
     * Same caching as pendingSpinAdapter, for the NG reasons and the E116 lock.
     */
    private SpinAdapter ngSpinAdapter = null;
    /**
     * Schedules keyed by their id in arrival order. Table rows carry the id as their tag and a row
     * click looks the schedule up here; a repeated id replaces the earlier object but keeps its
     * first position.
     */
    private Map<String, JSONObject> mapItems = new LinkedHashMap<>();
    /**
     * 0 while waiting for the tag scan, 1 after a match. Any value other than 0 sends further
     * scans to the default branch, where they are ignored, and Pending and NG do nothing while it
     * is 0.
     */
    private int scan_step = 0;
    /**
     * Regenerated as 32 random hex characters by each reset(), so each staging attempt reports its
     * own id through getJobId.
     */
    private String job_id;
    /**
     * Cleared by every incoming message; while true, and the HT_WAIT_SERVER_RESPONSE setting is
     * "1", scans only show a wait notice.
     */
    private boolean waiting_ws_response = false;
    /**
     * While true, scans are taken as leader codes for the unlock popup and the P1 to P4 keys are
     * ignored unless the confirmation popup is showing. Set before locking alerts, cleared before
     * most non-locking ones and after a successful unlock in alertError.
     */
    private boolean screen_locked = false;
    /**
     * Actual quantity already staged for the selected schedule, read at the tag match (0 if
     * missing); checkpoint_check subtracts it from the plan to get the remaining quantity.
     */
    private int staging_act_qty = 0;
    /**
     * Event payload built in processData's alert callback; the HELLO branch of onMessage declares
     * a local of the same name that shadows it.
     */
    private JSONObject j_ext;
    /**
     * Reported by getStage; it is never reassigned in this class.
     */
    private ProductionSchedule.STAGE stage = ProductionSchedule.STAGE.STAGING;
    /**
     * Fields parsed from the scanned tag. They are fields rather than locals because the anonymous
     * map initializers in processData read them after they have been reassigned, which Java does
     * not allow for captured locals.
     */
    private String part_no;
    private String part_color;
    private String pc_no;
    private String control_no;
    private String s_qty;
    private String packing_no;

    @Override
    protected void onCreate(Bundle savedInstanceStateObj) {
        super.onCreate(savedInstanceStateObj);
        setContentView(R.layout.activity_staging);
        // default_view takes focus whenever alertOk or alertError opens the shared popup.
        default_view = findViewById(R.id.txt_tmp);

        // Incoming frames for this screen are handled by onMessage; the listener is set before the
        // requests below are sent.
        WsClient.getInstance().setOnMessageListener(this);

        btn_main_menu = findViewById(R.id.btn_main_menu);
        btn_clear = findViewById(R.id.btn_clear);
        btn_pending = findViewById(R.id.btn_pending);
        btn_ng = findViewById(R.id.btn_ng);
        btn_answer1 = findViewById(R.id.btn_answer1);
        btn_answer2 = findViewById(R.id.btn_answer2);
        btn_answer3 = findViewById(R.id.btn_answer3);
        btn_answer4 = findViewById(R.id.btn_answer4);
        btn_main_menu.requestFocus();
        tbl_schedules_table = findViewById(R.id.tbl_schedules_table);

        txt_pc_no = findViewById(R.id.txt_pc_no);
        txt_part_no = findViewById(R.id.txt_part_no);
        txt_part_color = findViewById(R.id.txt_part_color);
        txt_control_no = findViewById(R.id.txt_control_no);
        txt_qty = findViewById(R.id.txt_qty);
        txt_maker = findViewById(R.id.txt_maker);
        txt_chk_point1 = findViewById(R.id.txt_chk_point1);
        txt_chk_point2 = findViewById(R.id.txt_chk_point2);
        txt_chk_point3 = findViewById(R.id.txt_chk_point3);
        txt_chk_point4 = findViewById(R.id.txt_chk_point4);

        lbl_tablet_no = findViewById(R.id.lbl_tablet_no);
        lbl_open_meiji_card = findViewById(R.id.lbl_open_meiji_card);
        content_page1 = findViewById(R.id.content_page1);
        content_page2 = findViewById(R.id.content_page2);
        content_page3 = findViewById(R.id.content_page3);
        popupLayout1 = findViewById(R.id.popupLayout1);
        popupLayout2 = findViewById(R.id.popupLayout2);

        Utils.hideKeyboardFrom(getApplicationContext(), txt_qty);
        reset();

        try{
            // The double-brace HashMap is an anonymous subclass used as the request payload; a
            // send failure is only logged and the screen still opens.
            WsClient.sendWs(StagingActivity.this, new HashMap<String,Object>() {{put("area", ProductionSchedule.AREA.STAGING);}},
                    WsProtocol.COMMAND.SET_AREA_REQUEST);
            WsClient.sendWs(StagingActivity.this, null, WsProtocol.COMMAND.GET_PAIRED_DEVICE_REQUEST);
        } catch (Exception ex){
            Log.e(this.getString(R.string.tag), "ERROR: " + ex.getMessage());
        }

        btn_main_menu.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                StagingActivity.this.finish();
            }
        });

        btn_clear.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                reset();
            }
        });

        // Pending needs a matched tag. The reason list comes from entries of
        // MainActivity.pendingMasterJsonArray whose sec is "pending" in any letter case, taking
        // their id and mesg.
        btn_pending.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if(scan_step==0){
                    return;
                }
                if(pendingSpinAdapter==null){
                    JSONArray jArray = MainActivity.pendingMasterJsonArray;
                    if(jArray!=null){
                        try {
                            // An empty master list returns without any message, while a null list
                            // falls through to the E115 lock below.
                            if(jArray.length()==0){
                                return;
                            }
                            List<PendingMaster> list = new ArrayList<>();
                            for (int i = 0; i < jArray.length(); i++) {
                                if(jArray.getJSONObject(i).getString("sec").equalsIgnoreCase("pending")){
                                    String id = jArray.getJSONObject(i).getString("id");
                                    String name = jArray.getJSONObject(i).getString("mesg");
                                    list.add(new PendingMaster(id, name));
                                }
                            }
                            PendingMaster[] arr = list.toArray(new PendingMaster[0]);
                            Log.d(StagingActivity.this.getString(R.string.tag), Arrays.deepToString(arr));
                            pendingSpinAdapter = new SpinAdapter(getApplicationContext(), R.layout.spinner_usr_list, arr);
                        } catch (Exception ex){
                            Log.e(StagingActivity.this.getString(R.string.tag), "ERROR: " + ex.getMessage());
                            screen_locked = false;
                            alertError(ex.getMessage(), new ActionListenerCallback(){
                                @Override public void onActionSuccess(String str){}
                                @Override public void onActionFailure(Throwable t){}
                            }, false);
                        }
                    }
                }
                // With no pending reasons loaded or available, the screen locks with E115.
                if(pendingSpinAdapter==null || pendingSpinAdapter.getCount()==0){
                    screen_locked = true;
                    alertError(ErrorCode.E115.toString(), new ActionListenerCallback(){
                        @Override public void onActionSuccess(String str) throws Exception{}
                        @Override public void onActionFailure(Throwable t){
                            // alertError reports a failed unlock with the numeric ErrorCode id as
                            // the exception message, so it is parsed back here, shown as a toast,
                            // and logged as HT_UNLOCK_SCREEN_FAILED.
                            ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(t.getMessage()));
                            Toast.makeText(StagingActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();
                            try {
                                WsClient.sendWsEventLog(StagingActivity.this, new HashMap<String, Object>() {{
                                    put("event_det", WsProtocol.EVENT.HT_STAGING_PENDING); put("error_code", errorCode.getId()); put("error_det", errorCode.getDet());
                                }}, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);}
                            catch (Exception ex){
                                Log.e(StagingActivity.this.getString(R.string.tag), ex.getMessage()); }
                        }
                    }, true);
                    return;
                }
                // Confirm sends the chosen reason's name as event_det with the schedule id and
                // PENDING status, then an OK alert whose button calls reset(); cancel only closes
                // the popup.
                confirmation("Please select the reason for pending.", StagingActivity.this.getColor(R.color.red),true, new ActionListenerCallback(){
                        @Override public void onActionSuccess(String str) throws Exception{
                            WsClient.sendWsEventLog(StagingActivity.this, new HashMap<String, Object>() {{
                                put("event_det", str); put("schedule_id", meiji_card_schedule.getString("id"));
                            }}, WsProtocol.EVENT.HT_STAGING_PENDING, ProductionSchedule.STATUS.PENDING);
                            alertOk("Pending saved.", new ActionListenerCallback(){
                                @Override public void onActionSuccess(String str) throws Exception{ reset(); }
                                @Override public void onActionFailure(Throwable t){}
                            });
                        }
                        @Override public void onActionFailure(Throwable t){} },
                        pendingSpinAdapter);
            }
        });

        // Mirrors Pending: entries with sec "ng", the E116 lock, and an HT_STAGING_NG log with NG
        // status.
        btn_ng.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if(scan_step==0){
                    return;
                }
                if(ngSpinAdapter==null){
                    JSONArray jArray = MainActivity.pendingMasterJsonArray;
                    if(jArray!=null){
                        try {
                            // An empty master list returns silently; a null one reaches the E116
                            // lock.
                            if(jArray.length()==0){
                                return;
                            }
                            List<PendingMaster> list = new ArrayList<>();
                            for (int i = 0; i < jArray.length(); i++) {
                                if(jArray.getJSONObject(i).getString("sec").equalsIgnoreCase("ng")){
                                    String id = jArray.getJSONObject(i).getString("id");
                                    String name = jArray.getJSONObject(i).getString("mesg");
                                    list.add(new PendingMaster(id, name));
                                }
                            }
                            PendingMaster[] arr = list.toArray(new PendingMaster[0]);
                            Log.d(StagingActivity.this.getString(R.string.tag), Arrays.deepToString(arr));
                            ngSpinAdapter = new SpinAdapter(getApplicationContext(), R.layout.spinner_usr_list, arr);
                        } catch (Exception ex){
                            Log.e(StagingActivity.this.getString(R.string.tag), "ERROR: " + ex.getMessage());
                            screen_locked = false;
                            alertError(ex.getMessage(), new ActionListenerCallback(){
                                @Override public void onActionSuccess(String str){}
                                @Override public void onActionFailure(Throwable t){}
                            }, false);
                        }
                    }
                }
                // With no NG reasons loaded or available, the screen locks with E116.
                if(ngSpinAdapter==null || ngSpinAdapter.getCount()==0){
                    screen_locked = true;
                    alertError(ErrorCode.E116.toString(), new ActionListenerCallback(){
                        @Override public void onActionSuccess(String str) throws Exception{}
                        @Override public void onActionFailure(Throwable t){
                            ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(t.getMessage()));
                            Toast.makeText(StagingActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();
                            try {
                                WsClient.sendWsEventLog(StagingActivity.this, new HashMap<String, Object>() {{
                                    put("event_det", WsProtocol.EVENT.HT_STAGING_NG); put("error_code", errorCode.getId()); put("error_det", errorCode.getDet());
                                }}, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);}
                            catch (Exception ex){
                                Log.e(StagingActivity.this.getString(R.string.tag), ex.getMessage()); }
                        }
                    }, true);
                    return;
                }
                confirmation("Please select the reason for NG.", StagingActivity.this.getColor(R.color.red),true, new ActionListenerCallback(){
                        @Override public void onActionSuccess(String str) throws Exception{
                            WsClient.sendWsEventLog(StagingActivity.this, new HashMap<String, Object>() {{
                                put("event_det", str); put("schedule_id", meiji_card_schedule.getString("id"));
                            }}, WsProtocol.EVENT.HT_STAGING_NG, ProductionSchedule.STATUS.NG);
                            alertOk("NG saved.", new ActionListenerCallback(){
                                @Override public void onActionSuccess(String str) throws Exception{ reset(); }
                                @Override public void onActionFailure(Throwable t){}
                            });
                        }
                        @Override public void onActionFailure(Throwable t){} },
                        ngSpinAdapter);
            }
        });

        // Each answer button passes its own label; checkpoint_check accepts it only if the label
        // equals the accept_choice digit, ignoring case.
        btn_answer1.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                checkpoint_check(btn_answer1.getText().toString());
            }
        });

        btn_answer2.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                checkpoint_check(btn_answer2.getText().toString());
            }
        });

        btn_answer3.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                checkpoint_check(btn_answer3.getText().toString());
            }
        });

        btn_answer4.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                checkpoint_check(btn_answer4.getText().toString());
            }
        });
    }

    /**
     * Checks the quantity first, then the answer. With plan 100 and actual 40 the remaining
     * quantity is 60: an empty value or 61 is rejected, 60 logs STAGED and 30 logs WORKING. Zero
     * and negative numbers pass the quantity test, and non-numeric text throws into the catch
     * below, which shows the exception message.
     */
    private void checkpoint_check(String ans){
        Log.d(StagingActivity.this.getString(R.string.tag), "check answer: " + ans);
        if (checkpoint!=null) {
            try {
                int remaining_qty = meiji_card_schedule.getInt("staging_plan_qty") - staging_act_qty;
                if(txt_qty.getText().toString().isEmpty() || (Integer.parseInt(txt_qty.getText().toString())>remaining_qty)) {
                    String str = String.format("Qty[%s] is exceed the plan or invalid.", txt_qty.getText());
                    alertError(str, new ActionListenerCallback() {
                        @Override
                        public void onActionSuccess(String str) throws Exception {
                        }

                        @Override
                        public void onActionFailure(Throwable t) {
                        }
                    }, false);
                    return;
                }
                // The OK popup does not block, so the notification and the success event are sent
                // before the operator presses OK; that press runs reset().
                if (ans.equalsIgnoreCase(checkpoint.getString("accept_choice"))) {
                    alertOk("matched", new ActionListenerCallback(){
                        @Override public void onActionSuccess(String str) throws Exception{ reset(); }
                        @Override public void onActionFailure(Throwable t){}
                    });
                    Utils.playNotification(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
                    WsClient.sendWsEventLog(StagingActivity.this, new HashMap<String, Object>() {{
                            put("qty", Integer.parseInt(txt_qty.getText().toString()));
                            put("schedule_id", meiji_card_schedule.getString("id"));
                        }}, WsProtocol.EVENT.HT_STAGING_CHECKPOINT_SUCCESS, 
                        (Integer.parseInt(txt_qty.getText().toString())<remaining_qty ? ProductionSchedule.STATUS.WORKING : ProductionSchedule.STATUS.STAGED));
                } else {
                    // A wrong answer locks the screen with E105 and logs the failure with NG
                    // status at once; unlock attempts are logged separately by the callback.
                    String str = "Non-matched\n" + ErrorCode.E105.toString();
                    screen_locked = true;
                    alertError(str, new ActionListenerCallback() {
                        @Override public void onActionSuccess(String str) throws Exception{}
                        @Override public void onActionFailure(Throwable t){
                            ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(t.getMessage()));
                            Toast.makeText(StagingActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();
                            try {
                                WsClient.sendWsEventLog(StagingActivity.this, new HashMap<String, Object>() {{
                                    put("event_det", WsProtocol.EVENT.HT_STAGING_CHECKPOINT_FAILED); put("error_code", errorCode.getId()); put("error_det", errorCode.getDet());
                                }}, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);}
                            catch (Exception ex){
                                Log.e(StagingActivity.this.getString(R.string.tag), ex.getMessage()); }
                        }
                    }, true);
                    WsClient.sendWsEventLog(this, new HashMap<String, Object>() {{
                        put("error_code", ErrorCode.E105.getId()); put("error_det", ErrorCode.E105.getDet()); put("schedule_id", meiji_card_schedule.getString("id"));
                    }}, WsProtocol.EVENT.HT_STAGING_CHECKPOINT_FAILED, ProductionSchedule.STATUS.NG);
                }
            } catch (Exception ex) {
                // Any JSON or number error shows its message in a non-locking alert and leaves the
                // checkpoint in place, so the operator can answer again.
                Log.e(StagingActivity.this.getString(R.string.tag), "ERROR: " + ex.getMessage());
                screen_locked = false;
                alertError(ex.getMessage(), new ActionListenerCallback() {
                    @Override
                    public void onActionSuccess(String str) {
                    }

                    @Override
                    public void onActionFailure(Throwable t) {
                    }
                }, false);
            }
        } else {
            // No checkpoint has arrived yet, so answering locks the screen with E114.
            String str = ErrorCode.E114.toString();
            screen_locked = true;
            alertError(str, new ActionListenerCallback() {
                @Override public void onActionSuccess(String str) throws Exception{}
                @Override public void onActionFailure(Throwable t){
                    ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(t.getMessage()));
                    Toast.makeText(StagingActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();
                    try {
                        WsClient.sendWsEventLog(StagingActivity.this, new HashMap<String, Object>() {{
                            put("event_det", WsProtocol.EVENT.HT_STAGING_CHECKPOINT_FAILED); put("error_code", errorCode.getId()); put("error_det", errorCode.getDet());
                        }}, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);}
                    catch (Exception ex){
                        Log.e(StagingActivity.this.getString(R.string.tag), ex.getMessage()); }
                }
            }, true);
        }
    }

    /**
     * Rebuilds the schedule table from mapItems and makes it visible. The quantity cell turns
     * green when act reaches plan and yellow when it is above zero but below plan: 10/10 is green,
     * 5/10 yellow, 0/10 keeps the row's stripe.
     */
    private void redrawSchedulesTable() {
        Log.d(getString(R.string.tag), "redrawSchedulesTable() called");
        try {
            content_page3.setVisibility(View.VISIBLE);
            Context context = getApplicationContext();
            tbl_schedules_table.removeAllViews();
            // A stable sort keeps every schedule; those with the same sort key, or with a missing
            // key (the catch returns 0), stay in the order they were pushed. Whether to sort by
            // item_no is decided by the first item's model_no only.
            Comparator<JSONObject> comparator = (l1, l2) -> {
                try{
                    if(l1.getString("model_no").equalsIgnoreCase("PPP")){
                        return l1.getInt("item_no") - l2.getInt("item_no");
                    } else {
                        return l1.getInt("case_packing_seq") - l2.getInt("case_packing_seq");
                    }
                } catch (Exception ex){ }
                return 0;
            };
            // Sorting a copy leaves the arrival order in mapItems untouched.
            List<JSONObject> arr = new ArrayList<>(this.mapItems.values());
            arr.sort(comparator);
            int idx = 0;
            for (JSONObject item : arr) {
                Log.d(getString(R.string.tag), "Item id : " + item.getString("id"));
                idx++;
                // Stripe alpha alternates by row: the first row (idx 1) gets 16, the second 48,
                // and so on.
                int bgColor =  Color.argb(idx % 2 == 0 ? 48 : 16, 170, 170, 170);
                int bgColorStatus =  bgColor;
                int bgColorYellow =  Color.YELLOW;
                int bgColorGreen =  Color.GREEN;

                // PPP rows show packing_no and the rest case_packing_seq; a schedule missing
                // either key throws and stops the redraw at that row.
                String seq_no = item.getString(item.getString("model_no").equalsIgnoreCase("PPP") ? "packing_no" : "case_packing_seq");
                String part_no = item.getString("part_no");
                int plan_qty = item.getInt("staging_plan_qty");
                int act_qty = item.getInt("staging_act_qty");
                String s_qty = String.format("%d/%d", act_qty, plan_qty);
                if(act_qty>=plan_qty){
                    bgColorStatus = bgColorGreen;
                } else if(act_qty>0){
                    bgColorStatus = bgColorYellow;
                }
                TableRow row = new TableRow(context);
                TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams
                        (TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                int rightMargin = 1;
                int leftMargin = 1;
                int topMargin = 1;
                int bottomMargin = 1;
                tableRowParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
                row.setLayoutParams(tableRowParams);
                // The schedule id tag is how the click listener finds the schedule in mapItems.
                row.setTag(item.getString("id"));
                //seq, part no, qty
                TextView txt_col1 = new TextView(context);
                txt_col1.setText(seq_no);
                // TextView widths and heights set here are in pixels, not dp.
                txt_col1.setWidth(45);
                txt_col1.setHeight(30);
                txt_col1.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                txt_col1.setBackgroundColor(bgColor);
                txt_col1.setPadding(1, 5, 0, 0);
                txt_col1.setLayoutParams(tableRowParams);
                row.addView(txt_col1);
                TextView txt_col2 = new TextView(context);
                txt_col2.setText(part_no);
                txt_col2.setHeight(30);
                txt_col2.setBackgroundColor(bgColor);
                txt_col2.setPadding(1, 5, 0, 0);
                txt_col2.setLayoutParams(tableRowParams);
                row.addView(txt_col2);
                TextView txt_col3 = new TextView(context);
                txt_col3.setText(s_qty);
                txt_col3.setWidth(60);
                txt_col3.setHeight(30);
                txt_col3.setBackgroundColor(bgColorStatus);
                txt_col3.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                txt_col3.setPadding(1, 5, 0, 0);
                txt_col3.setLayoutParams(tableRowParams);
                row.addView(txt_col3);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        // The schedule is assigned before the checks, so a JSON error in them,
                        // which is ignored, still leaves that row selected.
                        meiji_card_schedule = mapItems.get(view.getTag());
                        try {
                            // A row whose plan equals its actual quantity cannot be started, and
                            // leaves nothing selected. Any other row becomes the selection and
                            // hides the table.
                            if(meiji_card_schedule.getInt("staging_plan_qty")==meiji_card_schedule.getInt("staging_act_qty")){
                                meiji_card_schedule = null;
                                alertOk("This job has already finished.", new ActionListenerCallback(){
                                    @Override public void onActionSuccess(String str) throws Exception{ }
                                    @Override public void onActionFailure(Throwable t){}
                                });
                                return;
                            }
                            // Selecting a row does not change scan_step; it only updates the
                            // prompt and hides the table.
                            lbl_open_meiji_card.setText("Ready to scan tag receive.");
                            lbl_open_meiji_card.setTextColor(StagingActivity.this.getColor(R.color.green));
                            content_page3.setVisibility(View.INVISIBLE);
                        } catch (JSONException ignored) { }
                    }
                });
                tbl_schedules_table.addView(row);
            }
        } catch (Exception ex) {
            Log.e(StagingActivity.this.getString(R.string.tag), ex.getMessage());
            ex.printStackTrace();
        }
    }

    @Override
    public void processData(String data, DecodeResult.Result result, String codeType) {
        // The wait notice applies only when the flag is set and the setting equals the string "1".
        if(waiting_ws_response && Settings.getMgmtList().get("HT_WAIT_SERVER_RESPONSE").equals("1")){
            alertOk("Please waiting for server response.", new ActionListenerCallback(){
                @Override public void onActionSuccess(String str){}
                @Override public void onActionFailure(Throwable t){}
            });
            return;
        }
        if(screen_locked){
            // scanned data is taken as the leader code to unlock the screen
            EditText txt_leader_password = findViewById(R.id.txt_leader_password);
            txt_leader_password.setEnabled(false);
            txt_leader_password.setText(data);
            Button btn_cfm = findViewById(R.id.popupLayout2_btn1);
            btn_cfm.performClick();
            return;
        }
        // Until a schedule list has arrived, or after reset(), a scan only shows this non-locking
        // alert.
        if(meiji_card_schedules==null){
            screen_locked = false;
            alertError("Please open meiji card.", new ActionListenerCallback(){
                @Override public void onActionSuccess(String str){
                    boolean test_mode = false;
                    if(test_mode){
                        try {
                            j_ext = new JSONObject();
                            j_ext.put("user_id", Settings.getLoginUser().getId());
                            j_ext.put("device_id", Settings.getDeviceNo());
                            j_ext.put("device_type", StagingActivity.this.getString(R.string.device_type));
                            j_ext.put("schedule_id", 91);
                            j_ext.put("event", WsProtocol.EVENT.TB_STAGING_MONITOR_MEIJI_CARD_SUCCESS);
                            j_ext.put("status", ProductionSchedule.STATUS.WORKING);
                            j_ext.put("stage", stage);
                            WsClient.getInstance().sendMessage(WsProtocol.encapsulation(WsProtocol.COMMAND.EVENT_LOG_REQUEST.toString(), j_ext));
                        } catch (Exception ex){
                            Log.e(StagingActivity.this.getString(R.string.tag), "ERROR: " + ex.getMessage());
                            screen_locked = false;
                            alertError(ex.getMessage(), new ActionListenerCallback(){
                                @Override public void onActionSuccess(String str) throws Exception{}
                                @Override public void onActionFailure(Throwable t){}
                            }, false);
                        }
                    }
                }
                @Override public void onActionFailure(Throwable t){}
            }, false);
            return;
        }
        try {
            Log.d(getString(R.string.tag), String.format("data read[%d bytes]: %s", data.length(), data));
            switch (scan_step) {
                case 0:
                    // Tags shorter than 143 characters skip parsing and get the non-locking E110
                    // alert below with scan_step unchanged.
                    if(data.length() >= 143){
                        // fixed-width tag fields
                        part_no = data.substring(0, 29).trim();
                        part_color = data.substring(59, 70).trim();
                        pc_no = data.substring(70, 85).trim();
                        control_no = data.substring(85, 92).trim();
                        s_qty = data.substring(92, 99).trim();
                        // The model code is not trimmed, so a value padded with spaces does not
                        // equal "PPP".
                        String model_no = data.substring(119, 122);
                        if(model_no.equalsIgnoreCase("PPP")){
                            // PPP tags take a 4-character control number from further along; other
                            // models keep the 7-character slice.
                            control_no = data.substring(134, 138).trim();
                        }
                        // packing_no starts from the same slice as the non-PPP control number; if
                        // doScanner yields anything, its first element replaces it, and only the
                        // PPP branch of the match below uses it, parsed as an integer.
                        packing_no = data.substring(85, 92).trim();
                        String[] packing_digits = StringUtil.doScanner(packing_no, "[\\d\\w]{1,}-[0]{1,}([\\d]{1,})");
                        if(packing_digits.length > 0){
                            packing_no = packing_digits[0];
                        }
                        String p = "([\\d\\w]{5})-([\\d\\w]{3})\\s-[\\d\\w\\-]{4,}\\s+\\(([\\w\\d\\-]{4,})\\).*";
                        String[] part_fields = StringUtil.doScanner(part_no, p);
                        Log.d(getString(R.string.tag), String.format("part_no : \"%s\"", part_no));
                        Log.d(getString(R.string.tag), Arrays.deepToString(part_fields));
                        // When doScanner yields three fields they are rejoined as first plus
                        // second, a space, then third, with hyphens dropped: "12345", "ABC" and
                        // "X9-01" give "12345ABC X901". Either way the next line strips hyphens
                        // and trims, so a part number without the pattern still loses its hyphens.
                        if(part_fields.length == 3){
                            part_no = String.format("%s%s %s", part_fields[0], part_fields[1], part_fields[2]).replace("-", "");
                        }
                        part_no = part_no.replace("-", "").trim();
                        pc_no = pc_no.replace("-", "");
                        Log.d(getString(R.string.tag), String.format("%s,%s,%s,%s,%s,%s", part_no, part_color, pc_no, control_no, s_qty, model_no));
                        // Part number, color and PC number must equal the schedule's, ignoring
                        // case. Since && binds tighter than ||, either the schedule is not PPP and
                        // the first 3 control-number characters match, or it is PPP, the first 4
                        // match and packing_no equals its integer packing_no. The schedule's
                        // model_no is compared case-sensitively. A control number shorter than 3
                        // or 4 characters, a non-numeric packing number in the PPP branch, or no
                        // selected schedule throws and ends in the "Please try again!!" alert.
                        if(meiji_card_schedule.getString("pc_no").equalsIgnoreCase(pc_no)
                                && meiji_card_schedule.getString("part_no").equalsIgnoreCase(part_no)
                                && meiji_card_schedule.getString("part_color").equalsIgnoreCase(part_color)
                                && (meiji_card_schedule.getString("control_no").substring(0, 3).equalsIgnoreCase(control_no.substring(0, 3))
                                    && !meiji_card_schedule.getString("model_no").equals("PPP")
                                    || meiji_card_schedule.getString("control_no").substring(0, 4).equalsIgnoreCase(control_no.substring(0, 4))
                                    && meiji_card_schedule.getString("model_no").equals("PPP")
                                    && meiji_card_schedule.getInt("packing_no") == Integer.parseInt(packing_no))){
                            // The success event is sent before the fields are filled; the quantity
                            // box is prefilled with the remaining amount, e.g. plan 100 and actual
                            // 40 give 60.
                            WsClient.sendWsEventLog(this, new HashMap<String, Object>() {{
                                put("part_no", part_no); put("part_color", part_color);
                                put("schedule_id", meiji_card_schedule.getString("id")); put("model_no", meiji_card_schedule.getString("model_no"));
                            }}, WsProtocol.EVENT.HT_STAGING_SCAN_STEP1_SUCCESS, ProductionSchedule.STATUS.WORKING);
                            txt_pc_no.setText(pc_no);
                            txt_part_no.setText(part_no);
                            txt_part_color.setText(part_color);
                            txt_control_no.setText(control_no);
                            txt_maker.setText(meiji_card_schedule.getString("maker_code"));
                            staging_act_qty = 0;
                            try {
                                staging_act_qty = meiji_card_schedule.getInt("staging_act_qty");
                            } catch (Exception ignored) {}
                            txt_qty.setText(String.valueOf(meiji_card_schedule.getInt("staging_plan_qty") - staging_act_qty));
                            // Moving to step 1 enables Pending and NG; the checkpoint page appears
                            // only when an EVENT_LOG_ACK carrying HT_STAGING_CHECKPOINT arrives.
                            scan_step++;
                            Toast.makeText(this, "Scan data OK.", Toast.LENGTH_LONG).show();
                            break;
                        }
                        // A mismatch logs E106 with NG status, then locks the screen; scan_step
                        // stays 0, so after unlocking the same schedule can be scanned again.
                        WsClient.sendWsEventLog(this, new HashMap<String, Object>() {{
                            put("error_code", ErrorCode.E106.getId()); put("error_det", ErrorCode.E106.getDet()); put("schedule_id", meiji_card_schedule.getString("id"));
                        }}, WsProtocol.EVENT.HT_STAGING_SCAN_STEP1_FAILED, ProductionSchedule.STATUS.NG);
                        String str = "Non-matched\n" + ErrorCode.E106.toString();
                        screen_locked = true;
                        alertError(str, new ActionListenerCallback() {
                            @Override public void onActionSuccess(String str) throws Exception{}
                            @Override public void onActionFailure(Throwable t){
                                ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(t.getMessage()));
                                Toast.makeText(StagingActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();
                                try {
                                    WsClient.sendWsEventLog(StagingActivity.this, new HashMap<String, Object>() {{
                                        put("event_det", WsProtocol.EVENT.HT_STAGING_SCAN_STEP1_FAILED); put("error_code", errorCode.getId()); put("error_det", errorCode.getDet());
                                    }}, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);}
                                catch (Exception ex){
                                    Log.e(StagingActivity.this.getString(R.string.tag), ex.getMessage()); }
                            }
                        }, true);
                        break;
                    }
                    screen_locked = false;
                    alertError(ErrorCode.E110.toString(), new ActionListenerCallback() {
                        @Override public void onActionSuccess(String str) throws Exception{}
                        @Override public void onActionFailure(Throwable t){}
                    }, false);
                    return;
                default:
                    break;
            }
        } catch (Exception ex) {
            // Any exception in parsing or matching ends here with a non-locking alert.
            Log.e(getString(R.string.tag), "ERROR: " + ex.getMessage());
            screen_locked = false;
            alertError("Please try again!!", new ActionListenerCallback() {
                @Override public void onActionSuccess(String str) throws Exception{}
                @Override public void onActionFailure(Throwable t){}
            }, false);
        }
    }

    /**
     * Returns to the first page, clears the selection, checkpoint and schedule list, and issues a
     * new job id. mapItems, the table rows, the cached reason adapters, staging_act_qty and
     * screen_locked are left as they are; because meiji_card_schedules becomes null, scans are
     * refused until the next schedule list arrives.
     */
    private void reset(){
        job_id = StringConvert.randomHex(32);
        scan_step = 0;
        checkpoint = null;
        meiji_card_schedule = null;
        meiji_card_schedules = null;
        txt_pc_no.setText("");
        txt_part_no.setText("");
        txt_part_color.setText("");
        txt_control_no.setText("");
        txt_qty.setText("");
        txt_maker.setText("");
        txt_chk_point1.setText("");
        txt_chk_point2.setText("");
        txt_chk_point3.setText("");
        txt_chk_point4.setText("");

        lbl_open_meiji_card.setText("Please open MEIJI CARD.");
        lbl_open_meiji_card.setTextColor(StagingActivity.this.getColor(R.color.red));
        content_page1.setVisibility(View.VISIBLE);
        content_page2.setVisibility(View.INVISIBLE);
        content_page3.setVisibility(View.INVISIBLE);
    }

    /**
     * Nothing is done with this callback's result on this screen.
     */
    @Override public void onFinished(String result) {

    }

    /**
     * The waiting flag is cleared on the calling thread; everything else runs on the UI thread
     * because it touches views and shared state. An unknown cmd makes valueOf throw, which, like
     * any parse error, is only logged.
     */
    @Override public void onMessage(WebSocket webSocket, String text) {
        waiting_ws_response = false;
        Log.d(StagingActivity.this.getString(R.string.tag), String.format("%s : received -> \"%s\"", getLocalClassName(), text));
        this.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject jObj = new JSONObject(text);
                    switch (WsProtocol.COMMAND.valueOf(jObj.getString("cmd"))) {
                        case HELLO:
                            // ext arrives as a JSON string and is parsed a second time to read the
                            // client id, which is stored before registering.
                            JSONObject j_ext = new JSONObject(jObj.getString("ext"));
                            WsClient.getInstance();
                            WsClient.client_id = j_ext.getInt("id");
                            //register
                            WsClient.sendWs(StagingActivity.this, null, WsProtocol.COMMAND.REGISTER_REQUEST);
                            break;

                        case DEVICE_PAIRING_NOTIFY_REQUEST:
                            // Shows the pairing tablet's device id and acknowledges the
                            // notification.
                            lbl_tablet_no.setText(jObj.getJSONObject("ext").getString("device_id"));
                            WsClient.sendWs(StagingActivity.this, null, WsProtocol.COMMAND.DEVICE_PAIRING_NOTIFY_ACK);
                            break;

                        case GET_PAIRED_DEVICE_ACK:
                            // The label is cleared first so an empty list leaves it blank;
                            // otherwise ids are joined with commas, e.g. "T1" and "T2" give
                            // "T1,T2".
                            lbl_tablet_no.setText("");
                            JSONArray j_devices = new JSONArray(jObj.getString("ext"));
                            if(j_devices.length()>0){
                                String device_ids = "";
                                for(int x=0; x<j_devices.length(); x++){
                                    device_ids = String.format("%s%s%s", device_ids, (x>0 ? "," : ""), j_devices.getJSONObject(x).getString("device_id"));
                                }
                                lbl_tablet_no.setText(device_ids);
                            }
                            break;

                        case MEIJI_CARD_READY_REQUEST:
                            // A new list replaces mapItems entirely and is redrawn before the ack
                            // is sent; the current selection and scan_step are left unchanged.
                            meiji_card_schedules = jObj.getJSONArray("ext");
                            mapItems.clear();
                            for(int idx=0; idx < meiji_card_schedules.length(); idx++){
                                Log.d(StagingActivity.this.getString(R.string.tag), "put schedule id=" + meiji_card_schedules.getJSONObject(idx).getString("id"));
                                mapItems.put(meiji_card_schedules.getJSONObject(idx).getString("id"), meiji_card_schedules.getJSONObject(idx));
                                Log.d(StagingActivity.this.getString(R.string.tag), "mapItems size=" + mapItems.size());
                            }
                            //redraw table
                            redrawSchedulesTable();
                            WsClient.sendWs(StagingActivity.this, null, WsProtocol.COMMAND.MEIJI_CARD_READY_ACK);
                            break;

                        case EVENT_LOG_ACK:
                            // Acknowledgements without ext.event are ignored, as are events not
                            // listed here; a name unknown to WsProtocol.EVENT throws in valueOf
                            // and is logged.
                            if (jObj.has("ext") && jObj.getJSONObject("ext").has("event")) {
                                switch (WsProtocol.EVENT.valueOf(jObj.getJSONObject("ext").getString("event"))) {
                                    case WB_CHECKPOINT_DATA_NOT_FOUND:
                                        // The server reported no checkpoint data, so the screen
                                        // locks with E114.
                                        screen_locked = true;
                                        alertError(ErrorCode.E114.toString(), new ActionListenerCallback(){
                                            @Override public void onActionSuccess(String str) throws Exception{}
                                            @Override public void onActionFailure(Throwable t){
                                                ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(t.getMessage()));
                                                Toast.makeText(StagingActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();
                                                try {
                                                    WsClient.sendWsEventLog(StagingActivity.this, new HashMap<String, Object>() {{
                                                        put("event_det", WsProtocol.EVENT.HT_STAGING_CHECKPOINT_FAILED); put("error_code", errorCode.getId()); put("error_det", errorCode.getDet());
                                                    }}, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);}
                                                catch (Exception ex){
                                                    Log.e(StagingActivity.this.getString(R.string.tag), ex.getMessage()); }
                                            }
                                        }, true);
                                        break;
                                    // This case and WB_INVALID_WORKING_STEP lock with E124 and
                                    // E203 using empty callbacks, so a failed unlock shows no
                                    // toast and sends no log.
                                    case WB_INVALID_CUTPART:
                                        screen_locked = true;
                                        alertError(ErrorCode.E124.toString(), new ActionListenerCallback(){
                                            @Override public void onActionSuccess(String str) throws Exception{}
                                            @Override public void onActionFailure(Throwable t){}
                                        }, true);
                                        break;
                                    case WB_INVALID_WORKING_STEP:
                                        screen_locked = true;
                                        alertError(ErrorCode.E203.toString(), new ActionListenerCallback(){
                                            @Override public void onActionSuccess(String str) throws Exception{}
                                            @Override public void onActionFailure(Throwable t){}
                                        }, true);
                                        break;

                                    case HT_STAGING_CHECKPOINT:
                                        // Switches to the checkpoint page and keeps ext.event_det
                                        // as the checkpoint.
                                        content_page1.setVisibility(View.GONE);
                                        content_page2.setVisibility(View.VISIBLE);
                                        checkpoint = jObj.getJSONObject("ext").getJSONObject("event_det");
                                        //generate rand(1~4) as client option
                                        int min = 1;
                                        int max = 4;
                                        // nextInt(4) gives 0 to 3, plus min 1 gives 1 to 4; the
                                        // digit is stored as a string because checkpoint_check
                                        // compares it with button text and key digits.
                                        checkpoint.put("accept_choice", String.valueOf(new Random().nextInt((max - min) + 1) + min));
                                        WsClient.sendWsEventLog(StagingActivity.this, new HashMap<String, Object>() {{
                                            put("schedule_id", meiji_card_schedule.getString("id"));
                                        }}, WsProtocol.EVENT.HT_STAGING_CHECKPOINT, ProductionSchedule.STATUS.WORKING);
                                        if (checkpoint!=null) {
                                            // The real chk_point goes into the slot named by
                                            // accept_choice and dummy1 to dummy3 fill the others
                                            // in order; with "3", slots 1, 2 and 4 show dummy1,
                                            // dummy2 and dummy3.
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
                                        } else {
                                            WsClient.sendWsEventLog(StagingActivity.this, new HashMap<String, Object>() {{
                                                put("schedule_id", meiji_card_schedule.getString("id"));
                                            }}, WsProtocol.EVENT.HT_STAGING_CHECKPOINT_FAILED, ProductionSchedule.STATUS.WORKING);

                                                screen_locked = true;
                                                alertError(ErrorCode.E114.toString(), new ActionListenerCallback(){
                                                    @Override public void onActionSuccess(String str) throws Exception{}
                                                    @Override public void onActionFailure(Throwable t){
                                                        ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(t.getMessage()));
                                                        Toast.makeText(StagingActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();
                                                        try {
                                                            WsClient.sendWsEventLog(StagingActivity.this, new HashMap<String, Object>() {{
                                                                put("event_det", WsProtocol.EVENT.HT_STAGING_CHECKPOINT_FAILED); put("error_code", errorCode.getId()); put("error_det", errorCode.getDet());
                                                            }}, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);}
                                                        catch (Exception ex){
                                                            Log.e(StagingActivity.this.getString(R.string.tag), ex.getMessage()); }
                                                    }
                                                }, true);


                                        }
                                        break;
                                }
                            }
                                break;

                        default:
                            break;
                    }
                } catch (Exception ex) {
                    Log.e(StagingActivity.this.getString(R.string.tag), "ERROR: " + ex.getMessage());
                }

            }
        });
    }

    /**
     * ENT clicks the shared alert button when that popup is showing; digits 1 to 4 answer the
     * checkpoint as "1" to "4" (KEYCODE_3 minus KEYCODE_0 is 3) and are skipped while the quantity
     * field has focus or before a checkpoint exists.
     */
    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d(StagingActivity.this.getString(R.string.tag), String.format("keyCode: %d", keyCode));
        // This assumes the P1–P4 ids form a contiguous range. While popup 1 is visible, P1 cancels
        // and P2 confirms. Otherwise, unless the screen is locked, P1 to P4 are main menu, clear,
        // pending and NG.
        if(keyCode >= KeyMapping.P1.getId() && keyCode <= KeyMapping.P4.getId()) {
            if (popupLayout1.getVisibility() == View.VISIBLE) {
                Button btnOk = findViewById(R.id.popupLayout1_btn1);
                Button btnConfirm = findViewById(R.id.popupLayout1_btn2);
                // While the confirmation popup is open, P3 and P4 do nothing, and P1 and P2 work
                // even when the screen is locked.
                switch (KeyMapping.fromId(keyCode)) {
                    case P1:
                        btnOk.performClick();
                        break;
                    case P2:
                        btnConfirm.performClick();
                        break;
                }
            } else if (!screen_locked) {
                switch (KeyMapping.fromId(keyCode)) {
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
        } else if(keyCode==KeyMapping.ENT.getId()) {
            if (popupLayout2.getVisibility() == View.VISIBLE) {
                Button btn = findViewById(R.id.popupLayout2_btn1);
                btn.requestFocus();
                btn.performClick();
            }
            // Returning false here skips super.onKeyUp for ENT; every other key reaches it.
            return false;
        } else if (keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_4){
            if(!txt_qty.isFocused() && checkpoint!=null){
                checkpoint_check(String.valueOf(keyCode - KeyEvent.KEYCODE_0));
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Shows popupLayout1 with an optional reason spinner. Listeners are replaced on each call, so
     * only the latest callback fires. The first button calls onActionFailure(null); the second
     * passes the selected reason's name to onActionSuccess. Both hide the popup before calling,
     * and exceptions from the callback are swallowed, so a failed event log leaves the popup
     * closed with no message.
     */
    private void confirmation(String msg, int msg_color, boolean isOkBtnShow, ActionListenerCallback callback, SpinAdapter adapter){
        Log.d(StagingActivity.this.getString(R.string.tag), "confirmation() " + msg);
        RelativeLayout layout = popupLayout1;
        TextView lbl_msg = findViewById(R.id.popupLayout1_txt);
        Button btnOk = findViewById(R.id.popupLayout1_btn1);
        Button btnConfirm = findViewById(R.id.popupLayout1_btn2);
        Spinner ddl_options = findViewById(R.id.ddl_options);
        ddl_options.setVisibility(adapter==null ? View.GONE : View.VISIBLE);
        if(adapter!=null) {
            ddl_options.setAdapter(adapter);
        }
        lbl_msg.setText(msg);
        lbl_msg.setTextColor(msg_color);
        // INVISIBLE rather than GONE keeps the first button's space in the layout.
        btnOk.setVisibility(isOkBtnShow ? View.VISIBLE : View.INVISIBLE);
        layout.setVisibility(View.VISIBLE);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    layout.setVisibility(View.GONE);
                    callback.onActionFailure(null);
                } catch (Exception ignored) {}
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    layout.setVisibility(View.GONE);
                    // With a null adapter, getItem throws and is swallowed, so onActionSuccess is
                    // not called.
                    callback.onActionSuccess(adapter.getItem(ddl_options.getSelectedItemPosition()).getName());
                } catch (Exception ignored) {}
            }
        });
    }

    /**
     * Shows the shared popupLayout2 as a plain notice with the leader field hidden. Each alertOk
     * or alertError call replaces the message and the button listener, so only the latest alert's
     * callback runs; the button hides the popup and calls onActionSuccess with an empty string.
     */
    private void alertOk(String msg, ActionListenerCallback callback){
        default_view.requestFocus();
        RelativeLayout layout = popupLayout2;
        TextView lbl_msg = findViewById(R.id.popupLayout2_txt);
        Button btn_cfm = findViewById(R.id.popupLayout2_btn1);

        //view settings
        EditText txt_leader_password = findViewById(R.id.txt_leader_password);
        txt_leader_password.setEnabled(false);

        lbl_msg.setText(msg);
        lbl_msg.setTextColor(getColor(R.color.black));
        layout.setVisibility(View.VISIBLE);
        txt_leader_password.setVisibility(View.GONE);
        btn_cfm.setBackgroundColor(getColor(R.color.green));
        btn_cfm.setTextColor(getColor(R.color.white));
        btn_cfm.setText("OK [ENT]");
        btn_cfm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    layout.setVisibility(View.GONE);
                    callback.onActionSuccess("");
                } catch (Exception ignored) {}
            }
        });
    }

    private void alertError(String msg, ActionListenerCallback callback, Boolean isLockScreen){
        // Uses the settings key named by the LEVEL_PERMIT_UNLOCK_SCREEN string resource.
        alertError(msg, callback, isLockScreen, R.string.LEVEL_PERMIT_UNLOCK_SCREEN);
    }

    /**
     * Non-locking alerts hide the leader field and play a tone; locking ones show the cleared
     * leader field and play the siren. The caption says scan for locks because the disabled field
     * is filled only by processData.
     */
    private void alertError(String msg, ActionListenerCallback callback, Boolean isLockScreen, int level_permit){
        default_view.requestFocus();
        RelativeLayout layout = popupLayout2;
        TextView lbl_msg = findViewById(R.id.popupLayout2_txt);
        Button btn_cfm = findViewById(R.id.popupLayout2_btn1);

        //view settings
        EditText txt_leader_password = findViewById(R.id.txt_leader_password);
        txt_leader_password.setEnabled(false);
        if(isLockScreen){
            txt_leader_password.setVisibility(View.VISIBLE);
            txt_leader_password.setText("");
            Utils.playMedia(getApplicationContext(), R.raw.ship_siren);
        } else {
            txt_leader_password.setVisibility(View.GONE);
            Utils.playTones(ToneGenerator.TONE_CDMA_ABBR_ALERT, 10000, 900);
        }
        lbl_msg.setText(msg); //error code + msg
        lbl_msg.setTextColor(getColor(R.color.red));
        layout.setVisibility(View.VISIBLE);
        btn_cfm.setBackgroundColor(getColor(R.color.red));
        btn_cfm.setTextColor(getColor(R.color.white));
        btn_cfm.setText("NG [" + (isLockScreen ? "scan" :"ENT") + "]");
        btn_cfm.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                try{
                    // A non-locking alert just closes and reports success; screen_locked is left
                    // to the caller.
                    if(isLockScreen==false){
                        layout.setVisibility(View.GONE);
                        callback.onActionSuccess("");
                    } else {
                        // Each failure below passes the ErrorCode id as the exception message and
                        // leaves the popup open and the screen locked; callers parse it back with
                        // Integer.parseInt. A missing permit setting gives E111.
                        if (!Settings.getMgmtList().containsKey(StagingActivity.this.getString(level_permit))) {
                            callback.onActionFailure(new Exception(String.valueOf(ErrorCode.E111.getId())));
                            return;
                        }
                        // For example, if the delimiter is a comma, a setting of "2,3" admits
                        // users whose level is "2" or "3".
                        List<String> arrLevel = Arrays.asList(Settings.getMgmtList().get(StagingActivity.this.getString(level_permit)).split(getString(R.string.DELIMITER_SETTINGS))); //模式設定之一, 只有這幾個層級可以釋放鎖屏
                        EditText txt_leader_password = findViewById(R.id.txt_leader_password);
                        txt_leader_password.setEnabled(false);
                        if (!MainActivity.userHashMap.containsKey(txt_leader_password.getText().toString())) { //現場管理代號驗證
                            callback.onActionFailure(new Exception(String.valueOf(ErrorCode.E112.getId())));
                            return;
                        }
                        // The scanned code is the key into MainActivity.userHashMap; an unknown
                        // code gives E112 above and a known user whose level is not in the list
                        // gives E122.
                        User user = MainActivity.userHashMap.get(txt_leader_password.getText().toString());
                        if (arrLevel.contains(user.getLevel())) { //這個代號可以解鎖
                            // Only this path clears screen_locked and closes a locking popup.
                            screen_locked = false;
                            layout.setVisibility(View.GONE);
                            callback.onActionSuccess("");
                        } else { //這個代號無法解鎖
                            callback.onActionFailure(new Exception(String.valueOf(ErrorCode.E122.getId())));
                        }
                    }
                } catch (Exception ignored) {}
            }
        });
    }

    /**
     * The back key does nothing; the screen is left through the main menu button or P1.
     */
    @Override public void onBackPressed() {
    }

    @Override
    public String getJobId() {
        return job_id;
    }

    @Override
    public String getStage() {
        return stage.toString();
    }

}

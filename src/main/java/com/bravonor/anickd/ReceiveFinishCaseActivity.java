/*
 * Runs a handheld screen that receives finished cases into an outer-packing area through barcode
 * scans and WebSocket messages. Scans arrive in processData and move a small state machine
 * forward: a 12-character PC number, then a 17-character module label, then an area code. The
 * module label is parsed into control number, MTOC prefix and case number and sent to the server
 * as an event log. Server replies reach onMessage on a socket thread, move to the UI thread, fill
 * mapItems and the header fields, and redraw the case table. Confirm sends one completion event
 * per listed case, and a locking error popup closes only when a scanned leader code belongs to a
 * user whose level is permitted.
 */
package com.bravonor.anickd;

import android.content.Context;
import android.graphics.Color;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import com.bravonor.anickd.lib.ProductionSchedule;
import com.bravonor.anickd.lib.Scanner;
import com.bravonor.anickd.lib.Settings;
import com.bravonor.anickd.lib.SpinAdapter;
import com.bravonor.anickd.lib.User;
import com.bravonor.anickd.lib.common.CallbackListener;
import com.bravonor.anickd.lib.common.MessageListener;
import com.bravonor.anickd.lib.common.ScrollToTrick;
import com.bravonor.anickd.lib.common.Utils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.WebSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scanned data reaches this screen through the processData override, and server traffic through
 * onMessage. getJobId and getStage answer the CkdInterface queries.
 */
public class ReceiveFinishCaseActivity extends Scanner implements CallbackListener, MessageListener, CkdInterface {

    private Button btn_main_menu, btn_clear, btn_confirm;
    private TableLayout tbl_contents_label_scan;
    /**
     * popupLayout1 is the two-button confirmation dialog used by confirmation(). popupLayout2 is
     * the one-button alert used by alertOk and alertError, and it also holds the leader password
     * field.
     */
    private RelativeLayout popupLayout1;
    private RelativeLayout popupLayout2;
    private TextView lbl_tablet_no;
    private ScrollView scr_contents;

    /**
     * Holds the latest event_det array sent by the server. Each success acknowledgement replaces
     * it, and reset() clears it.
     */
    private JSONArray j_schedules;
    private JSONObject matched_schedule, j_ext;
    private SpinAdapter pendingSpinAdapter = null;
    private SpinAdapter ngSpinAdapter = null;

    private EditText txt_pc_no, txt_ctrl_no, txt_dest, txt_kd_lot, txt_cno, txt_model_no, txt_mtoc_no;

    /**
     * Case rows keyed "pc_no|control_no|c_no". The LinkedHashMap keeps the table in server order,
     * and a repeated key replaces its value without moving the row.
     */
    private Map<String, JSONObject> mapItems = new LinkedHashMap<>();
    /**
     * After an area scan, redraw makes this field point at the same map object as mapItems.
     * Confirm iterates this field, so it sees the cases the server returned.
     */
    private  Map<String, JSONObject> mapItemsArea = new LinkedHashMap<>();

    private String job_id, first_3_mtoc, s_case_no;
    /**
     * scan_step is 0 while waiting for a PC number, 1 while waiting for a module label and 2 while
     * waiting for an area code. processData can also set it directly from the scan length.
     */
    private int case_no, scan_step = 0;
    /**
     * Written on the WebSocket thread in onMessage and read on the UI thread in processData, so it
     * is volatile.
     */
    private volatile boolean waiting_ws_response = false;

    private String pc_no, control_no, m_toc, AreaID, module_code;
    /**
     * The redraw in the no-area branch points this at mapItems, so after the first redraw clearing
     * any of the three maps clears the shared one.
     */
    private Map<String, JSONObject> mapItems_No_Area = new LinkedHashMap<>();
    /**
     * False until an area code is scanned in step 2. It decides whether rows are drawn gray
     * without an area or green with AreaID.
     */
    private boolean scan_area = false;
    /**
     * While true, every scan is treated as a leader password for the open lock popup rather than
     * as case data.
     */
    private boolean screen_locked = false;
    private int outer_act_qty = 0;
    /**
     * getStage reports this stage's toString() value.
     */
    private ProductionSchedule.STAGE stage = ProductionSchedule.STAGE.RECEIVE_FINISH_CASE;
    private int prevent_duplicate_check = 0;

    Map<String, Object> keymap_label_scan = new LinkedHashMap<>();

    /**
     * Passing null makes the redraw scroll to the last row built.
     */
    private void redrawContentsLabelScanList() {
        redrawContentsLabelScanList(null);
    }

    /**
     * Rebuilds every row of the case table from mapItems, one row per case with four cells: the
     * last six characters of pc_no, the control number, the case number and the area. Before an
     * area scan the rows alternate gray shades and the area cell is empty. Afterward every row is
     * green and shows AreaID. Any JSON or string error is logged and stops the rebuild, leaving
     * only the rows added so far.
     */
    private void redrawContentsLabelScanList(String scroll_to_schedule_id){
        Log.d(getString(R.string.tag), "redrawContentsLabelScanList() called");
        TableRow scroll_to_row = null;
        try{

            Context context = getApplicationContext();
            int qty = 0;

            // Without clearing first, each redraw would append a second copy of every row.
            tbl_contents_label_scan.removeAllViews();

            Comparator<JSONObject> comparator = (o1, o2) -> {
                try {
                    if(o1.getString("model_no").equalsIgnoreCase("PPP")){
                        return o1.getInt("item_no") - o2.getInt("item_no");
                    }else{
                        return  o1.getInt("case_packing_seq") - o2.getInt("case_packing_seq");
                    }
                } catch (Exception e) {
                    return 0;
                }
            };

            int yellow = Color.YELLOW;
            int green = Color.GREEN;
            int red = Color.RED;
            int black = Color.BLACK;
            int white = Color.WHITE;

            if(!scan_area) {
                // This assignment aliases the field to mapItems rather than copying it, which is
                // why clearing one map clears both.
                mapItems_No_Area  = mapItems;

                for(JSONObject item:mapItems_No_Area.values()){
                    qty+=1;
                    // qty counts rows from 1, so odd rows get alpha 16 and even rows alpha 48. For
                    // example, row 1 is 16, row 2 is 48 and row 3 is 16, giving a striped table.
                    int gray_shade = Color.argb(qty%2==0?48:16, 170, 170, 170);
                    String str_pc_no = item.getString("pc_no");
                    String str_control_no = item.getString("control_no");
                    String str_c_no = item.getString("c_no");
                    // The area cell stays blank until an area code has been scanned.
                    String str_area = "";

                    TableRow row = new TableRow(context);

                    TableRow.LayoutParams param = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                    param.setMargins(1, 1, 1, 1);
                    row.setLayoutParams(param);

                    TextView cell = new TextView(context);
                    // Only the last six characters are shown. A pc_no shorter than six characters
                    // throws here and ends the redraw through the catch below.
                    cell.setText(str_pc_no.substring(str_pc_no.length()-6));
                    cell.setWidth(100);
                    cell.setHeight(30);
                    cell.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    cell.setBackgroundColor(gray_shade);
                    cell.setTextColor(black);
                    cell.setPadding(1,5,0,0);
                    cell.setLayoutParams(param);
                    row.addView(cell);

                    cell = new TextView(context);
                    cell.setText(str_control_no);
                    cell.setWidth(60);
                    cell.setHeight(30);
                    cell.setBackgroundColor(gray_shade);
                    cell.setTextColor(black);
                    cell.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    cell.setPadding(1,5,0,0);
                    cell.setLayoutParams(param);
                    row.addView(cell);

                    cell = new TextView(context);
                    cell.setText(str_c_no);
                    cell.setWidth(60);
                    cell.setHeight(30);
                    cell.setBackgroundColor(gray_shade);
                    cell.setTextColor(black);
                    cell.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    cell.setPadding(1,5,0,0);
                    cell.setLayoutParams(param);
                    row.addView(cell);

                    cell = new TextView(context);
                    cell.setText(str_area);
                    cell.setWidth(80);
                    cell.setHeight(30);
                    cell.setBackgroundColor(gray_shade);
                    cell.setTextColor(black);
                    cell.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    cell.setPadding(1,5,0,0);
                    cell.setLayoutParams(param);
                    row.addView(cell);

                    tbl_contents_label_scan.addView(row);

                    // With no target id, each row overwrites the target, so the last row wins.
                    // With an id, the row whose "id" matches, ignoring case, is chosen.
                    if(scroll_to_schedule_id == null){
                        scroll_to_row = row;
                    }else{
                        if(item.getString("id").equalsIgnoreCase(scroll_to_schedule_id)){
                            scroll_to_row = row;
                        }
                    }
                }
            }else{
                // Same aliasing as the other branch: mapItemsArea becomes mapItems itself, so
                // Confirm later walks these same entries.
                mapItemsArea = mapItems;

                for(JSONObject item:mapItemsArea.values()){
                    qty+=1;
                    int gray_shade = Color.argb(qty%2==0?48:16, 170, 170, 170);
                    String str_pc_no = item.getString("pc_no");
                    String str_control_no = item.getString("control_no");
                    String str_c_no = item.getString("c_no");
                    // Every row shows the single area code from the latest step-2 scan.
                    String str_area = AreaID;

                    // Once the area is known, every row turns green instead of being striped.
                    int bg = green;

                    TableRow row = new TableRow(context);

                    TableRow.LayoutParams param = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                    param.setMargins(1, 1, 1, 1);
                    row.setLayoutParams(param);

                    TextView cell = new TextView(context);
                    cell.setText(str_pc_no.substring(str_pc_no.length()-6));
                    cell.setWidth(100);
                    cell.setHeight(30);
                    cell.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    cell.setBackgroundColor(bg);
                    cell.setTextColor(black);
                    cell.setPadding(1,5,0,0);
                    cell.setLayoutParams(param);
                    row.addView(cell);

                    cell = new TextView(context);
                    cell.setText(str_control_no);
                    cell.setWidth(60);
                    cell.setHeight(30);
                    cell.setBackgroundColor(bg);
                    cell.setTextColor(black);
                    cell.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    cell.setPadding(1,5,0,0);
                    cell.setLayoutParams(param);
                    row.addView(cell);

                    cell = new TextView(context);
                    cell.setText(str_c_no);
                    cell.setWidth(60);
                    cell.setHeight(30);
                    cell.setBackgroundColor(bg);
                    cell.setTextColor(black);
                    cell.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    cell.setPadding(1,5,0,0);
                    cell.setLayoutParams(param);
                    row.addView(cell);

                    cell = new TextView(context);
                    cell.setText(str_area);
                    cell.setWidth(80);
                    cell.setHeight(30);
                    cell.setBackgroundColor(bg);
                    cell.setTextColor(black);
                    cell.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    cell.setPadding(1,5,0,0);
                    cell.setLayoutParams(param);
                    row.addView(cell);

                    tbl_contents_label_scan.addView(row);

                    if(scroll_to_schedule_id == null){
                        scroll_to_row = row;
                    }else{
                        if(item.getString("id").equalsIgnoreCase(scroll_to_schedule_id)){
                            scroll_to_row = row;
                        }
                    }
                }
            }
            if(scroll_to_row != null){
                // The scroll is queued on the scroll view rather than run immediately, so it
                // happens after the rows added in this pass are in the table.
                scr_contents.post(new ScrollToTrick(scr_contents, scroll_to_row));
            }
        }catch (Exception e){
            Log.e(getString(R.string.tag), e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Results delivered to CallbackListener are not used on this screen.
     */
    @Override
    public void onFinished(String result) {

    }

    /**
     * Binds the views, registers for server messages and returns the screen to step 0. It then
     * asks the server to set this device's area to outer packing and to list paired devices, and
     * wires the menu, clear and confirm buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive_finish_case);

        try{
            // Registering before any request is sent lets replies such as GET_PAIRED_DEVICE_ACK
            // reach onMessage. A failure is only printed, and the screen still builds.
            WsClient.getInstance().setOnMessageListener(this);
        }catch (Exception e){
            e.printStackTrace();
        }

        btn_main_menu = findViewById(R.id.btn_main_menu);
        btn_clear = findViewById(R.id.btn_clear);
        btn_confirm = findViewById(R.id.btn_confirm);
        default_view = findViewById(R.id.txt_tmp);

        tbl_contents_label_scan = findViewById(R.id.tbl_contents_label_scan);
        popupLayout1 = findViewById(R.id.popupLayout1);
        popupLayout2 = findViewById(R.id.popupLayout2);
        lbl_tablet_no = findViewById(R.id.lbl_tablet_no);
        scr_contents = findViewById(R.id.scr_contents);

        txt_pc_no = findViewById(R.id.txt_pc_no);
        txt_ctrl_no = findViewById(R.id.txt_ctrl_no);
        txt_dest = findViewById(R.id.txt_dest);
        txt_kd_lot = findViewById(R.id.txt_kd_lot);
        txt_cno = findViewById(R.id.txt_cno);
        txt_model_no = findViewById(R.id.txt_model_no);
        txt_mtoc_no = findViewById(R.id.txt_mtoc_no);

        // reset() writes to the text fields, table and Confirm button, so it must run after every
        // findViewById above or it would hit null views.
        reset();

        try {
            // The paired-device reply is handled in onMessage, which writes the device ids into
            // lbl_tablet_no.
            WsClient.sendWs(this, new HashMap<String, Object>() {{
                put("area", ProductionSchedule.AREA.OUTER_PACKING);
            }}, WsProtocol.COMMAND.SET_AREA_REQUEST);

            WsClient.sendWs(this, new HashMap<String, Object>() {{
                put("area", ProductionSchedule.AREA.OUTER_PACKING);
            }}, WsProtocol.COMMAND.GET_PAIRED_DEVICE_REQUEST);
        } catch (Exception e) {
            Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
        }

        //main menu button
        btn_main_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //cancel transaction button
        btn_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the two-button dialog. Its confirm button (P2) calls reset() directly, and
                // its OK button (P1) only closes it.
                confirmation("\nDo you want to cancel the transaction? ", getColor(R.color.red), true, new ActionListenerCallback() {
                    @Override
                    public void onActionSuccess(String successMessage) throws Exception {

                    }

                    @Override
                    public void onActionFailure(Throwable throwableError) {
                        reset();
                    }
                }, pendingSpinAdapter);
            }
        });


        //done label scanning function
        btn_confirm.setEnabled(false);
        // Confirm stays disabled until step 2 scans an area. Each enabled press sends one
        // HT_RECEIVE_FINISH_CASE event marked COMPLETED per case in mapItemsArea.
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(JSONObject item:mapItemsArea.values()) {
                    try {
                        String _pc_no = item.getString("pc_no");
                        String _ctrl_no = item.getString("control_no");
                        String _c_no = item.getString("c_no");
                        try {
                            // Set before each send so processData can refuse scans until the next
                            // server message clears the flag. The refusal only happens when the
                            // HT_WAIT_SERVER_RESPONSE setting is "1".
                            waiting_ws_response = true;

                            WsClient.sendWsEventLog(
                                    ReceiveFinishCaseActivity.this,
                                    new HashMap<String, Object>() {{
                                        put("area_no", AreaID);
                                        // Requires a logged-in user, because the user id goes into
                                        // every completion event.
                                        put("user_id", Settings.getLoginUser().getId());
                                        put("control_no", _ctrl_no);
                                        put("case_no", _c_no);
                                        put("pc_no", _pc_no);
                                    }},
                                    WsProtocol.EVENT.HT_RECEIVE_FINISH_CASE,
                                    ProductionSchedule.STATUS.COMPLETED
                            );
                        }catch (Exception e){
                            Log.e(getString(R.string.tag), e.getMessage());
                            e.printStackTrace();
                        }
                    }catch (JSONException e){
                        // A case missing pc_no, control_no or c_no stops the loop with an
                        // unchecked exception that leaves the click handler. Events already sent
                        // for earlier cases are not undone.
                        throw new RuntimeException(e);
                    }
                }
            }
        });
    }

    /**
     * Returns the screen to step 0 by clearing scan state, header fields, the table, all case maps
     * and the area flag, and by disabling Confirm. screen_locked and AreaID are left as they are.
     */
    private void reset(){
        scan_step = 0;
        j_schedules = null;
        matched_schedule = null;
        waiting_ws_response = false;

        txt_pc_no.setText("");
        txt_ctrl_no.setText("");
        txt_dest.setText("");
        txt_kd_lot.setText("");
        txt_cno.setText("");
        txt_model_no.setText("");
        txt_mtoc_no.setText("");

        tbl_contents_label_scan.removeAllViews();
        // Because the redraw aliases the three case maps, this clear empties the same map that the
        // two clears below also empty.
        mapItems.clear();
        keymap_label_scan.clear();

        btn_confirm.setEnabled(false);
        btn_confirm.setBackgroundColor(getColor(R.color.btn_background));

        mapItems_No_Area.clear();
        mapItemsArea.clear();
        scan_area = false;
    }

    /**
     * Handles one scan. It first applies the server-wait block and the lock-screen path, then
     * classifies the data by length into PC number, module label or area code. Any exception
     * raised while parsing or sending becomes a non-locking "Please try again!!" alert.
     */
    @Override
    public void processData(String data, DecodeResult.Result readResult, String codeType){

        //block other process while waiting for server response
        if(waiting_ws_response && Settings.getMgmtList().get("HT_WAIT_SERVER_RESPONSE").equals("1")){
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

        // While locked, the scan is copied into the leader password field and the alert button is
        // pressed in code. That runs the level check set up in alertError.
        if(screen_locked){
            EditText txt_leader_password = findViewById(R.id.txt_leader_password);
            txt_leader_password.setEnabled(false);
            txt_leader_password.setText(data);

            Button btn = findViewById(R.id.popupLayout2_btn1);
            btn.performClick();
            return;
        }

        try {
            Log.d(getString(R.string.tag), String.format("data read[%d bytes]: %s", data.length(), data));
            // Line feeds are removed before the length checks, so a trailing newline does not
            // change the 12 or 17 classification. The log line above shows the raw length.
            data = data.replace("\n", "");
            if(!data.equals("")) {
                // Length overrides the current step: 12 characters always restart at the PC number
                // and 17 always go to the module label. Other lengths keep the current step, which
                // is how an area code is accepted at step 2.
                if(data.length() == 12){
                    scan_step = 0;
                }else if(data.length() == 17){
                    scan_step = 1;
                }
                switch (scan_step) {
                    case 0:

                        // Reached by any 12-character scan, or by a scan of another length while
                        // still at step 0. Either way the text becomes the PC number and the step
                        // moves to 1.
                        pc_no = data.trim();
                        txt_pc_no.setText(pc_no);

                        txt_pc_no.setBackgroundColor(getColor(R.color.green));

                        scan_step += 1;
                        break;

                    case 1:
                        Log.d(getString(R.string.tag), "data read len => " + data.length());
                        // The label must be exactly 17 characters and contain no inner space
                        // unless it contains "PPP". Other lengths arriving at step 1 fall to the
                        // E110 branch.
                        if(data.length() == 17 && (!data.trim().contains(" ") || data.contains("PPP"))){

                            String _module_code = data.trim();
                            // Characters 0 to 3 are the control number, 5 to 7 the MTOC prefix,
                            // and 8 onward the case number. The character at index 4 is not read.
                            // For example, in "1234x567000000012" the control number is "1234",
                            // the prefix "567" and the case text "000000012".
                            String _control_no = _module_code.substring(0, 4);
                            String _first_3_mtoc = _module_code.substring(5, 8);
                            String _s_case_no = _module_code.substring(8);

                            Log.d(getString(R.string.tag), "read _first_3_mtoc => " + _first_3_mtoc);

                            // PPP labels carry a space, and the case number is the token after the
                            // first space. For example, "1234xPPP 00000012" splits into "1234xPPP"
                            // and "00000012".
                            if(_first_3_mtoc.equals("PPP")){
                                String[] tokens = _module_code.split(" ");
                                _s_case_no = tokens[1];
                            }

                            // Leading spaces and zeros are removed, but the lookahead always keeps
                            // one character. So "000000012" becomes "12", "000" becomes "0", and a
                            // non-numeric remainder throws into the outer catch.
                            int _case_no = Integer.parseInt(_s_case_no.replaceFirst("^[\\s0]+(?!$)", ""));

                            // The fields are updated only after the parse above succeeded, so a
                            // bad label leaves the previous values in place.
                            control_no = _control_no;
                            case_no = _case_no;
                            m_toc = _first_3_mtoc;

                            //WS call to check Control No , Case No, and MTOC.
                            //on success -> next step
                            //on fail -> throw alert
                            try {

                                //event log for in-progress step
                                WsClient.sendWsEventLog(
                                        ReceiveFinishCaseActivity.this,
                                        new HashMap<String, Object>() {{

                                            // The PC number is taken from the text field, which
                                            // step 0 filled.
                                            put("pc_no", txt_pc_no.getText());
                                            put("control_no", _control_no);
                                            put("case_no", _case_no);
                                            put("mtoc", _first_3_mtoc);
                                        }},
                                        WsProtocol.EVENT.HT_RECEIVE_FINISH_CASE_SCAN_STEP1,
                                        ProductionSchedule.STATUS.WORKING
                                );
                            }catch (Exception e){
                                Log.e(getString(R.string.tag), e.getMessage());
                            }

                            // The step moves to 2 now. The server's SCAN_STEP1_SUCCESS or FAILED
                            // reply arrives separately through onMessage.
                            scan_step += 1;
                        }else{
                            // Rejected label: an NG event with E110 is logged and a locking alert
                            // opens. If that send throws, the outer catch shows the retry alert
                            // instead.
                            final String finalData = data;
                            //event log for failed
                            WsClient.sendWsEventLog(
                                    this,
                                    new HashMap<String, Object>() {{
                                        put("event_det", finalData);
                                        put("error_code", ErrorCode.E110.getId());
                                        put("error_det", ErrorCode.E110.getDet());
                                    }},
                                    WsProtocol.EVENT.HT_RECEIVE_FINISH_CASE_SCAN_STEP1_FAILED,
                                    ProductionSchedule.STATUS.NG
                            );
                            String errMsg = ErrorCode.E110.toString();
                            ActionListenerCallback cb_step_1 = new ActionListenerCallback() {

                                @Override
                                public void onActionSuccess(String successMessage) throws Exception {

                                }

                                @Override
                                public void onActionFailure(Throwable throwableError) {

                                    // alertError reports failures by setting the exception message
                                    // to an ErrorCode id. Here it is turned back into the code for
                                    // the toast and the unlock-failed event.
                                    ErrorCode errCode = ErrorCode.fromId(Integer.parseInt(throwableError.getMessage()));

                                    Toast.makeText(ReceiveFinishCaseActivity.this, errCode.toString(), Toast.LENGTH_LONG).show();

                                    try {
                                        //event log for error unlock screen
                                        WsClient.sendWsEventLog(
                                                ReceiveFinishCaseActivity.this,
                                                new HashMap<String, Object>() {{
                                                    put("event_det", WsProtocol.EVENT.HT_RECEIVE_FINISH_CASE_SCAN_STEP1_FAILED);
                                                    put("error_code", errCode.getId());
                                                    put("error_det", errCode.getDet());
                                                }},
                                                WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED,
                                                ProductionSchedule.STATUS.NG
                                        );
                                    }catch (Exception e){
                                        Log.e(getString(R.string.tag), e.getMessage());
                                    }
                                }
                            };
                            // The lock is set before the popup opens, so the next scan is treated
                            // as a leader password.
                            screen_locked = true;
                            alertError(errMsg, cb_step_1, true);
                            // Returning here leaves scan_step at 1. After unlocking, the next scan
                            // is checked as a module label again.
                            return;
                        }
                        break;

                    // Any scan that is neither 12 nor 17 characters long at this step is taken as
                    // the area code. Confirm is enabled and the table is redrawn green with that
                    // area.
                    case 2:
                        btn_confirm.setEnabled(true);
                        btn_confirm.setBackgroundColor(getColor(R.color.green));

                        scan_area = true;
                        AreaID = data;
                        redrawContentsLabelScanList();

                        break;
                }
            }

        }catch (Exception e){
            Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());

            ActionListenerCallback server_error = new ActionListenerCallback() {
                @Override
                public void onActionSuccess(String successMessage) throws Exception {

                }

                @Override
                public void onActionFailure(Throwable throwableError) {

                }
            };
            // The lock flag is cleared and the alert uses the non-locking form, so ENT dismisses
            // it without a leader scan.
            screen_locked = false;
            alertError("Please try again!!", server_error, false);
        }
    }

    @Override
    public void onBackPressed() {
        //back navigation is disabled on this screen
    }

    @Override
    public String getJobId() {
        return job_id;
    }

    @Override
    public String getStage() {
        return stage.toString();
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        // Any incoming message clears the wait flag here on the socket thread, before the message
        // is parsed.
        waiting_ws_response = false;
        Log.d(getString(R.string.tag), String.format("%s : received[len=%d] -> \"%s\"", this.getLocalClassName(), text.length(), text));
        // Moved to the UI thread because every branch below updates views or opens popups.
        ReceiveFinishCaseActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject ws_res = new JSONObject(text);
                    Log.d(getString(R.string.tag), "cmd=>" + ws_res.getString("cmd"));
                    // An unknown cmd makes valueOf throw. That error, and any explicit throw
                    // below, is only logged by the catch at the end.
                    switch (WsProtocol.COMMAND.valueOf(ws_res.getString("cmd"))) {
                        case HELLO:
                            // The server's greeting carries this client's id, which is stored on
                            // the shared client before registering.
                            JSONObject j_ext = new JSONObject(ws_res.getString("ext"));
                            WsClient.getInstance().client_id = j_ext.getInt("id");
                            WsClient.sendWs(ReceiveFinishCaseActivity.this, null, WsProtocol.COMMAND.REGISTER_REQUEST);
                            break;

                        case EVENT_LOG_ACK:
                            Log.d(getString(R.string.tag), ws_res.has("ext")?"has ext":"don't have ext");
                            // Acknowledgements without an ext.event are ignored.
                            if(ws_res.has("ext") && ws_res.getJSONObject("ext").has("event")){
                                Log.d(getString(R.string.tag), "event=>" + ws_res.getJSONObject("ext").getString("event"));
                                switch (WsProtocol.EVENT.valueOf(ws_res.getJSONObject("ext").getString("event"))){

                                    case HT_RECEIVE_FINISH_CASE_SCAN_STEP1_SUCCESS:

                                        Log.d(getString(R.string.tag), ws_res.getJSONObject("ext").has("event_det")?"has event_det":"don't have event_det");
                                        if(ws_res.getJSONObject("ext").has("event_det")) {
                                            //parse case list from server
                                            j_schedules = ws_res.getJSONObject("ext").getJSONArray("event_det");
                                            Log.d(getString(R.string.tag), String.format("Size of Receive finish case list : %d", j_schedules.length()));

                                            String container_id;
                                            boolean is_found = false;

                                            // Every schedule is written to the header fields in
                                            // turn, so after the loop they show the last schedule
                                            // in the array. Each schedule is also added to
                                            // mapItems.
                                            for (int i = 0; i < j_schedules.length(); i++) {
                                                JSONObject j_schedule = j_schedules.getJSONObject(i);

                                                txt_pc_no.setText(j_schedule.getString("pc_no"));
                                                txt_ctrl_no.setText(j_schedule.getString("control_no"));
                                                txt_dest.setText(j_schedule.getString("lbl_dist"));
                                                txt_kd_lot.setText(j_schedule.getString("lbl_kd_lot"));
                                                txt_cno.setText(j_schedule.getString("c_no"));
                                                txt_model_no.setText(j_schedule.getString("model_no"));
                                                txt_mtoc_no.setText(j_schedule.getString("lbl_mtoc"));

                                                // For example, pc_no "P00000123456", control_no
                                                // "1234" and c_no "12" give the key
                                                // "P00000123456|1234|12".
                                                container_id = String.format("%s|%s|%s",
                                                        j_schedule.getString("pc_no"),
                                                        j_schedule.getString("control_no"),
                                                        j_schedule.getString("c_no"));

                                                is_found = true;
                                                mapItems.put(container_id, j_schedule);

                                                txt_pc_no.setBackgroundColor(getColor(R.color.silver));
                                            }

                                            // The table is redrawn only when the array had at
                                            // least one schedule, so an empty array leaves the
                                            // table unchanged.
                                            if (is_found) {
                                                redrawContentsLabelScanList();
                                            }
                                        }
                                        waiting_ws_response = false;
                                        break;

                                    case HT_RECEIVE_FINISH_CASE_SCAN_STEP1_FAILED:
                                        // For this event, event_det is the error text shown in the
                                        // locking popup, not a list.
                                        String str_event_det = ws_res.getJSONObject("ext").getString("event_det");

                                        // The screen returns to step 0 before the NG event and the
                                        // lock popup, so the operator starts again from the PC
                                        // number after unlocking.
                                        reset();

                                        //event log for failed step
                                        WsClient.sendWsEventLog(
                                                ReceiveFinishCaseActivity.this,
                                                null,
                                                WsProtocol.EVENT.HT_RECEIVE_FINISH_CASE_SCAN_STEP1_FAILED,
                                                ProductionSchedule.STATUS.NG
                                        );

                                        ActionListenerCallback cb_step_1 = new ActionListenerCallback() {

                                            @Override
                                            public void onActionSuccess(String successMessage) throws Exception {

                                            }

                                            @Override
                                            public void onActionFailure(Throwable throwableError) {

                                                ErrorCode errCode = ErrorCode.fromId(Integer.parseInt(throwableError.getMessage()));

                                                Toast.makeText(ReceiveFinishCaseActivity.this, errCode.toString(), Toast.LENGTH_LONG).show();

                                                try {
                                                    //event log for error unlock screen
                                                    WsClient.sendWsEventLog(
                                                            ReceiveFinishCaseActivity.this,
                                                            new HashMap<String, Object>() {{
                                                                put("event_det", WsProtocol.EVENT.HT_RECEIVE_FINISH_CASE_SCAN_STEP1_FAILED);
                                                                put("error_code", errCode.getId());
                                                                put("error_det", errCode.getDet());
                                                            }},
                                                            WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED,
                                                            ProductionSchedule.STATUS.NG
                                                    );
                                                }catch (Exception e){
                                                    Log.e(getString(R.string.tag), e.getMessage());
                                                }
                                            }
                                        };
                                        screen_locked = true;
                                        alertError(str_event_det, cb_step_1, true);
                                        break;

                                    case HT_RECEIVE_FINISH_CASE_SUCCESS:

                                        //parse case list from server
                                        j_schedules = ws_res.getJSONObject("ext").getJSONArray("event_det");
                                        // An empty event_det array shows nothing. A non-empty one
                                        // opens an OK popup that calls reset() when pressed.
                                        if(j_schedules.length() > 0) {
                                            alertOk("All cases received.", new ActionListenerCallback() {
                                                @Override
                                                public void onActionSuccess(String successMessage){
                                                    try {
                                                        reset();

                                                    } catch (Exception e) {
                                                        Log.e(getString(R.string.tag), e.getMessage());
                                                        e.printStackTrace();
                                                    }
                                                }

                                                @Override
                                                public void onActionFailure(Throwable throwableError) {

                                                }
                                            });
                                        }
                                        break;

                                    default:
                                        // The exception text names the cmd, which here is always
                                        // the acknowledgement, not the unknown event.
                                        throw new Exception("Unsupported command : " + ws_res.getString("cmd"));
                                }
                            }
                            break;

                        case DATA_REDRAW_REQUEST:
                            break;

                        case GET_PAIRED_DEVICE_ACK:
                            // The label is cleared first, so an empty device list leaves it blank.
                            lbl_tablet_no.setText("");

                            // Device ids are joined with commas. For example, two devices "T1" and
                            // "T2" give "T1,T2".
                            JSONArray j_devices = new JSONArray(ws_res.getString("ext"));
                            if(j_devices.length() > 0){
                                String device_ids = "";
                                for(int i = 0; i<j_devices.length(); i++){
                                    device_ids = String.format("%s%s%s", device_ids, i>0?",":"", j_devices.getJSONObject(i).getString("device_id"));
                                }
                                lbl_tablet_no.setText(device_ids);
                            }
                            break;

                        case DEVICE_PAIRING_NOTIFY_REQUEST:

                            // The pairing notice shows the new device id and is acknowledged back
                            // to the server.
                            lbl_tablet_no.setText(ws_res.getJSONObject("ext").getString("device_id"));
                            WsClient.sendWs(ReceiveFinishCaseActivity.this, null, WsProtocol.COMMAND.DEVICE_PAIRING_NOTIFY_ACK);
                            break;

                        default:
                            throw new Exception("Unsupported command : " + ws_res.getString("cmd"));
                    }
                } catch (Exception e) {
                    Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Maps the P1 to P4 hardware keys and ENT onto the on-screen buttons. Keys in the P range with
     * no case here do nothing, and other keys go to the superclass.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d(getString(R.string.tag), String.format("keyCode: %d", keyCode));
        if (keyCode >= KeyMapping.P1.getId() && keyCode <= KeyMapping.P4.getId()) {
            // While the confirmation dialog is open, P1 closes it and P2 confirms it, which resets
            // the screen.
            if (popupLayout1.getVisibility() == View.VISIBLE) {
                Button btnOk = findViewById(R.id.popupLayout1_btn1),
                        btnConfirm = findViewById(R.id.popupLayout1_btn2);

                switch (KeyMapping.fromId(keyCode)) {
                    case P1:
                        btnOk.performClick();
                        break;
                    case P2:
                        btnConfirm.performClick();
                        break;
                }
            } else {
                // With no dialog open, P1 leaves the screen and P2 asks to cancel the transaction.
                switch (KeyMapping.fromId(keyCode)) {
                    case P1:
                        btn_main_menu.performClick();
                        break;

                    case P2:
                        btn_clear.performClick();
                        break;
                    case ENT:
                        btn_confirm.performClick();
                        break;
                }
            }
        } else if(keyCode == KeyMapping.ENT.getId()){
            // ENT answers the alert popup when it is visible and otherwise confirms the scanned
            // cases once Confirm is enabled. It returns without passing the key to the superclass.
            if(popupLayout2.getVisibility() == View.VISIBLE){
                Button btnOk = findViewById(R.id.popupLayout2_btn1);
                btnOk.requestFocus();
                btnOk.performClick();
            }else if(btn_confirm.isEnabled()){
                btn_confirm.performClick();
            }
            return false;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Fills and shows the confirmation dialog. The dropdown appears only when an adapter is given,
     * and OK is hidden but keeps its space when isBtnOkShow is false. The click listeners are
     * replaced on every call.
     */
    private void confirmation(String msg, int color, boolean isBtnOkShow, ActionListenerCallback callback, SpinAdapter spinAdapter) {
        Log.d(getString(R.string.tag), "confirmation() " + msg);
        RelativeLayout layout = popupLayout1;
        TextView lbl_msg = findViewById(R.id.popupLayout1_txt);
        Button btnOk = findViewById(R.id.popupLayout1_btn1);
        Button btnConfirm = findViewById(R.id.popupLayout1_btn2);
        Spinner ddl_options = findViewById(R.id.ddl_options);
        ddl_options.setVisibility(spinAdapter==null?View.GONE:View.VISIBLE);

        if(spinAdapter!=null){
            ddl_options.setAdapter(spinAdapter);
        }

        lbl_msg.setText(msg);
        lbl_msg.setTextColor(color);
        btnOk.setVisibility(isBtnOkShow?View.VISIBLE:View.INVISIBLE);
        layout.setVisibility(View.VISIBLE);

        // OK only hides the dialog. The confirm button hides it and calls reset().
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    layout.setVisibility(View.GONE);
                }catch (Exception ignored){

                }
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    layout.setVisibility(View.GONE);
                    reset();
                }catch (Exception ignored){

                }
            }
        });
    }

    /**
     * Shows the one-button alert as a plain message, with the password field hidden and disabled.
     * Pressing the button hides the popup and then calls callback.onActionSuccess(""), and any
     * exception from the callback is ignored.
     */
    private void alertOk(String msg, ActionListenerCallback callback) {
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
            public void onClick(View v) {
                try {
                    layout.setVisibility(View.GONE);
                    callback.onActionSuccess("");
                }catch (Exception ignored){

                }
            }
        });
    }

    /**
     * Uses the unlock-screen permission setting, red colors and the "NG" prefix, so a locking call
     * also plays the siren.
     */
    private void alertError(String msg, ActionListenerCallback callback, Boolean isLockScreen) {
        alertError(msg, callback, isLockScreen, R.string.LEVEL_PERMIT_UNLOCK_SCREEN, R.color.red, R.color.red, R.color.white, "NG");
    }

    /**
     * Shows the shared alert popup. A non-locking alert plays a tone and closes on its button,
     * which reads "NG [ENT]" with the defaults. A locking alert shows the password field, plays
     * the siren when the prefix is "NG", and reads "NG [scan]". Its button closes the popup only
     * for a permitted leader.
     */
    private void alertError(String msg, ActionListenerCallback callback, Boolean isLockScreen, int level_permit, int txt_color, int btn_bg_color, int btn_txt_color, String btn_prefix) {
        default_view.requestFocus();
        RelativeLayout layout = popupLayout2;
        TextView lbl_msg = findViewById(R.id.popupLayout2_txt);
        Button btn = findViewById(R.id.popupLayout2_btn1);
        EditText txt_leader_password = findViewById(R.id.txt_leader_password);
        // The field stays disabled so it is filled only by a scan through processData, not by
        // typing.
        txt_leader_password.setEnabled(false);

        if(isLockScreen) {
            txt_leader_password.setVisibility(View.VISIBLE);
            txt_leader_password.setText("");
            if(btn_prefix.equalsIgnoreCase("NG")){
                Utils.playMedia(getApplicationContext(), R.raw.ship_siren);
            }
        }else{
            txt_leader_password.setVisibility(View.GONE);
            Utils.playTones(ToneGenerator.TONE_CDMA_ABBR_ALERT, 10000, 900);
        }

        lbl_msg.setText(msg);
        lbl_msg.setTextColor(getColor(txt_color));
        layout.setVisibility(View.VISIBLE);

        btn.setBackgroundColor(getColor(btn_bg_color));
        btn.setTextColor(getColor(btn_txt_color));
        btn.setText(btn_prefix + " [" + (isLockScreen?"scan":"ENT") + "]");

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (!isLockScreen) {
                        layout.setVisibility(View.GONE);
                        callback.onActionSuccess("");
                    }
                    else{
                        // Without the permission setting nobody can unlock. The failure carries
                        // E111, and the popup stays open.
                        if(!Settings.getMgmtList().containsKey(getString(level_permit))){
                            callback.onActionFailure(new Exception(String.valueOf(ErrorCode.E111.getId())));
                            return;
                        }

                        // The setting is split by the settings delimiter into the list of user
                        // levels allowed to unlock.
                        final List<String> levelTokens = Arrays.asList(Settings.getMgmtList().get(getString(level_permit)).split(getString(R.string.DELIMITER_SETTINGS)));
                        EditText txt_leader_password = findViewById(R.id.txt_leader_password);
                        txt_leader_password.setEnabled(false);
                        // The scanned text must be a key of MainActivity.userHashMap. Otherwise
                        // the failure carries E112 and the popup stays open for another scan.
                        if (!MainActivity.userHashMap.containsKey(txt_leader_password.getText().toString())) {
                            callback.onActionFailure(new Exception(String.valueOf(ErrorCode.E112.getId())));
                            return;
                        }else{

                            User user = MainActivity.userHashMap.get(txt_leader_password.getText().toString());
                            // Only a permitted level clears screen_locked, hides the popup and
                            // passes the scanned code to onActionSuccess.
                            if(levelTokens.contains(user.getLevel())){
                                screen_locked = false;
                                layout.setVisibility(View.GONE);
                                callback.onActionSuccess(txt_leader_password.getText().toString());
                            }else{
                                // A known user without a permitted level gets E122. The screen
                                // stays locked so another leader can scan.
                                callback.onActionFailure(new Exception(String.valueOf(ErrorCode.E122.getId())));
                            }
                        }
                    }
                } catch (Exception ignored) {

                }
            }
        });
    }
}

/*
 * Drives a handheld screen that prints temporary ("Tag Maker") or receiving ("Tag Receive") tags
 * from barcode scans. A scan is parsed and sent to the server as a step-1 event over the WebSocket
 * client. onMessage then fills j_schedules and map_label from the server's reply and redraws the
 * table. Print sends one text job per label to the print server over TCP, and confirming the
 * printout reports each schedule as completed. The server's acknowledgement clears everything
 * through Reset_layout. Shared flags keep a second print or scan out while one is pending, and
 * lock the screen until a leader scans in for a reprint.
 */
package com.bravonor.anickd;

import android.content.Context;
import android.graphics.Color;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.keyence.autoid.sdk.scan.DecodeResult;
import com.bravonor.anickd.lib.ActionListenerCallback;
import com.bravonor.anickd.lib.AlertProgress;
import com.bravonor.anickd.lib.CkdInterface;
import com.bravonor.anickd.lib.ErrorCode;
import com.bravonor.anickd.lib.KeyMapping;
import com.bravonor.anickd.lib.ProductionSchedule;
import com.bravonor.anickd.lib.ProductionSchedule.STATUS;
import com.bravonor.anickd.lib.Scanner;
import com.bravonor.anickd.lib.Settings;
import com.bravonor.anickd.lib.TagMaker;
import com.bravonor.anickd.lib.User;
import com.bravonor.anickd.lib.common.AsyncTcpClient;
import com.bravonor.anickd.lib.common.CallbackListener;
import com.bravonor.anickd.lib.common.MessageListener;
import com.bravonor.anickd.lib.common.ScrollToTrick;
import com.bravonor.anickd.lib.common.StringUtil;
import com.bravonor.anickd.lib.common.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.WebSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scans arrive through processData from the Scanner base class, server messages arrive through
 * onMessage, and hardware keys and buttons drive the same print and mode paths. All state lives in
 * the fields below and is changed only on the UI thread.
 */
public class PrintTagActivity extends Scanner implements View.OnClickListener, CallbackListener, MessageListener, CkdInterface {

    /**
     * True only while the leader-password reprint popup is open. processData then routes every
     * scan into the password field instead of treating it as a tag.
     */
    private boolean screen_locked = false;
    /**
     * Set before each step-1 request goes out. Only Reset_layout clears it.
     */
    private boolean waiting_ws_response = false;
    /**
     * Schedule list from the last step-1 success reply. Each entry has at least id, pc_no,
     * part_no, part_color, control_no, lbl_ttl_qty, model_no, action_act_qty, status and payload.
     * It is null after Reset_layout, and Click_Print refuses to print while it is null or empty.
     */
    private JSONArray j_schedules;
    /**
     * Fields parsed from the last Tag Maker scan. They are kept as fields because the step-1
     * request map reads them from an anonymous initializer.
     */
    private String str_packing_no, part_no, part_color, pc_no, control_no, s_qty;
    private String case_no,model_no,control_no_scan1,pc_no_scan1;
    ConstraintLayout layout_menu;
    ConstraintLayout layout_scan;
    Button btn_clear, btn_print;
    AlertProgress alert;
    /**
     * str_mode is the mode name passed to Set_Mode. content_label is the label-type word put into
     * each print header. KeyLabelSelect is the schedule id of the row chosen for a single reprint.
     */
    String str_mode ,content_label ,KeyLabelSelect;
    /**
     * Guards the print path. The onClick comment lists where it is cleared.
     */
    boolean printing_label;
    TextView txt_header;
    private RelativeLayout popupLayout2;
    TextView lbl_tablet_no;

    /**
     * action_act_qty of the first schedule in a Tag Receive reply. A non-zero value makes
     * Confirm_Label report a leader-confirmed reprint instead of a first print.
     */
    int Reprint_act_qty;
    private TableLayout tbl_contents_label_scan;
    private ScrollView scr_contents;
    /**
     * Keyed by trimmed schedule id. Being a LinkedHashMap, table rows come out in the server's
     * order, and a repeated id overwrites the entry in its first position.
     */
    Map<String, TagMaker> map_label;
    /**
     * Fixed stage reported through getStage.
     */
    private ProductionSchedule.STAGE stage = ProductionSchedule.STAGE.LABELING;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view must be inflated before any findViewById call below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_tag);
        // Focus target for popups and for hiding the soft keyboard after a scan.
        default_view = findViewById(R.id.txt_label_issue_tmp);
        // Registers this activity so server replies reach onMessage. Until this runs, step-1
        // acknowledgements are not handled here.
        WsClient.getInstance().setOnMessageListener(this);
        // init
        str_mode="";
        content_label= "";
        KeyLabelSelect= "";
        printing_label = false;
        // Cleared again by Reset_layout, so it holds only the labels of the current scan.
        map_label = new LinkedHashMap<>();

        alert = new AlertProgress(this);
        layout_scan = findViewById(R.id.layout_scan);
        layout_menu = findViewById(R.id.layout_menu);
        popupLayout2 = findViewById(R.id.popupLayout2);
        scr_contents = findViewById(R.id.scr_contents);
        tbl_contents_label_scan = findViewById(R.id.tbl_contents_label_scan);

        txt_header = findViewById(R.id.layout_menu_title);
        txt_header.setText("Print tag");
        lbl_tablet_no = findViewById(R.id.lbl_tablet_no);
        btn_print = findViewById(R.id.btn_print);
        btn_clear = findViewById(R.id.btn_clear);
    }

    /**
     * printing_label blocks a second print while one is running. It is cleared on failures, by
     * Reset_layout, by "No" on the print confirmation and on the early return in Click_Print.
     */
    @Override
    public void onClick(View v) {
        // Print and Clear share their logic with the P4 and P2 keys in onKeyUp. Choosing a mode
        // sets content_label before Set_Mode, because processData ignores scans while
        // content_label is empty.
        switch (v.getId()){
            case R.id.btn_print:
                if(!printing_label){
                    printing_label = true;
                    Click_Print();
                }
                break;
            case R.id.btn_main_menu:
                this.finish();
                break;
            case R.id.btn_tem_tag:
                content_label= "TAG-MAKER";
                Set_Mode("Tag  Maker");
                break;
            case R.id.btn_tag_receive:
                content_label= "TAG-RECEIVE";
                Set_Mode("Tag Receive");
                break;
            case R.id.btn_clear:
                Reset_layout();
                break;
        }
    }

    /**
     * Nothing to print until a step-1 reply has filled j_schedules. The flag set by the caller is
     * released here, so Print can be pressed again.
     */
    private void Click_Print() {
        if(j_schedules == null || j_schedules.length() == 0){
            printing_label = false;
            return;
        }
        // With management setting SKIP_PRINT at "1", no job goes to the print server. The user
        // goes straight to the printed-or-not confirmation, which still reports every schedule on
        // "Yes".
        if(Settings.getMgmtList().get("SKIP_PRINT").trim().equals("1")) {
            AlertConfirmPrint(false);
        }else if(Settings.getPrinter().trim().equals("")|| Settings.getPrinter().trim().equals(null) || Settings.getPrinter().trim().equals("null")){
            printing_label =false;
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("WARNING")
                    .setContentText("Please setting printer")
                    .show();
        }else{
            // Print_Label sends the job and opens the confirmation when the server answers.
            Print_Label();
        }
    }

    /**
     * Switches from the mode menu to the scan screen and tells the server which mode was opened.
     * The open event carries no data map.
     */
    private void Set_Mode(String mode){
        layout_menu.setVisibility(View.GONE);
        layout_scan.setVisibility(View.VISIBLE);
        btn_print.setVisibility(View.VISIBLE);
        btn_clear.setVisibility(View.VISIBLE);
        // str_mode is never cleared later in this activity. After the first choice, the P3 key
        // does nothing and P2 acts as Clear until the screen is reopened.
        str_mode = mode;
        txt_header.setText(String.format("Print %s", str_mode));
        // Any mode string other than "Tag Receive" logs the temporary-tag open event.
        if(str_mode.trim().equals("Tag Receive")) {
            try {
                WsClient.sendWsEventLog(PrintTagActivity.this, null, WsProtocol.EVENT.HT_PRINT_TAG_RECEIVE_OPEN, STATUS.WORKING);

            } catch (Exception e) {
                Log.e(getString(R.string.tag), e.getMessage());
            }
        }else{
            try {
                WsClient.sendWsEventLog(PrintTagActivity.this, null, WsProtocol.EVENT.HT_PRINT_TEMPORARY_TAG_OPEN, STATUS.WORKING);
            } catch (Exception e) {
                Log.e(getString(R.string.tag), e.getMessage());
            }
        }

    }

    /**
     * Called by the Scanner base class with the decoded text. It validates the length for the
     * current mode, splits the fields, and sends the step-1 request whose reply arrives in
     * onMessage.
     */
    @Override
    public void processData(String mData, DecodeResult.Result result, String codetype) {
        Log.d(getString(R.string.tag), "content_label: " + content_label);
        // An empty read is dropped silently.
        if(mData.trim().equals("")) return;
        // Scans before a mode is chosen are ignored.
        if(content_label.trim().equals("")) return;
        final String data = mData;
        // waiting_ws_response is set when a step-1 request goes out and is cleared only by
        // Reset_layout, i.e. on the server's ack, a failure or Clear. With HT_WAIT_SERVER_RESPONSE
        // set to "1", scans are refused until then, except the unlock scan of a locked screen.
        if(waiting_ws_response && !screen_locked && Settings.getMgmtList().get("HT_WAIT_SERVER_RESPONSE").equals("1")){
            alertOk("Please waiting for server response.", new ActionListenerCallback() {
                @Override
                public void onActionSuccess(String result) {

                }
                @Override
                public void onActionFailure(Throwable t) {

                }
            });
            return;
        }

        // The password field is disabled, so the leader's credential can only come from a scan.
        // The automatic click runs the permission check in alertError.
        if (screen_locked) {
            // receive data from scanner will auto insert password
            EditText txt_leader_password = findViewById(R.id.txt_leader_password);
            txt_leader_password.setEnabled(false);
            txt_leader_password.setText(data);
            // auto submit login
            Button btn = findViewById(R.id.popupLayout2_btn1);
            // popupLayout2_btn1 is the same button alertError wires to the lock-screen check, so a
            // badge scan submits at once.
            btn.performClick();
            return;
        }
        try {
            // Tag Receive codes must be exactly 21 characters long. Any other length shows error
            // E110 and throws to the outer catch, which only logs, so no request is sent.
            if(str_mode.trim().equals("Tag Receive")) {
                //Scan for Tag receive
                if(data.length() != 21){
                    ActionListenerCallback callback = new ActionListenerCallback() {
                        @Override
                        public void onActionSuccess(String successMessage) throws Exception {}
                        @Override
                        public void onActionFailure(Throwable throwableError) {}
                    };
                    // Cleared before showing the E110 popup so the popup opens in its plain,
                    // unlocked form.
                    screen_locked = false;
                    alertError(ErrorCode.E110.toString(), callback, false);
                    throw new Exception(ErrorCode.E110.toString());
                }
                // The order number is characters 2 through 13 of the 21-character code, twelve
                // characters in all.
                final String order_no  = data.substring(2,14);
                Log.e(getString(R.string.tag), order_no);
                try {
                    // Set before sending. A send failure is only logged and leaves the flag set
                    // until Clear.
                    waiting_ws_response = true;
                    WsClient.sendWsEventLog(PrintTagActivity.this, new HashMap<String, Object>() {{
                        put("order_no", order_no);
                        put("event_det", "");
                    }}, WsProtocol.EVENT.HT_PRINT_TAG_RECEIVE_SCAN_STEP1, STATUS.WORKING);
                } catch (Exception e) {
                    Log.e(getString(R.string.tag), e.getMessage());
                    e.printStackTrace();
                }


            }else{
                //Scan for Tag maker
                if(data.length() < 143 ) {
                    // Tag Maker codes need at least 143 characters, which covers the highest
                    // substring end used below (138). Shorter codes show E110 and stop here.
                    ActionListenerCallback callback = new ActionListenerCallback() {
                        @Override
                        public void onActionSuccess(String successMessage) throws Exception {}
                        @Override
                        public void onActionFailure(Throwable throwableError) {}
                    };
                    screen_locked = false;
                    alertError(ErrorCode.E110.toString(), callback, false);
                    throw new Exception(ErrorCode.E110.toString());
                }
                // Fixed column positions: part_no is 0–28, part_color 59–69, pc_no 70–84,
                // control_no 85–91 and model_no 119–121. Colour, PC number and control number are
                // trimmed of padding.
                part_no = data.substring(0, 29);
                part_color = data.substring(59, 70).trim();
                pc_no = data.substring(70, 85).trim();
                control_no = data.substring(85, 92).trim();
                model_no = data.substring(119,122);
                // For PPP codes the 85–91 block holds case and packing numbers instead of a
                // control number, and the control number moves to 134–137. Example: "007" at 85–87
                // gives case_no "7" and "012" at 89–91 gives packing_no "12".
                if(model_no.equals("PPP")){
                    control_no = data.substring(134, 138).trim();
                    case_no = data.substring(85,88).trim();
                    // Integer.parseInt drops leading zeros. A non-numeric block throws
                    // NumberFormatException into the outer catch, and no request is sent.
                    case_no = String.valueOf(Integer.parseInt(case_no));
                    str_packing_no =  data.substring(89,92).trim();
                    str_packing_no = String.valueOf(Integer.parseInt(str_packing_no));
                    Log.d(getString(R.string.tag), "Found PPP part change control_no=" + control_no);
                }else{
                    // For other codes, characters 134–137 are reused as model_no. Case and packing
                    // numbers are sent empty.
                    model_no = data.substring(134,138).trim();
                    case_no = "";
                    str_packing_no = "";
                }
                Log.d(getString(R.string.tag), "case_no =" + case_no + " str_packing_no" + str_packing_no);

                // Three capture groups: a five-character prefix, a three-character suffix and the
                // code in brackets. Example: "ABCDE-123 -XYZ1 (K1234)" matches with groups
                // "ABCDE", "123" and "K1234".
                String part_no_pattern = "([\\d\\w]{5})-([\\d\\w]{3})\\s-[\\d\\w\\-]{4,}\\s+\\(([\\w\\d\\-]{4,})\\).*";
                String[] part_fields = StringUtil.doScanner(part_no, part_no_pattern);
                Log.d(getString(R.string.tag), String.format("part_no : \"%s\"", part_no));
                Log.d(getString(R.string.tag), Arrays.deepToString(part_fields));

                // When all three groups come back, the part number is rebuilt as prefix+suffix, a
                // space, then the bracketed code. The example above becomes "ABCDE123 K1234".
                // Otherwise the raw 29-character slice is kept.
                if (part_fields.length == 3) {
                    part_no = String.format("%s%s %s", part_fields[0], part_fields[1], part_fields[2]);
                }
                // Hyphens are stripped from part, PC and case numbers in every case, so the server
                // gets one form whether or not the pattern matched.
                part_no = part_no.replace("-", "").trim();
                pc_no = pc_no.replace("-", "");
                case_no = case_no.replace("-","");
                Log.d(getString(R.string.tag), String.format("%s,%s,%s,%s,%s", part_no, part_color, pc_no, control_no, s_qty));
                try {
                    // The server answers with an EVENT_LOG_ACK that carries the matching
                    // schedules. onMessage handles that reply.
                    waiting_ws_response = true;
                    WsClient.sendWsEventLog(PrintTagActivity.this, new HashMap<String, Object>() {{
                        put("part_no", part_no);
                        put("part_color", part_color);
                        put("pc_no", pc_no);
                        put("control_no", control_no);
                        put("packing_no", str_packing_no);
                        put("case_no", case_no);
                        put("event_det", "");

                    }}, WsProtocol.EVENT.HT_PRINT_TEMPORARY_TAG_SCAN_STEP1, STATUS.WORKING);

                } catch (Exception e) {
                    Log.e(getString(R.string.tag), e.getMessage());
                    e.printStackTrace();
                }
            }
            // Reached only after a request was sent. The early throws skip this line.
            Utils.hideKeyboardFrom(getApplicationContext(), default_view);
            return;
        }catch (Exception e){
            // Validation errors were already shown by alertError. Parse errors from substring or
            // parseInt end here with only a log line.
            Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
        }
    }

    /**
     * Builds one print job from every schedule in j_schedules and sends it to the print server
     * whose host and port come from management settings lpc_host and lpc_port.
     */
    private void Print_Label(){
        alert.setMessage("           Printing label....         ");alert.show();
        String print_job ="";
        try{
            // Each schedule adds a header line and its payload. Example: printer "P01" in Tag
            // Receive mode with model PPP gives "PST P01-TAG-RECEIVE-PBP\n<payload>\n\n".
            for(int i=0; i< j_schedules.length(); i++) {
                String payload = j_schedules.getJSONObject(i).getString("payload");
                String model_no = j_schedules.getJSONObject(i).getString("model_no");
                String[] payload_fields = payload.split("\\|");
                // Logs pipe-separated field 20 of the payload and its length.
                Log.e(getString(R.string.tag), "payload: "+payload_fields[20]);
                Log.e(getString(R.string.tag), "payload digit: "+payload_fields[20].length());
                String p_model = "";
                // The "-PBP" suffix is added only for PPP schedules in Tag Receive mode. Tag Maker
                // headers never get it.
                if(str_mode.trim().equals("Tag Receive") && model_no.trim().equals("PPP")){p_model = "-PBP";}else{p_model = "";}
                String label_block = String.format("%s %s-%s%s\n%s", "PST", Settings.getPrinter(), content_label,p_model, payload+"\n");
                print_job += label_block;
                Log.e(getString(R.string.tag), "payload tmp: "+label_block);
            }
            Log.e(getString(R.string.tag), "payload tmp_label: "+print_job);
            try{
                String err_msg = "Server connection failed!\nPlease contact leader.";
                // Three extra newlines end the job. onFinished treats only the exact reply "OK" as
                // printed. Any other reply releases the print lock and shows an error.
                new AsyncTcpClient(getApplicationContext(), Settings.getMgmtList().get("lpc_host"), Integer.parseInt(Settings.getMgmtList().get("lpc_port")), print_job+ "\n\n\n"){
                    @Override
                    protected void onFinished(String result) {
                        Log.d(getString(R.string.tag), "TCP response: " + result);
                        // Printing itself does not report anything to the server. Only the user's
                        // "Yes" in AlertConfirmPrint sends the completion events.
                        if(result.equals("OK")){
                            alert.dismiss();
                            AlertConfirmPrint(false);
                        }else{
                            // The assignment inside the alertError call below also clears
                            // screen_locked, and its false value is passed as isLockScreen.
                            printing_label = false;
                            alert.dismiss();
                            alertError("Can't connect to print server", new ActionListenerCallback() {
                                @Override
                                public void onActionSuccess(String successMessage) throws Exception {}
                                @Override
                                public void onActionFailure(Throwable throwableError) {}
                            }, screen_locked = false);
                        }
                    }
                }.execute();
                throw new JSONException(err_msg);
            }catch (JSONException e){
                Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
            }
        }catch (JSONException e){
            printing_label =false;
            Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
        }
    }

    /**
     * select_label true confirms only the row reprinted from Alert_Change_Qty; false confirms
     * every schedule. "No" closes the dialog, sends nothing and lets Print run again.
     */
    private void AlertConfirmPrint(boolean select_label) {
        new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
                .setTitleText("SUCCESS")
                .setContentText("Click 'No' if nothing printed out?")
                .setCancelText("No")
                .showCancelButton(true)
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        printing_label = false;
                        sDialog.dismiss();
                    }
                })
                .setConfirmText("Yes")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismiss();
                        if(select_label){
                            Confirm_Select_Label();
                        }else{
                            Confirm_Label();
                        }

                    }
                })
                .show();
    }

    /**
     * Sends one completion event per schedule, each with its id and the printer name. The server's
     * matching _ACK event then triggers Reset_layout in onMessage.
     */
    private void Confirm_Label() {
        WsProtocol.EVENT event;
        // In Tag Receive mode, a non-zero Reprint_act_qty from the server marks the print as a
        // leader-confirmed reprint. Tag Maker always reports a first print.
        if(str_mode.trim().equals("Tag Receive")) {
            if (Reprint_act_qty == 0){
                event = WsProtocol.EVENT.HT_PRINT_TAG_RECEIVE_SCAN_STEP1_SUCCESS;
            }else{
                event = WsProtocol.EVENT.HT_REPRINT_TAG_RECEIVE_LEADER_CONFIRM_SUCCESS;
            }
        }else {
            event = WsProtocol.EVENT.HT_PRINT_TEMPORARY_TAG_SCAN_STEP1_SUCCESS;
        }
        try {
            // Events go out in j_schedules order. If one send throws, the remaining schedules are
            // not reported, and the error popup appears.
            for (int i = 0; i < j_schedules.length(); i++) {
                final String schedule_id = j_schedules.getJSONObject(i).getString("id").trim();
                WsClient.sendWsEventLog(PrintTagActivity.this, new HashMap<String, Object>() {{
                    put("schedule_id", schedule_id);
                    put("event_det", "");
                    put("printer", Settings.getPrinter());
                }}, event, STATUS.COMPLETED);
            }

        } catch (Exception e) {
                printing_label =false;
                String message = e.getMessage();
                ActionListenerCallback callback = new ActionListenerCallback() {
                    @Override
                    public void onActionSuccess(String successMessage) throws Exception { }
                    @Override
                    public void onActionFailure(Throwable throwableError) { }
                };
                screen_locked = false;
                alertError(message, callback, false);
            }
    }

    /**
     * Reports only the row reprinted from Alert_Change_Qty, always with the temporary-tag success
     * event. Its ACK also leads to Reset_layout.
     */
    private void Confirm_Select_Label() {
        try{
            Log.d(getString(R.string.tag), "Key = "+ KeyLabelSelect);
            WsClient.sendWsEventLog(PrintTagActivity.this, new HashMap<String, Object>() {{
                put("schedule_id", KeyLabelSelect);
                put("event_det", "");
                put("printer", Settings.getPrinter());
            }}, WsProtocol.EVENT.HT_PRINT_TEMPORARY_TAG_SCAN_STEP1_SUCCESS, STATUS.COMPLETED);

        }catch (Exception e) {
            printing_label =false;
            String message = e.getMessage();
            ActionListenerCallback callback = new ActionListenerCallback() {
                @Override
                public void onActionSuccess(String successMessage) throws Exception { }
                @Override
                public void onActionFailure(Throwable throwableError) { }
            };
            screen_locked = false;
            alertError(message, callback, false);
        }
    }

    /**
     * Returns the screen to the empty state of the chosen mode without leaving it. str_mode,
     * content_label and screen_locked are left as they are. Clearing waiting_ws_response here is
     * what lets the next scan through.
     */
    private void Reset_layout() {
        map_label.clear();
        j_schedules = null;
        printing_label = false;
        waiting_ws_response = false;
        KeyLabelSelect = "";
        tbl_contents_label_scan.removeAllViews();
    }

    /**
     * Rebuilds every row from map_label, so it must run after map_label is refilled. A row click
     * opens the quantity editor, in Tag Maker mode only.
     */
    private void redrawTable(final String scroll_to_item) {
        Log.d(getString(R.string.tag), "redrawStockFifo() called");
        Log.d(getString(R.string.tag), "j_schedules"+j_schedules.length());
        TableRow scroll_to_row = null;
        try {
            final Context context = getApplicationContext();
            // initialize table
            tbl_contents_label_scan.removeAllViews();
            int textColor = Color.BLACK;
            int rowCount = 0;
            // Walks map_label in insertion order, which is the order the server sent.
            for (final String key : map_label.keySet()) {
                final TagMaker item = map_label.get(key);
                // Alternates alpha 48 and 16 on the same grey so even and odd rows stripe.
                int bgColor = Color.argb(rowCount % 2 == 0 ? 48 : 16, 170, 170, 170);
                int bgColorStatus = bgColor;
                int tColor = textColor;
                String model_no = item.getModel_no();
                String control_no = item.getControl_no();
                // PPP rows show the first four characters of the control number, other rows the
                // first three. A shorter value throws StringIndexOutOfBoundsException, which the
                // catch below shows as an error popup.
                if(model_no.trim().equals("PPP")){
                    control_no = control_no.substring(0,4);
                }else{
                    control_no = control_no.substring(0,3);
                }

                TableRow row = new TableRow(context);
                TableRow.LayoutParams lp = new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.WRAP_CONTENT
                );
                lp.setMargins(1, 1, 1, 1);
                row.setLayoutParams(lp);
                int screen_width = 300;
                int row_height = 40;
                // Column shares add up to 100 of a 300-pixel width: 60, 78, 60, 45 and 57 pixels
                // by integer division.
                int[] col_percent_width = new int[]{  20, 26, 20, 15, 19 };

                // column PC no
                TextView lbl_pc_no = new TextView(context);
                lbl_pc_no.setText(item.getPc_no());
                lbl_pc_no.setWidth( screen_width * col_percent_width[0] / 100);
                lbl_pc_no.setHeight(row_height);
                lbl_pc_no.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                lbl_pc_no.setBackgroundColor(bgColor);
                lbl_pc_no.setTextColor(tColor);
                lbl_pc_no.setPadding(1, 5, 0, 0);
                lbl_pc_no.setLayoutParams(lp);
                row.addView(lbl_pc_no);

                // column part no
                TextView lbl_part_no = new TextView(context);
                lbl_part_no.setText(item.getPart_no());
                lbl_part_no.setWidth(screen_width * col_percent_width[1] / 100);
                lbl_part_no.setHeight(row_height);
                lbl_part_no.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                lbl_part_no.setBackgroundColor(bgColor);
                lbl_part_no.setTextColor(tColor);
                lbl_part_no.setPadding(1, 5, 0, 0);
                lbl_part_no.setLayoutParams(lp);
                row.addView(lbl_part_no);

                // column part color
                TextView lbl_part_color = new TextView(context);
                lbl_part_color.setText(item.getPart_color());
                lbl_part_color.setWidth(screen_width * col_percent_width[2] / 100);
                lbl_part_color.setHeight(row_height);
                lbl_part_color.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                lbl_part_color.setBackgroundColor(bgColor);
                lbl_part_color.setTextColor(tColor);
                lbl_part_color.setPadding(1, 5, 0, 0);
                lbl_part_color.setLayoutParams(lp);
                row.addView(lbl_part_color);

                // column control no
                TextView lbl_control_no = new TextView(context);
                lbl_control_no.setText(control_no);
                lbl_control_no.setWidth(screen_width * col_percent_width[3] / 100);
                lbl_control_no.setHeight(row_height);
                lbl_control_no.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                lbl_control_no.setBackgroundColor(bgColor);
                lbl_control_no.setTextColor(tColor);
                lbl_control_no.setSingleLine(false);
                lbl_control_no.setPadding(1, 5, 0, 0);
                lbl_control_no.setLayoutParams(lp);
                row.addView(lbl_control_no);

                // column label total qty
                TextView lbl_ttl_qty = new TextView(context);
                lbl_ttl_qty.setText(item.getLbl_ttl_qty());
                lbl_ttl_qty.setWidth(screen_width * col_percent_width[4] / 100);
                lbl_ttl_qty.setHeight(row_height);
                lbl_ttl_qty.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                lbl_ttl_qty.setBackgroundColor(bgColorStatus);
                lbl_ttl_qty.setTextColor(tColor);
                lbl_ttl_qty.setPadding(1, 5, 0, 0);
                lbl_ttl_qty.setLayoutParams(lp);
                row.addView(lbl_ttl_qty);

                // set row click listener
                tbl_contents_label_scan.addView(row);
                // Single-label reprint with an edited quantity is offered only for Tag Maker rows.
                if(content_label.trim().equals("TAG-MAKER")) {
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.e(getString(R.string.tag), "click: " + item.getId());
                            Alert_Change_Qty(item.getId(), item.getLbl_ttl_qty());
                        }
                    });
                }
                rowCount++;
            }

            // auto scroll
            if (scroll_to_row != null) scr_contents.post(new ScrollToTrick(scr_contents, scroll_to_row));
        } catch (Exception e) {
            String message = e.getMessage();
            ActionListenerCallback callback = new ActionListenerCallback() {
                @Override
                public void onActionSuccess(String successMessage) throws Exception { }
                @Override
                public void onActionFailure(Throwable throwableError) { }
            };
            screen_locked = false;
            alertError(message, callback, false);
            e.printStackTrace();
        }
    }

    /**
     * Remembers which schedule the user picked, asks for a new quantity, writes it into the stored
     * payload and prints that one label.
     */
    private void Alert_Change_Qty(String schedule_id, String qty) {
        KeyLabelSelect = schedule_id;
        Log.e(getString(R.string.tag), KeyLabelSelect + " | " + qty);
        // The current quantity is shown only as a hint, so an empty field means "no change".
        final EditText editText = new EditText(this);
        editText.setBackgroundResource(R.drawable.img_background);
        editText.setGravity(Gravity.CENTER);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        editText.setTextSize(20);
        int textColor = Color.BLACK;
        int hintColor = Color.argb(85, 0, 0, 0);
        editText.setTextColor(textColor);
        editText.setHint(qty);
        editText.setHintTextColor(hintColor);

        SweetAlertDialog dialog = new SweetAlertDialog(PrintTagActivity.this, SweetAlertDialog.NORMAL_TYPE)
                .setTitleText("Change qty")
                .setCancelText("Cancel")
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        // Cancel forgets the selection, so Confirm_Select_Label has no row to
                        // report.
                        KeyLabelSelect = "";
                        sDialog.dismiss();
                    }
                }).setConfirmText("Print").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismiss();
                        // An empty entry closes the dialog without printing. KeyLabelSelect stays
                        // set.
                        if(editText.getText().toString().trim().equals("")){
                            return;
                        }
                        // Looks the row up by the saved key instead of the clicked item, so the
                        // change lands on the entry in map_label.
                        TagMaker item = map_label.get(KeyLabelSelect);
                        String payload = item.getPayload();
                        Log.e(getString(R.string.tag), "old payload: "+payload);
                        String[] payload_fields = payload.split("\\|");
                        // Pipe-separated field 8 of the payload carries the quantity. Example:
                        // "A|B|C|D|E|F|G|H|10|..." with input "25" becomes
                        // "A|B|C|D|E|F|G|H|25|...".
                        payload_fields[8] = editText.getText().toString().trim();
                        // Rejoins the fields with "|" and puts no separator after the last one.
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < payload_fields.length; ++i) {
                            sb.append(payload_fields[i]);
                            if(i != payload_fields.length - 1){
                                sb.append("|");
                            }
                        }
                        Log.e(getString(R.string.tag), "new payload: "+sb.toString());
                        // Only the TagMaker copy changes. j_schedules keeps the server's payload,
                        // so a later full Print uses the original quantity.
                        item.setPayload(sb.toString());
                        map_label.put(KeyLabelSelect,item);
                        // Goes straight to the print server without the checks in Click_Print.
                        Print_Label_select(KeyLabelSelect);
                    }
                });
        dialog.setCustomView(editText);
        dialog.show();
    }

    /**
     * Same TCP send as Print_Label but for one map_label entry. The header never carries a model
     * suffix. An "OK" reply opens the confirmation in single-label mode.
     */
    private void Print_Label_select(String key) {
        alert.setMessage("           Printing label....         ");alert.show();
        TagMaker label = map_label.get(key);
        String payload = label.getPayload();
        String p_model = "";
        String label_block = String.format("%s %s-%s%s\n%s", "PST", Settings.getPrinter(), content_label,p_model, payload+"\n");
        try{
            String err_msg = "Server connection failed!\nPlease contact leader.";
            new AsyncTcpClient(getApplicationContext(), Settings.getMgmtList().get("lpc_host"), Integer.parseInt(Settings.getMgmtList().get("lpc_port")), label_block+ "\n\n\n"){
                @Override
                protected void onFinished(String result) {
                    Log.d(getString(R.string.tag), "TCP response: " + result);
                    if(result.equals("OK")){
                        alert.dismiss();
                        AlertConfirmPrint(true);
                    }else{
                        printing_label = false;
                        alert.dismiss();
                        alertError("Can't connect to print server", new ActionListenerCallback() {
                            @Override
                            public void onActionSuccess(String successMessage) throws Exception {}
                            @Override
                            public void onActionFailure(Throwable throwableError) {}
                        }, screen_locked = false);
                    }
                }
            }.execute();
            throw new JSONException(err_msg);
        }catch (JSONException e){
            printing_label =false;
            Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
        }
    }


    /**
     * Called off the UI thread by the WebSocket client. The whole handler is posted to the UI
     * thread because it touches views and the fields shared with the scan and print paths.
     */
    @Override
    public void onMessage(final WebSocket webSocket, final String text) {
        Log.d(getString(R.string.tag), String.format("%s : received -> \"%s\"", this.getLocalClassName(), text));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(text);
                    // valueOf throws IllegalArgumentException for a command name it does not know.
                    // That lands in the catch at the end, which only logs.
                    switch (WsProtocol.COMMAND.valueOf(jsonObject.getString("cmd"))) {
                        case HELLO:
                            JSONObject j_ext = new JSONObject(jsonObject.getString("ext"));
                            WsClient.getInstance();
                            // The server's hello assigns this client its id, and registration has
                            // to follow before other traffic.
                            WsClient.client_id = j_ext.getInt("id");
                            WsClient.sendWs(PrintTagActivity.this, null, WsProtocol.COMMAND.REGISTER_REQUEST);
                            break;
                        case DEVICE_PAIRING_NOTIFY_REQUEST:
                            // Shows the tablet now paired with this device and acknowledges the
                            // notice.
                            PrintTagActivity.this.lbl_tablet_no.setText(jsonObject.getJSONObject("ext").getString("device_id"));
                            WsClient.sendWs(PrintTagActivity.this, null, WsProtocol.COMMAND.DEVICE_PAIRING_NOTIFY_ACK);
                            break;
                        case GET_PAIRED_DEVICE_ACK:
                            PrintTagActivity.this.lbl_tablet_no.setText("");
                            JSONArray j_devices = new JSONArray(jsonObject.getString("ext"));
                            if(j_devices.length() > 0) {
                                String device_ids = "";
                                for (int i = 0; i< j_devices.length(); i++ ) {
                                    // Joins the paired device ids with commas. Example: ids "T1"
                                    // and "T2" give "T1,T2". An empty list leaves the label blank.
                                    device_ids = String.format("%s%s%s", device_ids, i > 0 ? "," : "" , j_devices.getJSONObject(i).getString("device_id"));
                                }
                                PrintTagActivity.this.lbl_tablet_no.setText(device_ids);
                            }
                            break;
                        // Only acknowledgements that carry an ext.event are acted on here.
                        // event_det holds the schedule list as a JSON string.
                        case EVENT_LOG_ACK:
                            if(jsonObject.has("ext")){
                                if(jsonObject.getJSONObject("ext").has("event")){
                                    switch(WsProtocol.EVENT.valueOf(jsonObject.getJSONObject("ext").getString("event"))){

                                        case HT_PRINT_TAG_RECEIVE_SCAN_STEP1_SUCCESS:
                                            // Clears old rows first so the table holds only this
                                            // reply's schedules.
                                            map_label.clear();
                                            j_schedules =  new JSONArray(jsonObject.getJSONObject("ext").getString("event_det"));
                                            for(int i=0; i< j_schedules.length(); i++) {
                                                // Ids are trimmed so they match the keys used for
                                                // reprint selection and completion events.
                                                map_label.put(j_schedules.getJSONObject(i).getString("id").trim(), new TagMaker(
                                                        j_schedules.getJSONObject(i).getString("id").trim(),
                                                        j_schedules.getJSONObject(i).getString("pc_no").trim(),
                                                        j_schedules.getJSONObject(i).getString("part_no").trim(),
                                                        j_schedules.getJSONObject(i).getString("part_color").trim(),
                                                        j_schedules.getJSONObject(i).getString("control_no").trim(),
                                                        j_schedules.getJSONObject(i).getString("lbl_ttl_qty").trim(),
                                                        j_schedules.getJSONObject(i).getString("model_no").trim(),
                                                        j_schedules.getJSONObject(i).getString("action_act_qty").trim(),
                                                        j_schedules.getJSONObject(i).getString("status").trim(),
                                                        j_schedules.getJSONObject(i).getString("payload")));
                                                    String payload = j_schedules.getJSONObject(i).getString("payload");
                                                    String[] payload_fields = payload.split("\\|");
                                                    Log.e(getString(R.string.tag), "payload: "+payload_fields[20]);
                                                    Log.e(getString(R.string.tag), "payload digit: "+payload_fields[20].length());
                                            }
                                            // Read from the first schedule only. An empty list
                                            // throws JSONException here, so the table is not
                                            // redrawn.
                                            Reprint_act_qty = j_schedules.getJSONObject(0).getInt("action_act_qty");
                                            if(Reprint_act_qty>0){
                                                // A non-zero count means these tags were printed
                                                // before. The assignment inside the call below sets
                                                // screen_locked, and the popup opens in
                                                // leader-password mode. After a permitted leader
                                                // scan, success goes straight to Print_Label without
                                                // the checks in Click_Print or the print lock.
                                                alertError("Error", new ActionListenerCallback() {
                                                    @Override
                                                    public void onActionSuccess(String successMessage) throws Exception {
                                                        Print_Label();
                                                    }
                                                    @Override
                                                    public void onActionFailure(Throwable throwableError) { }
                                                }, screen_locked = true);
                                            }
                                            redrawTable(null);
                                            break;

                                        // Error shown in the plain, unlocked form, then everything
                                        // scanned is discarded.
                                        case HT_PRINT_TAG_RECEIVE_SCAN_STEP1_FAILED:
                                            alertError("Tag receive Print manual", new ActionListenerCallback() {
                                                @Override
                                                public void onActionSuccess(String successMessage) throws Exception {}
                                                @Override
                                                public void onActionFailure(Throwable throwableError) {}
                                            }, screen_locked = false);
                                            // Also clears waiting_ws_response so the next scan is
                                            // accepted.
                                            Reset_layout();
                                            break;

                                        // Same filling as the Tag Receive case but with no reprint
                                        // check. Reprint_act_qty keeps any earlier value, and
                                        // Confirm_Label ignores it in this mode.
                                        case HT_PRINT_TEMPORARY_TAG_SCAN_STEP1_SUCCESS:
                                            map_label.clear();
                                            j_schedules =  new JSONArray(jsonObject.getJSONObject("ext").getString("event_det"));
                                            for(int i=0; i< j_schedules.length(); i++) {
                                                map_label.put(j_schedules.getJSONObject(i).getString("id").trim(), new TagMaker(
                                                        j_schedules.getJSONObject(i).getString("id").trim(),
                                                        j_schedules.getJSONObject(i).getString("pc_no").trim(),
                                                        j_schedules.getJSONObject(i).getString("part_no").trim(),
                                                        j_schedules.getJSONObject(i).getString("part_color").trim(),
                                                        j_schedules.getJSONObject(i).getString("control_no").trim(),
                                                        j_schedules.getJSONObject(i).getString("lbl_ttl_qty").trim(),
                                                        j_schedules.getJSONObject(i).getString("model_no").trim(),
                                                        j_schedules.getJSONObject(i).getString("action_act_qty").trim(),
                                                        j_schedules.getJSONObject(i).getString("status").trim(),
                                                        j_schedules.getJSONObject(i).getString("payload")));
                                            }
                                            redrawTable(null);
                                            break;

                                        // A Tag Maker failure and each acknowledgement of a
                                        // completion event end the cycle the same way, by emptying
                                        // the screen for the next scan.
                                        case HT_PRINT_TEMPORARY_TAG_SCAN_STEP1_FAILED:
                                        case HT_PRINT_TAG_RECEIVE_SCAN_STEP1_SUCCESS_ACK:
                                        case HT_PRINT_TEMPORARY_TAG_SCAN_STEP1_SUCCESS_ACK:
                                        case HT_REPRINT_TAG_RECEIVE_LEADER_CONFIRM_SUCCESS_ACK:
                                            Reset_layout();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            break;
                        default:
                            // do nothing
                            break;
                    }
                } catch (Exception ex) {

                    Log.e(getString(R.string.tag), "ERROR: " + ex.getMessage());
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Green one-button popup with the password field hidden. It shares popupLayout2 and its button
     * with alertError, so each call replaces the button's listener. Exceptions from the callback
     * are swallowed.
     */
    private void alertOk(final String msg, final ActionListenerCallback callback) {
        default_view.requestFocus();

        final RelativeLayout layout = popupLayout2;
        TextView lbl_msg = findViewById(R.id.popupLayout2_txt);
        Button btn = findViewById(R.id.popupLayout2_btn1);
        EditText txt_leader_password = findViewById(R.id.txt_leader_password);
        // The password field stays disabled in every popup, so only scanner input fills it.
        txt_leader_password.setEnabled(false);

        lbl_msg.setText(msg);
        lbl_msg.setTextColor(getColor(R.color.black));
        layout.setVisibility(View.VISIBLE);
        txt_leader_password.setVisibility(View.GONE);

        btn.setBackgroundColor(getColor(R.color.green));
        btn.setTextColor(getColor(R.color.white));
        btn.setText("OK [ENT]");

        // The click hides the popup before running the callback.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // close layout
                    layout.setVisibility(View.GONE);
                    // execute callback
                    callback.onActionSuccess("");
                } catch (Exception ex) {
                }
            }
        });
    }

    private void alertError(final String msg, final ActionListenerCallback callback, final Boolean isLockScreen) {
        // Short form with the defaults: permission level from LEVEL_PERMIT_UNLOCK_SCREEN, red text
        // and button, white button text, and the "NG" prefix.
        alertError(msg, callback, isLockScreen, R.string.LEVEL_PERMIT_UNLOCK_SCREEN, R.color.red, R.color.red, R.color.white, "NG");
    }

    /**
     * Shows popupLayout2 as either a plain error or a locked reprint screen. The main button runs
     * the callback only after the leader check passes in locked mode. Callers set screen_locked
     * themselves before calling.
     */
    private void alertError(final String msg, final ActionListenerCallback callback, final Boolean isLockScreen, final int level_permit, final int txt_color, final int btn_bg_color, final int btn_txt_color, final String btn_prefix) {
        default_view.requestFocus();

        final RelativeLayout layout = popupLayout2;
        final RelativeLayout alert_layout = findViewById(R.id.layout_alert);
        TextView lbl_msg = findViewById(R.id.popupLayout2_txt);
        TextView msg_reprint = findViewById(R.id.popupLayout2_txt_reprint);
        TextView msg_howto = findViewById(R.id.popupLayout2_txt_reprint2);
        Button btn = findViewById(R.id.popupLayout2_btn1);
        Button btn_cancel = findViewById(R.id.popupLayout2_cancel);
        EditText txt_leader_password = findViewById(R.id.txt_leader_password);
        txt_leader_password.setEnabled(false);
        // The locked form shows the reprint texts, an emptied password field, a Cancel button and
        // a "Re-Print" button. The siren plays only for the "NG" prefix, which the short form
        // always passes.
        if(isLockScreen){
            btn.setBackgroundColor(getColor(R.color.btn_background));
            lbl_msg.setTextColor(getColor(R.color.white));
            alert_layout.setBackground(getDrawable(R.drawable.background_reprint));
            msg_reprint.setVisibility(View.VISIBLE);
            msg_howto.setVisibility(View.VISIBLE);
            txt_leader_password.setVisibility(View.VISIBLE);
            txt_leader_password.setText("");
            btn_cancel.setVisibility(View.VISIBLE);
            btn.setText("Re-Print");
            if(btn_prefix.equalsIgnoreCase("NG"))
                Utils.playMedia(getApplicationContext(), R.raw.ship_siren);
        } else {
            // The plain form uses the given colours, hides everything reprint-related and sounds
            // an alert tone.
            lbl_msg.setTextColor(getColor(txt_color));
            btn.setBackgroundColor(getColor(btn_bg_color));
            alert_layout.setBackground(getDrawable(R.drawable.background_border));
            txt_leader_password.setVisibility(View.GONE);
            btn_cancel.setVisibility(View.GONE);
            msg_reprint.setVisibility(View.GONE);
            msg_howto.setVisibility(View.GONE);
            btn.setText("ENT");
            Utils.playTones(ToneGenerator.TONE_CDMA_ABBR_ALERT, 10000, 900);

        }

        lbl_msg.setText(msg);
        layout.setVisibility(View.VISIBLE);


        // Cancel on a locked screen unlocks it and throws away all scanned labels, so no reprint
        // happens.
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // close layout
                    screen_locked = false;
                    layout.setVisibility(View.GONE);
                    // clear scanned labels
                    Reset_layout();
                } catch (Exception ex) {
                }
            }
        });

        btn.setTextColor(getColor(btn_txt_color));
        // Listeners are replaced on each call, so the callback of the latest popup is the one that
        // runs.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // A plain popup closes and reports success at once.
                    if (!isLockScreen) {
                        // close layout
                        layout.setVisibility(View.GONE);
                        // execute callback
                        callback.onActionSuccess("");
                    } else {
                        // tag receive
                        // required permission
                        if(!Settings.getMgmtList().containsKey(getString(level_permit))) {
                            // In locked mode the permission list must exist in management settings
                            // under the key named by level_permit, or the check fails with E111.
                            // Failure callbacks keep the popup open and the screen locked.
                            callback.onActionFailure(new Exception(String.valueOf(ErrorCode.E111.getId())));
                            return;
                        }
                        // get level permission
                        List<String> levelTokens = Arrays.asList(Settings.getMgmtList().get(getString(level_permit)).split(getString(R.string.DELIMITER_SETTINGS)));
                        // validate is user permit
                        final EditText txt_leader_password = findViewById(R.id.txt_leader_password);
                        txt_leader_password.setEnabled(false);
                        // The scanned text is the key into the users table on the main activity.
                        // An unknown value fails with E112.
                        if(!MainActivity.instance.userHashMap.containsKey(txt_leader_password.getText().toString())) {
                            callback.onActionFailure(new Exception(String.valueOf(ErrorCode.E112.getId())));
                            return;
                        }
                        final User user = MainActivity.instance.userHashMap.get(txt_leader_password.getText().toString());
                        // check password match user level
                        if(levelTokens.contains(user.getLevel())) {
                            // Unlock only when the user's level is one of the delimiter-separated
                            // permitted levels. Example: with a setting of "L1,L2" and a comma
                            // delimiter, a level of L2 passes and L3 fails with E122.
                            screen_locked = false;
                            layout.setVisibility(View.GONE);
                            // execute callback
                            callback.onActionSuccess(txt_leader_password.getText().toString());
                        } else {
                            // error -> permit denied
                            callback.onActionFailure(new Exception(String.valueOf(ErrorCode.E122.getId())));
                        }
                    }
                } catch (Exception ex) {
                    // unexpected error
                }
            }
        });
    }


    /**
     * The TCP results this screen uses are handled by each AsyncTcpClient's own onFinished. This
     * listener method has no body.
     */
    @Override
    public void onFinished(String result) { }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * This screen has no job id to report.
     */
    @Override
    public String getJobId() {return  null;}
    /**
     * Always reports the LABELING stage.
     */
    @Override
    public String getStage() {return this.stage.toString();}


    /**
     * Maps the handheld's P1–P4 keys onto the on-screen buttons. Any other key goes straight to
     * the base class.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The range test assumes the P1–P4 key codes are contiguous, so fromId only sees those
        // four.
        if(keyCode>= KeyMapping.P1.getId() && keyCode <= KeyMapping.P4.getId()) {
            switch (KeyMapping.fromId(keyCode)) {
                case P4:
                    if (!printing_label) {
                        printing_label = true;
                        Click_Print();
                    }break;
                case P3:
                    // Mode keys work only on the menu, while str_mode is still empty.
                    if(str_mode.trim().equals("")){
                        content_label= "TAG-MAKER";
                        Set_Mode("Tag  Maker");
                    }break;
                case P2:
                    // On the scan screen, P2 acts as Clear.
                    if(str_mode.trim().equals("")){
                        content_label= "TAG-RECEIVE";
                        Set_Mode("Tag Receive");
                    }else{
                        Reset_layout();
                    }break;
                case P1:
                    finish();
                    break;
                default:
                    //do nothing
                    break;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Back does nothing. The screen is left with P1 or the main menu button.
     */
    @Override
    public void onBackPressed() {
        // disable back key
    }

}

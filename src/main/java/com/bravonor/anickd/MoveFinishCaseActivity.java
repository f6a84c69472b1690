/*
 * Runs a scan-driven screen that links the cases the server returns for a scanned label to a
 * scanned area code, then reports each case as moved. Scans arrive in processData, which picks a
 * step from the data length and the scan_step counter: a 12-character production control number, a
 * 17-character case label, then any other scan as the area. The case-label step sends an event
 * log, and the server's EVENT_LOG_ACK reply, handled in onMessage on the UI thread, fills mapItems
 * and the header fields. The area scan redraws the table in its green area mode and enables
 * confirm, which sends one HT_MOVE_FINISH_CASE event per listed case and sets waiting_ws_response
 * until the next server message. Errors open popupLayout2 through alertError, and in locked mode
 * every scan is routed to the leader-password check until a permitted user is scanned; reset()
 * returns the whole flow to step 0.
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
 * Scanner feeds decoded scans into processData and provides default_view; onFinished, onMessage,
 * getJobId and getStage below are the overrides that meet the implemented interfaces.
 */
public class MoveFinishCaseActivity extends Scanner implements CallbackListener, MessageListener, CkdInterface {

    /**
     * Last schedule array taken from a server reply; it is replaced on each step-1 success or move
     * success and nulled by reset().
     */
    private JSONArray j_schedules;
    private JSONObject j_ext;


    private EditText txt_pc_no; // Production Control No
    private EditText txt_ctrl_no; // Control No
    private EditText txt_dest; // Destination
    private EditText txt_kd_lot; // KD Lot No
    private EditText txt_cno; // Case No
    private EditText txt_model_no; // Model No
    private EditText txt_mtoc_no; // MTOC No

    /**
     * Schedules from the server keyed by their "id"; the LinkedHashMap keeps arrival order, which
     * becomes the row order of the table.
     */
    private Map<String, JSONObject> mapItems = new LinkedHashMap<String, JSONObject>();

    /**
     * Which scan is expected next: 0 for the production control number, 1 for the case label, 2
     * for the area code. A scan of length 12 or 17 overrides it in processData.
     */
    private int scan_step = 0;
    /**
     * Set when confirm sends its events and cleared at the top of onMessage, which can run off the
     * UI thread before it posts to it, so the field is volatile.
     */
    private volatile boolean waiting_ws_response = false;
    /**
     * Chooses the drawing mode of redrawContentsLabelScanList; it becomes true only when an area
     * code is scanned at step 2.
     */
    private boolean scan_area = false;

    private JSONObject matched_schedule;

    private String job_id;

    private RelativeLayout popupLayout1;
    private RelativeLayout popupLayout2;

    private Button btn_main_menu;
    private Button btn_clear;
    private Button btn_confirm;

    private TableLayout tbl_contents_label_scan;

    private ScrollView scr_contents;

    Map<String, Object> keymap_label_scan = new LinkedHashMap<String, Object>();

    /**
     * Not assigned anywhere in this class, so it stays null and the clear popup hides its spinner.
     */
    private SpinAdapter pendingSpinAdapter = null;
    private SpinAdapter ngSpinAdapter = null;

    private TextView lbl_tablet_no;

    /**
     * After an area-mode redraw this field refers to the same map object as mapItems; confirm
     * iterates it.
     */
    private Map<String, JSONObject> mapItemsArea = new LinkedHashMap<String, JSONObject>();
    /**
     * After a redraw without an area this field refers to the same map object as mapItems.
     */
    private Map<String, JSONObject> mapItems_No_Area = new LinkedHashMap<String, JSONObject>();
    /**
     * control_no, case_no and m_toc hold the values cut from the last accepted 17-character case
     * label.
     */
    private String control_no;
    private int case_no;
    private String m_toc;
    private String first_3_mtoc;
    private String s_case_no;
    private String module_code;
    private String pc_no;
    /**
     * Raw area scan from step 2 with newlines removed; it is shown in every row in area mode and
     * sent as area_no on confirm.
     */
    private String AreaID;

    /**
     * While true, processData sends each scan to the leader-password field instead of the scan
     * steps; alertError clears it when a permitted user is scanned.
     */
    private boolean screen_locked = false;
    private int outer_act_qty = 0;
    /**
     * Fixed stage reported by getStage; it is not reassigned in this class.
     */
    private ProductionSchedule.STAGE stage = ProductionSchedule.STAGE.RECEIVE_FINISH_CASE;
    private int prevent_duplicate_check = 0;

    /**
     * Redraws without a target row, which makes the table scroll to its last row.
     */
    private void redrawContentsLabelScanList() {
        redrawContentsLabelScanList(null);
    }

    /**
     * Rebuilds the whole case table from mapItems: one row per schedule with five cells (last six
     * characters of pc_no, control_no, c_no, current area_no, scanned area). Rows are grey with
     * alternating shade until an area is scanned, then all green with the area in the last cell.
     * Afterwards it scrolls to the row whose "id" matches the argument, or to the last row when
     * the argument is null. Any exception stops the build and is only logged.
     */
    private void redrawContentsLabelScanList(String scroll_to_schedule_id) {
        Log.d(getString(R.string.tag), "redrawContentsLabelScanList() called");

        TableRow scroll_to_row = null;
        int rows = 0; // row count
        try {
            // update table

            Context context = this.getApplicationContext();
            // Every call starts from an empty table, so calling it twice never duplicates rows.
            tbl_contents_label_scan.removeAllViews();

            int backgroundColor_a = 16; // from 0-255

            Comparator<JSONObject> cmp_case_packing_seq = (o1, o2) -> {
                int r = 0;
                try {
                    if (o1.getString("model_no").equalsIgnoreCase("PPP")) {
                        r = o1.getInt("item_no") - o2.getInt("item_no");
                    } else {
                        r = o1.getInt("case_packing_seq") - o2.getInt("case_packing_seq");
                    }
                } catch (Exception e) {
                }
                return r;
            };


            int backgroundColor_yellow = Color.YELLOW;
            int backgroundColor_green = Color.GREEN;
            int backgroundColor_red = Color.RED;
            int textColor_black = Color.BLACK;
            int textColor_white = Color.WHITE;

            // Without an area scan the rows are drawn grey with an empty scanned-area cell; after
            // one, they are drawn green with AreaID.
            if (!scan_area) {
                // This copies the reference, not the entries, so mapItems_No_Area and mapItems
                // become one map and clearing either clears both.
                mapItems_No_Area = mapItems;
                for (JSONObject schedule : mapItems_No_Area.values()) {
                    // Shade alternates by row: row 1 gives alpha 16, row 2 gives 48, row 3 gives
                    // 16 again, on the same 170/170/170 grey.
                    backgroundColor_a = (++rows % 2 == 0 ? 48 : 16);
                    int backgroundColor = Color.argb(backgroundColor_a, 170, 170, 170);
                    String id = schedule.getString("id");
                    // These locals shadow the fields pc_no and control_no, so drawing never
                    // changes the values taken from the scans.
                    String pc_no = schedule.getString("pc_no");
                    String control_no = schedule.getString("control_no");
                    String c_no = schedule.getString("c_no");
                    String area_no = schedule.getString("area_no");
                    // No area has been scanned in this mode, so the last cell is left empty.
                    String area_no_Scan = "";
                    // create row
                    TableRow tableRow = new TableRow(context);
                    TableRow.LayoutParams lp = new TableRow.LayoutParams(
                            TableRow.LayoutParams.MATCH_PARENT,
                            TableRow.LayoutParams.WRAP_CONTENT);
                    // set margins
                    lp.setMargins(1, 1, 1,
                            1);
                    tableRow.setLayoutParams(lp);

                    // set pc no (last 6 digits)
                    TextView txtView;
                    txtView = new TextView(context);
                    // Shows only the last six characters, e.g. "XY9876543210" shows "543210"; a
                    // pc_no shorter than six throws, and the catch at the end leaves only the rows
                    // built before it.
                    txtView.setText(pc_no.substring(pc_no.length() - 6));
                    txtView.setWidth(80);
                    txtView.setHeight(30);
                    txtView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    txtView.setBackgroundColor(backgroundColor);
                    txtView.setTextColor(textColor_black);
                    txtView.setPadding(1, 5, 0, 0);
                    txtView.setLayoutParams(lp);
                    tableRow.addView(txtView);

                    // set control no
                    txtView = new TextView(context);
                    txtView.setText(control_no);
                    txtView.setWidth(50);
                    txtView.setHeight(30);
                    txtView.setBackgroundColor(backgroundColor);
                    txtView.setTextColor(textColor_black);
                    txtView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    txtView.setPadding(1, 5, 0, 0);
                    txtView.setLayoutParams(lp);
                    tableRow.addView(txtView);

                    // set case no
                    txtView = new TextView(context);
                    txtView.setText(c_no);
                    txtView.setWidth(50);
                    txtView.setHeight(30);
                    txtView.setBackgroundColor(backgroundColor);
                    txtView.setTextColor(textColor_black);
                    txtView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    txtView.setPadding(1, 5, 0, 0);
                    txtView.setLayoutParams(lp);
                    tableRow.addView(txtView);

                    // set current area no
                    txtView = new TextView(context);
                    txtView.setText(area_no);
                    txtView.setWidth(60);
                    txtView.setHeight(30);
                    txtView.setBackgroundColor(backgroundColor);
                    txtView.setTextColor(textColor_black);
                    txtView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    txtView.setPadding(1, 5, 0, 0);
                    txtView.setLayoutParams(lp);
                    tableRow.addView(txtView);

                    // set scanned area no

                    txtView = new TextView(context);
                    txtView.setText(area_no_Scan);
                    txtView.setWidth(60);
                    txtView.setHeight(30);
                    txtView.setBackgroundColor(backgroundColor);
                    txtView.setTextColor(textColor_black);
                    txtView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    txtView.setPadding(1, 5, 0, 0);
                    txtView.setLayoutParams(lp);
                    tableRow.addView(txtView);

                    // add row
                    tbl_contents_label_scan.addView(tableRow);
                    // With no target id each new row overwrites scroll_to_row, so the last row
                    // wins; with an id only the matching row, compared ignoring case, is kept.
                    if (scroll_to_schedule_id == null) {
                        scroll_to_row = tableRow;
                    } else if (schedule.getString("id").equalsIgnoreCase(scroll_to_schedule_id)) {
                        scroll_to_row = tableRow;
                    }

                }
            } else {

                // Same reference copy as above: after this line mapItemsArea is mapItems, which is
                // what lets confirm send every schedule shown.
                mapItemsArea = mapItems;
                for (JSONObject schedule : mapItemsArea.values()) {
                    backgroundColor_a = (++rows % 2 == 0 ? 48 : 16);
                    int backgroundColor = Color.argb(backgroundColor_a, 170, 170, 170);
                    String pc_no = schedule.getString("pc_no");
                    String control_no = schedule.getString("control_no");
                    String c_no = schedule.getString("c_no");
                    String area_no = schedule.getString("area_no");

                    // Every row shows the one area scanned at step 2.
                    String area_no_Scan = AreaID;

                    // create row
                    TableRow tableRow = new TableRow(context);
                    TableRow.LayoutParams lp = new TableRow.LayoutParams(
                            TableRow.LayoutParams.MATCH_PARENT,
                            TableRow.LayoutParams.WRAP_CONTENT);
                    // set margins
                    lp.setMargins(1, 1, 1,
                            1);
                    tableRow.setLayoutParams(lp);

                    // set pc no (last 6 digits)
                    TextView txtView;
                    txtView = new TextView(context);
                    txtView.setText(pc_no.substring(pc_no.length() - 6));
                    txtView.setWidth(80);
                    txtView.setHeight(30);
                    txtView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    // In area mode all five cells use plain green instead of the alternating grey.
                    txtView.setBackgroundColor(backgroundColor_green);
                    txtView.setTextColor(textColor_black);
                    txtView.setPadding(1, 5, 0, 0);
                    txtView.setLayoutParams(lp);
                    tableRow.addView(txtView);

                    // set control no
                    txtView = new TextView(context);
                    txtView.setText(control_no);
                    txtView.setWidth(50);
                    txtView.setHeight(30);
                    txtView.setBackgroundColor(backgroundColor_green);
                    txtView.setTextColor(textColor_black);
                    txtView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    txtView.setPadding(1, 5, 0, 0);
                    txtView.setLayoutParams(lp);
                    tableRow.addView(txtView);

                    // set case no
                    txtView = new TextView(context);
                    txtView.setText(c_no);
                    txtView.setWidth(50);
                    txtView.setHeight(30);
                    txtView.setBackgroundColor(backgroundColor_green);
                    txtView.setTextColor(textColor_black);
                    txtView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    txtView.setPadding(1, 5, 0, 0);
                    txtView.setLayoutParams(lp);
                    tableRow.addView(txtView);

                    // set current area no
                    txtView = new TextView(context);
                    txtView.setText(area_no);
                    txtView.setWidth(60);
                    txtView.setHeight(30);
                    txtView.setBackgroundColor(backgroundColor_green);
                    txtView.setTextColor(textColor_black);
                    txtView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    txtView.setPadding(1, 5, 0, 0);
                    txtView.setLayoutParams(lp);
                    tableRow.addView(txtView);

                    // set scanned area no
                    txtView = new TextView(context);
                    txtView.setText(area_no_Scan);
                    txtView.setWidth(60);
                    txtView.setHeight(30);
                    txtView.setBackgroundColor(backgroundColor_green);
                    txtView.setTextColor(textColor_black);
                    txtView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    txtView.setPadding(1, 5, 0, 0);
                    txtView.setLayoutParams(lp);
                    tableRow.addView(txtView);
                    // add row
                    tbl_contents_label_scan.addView(tableRow);
                    if (scroll_to_schedule_id == null) {
                        scroll_to_row = tableRow;
                    } else if (schedule.getString("id").equalsIgnoreCase(scroll_to_schedule_id)) {
                        scroll_to_row = tableRow;
                    }
                }
            }

            // The scroll is posted to the scroll view rather than run at once, so it runs from the
            // message queue after this method has added the new rows.
            if (scroll_to_row != null) {
                scr_contents.post(new ScrollToTrick(scr_contents, scroll_to_row));
            }

        } catch (Exception ex) {
            Log.e(getString(R.string.tag), ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Handles one decoded scan. A pending server reply (when the HT_WAIT_SERVER_RESPONSE setting
     * is "1") or a locked screen takes priority over the scan steps. Otherwise the length picks
     * the step: 12 forces step 0, 17 forces step 1, and any other length keeps the current step.
     * Any exception from the steps unlocks the screen and shows a plain "Please try again!!"
     * alert.
     */
    @Override
    public void processData(String data, DecodeResult.Result result, String codeType) {
        // prevent during server is processing
        if (waiting_ws_response && Settings.getMgmtList().get("HT_WAIT_SERVER_RESPONSE").equals("1")) {
            alertOk("Please waiting for server response.", new ActionListenerCallback() {
                @Override
                public void onActionSuccess(String result) {

                }

                @Override
                public void onActionFailure(Throwable ex) {

                }
            });
            return;
        }

        // In locked mode the scan is treated as a leader's code: it is put into the password field
        // and the popup button is clicked, so alertError's handler checks it against
        // MainActivity.userHashMap.
        if (screen_locked) {
            EditText txt_leader_password = findViewById(R.id.txt_leader_password);
            txt_leader_password.setEnabled(false);
            txt_leader_password.setText(data);
            Button btn = findViewById(R.id.popupLayout2_btn1);
            btn.performClick();
            return;
        }
        try {
            Log.d(getString(R.string.tag), String.format("data read[%d bytes]: %s", data.length(), data));
            // Removes newlines only, before the length test, so a trailing newline from the
            // scanner does not change which step is chosen.
            data = data.replace("\n", "");
            // Length alone resets the flow: a 12-character scan always restarts at step 0, even in
            // the middle of a sequence.
            if (data.length() == 12) {
                scan_step = 0;
            } else if (data.length() == 17) {
                scan_step = 1;

            }
            switch (scan_step) {
                case 0:
                    // production control no scanned
                    pc_no = data.trim();
                    txt_pc_no.setText(pc_no);
                    txt_pc_no.setBackgroundColor(getColor(R.color.green));
                    scan_step++;
                    break;
                case 1:
                    Log.d(getString(R.string.tag), "data read len => " + data.length());
                    // A 17-character label is accepted when its trimmed text has no space, or when
                    // it contains "PPP" anywhere; anything else at this step goes to the E110
                    // branch.
                    if (data.length() == 17 && (!data.trim().contains(" ") || data.contains("PPP"))) {
                        String _module_code = data.trim();
                        // Fixed positions in the trimmed label: characters 0-3 are the control
                        // number, character 4 is skipped, 5-7 are the three MTOC characters, and 8
                        // to the end is the case number. For "1234X567000000042" this gives
                        // "1234", "567" and "000000042".
                        String _control_no = _module_code.substring(0, 4);
                        String _first_3_mtoc = _module_code.substring(5, 8);
                        String _s_case_no = _module_code.substring(8);
                        Log.d(getString(R.string.tag), "read _first_3_mtoc => " + _first_3_mtoc);
                        // With "PPP" in positions 5-7 the case number is the second
                        // space-separated token instead, e.g. "1234-PPP 00000007" gives
                        // "00000007"; a label with no space here makes tokens[1] throw, which the
                        // outer catch reports.
                        if (_first_3_mtoc.equals("PPP")) {
                            String[] tokens = _module_code.split(" ");
                            _s_case_no = tokens[1];
                        }
                        // Strips leading spaces and zeros but the lookahead keeps the last
                        // character, so "000000042" gives 42 and "000" gives "0", which parses to
                        // 0; a non-numeric remainder throws into the outer catch.
                        int _case_no = Integer.parseInt(_s_case_no.replaceFirst("^[\\s0]+(?!$)", ""));

                        // Fields are updated only after parsing succeeds, so a bad label leaves
                        // the previous values in place.
                        control_no = _control_no;
                        case_no = _case_no;
                        m_toc = _first_3_mtoc;
                        // The server replies to this event with a step-1 success or failure event
                        // in onMessage; a send error is only logged and the step still advances.
                        try {
                            WsClient.sendWsEventLog(this, new HashMap<String, Object>() {
                                {
                                    put("pc_no", txt_pc_no.getText());
                                    put("control_no", _control_no);
                                    put("case_no", _case_no);
                                    put("mtoc", _first_3_mtoc);
                                }
                            }, WsProtocol.EVENT.HT_MOVE_FINISH_CASE_SCAN_STEP1, ProductionSchedule.STATUS.WORKING);
                        } catch (Exception ex) {
                            Log.e(getString(R.string.tag), ex.getMessage());
                        }
                        // Advances to 2, so the next scan whose length is neither 12 nor 17 is
                        // taken as the area code.
                        scan_step++;
                        break;
                    } else {

                        // The anonymous map needs an effectively final variable, and data was
                        // reassigned above, so a copy is captured instead.
                        String finalData = data;
                        WsClient.sendWsEventLog(this, new HashMap<String, Object>() {
                            {
                                put("event_det", finalData);
                                put("error_code", ErrorCode.E110.getId());
                                put("error_det", ErrorCode.E110.getDet());
                            }
                        }, WsProtocol.EVENT.HT_MOVE_FINISH_CASE_SCAN_STEP1_FAILED, ProductionSchedule.STATUS.NG);

                        String errorMessage = ErrorCode.E110.toString();

                        ActionListenerCallback actionListenerCallback = new ActionListenerCallback() {
                            @Override
                            public void onActionSuccess(String result) throws Exception {

                            }

                            @Override
                            public void onActionFailure(Throwable ex) {
                                // alertError passes the error id as the exception message, so it
                                // is parsed back to look up the ErrorCode for the toast and the
                                // failure log.
                                ErrorCode err = ErrorCode.fromId(Integer.parseInt(ex.getMessage()));
                                Toast.makeText(MoveFinishCaseActivity.this, err.toString(), Toast.LENGTH_LONG).show();
                                try {
                                    WsClient.sendWsEventLog(MoveFinishCaseActivity.this, new HashMap<String, Object>() {
                                        {
                                            put("event_det", WsProtocol.EVENT.HT_MOVE_FINISH_CASE_SCAN_STEP1_FAILED);
                                            put("error_code", err.getId());
                                            put("error_det", err.getDet());
                                        }
                                    }, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);
                                } catch (Exception e) {
                                    Log.e(getString(R.string.tag), e.getMessage());
                                }
                            }
                        };
                        // Locks the screen before showing the error, so the next scans go to the
                        // leader check instead of the scan steps; scan_step stays at 1.
                        screen_locked = true;
                        alertError(errorMessage, actionListenerCallback, true);
                        return;
                    }
                // Area step: any scan here that is not 12 or 17 characters is taken as the area
                // code, and rescanning replaces it because the step stays at 2.
                case 2:

                    // Confirm becomes usable only here, after the area is set, which guarantees
                    // mapItemsArea has been pointed at mapItems by the redraw below.
                    btn_confirm.setEnabled(true);
                    btn_confirm.setBackgroundColor(getColor(R.color.green));

                    scan_area = true;
                    AreaID = data;
                    redrawContentsLabelScanList();
                    break;
                default:
                    break;
            }


        } catch (Exception ex) {
            Log.e(getString(R.string.tag), "ERROR: " + ex.getMessage());
            ActionListenerCallback actionListenerCallback = new ActionListenerCallback() {
                @Override
                public void onActionSuccess(String result) throws Exception {
                }

                @Override
                public void onActionFailure(Throwable ex) {
                }
            };
            screen_locked = false;
            alertError("Please try again!!", actionListenerCallback, false);
        }

    }

    /**
     * Builds the screen: registers for WebSocket messages, looks up all views, clears state,
     * announces the area and wires the three main buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_move_finish_case);
        try {
            // Makes onMessage receive this screen's server replies; a failure is only printed and
            // the screen still opens.
            WsClient.getInstance().setOnMessageListener(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.btn_main_menu = findViewById(R.id.btn_main_menu);
        this.btn_clear = findViewById(R.id.btn_clear);
        this.btn_confirm = findViewById(R.id.btn_confirm);
        // default_view is the view that alertOk and alertError focus before showing their popup.
        this.default_view = findViewById(R.id.txt_tmp);
        this.tbl_contents_label_scan = findViewById(R.id.tbl_contents_label_scan);
        this.popupLayout1 = findViewById(R.id.popupLayout1);
        this.popupLayout2 = findViewById(R.id.popupLayout2);
        this.lbl_tablet_no = findViewById(R.id.lbl_tablet_no);
        this.scr_contents = findViewById(R.id.scr_contents);
        this.txt_pc_no = findViewById(R.id.txt_pc_no);
        this.txt_ctrl_no = findViewById(R.id.txt_ctrl_no);
        this.txt_dest = findViewById(R.id.txt_dest);
        this.txt_kd_lot = findViewById(R.id.txt_kd_lot);
        this.txt_cno = findViewById(R.id.txt_cno);
        this.txt_model_no = findViewById(R.id.txt_model_no);
        this.txt_mtoc_no = findViewById(R.id.txt_mtoc_no);

        // Must come after the view lookups, because reset() writes to the text fields, the table
        // and the confirm button.
        reset();

        // notify current area to websocket and ask for paired devices
        try {
            // Tells the server this device's area and asks for devices paired to it; the answer
            // arrives as GET_PAIRED_DEVICE_ACK in onMessage.
            WsClient.sendWs(this, new HashMap<String, Object>() {
                {
                    put("area", ProductionSchedule.AREA.OUTER_PACKING);
                }
            }, WsProtocol.COMMAND.SET_AREA_REQUEST);
            WsClient.sendWs(this, new HashMap<String, Object>() {
                {
                    put("area", ProductionSchedule.AREA.OUTER_PACKING);
                }
            }, WsProtocol.COMMAND.GET_PAIRED_DEVICE_REQUEST);

        } catch (Exception ex) {
            Log.e(getString(R.string.tag), "ERROR: " + ex.getMessage());
        }
        // Closes the screen; with onBackPressed left empty this button, or P1, is the way out.
        this.btn_main_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

        // on clear event
        this.btn_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Shows the cancel confirmation; the callback passed here is not called by
                // confirmation(), whose second button calls reset() itself.
                confirmation("\nDo you want to cancel the transaction? ", getColor(R.color.red), true, new ActionListenerCallback() {
                    @Override
                    public void onActionSuccess(String result) throws Exception {
                    }

                    @Override
                    public void onActionFailure(Throwable ex) {
                        reset();
                    }
                }, pendingSpinAdapter);
            }
        });
        // Starts disabled; only the area scan at step 2 enables it.
        btn_confirm.setEnabled(false);
        // on confirm event
        this.btn_confirm.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {
                // Sends one HT_MOVE_FINISH_CASE event with status COMPLETED for each schedule in
                // the table, carrying the scanned AreaID and the logged-in user's id; the server's
                // HT_MOVE_FINISH_CASE_SUCCESS reply then shows the final alert.
                for (JSONObject schedule : mapItemsArea.values()) {
                    try {
                        String _pc_no = schedule.getString("pc_no");
                        String _ctrl_no = schedule.getString("control_no");
                        String _c_no = schedule.getString("c_no");
                        String _id = schedule.getString("id");
                        try {
                            // Blocks new scans until a server message arrives, if the wait setting
                            // is "1"; it is set again for each schedule.
                            waiting_ws_response = true;
                            WsClient.sendWsEventLog(MoveFinishCaseActivity.this,
                                    new HashMap<String, Object>() {
                                        {

                                            put("area_no", AreaID);
                                            put("user_id", Settings.getLoginUser().getId());
                                            put("control_no", _ctrl_no);
                                            put("case_no", _c_no);
                                            put("pc_no", _pc_no);
                                            put("id", _id);
                                        }
                                    }, WsProtocol.EVENT.HT_MOVE_FINISH_CASE, ProductionSchedule.STATUS.COMPLETED);

                        } catch (Exception ex) {
                            Log.e(getString(R.string.tag), ex.getMessage());
                            ex.printStackTrace();
                        }
                    } catch (JSONException e) {
                        // A schedule missing one of the four keys ends the loop by rethrowing as
                        // an unchecked exception out of the click handler.
                        throw new RuntimeException(e);
                    }
                }
                return;

            }
        });

    }

    /**
     * Returns to step 0 with empty fields, an empty table and a disabled, default-coloured confirm
     * button. It does not touch screen_locked, so a lock set before it stays in force.
     */
    private void reset() {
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
        // Clearing mapItems also empties mapItemsArea or mapItems_No_Area when a redraw has made
        // them the same map.
        mapItems.clear();
        keymap_label_scan.clear();
        btn_confirm.setEnabled(false);
        btn_confirm.setBackgroundColor(getColor(R.color.btn_background));
        mapItems_No_Area.clear();
        mapItemsArea.clear();
        // The next redraw uses grey rows again until another area is scanned.
        scan_area = false;
    }

    @Override
    public void onFinished(String result) {
    }

    /**
     * Handles every server message: it clears the wait flag, then parses and acts on the JSON on
     * the UI thread. Unknown commands, unknown events and JSON errors end in the catch and are
     * only logged.
     */
    @Override
    public void onMessage(WebSocket webSocket, final String text) {
        // Cleared for every message, not only for the reply to confirm.
        waiting_ws_response = false;
        Log.d(getString(R.string.tag), String.format("%s : received[len=%d] -> \"%s\"", getLocalClassName(), text.length(), text));
        // Views can only be changed on the UI thread, so all parsing and handling is posted there.
        this.runOnUiThread(new Runnable() {
                               @Override
                               public void run() {
                                   try {
                                       JSONObject jObject = new JSONObject(text);
                                       Log.d(getString(R.string.tag), "cmd=>" + jObject.getString("cmd"));
                                       // valueOf throws for a name outside the enum, which the
                                       // catch below logs like any other error.
                                       switch (WsProtocol.COMMAND.valueOf(jObject.getString("cmd"))) {

                                           // Stores the id the server gives this client and
                                           // answers with a register request.
                                           case HELLO:
                                               JSONObject j_ext = new JSONObject(jObject.getString("ext"));
                                               WsClient.getInstance();
                                               WsClient.client_id = j_ext.getInt("id");
                                               WsClient.sendWs(MoveFinishCaseActivity.this, null, WsProtocol.COMMAND.REGISTER_REQUEST);
                                               break;

                                           case DATA_REDRAW_REQUEST:
                                               break;
                                           // Shows the device_id of every paired device joined by
                                           // commas, e.g. two devices "A" and "B" give "A,B"; an
                                           // empty list leaves the label blank.
                                           case GET_PAIRED_DEVICE_ACK:

                                               lbl_tablet_no.setText("");
                                               JSONArray j_devices = new JSONArray(jObject.getString("ext"));
                                               if (j_devices.length() > 0) {
                                                   String device_ids = "";
                                                   for (int i = 0; i < j_devices.length(); i++) {
                                                       device_ids = String.format("%s%s%s", device_ids, (i > 0 ? "," : ""), j_devices.getJSONObject(i).getString("device_id"));
                                                   }
                                                   lbl_tablet_no.setText(device_ids);
                                               }
                                               break;
                                           // Shows the newly paired device and acknowledges it to
                                           // the server.
                                           case DEVICE_PAIRING_NOTIFY_REQUEST:
                                               lbl_tablet_no.setText(jObject.getJSONObject("ext").getString("device_id"));
                                               WsClient.sendWs(MoveFinishCaseActivity.this, null, WsProtocol.COMMAND.DEVICE_PAIRING_NOTIFY_ACK);
                                               break;


                                           // Replies to event logs; an ack without ext.event is
                                           // ignored, and the event name chooses the handling.
                                           case EVENT_LOG_ACK:
                                               Log.d(getString(R.string.tag), (jObject.has("ext") ? "has ext" : "don't have ext"));
                                               if (jObject.has("ext") && jObject.getJSONObject("ext").has("event")) {
                                                   Log.d(getString(R.string.tag), "event=>" + jObject.getJSONObject("ext").getString("event"));
                                                   switch (WsProtocol.EVENT.valueOf(jObject.getJSONObject("ext").getString("event"))) {
                                                       // Step-1 success: event_det is the list of schedules
                                                       // for the scanned label.
                                                       case HT_MOVE_FINISH_CASE_SCAN_STEP1_SUCCESS:
                                                           Log.d(getString(R.string.tag), (jObject.getJSONObject("ext").has("event_det") ? "has event_det" : "don't have event_det"));
                                                           if (jObject.getJSONObject("ext").has("event_det")) {
                                                               j_schedules = jObject.getJSONObject("ext").getJSONArray("event_det");
                                                               Log.d(getString(R.string.tag), String.format("Size of Receive finish case list : %d", j_schedules.length()));
                                                               boolean to_redraw_label_scan_list_view = false;
                                                               // Each schedule overwrites the header fields, so the
                                                               // fields end up showing the last schedule in the
                                                               // list.
                                                               for (int i = 0; i < j_schedules.length(); i++) {
                                                                       JSONObject schedule = j_schedules.getJSONObject(i);

                                                                       txt_pc_no.setText(schedule.getString("pc_no"));
                                                                       txt_ctrl_no.setText(schedule.getString("control_no"));
                                                                       txt_dest.setText(schedule.getString("lbl_dist"));
                                                                       txt_kd_lot.setText(schedule.getString("lbl_kd_lot"));
                                                                       txt_cno.setText(schedule.getString("c_no"));
                                                                       txt_model_no.setText(schedule.getString("model_no"));
                                                                       txt_mtoc_no.setText(schedule.getString("lbl_mtoc"));
                                                                       String id = schedule.getString("id");
                                                                       txt_pc_no.setBackgroundColor(getColor(R.color.silver));
                                                                       to_redraw_label_scan_list_view = true;
                                                                       // A schedule whose id is already present replaces
                                                                       // the old entry but keeps its place in the map's
                                                                       // order.
                                                                       mapItems.put(id, schedule);

                                                               }
                                                               // An empty list leaves the table as it was.
                                                               if (to_redraw_label_scan_list_view) {
                                                                   redrawContentsLabelScanList();
                                                               }
                                                           }
                                                           waiting_ws_response = false;
                                                           break;
                                                       // Step-1 failure: event_det is the server's error
                                                       // text, shown in a locking alert.
                                                       case HT_MOVE_FINISH_CASE_SCAN_STEP1_FAILED:

                                                           // get error from server
                                                           String str_event_det = jObject.getJSONObject("ext").getString("event_det");

                                                           // Clears the flow before the alert, so after
                                                           // unlocking the operator starts again from the
                                                           // production control number.
                                                           reset();

                                                           WsClient.sendWsEventLog(MoveFinishCaseActivity.this, null, WsProtocol.EVENT.HT_MOVE_FINISH_CASE_SCAN_STEP1_FAILED, ProductionSchedule.STATUS.NG);
                                                           ActionListenerCallback actionListenerCallback = new ActionListenerCallback() {
                                                               @Override
                                                               public void onActionSuccess(String result) throws Exception {

                                                               }

                                                               @Override
                                                               public void onActionFailure(Throwable ex) {
                                                                   ErrorCode err = ErrorCode.fromId(Integer.parseInt(ex.getMessage()));
                                                                   Toast.makeText(MoveFinishCaseActivity.this, err.toString(), Toast.LENGTH_LONG).show();
                                                                   try {
                                                                       WsClient.sendWsEventLog(MoveFinishCaseActivity.this, new HashMap<String, Object>() {
                                                                           {
                                                                               put("event_det", WsProtocol.EVENT.HT_MOVE_FINISH_CASE_SCAN_STEP1_FAILED);
                                                                               put("error_code", err.getId());
                                                                               put("error_det", err.getDet());
                                                                           }
                                                                       }, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);
                                                                   } catch (Exception ex2) {
                                                                       Log.e(getString(R.string.tag), ex2.getMessage());
                                                                   }
                                                               }
                                                           };
                                                           // Same lock as the local E110 case: scans go to the
                                                           // leader check until a permitted user is scanned.
                                                           screen_locked = true;
                                                           alertError(str_event_det, actionListenerCallback, true);

                                                           break;
                                                       // Move success: a non-empty event_det shows the
                                                       // final alert, and pressing OK resets the screen for
                                                       // the next label.
                                                       case HT_MOVE_FINISH_CASE_SUCCESS:
                                                           j_schedules = jObject.getJSONObject("ext").getJSONArray("event_det");
                                                           // An empty list shows nothing and leaves the current
                                                           // table and state in place.
                                                           if (j_schedules.length() > 0) {
                                                               alertOk("All cases moved.", new ActionListenerCallback() {
                                                                   @Override
                                                                   public void onActionSuccess(String result) throws Exception {
                                                                       try {
                                                                           reset();
                                                                       } catch (Exception ex) {
                                                                           Log.e(getString(R.string.tag), ex.getMessage());
                                                                           ex.printStackTrace();
                                                                       }
                                                                   }

                                                                   @Override
                                                                   public void onActionFailure(Throwable ex) {

                                                                   }
                                                               });
                                                           }
                                                           break;
                                                       // Any other event name is raised as an error and
                                                       // only logged by the catch below.
                                                       default:
                                                           throw new Exception("Unsupported command : " + jObject.getString("cmd"));
                                                   }
                                               }
                                               break;
                                           default:
                                               throw new Exception("Unsupported command : " + jObject.getString("cmd"));
                                       }
                                   } catch (Exception ex) {
                                       Log.e(getString(R.string.tag), "ERROR: " + ex.getMessage());
                                   }
                               }
                           }
        );
    }

    /**
     * Maps the hardware keys to on-screen buttons. Keys from P1 to P4 drive popupLayout1 when it
     * is shown and the main buttons otherwise; ENT clicks the popupLayout2 button if shown, else
     * confirm when it is enabled.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d(getString(R.string.tag), String.format("keyCode: %d", keyCode));
        // Tests a numeric range of key ids, so any key code between P1 and P4 enters this branch.
        if (keyCode >= KeyMapping.P1.getId() && keyCode <= KeyMapping.P4.getId()) {
            // While the cancel popup is shown, P1 closes it and P2 confirms the reset.
            if (popupLayout1.getVisibility() == View.VISIBLE) {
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
            } else {
                switch (KeyMapping.fromId(keyCode)) {
                    case P1:
                        btn_main_menu.performClick();
                        break;
                    case P2:
                        btn_clear.performClick();
                        break;
                    // Matched here only if ENT's id lies inside the P1-P4 range tested above;
                    // otherwise ENT is handled in the branch below.
                    case ENT:
                        btn_confirm.performClick();
                        break;
                }
            }
        } else if (keyCode == KeyMapping.ENT.getId()) {
            if (popupLayout2.getVisibility() == View.VISIBLE) {
                Button btn = findViewById(R.id.popupLayout2_btn1);
                btn.requestFocus();
                btn.performClick();
            } else if (btn_confirm.isEnabled()) {
                btn_confirm.performClick();
            }
            // ENT returns here without calling super.onKeyUp.
            return false;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Shows popupLayout1 with a coloured message, an optional spinner and an optional first
     * button. The first button only hides the popup; the second hides it and calls reset().
     * Listeners are set again on every call, replacing the previous ones.
     */
    private void confirmation(String msg, int txt_color, boolean show_ok, ActionListenerCallback actionListenerCallback, SpinAdapter spinAdapter) {
        Log.d(getString(R.string.tag), "confirmation() " + msg);
        final RelativeLayout layout = popupLayout1;
        final TextView lbl_msg = findViewById(R.id.popupLayout1_txt);
        final Button btnOk = findViewById(R.id.popupLayout1_btn1);
        final Button btnConfirm = findViewById(R.id.popupLayout1_btn2);
        final Spinner ddl_options = findViewById(R.id.ddl_options);
        // The spinner is shown only when an adapter is passed.
        ddl_options.setVisibility((spinAdapter == null ? View.GONE : View.VISIBLE));
        if (spinAdapter != null) {
            ddl_options.setAdapter(spinAdapter);
        }
        lbl_msg.setText(msg);
        lbl_msg.setTextColor(txt_color);
        btnOk.setVisibility((show_ok ? View.VISIBLE : View.INVISIBLE));
        layout.setVisibility(View.VISIBLE);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    layout.setVisibility(View.GONE);
                } catch (Exception ex) {
                }
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    layout.setVisibility(View.GONE);
                    reset();
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Shows popupLayout2 as a plain green OK alert with the password field hidden; clicking OK, or
     * ENT through onKeyUp, hides it and calls onActionSuccess with an empty string, and exceptions
     * from the callback are swallowed.
     */
    private void alertOk(String msg, ActionListenerCallback actionListenerCallback) {
        default_view.requestFocus();
        final RelativeLayout layout = popupLayout2;
        final TextView lbl_msg = findViewById(R.id.popupLayout2_txt);
        final Button btn = findViewById(R.id.popupLayout2_btn1);
        EditText txt_leader_password = findViewById(R.id.txt_leader_password);
        txt_leader_password.setEnabled(false);

        lbl_msg.setText(msg);
        lbl_msg.setTextColor(getColor(R.color.black));
        layout.setVisibility(View.VISIBLE);
        // Hidden so that an earlier locking alert's password field does not stay visible in a
        // plain alert.
        txt_leader_password.setVisibility(View.GONE);

        btn.setBackgroundColor(getColor(R.color.green));
        btn.setTextColor(getColor(R.color.white));
        btn.setText("OK [ENT]");

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    layout.setVisibility(View.GONE);
                    actionListenerCallback.onActionSuccess("");
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Shorthand for a red NG alert whose unlock permission comes from the
     * LEVEL_PERMIT_UNLOCK_SCREEN setting.
     */
    private void alertError(String msg, ActionListenerCallback actionListenerCallback, Boolean isLockScreen) {
        alertError(msg, actionListenerCallback, isLockScreen,
                R.string.LEVEL_PERMIT_UNLOCK_SCREEN,
                R.color.red,
                R.color.red,
                R.color.white,
                "NG"
        );
    }

    /**
     * Shows popupLayout2 as an error. Without a lock the button just hides it and calls
     * onActionSuccess(""). With a lock, scanned text in the password field is looked up in
     * MainActivity.userHashMap and its level must be listed in the setting named by level_permit.
     * Failures report E111 (setting missing), E112 (unknown code) or E122 (level not permitted)
     * through onActionFailure with the id as the message, and leave the popup shown.
     */
    private void alertError(String msg, ActionListenerCallback actionListenerCallback, Boolean isLockScreen,
                            int level_permit, int txt_color, int btn_bg_color, int btn_txt_color, String btn_prefix) {
        default_view.requestFocus();
        final RelativeLayout layout = popupLayout2;
        final TextView lbl_msg = findViewById(R.id.popupLayout2_txt);
        final Button btn = findViewById(R.id.popupLayout2_btn1);
        EditText txt_leader_password = findViewById(R.id.txt_leader_password);
        txt_leader_password.setEnabled(false);
        // A locking alert shows the empty password field, since processData fills it with the next
        // scan.
        if (isLockScreen) {
            txt_leader_password.setVisibility(View.VISIBLE);
            txt_leader_password.setText("");
            // The siren media plays only for a locking alert whose button prefix is "NG", ignoring
            // case.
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
        // The label tells the operator how to dismiss it, e.g. "NG [scan]" when locked and "NG
        // [ENT]" otherwise.
        btn.setText(btn_prefix + " [" + (isLockScreen ? "scan" : "ENT") + "]");

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (!isLockScreen) {
                        layout.setVisibility(View.GONE);
                        actionListenerCallback.onActionSuccess("");
                    } else {
                        // A permitted-level setting that is absent fails with E111 before any user
                        // lookup.
                        if (Settings.getMgmtList().containsKey(getString(level_permit))) {
                            // The setting is split on the DELIMITER_SETTINGS string, so a value
                            // such as "1,2" would allow levels "1" and "2" if that delimiter is a
                            // comma.
                            List<String> levels = Arrays.asList(Settings.getMgmtList().get(getString(level_permit)).split(getString(R.string.DELIMITER_SETTINGS)));

                            EditText txt_leader_password = findViewById(R.id.txt_leader_password);
                            txt_leader_password.setEnabled(false);
                            // The scanned text must itself be a key of userHashMap; anything else
                            // fails with E112.
                            if (!MainActivity.userHashMap.containsKey(txt_leader_password.getText().toString())) {
                                actionListenerCallback.onActionFailure(new Exception(String.valueOf(ErrorCode.E112.getId())));
                                return;
                            }

                            User user = MainActivity.userHashMap.get(txt_leader_password.getText().toString());
                            if (levels.contains(user.getLevel())) {
                                // Only a permitted user unlocks the screen and closes the popup;
                                // the scanned code is passed to onActionSuccess.
                                screen_locked = false;
                                layout.setVisibility(View.GONE);
                                actionListenerCallback.onActionSuccess(txt_leader_password.getText().toString());
                            } else {
                                actionListenerCallback.onActionFailure(new Exception(String.valueOf(ErrorCode.E122.getId())));
                            }
                        } else {
                            actionListenerCallback.onActionFailure(new Exception(String.valueOf(ErrorCode.E111.getId())));
                        }
                    }
                } catch (Exception ex) {
                }
            }
        });
    }


    /**
     * job_id is not assigned in this class, so this returns null.
     */
    @Override
    public String getJobId() {
        return this.job_id;
    }

    /**
     * Always the name of RECEIVE_FINISH_CASE, since stage is not reassigned in this class.
     */
    @Override
    public String getStage() {
        return this.stage.toString();
    }

    /**
     * Left empty so the back key does not close the screen.
     */
    @Override
    public void onBackPressed() {
    }

}

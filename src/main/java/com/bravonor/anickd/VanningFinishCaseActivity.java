/*
 * Runs the vanning finish-case screen on a scanning handheld: processData sorts each scan into an
 * area code, a 12-character PC number or a 17-character case label, and sends a valid label as a
 * scan event over the WebSocket client. onMessage handles replies on the UI thread, filling PC
 * slots, collecting returned schedules into mapItems and redrawing a table whose plan/done count
 * enables Confirm once every row is done. Confirm sends a finish event per row; reset() sends a
 * cancel event per row, then clears. Errors lock the screen until a scanned leader code of a
 * permitted level unlocks it.
 */
package com.bravonor.anickd;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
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

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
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
 * Extends Scanner, which delivers decoded barcodes to processData; as MessageListener it receives
 * WebSocket text in onMessage after onCreate registers it with the WsClient singleton.
 */
public class VanningFinishCaseActivity extends Scanner implements CallbackListener, MessageListener, CkdInterface {

    private JSONObject j_ext;
    private EditText txt_model_no;
    private EditText txt_area_vanning;
    private String s_case_no;
    private EditText txt_qty_case;
    private EditText txt_type1, txt_type2, txt_type3;
    private EditText txt_pc_no1, txt_pc_no2, txt_pc_no3;
    private String pc_no;
    private String control_no;
    private String module_code;
    private String first_3_mtoc;
    private int case_no;
    private EditText txt_cont_no;
    private ScrollView scr_contents;
    private TableLayout tbl_contents_label_scan;
    private Button btn_main_menu, btn_clear, btn_confirm;
    private JSONArray j_schedules;
    private RelativeLayout popupLayout1;
    private RelativeLayout popupLayout2;
    private SpinAdapter pendingSpinAdapter = null;
    private SpinAdapter ngSpinAdapter = null;
    private TextView lbl_tablet_no;
    private String AreaID;
    private String m_toc;
    /**
     * Schedules returned by scan replies, keyed "pc_no|control_no|c_no" in insertion order;
     * putting a key that is already present replaces that schedule in its old position, so each
     * case appears once in the table and once in vanning_plan_qty.
     */
    private Map<String, JSONObject> mapItems = new LinkedHashMap<>();
    private String job_id;
    private JSONObject matched_schedule;
    private EditText txt_van_date;
    /**
     * Set to the very same map object as mapItems by redrawContentsLabelScanList, after which
     * clearing either one empties both; Confirm and reset() iterate this map to send their per-row
     * events.
     */
    private Map<String, JSONObject> mapItemsArea = new LinkedHashMap<>();
    /**
     * After a valid case label it rises to 3, which matches no branch in processData, so from then
     * on only a scan whose length reclassifies it (12 or 17 characters) does anything.
     */
    private int scan_step = 0;   // 0:Area , 1:PC , 2:BC
    /**
     * Reaches 3 after the third PC's rows arrive; at 3 neither processData nor onMessage writes
     * any PC field.
     */
    private int scan_pc_step = 0;// 0:pc_no#1 , 1:pc_no#2 , 2:pc_no#3
    /**
     * Volatile because onMessage clears it on the WebSocket thread while processData reads it on
     * the UI thread; Confirm and reset() raise it before each event send.
     */
    private volatile boolean waiting_ws_response = false;
    private boolean scan_area = false;
    private Map<String, JSONObject> mapItems_No_Area = new LinkedHashMap<>();
    /**
     * While true, every scan is taken as a leader code instead of data, until the unlock check in
     * alertError passes or the generic retry alert clears it.
     */
    private boolean screen_locked = false;
    /**
     * Row total and done-row count shown as "plan/act" in txt_qty_case; vanning_act_qty is rebuilt
     * by redrawContentsLabelScanList and zeroed by reset() and by the scan-success handler before
     * its redraw.
     */
    private int vanning_plan_qty = 0;
    private int vanning_act_qty = 0;

    /**
     * Reported as a string by getStage().
     */
    private ProductionSchedule.STAGE stage = ProductionSchedule.STAGE.VANNING_FINISH_CASE;
    private int prevent_duplicate_check = 0;

    /**
     * Maps the handheld's hardware keys onto screen buttons. Keys with ids from P1 to P4 go to the
     * confirmation popup's OK (P1) and Confirm (P2) while that popup shows, otherwise to main menu
     * (P1), clear (P2) and confirm (ENT). A key outside that range equal to ENT presses the alert
     * popup's button when it shows, else Confirm if enabled, and returns false instead of passing
     * the event on to Scanner.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d(getString(R.string.tag), String.format("keyCode: %d", keyCode));
        if (keyCode >= KeyMapping.P1.getId() && keyCode <= KeyMapping.P4.getId()) {
            if (popupLayout1.getVisibility() == View.VISIBLE) {
                final Button btnOk = findViewById(R.id.popupLayout1_btn1);
                final Button btnConfirm = findViewById(R.id.popupLayout1_btn2);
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
                    case ENT:
                        btn_confirm.performClick();
                        break;
                }
            }
        } else if (keyCode == KeyMapping.ENT.getId()) {
            // The alert popup takes priority, so an error or success message is dismissed before
            // any Confirm press can happen; focus is moved to its button before the click.
            if (popupLayout2.getVisibility() == View.VISIBLE) {
                final Button btn = findViewById(R.id.popupLayout2_btn1);
                btn.requestFocus();
                btn.performClick();
            } else if (btn_confirm.isEnabled()) {
                btn_confirm.performClick();
            }
            return false;
        }
        return super.onKeyUp(keyCode, event);
    }
    Map<String, Object> keymap_label_scan = new LinkedHashMap<>();
    /**
     * Redraws the table and, with no target id, scrolls to its last row.
     */
    private void redrawContentsLabelScanList() {
        redrawContentsLabelScanList(null);
    }
    /**
     * Rebuilds the table from mapItems, one row per schedule with PC, control and case numbers
     * plus a qty cell, and counts done rows into vanning_act_qty. A row is done (green, "1/1")
     * when its server-side scanned key equals its own key or it already carries a vanning date;
     * other rows alternate between two grey shades and show "1/0". Any exception, such as a
     * missing JSON key, is logged and leaves the rows drawn so far.
     */
    private void redrawContentsLabelScanList(final String scroll_to_schedule_id) {
        Log.d(getString(R.string.tag), "redrawContentsLabelScanList() called");

        try {
            TableRow tr;
            TableRow.LayoutParams params;
            TextView textView;

            TableRow scroll_to_row = null;
            final Context context = getApplicationContext();
            int i = 0;
            int backgroundColor;
            int fontColor;
            // Old rows are removed first so each redraw shows every schedule exactly once.
            tbl_contents_label_scan.removeAllViews();

            Comparator<JSONObject> comparator = (o1, o2) -> {
                try {
                    if (o1.getString("model_no").equalsIgnoreCase("PPP")) {
                        return o1.getInt("item_no") - o2.getInt("item_no");
                    } else {
                        return o1.getInt("case_packing_seq") - o2.getInt("case_packing_seq");
                    }
                } catch (Exception e) {
                    return 0;
                }
            };
            int backgroundColorYellow = Color.YELLOW;
            int backgroundColorGreen = Color.GREEN;
            int fontColorRed = Color.RED;
            int fontColorBlack = Color.BLACK;
            int fontColorWhite = Color.WHITE;
            // redraw from mapItems
            mapItemsArea = mapItems;
            // Walks the shared map in insertion order, which is the order schedules first arrived
            // from the server.
            for (final JSONObject schedule : mapItemsArea.values()) {
                i++;
                // Odd rows get alpha 16 and even rows alpha 48 on the same grey, so rows 1, 2, 3
                // read light, darker, light; a done row replaces this with green below.
                backgroundColor = Color.argb(i % 2 == 0 ? 48 : 16, 170, 170, 170);

                fontColor = fontColorBlack;

                // Both keys use the same pc|control|case layout; id_scan is built from the
                // server's *_scan fields, so equality means the server recorded this exact case as
                // scanned.
                String id = schedule.getString("pc_no") + "|" + schedule.getString("control_no") + "|" + schedule.getString("c_no");
                String id_scan = schedule.getString("pc_no_scan") + "|" + schedule.getString("control_no_scan") + "|" + schedule.getString("case_no_scan");

                String pc_no = schedule.getString("pc_no");
                String ctrl_no = schedule.getString("control_no");
                String c_no = schedule.getString("c_no");
                // A JSON null read with getString comes back as the text "null", which is mapped
                // to an empty string so only a real date marks the row done.
                String vanning_act_dt = schedule.getString("vanning_act_dt").equals("null") ? "" : schedule.getString("vanning_act_dt");
                String qty = "1/0";
                // scanned now or already vanned: counted as done

                if (id.equals(id_scan)) {
                    backgroundColor = backgroundColorGreen;
                    qty = "1/1";
                    vanning_act_qty++;
                } else if(!vanning_act_dt.equals("")){
                    backgroundColor = backgroundColorGreen;
                    qty = "1/1";
                    vanning_act_qty++;
                }

                tr = new TableRow(context);
                params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                params.setMargins(1, 1, 1, 1);
                tr.setLayoutParams(params);

                // pc_no
                textView = new TextView(context);
                // Shows only the last six characters of pc_no; a shorter value makes substring
                // throw, which stops the redraw at this row through the outer catch.
                textView.setText(pc_no.substring(pc_no.length()-6));
                textView.setWidth(100);
                textView.setHeight(30);
                textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                textView.setBackgroundColor(backgroundColor);
                textView.setTextColor(fontColor);
                textView.setPadding(1, 5, 0, 0);
                textView.setLayoutParams(params);
                tr.addView(textView);

                // control_no
                textView = new TextView(context);
                textView.setText(ctrl_no);
                textView.setWidth(70);
                textView.setHeight(30);
                textView.setBackgroundColor(backgroundColor);
                textView.setTextColor(fontColor);
                textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                textView.setPadding(1, 5, 0, 0);
                textView.setLayoutParams(params);
                tr.addView(textView);

                // case_no
                textView = new TextView(context);
                textView.setText(c_no);
                textView.setWidth(70);
                textView.setHeight(30);
                textView.setBackgroundColor(backgroundColor);
                textView.setTextColor(fontColor);
                textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                textView.setPadding(1, 5, 0, 0);
                textView.setLayoutParams(params);
                tr.addView(textView);
                // qty
                textView = new TextView(context);
                textView.setText(qty);
                textView.setWidth(65);
                textView.setHeight(30);
                textView.setBackgroundColor(backgroundColor);
                textView.setTextColor(fontColor);
                textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                textView.setPadding(1, 5, 0, 0);
                textView.setLayoutParams(params);
                tr.addView(textView);

                // add row
                tbl_contents_label_scan.addView(tr);

                // Without a target id every row overwrites scroll_to_row, leaving the last one;
                // with an id, only the row whose schedule id matches it, ignoring case, is kept.
                if (scroll_to_schedule_id == null) {
                    scroll_to_row = tr;
                } else {
                    // record scroll-to coordinates
                    if (schedule.getString("id").equalsIgnoreCase(scroll_to_schedule_id)) {
                        scroll_to_row = tr;
                    }
                }
            }

            if (scroll_to_row != null) {
                // Posting defers the scroll until the freshly added rows have been laid out.
                scr_contents.post(new ScrollToTrick(scr_contents, scroll_to_row));
            }

        } catch (Exception exp) {
            Log.e(getString(R.string.tag), exp.getMessage());
            exp.printStackTrace();
        }
    }

    /**
     * Handles each decoded scan. While a server reply is pending and the management setting
     * HT_WAIT_SERVER_RESPONSE is "1", the scan is refused with a message; while the screen is
     * locked it is treated as a leader code for the unlock button. Otherwise the newline-stripped
     * text is classified by length: 12 characters mean a PC number, 17 a case label, and any other
     * length keeps the current scan_step, so the first such scan after a reset is the area code.
     */
    @Override
    public void processData(String data, DecodeResult.Result resultCode, String codeType) {
        // Blocks only when the setting is exactly "1"; with any other value scans are accepted
        // even while a reply is pending.
        if (waiting_ws_response && Settings.getMgmtList().get("HT_WAIT_SERVER_RESPONSE").equals("1")) {
            alertOk("Please waiting for server response.", new ActionListenerCallback() {
                @Override
                public void onActionSuccess(String successMessage) throws Exception { }

                @Override
                public void onActionFailure(Throwable exp) { }
            });
            return;
        } else {
            // The scanned text goes into the disabled password field and the alert button is
            // clicked in code, so a badge scan rather than typing feeds the unlock check in
            // alertError.
            if(screen_locked) {
                final EditText txt_leader_password = findViewById(R.id.txt_leader_password);
                txt_leader_password.setEnabled(false);
                txt_leader_password.setText(data);
                final Button btn = findViewById(R.id.popupLayout2_btn1);
                btn.performClick();
                return;
            }

            try {
                Log.d(getString(R.string.tag), String.format("data read[%d bytes]: %s", data.length(), data));

                // Newlines are removed before measuring, so a trailing line feed from the scanner
                // does not turn a 17-character label into 18.
                data = data.replace("\n", "");

                // A scan that is empty after newline removal is ignored and changes no state.
                if (!data.equals("")) {
                    // Length overrides the stored step: a 12-character value after an area scan is
                    // a PC, and a 17-character value is always tried as a case label whatever came
                    // before.
                    if (data.length() == 12) {
                        scan_step = 1;
                    } else if (data.length() == 17) {
                        scan_step = 2;
                    }

                    switch (scan_step) {
                        case 0: // AreaID
                            // The same text placed in txt_area_vanning is what Confirm later sends
                            // as vanning_area_no.
                            AreaID = data;
                            txt_area_vanning.setText(data);
                            txt_area_vanning.setBackgroundColor(getColor(R.color.green));
                            // Step becomes 1, so the next scan whose length is neither 12 nor 17
                            // is taken as a PC number.
                            scan_step++;
                            break;
                        case 1: // PC
                            // pc_no holds the last scanned PC; it goes into the label scan event
                            // and decides which returned schedules fill a PC slot in onMessage.
                            data = data.trim();
                            pc_no = data;
                            // Writes into the slot given by scan_pc_step; onMessage advances the
                            // slot only after the server returns schedules, so a PC rescanned
                            // before any label overwrites the same slot. At 3 no slot is written.
                            switch (scan_pc_step) {
                                case 0:
                                    txt_pc_no1.setText(data);
                                    txt_pc_no1.setBackgroundColor(getColor(R.color.green));
                                    break;
                                case 1:
                                    txt_pc_no2.setText(data);
                                    txt_pc_no2.setBackgroundColor(getColor(R.color.green));
                                    break;
                                case 2:
                                    txt_pc_no3.setText(data);
                                    txt_pc_no3.setBackgroundColor(getColor(R.color.green));
                                    break;
                            }
                            // Step 2 means a following scan of another length lands in the label
                            // branch, fails its length check and raises E110.
                            scan_step++;
                            break;
                        case 2: //BC
                            Log.d(getString(R.string.tag), "data read len => " + data.length());
                            // Accepts a 17-character label that has no spaces once trimmed, or
                            // that contains PPP anywhere; a PPP label may hold a space before its
                            // case number.
                            if (data.length() == 17 && (!data.trim().contains(" ") || data.contains("PPP"))) {
                                String _module_code = data.trim();
                                // Fixed positions: characters 0 to 3 are the control number, 5 to
                                // 7 the three MTOC characters and 8 onward the case number;
                                // character 4 is skipped.
                                String _control_no = _module_code.substring(0, 4);
                                String _first_3_mtoc = _module_code.substring(5, 8);
                                String _s_case_no = _module_code.substring(8);

                                Log.d(getString(R.string.tag), "read _first_3_mtoc => " + _first_3_mtoc);
                                // For PPP labels the case number is the second space-separated
                                // token instead; a PPP label without a space has only one token,
                                // so indexing throws and the scan ends in the retry alert.
                                if (_first_3_mtoc.equals("PPP")) {
                                    String [] tokens = _module_code.split(" ");
                                    _s_case_no = tokens[1];
                                }

                                // Strips leading spaces and zeros, but the lookahead keeps the
                                // final character, so "000000120" parses as 120 and "000000000" as
                                // 0 rather than empty; any non-digit left over makes parseInt
                                // throw into the outer catch.
                                int _case_no = Integer.parseInt(_s_case_no.replaceFirst ("^[\\s0]+(?!$)", ""));

                                // These fields are assigned only after parsing succeeds, so a
                                // label that fails to parse leaves the previous values.
                                control_no = _control_no;
                                case_no = _case_no;
                                m_toc = _first_3_mtoc;

                                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                                // Re-formats the shown dd-MMM-yy date as yyyy-MM-dd for the
                                // server; if the text cannot be parsed, parse returns null, format
                                // throws and the scan ends in the retry alert.
                                String date = df.format(new SimpleDateFormat("dd-MMM-yy").parse(txt_van_date.getText().toString(), new ParsePosition(0)));

                                try {
                                    // pc_no is the last scanned PC number, not read from the
                                    // label. van_date is the date picked in txt_van_date, as
                                    // yyyy-MM-dd.
                                    WsClient.sendWsEventLog(this, new HashMap<String, Object>() {{
                                        put("pc_no", pc_no);
                                        put("control_no", _control_no);
                                        put("case_no", _case_no);
                                        put("mtoc", _first_3_mtoc);
                                        put("van_date",date);
                                    }}, WsProtocol.EVENT.HT_VANNING_FINISH_CASE_SCAN_STEP1, ProductionSchedule.STATUS.WORKING);
                                } catch (Exception exp) {
                                    // A send failure is only logged; the redraw and step advance
                                    // below still run.
                                    Log.e(getString(R.string.tag), exp.getMessage());
                                }

                                // Redraws the rows from earlier replies; the new label's rows
                                // appear when onMessage handles the success event.
                                redrawContentsLabelScanList();
                                // Step 3 matches no branch, so further scans act only if their
                                // length is 12 or 17.
                                scan_step++;
                            } else { // invalid case label
                                // Invalid label: the raw text is logged to the server as a failed
                                // step with E110, and the screen is locked until a leader unlocks
                                // it.
                                final String finalData = data;
                                WsClient.sendWsEventLog(this, new HashMap<String, Object>() {{
                                    put("event_det", finalData);
                                    put("error_code", ErrorCode.E110.getId());
                                    put("error_det", ErrorCode.E110.getDet());
                                }}, WsProtocol.EVENT.HT_VANNING_FINISH_CASE_SCAN_STEP1_FAILED, ProductionSchedule.STATUS.NG);

                                final String str_event_det = ErrorCode.E110.toString();
                                final ActionListenerCallback callback = new ActionListenerCallback() {

                                    @Override
                                    public void onActionSuccess(String successMessage) throws Exception {
                                    }
                                    @Override
                                    public void onActionFailure(Throwable exp) {
                                        // Unlock failures carry the error code id as the exception
                                        // message; the code is shown as a toast and reported as a
                                        // failed unlock, and the lock stays on for the next badge
                                        // scan.
                                        final ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(exp.getMessage()));
                                        Toast.makeText(VanningFinishCaseActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();
                                        try {
                                            WsClient.sendWsEventLog(VanningFinishCaseActivity.this, new HashMap<String, Object>() {{
                                                put("event_det", WsProtocol.EVENT.HT_VANNING_FINISH_CASE_SCAN_STEP1_FAILED);
                                                put("error_code", errorCode.getId());
                                                put("error_det", errorCode.getDet());
                                            }}, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);
                                        } catch (Exception exp2) {
                                            Log.e(getString(R.string.tag), exp2.getMessage());
                                        }
                                    }
                                };
                                // Set before the alert so that the next scan is routed to the
                                // unlock check.
                                screen_locked = true;
                                alertError(str_event_det, callback, true);
                            }
                            break;
                    }
                }
            } catch (Exception exp) {
                // Any exception from parsing, date conversion or sending ends here: a non-locking
                // alert asks for a retry, any lock is cleared, and scan fields set before the
                // failure keep their values.
                Log.e(getString(R.string.tag), "ERROR: " + exp.getMessage());

                final ActionListenerCallback callback = new ActionListenerCallback() {
                    @Override
                    public void onActionSuccess(String successMessage) throws Exception { }
                    @Override
                    public void onActionFailure(Throwable exp) { }
                };

                screen_locked = false;
                alertError("Please try again!!", callback, false);
            }
        }
    }

    /**
     * Registers this screen as the WebSocket listener, binds views, sets up the date field, clears
     * state, announces the area and asks for paired devices, then wires the buttons. reset() runs
     * while the row maps are still empty, so it sends no cancel events here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vanning_finish_case);

        try {
            // Registering before the requests below lets their replies reach onMessage; a failure
            // is only printed.
            WsClient.getInstance().setOnMessageListener(this);
        } catch (Exception exp) {
            exp.printStackTrace();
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

        txt_pc_no1 = findViewById(R.id.txt_pc_no1);
        txt_pc_no2 = findViewById(R.id.txt_pc_no2);
        txt_pc_no3 = findViewById(R.id.txt_pc_no3);
        txt_type1 = findViewById(R.id.txt_type1);
        txt_type2 = findViewById(R.id.txt_type2);
        txt_type3 = findViewById(R.id.txt_type3);
        txt_model_no = findViewById(R.id.txt_model_no);
        txt_cont_no = findViewById(R.id.txt_cont_no);
        txt_qty_case = findViewById(R.id.txt_qty);
        txt_area_vanning = findViewById(R.id.txt_area_vanning);

        // The van date starts as today in dd-MMM-yy, the format that processData and Confirm parse
        // back.
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yy");
        String date = df.format(calendar.getTime());
        txt_van_date = findViewById(R.id.txt_van_date);
        txt_van_date.setText(date);
        // No keyboard input: the date changes only through the picker, which keeps the text in the
        // parseable format.
        txt_van_date.setInputType(InputType.TYPE_NULL);
        txt_van_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Calendar currentDate = Calendar.getInstance();
                // The picker opens on today's date, not on the date currently shown, and writes
                // the chosen date back through the same dd-MMM-yy formatter.
                DatePickerDialog datePickerDialog = new DatePickerDialog(VanningFinishCaseActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        currentDate.set(Calendar.YEAR, year);
                        currentDate.set(Calendar.MONTH, monthOfYear);
                        currentDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        String date = df.format(currentDate.getTime());
                        txt_van_date.setText(date);
                        Log.d(VanningFinishCaseActivity.this.getString(R.string.tag), "packing_date "+date);
                    }
                }, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });

        // reset data
        reset();

        // set area and request paired devices
        try {
            // Both requests name OUTER_PACKING; the GET_PAIRED_DEVICE_ACK reply is shown in
            // lbl_tablet_no by onMessage.
            WsClient.sendWs(this, new HashMap<String, Object>() {{
                put("area", ProductionSchedule.AREA.OUTER_PACKING);
            }}, WsProtocol.COMMAND.SET_AREA_REQUEST);
            WsClient.sendWs(this, new HashMap<String, Object>() {{
                put("area", ProductionSchedule.AREA.OUTER_PACKING);
            }}, WsProtocol.COMMAND.GET_PAIRED_DEVICE_REQUEST);
        } catch (Exception exp) {
            Log.e(getString(R.string.tag), "ERROR: " + exp.getMessage());
        }

        // return to home button event
        btn_main_menu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // clear button event
        btn_clear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Shows the confirmation popup; its Confirm button calls reset(), which sends a
                // cancel event per listed row, while OK just closes it. pendingSpinAdapter is null
                // in this class, so the spinner stays hidden.
                confirmation("\nDo you want to cancel the transaction? ", getColor(R.color.red), true, new ActionListenerCallback() {
                    @Override
                    public void onActionSuccess(String successMessage) throws Exception { }
                    @Override
                    public void onActionFailure(Throwable exp) {
                        reset();
                    }
                }, pendingSpinAdapter);
            }
        });

        // Starts disabled; onMessage enables it once every listed row counts as done.
        btn_confirm.setEnabled(false);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same date conversion as in processData, so the server receives yyyy-MM-dd.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                String date = df.format(new SimpleDateFormat("dd-MMM-yy").parse(txt_van_date.getText().toString(), new ParsePosition(0)));

                // Sends one HT_VANNING_FINISH_CASE event per listed item, each with the picked date
                // and the scanned area. waiting_ws_response is raised before each send.
                for (JSONObject schedule : mapItemsArea.values()) {
                    try {
                        String pc_no = schedule.getString("pc_no");
                        String ctrl_no = schedule.getString("control_no");
                        String c_no = schedule.getString("c_no");
                        String id = schedule.getString("id");

                        try {
                            waiting_ws_response = true;
                            WsClient.sendWsEventLog(VanningFinishCaseActivity.this, new HashMap<String, Object>() {{
                                put("user_id", Settings.getLoginUser().getId());
                                put("control_no", ctrl_no);
                                put("case_no", c_no);
                                put("pc_no", pc_no);
                                put("id", id);
                                put("van_date",date);
                                put("vanning_area_no",txt_area_vanning.getText());
                            }}, WsProtocol.EVENT.HT_VANNING_FINISH_CASE, ProductionSchedule.STATUS.COMPLETED);
                        } catch (Exception exp) {
                            Log.e(getString(R.string.tag), exp.getMessage());
                            exp.printStackTrace();
                        }

                    } catch (JSONException e) {
                        // A schedule missing one of these keys ends the loop with a
                        // RuntimeException from the click handler, after the rows before it were
                        // already sent.
                        throw new RuntimeException(e);
                    }
                }
            }
        });
    }

    /**
     * Tells the server each listed row is cancelled, then returns the screen to its start: scan
     * steps and counts to zero, PC, type, container, qty, area and model fields emptied and
     * greyed, table and maps cleared, Confirm disabled. The cancel loop must run before the clears
     * because it iterates mapItemsArea, which they empty. waiting_ws_response ends false even
     * though each send raised it, so scanning is open right away.
     */
    private void reset() {
        for (JSONObject schedule : mapItemsArea.values()) {
            try {
                String pc_no = schedule.getString("pc_no");
                String ctrl_no = schedule.getString("control_no");
                String c_no = schedule.getString("c_no");
                String id = schedule.getString("id");

                try {
                    waiting_ws_response = true;
                    WsClient.sendWsEventLog(VanningFinishCaseActivity.this, new HashMap<String, Object>() {{
                        put("user_id", Settings.getLoginUser().getId());
                        put("control_no", ctrl_no);
                        put("case_no", c_no);
                        put("pc_no", pc_no);
                        put("id", id);
                    }}, WsProtocol.EVENT.HT_VANNING_FINISH_CASE_CANCEL, ProductionSchedule.STATUS.COMPLETED);
                } catch (Exception exp) {
                    Log.e(getString(R.string.tag), exp.getMessage());
                    exp.printStackTrace();
                }

            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        scan_step = 0;
        scan_pc_step = 0;
        vanning_act_qty = 0;
        j_schedules = null;
        matched_schedule = null;
        waiting_ws_response = false;
        txt_pc_no1.setText("");
        txt_pc_no2.setText("");
        txt_pc_no3.setText("");
        txt_type1.setText("");
        txt_type2.setText("");
        txt_type3.setText("");
        txt_cont_no.setText("");
        txt_qty_case.setText("");
        txt_area_vanning.setText("");
        txt_cont_no.setBackgroundColor(getColor(R.color.btn_background));
        txt_qty_case.setBackgroundColor(getColor(R.color.btn_background));
        txt_pc_no1.setBackgroundColor(getColor(R.color.btn_background));
        txt_pc_no2.setBackgroundColor(getColor(R.color.btn_background));
        txt_pc_no3.setBackgroundColor(getColor(R.color.btn_background));
        txt_type1.setBackgroundColor(getColor(R.color.btn_background));
        txt_type2.setBackgroundColor(getColor(R.color.btn_background));
        txt_type3.setBackgroundColor(getColor(R.color.btn_background));
        txt_model_no.setBackgroundColor(getColor(R.color.btn_background));
        txt_area_vanning.setBackgroundColor(getColor(R.color.btn_background));
        txt_model_no.setText("");
        tbl_contents_label_scan.removeAllViews();
        // After any redraw mapItems and mapItemsArea are one map object; clearing both also covers
        // the case where they are not yet linked.
        mapItems.clear();
        keymap_label_scan.clear();
        btn_confirm.setEnabled(false);
        btn_confirm.setBackgroundColor(getColor(R.color.btn_background));
        mapItems_No_Area.clear();
        mapItemsArea.clear();
        scan_area = false;
    }

    /**
     * Back is ignored, so leaving the screen goes through the main menu button, which calls
     * finish().
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    @Override
    public void onFinished(String data) { }

    /**
     * Receives server messages on the WebSocket thread, clears the pending-reply flag at once, and
     * handles the JSON on the UI thread according to its cmd value. Unknown commands or events
     * throw inside the runnable and are only logged.
     */
    @Override
    public void onMessage(final WebSocket webSocket, final String text) {
        // Cleared before parsing, so even an unrelated or unreadable message reopens scanning.
        waiting_ws_response = false;
        Log.d(getString(R.string.tag), String.format("%s : received[len=%d] -> \"%s\"", getLocalClassName(), text.length(), text));

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject j, j_ext;
                try {
                    j = new JSONObject(text);
                    Log.d(getString(R.string.tag), "cmd=>" + j.getString("cmd"));

                    switch (WsProtocol.COMMAND.valueOf(j.getString("cmd"))) {

                        case HELLO: {
                            // ext arrives as a JSON string; the id it holds is stored in
                            // WsClient.client_id, then registration is requested.
                            j_ext = new JSONObject(j.getString("ext"));
                            WsClient.getInstance();
                            WsClient.client_id = j_ext.getInt("id");
                            WsClient.sendWs(VanningFinishCaseActivity.this, null, WsProtocol.COMMAND.REGISTER_REQUEST);
                            break;
                        }

                        case GET_PAIRED_DEVICE_ACK: {
                            lbl_tablet_no.setText("");
                            // ext is a JSON array string; device ids are joined with commas, e.g.
                            // devices "T1" and "T2" show "T1,T2", and an empty array leaves the
                            // label blank.
                            JSONArray j_devices = new JSONArray(j.getString("ext"));
                            if (j_devices.length() > 0) {
                                String device_ids = "";
                                for (int i = 0; i < j_devices.length(); i++) {
                                    device_ids = String.format("%s%s%s", device_ids, i > 0 ? "," : "", j_devices.getJSONObject(i).getString("device_id"));
                                }
                                lbl_tablet_no.setText(device_ids);
                            }
                            break;
                        }

                        case DEVICE_PAIRING_NOTIFY_REQUEST: {
                            // Here ext is read as an object rather than a string; the device id is
                            // shown and the pairing is acknowledged.
                            lbl_tablet_no.setText(j.getJSONObject("ext").getString("device_id"));
                            WsClient.sendWs(VanningFinishCaseActivity.this, null, WsProtocol.COMMAND.DEVICE_PAIRING_NOTIFY_ACK);
                            break;
                        }

                        case EVENT_LOG_ACK: { // redraw list && reset screen
                            Log.d(getString(R.string.tag), j.has("ext")?"has ext" : "don't have ext");
                            // Acks without an ext object or an event name inside it are ignored.
                            if (!j.has("ext") || !j.getJSONObject("ext").has("event")) {
                                break;
                            }
                            Log.d(getString(R.string.tag), "event=>"+j.getJSONObject("ext").getString("event"));
                            switch (WsProtocol.EVENT.valueOf(j.getJSONObject("ext").getString("event"))) {
                                case HT_VANNING_FINISH_CASE_SCAN_STEP1_SUCCESS: {
                                    Log.d(getString(R.string.tag), j.getJSONObject("ext").has("event_det") ? "has event_det" : "don't have event_det");
                                    if (j.getJSONObject("ext").has("event_det")) {
                                        // event_det holds the schedules for the scanned label,
                                        // each read for pc_no, control_no, c_no, model_type,
                                        // container_no and model_no.
                                        j_schedules = j.getJSONObject("ext").getJSONArray("event_det");
                                        // Check size
                                        Log.d(getString(R.string.tag), String.format("Size of Receive finish case list : %d", j_schedules.length()));

                                        boolean isUpdate = false;
                                        if(j_schedules.length() == 0){
                                            Toast.makeText(VanningFinishCaseActivity.this, "Not found receive finish case", Toast.LENGTH_SHORT).show();
                                        } else {
                                            // Zeroed so that the redraw below recounts done rows
                                            // across the whole map.
                                            vanning_act_qty = 0;
                                            // A further label of the PC in the last filled slot
                                            // keeps that slot.
                                            if (scan_pc_step > 0 && pc_no.equals(new EditText[]{txt_pc_no1, txt_pc_no2, txt_pc_no3}[scan_pc_step - 1].getText().toString())) scan_pc_step--;
                                            // Example: PC A fills slot 1 and a label's rows move
                                            // scan_pc_step to 1; a second label of A without a new
                                            // PC scan finds slot 1 holding A, steps back to 0 and
                                            // refills slot 1, while scanning PC B first would
                                            // leave the step at 1 and fill slot 2.
                                            for (int z = 0; z < j_schedules.length(); z++) {
                                                JSONObject schedule = j_schedules.getJSONObject(z);
                                                txt_cont_no.setBackgroundColor(getColor(R.color.green));

                                                // Only schedules whose pc_no equals the last scanned
                                                // PC write into the current slot, turning it silver
                                                // and filling its model type.
                                                if(scan_pc_step == 0) {
                                                    if(pc_no.equals(schedule.getString("pc_no"))){
                                                        txt_pc_no1.setText(schedule.getString("pc_no"));
                                                        txt_type1.setText(schedule.getString("model_type"));
                                                        txt_pc_no1.setBackgroundColor(getColor(R.color.silver));
                                                    }
                                                }else if(scan_pc_step == 1) {
                                                    if(pc_no.equals(schedule.getString("pc_no"))) {
                                                        txt_pc_no2.setText(schedule.getString("pc_no"));
                                                        txt_type2.setText(schedule.getString("model_type"));
                                                        txt_pc_no2.setBackgroundColor(getColor(R.color.silver));
                                                    }
                                                }else if(scan_pc_step == 2) {
                                                    if(pc_no.equals(schedule.getString("pc_no"))) {
                                                        txt_pc_no3.setText(schedule.getString("pc_no"));
                                                        txt_type3.setText(schedule.getString("model_type"));
                                                        txt_pc_no3.setBackgroundColor(getColor(R.color.silver));
                                                    }
                                                }
                                                // Container and model numbers are taken from every
                                                // schedule, so the last one in the array sets these
                                                // fields.
                                                txt_cont_no.setText(schedule.getString("container_no"));
                                                txt_model_no.setText(schedule.getString("model_no"));

                                                String id = schedule.getString("pc_no") + "|"
                                                        + schedule.getString("control_no") + "|"
                                                        + schedule.getString("c_no");
                                                isUpdate = true;

                                                // Same key layout as in redrawContentsLabelScanList;
                                                // a schedule already present is replaced, not added
                                                // twice.
                                                mapItems.put(id,schedule);
                                            }

                                            // Advances to the next slot after each non-empty
                                            // reply; 3 means all three slots are used and a
                                            // further PC scan fills no field.
                                            if(scan_pc_step == 0) {
                                                scan_pc_step = 1; // ready for 2nd pc
                                            }else if(scan_pc_step == 1) {
                                                scan_pc_step = 2; // ready for 3rd pc
                                            }else if(scan_pc_step == 2) {
                                                scan_pc_step = 3;
                                            }

                                            if (isUpdate) {
                                                redrawContentsLabelScanList();
                                            }

                                            // Plan and the done count both cover every row in
                                            // mapItems. For example, 4 schedules with 3 done show
                                            // "4/3" in yellow with Confirm disabled; "4/4" turns
                                            // green and enables Confirm.
                                            vanning_plan_qty = mapItems.size();
                                            if(vanning_plan_qty > 0){
                                                if(vanning_plan_qty > vanning_act_qty){
                                                    txt_qty_case.setBackgroundColor(getColor(R.color.yellow));
                                                    btn_confirm.setEnabled(false);
                                                    btn_confirm.setBackgroundColor(getColor(R.color.btn_background));
                                                }else{
                                                    txt_qty_case.setBackgroundColor(getColor(R.color.green));
                                                    btn_confirm.setEnabled(true);
                                                    btn_confirm.setBackgroundColor(getColor(R.color.green));
                                                }
                                            }
                                            String qty_show = String.valueOf(vanning_plan_qty) + "/" + String.valueOf(vanning_act_qty);
                                            txt_qty_case.setText(qty_show);
                                        }
                                    }
                                    // ready for scanning
                                    waiting_ws_response = false;
                                    break;
                                }

                                // The server confirms the finish. With a non-empty event_det an OK
                                // alert appears, and its OK clears the screen as reset() does but
                                // without sending cancel events, which reset() would send for the
                                // rows just finished. An empty event_det leaves the screen
                                // unchanged.
                                case HT_VANNING_FINISH_CASE_SUCCESS: {
                                    j_schedules = j.getJSONObject("ext").getJSONArray("event_det");
                                    // Check size
                                    if(j_schedules.length() > 0){
                                        // Show successful message
                                        alertOk("All cases setup.", new ActionListenerCallback() {
                                            @Override
                                            public void onActionSuccess(String password) throws Exception {
                                                try{
                                                    scan_step = 0;
                                                    scan_pc_step = 0;
                                                    vanning_act_qty = 0;
                                                    j_schedules = null;
                                                    matched_schedule = null;
                                                    waiting_ws_response = false;
                                                    txt_pc_no1.setText("");
                                                    txt_pc_no2.setText("");
                                                    txt_pc_no3.setText("");
                                                    txt_type1.setText("");
                                                    txt_type2.setText("");
                                                    txt_type3.setText("");
                                                    txt_cont_no.setText("");
                                                    txt_qty_case.setText("");
                                                    txt_area_vanning.setText("");
                                                    txt_cont_no.setBackgroundColor(getColor(R.color.btn_background));
                                                    txt_qty_case.setBackgroundColor(getColor(R.color.btn_background));
                                                    txt_pc_no1.setBackgroundColor(getColor(R.color.btn_background));
                                                    txt_pc_no2.setBackgroundColor(getColor(R.color.btn_background));
                                                    txt_pc_no3.setBackgroundColor(getColor(R.color.btn_background));
                                                    txt_type1.setBackgroundColor(getColor(R.color.btn_background));
                                                    txt_type2.setBackgroundColor(getColor(R.color.btn_background));
                                                    txt_type3.setBackgroundColor(getColor(R.color.btn_background));
                                                    txt_model_no.setBackgroundColor(getColor(R.color.btn_background));
                                                    txt_area_vanning.setBackgroundColor(getColor(R.color.btn_background));
                                                    txt_model_no.setText("");
                                                    tbl_contents_label_scan.removeAllViews();
                                                    mapItems.clear();
                                                    keymap_label_scan.clear();
                                                    btn_confirm.setEnabled(false);
                                                    btn_confirm.setBackgroundColor(getColor(R.color.btn_background));
                                                    mapItems_No_Area.clear();
                                                    mapItemsArea.clear();
                                                    scan_area = false;
                                                }catch (Exception exp2){
                                                    Log.e(getString(R.string.tag), exp2.getMessage());
                                                    exp2.printStackTrace();
                                                }
                                            }

                                            @Override
                                            public void onActionFailure(Throwable exp) {}
                                        });
                                    }
                                    break;
                                }

                                // Server rejected the label: reset() first sends cancels and
                                // clears the screen, a failed-step event with no payload is
                                // logged, then the server's event_det text is shown in a locking
                                // alert.
                                case HT_VANNING_FINISH_CASE_SCAN_STEP1_FAILED: {
                                    final String str_event_det = j.getJSONObject("ext").getString("event_det");
                                    // Clear screen
                                    reset();

                                    WsClient.sendWsEventLog(VanningFinishCaseActivity.this, null, WsProtocol.EVENT.HT_VANNING_FINISH_CASE_SCAN_STEP1_FAILED, ProductionSchedule.STATUS.NG);
                                    final ActionListenerCallback callback = new ActionListenerCallback() {
                                        @Override
                                        public void onActionSuccess(String successMessage) throws Exception { }
                                        @Override
                                        public void onActionFailure(Throwable exp) {
                                            final ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(exp.getMessage()));
                                            Toast.makeText(VanningFinishCaseActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();
                                            try {
                                                WsClient.sendWsEventLog(VanningFinishCaseActivity.this, new HashMap<String, Object>() {{
                                                    put("event_det", WsProtocol.EVENT.HT_VANNING_FINISH_CASE_SCAN_STEP1_FAILED);
                                                    put("error_code", errorCode.getId());
                                                    put("error_det", errorCode.getDet());
                                                }}, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);
                                            } catch (Exception exp2) {
                                                Log.e(getString(R.string.tag), exp2.getMessage());
                                            }
                                        }
                                    };
                                    screen_locked = true;

                                    // screen_locked is true here, so the alert takes the locking
                                    // path with the siren and a scan-to-unlock button.
                                    alertError(str_event_det, callback, screen_locked);
                                    break;
                                }

                                // Any other event throws and is logged by the catch at the end of
                                // the runnable.
                                default:
                                    throw new Exception("Unsupported command : " + j.getString("cmd"));
                            }
                            break;
                        }

                        // Redraw requests are accepted but change nothing on this screen.
                        case DATA_REDRAW_REQUEST: {
                            break;
                        }
                        default:
                            throw new Exception("Unsupported command : " + j.getString("cmd"));
                    }
                } catch (Exception exp) {
                    Log.e(getString(R.string.tag), "ERROR: " + exp.getMessage());
                }
            }
        });
    }

    /**
     * Shows popupLayout1 with a message in the given colour, an OK button shown or hidden by
     * isBtnOkShow, and a spinner shown only when an adapter is given. OK just hides the popup;
     * Confirm hides it and runs reset(). Listeners are replaced on every call, so only the latest
     * popup's handlers run.
     */
    private void confirmation(final String msg, int color, boolean isBtnOkShow, final ActionListenerCallback callback, SpinAdapter spinAdapter) {
        Log.d(getString(R.string.tag), "confirmation() " + msg);
        final RelativeLayout layout = popupLayout1;
        TextView lbl_msg = findViewById(R.id.popupLayout1_txt);
        Button btnOk = findViewById(R.id.popupLayout1_btn1);
        Button btnConfirm = findViewById(R.id.popupLayout1_btn2);
        Spinner ddl_options = findViewById(R.id.ddl_options);

        ddl_options.setVisibility(spinAdapter == null ? View.GONE : View.VISIBLE);
        if (spinAdapter != null) {
            ddl_options.setAdapter(spinAdapter);
        }

        lbl_msg.setText(msg);
        lbl_msg.setTextColor(color);
        btnOk.setVisibility(isBtnOkShow ? View.VISIBLE : View.INVISIBLE);
        layout.setVisibility(View.VISIBLE);

        // OK (do nothing only)
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    layout.setVisibility(View.GONE);
                } catch (Exception e) {
                }
            }
        });

        // Confirm
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    layout.setVisibility(View.GONE);
                    reset();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Shows popupLayout2 as a plain message with a green "OK [ENT]" button and the password field
     * hidden; a click hides it and calls onActionSuccess with an empty string, and any exception
     * from the callback is swallowed.
     */
    private void alertOk(String msg, final ActionListenerCallback callback) {
        default_view.requestFocus();
        final RelativeLayout layout = popupLayout2;
        TextView lbl_msg = findViewById(R.id.popupLayout2_txt);
        Button btn = findViewById(R.id.popupLayout2_btn1);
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
                try {
                    layout.setVisibility(View.GONE);
                    callback.onActionSuccess("");
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Shorthand using the LEVEL_PERMIT_UNLOCK_SCREEN setting key, red text and button, white
     * button text and the NG prefix.
     */
    private void alertError(String msg, final ActionListenerCallback callback, final Boolean isLockScreen) {
        alertError(msg, callback, isLockScreen, R.string.LEVEL_PERMIT_UNLOCK_SCREEN, R.color.red, R.color.red, R.color.white, "NG");
    }

    /**
     * Shows popupLayout2 as an error. Non-locking: password field hidden, a tone plays and the
     * button reads "NG [ENT]"; a click hides the popup and calls onActionSuccess. Locking: the
     * password field is shown empty, the NG prefix plays the siren and the button reads "NG
     * [scan]"; a click runs the unlock check. Any exception in the click handler is swallowed.
     */
    private void alertError(String msg, final ActionListenerCallback callback, final Boolean isLockScreen, final int level_permit, final int txt_color, final int btn_bg_color, final int btn_txt_color, String btn_prefix) {
        default_view.requestFocus();
        final RelativeLayout layout = popupLayout2;
        TextView lbl_msg = findViewById(R.id.popupLayout2_txt);
        Button btn = findViewById(R.id.popupLayout2_btn1);
        final EditText txt_leader_password = findViewById(R.id.txt_leader_password);
        txt_leader_password.setEnabled(false);

        if (isLockScreen) {
            txt_leader_password.setVisibility(View.VISIBLE);
            txt_leader_password.setText("");
            // The siren plays only for the NG prefix; other prefixes lock without it.
            if (btn_prefix.equalsIgnoreCase("NG")) {
                Utils.playMedia(getApplicationContext(), R.raw.ship_siren);
            }
        } else {
            txt_leader_password.setVisibility(View.GONE);
            Utils.playTones(ToneGenerator.TONE_CDMA_PIP, 10000, 900);
        }

        lbl_msg.setText(msg);
        lbl_msg.setTextColor(getColor(txt_color));
        layout.setVisibility(View.VISIBLE);
        btn.setBackgroundColor(getColor(btn_bg_color));
        btn.setTextColor(getColor(btn_txt_color));
        btn.setText(btn_prefix + " [" + (isLockScreen ? "scan" : "ENT") + "]");

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (!isLockScreen) { // NG Event
                        layout.setVisibility(View.GONE);
                        callback.onActionSuccess("");
                    } else { // LOCK Event
                        // Unlock check: the permit setting must exist (else E111), the scanned
                        // code must be a key of MainActivity.userHashMap (else E112), and that
                        // user's level must be one of the levels listed in the setting (else
                        // E122). Each failure reports through onActionFailure and keeps both the
                        // popup and the lock.
                        if (!Settings.getMgmtList().containsKey(getString(level_permit))) {
                            callback.onActionFailure(new Exception(String.valueOf(ErrorCode.E111.getId())));
                            return;
                        }

                        // The setting is split on the DELIMITER_SETTINGS string; if it splits into
                        // levels X and Y, a user of level X unlocks and a user of level Z gets
                        // E122.
                        List<String> levelTokens = Arrays.asList(Settings.getMgmtList().get(getString(level_permit)).split(getString(R.string.DELIMITER_SETTINGS)));
                        EditText txt_leader_password = findViewById(R.id.txt_leader_password);
                        txt_leader_password.setEnabled(false);

                        if (!MainActivity.userHashMap.containsKey(txt_leader_password.getText().toString())) {
                            callback.onActionFailure(new Exception(String.valueOf(ErrorCode.E112.getId())));
                            return;
                        }
                        User user = MainActivity.userHashMap.get(txt_leader_password.getText().toString());
                        if (levelTokens.contains(user.getLevel())) {
                            // Clearing screen_locked before hiding the popup returns later scans
                            // to normal processing; the scanned code is passed to onActionSuccess.
                            screen_locked = false;
                            layout.setVisibility(View.GONE);
                            callback.onActionSuccess(txt_leader_password.getText().toString());
                        } else {
                            callback.onActionFailure(new Exception(String.valueOf(ErrorCode.E122.getId())));
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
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

/*
 * Runs the inner-packing scan screen: it asks a WebSocket server for the packing schedules of the
 * pc_no and control_no it was started with, shows them in a sorted table with running totals, and
 * sends each scanned fixed-width label to the server as a scan event. Replies arrive in onMessage,
 * which updates the totals, redraws the table, finishes the job or shows an alert. The
 * waiting_ws_response flag ties the two sides together: it is set before a send that expects an
 * answer and cleared when any message arrives. The screen_locked flag makes the next scan act as a
 * leader's unlock scan. Two popups carry all dialogs, and the hardware keys drive both the popups
 * and the four buttons.
 */
package com.bravonor.anickd;

import android.content.Context;
import android.content.Intent;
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
import com.bravonor.anickd.lib.PendingMaster;
import com.bravonor.anickd.lib.ProductionSchedule;
import com.bravonor.anickd.lib.Scanner;
import com.bravonor.anickd.lib.Settings;
import com.bravonor.anickd.lib.SpinAdapter;
import com.bravonor.anickd.lib.User;
import com.bravonor.anickd.lib.common.CallbackListener;
import com.bravonor.anickd.lib.common.MessageListener;
import com.bravonor.anickd.lib.common.ScrollToTrick;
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
import java.util.SortedSet;
import java.util.TreeSet;

import okhttp3.WebSocket;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * processData, onMessage, onFinished, getJobId, getStage and onBackPressed are overrides;
 * onMessage receives raw server text once onCreate has registered this activity with WsClient, and
 * getJobId and getStage expose job_id and stage.
 */
public class InnerActivity extends Scanner implements CallbackListener, MessageListener, CkdInterface {
    /**
     * Header boxes: reset sets the text boxes to "" and the counters to "0", onCreate fills pc_no
     * and control_no from the intent, and the load and redraw replies fill case_no and the six
     * totals.
     */
    private EditText txt_pc_no, txt_control_no, txt_case_no, txt_packing_ttl_qty, txt_packing_ttl_qty_packed, txt_ttl_qty, txt_ttl_qty_packed, txt_ttl_seq, txt_ttl_seq_packed;
    /**
     * Shows paired device ids, either the comma-joined list from GET_PAIRED_DEVICE_ACK or the
     * single id from DEVICE_PAIRING_NOTIFY_REQUEST.
     */
    private TextView lbl_tablet_no;
    /**
     * When popupLayout1 is hidden, hardware keys P1 to P4 click these four buttons in this order
     * from onKeyUp.
     */
    private Button btn_main_menu, btn_clear, btn_pending, btn_ng;
    /**
     * Rebuilt from scratch by redrawContentsLabelScanList, one three-cell row per schedule.
     */
    private TableLayout tbl_contents_label_scan;
    /**
     * Scrolled by a posted ScrollToTrick to the row picked in redrawContentsLabelScanList.
     */
    private ScrollView scr_contents;

    // popupLayout
    private RelativeLayout popupLayout1, popupLayout2;

    /**
     * Both adapters are built lazily on the first Pending or NG press, from
     * MainActivity.pendingMasterJsonArray filtered by its "sec" field. After that they are reused,
     * and reset does not clear them.
     */
    private SpinAdapter pendingSpinAdapter = null;
    private SpinAdapter ngSpinAdapter = null;

    /**
     * Schedules keyed by their "id", filled from the load and redraw replies. A put with an id
     * already present replaces that entry. The Pending and NG buttons look up completion here, and
     * the table is drawn from its values.
     */
    private Map<String, JSONObject> mapItems = new LinkedHashMap<String, JSONObject>();
    Map<String, Object> keymap_label_scan = new LinkedHashMap<String, Object>();

    /**
     * A new value from StringConvert.randomHex(32) on each reset, returned by getJobId.
     */
    private String job_id;
    /**
     * Fixed for this screen; getStage returns its toString().
     */
    private ProductionSchedule.STAGE stage = ProductionSchedule.STAGE.INNER_PACKING;

    /**
     * processData only acts on step 1. reset() puts it back to 1.
     */
    private int scan_step = 1;
    /**
     * The latest "event_det" array from the server. It stays null until the first load reply, and
     * the Pending and NG buttons refuse to run while it is null. The STEP2 success path and reset
     * set it back to null.
     */
    private JSONArray j_schedules;
    private JSONObject matched_schedule;
    private JSONObject j_ext;
    /**
     * Set to true just before a send whose reply is awaited, and set to false at the start of
     * onMessage for any message and by reset. While it is true, processData may refuse scans,
     * depending on a setting.
     */
    private boolean waiting_ws_response = false;
    /**
     * Usually set through an assignment passed straight into alertError, such as "screen_locked =
     * true". While true, the next scan is copied into the leader box and runs the unlock check. It
     * returns to false on a passing unlock or on the next alertError call that passes false.
     */
    private boolean screen_locked = false;
    private int prevent_duplicate_check = 0;

    // packing information
    private int inner_act_qty = 0;
    private int case_no;
    /**
     * Case number cut from the last label scan with its leading zeros removed; it is sent with the
     * scan event and the finish event.
     */
    private String str_case_no;
    /**
     * schedule_ids holds the comma-joined schedule ids from the last STEP2 success reply, and the
     * data-redraw reply uses it as the scroll target.
     */
    private String module_code, schedule_ids, first_3_mtoc;

    /**
     * Passing null makes the table scroll to the last row drawn, the last in sort order.
     */
    private void redrawContentsLabelScanList() {
        redrawContentsLabelScanList(null);
    }

    /**
     * Sorts mapItems' values and adds one row per schedule: sequence label, part number, and a
     * quantity cell that reads packed/planned. It then posts a scroll to the target row. Any
     * exception, such as a missing JSON key, is logged and ends the loop, and the rows added
     * before it stay on screen.
     */
    private void redrawContentsLabelScanList(String scroll_to_schedule_id) {
        Log.d(getString(R.string.tag), "redrawContentsLabelScanList() called");

        // With a null target this ends as the last row drawn. With an id, it is the row whose own
        // id equals the whole string case-insensitively, or stays null when none matches, and then
        // no scroll happens.
        TableRow scroll_to_row = null;
        try {
            Context context = getApplicationContext();

            // Rows are cleared before the rebuild so that a redraw never stacks a second copy of
            // the list.
            tbl_contents_label_scan.removeAllViews();

            int row_no = 0;
            int bg_color;
            int bg_color_yellow = Color.YELLOW;
            int bg_color_green = Color.GREEN;
            int bg_color_red = Color.RED;
            int fore_color;
            String seq_no, qty_in_case;
            int inner_plan_qty_tmt, inner_act_qty_tmt;

            TableRow.LayoutParams params;

            // PPP rows sort by item_no and all other rows by case_packing_seq. The TreeSet keeps
            // only one of two objects whose compare result is 0, so an equal sort key, or a
            // comparison that throws, falls back to the id and each schedule keeps its row.
            Comparator<JSONObject> compareByModelNo = new Comparator<JSONObject>() {
                public int compare(JSONObject a, JSONObject b) {
                    try {
                        int c;
                        if (a.getString("model_no").equalsIgnoreCase("PPP")) {
                            // Plain int subtraction gives the order. For example, item_no 3
                            // against 7 gives -4, so 3 sorts first. Only a's model_no decides
                            // which field both sides use.
                            c = a.getInt("item_no") - b.getInt("item_no");
                        } else {
                            c = a.getInt("case_packing_seq") - b.getInt("case_packing_seq");
                        }
                        if (c != 0) return c;
                    } catch (Exception e) {
                    }
                    // optString returns "" for a missing id, so two objects without ids compare
                    // equal, and the TreeSet keeps just one of them.
                    return a.optString("id").compareTo(b.optString("id"));
                }
            };

            SortedSet<JSONObject> sortedSchedules = new TreeSet<JSONObject>(compareByModelNo);
            // The set is rebuilt on each redraw from the current map, so the table order never
            // depends on the map's insertion order.
            sortedSchedules.addAll(mapItems.values());

            for (JSONObject obj_data : sortedSchedules) {
                row_no++;
                // Rows alternate between two shades of the same grey (170,170,170): odd rows use
                // alpha 16 and even rows alpha 48. Row 1 is the lighter one.
                bg_color = Color.argb(row_no % 2 == 0 ? 48 : 16, 170, 170, 170);
                fore_color = Color.BLACK;

                // PPP rows show packing_no in the first cell, and every other row shows
                // case_packing_seq.
                if (obj_data.getString("model_no").equalsIgnoreCase("PPP")) {
                    seq_no = obj_data.getString("packing_no");
                } else {
                    seq_no = obj_data.getString("case_packing_seq");
                }

                String part_no = obj_data.getString("part_no");
                inner_plan_qty_tmt = obj_data.getInt("packing_qty_in_case");
                // Integer division turns parts acted on into packings. For example, inner_act_qty
                // 10 with bag_qty_in_packing 4 gives 2. A zero bag_qty_in_packing throws
                // ArithmeticException here, the outer catch logs it, and the later rows are not
                // drawn.
                inner_act_qty_tmt = obj_data.getInt("inner_act_qty") / obj_data.getInt("bag_qty_in_packing");

                // The cell reads actual over planned, for example "2/5".
                qty_in_case = String.format("%d/%d", inner_act_qty_tmt, obj_data.getInt("packing_qty_in_case"));

                // only the quantity cell shows the packing progress
                int bg_color_status = bg_color;
                // Plan 5 with 5 or more packed turns green, plan 5 with 2 packed turns yellow, and
                // 0 packed keeps the row's grey shade.
                if (inner_plan_qty_tmt <= inner_act_qty_tmt) {
                    bg_color_status = bg_color_green;
                } else if (inner_act_qty_tmt > 0) {
                    bg_color_status = bg_color_yellow;
                }

                // A canceled schedule overrides the progress colours: the whole row turns red with
                // white text, and the quantity cell shows "C/P" instead of the count.
                if (obj_data.getString("status").equalsIgnoreCase(ProductionSchedule.STATUS.CANCELED.toString())) {
                    bg_color_status = bg_color_red;
                    bg_color = bg_color_red;
                    fore_color = Color.WHITE;
                    qty_in_case = "C/P";
                }

                TableRow row = new TableRow(context);
                // The same params object, with its 1-pixel margins, is set on the row and on all
                // three cells.
                params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                params.setMargins(1, 1, 1, 1);
                row.setLayoutParams(params);

                TextView txt_seq_no_lbl = new TextView(context);
                txt_seq_no_lbl.setText(seq_no);
                // TextView.setWidth and setHeight take pixels. The part number cell gets no width,
                // so its text decides it.
                txt_seq_no_lbl.setWidth(45);
                txt_seq_no_lbl.setHeight(30);
                txt_seq_no_lbl.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                txt_seq_no_lbl.setBackgroundColor(bg_color);
                txt_seq_no_lbl.setTextColor(fore_color);
                txt_seq_no_lbl.setPadding(1, 5, 0, 0);
                txt_seq_no_lbl.setLayoutParams(params);
                row.addView(txt_seq_no_lbl);

                TextView txt_part_no = new TextView(context);
                txt_part_no.setText(part_no);
                txt_part_no.setHeight(30);
                txt_part_no.setBackgroundColor(bg_color);
                txt_part_no.setTextColor(fore_color);
                txt_part_no.setPadding(1, 5, 0, 0);
                txt_part_no.setLayoutParams(params);
                row.addView(txt_part_no);

                // 수량
                TextView txt_qty_in_case = new TextView(context);
                // The quantity cell alone uses bg_color_status; the other two cells use bg_color.
                txt_qty_in_case.setText(qty_in_case);
                txt_qty_in_case.setWidth(60);
                txt_qty_in_case.setHeight(30);
                txt_qty_in_case.setBackgroundColor(bg_color_status);
                txt_qty_in_case.setTextColor(fore_color);
                txt_qty_in_case.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                txt_qty_in_case.setPadding(1, 5, 0, 0);
                txt_qty_in_case.setLayoutParams(params);
                row.addView(txt_qty_in_case);

                tbl_contents_label_scan.addView(row);

                // With no target, each row overwrites scroll_to_row, so the last row wins. With a
                // target, only a matching id sets it.
                if (scroll_to_schedule_id == null) {
                    scroll_to_row = row;
                } else {
                    if (obj_data.getString("id").equalsIgnoreCase(scroll_to_schedule_id)) {
                        scroll_to_row = row;
                    }
                }
            }
            if (scroll_to_row != null) {
                // The scroll is queued on the scroll view rather than run at once, so it executes
                // after this rebuild has finished and the new rows are attached.
                scr_contents.post(new ScrollToTrick(scr_contents, scroll_to_row));
            }
        } catch (Exception e2) {
            Log.e(getString(R.string.tag), e2.getMessage());
            e2.printStackTrace();
        }
    }

    /**
     * Fields from the last label scan. The STEP2 success reply and the finish event read them
     * again later, and Integer.valueOf is applied there to seq_itm and serial_no.
     */
    private String part_no, part_color, pc_no, control_no, s_case_no, s_qty, seq_itm, serial_no;

    /**
     * Entry point for each decoded scan. In order, it may refuse the scan while a reply is
     * pending, treat the scan as a leader's unlock scan when the screen is locked, or parse it as
     * a fixed-width contents label and send it to the server as a scan event.
     */
    @Override
    public void processData(final String data, DecodeResult.Result decRes, final String encode) {
        // While a request is outstanding and the HT_WAIT_SERVER_RESPONSE setting is "1", scans are
        // refused with an alert. Any other setting lets scans through.
        if (waiting_ws_response && Settings.getMgmtList().get("HT_WAIT_SERVER_RESPONSE").equals("1")) {
            // Both callbacks are empty, so pressing OK only closes the popup.
            alertOk("Please waiting for server response.", new ActionListenerCallback() {
                @Override
                public void onActionSuccess(String msg) {
                }

                @Override
                public void onActionFailure(Throwable err) {
                }
            });
            return;
        }

        // A locked screen reads the scan as a leader's id: it is written into the disabled leader
        // box, and clicking the popup button runs the check in alertError's listener. The scan is
        // never parsed as a label in this state.
        if (screen_locked) {
            EditText txt_leader_password = findViewById(R.id.txt_leader_password);
            txt_leader_password.setEnabled(false);
            txt_leader_password.setText(data);

            Button btnOk = findViewById(R.id.popupLayout2_btn1);
            btnOk.performClick();
            return;
        }

        try {
            Log.d(getString(R.string.tag), String.format("data read[%d bytes]: %s", data.length(), data));

            // Only step 1 has a case, so any other scan_step value lets the scan pass without
            // effect.
            switch (scan_step) {
                case 1:
                    // 216 is the end index of the last slice taken, serial_no at 213 to 216.
                    // Shorter data would make substring throw, so it goes to the E110 branch
                    // instead.
                    if (data.length() >= 216) {
                        // Unlike the other fields, part_no is not trimmed here, so the pattern
                        // below sees the raw 15-character slice.
                        part_no = data.substring(69, 84);
                        part_color = data.substring(119, 130).trim();
                        pc_no = data.substring(0, 12).trim();
                        control_no = data.substring(130, 145).trim();
                        // Leading zeros are stripped, so "00012" becomes "12". An all-zero field
                        // such as "00000" becomes "".
                        str_case_no = data.substring(152, 157).trim().replaceFirst("^0+", "");
                        seq_itm = data.substring(84, 89).trim();
                        // An all-zero quantity becomes "" here, and Integer.valueOf("") below then
                        // throws NumberFormatException, which sends the scan to the catch and
                        // locks the screen.
                        s_qty = data.substring(157, 164).trim().replaceFirst("^0+", "");
                        serial_no = data.substring(213, 216).trim();

                        // Three capture groups: five word characters, three word characters after
                        // a dash, and the text inside the parentheses after a further dash-led
                        // token of four or more characters.
                        String p = "([\\d\\w]{5})-([\\d\\w]{3})\\s-[\\d\\w\\-]{4,}\\s+\\(([\\w\\d\\-]{4,})\\).*";
                        String[] part_fields = StringUtil.doScanner(part_no, p);
                        Log.d(getString(R.string.tag), String.format("part_no : \"%s\"", part_no));
                        Log.d(getString(R.string.tag), Arrays.deepToString(part_fields));
                        // Only a three-field result rebuilds part_no as first plus second, a
                        // space, then third. For example, fields "ABCDE", "123" and "Q1-2" give
                        // "ABCDE123 Q1-2", and the replace below makes that "ABCDE123 Q12".
                        if (part_fields.length == 3) {
                            part_no = String.format("%s%s %s", part_fields[0], part_fields[1], part_fields[2]);
                        }

                        // Dashes go from part_no whether or not it was rebuilt, matching how
                        // extractContentsLabel cleans the same slice.
                        part_no = part_no.replace("-", "").trim();
                        pc_no = pc_no.replace("-", "");

                        Log.d(getString(R.string.tag), String.format("%s,%s,%s,%s,%s", part_no, part_color, pc_no, control_no, s_qty));

                        // The flag is set before the send, so a second scan that arrives before
                        // the reply is refused when HT_WAIT_SERVER_RESPONSE is "1".
                        waiting_ws_response = true;
                        // The map's initializer runs before sendWsEventLog is called. If
                        // Integer.valueOf on s_qty or seq_itm throws, nothing is sent, and
                        // waiting_ws_response stays true until a message arrives or reset runs.
                        // Integer.valueOf(...).toString() also normalises values, so "0012" is
                        // sent as "12".
                        WsClient.sendWsEventLog(InnerActivity.this, new HashMap<String, Object>() {{
                            put("part_no", part_no);
                            put("part_color", part_color);
                            put("pc_no", InnerActivity.this.pc_no);
                            put("case_no", str_case_no);
                            put("control_no", control_no);
                            put("inner_act_qty", Integer.valueOf(s_qty).toString());
                            put("user_id", Settings.getLoginUser().getId());
                            put("item_no", Integer.valueOf(seq_itm).toString());
                        }}, WsProtocol.EVENT.HT_INNER_PACKING_SCAN_STEP2, ProductionSchedule.STATUS.WORKING);
                    } else {
                        // Passing "screen_locked = false" both clears the field and chooses the
                        // unlocked style. The throw that follows reaches the catch below, which
                        // reuses the same popup with a locking alert, so the E110 text is
                        // immediately replaced.
                        alertError(ErrorCode.E110.toString(), new ActionListenerCallback() {
                            @Override
                            public void onActionSuccess(String msg) throws Exception {
                            }

                            @Override
                            public void onActionFailure(Throwable err) {
                            }
                        }, screen_locked = false);
                        throw new Exception(ErrorCode.E110.toString());
                    }
                    break;
            }
        } catch (
                Exception e) {
            // Any failure in step 1 ends here and locks the screen until a leader's scan passes
            // the unlock check in alertError. That includes a non-numeric quantity or item number,
            // and a failed send.
            Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());

            // popupLayout2 is shared, so this call replaces whatever alert was showing.
            alertError("Customer parts number not matched!", new ActionListenerCallback() {
                @Override
                public void onActionSuccess(String msg) throws Exception {

                }

                @Override
                public void onActionFailure(Throwable err) {

                }
            }, screen_locked = true);
        }
    }

    /**
     * Looks up the views, resets state, requests the schedules named in the intent, announces this
     * device's area to the server, and wires the four buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or each lookup returns null.
        setContentView(R.layout.activity_inner);

        // default_view is declared outside this class. Both alert methods give it focus when they
        // open a popup.
        default_view = findViewById(R.id.txt_tmp);

        // Registers this activity so that server messages reach onMessage.
        WsClient.getInstance().setOnMessageListener(this);

        btn_main_menu = findViewById(R.id.btn_main_menu);
        btn_clear = findViewById(R.id.btn_clear);
        btn_pending = findViewById(R.id.btn_pending);
        btn_ng = findViewById(R.id.btn_ng);

        tbl_contents_label_scan = findViewById(R.id.tbl_contents_label_scan);

        txt_pc_no = findViewById(R.id.txt_pc_no);
        txt_control_no = findViewById(R.id.txt_control_no);
        txt_case_no = findViewById(R.id.txt_case_no);
        txt_packing_ttl_qty = findViewById(R.id.txt_packing_ttl_qty);
        txt_packing_ttl_qty_packed = findViewById(R.id.txt_packing_ttl_qty_packed);
        txt_ttl_qty = findViewById(R.id.txt_ttl_qty);
        txt_ttl_qty_packed = findViewById(R.id.txt_ttl_qty_packed);
        txt_ttl_seq = findViewById(R.id.txt_ttl_seq);
        txt_ttl_seq_packed = findViewById(R.id.txt_ttl_seq_packed);

        lbl_tablet_no = findViewById(R.id.lbl_tablet_no);

        // ============================================================================================
        // PopupLayout1 - 좌우버튼 + 메시지
        popupLayout1 = findViewById(R.id.popupLayout1);

        // PopupLayout2 - 아래버튼 + 메시지
        popupLayout2 = findViewById(R.id.popupLayout2);

        // ============================================================================================
        scr_contents = findViewById(R.id.scr_contents);
        // ============================================================================================

        reset();

        // ============================================================================================
        try {
            // With no extras, the header stays empty and no load request is sent. Any exception in
            // this block is dropped silently.
            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                pc_no = (String) bundle.get("pc_no");
                control_no = (String) bundle.get("control_no");

                txt_pc_no.setText(pc_no);
                txt_control_no.setText(control_no);

                // The reply comes back as EVENT_LOG_ACK with HT_INNER_PACKING_LOAD_ITEMS_SUCCESS,
                // and it fills mapItems and the totals.
                waiting_ws_response = true;

                WsClient.sendWsEventLog(InnerActivity.this, new HashMap<String, Object>() {{
                    put("pc_no", txt_pc_no.getText().toString());
                    put("control_no", txt_control_no.getText().toString());
                }}, WsProtocol.EVENT.HT_INNER_PACKING_LOAD_ITEMS, ProductionSchedule.STATUS.PACKING);
            }
        } catch (Exception ex) {
        }
        // ============================================================================================

        try {
            // Two requests, both tagged with the inner-packing area. The paired-device request is
            // answered by GET_PAIRED_DEVICE_ACK, which fills lbl_tablet_no.
            WsClient.sendWs(InnerActivity.this, new HashMap<String, Object>() {{
                put("area", ProductionSchedule.AREA.INNER_PACKING);
            }}, WsProtocol.COMMAND.SET_AREA_REQUEST);

            WsClient.sendWs(InnerActivity.this, new HashMap<String, Object>() {{
                put("area", ProductionSchedule.AREA.INNER_PACKING);
            }}, WsProtocol.COMMAND.GET_PAIRED_DEVICE_REQUEST);
        } catch (Exception e) {
            Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
        }

        // ============================================================================================
        btn_main_menu.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Opens the main menu with the logged-in user's id and finishes this
                        // activity, so it is not left underneath.
                        Intent Main_Activity = new Intent(InnerActivity.this, MainActivity.class);
                        Main_Activity.putExtra("userid", Settings.getLoginUser().getId());
                        startActivity(Main_Activity);
                        finish();
                    }
                });
        // ============================================================================================


        btn_clear.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Clears the current check sheet only. It does not touch screen_locked or
                        // the lazily built adapters.
                        reset();
                    }
                });


        // Pending flow: a loaded sheet is required, the reason list is built once, the
        // non-complete schedules are collected, and a reason is asked for before the pending event
        // is sent.
        btn_pending.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Before the first load reply there is nothing to mark pending, so an
                        // unlocked alert is shown.
                        if (j_schedules == null) {
                            alertError("Please scan check sheet first.", new ActionListenerCallback() {
                                @Override
                                public void onActionSuccess(String msg) throws Exception {

                                }

                                @Override
                                public void onActionFailure(Throwable err) {

                                }
                            }, screen_locked = false);
                            return;
                        }

                        if (pendingSpinAdapter == null) {
                            JSONArray jsonArray = MainActivity.pendingMasterJsonArray;

                            if (jsonArray != null) {
                                try {
                                    // An empty master list returns silently with no popup and
                                    // leaves the adapter null, so each later press tries to build
                                    // it again.
                                    if (jsonArray.length() == 0) return;

                                    List<PendingMaster> pendingMasterArrayList = new ArrayList<PendingMaster>();

                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        // Only master entries whose "sec" is "pending" become
                                        // reasons, case-insensitively; id and "mesg" make each
                                        // PendingMaster.
                                        if (jsonArray.getJSONObject(i).getString("sec").equalsIgnoreCase("pending")) {
                                            String id = jsonArray.getJSONObject(i).getString("id");
                                            String name = jsonArray.getJSONObject(i).getString("mesg");
                                            pendingMasterArrayList.add(new PendingMaster(id, name));
                                        }
                                    }

                                    PendingMaster[] pendingMasters = pendingMasterArrayList.toArray(new PendingMaster[0]);
                                    Log.d(getString(R.string.tag), Arrays.deepToString(pendingMasters));

                                    pendingSpinAdapter = new SpinAdapter(getApplicationContext(), R.layout.spinner_usr_list, pendingMasters);
                                } catch (Exception e) {
                                    Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
                                    alertError(e.getMessage(), new ActionListenerCallback() {
                                        @Override
                                        public void onActionSuccess(String msg) throws Exception {

                                        }

                                        @Override
                                        public void onActionFailure(Throwable err) {

                                        }
                                    }, screen_locked = false);
                                }
                            }
                        }

                        // A missing or empty reason list locks the screen with E115 until a
                        // leader's scan passes the unlock check.
                        if (pendingSpinAdapter == null || pendingSpinAdapter.getCount() == 0) {
                            alertError(ErrorCode.E115.toString(), new ActionListenerCallback() {
                                @Override
                                public void onActionSuccess(String msg) throws Exception {

                                }

                                @Override
                                public void onActionFailure(Throwable err) {
                                    // alertError reports a failed unlock as an exception whose
                                    // message is an ErrorCode id, for example the E112 id when the
                                    // scanned user is unknown. It is parsed back here, shown in a
                                    // toast, and logged to the server.
                                    ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(err.getMessage()));
                                    Toast.makeText(InnerActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();

                                    // event log
                                    try {
                                        WsClient.sendWsEventLog(InnerActivity.this, new HashMap<String, Object>() {{
                                            put("event_det", WsProtocol.EVENT.HT_INNER_PACKING_PENDING);
                                            put("error_code", errorCode.getId());
                                            put("error_det", errorCode.getDet());
                                        }}, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);
                                    } catch (Exception ex) {
                                        Log.e(getString(R.string.tag), ex.getMessage());
                                    }
                                }
                            }, screen_locked = true);
                            return;
                        }

                        // A schedule counts as unfinished when it is not canceled and is either
                        // absent from mapItems or has outer_act_qty below outer_plan_qty. For
                        // example, plan 4 with 3 done is included.
                        final JSONArray uncompleted_list = new JSONArray();
                        try {
                            for (int i = 0; i < j_schedules.length(); i++) {
                                if (j_schedules.getJSONObject(i).getString("status").equalsIgnoreCase(ProductionSchedule.STATUS.CANCELED.toString())) continue;

                                if (!mapItems.containsKey(j_schedules.getJSONObject(i).getString("id"))) {
                                    uncompleted_list.put(j_schedules.getJSONObject(i));
                                } else {
                                    JSONObject obj_data = mapItems.get(j_schedules.getJSONObject(i).getString("id"));
                                    if (obj_data.getInt("outer_act_qty") < obj_data.getInt("outer_plan_qty")) {
                                        uncompleted_list.put(j_schedules.getJSONObject(i));
                                    }
                                }
                            }

                            // The red confirmation shows the reason spinner. Its confirm button
                            // passes the selected reason's name to onActionSuccess, which becomes
                            // event_det. Its other button calls onActionFailure, which does
                            // nothing here. The server's ack triggers the "Pending successfully."
                            // toast in onMessage.
                            confirmation("Please select the reason for pending " + uncompleted_list.length() + " content(s).\n", getColor(R.color.red), true, new ActionListenerCallback() {
                                @Override
                                public void onActionSuccess(String msg) throws Exception {
                                    // send ws (success)
                                    WsClient.sendWsEventLog(InnerActivity.this, new HashMap<String, Object>() {{
                                        put("event_det", msg);
                                        put("schedules", uncompleted_list);
                                    }}, WsProtocol.EVENT.HT_INNER_PACKING_PENDING, ProductionSchedule.STATUS.PENDING);
                                }

                                @Override
                                public void onActionFailure(Throwable err) {
                                }
                            }, pendingSpinAdapter);
                        } catch (Exception e) {
                            Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
                            alertError(e.getMessage(), new ActionListenerCallback() {
                                @Override
                                public void onActionSuccess(String msg) throws Exception {

                                }

                                @Override
                                public void onActionFailure(Throwable err) {

                                }
                            }, screen_locked = false);
                        }
                    }
                });


        // NG flow: same steps as Pending, but with the "ng" reasons, error E116 and NG status.
        btn_ng.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (j_schedules == null) {
                            alertError("Please scan check sheet first.", new ActionListenerCallback() {
                                @Override
                                public void onActionSuccess(String msg) throws Exception {

                                }

                                @Override
                                public void onActionFailure(Throwable err) {

                                }
                            }, screen_locked = false);
                            return;
                        }

                        if (ngSpinAdapter == null) {
                            JSONArray jsonArray = MainActivity.pendingMasterJsonArray;

                            if (jsonArray != null) {
                                try {
                                    if (jsonArray.length() == 0) return;

                                    List<PendingMaster> pendingMasterArrayList = new ArrayList<PendingMaster>();

                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        // Only entries whose "sec" is "ng" are offered as NG
                                        // reasons.
                                        if (jsonArray.getJSONObject(i).getString("sec").equalsIgnoreCase("ng")) {
                                            String id = jsonArray.getJSONObject(i).getString("id");
                                            String name = jsonArray.getJSONObject(i).getString("mesg");
                                            pendingMasterArrayList.add(new PendingMaster(id, name));
                                        }
                                    }

                                    PendingMaster[] pendingMasters = pendingMasterArrayList.toArray(new PendingMaster[0]);
                                    Log.d(getString(R.string.tag), Arrays.deepToString(pendingMasters));

                                    ngSpinAdapter = new SpinAdapter(getApplicationContext(), R.layout.spinner_usr_list, pendingMasters);
                                } catch (Exception e) {
                                    Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
                                    alertError(e.getMessage(), new ActionListenerCallback() {
                                        @Override
                                        public void onActionSuccess(String msg) throws Exception {

                                        }

                                        @Override
                                        public void onActionFailure(Throwable err) {

                                        }
                                    }, screen_locked = false);
                                }
                            }
                        }

                        // With no NG reasons available, the screen locks with E116, and a failed
                        // unlock is logged as HT_UNLOCK_SCREEN_FAILED with the NG event as detail.
                        if (ngSpinAdapter == null || ngSpinAdapter.getCount() == 0) {
                            alertError(ErrorCode.E116.toString(), new ActionListenerCallback() {
                                @Override
                                public void onActionSuccess(String msg) throws Exception {

                                }

                                @Override
                                public void onActionFailure(Throwable err) {
                                    ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(err.getMessage()));
                                    Toast.makeText(InnerActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();

                                    // event log
                                    try {
                                        WsClient.sendWsEventLog(InnerActivity.this, new HashMap<String, Object>() {{
                                            put("event_det", WsProtocol.EVENT.HT_INNER_PACKING_NG);
                                            put("error_code", errorCode.getId());
                                            put("error_det", errorCode.getDet());
                                        }}, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);
                                    } catch (Exception ex) {
                                        Log.e(getString(R.string.tag), ex.getMessage());
                                    }
                                }
                            }, screen_locked = true);
                            return;
                        }

                        // Same selection rule as the Pending button: non-canceled schedules not in
                        // mapItems or with outer_act_qty below outer_plan_qty.
                        final JSONArray uncompleted_list = new JSONArray();
                        try {
                            for (int i = 0; i < j_schedules.length(); i++) {
                                if (j_schedules.getJSONObject(i).getString("status").equalsIgnoreCase(ProductionSchedule.STATUS.CANCELED.toString())) continue;

                                if (!mapItems.containsKey(j_schedules.getJSONObject(i).getString("id"))) {
                                    uncompleted_list.put(j_schedules.getJSONObject(i));
                                } else {
                                    JSONObject obj_data = mapItems.get(j_schedules.getJSONObject(i).getString("id"));
                                    if (obj_data.getInt("outer_act_qty") < obj_data.getInt("outer_plan_qty")) {
                                        uncompleted_list.put(j_schedules.getJSONObject(i));
                                    }
                                }
                            }

                            // The server's ack for this event shows the "NG successfully." toast
                            // in onMessage.
                            confirmation("Please select the reason for NG " + uncompleted_list.length() + " content(s).\n", getColor(R.color.red), true, new ActionListenerCallback() {
                                @Override
                                public void onActionSuccess(String msg) throws Exception {
                                    // send ws (success)
                                    WsClient.sendWsEventLog(InnerActivity.this, new HashMap<String, Object>() {{
                                        put("event_det", msg);
                                        put("schedules", uncompleted_list);
                                    }}, WsProtocol.EVENT.HT_INNER_PACKING_NG, ProductionSchedule.STATUS.NG);
                                }

                                @Override
                                public void onActionFailure(Throwable err) {
                                }
                            }, ngSpinAdapter);
                        } catch (Exception e) {
                            Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
                            alertError(e.getMessage(), new ActionListenerCallback() {
                                @Override
                                public void onActionSuccess(String msg) throws Exception {

                                }

                                @Override
                                public void onActionFailure(Throwable err) {

                                }
                            }, screen_locked = false);
                        }
                    }
                });
    }

    /**
     * Cuts a contents label into named fields at the same fixed offsets processData uses, adding
     * mtoc (31 to 54), qty_in_bag (164 to 178) and seq_no (178 to 181). Data shorter than 216
     * characters makes substring throw.
     */
    private HashMap<String, Object> extractContentsLabel(String data) {
        // A final copy lets the anonymous map's initializer read the argument.
        final String d = data;
        HashMap<String, Object> out = new HashMap<String, Object>() {{
            put("pc_no", d.substring(0, 12).trim().replace("-", ""));
            put("part_no", d.substring(69, 84).trim().replace("-", ""));
            put("part_color", d.substring(119, 130).trim());
            put("control_no", d.substring(130, 145).trim());
            put("mtoc", d.substring(31, 54).trim().replace("-", ""));
            put("case_no", d.substring(152, 157).trim().replaceFirst("^0+", ""));

            put("item_no", d.substring(84, 89).trim());
            put("qty_in_case", d.substring(157, 164).trim().replaceFirst("^0+", ""));

            put("qty_in_bag", d.substring(164, 178).trim().replaceFirst("^0+", ""));
            put("seq_no", d.substring(178, 181).trim().replaceFirst("^0+", ""));
            put("serial_no", d.substring(213, 216).trim());
        }};

        return out;
    }

    /**
     * Starts a fresh job: a new job id, step 1, no schedules, no pending reply, an empty header
     * and an empty table. It leaves screen_locked, the spinner adapters and the last scanned label
     * fields as they are.
     */
    private void reset() {
        job_id = StringConvert.randomHex(32);
        scan_step = 1;
        j_schedules = null;
        matched_schedule = null;
        waiting_ws_response = false;

        txt_pc_no.setText("");
        txt_control_no.setText("");
        txt_case_no.setText("");
        // The case number box is reset to silver along with its text.
        txt_case_no.setBackgroundColor(getColor(R.color.silver));
        txt_packing_ttl_qty.setText("0");
        txt_packing_ttl_qty_packed.setText("0");
        txt_ttl_qty.setText("0");
        txt_ttl_qty_packed.setText("0");
        txt_ttl_seq.setText("0");
        txt_ttl_seq_packed.setText("0");

        // contents list
        tbl_contents_label_scan.removeAllViews();
        mapItems.clear();
        keymap_label_scan.clear();
    }

    /**
     * Required by CallbackListener; it does nothing here.
     */
    @Override
    public void onFinished(String message) {

    }

    /**
     * Receives raw server text, then parses it and acts on the UI thread. Any parse error, unknown
     * command or unknown event is caught and logged, so a bad message never reaches the caller.
     */
    @Override
    public void onMessage(WebSocket webSocket, String text) {
        // Cleared before anything is parsed, so any incoming message, even an unrelated or
        // malformed one, lets scans through again.
        waiting_ws_response = false;

        Log.d(getString(R.string.tag), String.format("%s : received[len=%d] -> \"%s\"", getLocalClassName(), text.length(), text));

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject j_root;
                try {
                    j_root = new JSONObject(text);
                    JSONObject j_ext;
                    String cmd = j_root.getString("cmd");
                    Log.d(getString(R.string.tag), "cmd=>" + cmd);
                    // valueOf throws IllegalArgumentException for a name outside the enum, and the
                    // catch at the end logs it.
                    switch (WsProtocol.COMMAND.valueOf(cmd)) {
                        case HELLO:
                            // For HELLO, "ext" holds a JSON string that is parsed again. Its "id"
                            // becomes the client id before the register request is sent.
                            j_ext = new JSONObject(j_root.getString("ext"));
                            WsClient.getInstance().client_id = j_ext.getInt("id");
                            WsClient.sendWs(InnerActivity.this, null, WsProtocol.COMMAND.REGISTER_REQUEST);
                            break;
                        case DEVICE_PAIRING_NOTIFY_REQUEST:
                            lbl_tablet_no.setText(j_root.getJSONObject("ext").getString("device_id"));
                            WsClient.sendWs(InnerActivity.this, null, WsProtocol.COMMAND.DEVICE_PAIRING_NOTIFY_ACK);
                            break;
                        // The old label is cleared first, so an empty list leaves it blank.
                        case GET_PAIRED_DEVICE_ACK:
                            lbl_tablet_no.setText("");
                            JSONArray j_devices = new JSONArray(j_root.getString("ext"));
                            if (j_devices.length() > 0) {
                                String device_ids = "";
                                for (int i = 0; i < j_devices.length(); i++) {
                                    // The ids are joined with commas and no trailing comma: device
                                    // ids "3" and "7" give "3,7".
                                    device_ids = String.format("%s%s%s", device_ids, i > 0 ? "," : "", j_devices.getJSONObject(i).getString("device_id"));
                                }
                                lbl_tablet_no.setText(device_ids);
                            }
                            break;
                        case DATA_REDRAW_REQUEST: // server push data
                            // reload the items when the pushed data belongs to the current check sheet
                            try {
                                String redraw_pc_no = j_root.getJSONObject("ext").getString("pc_no");
                                String redraw_control_no = j_root.getJSONObject("ext").getString("control_no");
                                // A reload happens only when the pushed pc_no is non-empty and
                                // equal to the one shown, and the pushed control_no contains the
                                // shown one. For example, shown "C1" and pushed "C1,C2" match, and
                                // an empty shown control_no matches any pushed value.
                                if (redraw_pc_no.length() > 0 && redraw_pc_no.equals(txt_pc_no.getText().toString())
                                        && redraw_control_no.indexOf(txt_control_no.getText().toString()) != -1) {
                                    waiting_ws_response = true;
                                    WsClient.sendWsEventLog(InnerActivity.this, new HashMap<String, Object>() {{
                                        put("pc_no", txt_pc_no.getText().toString());
                                        put("control_no", txt_control_no.getText().toString());
                                    }}, WsProtocol.EVENT.HT_INNER_PACKING_LOAD_ITEMS, ProductionSchedule.STATUS.PACKING);
                                }
                                // Cleared right after the reload request, so this server-started
                                // reload never blocks scanning.
                                waiting_ws_response = false;
                            } catch (Exception ex) {
                            }
                            break;
                        // Without "ext" or an "event" inside it, the ack is ignored apart from
                        // logging.
                        case EVENT_LOG_ACK:
                            Log.d(getString(R.string.tag), j_root.has("ext") ? "has ext" : "don't have ext");
                            if (j_root.has("ext") && j_root.getJSONObject("ext").has("event")) {
                                Log.d(getString(R.string.tag), "event=>" + j_root.getJSONObject("ext").getString("event"));


                                // An event name outside the enum throws, and so does an event with
                                // no case below; both are logged by the outer catch.
                                switch (WsProtocol.EVENT.valueOf(j_root.getJSONObject("ext").getString("event"))) {

                                    case HT_INNER_PACKING_LOAD_ITEMS_SUCCESS:
                                        Log.d(getString(R.string.tag), j_root.getJSONObject("ext").has("event_det") ? "has event_det" : "don't have event_det");

                                        if (j_root.getJSONObject("ext").has("event_det")) {
                                            // Replaces the schedule list with the server's;
                                            // mapItems below is updated by id rather than cleared.
                                            j_schedules = j_root.getJSONObject("ext").getJSONArray("event_det");

                                            Log.d(getString(R.string.tag), String.format("Size of packing list : %d", j_schedules.length()));

                                            boolean isUpdate = false;

                                            // Totals count non-canceled schedules only. For
                                            // example, packing_qty_in_case 5, parts_qty_in_bag 2
                                            // and bag_qty_in_packing 3 add 30 to ttl_qty, and a
                                            // zero factor counts as 1.
                                            int ttl_qty = 0;
                                            int ttl_packing_qty = 0;

                                            int ttl_seq_packed = 0;
                                            int ttl_qty_packed = 0;
                                            int ttl_packing_qty_packed = 0;

                                            for (int i = 0; i < j_schedules.length(); i++) {
                                                JSONObject obj_data = j_schedules.getJSONObject(i);

                                                if (obj_data.has("case_no")) {
                                                    // The box is overwritten for each schedule that has
                                                    // case_no, so the last one in the array wins.
                                                    txt_case_no.setText(obj_data.getString("case_no"));
                                                }

                                                if (!obj_data.getString("status").equalsIgnoreCase(ProductionSchedule.STATUS.CANCELED.toString())) {
                                                    ttl_qty += obj_data.getInt("packing_qty_in_case") *
                                                            (obj_data.getInt("parts_qty_in_bag") == 0 ? 1 : obj_data.getInt("parts_qty_in_bag")) *
                                                            (obj_data.getInt("bag_qty_in_packing") == 0 ? 1 : obj_data.getInt("bag_qty_in_packing"));

                                                    Integer bag_qty_in_packing = obj_data.getInt("bag_qty_in_packing");
                                                    Integer inner_act_qty = obj_data.getInt("inner_act_qty");
                                                    Integer packing_qty_in_case = obj_data.getInt("packing_qty_in_case");

                                                    ttl_packing_qty += packing_qty_in_case;
                                                    // A schedule counts as packed only when its actual
                                                    // equals its plan and is above zero; plan 0 with
                                                    // actual 0 does not count.
                                                    ttl_seq_packed += (obj_data.getInt("inner_plan_qty") == obj_data.getInt("inner_act_qty") && obj_data.getInt("inner_act_qty") > 0 ? 1 : 0);
                                                    // Raw parts are summed here and compared with
                                                    // ttl_qty below to decide whether the job is
                                                    // finished.
                                                    ttl_qty_packed += obj_data.getInt("inner_act_qty");
                                                    // A zero bag_qty_in_packing counts as 1, as in the
                                                    // total above.
                                                    ttl_packing_qty_packed += inner_act_qty / (bag_qty_in_packing == 0 ? 1 : bag_qty_in_packing);
                                                }

                                                // Becomes true as soon as the array has at least one
                                                // schedule, so an empty array skips the redraw.
                                                isUpdate = true;

                                                // 항목 추가
                                                mapItems.put(obj_data.getString("id"), obj_data);
                                            }

                                            // The packed totals are capped so the display never
                                            // shows more packed than planned; for example, 35
                                            // packed against 30 planned shows 30.
                                            if (ttl_qty_packed > ttl_qty) ttl_qty_packed = ttl_qty;
                                            if (ttl_packing_qty_packed > ttl_packing_qty) ttl_packing_qty_packed = ttl_packing_qty;
                                            if (ttl_seq_packed > j_schedules.length()) ttl_seq_packed = j_schedules.length();

                                            txt_ttl_seq.setText(String.valueOf(j_schedules.length()));
                                            txt_ttl_qty.setText(String.valueOf(ttl_qty));
                                            txt_packing_ttl_qty.setText(String.valueOf(ttl_packing_qty));

                                            txt_ttl_qty_packed.setText(String.valueOf(ttl_qty_packed));
                                            txt_ttl_seq_packed.setText(String.valueOf(ttl_seq_packed));
                                            txt_packing_ttl_qty_packed.setText(String.valueOf(ttl_packing_qty_packed));

                                            // An empty or all-canceled list gives ttl_qty 0, and 0
                                            // >= 0 shows the finish popup at once.
                                            if (ttl_qty_packed >= ttl_qty) {
                                                alertOk("All items packing finished.", new ActionListenerCallback() {
                                                    @Override
                                                    public void onActionSuccess(String msg) throws Exception {
                                                        // The flag is set for the finish event, and the
                                                        // reset just below clears it again.
                                                        waiting_ws_response = true;

                                                        // event log
                                                        WsClient.sendWsEventLog(InnerActivity.this, new HashMap<String, Object>() {{
                                                            put("part_no", part_no);
                                                            put("part_color", part_color);
                                                            put("pc_no", pc_no);
                                                            put("case_no", str_case_no);
                                                            put("control_no", control_no);
                                                            put("user_id", Settings.getLoginUser().getId());
                                                            // seq_itm is null when no label has been scanned
                                                            // since this activity started, so an empty item_no
                                                            // is sent.
                                                            put("item_no", seq_itm == null ? "" : Integer.valueOf(seq_itm).toString());
                                                        }}, WsProtocol.EVENT.HT_INNER_PACKING_ITEMS_FINISH, ProductionSchedule.STATUS.INNER_PACKED);

                                                        // reset
                                                        reset();

                                                        // go to InnerPackingActivity
                                                        Intent intent = new Intent(InnerActivity.this, InnerPackingActivity.class);
                                                        startActivity(intent);
                                                    }

                                                    @Override
                                                    public void onActionFailure(Throwable err) {
                                                    }
                                                });
                                            }

                                            if (isUpdate) {
                                                // Runs only when the reply carried at least one
                                                // schedule.
                                                redrawContentsLabelScanList();
                                            }
                                        }

                                        // event log
                                        WsClient.sendWsEventLog(InnerActivity.this, null, WsProtocol.EVENT.HT_INNER_PACKING_LOAD_ITEMS_SUCCESS, ProductionSchedule.STATUS.WORKING);

                                        // Cleared after the return event so that scans are
                                        // accepted again.
                                        waiting_ws_response = false;
                                        break;
                                    // The server accepted the scan. The client answers with a
                                    // SCAN_STEP2_SUCCESS event built from the scanned label and
                                    // the returned schedules, then drops j_schedules. Any
                                    // exception resets the screen and reports SCAN_STEP2_FAILED.
                                    case HT_INNER_PACKING_SCAN_STEP2_SUCCESS:
                                        try {
                                            if (j_root.getJSONObject("ext").has("event_det")) {
                                                j_schedules = j_root.getJSONObject("ext").getJSONArray("event_det");

                                                Log.d(getString(R.string.tag), String.format("Size of packing list : %d", j_schedules.length()));

                                                for (int i = 0; i < j_schedules.length(); i++) {
                                                    JSONObject obj_data = j_schedules.getJSONObject(i);
                                                    // Joins all returned ids with commas: ids 11 and 12
                                                    // give "11,12". The i == 0 case discards the
                                                    // previous scan's ids.
                                                    schedule_ids = new StringBuilder().append(i == 0 ? "" : schedule_ids + ",").append(j_schedules.getJSONObject(i).getString("id")).toString();
                                                }

                                                // event log
                                                JSONObject obj_data = j_schedules.getJSONObject(0);
                                                // Only the first schedule is read. An empty
                                                // event_det array makes getJSONObject(0) throw, and
                                                // a missing bag_qty_in_packing leaves "", which
                                                // makes Integer.valueOf below throw; both go to the
                                                // catch.
                                                String bag_qty_in_packing = "";
                                                if (obj_data.has("bag_qty_in_packing")) {
                                                    bag_qty_in_packing = obj_data.getString("bag_qty_in_packing");
                                                }

                                                final String finalBag_qty_in_packing = bag_qty_in_packing;
                                                WsClient.sendWsEventLog(InnerActivity.this, new HashMap<String, Object>() {{
                                                    put("part_no", part_no);
                                                    put("part_color", part_color);
                                                    put("pc_no", pc_no);
                                                    put("case_no", str_case_no);
                                                    put("control_no", control_no);
                                                    // The quantity sent is the first schedule's
                                                    // bag_qty_in_packing, not the quantity read from the
                                                    // label.
                                                    put("inner_act_qty", Integer.valueOf(finalBag_qty_in_packing).toString());

                                                    put("user_id", Settings.getLoginUser().getId());
                                                    put("schedule_id", schedule_ids);
                                                    // Integer.valueOf also removes leading zeros, so a
                                                    // seq_itm of "007" is sent as "7"; a non-numeric
                                                    // serial_no throws into the catch.
                                                    put("seq_itm", Integer.valueOf(seq_itm).toString());
                                                    put("serial_no", Integer.valueOf(serial_no).toString());

                                                }}, WsProtocol.EVENT.HT_INNER_PACKING_SCAN_STEP2_SUCCESS, ProductionSchedule.STATUS.INNER_PACKED);

                                                // reset
                                                j_schedules = null;
                                                // j_schedules is null again after this, so the
                                                // Pending and NG buttons refuse until the next
                                                // redraw or load reply arrives.
                                                waiting_ws_response = false;
                                            }
                                        } catch (Exception ex) {
                                            // Clears the whole screen before reporting the failure
                                            // to the server.
                                            reset();
                                            WsClient.sendWsEventLog(InnerActivity.this, null, WsProtocol.EVENT.HT_INNER_PACKING_SCAN_STEP2_FAILED, ProductionSchedule.STATUS.NG);
                                        }
                                        break;

                                    // The server rejected the scan. Its "event_det" text is shown
                                    // in an unlocked alert after the failure is echoed back as an
                                    // event.
                                    case HT_INNER_PACKING_SCAN_STEP2_FAILED:
                                        // failure message
                                        final String err_mesg = j_root.getJSONObject("ext").getString("event_det");

                                        // event log
                                        WsClient.sendWsEventLog(InnerActivity.this, null, WsProtocol.EVENT.HT_INNER_PACKING_SCAN_STEP2_FAILED, ProductionSchedule.STATUS.NG);

                                        // display alert message
                                        alertError(err_mesg, new ActionListenerCallback() {
                                            @Override
                                            public void onActionSuccess(String msg) throws Exception {
                                            }

                                            @Override
                                            public void onActionFailure(Throwable err) {
                                                ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(err.getMessage()));
                                                Toast.makeText(InnerActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();

                                                // event log
                                                try {
                                                    WsClient.sendWsEventLog(InnerActivity.this, new HashMap<String, Object>() {{
                                                        put("event_det", WsProtocol.EVENT.HT_INNER_PACKING_SCAN_STEP2_FAILED);
                                                        put("error_code", errorCode.getId());
                                                        put("error_det", errorCode.getDet());
                                                    }}, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);
                                                } catch (Exception ex) {
                                                    Log.e(getString(R.string.tag), ex.getMessage());
                                                }
                                            }
                                        }, screen_locked = false);
                                        break;

                                    // The server pushes a full list after a scan. Everything is
                                    // cleared and rebuilt, and the same totals and finish check as
                                    // the load reply follow, but no event is sent back.
                                    case HT_INNER_PACKING_SCAN_STEP2_DATA_REDRAW:
                                        try {
                                            waiting_ws_response = false;

                                            // redraw
                                            tbl_contents_label_scan.removeAllViews();
                                            // Unlike the load reply, mapItems is emptied first, so
                                            // schedules missing from the push disappear from the
                                            // table.
                                            mapItems.clear();
                                            keymap_label_scan.clear();

                                            Log.d(getString(R.string.tag), j_root.getJSONObject("ext").has("event_det") ? "has event_det" : "don't have event_det");

                                            if (j_root.getJSONObject("ext").has("event_det")) {
                                                j_schedules = j_root.getJSONObject("ext").getJSONArray("event_det");

                                                Log.d(getString(R.string.tag), String.format("Size of packing list : %d", j_schedules.length()));

                                                int ttl_qty = 0;
                                                int ttl_packing_qty = 0;

                                                int ttl_seq_packed = 0;
                                                int ttl_qty_packed = 0;
                                                int ttl_packing_qty_packed = 0;

                                                for (int i = 0; i < j_schedules.length(); i++) {
                                                    JSONObject obj_data = j_schedules.getJSONObject(i);

                                                    if (obj_data.has("case_no")) {
                                                        txt_case_no.setText(obj_data.getString("case_no"));
                                                    }

                                                    if (!obj_data.getString("status").equalsIgnoreCase(ProductionSchedule.STATUS.CANCELED.toString())) {
                                                        ttl_qty += obj_data.getInt("packing_qty_in_case") *
                                                                (obj_data.getInt("parts_qty_in_bag") == 0 ? 1 : obj_data.getInt("parts_qty_in_bag")) *
                                                                (obj_data.getInt("bag_qty_in_packing") == 0 ? 1 : obj_data.getInt("bag_qty_in_packing"));

                                                        Integer bag_qty_in_packing = obj_data.getInt("bag_qty_in_packing");
                                                        Integer inner_act_qty = obj_data.getInt("inner_act_qty");
                                                        Integer packing_qty_in_case = obj_data.getInt("packing_qty_in_case");

                                                        ttl_packing_qty += packing_qty_in_case;
                                                        ttl_seq_packed += (obj_data.getInt("inner_plan_qty") == obj_data.getInt("inner_act_qty") && obj_data.getInt("inner_act_qty") > 0 ? 1 : 0);
                                                        ttl_qty_packed += obj_data.getInt("inner_act_qty");
                                                        ttl_packing_qty_packed += inner_act_qty / (bag_qty_in_packing == 0 ? 1 : bag_qty_in_packing);
                                                    }

                                                    // 항목 추가
                                                    mapItems.put(obj_data.getString("id"), obj_data);
                                                    // The table is redrawn once for each schedule added,
                                                    // each time scrolling to the row whose id equals
                                                    // schedule_ids.
                                                    redrawContentsLabelScanList(schedule_ids);
                                                }

                                                if (ttl_qty_packed > ttl_qty) ttl_qty_packed = ttl_qty;
                                                if (ttl_packing_qty_packed > ttl_packing_qty) ttl_packing_qty_packed = ttl_packing_qty;
                                                if (ttl_seq_packed > j_schedules.length()) ttl_seq_packed = j_schedules.length();

                                                txt_ttl_seq.setText(String.valueOf(j_schedules.length()));
                                                txt_ttl_qty.setText(String.valueOf(ttl_qty));
                                                txt_packing_ttl_qty.setText(String.valueOf(ttl_packing_qty));

                                                txt_ttl_qty_packed.setText(String.valueOf(ttl_qty_packed));
                                                txt_ttl_seq_packed.setText(String.valueOf(ttl_seq_packed));
                                                txt_packing_ttl_qty_packed.setText(String.valueOf(ttl_packing_qty_packed));

                                                // As with the load reply, an empty or all-canceled
                                                // push has ttl_qty 0 and shows the finish popup.
                                                if (ttl_qty_packed >= ttl_qty) {
                                                    alertOk("All items packing finished.", new ActionListenerCallback() {
                                                        @Override
                                                        public void onActionSuccess(String msg) throws Exception {
                                                            waiting_ws_response = true;

                                                            // event log
                                                            WsClient.sendWsEventLog(InnerActivity.this, new HashMap<String, Object>() {{
                                                                put("part_no", part_no);
                                                                put("part_color", part_color);
                                                                put("pc_no", pc_no);
                                                                put("case_no", str_case_no);
                                                                put("control_no", control_no);
                                                                put("user_id", Settings.getLoginUser().getId());
                                                                put("item_no", seq_itm == null ? "" : Integer.valueOf(seq_itm).toString());
                                                            }}, WsProtocol.EVENT.HT_INNER_PACKING_ITEMS_FINISH, ProductionSchedule.STATUS.INNER_PACKED);

                                                            // reset
                                                            reset();

                                                            // go to InnerPackingActivity
                                                            Intent intent = new Intent(InnerActivity.this, InnerPackingActivity.class);
                                                            startActivity(intent);
                                                        }

                                                        @Override
                                                        public void onActionFailure(Throwable err) {
                                                        }
                                                    });
                                                }
                                            }
                                        } catch (Exception ex) {
                                            // Exceptions in this branch are dropped without
                                            // logging, and the table may stay partly rebuilt.
                                            ex.getMessage();
                                        }
                                        break;


                                    case HT_INNER_PACKING_PENDING:
                                        Toast.makeText(InnerActivity.this, "Pending successfully.", Toast.LENGTH_LONG).show();
                                        break;
                                    case HT_INNER_PACKING_NG:
                                        Toast.makeText(InnerActivity.this, "NG successfully.", Toast.LENGTH_LONG).show();
                                        break;

                                    // The server reports a step out of order; the screen locks
                                    // with E203 until a leader's scan unlocks it.
                                    case WB_INVALID_WORKING_STEP:
                                        alertError(ErrorCode.E203.toString(), new ActionListenerCallback() {
                                            @Override
                                            public void onActionSuccess(String msg) throws Exception {
                                            }

                                            @Override
                                            public void onActionFailure(Throwable err) {
                                            }
                                        }, screen_locked = true);

                                        break;

                                    default:
                                        throw new Exception("Unsupported command : " + j_root.getString("cmd"));
                                }
                            }
                            break;

                        default:
                            throw new Exception("Unsupported command : " + j_root.getString("cmd"));
                    }
                } catch (Exception e) {
                    Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
                }
            }
        });
    }


    /**
     * Maps the scanner's hardware keys. P1 and P2 drive popupLayout1's two buttons while it is
     * shown, P1 to P4 otherwise click the four screen buttons, and ENT confirms popupLayout2.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d(getString(R.string.tag), String.format("keyCode: %d", keyCode));

        // The range test relies on the P1 to P4 ids lying between P1 and P4. While popupLayout1 is
        // shown, P3 and P4 do nothing.
        if (keyCode >= KeyMapping.P1.getId() && keyCode <= KeyMapping.P4.getId()) {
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
                    case P3:
                        btn_pending.performClick();
                        break;
                    case P4:
                        btn_ng.performClick();
                        break;
                }
            }
        } else if (keyCode == KeyMapping.ENT.getId()) {
            // ENT returns false whether or not a popup is shown, so it never reaches
            // super.onKeyUp.
            if (popupLayout2.getVisibility() == View.VISIBLE) {
                Button btn = findViewById(R.id.popupLayout2_btn1);
                btn.requestFocus();
                btn.performClick();
            }
            return false;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Shows popupLayout1 with an optional spinner. The listeners are replaced on each call, so
     * only the latest callback runs. btnOk calls onActionFailure(null), and btnConfirm hides the
     * popup and passes the selected item's name to onActionSuccess. With a null spinAdapter, the
     * confirm click throws inside the try, the popup hides, and no callback runs.
     */
    private void confirmation(String msg, int color, boolean isBtnOkShow, ActionListenerCallback callback, SpinAdapter spinAdapter) {
        Log.d(getString(R.string.tag), "confirmation() " + msg);

        final RelativeLayout layout = popupLayout1;

        final TextView lbl_msg = findViewById(R.id.popupLayout1_txt);
        final Button btnOk = findViewById(R.id.popupLayout1_btn1);
        final Button btnConfirm = findViewById(R.id.popupLayout1_btn2);
        final Spinner ddl_options = findViewById(R.id.ddl_options);

        ddl_options.setVisibility(spinAdapter == null ? View.GONE : View.VISIBLE);
        if (spinAdapter != null) {
            ddl_options.setAdapter(spinAdapter);
        }

        lbl_msg.setText(msg);
        lbl_msg.setTextColor(color);

        // INVISIBLE keeps the button's space in the layout, so the other button does not move.
        btnOk.setVisibility(isBtnOkShow ? View.VISIBLE : View.INVISIBLE);

        layout.setVisibility(View.VISIBLE);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    layout.setVisibility(View.GONE);
                    callback.onActionFailure(null);
                } catch (Exception e) {
                }
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    layout.setVisibility(View.GONE);
                    callback.onActionSuccess(spinAdapter.getItem(ddl_options.getSelectedItemPosition()).getName());
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Shows popupLayout2 as a plain green OK popup with the leader box hidden. The button, which
     * ENT also clicks via onKeyUp, hides the popup and calls onActionSuccess("").
     */
    private void alertOk(String msg, ActionListenerCallback callback) {
        default_view.requestFocus();

        final RelativeLayout layout = popupLayout2;

        final TextView lbl_msg = findViewById(R.id.popupLayout2_txt);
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
            public void onClick(View view) {
                try {
                    layout.setVisibility(View.GONE);
                    callback.onActionSuccess("");
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Uses the unlock level setting named by R.string.LEVEL_PERMIT_UNLOCK_SCREEN, red text, a red
     * button with white text, and the prefix "NG".
     */
    private void alertError(String msg, ActionListenerCallback callback, Boolean isLockScreen) {
        alertError(msg, callback, isLockScreen, R.string.LEVEL_PERMIT_UNLOCK_SCREEN, R.color.red, R.color.red, R.color.white, "NG");
    }

    /**
     * Shows popupLayout2 as an error. An unlocked alert closes on its button or ENT. A locked
     * alert shows the leader box, and its button checks the scanned leader, so the screen unlocks
     * only for a known user whose level is listed in the level_permit setting.
     */
    private void alertError(String msg, ActionListenerCallback callback, Boolean isLockScreen, int level_permit, int txt_color, int btn_bg_color, int btn_txt_color, String btn_prefix) {
        default_view.requestFocus();

        final RelativeLayout layout = popupLayout2;

        final TextView lbl_msg = findViewById(R.id.popupLayout2_txt);
        final Button btn = findViewById(R.id.popupLayout2_btn1);
        final EditText txt_leader_password = findViewById(R.id.txt_leader_password);

        txt_leader_password.setEnabled(false);

        // A lock shows and empties the leader box, and plays the siren media only for the "NG"
        // prefix. Without a lock, the box is hidden and Utils.playTones plays an alert tone
        // instead.
        if (isLockScreen) {
            txt_leader_password.setVisibility(View.VISIBLE);
            txt_leader_password.setText("");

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
        // The label tells the user how to close the popup: "NG [scan]" when locked and "NG [ENT]"
        // otherwise.
        btn.setText(new StringBuilder().append(btn_prefix).append(" [").append(isLockScreen ? "scan" : "ENT").append("]").toString());

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (!isLockScreen) {
                        layout.setVisibility(View.GONE);
                        callback.onActionSuccess("");
                    } else {
                        // A missing level setting fails with the E111 id as the message, and the
                        // popup stays up.
                        if (!Settings.getMgmtList().containsKey(getString(level_permit))) {
                            callback.onActionFailure(new Exception(String.valueOf(ErrorCode.E111.getId())));
                            return;
                        }

                        // The setting lists the permitted user levels, split by the delimiter from
                        // R.string.DELIMITER_SETTINGS.
                        List<String> levelTokens = Arrays.asList(Settings.getMgmtList().get(getString(level_permit)).split(getString(R.string.DELIMITER_SETTINGS)));

                        EditText txt_leader_password = findViewById(R.id.txt_leader_password);
                        txt_leader_password.setEnabled(false);

                        // The scanned text must be a key of MainActivity's user map; otherwise the
                        // E112 id is reported and the lock stays.
                        if (!MainActivity.instance.userHashMap.containsKey(txt_leader_password.getText().toString())) {
                            callback.onActionFailure(new Exception(String.valueOf(ErrorCode.E112.getId())));
                            return;
                        }

                        User user = MainActivity.instance.userHashMap.get(txt_leader_password.getText().toString());
                        // A listed level clears screen_locked, hides the popup and passes the
                        // scanned id to onActionSuccess. Any other level reports E122 and leaves
                        // the screen locked for another scan.
                        if (levelTokens.contains(user.getLevel())) {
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
        // The id set by the latest reset.
        return job_id;
    }

    @Override
    public String getStage() {
        // Always the INNER_PACKING stage name.
        return stage.toString();
    }

    /* ***************************************************************
     * overridden methods
     */
    // the back key is disabled on this screen
    @Override
    public void onBackPressed() {
        return;
    }

}

/*
 * Runs the outer-packing scan screen: processData walks scan_step through a PC No, a module code,
 * a PC No re-scan, a case mark check and then repeated contents labels, reporting each accepted
 * step through WsClient. Server replies come back through onMessage, which loads the schedule list
 * into j_schedules and mapItems, moves the step on, and adds each matched label to the
 * per-schedule counts, the table and the totals in the text fields. Rejected scans open a locking
 * alert on popupLayout2; while it is locked, every scan is checked as a user ID against a Settings
 * permission key. reset() clears the job and needs the views bound first.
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
 * processData, onMessage, onFinished, getJobId and getStage override members of the supertypes.
 * default_view is not declared in this class, so it comes from a supertype.
 */
public class OuterActivity extends Scanner implements CallbackListener, MessageListener, CkdInterface {

    private Button btn_main_menu;
    private Button btn_clear;
    private Button btn_pending;
    private Button btn_ng;
    private TableLayout tbl_contents_label_scan;

    private EditText txt_pc_no;
    private EditText txt_module_code;
    private EditText txt_case_no;
    private EditText txt_packing_ttl_qty;
    private EditText txt_packing_ttl_qty_packed;
    private EditText txt_ttl_qty;
    private EditText txt_ttl_qty_packed;
    private EditText txt_ttl_seq;
    private EditText txt_ttl_seq_packed;
    private TextView lbl_tablet_no;
    /**
     * popupLayout1 hosts the reason confirmation built by confirmation(), and popupLayout2 hosts
     * the alerts from alertOk and alertError; onKeyUp checks their visibility to decide what the P
     * and ENT keys press.
     */
    private RelativeLayout popupLayout1;
    private RelativeLayout popupLayout2;
    private ScrollView scr_contents;

    /**
     * Reason lists for the Pending and NG buttons. Each is built on its first successful press
     * from MainActivity.pendingMasterJsonArray and reused on later presses; null means it has not
     * been built yet.
     */
    private SpinAdapter pendingSpinAdapter = null;
    private SpinAdapter ngSpinAdapter = null;
    private JSONObject j_ext;
    /**
     * Schedule list from the last step-1 success reply. It is null until that reply and after
     * reset(), and while it is null a contents label scan fails with E113.
     */
    private JSONArray j_schedules;
    /**
     * Schedule the server matched to the last accepted contents label, read from the step-3
     * success reply.
     */
    private JSONObject matched_schedule;

    /**
     * Schedules keyed by id, filled from the step-1 reply and updated for each matched label. The
     * table rows and the Pending/NG uncompleted lists are built from it; the table sorts its rows
     * itself, so insertion order does not decide row order.
     */
    private Map<String, JSONObject> mapItems = new LinkedHashMap<>();
    /**
     * Random 32-character hex id from StringConvert.randomHex, regenerated by every reset() and
     * returned by getJobId.
     */
    private String job_id;
    /**
     * Values read from the PC No and module code scans (steps 0 and 1). Later steps compare
     * against them, and the step-1 request and DATA_REDRAW_REQUEST resend them. reset() clears
     * only pc_no; step 1 overwrites the others.
     */
    private String pc_no;
    private String control_no;
    private String module_code;
    private String first_3_mtoc;
    private String s_case_no;
    private int case_no;
    /**
     * 0 expects a PC No, 1 a module code, 2 the PC No again, 3 the case mark and 4 contents
     * labels, with 5 folded into 4. Step 1 does not advance the value itself; the step-1 success
     * reply raises it to 2.
     */
    private int scan_step = 0;
    /**
     * Set when a step-1 or step-3 request goes out and cleared by any incoming message. Scans are
     * refused in the meantime only when the HT_WAIT_SERVER_RESPONSE setting is "1".
     */
    private boolean waiting_ws_response = false;
    /**
     * True while a locking alert is open. processData then feeds every scan into the ID field and
     * presses the popup button instead of treating the scan as data. Several call sites set it
     * inside the alertError argument, as in screen_locked = true, which both assigns the field and
     * passes the value.
     */
    private boolean screen_locked = false;
    private int outer_act_qty = 0;
    /**
     * Returned by getStage and never changed.
     */
    private ProductionSchedule.STAGE stage = ProductionSchedule.STAGE.OUTER_PACKING;
    /**
     * Set to 1 when an E120 alert for a failed label is unlocked. The next contents label puts it
     * into its request map and sets it back to 0, so it applies to one scan only.
     */
    private int prevent_duplicate_check = 0;
    /**
     * Contents label scans sent to the server and waiting for a step-3 success reply, keyed by a
     * string built from label fields. The reply rebuilds the same key from the matched schedule to
     * find its scan, and removes the entry once it has been handled.
     */
    Map<String, Object> keymap_label_scan = new LinkedHashMap<>();

    /**
     * Redraws with no target row, which scrolls to the last row drawn.
     */
    private void redrawContentsLabelScanList() {
        redrawContentsLabelScanList(null);
    }

    /**
     * Rebuilds the table from mapItems in sorted order, one row of three cells per schedule: the
     * label, the part number and the packed/planned count. When scroll_to_schedule_id is given,
     * the row whose id matches it (ignoring case) becomes the scroll target; otherwise the last
     * row does. A JSON error stops the rebuild part way through and is only logged.
     */
    private void redrawContentsLabelScanList(String scroll_to_schedule_id) {
        Log.d(getString(R.string.tag), "redrawContentsLabelScanList() called");
        final Context context = getApplicationContext();
        TableRow.LayoutParams layoutParams;
        TextView tvSeq_No;
        TextView tvPart_No;
        TextView tvPacking_in_case;
        int i = 0;
        int color;
        TableRow scroll_to_row = null;
        try {
            tbl_contents_label_scan.removeAllViews();
            // PPP schedules sort by item_no and the others by case_packing_seq; the branch is
            // chosen from o1's model_no alone. A missing field makes the comparison return 0.
            Comparator<JSONObject> seqComparator = (o1, o2) -> {
                int seq1, seq2;
                try {
                    if (o1.getString("model_no").equalsIgnoreCase("PPP")) {
                        return o1.getInt("item_no") - o2.getInt("item_no");
                    }
                    seq1 = o1.getInt("case_packing_seq");
                    seq2 = o2.getInt("case_packing_seq");
                } catch (Exception ex) {
                    return 0;
                }

                return seq1 - seq2;
            };

            int colorYellow = Color.YELLOW;
            int colorGreen = Color.GREEN;
            int colorRed = Color.RED;
            int colorBlack = Color.BLACK;
            int colorWhite = Color.WHITE;
            int colorListItem;
            int textColor;
            String label;
            String qty_in_case;
            // A TreeSet keeps one element per comparator-equal key. Two schedules with the same
            // sequence number, or any pair whose comparison returns 0 from the catch, therefore
            // end up as a single row.
            SortedSet<JSONObject> sorted_schedules = new TreeSet<>(seqComparator);
            sorted_schedules.addAll(mapItems.values());
            for (JSONObject schedule : sorted_schedules) {
                i++;
                // Alternating stripe: i starts at 1, so odd rows get alpha 16 and even rows alpha
                // 48 over the same gray.
                color = Color.argb(
                        i % 2 == 0 ? 48 : 16,
                        170, 170, 170);

                colorListItem = color;
                textColor = colorBlack;
                // PPP schedules show packing_no in the first cell; the others show
                // case_packing_seq.
                label = schedule.getString(
                        schedule.getString("model_no").equalsIgnoreCase("PPP") ? "packing_no" : "case_packing_seq"
                );

                String part_no = schedule.getString("part_no");
                int outer_act_packing_in_case = schedule.getInt("outer_act_packing_in_case");
                // For example, 3 packed of 5 planned gives "3/5".
                qty_in_case = String.format("%d/%d",
                        outer_act_packing_in_case,
                        schedule.getInt("packing_qty_in_case")
                );

                // The count cell turns green once the packed count reaches the plan and yellow
                // when it is only partly packed; otherwise it keeps the stripe. For example, 5/5
                // is green, 2/5 is yellow and 0/5 stays striped.
                if (outer_act_packing_in_case >= schedule.getInt("packing_qty_in_case")) {
                    color = colorGreen;
                } else if (schedule.getInt("outer_act_packing_in_case") > 0) {
                    color = colorYellow;
                }

                // A canceled schedule overrides all of that: red row, white text, and "C/P" in
                // place of the count.
                if (schedule.getString("status").equalsIgnoreCase(ProductionSchedule.STATUS.CANCELED.toString())) {
                    color = colorRed;
                    colorListItem = colorRed;
                    textColor = colorWhite;
                    qty_in_case = "C/P";
                }

                TableRow tableRow = new TableRow(context);
                // The row and its cells share one LayoutParams with 1-pixel margins; the widths
                // and heights set below are raw pixel values.
                layoutParams = new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(1, 1, 1, 1);
                tableRow.setLayoutParams(layoutParams);

                tvSeq_No = new TextView(context);
                tvSeq_No.setText(label);
                tvSeq_No.setWidth(45);
                tvSeq_No.setHeight(30);
                tvSeq_No.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                tvSeq_No.setBackgroundColor(colorListItem);
                tvSeq_No.setTextColor(textColor);
                tvSeq_No.setPadding(1, 5, 0, 0);
                tvSeq_No.setLayoutParams(layoutParams);
                tableRow.addView(tvSeq_No);

                tvPart_No = new TextView(context);
                tvPart_No.setText(part_no);
                tvPart_No.setHeight(30);
                tvPart_No.setBackgroundColor(colorListItem);
                tvPart_No.setTextColor(textColor);
                tvPart_No.setPadding(1, 5, 0, 0);
                tvPart_No.setLayoutParams(layoutParams);
                tableRow.addView(tvPart_No);

                tvPacking_in_case = new TextView(context);
                tvPacking_in_case.setText(qty_in_case);
                tvPacking_in_case.setWidth(60);
                tvPacking_in_case.setHeight(30);
                tvPacking_in_case.setBackgroundColor(color);
                tvPacking_in_case.setTextColor(textColor);
                tvPacking_in_case.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                tvPacking_in_case.setPadding(1, 5, 0, 0);
                tvPacking_in_case.setLayoutParams(layoutParams);
                tableRow.addView(tvPacking_in_case);

                tbl_contents_label_scan.addView(tableRow);

                // With no target, every row overwrites scroll_to_row, so the last one remains.
                // With a target, only the matching row is kept.
                if (scroll_to_schedule_id == null) {
                    scroll_to_row = tableRow;
                } else if (schedule.getString("id").equalsIgnoreCase(scroll_to_schedule_id)) {
                    scroll_to_row = tableRow;
                }
            }

            if (scroll_to_row != null) {
                // The scroll is posted to the ScrollView's queue rather than run at once, so it
                // runs after this rebuild has returned.
                scr_contents.post(new ScrollToTrick(scr_contents, scroll_to_row));
            }

        } catch (Exception e) {
            Log.e(getString(R.string.tag), e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Handles one decoded scan. It first drops the scan while a server reply is awaited (when
     * configured), and routes it to the unlock check while the screen is locked; otherwise it
     * dispatches on scan_step. Each rejected scan is reported with a *_FAILED event and shown as a
     * locking alert, whose unlock failure is reported as HT_UNLOCK_SCREEN_FAILED. Any exception
     * falls through to the final catch.
     */
    @Override
    public void processData(String data, DecodeResult.Result result, String codeType) {
        // A scan is refused while waiting only when the HT_WAIT_SERVER_RESPONSE management setting
        // equals "1". The alert's callbacks do nothing, and the scan is dropped.
        if (this.waiting_ws_response && Settings.getMgmtList().get("HT_WAIT_SERVER_RESPONSE").equals("1")) {
            alertOk("Please waiting for server response.", new ActionListenerCallback() {
                @Override
                public void onActionSuccess(String msg) {
                }

                @Override
                public void onActionFailure(Throwable throwable) {
                }
            });
            return;
        }

        if (screen_locked) {
            // The scan is treated as an ID. It is written into the disabled ID field and the popup
            // button is pressed, which runs the unlock check installed by the last alertError
            // call.
            final EditText txt_leader_password = OuterActivity.this.findViewById(R.id.txt_leader_password);
            txt_leader_password.setEnabled(false);
            txt_leader_password.setText(data);
            final Button btn = OuterActivity.this.findViewById(R.id.popupLayout2_btn1);
            btn.performClick();
            return;
        }

        String[] module_tokens;
        String _module_code;
        String _control_no;
        String _first_3_mtoc;
        String _s_case_no;
        int _case_no;

        try {
            Log.d(getString(R.string.tag), String.format("data read[%d bytes]: %s", data.length(), data));

            // step 5 is handled like step 4
            if (scan_step == 5) {
                scan_step = 4;
            }

            switch (scan_step) {
                case 0:
                    // Step 0 accepts only a 12-character PC No. Anything else is reported under
                    // the step-1 failed event and locks the screen with E110.
                    if (data.length() != 12) {
                        WsClient.sendWsEventLog(OuterActivity.this, new HashMap<String, Object>() {{
                            put("event_det", data);
                            put("error_code", ErrorCode.E110.getId());
                            put("error_det", ErrorCode.E110.getDet());
                        }}, WsProtocol.EVENT.HT_OUTER_PACKING_SCAN_STEP1_FAILED, ProductionSchedule.STATUS.WORKING);

                        screen_locked = true;
                        alertError(ErrorCode.E110.toString(), new ActionListenerCallback() {
                            @Override
                            public void onActionSuccess(String msg) throws Exception {
                            }

                            @Override
                            public void onActionFailure(Throwable throwable) {
                                // alertError reports a failed unlock as an Exception whose message
                                // is the ErrorCode id, so the id is parsed back into an ErrorCode
                                // here. The same pattern repeats in every locking alert below.
                                final ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(throwable.getMessage()));
                                Toast.makeText(OuterActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();

                                try {
                                    WsClient.sendWsEventLog(OuterActivity.this, new HashMap<String, Object>() {{
                                        put("event_det", WsProtocol.EVENT.HT_OUTER_PACKING_SCAN_STEP1_FAILED);
                                        put("error_code", errorCode.getId());
                                        put("error_det", errorCode.getDet());
                                    }}, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);
                                } catch (Exception ex) {
                                    Log.e(getString(R.string.tag), ex.getMessage());
                                }
                            }
                        }, true);
                        return;
                    }

                    // The PC No is stored trimmed, and step 2 compares the re-scan against it.
                    pc_no = data.trim();
                    txt_pc_no.setText(pc_no);
                    scan_step++;
                    break;
                case 1:
                    // Step 1 needs StringUtil.doScanner to return exactly two tokens for this
                    // pattern: eight or more word characters, whitespace, then five or more word
                    // characters or dashes. The second token is the case number.
                    module_tokens = StringUtil.doScanner(data, "([\\d\\w]{8,})\\s+([\\w\\d\\-]{5,})");
                    if (module_tokens.length != 2) {
                        WsClient.sendWsEventLog(OuterActivity.this, new HashMap<String, Object>() {{
                            put("event_det", data);
                            put("error_code", ErrorCode.E110.getId());
                            put("error_det", ErrorCode.E110.getDet());
                        }}, WsProtocol.EVENT.HT_OUTER_PACKING_SCAN_STEP1_FAILED, ProductionSchedule.STATUS.NG);

                        screen_locked = true;
                        alertError(ErrorCode.E110.toString(), new ActionListenerCallback() {
                            @Override
                            public void onActionSuccess(String msg) throws Exception {
                            }

                            @Override
                            public void onActionFailure(Throwable throwable) {
                                final ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(throwable.getMessage()));
                                Toast.makeText(OuterActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();

                                try {
                                    WsClient.sendWsEventLog(OuterActivity.this, new HashMap<String, Object>() {{
                                        put("event_det", WsProtocol.EVENT.HT_OUTER_PACKING_SCAN_STEP1_FAILED);
                                        put("error_code", errorCode.getId());
                                        put("error_det", errorCode.getDet());
                                    }}, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);
                                } catch (Exception ex) {
                                    Log.e(getString(R.string.tag), ex.getMessage());
                                }
                            }
                        }, true);
                        return;
                    }

                    // The control number is the first four characters of the trimmed code and the
                    // MTOC part is characters 5 to 7; character 4 is skipped.
                    module_code = data.trim();
                    control_no = module_code.substring(0, 4);
                    first_3_mtoc = module_code.substring(5, 8);
                    s_case_no = module_tokens[1];
                    // Leading spaces and zeros are stripped, but never the last character, so
                    // "00012" gives 12 and "000" gives 0. A token containing letters throws
                    // NumberFormatException, which lands in the final catch.
                    case_no = Integer.parseInt(s_case_no.replaceFirst("^[\\s0]+(?!$)", ""));

                    // The module field shows only the control number.
                    txt_module_code.setText(control_no);
                    txt_case_no.setText(String.valueOf(case_no));

                    try {
                        // The step stays at 1 and moves to 2 only when the step-1 success reply
                        // arrives in onMessage. A second module scan before then sends the request
                        // again.
                        this.waiting_ws_response = true;
                        WsClient.sendWsEventLog(this, new HashMap<String, Object>() {{
                            put("pc_no", pc_no);
                            put("control_no", control_no);
                            put("mtoc", first_3_mtoc);
                            put("case_no", String.valueOf(case_no));
                        }}, WsProtocol.EVENT.HT_OUTER_PACKING_SCAN_STEP1, ProductionSchedule.STATUS.WORKING);
                    } catch (Exception ex) {
                        Log.e(getString(R.string.tag), ex.getMessage());
                        ex.printStackTrace();
                    }
                    break;
                case 2:
                    // Step 2 repeats the 12-character check of step 0, reported under the step-2
                    // failed event.
                    if (data.length() != 12) {
                        WsClient.sendWsEventLog(OuterActivity.this, new HashMap<String, Object>() {{
                            put("event_det", data);
                            put("error_code", ErrorCode.E110.getId());
                            put("error_det", ErrorCode.E110.getDet());
                        }}, WsProtocol.EVENT.HT_OUTER_PACKING_SCAN_STEP2_FAILED, ProductionSchedule.STATUS.NG);

                        screen_locked = true;
                        alertError(ErrorCode.E110.toString(), new ActionListenerCallback() {
                            @Override
                            public void onActionSuccess(String msg) throws Exception {
                            }

                            @Override
                            public void onActionFailure(Throwable throwable) {
                                final ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(throwable.getMessage()));
                                Toast.makeText(OuterActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();

                                try {
                                    WsClient.sendWsEventLog(OuterActivity.this, new HashMap<String, Object>() {{
                                        put("event_det", WsProtocol.EVENT.HT_OUTER_PACKING_SCAN_STEP2_FAILED);
                                        put("error_code", errorCode.getId());
                                        put("error_det", errorCode.getDet());
                                    }}, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);
                                } catch (Exception ex) {
                                    Log.e(getString(R.string.tag), ex.getMessage());
                                }
                            }
                        }, true);
                        return;
                    }

                    // The second PC No is trimmed and compared, ignoring case, with the trimmed
                    // first scan.
                    if (!pc_no.equalsIgnoreCase(data.trim())) {
                        WsClient.sendWsEventLog(OuterActivity.this, new HashMap<String, Object>() {{
                            put("event_det", data);
                            put("error_code", ErrorCode.E117.getId());
                            put("error_det", ErrorCode.E117.getDet());
                        }}, WsProtocol.EVENT.HT_OUTER_PACKING_SCAN_STEP2_FAILED, ProductionSchedule.STATUS.NG);

                        screen_locked = true;
                        alertError(ErrorCode.E117.toString(), new ActionListenerCallback() {
                            @Override
                            public void onActionSuccess(String msg) throws Exception {
                            }

                            @Override
                            public void onActionFailure(Throwable throwable) {
                                final ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(throwable.getMessage()));
                                Toast.makeText(OuterActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();

                                try {
                                    WsClient.sendWsEventLog(OuterActivity.this, new HashMap<String, Object>() {{
                                        put("event_det", WsProtocol.EVENT.HT_OUTER_PACKING_SCAN_STEP2_FAILED);
                                        put("error_code", errorCode.getId());
                                        put("error_det", errorCode.getDet());
                                    }}, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);
                                } catch (Exception ex) {
                                    Log.e(getString(R.string.tag), ex.getMessage());
                                }
                            }
                        }, true);
                        return;
                    }

                    // A matching re-scan only advances to step 3; nothing is sent to the server.
                    Toast.makeText(this, "PC No matched.", Toast.LENGTH_LONG).show();
                    scan_step++;
                    break;
                case 3:
                    Log.d(getString(R.string.tag), "data read len => " + data.length());
                    // && binds tighter than ||. The scan is therefore rejected when it is not
                    // exactly 17 characters, or when the trimmed text contains a space and the raw
                    // text has no "PPP".
                    if (data.length() != 17 || data.trim().contains(" ") && !data.contains("PPP")) {
                        WsClient.sendWsEventLog(OuterActivity.this, new HashMap<String, Object>() {{
                            put("event_det", data);
                            put("error_code", ErrorCode.E110.getId());
                            put("error_det", ErrorCode.E110.getDet());
                        }}, WsProtocol.EVENT.HT_OUTER_PACKING_SCAN_STEP2_FAILED, ProductionSchedule.STATUS.NG);

                        screen_locked = true;
                        alertError(ErrorCode.E110.toString(), new ActionListenerCallback() {
                            @Override
                            public void onActionSuccess(String msg) throws Exception {
                            }

                            @Override
                            public void onActionFailure(Throwable throwable) {
                                final ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(throwable.getMessage()));
                                Toast.makeText(OuterActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();

                                try {
                                    WsClient.sendWsEventLog(OuterActivity.this, new HashMap<String, Object>() {{
                                        put("event_det", WsProtocol.EVENT.HT_OUTER_PACKING_SCAN_STEP2_FAILED);
                                        put("error_code", errorCode.getId());
                                        put("error_det", errorCode.getDet());
                                    }}, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);
                                } catch (Exception ex) {
                                    Log.e(getString(R.string.tag), ex.getMessage());
                                }
                            }
                        }, true);
                        return;
                    }

                    // This uses the same layout as the step-1 module code: characters 0–3 are the
                    // control number, 5–7 the MTOC part, and by default everything from character
                    // 8 is the case number.
                    _module_code = data.trim();
                    _control_no = _module_code.substring(0, 4);
                    _first_3_mtoc = _module_code.substring(5, 8);
                    _s_case_no = _module_code.substring(8);

                    Log.d(getString(R.string.tag), "read _first_3_mtoc => " + _first_3_mtoc);
                    // When the MTOC part is "PPP", the case number is instead the second token of
                    // a split on single spaces.
                    if (_first_3_mtoc.equals("PPP")) {
                        _s_case_no = _module_code.split(" ")[1];
                    }

                    _case_no = Integer.parseInt(_s_case_no.replaceFirst("^[\\s0]+(?!$)", ""));

                    Log.d(getString(R.string.tag), "compare Case mark.");
                    Log.d(getString(R.string.tag), _control_no + "<=>" + control_no);
                    Log.d(getString(R.string.tag), _first_3_mtoc + "<=>" + first_3_mtoc);
                    Log.d(getString(R.string.tag), _case_no + "<=>" + case_no);

                    // All three parts must match the step-1 values. The control number and MTOC
                    // are compared ignoring case, and the case number as an integer, so "012" and
                    // "12" agree.
                    if (_control_no.equalsIgnoreCase(control_no) &&
                            _first_3_mtoc.equalsIgnoreCase(first_3_mtoc) &&
                            _case_no == case_no) {
                        Toast.makeText(this, "Module code matched.", Toast.LENGTH_LONG).show();
                        WsClient.sendWsEventLog(this, null, WsProtocol.EVENT.HT_OUTER_PACKING_SCAN_STEP2_SUCCESS, ProductionSchedule.STATUS.WORKING);
                        // A green case field marks the case mark as confirmed; reset() sets it
                        // back to silver.
                        txt_case_no.setBackgroundColor(getColor(R.color.green));
                        scan_step++;
                    } else {
                        WsClient.sendWsEventLog(OuterActivity.this, new HashMap<String, Object>() {{
                            put("event_det", data);
                            put("error_code", ErrorCode.E117.getId());
                            put("error_det", ErrorCode.E117.getDet());
                        }}, WsProtocol.EVENT.HT_OUTER_PACKING_SCAN_STEP2_FAILED, ProductionSchedule.STATUS.NG);

                        screen_locked = true;
                        alertError(ErrorCode.E117.toString(), new ActionListenerCallback() {
                            @Override
                            public void onActionSuccess(String msg) throws Exception {
                            }

                            @Override
                            public void onActionFailure(Throwable throwable) {
                                final ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(throwable.getMessage()));
                                Toast.makeText(OuterActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();

                                try {
                                    WsClient.sendWsEventLog(OuterActivity.this, new HashMap<String, Object>() {{
                                        put("event_det", WsProtocol.EVENT.HT_OUTER_PACKING_SCAN_STEP2_FAILED);
                                        put("error_code", errorCode.getId());
                                        put("error_det", errorCode.getDet());
                                    }}, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);
                                } catch (Exception ex) {
                                    Log.e(getString(R.string.tag), ex.getMessage());
                                }
                            }
                        }, true);
                        return;
                    }
                    break;
                case 4:
                    // A contents label is accepted only if it has at least 216 characters.
                    if (data.length() < 216) {
                        // 216 is the end of the serial number range read by extractContentsLabel,
                        // so every fixed-width field lies inside any label that passes this check.
                        WsClient.sendWsEventLog(OuterActivity.this, new HashMap<String, Object>() {{
                            put("event_det", data);
                            put("error_code", ErrorCode.E110.getId());
                            put("error_det", ErrorCode.E110.getDet());
                        }}, WsProtocol.EVENT.HT_OUTER_PACKING_SCAN_STEP3_FAILED, ProductionSchedule.STATUS.NG);

                        screen_locked = true;
                        alertError(ErrorCode.E110.toString(), new ActionListenerCallback() {
                            @Override
                            public void onActionSuccess(String msg) throws Exception {
                            }

                            @Override
                            public void onActionFailure(Throwable throwable) {
                                final ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(throwable.getMessage()));
                                Toast.makeText(OuterActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();

                                try {
                                    WsClient.sendWsEventLog(OuterActivity.this, new HashMap<String, Object>() {{
                                        put("event_det", WsProtocol.EVENT.HT_OUTER_PACKING_SCAN_STEP3_FAILED);
                                        put("error_code", errorCode.getId());
                                        put("error_det", errorCode.getDet());
                                    }}, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);
                                } catch (Exception ex) {
                                    Log.e(getString(R.string.tag), ex.getMessage());
                                }
                            }
                        }, true);
                        return;
                    }

                    // Without a schedule list from the step-1 reply there is nothing to match the
                    // label against, so the scan fails with E113.
                    if (j_schedules == null) {
                        WsClient.sendWsEventLog(OuterActivity.this, new HashMap<String, Object>() {{
                            put("event_det", data);
                            put("error_code", ErrorCode.E113.getId());
                            put("error_det", ErrorCode.E113.getDet());
                        }}, WsProtocol.EVENT.HT_OUTER_PACKING_SCAN_STEP3_FAILED, ProductionSchedule.STATUS.NG);

                        screen_locked = true;
                        alertError(ErrorCode.E113.toString(), new ActionListenerCallback() {
                            @Override
                            public void onActionSuccess(String msg) throws Exception {
                            }

                            @Override
                            public void onActionFailure(Throwable throwable) {
                                final ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(throwable.getMessage()));
                                Toast.makeText(OuterActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();

                                try {
                                    WsClient.sendWsEventLog(OuterActivity.this, new HashMap<String, Object>() {{
                                        put("event_det", WsProtocol.EVENT.HT_OUTER_PACKING_SCAN_STEP3_FAILED);
                                        put("error_code", errorCode.getId());
                                        put("error_det", errorCode.getDet());
                                    }}, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);
                                } catch (Exception ex) {
                                    Log.e(getString(R.string.tag), ex.getMessage());
                                }
                            }
                        }, true);
                        return;
                    }

                    // extractContentsLabel cuts fixed-width fields out of the label text.
                    HashMap<String, Object> map = extractContentsLabel(data);
                    Log.d(getString(R.string.tag), "compare Case mark.");
                    Log.d(getString(R.string.tag), "Control no : " + map.get("control_no") + "<=>" + control_no);
                    Log.d(getString(R.string.tag), "PC no : " + map.get("pc_no") + "<=>" + pc_no);
                    Log.d(getString(R.string.tag), "Case no : " + map.get("case_no") + "<=>" + String.valueOf(case_no));

                    // The label's control number only has to start with the 4-character control
                    // number from step 1. The PC No and case number must be equal ignoring case;
                    // the label's case number has had its leading zeros removed, so "00012"
                    // matches case 12.
                    if (!map.get("control_no").toString().startsWith(control_no) ||
                            !map.get("pc_no").toString().equalsIgnoreCase(pc_no) ||
                            !map.get("case_no").toString().equalsIgnoreCase(String.valueOf(case_no))) {
                        WsClient.sendWsEventLog(OuterActivity.this, new HashMap<String, Object>() {{
                            put("event_det", data);
                            put("error_code", ErrorCode.E117.getId());
                            put("error_det", ErrorCode.E117.getDet());
                        }}, WsProtocol.EVENT.HT_OUTER_PACKING_SCAN_STEP3_FAILED, ProductionSchedule.STATUS.NG);

                        screen_locked = true;
                        alertError(ErrorCode.E117.toString(), new ActionListenerCallback() {
                            @Override
                            public void onActionSuccess(String msg) throws Exception {
                            }

                            @Override
                            public void onActionFailure(Throwable throwable) {
                                final ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(throwable.getMessage()));
                                Toast.makeText(OuterActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();

                                try {
                                    WsClient.sendWsEventLog(OuterActivity.this, new HashMap<String, Object>() {{
                                        put("event_det", WsProtocol.EVENT.HT_OUTER_PACKING_SCAN_STEP3_FAILED);
                                        put("error_code", errorCode.getId());
                                        put("error_det", errorCode.getDet());
                                    }}, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);
                                } catch (Exception ex) {
                                    Log.e(getString(R.string.tag), ex.getMessage());
                                }
                            }
                        }, true);
                        return;
                    }

                    boolean isFound = false;
                    // First pass: the label is accepted only if some schedule has the same part
                    // number and part color, ignoring case; otherwise it fails with E123.
                    for (int i = 0; i < j_schedules.length(); i++) {
                        JSONObject j_schedule = j_schedules.getJSONObject(i);
                        if (j_schedule.getString("part_no").equalsIgnoreCase(map.get("part_no").toString()) &&
                                j_schedule.getString("part_color").equalsIgnoreCase(map.get("part_color").toString())) {
                            isFound = true;
                            break;
                        }
                    }

                    if (!isFound) {
                        WsClient.sendWsEventLog(OuterActivity.this, new HashMap<String, Object>() {{
                            put("event_det", data);
                            put("error_code", ErrorCode.E123.getId());
                            put("error_det", ErrorCode.E123.getDet());
                        }}, WsProtocol.EVENT.HT_OUTER_PACKING_SCAN_STEP3_FAILED, ProductionSchedule.STATUS.NG);

                        screen_locked = true;
                        alertError(ErrorCode.E123.toString(), new ActionListenerCallback() {
                            @Override
                            public void onActionSuccess(String msg) throws Exception {
                            }

                            @Override
                            public void onActionFailure(Throwable throwable) {
                                final ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(throwable.getMessage()));
                                Toast.makeText(OuterActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();

                                try {
                                    WsClient.sendWsEventLog(OuterActivity.this, new HashMap<String, Object>() {{
                                        put("event_det", WsProtocol.EVENT.HT_OUTER_PACKING_SCAN_STEP3_FAILED);
                                        put("error_code", errorCode.getId());
                                        put("error_det", errorCode.getDet());
                                    }}, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);
                                } catch (Exception ex) {
                                    Log.e(getString(R.string.tag), ex.getMessage());
                                }
                            }
                        }, true);
                        return;
                    } else {
                        boolean isCutpart = false;
                        // Second pass: a schedule with the same part and color, whose packing_no
                        // equals the label's sequence number and whose status is CANCELED, rejects
                        // the label with E124. The sequence number arrives with leading zeros
                        // stripped, so "007" compares as 7; an all-zero field becomes an empty
                        // string, and parseInt then throws into the final catch.
                        for (int i = 0; i < j_schedules.length(); i++) {
                            JSONObject j_schedule = j_schedules.getJSONObject(i);
                            Log.d(getString(R.string.tag), j_schedule.getString("part_no") + " <==> " + map.get("part_no").toString());
                            Log.d(getString(R.string.tag), j_schedule.getString("part_color") + " <==> " + map.get("part_color").toString());
                            Log.d(getString(R.string.tag), j_schedule.getString("packing_no") + " <==> " + map.get("seq_no").toString());
                            Log.d(getString(R.string.tag), j_schedule.getString("status") + " <==> " + ProductionSchedule.STATUS.CANCELED.toString());
                            if (j_schedule.getString("part_no").equalsIgnoreCase(map.get("part_no").toString()) &&
                                    j_schedule.getString("part_color").equalsIgnoreCase(map.get("part_color").toString()) &&
                                    j_schedule.getInt("packing_no") == Integer.parseInt(map.get("seq_no").toString()) &&
                                    j_schedule.getString("status").equalsIgnoreCase(ProductionSchedule.STATUS.CANCELED.toString())
                            ) {
                                isCutpart = true;
                                break;
                            }
                        }

                        if (isCutpart) {
                            WsClient.sendWsEventLog(OuterActivity.this, new HashMap<String, Object>() {{
                                put("event_det", data);
                                put("error_code", ErrorCode.E124.getId());
                                put("error_det", ErrorCode.E124.getDet());
                            }}, WsProtocol.EVENT.HT_OUTER_PACKING_SCAN_STEP3_FAILED, ProductionSchedule.STATUS.NG);

                            screen_locked = true;
                            alertError(ErrorCode.E124.toString(), new ActionListenerCallback() {
                                @Override
                                public void onActionSuccess(String msg) throws Exception {
                                }

                                @Override
                                public void onActionFailure(Throwable throwable) {
                                    final ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(throwable.getMessage()));
                                    Toast.makeText(OuterActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();

                                    try {
                                        WsClient.sendWsEventLog(OuterActivity.this, new HashMap<String, Object>() {{
                                            put("event_det", WsProtocol.EVENT.HT_OUTER_PACKING_SCAN_STEP3_FAILED);
                                            put("error_code", errorCode.getId());
                                            put("error_det", errorCode.getDet());
                                        }}, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);
                                    } catch (Exception ex) {
                                        Log.e(getString(R.string.tag), ex.getMessage());
                                    }
                                }
                            }, true);
                            return;
                        }
                    }

                    // The raw label is kept so the step-3 success handler can send it back as
                    // event_det.
                    map.put("payload", data);

                    // after an unlocked duplicated-scan error, skip the duplicate check once
                    if (prevent_duplicate_check == 1) {
                        Log.d(getString(R.string.tag), "Found previous duplicated error, temporary prevent duplicate check has been set.");
                        map.put("prevent_duplicate_check", prevent_duplicate_check);
                        prevent_duplicate_check = 0;
                    }

                    // The label fields go to the server as the step-3 request. The reply is
                    // handled in onMessage under HT_OUTER_PACKING_SCAN_STEP3_SUCCESS or _FAILED.
                    this.waiting_ws_response = true;
                    WsClient.sendWsEventLog(this, map, WsProtocol.EVENT.HT_OUTER_PACKING_SCAN_STEP3, ProductionSchedule.STATUS.WORKING);
                    // This key must equal the one rebuilt from the server's matched schedule. It
                    // joins the PC No and part number without dashes, the part color, the first
                    // four characters of the control number, the case number without leading
                    // zeros, the 5-character item number as scanned, and the serial number. For
                    // case 12 and item "00034" the middle reads "1200034", which the reply's
                    // %d%05d format also produces from 12 and 34.
                    final String Key = String.format("%s%s%s%s%s%s%s",
                            map.get("pc_no").toString().trim(),
                            map.get("part_no").toString().trim(),
                            map.get("part_color").toString().trim(),
                            map.get("control_no").toString().substring(0, 4),
                            map.get("case_no").toString().trim(),
                            map.get("item_no").toString().trim(),
                            map.get("serial_no").toString().trim()
                    );

                    // Scanning the same label again replaces the earlier entry, because it
                    // produces the same key.
                    this.keymap_label_scan.put(Key, map);
                    Log.d(getString(R.string.tag), "keymap_label_scan : " + Key);
                    Log.d(getString(R.string.tag), "keymap_label_scan Size : " + keymap_label_scan.size());

                    break;
                default:
                    break;
            }


        } catch (Exception ex) {
            // Any exception from the steps, such as a failed parse or a substring out of range,
            // lands here. The lock flag is cleared and an unlocked alert is shown; scan_step keeps
            // its value, so the same step can be scanned again.
            Log.e(getString(R.string.tag), "ERROR: " + ex.getMessage());
            screen_locked = false;
            alertError("Please try again!!", new ActionListenerCallback() {
                @Override
                public void onActionSuccess(String msg) throws Exception {

                }

                @Override
                public void onActionFailure(Throwable throwable) {

                }
            }, false);
        }
    }

    /**
     * Binds the views, registers this activity as the WebSocket message listener, resets the
     * state, asks the server to set the area and list the paired devices, and wires the four
     * buttons. The listener is set before the requests so that their replies can reach onMessage.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outer);

        // alertOk and alertError move focus to this view before showing the popup.
        default_view = findViewById(R.id.txt_tmp);

        WsClient.getInstance().setOnMessageListener(this);

        btn_main_menu = findViewById(R.id.btn_main_menu);
        btn_clear = findViewById(R.id.btn_clear);
        btn_pending = findViewById(R.id.btn_pending);
        btn_ng = findViewById(R.id.btn_ng);
        tbl_contents_label_scan = findViewById(R.id.tbl_contents_label_scan);

        txt_pc_no = findViewById(R.id.txt_pc_no);
        txt_module_code = findViewById(R.id.txt_module_code);
        txt_case_no = findViewById(R.id.txt_case_no);
        txt_packing_ttl_qty = findViewById(R.id.txt_packing_ttl_qty);
        txt_packing_ttl_qty_packed = findViewById(R.id.txt_packing_ttl_qty_packed);
        txt_ttl_qty = findViewById(R.id.txt_ttl_qty);
        txt_ttl_qty_packed = findViewById(R.id.txt_ttl_qty_packed);
        txt_ttl_seq = findViewById(R.id.txt_ttl_seq);
        txt_ttl_seq_packed = findViewById(R.id.txt_ttl_seq_packed);
        lbl_tablet_no = findViewById(R.id.lbl_tablet_no);
        popupLayout1 = findViewById(R.id.popupLayout1);
        popupLayout2 = findViewById(R.id.popupLayout2);
        scr_contents = findViewById(R.id.scr_contents);

        // reset() writes to the text fields and the table, so it must come after the findViewById
        // calls.
        reset();

        try {
            // Both requests carry the OUTER_PACKING area. A failure to send is only logged and the
            // screen still opens; the GET_PAIRED_DEVICE_ACK reply fills lbl_tablet_no.
            WsClient.sendWs(this, new HashMap<String, Object>() {{
                put("area", ProductionSchedule.AREA.OUTER_PACKING);
            }}, WsProtocol.COMMAND.SET_AREA_REQUEST);

            WsClient.sendWs(this, new HashMap<String, Object>() {{
                put("area", ProductionSchedule.AREA.OUTER_PACKING);
            }}, WsProtocol.COMMAND.GET_PAIRED_DEVICE_REQUEST);
        } catch (Exception ex) {
            Log.e(getString(R.string.tag), "ERROR: " + ex.getMessage());
        }

        btn_main_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish() is how this screen is left, because onBackPressed does nothing.
                finish();
            }
        });

        btn_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reset();
            }
        });

        btn_pending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pending needs the step-1 reply (scan_step 2 or more), because the uncompleted
                // list below is built from j_schedules. The assignment inside the call also clears
                // screen_locked.
                if (scan_step < 2) {
                    alertError("Please scan check sheet first.", new ActionListenerCallback() {
                        @Override
                        public void onActionSuccess(String msg) throws Exception {
                        }

                        @Override
                        public void onActionFailure(Throwable throwable) {
                        }
                    }, screen_locked = false);
                    return;
                }

                // The adapter is built once from entries whose sec is "pending". If the master
                // array is null or empty, the press ends silently and the next press tries again.
                if (pendingSpinAdapter == null) {
                    try {
                        JSONArray jArray = MainActivity.pendingMasterJsonArray;
                        if (jArray != null && jArray.length() != 0) {
                            List<PendingMaster> list = new ArrayList<>();
                            for (int i = 0; i < jArray.length(); i++) {
                                if (jArray.getJSONObject(i).getString("sec").equalsIgnoreCase("pending")) {
                                    String id = jArray.getJSONObject(i).getString("id");
                                    String name = jArray.getJSONObject(i).getString("mesg");
                                    list.add(new PendingMaster(id, name));
                                }
                            }

                            PendingMaster[] pendingMasters = list.toArray(new PendingMaster[0]);
                            Log.d(getString(R.string.tag), Arrays.deepToString(pendingMasters));
                            pendingSpinAdapter = new SpinAdapter(
                                    getApplicationContext(),
                                    R.layout.spinner_usr_list,
                                    pendingMasters
                            );
                        } else {
                            return;
                        }
                    } catch (Exception ex) {
                        Log.e(getString(R.string.tag), "ERROR: " + ex.getMessage());
                        alertError(ex.getMessage(), new ActionListenerCallback() {
                            @Override
                            public void onActionSuccess(String msg) throws Exception {
                            }

                            @Override
                            public void onActionFailure(Throwable throwable) {
                            }
                        }, screen_locked = false);
                    }
                }

                // An empty reason list, or one that could not be built, locks the screen with
                // E115 until an authorised ID is scanned.
                if (pendingSpinAdapter == null || pendingSpinAdapter.getCount() == 0) {
                    alertError(ErrorCode.E115.toString(), new ActionListenerCallback() {
                        @Override
                        public void onActionSuccess(String msg) throws Exception {
                        }

                        @Override
                        public void onActionFailure(Throwable throwable) {
                            final ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(throwable.getMessage()));
                            Toast.makeText(OuterActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();

                            try {
                                WsClient.sendWsEventLog(OuterActivity.this, new HashMap<String, Object>() {{
                                    put("event_det", WsProtocol.EVENT.HT_OUTER_PACKING_PENDING);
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

                // A schedule is listed unless it is CANCELED, or it is in mapItems with
                // outer_act_qty already at or above outer_plan_qty. For example, a schedule at 8
                // of 10 is listed and one at 10 of 10 is not.
                final JSONArray uncompleted_list = new JSONArray();
                try {
                    for (int i = 0; i < j_schedules.length(); i++) {
                        if (!j_schedules.getJSONObject(i).getString("status").equalsIgnoreCase(ProductionSchedule.STATUS.CANCELED.toString())) {
                            if (!mapItems.containsKey(j_schedules.getJSONObject(i).getString("id"))) {
                                uncompleted_list.put(j_schedules.getJSONObject(i));
                            } else {
                                JSONObject item = mapItems.get(j_schedules.getJSONObject(i).getString("id"));
                                if (item.getInt("outer_act_qty") < item.getInt("outer_plan_qty")) {
                                    uncompleted_list.put(j_schedules.getJSONObject(i));
                                }
                            }
                        }
                    }
                    // Confirming sends the chosen reason name and the list with PENDING status.
                    // The Ok button runs onActionFailure, which is empty here, so the popup just
                    // closes.
                    confirmation(
                            "Please select the reason for pending " + uncompleted_list.length() + " content(s).\n", getColor(R.color.red), true, new ActionListenerCallback() {
                                @Override
                                public void onActionSuccess(String msg) throws Exception {
                                    WsClient.sendWsEventLog(OuterActivity.this, new HashMap<String, Object>() {{
                                        put("event_det", msg);
                                        put("schedules", uncompleted_list);
                                    }}, WsProtocol.EVENT.HT_OUTER_PACKING_PENDING, ProductionSchedule.STATUS.PENDING);
                                }

                                @Override
                                public void onActionFailure(Throwable throwable) {
                                }
                            }, pendingSpinAdapter
                    );
                } catch (Exception ex) {
                    // A JSON error while building the list ends here with an unlocked alert
                    // showing the exception message.
                    Log.e(getString(R.string.tag), "ERROR: " + ex.getMessage());
                    alertError(ex.getMessage(), new ActionListenerCallback() {
                        @Override
                        public void onActionSuccess(String msg) throws Exception {
                        }

                        @Override
                        public void onActionFailure(Throwable throwable) {
                        }
                    }, screen_locked = false);
                }
            }
        });

        // This follows the same flow as Pending, but uses entries whose sec is "ng", locks with
        // E116 when no reason exists, and sends the NG event and status on confirm.
        btn_ng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                if (scan_step < 2) {
                    alertError("Please scan check sheet first.", new ActionListenerCallback() {
                        @Override
                        public void onActionSuccess(String msg) throws Exception {
                        }

                        @Override
                        public void onActionFailure(Throwable throwable) {
                        }
                    }, screen_locked = false);
                    return;
                }

                if (ngSpinAdapter == null) {
                    try {
                        JSONArray jArray = MainActivity.pendingMasterJsonArray;
                        if (jArray != null && jArray.length() != 0) {
                            List<PendingMaster> list = new ArrayList<>();
                            for (int i = 0; i < jArray.length(); i++) {
                                if (jArray.getJSONObject(i).getString("sec").equalsIgnoreCase("ng")) {
                                    String id = jArray.getJSONObject(i).getString("id");
                                    String name = jArray.getJSONObject(i).getString("mesg");
                                    list.add(new PendingMaster(id, name));
                                }
                            }

                            PendingMaster[] ngMasters = list.toArray(new PendingMaster[0]);
                            Log.d(getString(R.string.tag), Arrays.deepToString(ngMasters));
                            ngSpinAdapter = new SpinAdapter(
                                    getApplicationContext(),
                                    R.layout.spinner_usr_list,
                                    ngMasters
                            );
                        } else {
                            return;
                        }
                    } catch (Exception ex) {
                        Log.e(getString(R.string.tag), "ERROR: " + ex.getMessage());
                        alertError(ex.getMessage(), new ActionListenerCallback() {
                            @Override
                            public void onActionSuccess(String msg) throws Exception {
                            }

                            @Override
                            public void onActionFailure(Throwable throwable) {
                            }
                        }, screen_locked = false);
                    }
                }

                // An empty NG reason list, or one that could not be built, locks the screen with
                // E116 until a permitted ID is scanned.
                if (ngSpinAdapter == null || ngSpinAdapter.getCount() == 0) {
                    alertError(ErrorCode.E116.toString(), new ActionListenerCallback() {
                        @Override
                        public void onActionSuccess(String msg) throws Exception {
                        }

                        @Override
                        public void onActionFailure(Throwable throwable) {
                            final ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(throwable.getMessage()));
                            Toast.makeText(OuterActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();

                            try {
                                WsClient.sendWsEventLog(OuterActivity.this, new HashMap<String, Object>() {{
                                    put("event_det", WsProtocol.EVENT.HT_OUTER_PACKING_NG);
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

                final JSONArray uncompleted_list = new JSONArray();
                try {
                    for (int i = 0; i < j_schedules.length(); i++) {
                        if (!j_schedules.getJSONObject(i).getString("status").equalsIgnoreCase(ProductionSchedule.STATUS.CANCELED.toString())) {
                            if (!mapItems.containsKey(j_schedules.getJSONObject(i).getString("id"))) {
                                uncompleted_list.put(j_schedules.getJSONObject(i));
                            } else {
                                JSONObject item = mapItems.get(j_schedules.getJSONObject(i).getString("id"));
                                if (item.getInt("outer_act_qty") < item.getInt("outer_plan_qty")) {
                                    uncompleted_list.put(j_schedules.getJSONObject(i));
                                }
                            }
                        }
                    }

                    confirmation(
                            "Please select the reason for NG " + uncompleted_list.length() + " content(s).\n", getColor(R.color.red), true, new ActionListenerCallback() {
                                @Override
                                public void onActionSuccess(String msg) throws Exception {
                                    WsClient.sendWsEventLog(OuterActivity.this, new HashMap<String, Object>() {{
                                        put("event_det", msg);
                                        put("schedules", uncompleted_list);
                                    }}, WsProtocol.EVENT.HT_OUTER_PACKING_NG, ProductionSchedule.STATUS.NG);
                                }

                                @Override
                                public void onActionFailure(Throwable throwable) {
                                }
                            }, ngSpinAdapter
                    );
                } catch (Exception ex) {
                    Log.e(getString(R.string.tag), "ERROR: " + ex.getMessage());
                    alertError(ex.getMessage(), new ActionListenerCallback() {
                        @Override
                        public void onActionSuccess(String msg) throws Exception {
                        }

                        @Override
                        public void onActionFailure(Throwable throwable) {
                        }
                    }, screen_locked = false);
                }
            }
        });

        scan_step = 0;
    }

    /**
     * Maps fixed character ranges of a contents label to named fields, trimming each one. The PC
     * No, part number and MTOC lose their dashes. The case number, quantities and sequence number
     * lose their leading zeros, so "00012" becomes "12" and "00000" becomes an empty string.
     */
    private HashMap<String, Object> extractContentsLabel(String data) {
        return new HashMap<String, Object>() {{
            // The ranges are end-exclusive: PC No is characters 0–11, MTOC 31–53, part number
            // 69–83, item number 84–88, part color 119–129, control number 130–144, case number
            // 152–156, quantities 157–163 and 164–177, sequence 178–180 and serial 213–215.
            put("pc_no", data.substring(0, 12).trim().replace("-", ""));
            put("part_no", data.substring(69, 84).trim().replace("-", ""));
            put("part_color", data.substring(119, 130).trim());
            put("control_no", data.substring(130, 145).trim());
            put("mtoc", data.substring(31, 54).trim().replace("-", ""));
            put("case_no", data.substring(152, 157).trim().replaceFirst("^0+", ""));
            put("item_no", data.substring(84, 89).trim());
            put("qty_in_case", data.substring(157, 164).trim().replaceFirst("^0+", ""));
            put("qty_in_bag", data.substring(164, 178).trim().replaceFirst("^0+", ""));
            put("seq_no", data.substring(178, 181).trim().replaceFirst("^0+", ""));
            put("serial_no", data.substring(213, 216).trim());
        }};
    }

    /**
     * Starts a new job. It sets a fresh job id, step 0, no PC No and no schedules; clears the
     * fields, the table, mapItems and the queued label keys; and sends an HT_OUTER_PACKING_OPEN
     * event. control_no, case_no, first_3_mtoc, screen_locked and prevent_duplicate_check keep
     * their values.
     */
    private void reset() {
        job_id = StringConvert.randomHex(32);
        scan_step = 0;
        pc_no = null;
        j_schedules = null;
        matched_schedule = null;
        waiting_ws_response = false;
        txt_pc_no.setText("");
        txt_module_code.setText("");
        txt_case_no.setText("");
        txt_case_no.setBackgroundColor(getColor(R.color.silver));
        txt_packing_ttl_qty.setText("0");
        txt_packing_ttl_qty_packed.setText("0");
        txt_ttl_qty.setText("0");
        txt_ttl_qty_packed.setText("0");
        txt_ttl_seq.setText("0");
        txt_ttl_seq_packed.setText("0");
        tbl_contents_label_scan.removeAllViews();
        mapItems.clear();
        keymap_label_scan.clear();

        try {
            WsClient.sendWsEventLog(this, null, WsProtocol.EVENT.HT_OUTER_PACKING_OPEN, ProductionSchedule.STATUS.WORKING);
        } catch (Exception ex) {
            Log.e(getString(R.string.tag), ex.getMessage());
        }
    }

    /**
     * Overrides a supertype callback with an empty body.
     */
    @Override
    public void onFinished(String content) {

    }

    /**
     * Called with each text message from the WebSocket. It clears waiting_ws_response at once on
     * the calling thread, then parses and handles the message on the UI thread according to its
     * cmd. EVENT_LOG_ACK messages carry an ext.event that selects the step reply. An unknown cmd
     * or event throws and is only logged, as is any JSON error.
     */
    @Override
    public void onMessage(WebSocket webSocket, final String text) {
        // Any message ends the wait, not just the reply to the request that set the flag.
        this.waiting_ws_response = false;
        Log.d(getString(R.string.tag), String.format("%s : received[len=%d] -> \"%s\"",
                getLocalClassName(), text.length(), text)
        );

        OuterActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(text);
                    Log.d(getString(R.string.tag), "cmd=>" + jsonObject.getString("cmd"));
                    switch (WsProtocol.COMMAND.valueOf(jsonObject.getString("cmd"))) {
                        // The server's id for this client is stored in WsClient before the
                        // register request goes out. The local j_ext hides the field of the same
                        // name.
                        case HELLO:
                            JSONObject j_ext;
                            j_ext = new JSONObject(jsonObject.getString("ext"));
                            WsClient.getInstance().client_id = j_ext.getInt("id");

                            WsClient.sendWs(OuterActivity.this, null, WsProtocol.COMMAND.REGISTER_REQUEST);
                            break;
                        case DEVICE_PAIRING_NOTIFY_REQUEST:
                            // The pushed tablet id replaces the label text, and the push is
                            // acknowledged.
                            lbl_tablet_no.setText(jsonObject.getJSONObject("ext").getString("device_id"));
                            WsClient.sendWs(OuterActivity.this, null, WsProtocol.COMMAND.DEVICE_PAIRING_NOTIFY_ACK);
                            break;
                        // Device ids are joined with commas, so ids T1 and T2 give "T1,T2"; an
                        // empty array leaves the label blank.
                        case GET_PAIRED_DEVICE_ACK:
                            lbl_tablet_no.setText("");
                            JSONArray j_devices = new JSONArray(jsonObject.getString("ext"));
                            if (j_devices.length() > 0) {
                                String device_ids = "";
                                for (int i = 0; i < j_devices.length(); i++) {
                                    device_ids = String.format(
                                            "%s%s%s",
                                            device_ids,
                                            (i > 0 ? "," : ""),
                                            j_devices.getJSONObject(i).getString("device_id")
                                    );
                                }

                                lbl_tablet_no.setText(device_ids);
                            }
                            break;
                        // The step-1 request is sent again only if the pushed PC No equals the
                        // current one and the pushed control number contains the current one. Once
                        // a PC No is set but no module code has been read, control_no is null, the
                        // check throws, and the empty catch drops the request.
                        case DATA_REDRAW_REQUEST:
                            try {
                                String str_pc_no = jsonObject.getJSONObject("ext").getString("pc_no");
                                String str_control_no = jsonObject.getJSONObject("ext").getString("control_no");

                                if (str_pc_no.length() > 0
                                        && str_pc_no.equals(OuterActivity.this.pc_no) &&
                                        (str_control_no.indexOf(OuterActivity.this.control_no.toString()) != -1)
                                ) {

                                    try {
                                        OuterActivity.this.waiting_ws_response = true;
                                        WsClient.sendWsEventLog(OuterActivity.this, new HashMap<String, Object>() {{
                                            put("pc_no", OuterActivity.this.pc_no);
                                            put("control_no", OuterActivity.this.control_no);
                                            put("mtoc", OuterActivity.this.first_3_mtoc);
                                            put("case_no", String.valueOf(OuterActivity.this.case_no));
                                        }}, WsProtocol.EVENT.HT_OUTER_PACKING_SCAN_STEP1, ProductionSchedule.STATUS.WORKING);
                                    } catch (Exception ex) {
                                        Log.e(getString(R.string.tag), ex.getMessage());
                                        ex.printStackTrace();
                                    }

                                }

                                // The flag is cleared right after the resend, so a redraw never
                                // holds back scans while its reply is pending.
                                OuterActivity.this.waiting_ws_response = false;
                            } catch (Exception ex) {

                            }
                            break;
                        case EVENT_LOG_ACK:
                            Log.d(getString(R.string.tag), (jsonObject.has("ext") ? "has ext" : "don't have ext"));
                            // Acks without ext.event need no action.
                            if (!jsonObject.has("ext") || !jsonObject.getJSONObject("ext").has("event")) {
                                break;
                            }

                            Log.d(getString(R.string.tag), "event=>" + jsonObject.getJSONObject("ext").getString("event"));
                            switch (WsProtocol.EVENT.valueOf(jsonObject.getJSONObject("ext").getString("event"))) {
                                case HT_OUTER_PACKING_SCAN_STEP1_SUCCESS:
                                    Log.d(getString(R.string.tag), (jsonObject.getJSONObject("ext").has("event_det") ? "has event_det" : "don't have event_det"));
                                    if (jsonObject.getJSONObject("ext").has("event_det")) {
                                        // The new list replaces j_schedules, and each schedule,
                                        // canceled ones included, is put into mapItems by id.
                                        // Entries whose ids are missing from the new list stay in
                                        // mapItems.
                                        j_schedules = jsonObject.getJSONObject("ext").getJSONArray("event_det");

                                        Log.d(getString(R.string.tag), String.format("Size of packing list : %d", j_schedules.length()));

                                        boolean isUpdate = false;
                                        int ttl_qty, ttl_packing_qty, ttl_seq_packed, ttl_qty_packed, ttl_packing_qty_packed;
                                        JSONObject schedule;
                                        ttl_qty = 0;
                                        ttl_packing_qty = 0;
                                        ttl_seq_packed = 0;
                                        ttl_qty_packed = 0;
                                        ttl_packing_qty_packed = 0;
                                        for (int i = 0; i < j_schedules.length(); i++) {
                                            schedule = j_schedules.getJSONObject(i);

                                            if (!schedule.getString("status").equalsIgnoreCase(ProductionSchedule.STATUS.CANCELED.toString())) {
                                                // Totals skip CANCELED schedules. A schedule's
                                                // quantity is packings × parts per bag × bags per
                                                // packing, with a zero factor counted as 1, so 4
                                                // packings, 0 parts per bag and 3 bags give 4 × 1 ×
                                                // 3 = 12. A schedule counts as a finished sequence
                                                // only when its actual quantity equals its plan and
                                                // is above 0.
                                                ttl_qty += schedule.getInt("packing_qty_in_case") * (schedule.getInt("parts_qty_in_bag") == 0 ? 1 : schedule.getInt("parts_qty_in_bag")) * (schedule.getInt("bag_qty_in_packing") == 0 ? 1 : schedule.getInt("bag_qty_in_packing"));
                                                ttl_packing_qty += schedule.getInt("packing_qty_in_case");
                                                ttl_seq_packed += (schedule.getInt("outer_plan_qty") == schedule.getInt("outer_act_qty") && schedule.getInt("outer_act_qty") > 0) ? 1 : 0;
                                                ttl_qty_packed += schedule.getInt("outer_act_qty");
                                                ttl_packing_qty_packed += schedule.getInt("outer_act_packing_in_case");
                                            }
                                            isUpdate = true;
                                            mapItems.put(schedule.getString("id"), schedule);
                                        }

                                        // Packed totals are capped at the plan totals. The
                                        // sequence count is capped at the list length, which
                                        // includes canceled schedules, as txt_ttl_seq does.
                                        if (ttl_qty_packed > ttl_qty) {
                                            ttl_qty_packed = ttl_qty;
                                        }

                                        if (ttl_packing_qty_packed > ttl_packing_qty) {
                                            ttl_packing_qty_packed = ttl_packing_qty;
                                        }

                                        if (ttl_seq_packed > j_schedules.length()) {
                                            ttl_seq_packed = j_schedules.length();
                                        }

                                        // update data
                                        txt_ttl_seq.setText(String.valueOf(j_schedules.length()));
                                        txt_ttl_qty.setText(String.valueOf(ttl_qty));
                                        txt_packing_ttl_qty.setText(String.valueOf(ttl_packing_qty));

                                        txt_ttl_qty_packed.setText(String.valueOf(ttl_qty_packed));
                                        txt_ttl_seq_packed.setText(String.valueOf(ttl_seq_packed));
                                        txt_packing_ttl_qty_packed.setText(String.valueOf(ttl_packing_qty_packed));

                                        // With an empty list both totals are 0, so the finished
                                        // alert appears as well; pressing its OK resets the job.
                                        if (ttl_qty_packed >= ttl_qty) {
                                            alertOk("All items packing finished.", new ActionListenerCallback() {
                                                @Override
                                                public void onActionSuccess(String msg) throws Exception {
                                                    reset();
                                                }

                                                @Override
                                                public void onActionFailure(Throwable throwable) {
                                                }
                                            });
                                        }

                                        // isUpdate is true only when the list held at least one
                                        // schedule.
                                        if (isUpdate) {
                                            // redraw list
                                            redrawContentsLabelScanList();
                                        }
                                    }

                                    // The step-1 success is reported back whether or not event_det
                                    // was present.
                                    WsClient.sendWsEventLog(OuterActivity.this, null, WsProtocol.EVENT.HT_OUTER_PACKING_SCAN_STEP1_SUCCESS, ProductionSchedule.STATUS.WORKING);
                                    OuterActivity.this.waiting_ws_response = false;
                                    // A DATA_REDRAW_REQUEST sends the step-1 request again, and
                                    // its reply arrives here as well, so only the first reply
                                    // moves the step (from 1 to 2, which allows the PC No re-scan).
                                    if (scan_step < 2) scan_step = 2;
                                    break;
                                case HT_OUTER_PACKING_SCAN_STEP1_FAILED:
                                    // The job is reset before the failure is logged, and the
                                    // server's event_det text becomes the message of the locking
                                    // alert.
                                    String str_event_det = jsonObject.getJSONObject("ext").getString("event_det");

                                    reset();
                                    WsClient.sendWsEventLog(OuterActivity.this, null, WsProtocol.EVENT.HT_OUTER_PACKING_SCAN_STEP1_FAILED, ProductionSchedule.STATUS.NG);
                                    alertError(str_event_det, new ActionListenerCallback() {
                                        @Override
                                        public void onActionSuccess(String msg) throws Exception {
                                        }

                                        @Override
                                        public void onActionFailure(Throwable throwable) {
                                            final ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(throwable.getMessage()));
                                            Toast.makeText(OuterActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();

                                            try {
                                                WsClient.sendWsEventLog(OuterActivity.this, new HashMap<String, Object>() {{
                                                    put("event_det", WsProtocol.EVENT.HT_OUTER_PACKING_SCAN_STEP1_FAILED);
                                                    put("error_code", errorCode.getId());
                                                    put("error_det", errorCode.getDet());
                                                }}, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);
                                            } catch (Exception ex) {
                                                Log.e(getString(R.string.tag), ex.getMessage());
                                            }
                                        }
                                    }, screen_locked = true);
                                    break;
                                // Applies one packed label to the matched schedule. It finds the
                                // queued scan by key, refuses a case that is already full, adds
                                // one packing and its quantity, clamps them to the plan, redraws,
                                // updates the totals, and reports the scan back with its new
                                // counts.
                                case HT_OUTER_PACKING_SCAN_STEP3_SUCCESS:
                                    OuterActivity.this.waiting_ws_response = false;
                                    matched_schedule = jsonObject.getJSONObject("ext").getJSONObject("event_det");

                                    // key of the matching queued label scan
                                    final String Key = String.format("%s%s%s%s%d%05d%s",
                                            matched_schedule.getString("pc_no").trim(),
                                            matched_schedule.getString("part_no").trim(),
                                            matched_schedule.getString("part_color").trim(),
                                            matched_schedule.getString("control_no").trim(),
                                            matched_schedule.getInt("case_no"),
                                            matched_schedule.getInt("item_no"),
                                            matched_schedule.getString("serial_no").toString().trim()
                                    );

                                    Log.d(getString(R.string.tag), "keymap_label_scan : " + Key);

                                    // A reply whose key has no queued scan, for example one
                                    // already handled, is ignored.
                                    if (!keymap_label_scan.containsKey(Key)) {
                                        break;
                                    }
                                    final HashMap<String, Object> last_scan = (HashMap<String, Object>) keymap_label_scan.get(Key);
                                    final JSONObject j_obj;

                                    int packing_case_plan = matched_schedule.getInt("packing_qty_in_case");
                                    int packing_case_act = matched_schedule.getInt("outer_act_packing_in_case");
                                    // If the server's own count shows the case already holds its
                                    // planned packings, the scan is refused with a locking E121
                                    // alert and its queued entry is kept.
                                    if (packing_case_act >= packing_case_plan) {
                                        alertError(ErrorCode.E121.toString(), new ActionListenerCallback() {
                                            @Override
                                            public void onActionSuccess(String msg) throws Exception {
                                            }

                                            @Override
                                            public void onActionFailure(Throwable throwable) {
                                                final ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(throwable.getMessage()));
                                                Toast.makeText(OuterActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();
                                                try {
                                                    WsClient.sendWsEventLog(OuterActivity.this, new HashMap<String, Object>() {{
                                                        put("event_det", WsProtocol.EVENT.HT_OUTER_PACKING_SCAN_STEP3_FAILED);
                                                        put("error_code", errorCode.getId());
                                                        put("error_det", errorCode.getDet());
                                                    }}, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);
                                                } catch (Exception ex) {
                                                    Log.e(getString(R.string.tag), ex.getMessage());
                                                }
                                            }
                                        }, screen_locked = true);
                                        break;
                                    }

                                    // The copy in mapItems holds the counts to add to; the
                                    // server's matched schedule is used only when its id is not in
                                    // mapItems.
                                    if (mapItems.containsKey(matched_schedule.getString("id"))) {
                                        j_obj = mapItems.remove(matched_schedule.getString("id"));
                                    } else {
                                        j_obj = matched_schedule;
                                    }

                                    Log.d(getString(R.string.tag), matched_schedule.toString());

                                    // One label adds one packing, plus parts per bag × bags per
                                    // packing parts, with zero factors counted as 1, taken from
                                    // the matched schedule. For example, 10 packed, 5 per bag and
                                    // 0 bags per packing give 10 + 5 × 1 = 15.
                                    int outer_act_qty = j_obj.getInt("outer_act_qty") + ((matched_schedule.getInt("parts_qty_in_bag") == 0 ? 1 : matched_schedule.getInt("parts_qty_in_bag")) * (matched_schedule.getInt("bag_qty_in_packing") == 0 ? 1 : matched_schedule.getInt("bag_qty_in_packing")));
                                    int outer_act_packing_in_case = j_obj.getInt("outer_act_packing_in_case") + 1;
                                    int outer_plan_qty = j_obj.getInt("outer_plan_qty");
                                    int outer_plan_packing_in_case = j_obj.getInt("packing_qty_in_case");

                                    // If either count passes its plan, both are set to their
                                    // plans. For example, 15 of 12 parts becomes 12, and the
                                    // packing count becomes packing_qty_in_case.
                                    if (outer_act_qty > outer_plan_qty || outer_act_packing_in_case > outer_plan_packing_in_case) {
                                        outer_act_qty = outer_plan_qty;
                                        outer_act_packing_in_case = outer_plan_packing_in_case;
                                    }

                                    j_obj.remove("outer_act_qty");
                                    j_obj.remove("outer_act_packing_in_case");

                                    j_obj.put("outer_act_qty", outer_act_qty);
                                    j_obj.put("outer_act_packing_in_case", outer_act_packing_in_case);
                                    Log.d(getString(R.string.tag), j_obj.toString());
                                    // After the removal above, the put places the entry last in
                                    // mapItems' order; the table sorts on its own anyway.
                                    mapItems.put(matched_schedule.getString("id"), j_obj);

                                    // The redraw scrolls to this schedule's row.
                                    OuterActivity.this.redrawContentsLabelScanList(matched_schedule.getString("id"));

                                    scan_step = 4;

                                    // The running totals are read back from the text fields set by
                                    // the step-1 reply and by earlier labels, then raised and
                                    // clamped. For example, 19 packings plus 1 is 20, which stays
                                    // 20 with a plan of 20 and is clamped to 19 with a plan of 19.
                                    int total_packing_plan = Integer.valueOf(txt_packing_ttl_qty.getText().toString());
                                    int total_qty_plan = Integer.valueOf(txt_ttl_qty.getText().toString());
                                    int total_seq_plan = Integer.valueOf(txt_ttl_seq.getText().toString());
                                    int total_packing_act = Integer.parseInt(txt_packing_ttl_qty_packed.getText().toString()) + 1;


                                    int total_qty_act = ((matched_schedule.getInt("parts_qty_in_bag") == 0 ? 1 : matched_schedule.getInt("parts_qty_in_bag")) * (matched_schedule.getInt("bag_qty_in_packing") == 0 ? 1 : matched_schedule.getInt("bag_qty_in_packing"))) + Integer.parseInt(txt_ttl_qty_packed.getText().toString());

                                    if (total_packing_act > total_packing_plan) {
                                        total_packing_act = total_packing_plan;
                                    }

                                    if (total_qty_act > total_qty_plan) {
                                        total_qty_act = total_qty_plan;
                                    }

                                    txt_ttl_qty_packed.setText(String.valueOf(total_qty_act));
                                    txt_packing_ttl_qty_packed.setText(String.valueOf(total_packing_act));

                                    // The sequence total goes up when this schedule reaches its
                                    // packing plan, capped at the number of schedules.
                                    if (outer_act_packing_in_case >= outer_plan_packing_in_case) {
                                        int total_seq_act = Integer.parseInt(txt_ttl_seq_packed.getText().toString()) + 1;
                                        if (total_seq_act > total_seq_plan) {
                                            total_seq_act = total_seq_plan;
                                        }
                                        txt_ttl_seq_packed.setText(String.valueOf(total_seq_act));
                                    }

                                    final String id = matched_schedule.getString("id");

                                    // The queued scan map becomes the report: the raw label as
                                    // event_det, plus the schedule id and its new counts.
                                    last_scan.put("event_det", last_scan.get("payload"));
                                    last_scan.put("schedule_id", id);
                                    last_scan.put("outer_act_qty", outer_act_qty);
                                    last_scan.put("outer_act_packing_in_case", outer_act_packing_in_case);

                                    ProductionSchedule.STATUS status;
                                    // The schedule is reported as OUTER_PACKED once its quantity
                                    // reaches its plan, and as WORKING otherwise.
                                    if (mapItems.get(id).getInt("outer_act_qty") >= mapItems.get(id).getInt("outer_plan_qty")) {
                                        status = ProductionSchedule.STATUS.OUTER_PACKED;
                                    } else {
                                        status = ProductionSchedule.STATUS.WORKING;
                                    }

                                    WsClient.sendWsEventLog(OuterActivity.this, last_scan, WsProtocol.EVENT.HT_OUTER_PACKING_SCAN_STEP3_SUCCESS, status);
                                    keymap_label_scan.remove(Key);
                                    Log.d(getString(R.string.tag), "keymap_label_scan Size : " + keymap_label_scan.size());
                                    Log.d(getString(R.string.tag), String.format("total_qty_act=%d, total_qty_plan=%d", total_qty_act, total_qty_plan));

                                    // When the quantity total reaches the plan total, the finished
                                    // alert is shown, a notification sound plays and the handler
                                    // returns; OK on the alert resets the job.
                                    if (total_qty_act >= total_qty_plan) {
                                        alertOk("All items packing finished.", new ActionListenerCallback() {
                                            @Override
                                            public void onActionSuccess(String msg) throws Exception {
                                                reset();
                                            }

                                            @Override
                                            public void onActionFailure(Throwable throwable) {
                                            }
                                        });

                                        Utils.playNotification(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
                                        return;
                                    }

                                    scan_step = 4;
                                    break;
                                // The failure is sent back and the screen locks with E120.
                                // Unlocking clears the wait flag and sets prevent_duplicate_check,
                                // so the next contents label carries prevent_duplicate_check = 1.
                                case HT_OUTER_PACKING_SCAN_STEP3_FAILED:
                                    WsClient.sendWsEventLog(OuterActivity.this, null, WsProtocol.EVENT.HT_OUTER_PACKING_SCAN_STEP3_FAILED, ProductionSchedule.STATUS.NG);
                                    alertError(ErrorCode.E120.toString(), new ActionListenerCallback() {
                                        @Override
                                        public void onActionSuccess(String msg) throws Exception {
                                            OuterActivity.this.waiting_ws_response = false;
                                            prevent_duplicate_check = 1;
                                        }

                                        @Override
                                        public void onActionFailure(Throwable throwable) {
                                            final ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(throwable.getMessage()));
                                            Toast.makeText(OuterActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();

                                            try {
                                                WsClient.sendWsEventLog(OuterActivity.this, new HashMap<String, Object>() {{
                                                    put("event_det", WsProtocol.EVENT.HT_OUTER_PACKING_SCAN_STEP3_FAILED);
                                                    put("error_code", errorCode.getId());
                                                    put("error_det", errorCode.getDet());
                                                }}, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);
                                            } catch (Exception ex) {
                                                Log.e(getString(R.string.tag), ex.getMessage());
                                            }
                                        }
                                    }, screen_locked = true);
                                    break;
                                case HT_OUTER_PACKING_PENDING:
                                    // The Pending and NG acks only confirm with a toast; the
                                    // screen state is unchanged.
                                    Toast.makeText(OuterActivity.this, "Pending successfully.", Toast.LENGTH_LONG).show();
                                    break;
                                case HT_OUTER_PACKING_NG:
                                    Toast.makeText(OuterActivity.this, "NG successfully.", Toast.LENGTH_LONG).show();
                                    break;
                                // The confirm requests lock the screen with the permission key for
                                // their action and a green OK button; there is no siren, since
                                // only the "NG" prefix plays it. A valid ID scan sends the success
                                // event with that ID and with the pc_no, control_no and case_no
                                // taken from the request's ext.
                                case TB_OUTER_PACKING_SUB_LEADER_CONFIRM_OPEN:
                                    alertError("Please scan sub leader ID to confirm.", new ActionListenerCallback() {
                                        @Override
                                        public void onActionSuccess(String msg) throws Exception {
                                            Toast.makeText(OuterActivity.this, "confirm success", Toast.LENGTH_LONG).show();
                                            WsClient.sendWsEventLog(OuterActivity.this, new HashMap<String, Object>() {{
                                                put("user_id", msg);
                                                put("pc_no", jsonObject.getJSONObject("ext").getString("pc_no"));
                                                put("control_no", jsonObject.getJSONObject("ext").getString("control_no"));
                                                put("case_no", jsonObject.getJSONObject("ext").getString("case_no"));
                                            }}, WsProtocol.EVENT.HT_OUTER_PACKING_SUB_LEADER_CONFIRM_SUCCESS, ProductionSchedule.STATUS.WORKING);
                                        }

                                        @Override
                                        public void onActionFailure(Throwable throwable) {
                                            final ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(throwable.getMessage()));
                                            Toast.makeText(OuterActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();

                                            try {
                                                WsClient.sendWsEventLog(OuterActivity.this, new HashMap<String, Object>() {{
                                                    put("error_code", errorCode.getId());
                                                    put("error_det", errorCode.getDet());
                                                }}, WsProtocol.EVENT.HT_OUTER_PACKING_SUB_LEADER_CONFIRM_FAILED, ProductionSchedule.STATUS.NG);
                                            } catch (Exception ex) {
                                                Log.e(getString(R.string.tag), ex.getMessage());
                                            }
                                        }
                                    }, screen_locked = true, R.string.LEVEL_PERMIT_SUB_LEADER_CONFIRM, R.color.black, R.color.green, R.color.white, "OK");
                                    break;
                                // Works like the sub-leader confirm, but uses the leader
                                // permission key and reports success with OUTER_PACKED status.
                                case TB_OUTER_PACKING_LEADER_CONFIRM_OPEN:
                                    alertError("Please scan leader ID to confirm.", new ActionListenerCallback() {
                                        @Override
                                        public void onActionSuccess(String msg) throws Exception {
                                            Toast.makeText(OuterActivity.this, "confirm success", Toast.LENGTH_LONG).show();
                                            WsClient.sendWsEventLog(OuterActivity.this, new HashMap<String, Object>() {{
                                                put("user_id", msg);
                                                put("pc_no", jsonObject.getJSONObject("ext").getString("pc_no"));
                                                put("control_no", jsonObject.getJSONObject("ext").getString("control_no"));
                                                put("case_no", jsonObject.getJSONObject("ext").getString("case_no"));
                                            }}, WsProtocol.EVENT.HT_OUTER_PACKING_LEADER_CONFIRM_SUCCESS, ProductionSchedule.STATUS.OUTER_PACKED);
                                        }

                                        @Override
                                        public void onActionFailure(Throwable throwable) {
                                            final ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(throwable.getMessage()));
                                            Toast.makeText(OuterActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();

                                            try {
                                                WsClient.sendWsEventLog(OuterActivity.this, new HashMap<String, Object>() {{
                                                    put("error_code", errorCode.getId());
                                                    put("error_det", errorCode.getDet());
                                                }}, WsProtocol.EVENT.HT_OUTER_PACKING_LEADER_CONFIRM_FAILED, ProductionSchedule.STATUS.NG);
                                            } catch (Exception ex) {
                                                Log.e(getString(R.string.tag), ex.getMessage());
                                            }
                                        }
                                    }, screen_locked = true, R.string.LEVEL_PERMIT_LEADER_CONFIRM, R.color.black, R.color.green, R.color.white, "OK");
                                    break;
                                // Works like the confirms above, but uses the stop-case permission
                                // key and reports success with STOP_CASE status.
                                case TB_OUTER_PACKING_STOP_CASE_OPEN:
                                    alertError("Please scan ID to stop case.", new ActionListenerCallback() {
                                        @Override
                                        public void onActionSuccess(String msg) throws Exception {
                                            Toast.makeText(OuterActivity.this, "stop case success", Toast.LENGTH_LONG).show();
                                            WsClient.sendWsEventLog(OuterActivity.this, new HashMap<String, Object>() {{
                                                put("user_id", msg);
                                                put("pc_no", jsonObject.getJSONObject("ext").getString("pc_no"));
                                                put("control_no", jsonObject.getJSONObject("ext").getString("control_no"));
                                                put("case_no", jsonObject.getJSONObject("ext").getString("case_no"));
                                            }}, WsProtocol.EVENT.HT_OUTER_PACKING_STOP_CASE_SUCCESS, ProductionSchedule.STATUS.STOP_CASE);
                                        }

                                        @Override
                                        public void onActionFailure(Throwable throwable) {
                                            final ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(throwable.getMessage()));
                                            Toast.makeText(OuterActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();

                                            try {
                                                WsClient.sendWsEventLog(OuterActivity.this, new HashMap<String, Object>() {{
                                                    put("error_code", errorCode.getId());
                                                    put("error_det", errorCode.getDet());
                                                }}, WsProtocol.EVENT.HT_OUTER_PACKING_STOP_CASE_FAILED, ProductionSchedule.STATUS.NG);
                                            } catch (Exception ex) {
                                                Log.e(getString(R.string.tag), ex.getMessage());
                                            }
                                        }
                                    }, screen_locked = true, R.string.LEVEL_PERMIT_STOP_CASE, R.color.black, R.color.green, R.color.white, "OK");
                                    break;
                                // Failures of those actions only show an unlocked alert; the
                                // assignment also clears screen_locked.
                                case HT_OUTER_PACKING_SUB_LEADER_CONFIRM_FAILED:
                                case HT_OUTER_PACKING_LEADER_CONFIRM_FAILED:
                                case HT_OUTER_PACKING_STOP_CASE_FAILED:
                                    alertError("There are some error on action!", new ActionListenerCallback() {
                                        @Override
                                        public void onActionSuccess(String msg) throws Exception {

                                        }

                                        @Override
                                        public void onActionFailure(Throwable throwable) {

                                        }
                                    }, screen_locked = false);
                                    break;
                                // E203 locks the screen until a permitted ID is scanned; the
                                // unlock callbacks do nothing.
                                case WB_INVALID_WORKING_STEP:
                                    alertError(ErrorCode.E203.toString(), new ActionListenerCallback() {
                                        @Override
                                        public void onActionSuccess(String msg) throws Exception {

                                        }

                                        @Override
                                        public void onActionFailure(Throwable throwable) {

                                        }
                                    }, screen_locked = true);
                                    break;
                                default:
                                    throw new Exception("Unsupported command : " + jsonObject.getString("cmd"));
                            }
                            break;
                        default:
                            throw new Exception("Unsupported command : " + jsonObject.getString("cmd"));
                    }
                } catch (Exception ex) {
                    Log.e(getString(R.string.tag), "ERROR: " + ex.getMessage());
                }


            }
        });
    }

    /**
     * Maps the hardware keys. Codes from P1's id through P4's id drive the confirmation popup when
     * it is shown, and the four screen buttons otherwise. ENT presses the alert button. All other
     * keys go to the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        Log.d(getString(R.string.tag), String.format("keyCode: %d", keyCode));

        if (keyCode >= KeyMapping.P1.getId() && keyCode <= KeyMapping.P4.getId()) {
            // In the confirmation popup, P1 presses the Ok button, which takes the failure path,
            // and P2 confirms the selected reason; P3 and P4 do nothing there.
            if (popupLayout1.getVisibility() == View.VISIBLE) {
                final Button btnOk = OuterActivity.this.findViewById(R.id.popupLayout1_btn1);
                final Button btnConfirm = OuterActivity.this.findViewById(R.id.popupLayout1_btn2);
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
                        // Without the popup, P1 to P4 press Main menu, Clear, Pending and NG in
                        // that order.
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
            // ENT presses the alert button only when an alert is open, and the event is reported
            // as unhandled by returning false whether or not an alert is open.
            if (popupLayout2.getVisibility() == View.VISIBLE) {
                final Button btn = OuterActivity.this.findViewById(R.id.popupLayout2_btn1);
                btn.requestFocus();
                btn.performClick();
            }
            return false;
        }

        return super.onKeyUp(keyCode, keyEvent);
    }

    /**
     * Shows popupLayout1 with a message, an optional reason spinner and two buttons, replacing the
     * button listeners on every call. The Ok button hides the popup and calls
     * onActionFailure(null). The confirm button hides it and passes the name of the selected
     * PendingMaster to onActionSuccess. Exceptions thrown by either callback are swallowed.
     */
    private void confirmation(String msg, int color, boolean isBtnOkShow, final ActionListenerCallback callback, final SpinAdapter spinAdapter) {
        Log.d(getString(R.string.tag), "confirmation() " + msg);
        final RelativeLayout layout = OuterActivity.this.popupLayout1;
        TextView lbl_msg = OuterActivity.this.findViewById(R.id.popupLayout1_txt);
        final Button btnOk = OuterActivity.this.findViewById(R.id.popupLayout1_btn1);
        final Button btnConfirm = OuterActivity.this.findViewById(R.id.popupLayout1_btn2);
        final Spinner ddl_options = OuterActivity.this.findViewById(R.id.ddl_options);

        // The spinner is hidden when no adapter is given.
        ddl_options.setVisibility(spinAdapter == null ? View.GONE : View.VISIBLE);
        if (spinAdapter != null) {
            ddl_options.setAdapter(spinAdapter);
        }

        lbl_msg.setText(msg);
        lbl_msg.setTextColor(color);

        // isBtnOkShow false makes the Ok button invisible but keeps its space in the layout.
        btnOk.setVisibility(isBtnOkShow ? View.VISIBLE : View.INVISIBLE);
        layout.setVisibility(View.VISIBLE);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    layout.setVisibility(View.GONE);
                    callback.onActionFailure(null);
                } catch (Exception ex) {
                }
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    layout.setVisibility(View.GONE);
                    callback.onActionSuccess(spinAdapter.getItem(ddl_options.getSelectedItemPosition()).getName());
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Shows popupLayout2 as a plain message with the ID field hidden and a green "OK [ENT]"
     * button; pressing it hides the popup and calls onActionSuccess with an empty string. It
     * shares the popup and button with alertError, so the listener from the latest call is the one
     * that runs.
     */
    private void alertOk(String msg, final ActionListenerCallback callback) {
        OuterActivity.this.default_view.requestFocus();

        final RelativeLayout layout = OuterActivity.this.popupLayout2;
        final TextView lbl_msg = OuterActivity.this.findViewById(R.id.popupLayout2_txt);
        final Button btn = OuterActivity.this.findViewById(R.id.popupLayout2_btn1);
        final EditText txt_leader_password = OuterActivity.this.findViewById(R.id.txt_leader_password);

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
                } catch (Exception ex) {

                }
            }
        });
    }

    /**
     * Default error alert: the unlock permission key, red text and button, white button text, and
     * the "NG" prefix, which plays the siren when locking.
     */
    private void alertError(String msg, final ActionListenerCallback callback, final Boolean isLockScreen) {
        alertError(msg, callback, isLockScreen, R.string.LEVEL_PERMIT_UNLOCK_SCREEN, R.color.red, R.color.red, R.color.white, "NG");
    }

    /**
     * Shows popupLayout2 as an error. When not locking, the ID field is hidden, a tone plays, and
     * the button reads "<prefix> [ENT]"; pressing it closes the alert through onActionSuccess("").
     * When locking, the button reads "<prefix> [scan]", and each press, normally made by
     * processData after a scan, runs the ID check below; the popup stays up until the check
     * passes.
     */
    private void alertError(String msg, final ActionListenerCallback callback, final Boolean isLockScreen, final int level_permit, int txt_color, int btn_bg_color, int btn_txt_color, String btn_prefix) {
        OuterActivity.this.default_view.requestFocus();

        final RelativeLayout layout = OuterActivity.this.popupLayout2;
        final TextView lbl_msg = OuterActivity.this.findViewById(R.id.popupLayout2_txt);
        final Button btn = OuterActivity.this.findViewById(R.id.popupLayout2_btn1);
        final EditText txt_leader_password = OuterActivity.this.findViewById(R.id.txt_leader_password);

        txt_leader_password.setEnabled(false);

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
        btn.setText(btn_prefix + " [" + (isLockScreen ? "scan" : "ENT") + "]");

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (!isLockScreen) {
                        layout.setVisibility(View.GONE);
                        callback.onActionSuccess("");
                    } else {
                        // Failure codes come back as Exception messages holding the ErrorCode id.
                        // E111 means no setting exists for the permission key, E112 that the
                        // scanned text is not a key of MainActivity.userHashMap, and E122 that the
                        // user's level is not among the setting's tokens split by
                        // DELIMITER_SETTINGS.
                        if (!Settings.getMgmtList().containsKey(getString(level_permit))) {
                            callback.onActionFailure(new Exception(String.valueOf(ErrorCode.E111.getId())));
                        } else {
                            List<String> levelTokens = Arrays.asList(Settings.getMgmtList().get(getString(level_permit)).split(getString(R.string.DELIMITER_SETTINGS)));
                            final EditText txt_leader_password = OuterActivity.this.findViewById(R.id.txt_leader_password);
                            txt_leader_password.setEnabled(false);

                            if (!MainActivity.userHashMap.containsKey(txt_leader_password.getText().toString())) {
                                callback.onActionFailure(new Exception(String.valueOf(ErrorCode.E112.getId())));
                            } else {
                                final User user = MainActivity.userHashMap.get(txt_leader_password.getText().toString());
                                if (!levelTokens.contains(user.getLevel())) {
                                    callback.onActionFailure(new Exception(String.valueOf(ErrorCode.E122.getId())));
                                } else {
                                    // Only a passing ID clears screen_locked and hides the popup.
                                    // The ID is handed to onActionSuccess, and the confirm
                                    // handlers send it as user_id.
                                    screen_locked = false;

                                    layout.setVisibility(View.GONE);
                                    callback.onActionSuccess(txt_leader_password.getText().toString());
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // call fail, then do nothing
                }
            }
        });
    }

    /**
     * Returns the id made by the latest reset(), so it changes with each new job.
     */
    @Override
    public String getJobId() {
        return job_id;
    }

    /**
     * Always OUTER_PACKING on this screen.
     */
    @Override
    public String getStage() {
        return this.stage.toString();
    }

    /**
     * Back is ignored; finish() from the main menu button (P1) leaves the screen instead.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

}

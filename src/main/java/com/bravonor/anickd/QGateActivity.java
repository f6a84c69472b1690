/*
 * Runs a Q-gate job over the node's WebSocket. A scanned tag label is cut into fields and sent as
 * an HT_QGate_SCAN event. The node's EVENT_LOG_ACK replies arrive in onMessage, which passes them
 * to onEvent; onEvent fills the table, moves the counting cursor, or resets the job. j_schedules,
 * count_index and the table rows are kept in step, so table child i+1 shows j_schedules[i]. A
 * failed scan or count locks the screen through alertError, and screen_locked then sends scanner
 * reads to the unlock check instead of the label parser.
 */
package com.bravonor.anickd;

import android.media.ToneGenerator;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.keyence.autoid.sdk.scan.DecodeResult;
import com.bravonor.anickd.lib.CkdInterface;
import com.bravonor.anickd.lib.ErrorCode;
import com.bravonor.anickd.lib.KeyMapping;
import com.bravonor.anickd.lib.ProductionSchedule;
import com.bravonor.anickd.lib.Scanner;
import com.bravonor.anickd.lib.Settings;
import com.bravonor.anickd.lib.User;
import com.bravonor.anickd.lib.common.CallbackListener;
import com.bravonor.anickd.lib.common.MessageListener;
import com.bravonor.anickd.lib.common.StringConvert;
import com.bravonor.anickd.lib.common.StringUtil;
import com.bravonor.anickd.lib.common.Utils;

import java.util.Arrays;
import java.util.HashMap;

import okhttp3.WebSocket;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Q-gate: a tag label is scanned, the node's schedules for it are listed, the operator counts each
 * row in turn; when every row is counted the job finishes. Clear cancels the job.
 */
public class QGateActivity extends Scanner implements CallbackListener, MessageListener, CkdInterface {

    private Button btn_main_menu;
    private Button btn_clear;
    private Button btn_confirm;
    private EditText txt_count_qty;
    private TextView lbl_tablet_no;
    private TableLayout tbl_qgate;
    private RelativeLayout popupLayout2;
    /**
     * getStage returns this constant's name.
     */
    private ProductionSchedule.STAGE stage = ProductionSchedule.STAGE.QGate;
    /**
     * A new value comes from StringConvert.randomHex(32) on each reset; getJobId returns it.
     */
    private String job_id;
    /**
     * Schedules of the current job, in table order; confirm reads id and qty from each, and the
     * table reads pc_no, part_no, part_color, control_no and qty.
     */
    private JSONArray j_schedules;
    /**
     * Number of listed schedules already counted, which is also the index of the next one to
     * confirm; its table row is child count_index + 1 because child 0 is the header.
     */
    private int count_index = 0;
    /**
     * True while an alert raised with a locked_by event is open.
     */
    private boolean screen_locked = false;

    @Override
    public void processData(String data, DecodeResult.Result result, String codeType) {
        // While locked, the read is taken as a user code: it goes into the leader field, and the
        // alert button checks it through unlockRefused.
        if (screen_locked) {
            EditText txt_leader_password = findViewById(R.id.txt_leader_password);
            txt_leader_password.setText(data);
            findViewById(R.id.popupLayout2_btn1).performClick();
            return;
        }
        try {
            Log.d(getString(R.string.tag), String.format("data read[%d bytes]: %s", data.length(), data));
            // The label fields read below end at offset 138 at most, so a read shorter than 143
            // characters is refused with E110 before any substring can throw.
            if (data.length() < 143) {
                alertError(ErrorCode.E110.toString(), null);
                return;
            }
            // the tag label's fixed offsets, as the tag receive reads them
            String part_no = data.substring(0, 29);
            // The control number normally sits at 85..92; when 119..122 reads "PPP" it is taken
            // from 134..138 instead.
            String control_no = data.substring(85, 92).trim();
            if (data.substring(119, 122).equals("PPP"))
                control_no = data.substring(134, 138).trim();
            // If doScanner returns the pattern's three groups, part_no is rebuilt from them; e.g.
            // "ABCDE-123 -WXYZ (Z9-12)" gives "ABCDE123 Z9-12", which loses its dashes below to
            // become "ABCDE123 Z912".
            String[] part_fields = StringUtil.doScanner(part_no, "([\\d\\w]{5})-([\\d\\w]{3})\\s-[\\d\\w\\-]{4,}\\s+\\(([\\w\\d\\-]{4,})\\).*");
            if (part_fields.length == 3)
                part_no = String.format("%s%s %s", part_fields[0], part_fields[1], part_fields[2]);

            HashMap<String, Object> params = new HashMap<>();
            // Label padding is trimmed from each field, and dashes are removed from part_no and
            // pc_no before they are sent.
            params.put("part_no", part_no.replace("-", "").trim());
            params.put("part_color", data.substring(59, 70).trim());
            params.put("pc_no", data.substring(70, 85).trim().replace("-", ""));
            params.put("control_no", control_no);
            params.put("qty", data.substring(92, 99).trim());
            params.put("recv_date", data.substring(111, 119).trim());
            // The node's answer comes back to onEvent as HT_QGate_SCAN_SUCCESS or
            // HT_QGate_SCAN_FAILED.
            WsClient.sendWsEventLog(this, params, WsProtocol.EVENT.HT_QGate_SCAN, ProductionSchedule.STATUS.WORKING);
        } catch (Exception e) {
            Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
            alertError("Please try again!!", null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qgate);

        // reset and alertError move focus to this field.
        default_view = findViewById(R.id.txt_tmp);
        // Every text frame from the socket is now handed to this screen's onMessage.
        WsClient.getInstance().setOnMessageListener(this);

        btn_main_menu = findViewById(R.id.btn_main_menu);
        btn_clear = findViewById(R.id.btn_clear);
        btn_confirm = findViewById(R.id.btn_confirm);
        txt_count_qty = findViewById(R.id.txt_count_qty);
        lbl_tablet_no = findViewById(R.id.lbl_tablet_no);
        tbl_qgate = findViewById(R.id.tbl_qgate);
        popupLayout2 = findViewById(R.id.popupLayout2);

        // Must run after the views are looked up, because it clears tbl_qgate and txt_count_qty;
        // it also creates the first job_id.
        reset();

        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("area", ProductionSchedule.AREA.QGate);
            // Declares this device's area as Q-gate, then asks for the paired devices; the answer
            // comes back as GET_PAIRED_DEVICE_ACK.
            WsClient.sendWs(this, params, WsProtocol.COMMAND.SET_AREA_REQUEST);
            WsClient.sendWs(this, null, WsProtocol.COMMAND.GET_PAIRED_DEVICE_REQUEST);
        } catch (Exception e) {
            Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
        }

        btn_main_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btn_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    HashMap<String, Object> params = new HashMap<>();
                    // All listed ids are sent together, comma-joined, or "" when nothing is
                    // listed; the table is cleared only when HT_QGATE_CANCEL_SUCCESS comes back.
                    params.put("schedule_id", scheduleIds());
                    WsClient.sendWsEventLog(QGateActivity.this, params, WsProtocol.EVENT.HT_QGATE_CANCEL, ProductionSchedule.STATUS.WORKING);
                } catch (Exception e) {
                    Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
                }
            }
        });

        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops once every listed row is counted, and also before any scan has filled the
                // list.
                if (count_index >= j_schedules.length())
                    return;
                try {
                    JSONObject schedule = j_schedules.getJSONObject(count_index);
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("schedule_id", schedule.getString("id"));
                    params.put("qty", schedule.getString("qty"));
                    // An empty or non-numeric count throws here and shows the retry alert;
                    // count_index advances only on HT_QGate_Count_Qty_SUCCESS.
                    params.put("count_qty", Integer.parseInt(txt_count_qty.getText().toString().trim()));
                    WsClient.sendWsEventLog(QGateActivity.this, params, WsProtocol.EVENT.HT_QGate_Count_Qty, ProductionSchedule.STATUS.WORKING);
                } catch (Exception e) {
                    Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
                    alertError("Please try again!!", null);
                }
            }
        });

        // ENT in the count field (the field takes the key before onKeyUp) confirms too
        txt_count_qty.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Soft-keyboard actions arrive with a null event, and a hardware Enter arrives as
                // both down and up, so acting only on null or up confirms once per press;
                // returning true consumes the action.
                if (event == null || event.getAction() == KeyEvent.ACTION_UP)
                    btn_confirm.performClick();
                return true;
            }
        });
    }

    /**
     * Starts a new job: a new id, an empty list, the cursor at 0, every row after the header
     * removed, the count field emptied and focus back on default_view.
     */
    private void reset() {
        job_id = StringConvert.randomHex(32);
        j_schedules = new JSONArray();
        count_index = 0;
        // Child 0, the header, is always kept; with only the header present the count passed is 0
        // and nothing is removed.
        tbl_qgate.removeViews(1, tbl_qgate.getChildCount() - 1);
        txt_count_qty.setText("");
        default_view.requestFocus();
    }

    /**
     * Joins the ids in table order, e.g. ids 7, 9 and 12 give "7,9,12"; an empty list gives "".
     */
    private String scheduleIds() throws Exception {
        String ids = "";
        for (int i = 0; i < j_schedules.length(); i++)
            ids += (i == 0 ? "" : ",") + j_schedules.getJSONObject(i).getString("id");
        return ids;
    }

    @Override
    public void onFinished(String s) {

    }

    @Override
    public void onMessage(WebSocket webSocket, final String text) {
        Log.d(getString(R.string.tag), String.format("%s : received -> \"%s\"", getLocalClassName(), text));
        // All parsing and view changes run on the UI thread because socket callbacks arrive on the
        // socket's own threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject j = new JSONObject(text);
                    // An unknown cmd makes valueOf throw; that, and any JSON error, is only logged
                    // below.
                    switch (WsProtocol.COMMAND.valueOf(j.getString("cmd"))) {
                        case HELLO:
                            // Stores the client id the node assigned, then sends the register
                            // request.
                            WsClient.getInstance().client_id = new JSONObject(j.getString("ext")).getInt("id");
                            WsClient.sendWs(QGateActivity.this, null, WsProtocol.COMMAND.REGISTER_REQUEST);
                            break;
                        case DEVICE_PAIRING_NOTIFY_REQUEST:
                            lbl_tablet_no.setText(j.getJSONObject("ext").getString("device_id"));
                            WsClient.sendWs(QGateActivity.this, null, WsProtocol.COMMAND.DEVICE_PAIRING_NOTIFY_ACK);
                            break;
                        case GET_PAIRED_DEVICE_ACK: {
                            JSONArray j_devices = new JSONArray(j.getString("ext"));
                            String device_ids = "";
                            for (int i = 0; i < j_devices.length(); i++)
                                device_ids += (i == 0 ? "" : ",") + j_devices.getJSONObject(i).getString("device_id");
                            lbl_tablet_no.setText(device_ids);
                            break;
                        }
                        case EVENT_LOG_ACK:
                            // An ack whose ext carries no event name is dropped.
                            if (j.has("ext") && j.getJSONObject("ext").has("event"))
                                onEvent(WsProtocol.EVENT.valueOf(j.getJSONObject("ext").getString("event")), j.getJSONObject("ext"));
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Applies one event result from the node to the job state and the table.
     */
    private void onEvent(WsProtocol.EVENT event, JSONObject ext) throws Exception {
        switch (event) {
            case HT_QGate_SCAN_SUCCESS: {
                JSONArray schedules = ext.getJSONArray("event_det");
                for (int i = 0; i < schedules.length(); i++) {
                    JSONObject schedule = schedules.getJSONObject(i);
                    // Wrapping both sides in commas matches whole ids only: with "12" listed,
                    // ",12," does not contain ",1,". Scanning the same label again therefore adds
                    // only schedules not already listed.
                    if (("," + scheduleIds() + ",").contains("," + schedule.getString("id") + ",")) continue; // listed already
                    j_schedules.put(schedule);
                    // Rows are appended in the same order as j_schedules.put, which keeps table
                    // child i+1 aligned with j_schedules[i].
                    TableRow tableRow = new TableRow(this);
                    for (String field : new String[]{"pc_no", "part_no", "part_color", "control_no", "qty"}) {
                        TextView cell = new TextView(this);
                        cell.setPadding(2, 2, 2, 2);
                        cell.setText(schedule.getString(field));
                        tableRow.addView(cell);
                    }
                    tbl_qgate.addView(tableRow);
                }
                txt_count_qty.requestFocus();
                break;
            }
            case HT_QGate_Count_Qty_SUCCESS:
                // row 0 is the header
                tbl_qgate.getChildAt(++count_index).setBackgroundColor(getColor(R.color.qgate_counted));
                txt_count_qty.setText("");
                // Once the last row is counted, e.g. count_index 2 of 2, the job's ids are sent as
                // HT_QGate_FINISH with status QGate, and a new job starts without waiting for a
                // reply.
                if (count_index == j_schedules.length()) {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("schedule_id", scheduleIds());
                    WsClient.sendWsEventLog(this, params, WsProtocol.EVENT.HT_QGate_FINISH, ProductionSchedule.STATUS.QGate);
                    reset();
                }
                break;
            case HT_QGATE_CANCEL_SUCCESS:
                reset();
                break;
            case HT_QGate_SCAN_FAILED:
            case HT_QGate_Count_Qty_FAILED:
                // Scan and count failures pass the event as locked_by, so the screen stays locked
                // until a permitted user scans; a cancel failure gets an alert that ENT closes.
                alertError(ext.getString("event_det"), event);
                break;
            case HT_QGATE_CANCEL_FAILED:
                alertError(ext.getString("event_det"), null);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d(getString(R.string.tag), String.format("keyCode: %d", keyCode));
        if (keyCode == KeyMapping.P1.getId()) {
            btn_main_menu.performClick();
        } else if (keyCode == KeyMapping.P2.getId()) {
            btn_clear.performClick();
        } else if (keyCode == KeyMapping.ENT.getId()) {
            // ENT presses the alert button while the alert is open and confirms the current row
            // otherwise; it returns false without passing the key to the superclass.
            if (popupLayout2.getVisibility() == View.VISIBLE)
                findViewById(R.id.popupLayout2_btn1).performClick();
            else
                btn_confirm.performClick();
            return false;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * The red alert. With locked_by it locks the screen until a permitted user's scan unlocks it; a
     * refused scan logs HT_UNLOCK_SCREEN_FAILED for locked_by. Without it ENT closes it.
     */
    private void alertError(String msg, final WsProtocol.EVENT locked_by) {
        // Focus leaves the count field before the popup opens.
        default_view.requestFocus();
        screen_locked = locked_by != null;
        TextView lbl_msg = findViewById(R.id.popupLayout2_txt);
        Button btn = findViewById(R.id.popupLayout2_btn1);
        final EditText txt_leader_password = findViewById(R.id.txt_leader_password);
        // The leader field only shows the code the scanner puts there; disabled, it cannot be
        // typed into.
        txt_leader_password.setEnabled(false);
        txt_leader_password.setText("");
        txt_leader_password.setVisibility(screen_locked ? View.VISIBLE : View.GONE);
        if (screen_locked)
            Utils.playMedia(getApplicationContext(), R.raw.ship_siren);
        else
            Utils.playTones(ToneGenerator.TONE_CDMA_ABBR_ALERT, 10000, 900);
        lbl_msg.setText(msg);
        lbl_msg.setTextColor(getColor(R.color.red));
        popupLayout2.setVisibility(View.VISIBLE);
        btn.setBackgroundColor(getColor(R.color.red));
        btn.setTextColor(getColor(R.color.white));
        // The button label names the input that closes the alert: a scan when locked, ENT
        // otherwise.
        btn.setText("NG [" + (screen_locked ? "scan" : "ENT") + "]");
        // The listener is replaced on every alert so that it captures this alert's locked_by;
        // without a lock, refused stays null and any click just closes the popup.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ErrorCode refused = locked_by == null ? null : unlockRefused(txt_leader_password.getText().toString());
                if (refused == null) {
                    screen_locked = false;
                    popupLayout2.setVisibility(View.GONE);
                    return;
                }
                Toast.makeText(QGateActivity.this, refused.toString(), Toast.LENGTH_LONG).show();
                try {
                    HashMap<String, Object> params = new HashMap<>();
                    // The failure log records which event's lock was refused, along with the
                    // refusal's id and detail.
                    params.put("event_det", locked_by);
                    params.put("error_code", refused.getId());
                    params.put("error_det", refused.getDet());
                    WsClient.sendWsEventLog(QGateActivity.this, params, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);
                } catch (Exception e) {
                    Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
                }
            }
        });
    }

    /**
     * The unlock rule: null when the scanned code is a user whose level is in the
     * LEVEL_PERMIT_UNLOCK_SCREEN setting, else E111 (no setting), E112 (no such user) or E122.
     */
    private ErrorCode unlockRefused(String code) {
        // Example: if the setting lists L1 and L2 joined by the DELIMITER_SETTINGS string, a user
        // at level L2 passes and one at L3 gets E122.
        String levels = Settings.getMgmtList().get(getString(R.string.LEVEL_PERMIT_UNLOCK_SCREEN));
        if (levels == null)
            return ErrorCode.E111;
        // The scanned text is used directly as the key into MainActivity.userHashMap.
        User user = MainActivity.userHashMap.get(code);
        if (user == null)
            return ErrorCode.E112;
        // Levels must match exactly; nothing is trimmed after the split.
        return Arrays.asList(levels.split(getString(R.string.DELIMITER_SETTINGS))).contains(user.getLevel()) ? null : ErrorCode.E122;
    }

    @Override
    public String getJobId() {
        return job_id;
    }

    @Override
    public String getStage() {
        return stage.toString();
    }

    /**
     * The back key does nothing; the screen closes only through Main Menu or P1.
     */
    @Override
    public void onBackPressed() {

    }
}

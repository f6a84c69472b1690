/*
 * Drives a handheld-scanner screen that collects the cases belonging to scanned PC numbers,
 * showing up to three of them. It checks those cases against the server's schedule list and then
 * reports them as set up. Scans arrive in processData, which routes each one, largely by its
 * length, through a small step machine: a 12-character PC label, a 17-character module label sent
 * to the server as a step-1 event, and any other scan as an area code. Server replies come in
 * through onMessage and are applied on the UI thread, where they fill mapItems and redraw the case
 * table with a plan/actual count. Confirm sends one completed event per listed case, while clear
 * and reset send a cancel event for each case before wiping state. Two overlay layouts serve as a
 * yes/no popup and as an alert, whose locked form closes only after a leader scans a permitted
 * code.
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
 * Scanner reads arrive through the overridden processData, websocket text through onMessage, and
 * getJobId and getStage answer the CkdInterface queries.
 */
public class SetupFinishCaseActivity extends Scanner implements CallbackListener, MessageListener, CkdInterface {
    private Button btn_main_menu;
    private Button btn_clear;
    private Button btn_confirm;

    private ScrollView scr_contents;

    private EditText txt_pc_no1;
    private EditText txt_pc_no2;
    private EditText txt_pc_no3;

    private EditText txt_type1;
    private EditText txt_type2;
    private EditText txt_type3;

    private EditText txt_model_no;
    private EditText txt_cont_no;
    private EditText txt_qty_case;

    private TableLayout tbl_contents_label_scan;

    private RelativeLayout popupLayout1;
    private RelativeLayout popupLayout2;

    private TextView lbl_tablet_no;

    private JSONObject j_ext;
    /**
     * Holds the last schedule array received in an EVENT_LOG_ACK; each success reply overwrites it
     * and reset sets it back to null.
     */
    private JSONArray j_schedules;

    private EditText txt_van_date;

    private SpinAdapter pendingSpinAdapter = null;
    private SpinAdapter ngSpinAdapter = null;

    private String module_code;

    /**
     * The last scanned PC label, trimmed. The step-1 reply compares it with each schedule's pc_no,
     * and the step-1 event sends it to the server.
     */
    private String pc_no;
    private String AreaID;
    /**
     * control_no, case_no and m_toc keep the parts of the last valid module label; the event sent
     * at step 1 builds its map from local copies instead.
     */
    private String control_no;
    private String s_case_no;
    private String m_toc;
    private String first_3_mtoc;
    private int case_no;
    private String job_id;

    /**
     * Every schedule received in this transaction, keyed pc_no|control_no|c_no in arrival order. A
     * repeated key replaces the earlier schedule and keeps its original position in the order.
     */
    private Map<String, JSONObject> mapItems = new LinkedHashMap<>();
    /**
     * Becomes the very same map object as mapItems on the first redraw, so confirm and reset walk
     * the listed cases. Before any redraw it is a separate, empty map.
     */
    private Map<String, JSONObject> mapItemsArea = new LinkedHashMap<>();
    private Map<String, JSONObject> mapItems_No_Area = new LinkedHashMap<>();

    /**
     * 0 expects a PC label, 1 a module label and 2 an area code. processData overrides the step
     * for scans of 12 or 17 characters.
     */
    private int scan_step = 0;
    /**
     * Which PC slot (0 to 2) the next PC label fills. A step-1 reply that carries schedules
     * advances it, and it stops at 3, after which PC labels fill no slot.
     */
    private int scan_pc_step = 0;
    /**
     * Set before confirm and cancel events are sent and cleared by every incoming message. It is
     * volatile because onMessage writes it before switching to the UI thread.
     */
    private volatile boolean waiting_ws_response = false;
    private boolean scan_area = false;
    /**
     * True while a locking alert is up; processData then treats every scan as the leader password.
     * A successful unlock clears it, and so does the catch at the end of processData.
     */
    private boolean screen_locked = false;

    /**
     * setup_plan_qty is the number of rows in mapItems. setup_act_qty counts the rows drawn green,
     * and each redraw adds to it, so callers zero it before redrawing.
     */
    private int setup_plan_qty = 0;
    private int setup_act_qty = 0;

    private JSONObject matched_schedule;

    private ProductionSchedule.STAGE stage = ProductionSchedule.STAGE.SETUP_FINISH_CASE;

    private int prevent_duplicate_check = 0;
    Map<String, Object> keymap_label_scan = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_finish_case);
        try {
            // A failure to register is only printed, and the screen carries on being set up.
            WsClient.getInstance().setOnMessageListener(this);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        btn_main_menu = findViewById(R.id.btn_main_menu);
        btn_clear = findViewById(R.id.btn_clear);
        btn_confirm = findViewById(R.id.btn_confirm);

        // default_view is an inherited view that the alerts focus, which pulls input away from the
        // text fields.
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

        final Calendar calendar = Calendar.getInstance();
        // Display format only, e.g. day, short month name and two-digit year. Events send the
        // picked date as yyyy-MM-dd.
        final SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yy");
        String date = df.format(calendar.getTime());
        txt_van_date = findViewById(R.id.txt_van_date);
        txt_van_date.setText(date);
        // TYPE_NULL keeps the soft keyboard from opening, so the date changes only through the
        // picker.
        txt_van_date.setInputType(InputType.TYPE_NULL);
        txt_van_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker always opens on today's date, not on the date already shown in the
                // field.
                Calendar calendar = Calendar.getInstance();
                DatePickerDialog datePickerDialog =
                        new DatePickerDialog(SetupFinishCaseActivity.this,
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                    // Starts from now and overwrites year, month and day. The
                                    // month is zero-based as the picker supplies it, so the
                                    // formatted text matches the chosen day.
                                    Calendar currentDate = Calendar.getInstance();
                                    currentDate.set(Calendar.YEAR, year);
                                    currentDate.set(Calendar.MONTH, monthOfYear);
                                    currentDate.set(Calendar.DATE, dayOfMonth);
                                    String date = df.format(currentDate.getTime());
                                    txt_van_date.setText(date);
                                    Log.d(getString(R.string.tag), "packing_date " + date);
                                }
                            },
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });

        // Nothing is listed yet, so reset sends no cancel events here and only clears the fields
        // and counters.
        reset();

        // send get tablet no
        try {
            // Both requests name the outer-packing area. The paired-device reply arrives as
            // GET_PAIRED_DEVICE_ACK and fills lbl_tablet_no.
            WsClient.sendWs(SetupFinishCaseActivity.this, new HashMap<String, Object>() {
                {
                    put("area", ProductionSchedule.AREA.OUTER_PACKING);
                }
            }, WsProtocol.COMMAND.SET_AREA_REQUEST);

            WsClient.sendWs(SetupFinishCaseActivity.this, new HashMap<String, Object>() {
                {
                    put("area", ProductionSchedule.AREA.OUTER_PACKING);
                }
            }, WsProtocol.COMMAND.GET_PAIRED_DEVICE_REQUEST);
        }
        catch (Exception e) {
            Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
        }

        // Leaves the screen. This button and the P1 key are the ways out, since onBackPressed does
        // nothing.
        btn_main_menu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        btn_clear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Opens the yes/no popup. Its second button calls reset itself, which sends a
                // cancel event for each listed case, while its OK button only hides the popup.
                confirmation("\nDo you want to cancel the transaction? ", getColor(R.color.red), true, new ActionListenerCallback() {

                    @Override
                    public void onActionSuccess(String success) throws Exception {

                    }

                    @Override
                    public void onActionFailure(Throwable throwable) {
                        reset();
                    }
                }, pendingSpinAdapter);
            }
        });

        // Confirm starts disabled and is enabled only by a step-1 reply whose actual count reaches
        // the plan.
        btn_confirm.setEnabled(false);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                // The field only ever holds text written through the dd-MMM-yy format, so parsing
                // it back and reformatting it yields the same day as yyyy-MM-dd.
                String date = df.format(new SimpleDateFormat("dd-MMM-yy").parse(txt_van_date.getText().toString(), new ParsePosition(0)));
                // Sends one COMPLETED event per listed item, each with the picked van date as
                // yyyy-MM-dd. Every item must carry pc_no, control_no, c_no and id. A missing key
                // throws an unchecked exception out of the click handler.
                for (JSONObject schedule : mapItemsArea.values()) {
                    try{
                        final String _pc_no = schedule.getString("pc_no");
                        final String _ctrl_no = schedule.getString("control_no");
                        final String _c_no = schedule.getString("c_no");
                        final String _id = schedule.getString("id");
                        try {
                            // Each send marks the screen as waiting and the next incoming message
                            // clears the mark. With HT_WAIT_SERVER_RESPONSE set to 1, scans are
                            // refused until that message arrives.
                            waiting_ws_response = true;
                            WsClient.sendWsEventLog(SetupFinishCaseActivity.this, new HashMap<String, Object>() {
                                {
                                    put("user_id", Settings.getLoginUser().getId());
                                    put("control_no", _ctrl_no);
                                    put("case_no", _c_no);
                                    put("pc_no", _pc_no);
                                    put("id", _id);
                                    put("van_date", date);
                                }
                            }, WsProtocol.EVENT.HT_SETUP_FINISH_CASE, ProductionSchedule.STATUS.COMPLETED);
                        }
                        catch (Exception e) {
                            Log.e(getString(R.string.tag), e.getMessage());
                            e.printStackTrace();
                        }
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        });
    }

    /**
     * Sends a cancel event for every listed case, then returns the counters, fields, colours,
     * table and maps to the empty start state.
     */
    private void reset() {

        // Once the table has been drawn, mapItemsArea is the same object as mapItems, so this loop
        // covers every listed case. The cancel event is sent with the COMPLETED status.
        for (JSONObject schedule : mapItemsArea.values()) {
            try{
                final String _pc_no = schedule.getString("pc_no");
                final String _ctrl_no = schedule.getString("control_no");
                final String _c_no = schedule.getString("c_no");
                final String _id = schedule.getString("id");
                try {
                    waiting_ws_response = true;
                    WsClient.sendWsEventLog(SetupFinishCaseActivity.this, new HashMap<String, Object>() {
                        {
                            put("user_id", Settings.getLoginUser().getId());
                            put("control_no", _ctrl_no);
                            put("case_no", _c_no);
                            put("pc_no", _pc_no);
                            put("id", _id);
                        }
                    }, WsProtocol.EVENT.HT_SETUP_FINISH_CASE_CANCEL, ProductionSchedule.STATUS.COMPLETED);
                }
                catch (Exception e) {
                    Log.e(getString(R.string.tag), e.getMessage());
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                // A schedule that lacks any of the four keys throws out of reset before any state
                // is cleared.
                throw new RuntimeException(e);
            }
        }

        // These assignments match the inline clearing in the HT_SETUP_FINISH_CASE_SUCCESS handler,
        // which repeats them without the cancel events; the two places need to stay in step.
        scan_step = 0;
        scan_pc_step = 0;
        setup_act_qty = 0;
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

        txt_cont_no.setBackgroundColor(getColor(R.color.btn_background));
        txt_qty_case.setBackgroundColor(getColor(R.color.btn_background));
        txt_pc_no1.setBackgroundColor(getColor(R.color.btn_background));
        txt_pc_no2.setBackgroundColor(getColor(R.color.btn_background));
        txt_pc_no3.setBackgroundColor(getColor(R.color.btn_background));
        txt_type1.setBackgroundColor(getColor(R.color.btn_background));
        txt_type2.setBackgroundColor(getColor(R.color.btn_background));
        txt_type3.setBackgroundColor(getColor(R.color.btn_background));

        txt_model_no.setBackgroundColor(getColor(R.color.btn_background));
        txt_model_no.setText("");

        // mapItems.clear() also empties mapItemsArea when the two share one object; the later
        // clear handles the case where they do not.
        tbl_contents_label_scan.removeAllViews();
        mapItems.clear();
        keymap_label_scan.clear();

        btn_confirm.setEnabled(false);
        btn_confirm.setBackgroundColor(getColor(R.color.btn_background));

        mapItems_No_Area.clear();
        mapItemsArea.clear();
        scan_area = false;
    }

    @Override
    public void onFinished(String data) {

    }

    /**
     * Handles one scanner read. It first applies the waiting and locked guards, then chooses a
     * step from the read's length and runs it. Any exception inside the steps ends in a retry
     * alert.
     */
    @Override
    public void processData(String data, DecodeResult.Result result, String codeType) {

        // if application waiting for the response from websocket, then prevent from further operation.
        if (waiting_ws_response && Settings.getMgmtList().get("HT_WAIT_SERVER_RESPONSE").equals("1")) {
            // The alert only informs: the scan is dropped and has to be repeated once the reply
            // has come in.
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

        // if screen locked. the scanned data should be treated as a password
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
            // Newlines are dropped before the length test, so a label sent with a trailing line
            // break still measures 12 or 17.
            data = data.replace("\n", "");
            if(data.equals("")) return;
            else{
                // A length of 12 means a PC label and 17 a module label. Any other length keeps
                // the pending step: before any scan it is read as a PC label, after a PC label it
                // fails the module check with E110, and after a module label it is taken as an
                // area code.
                if(data.length() == 12)
                    scan_step = 0;
                else if(data.length() == 17)
                    scan_step = 1;
            }

            switch (scan_step) {
                case 0:
                    // The slot shown is the one scan_pc_step points at; at 3 the label is kept in
                    // pc_no but fills no slot.
                    pc_no = data.trim();
                    switch (scan_pc_step)
                    {
                        case 0:
                            txt_pc_no1.setText(data.trim());
                            txt_pc_no1.setBackgroundColor(getColor(R.color.green));
                            break;
                        case 1:
                            txt_pc_no2.setText(data.trim());
                            txt_pc_no2.setBackgroundColor(getColor(R.color.green));
                            break;
                        case 2:
                            txt_pc_no3.setText(data.trim());
                            txt_pc_no3.setBackgroundColor(getColor(R.color.green));
                            break;

                    }
                    scan_step++;
                    break;

                case 1:
                    Log.d(getString(R.string.tag), "data read len => " + data.length());
                    // A valid module label has 17 characters and no inner space, unless it
                    // contains PPP anywhere, in which case a space is allowed.
                    if (data.length() == 17 && (!data.trim().contains(" ") || data.contains("PPP"))) {
                        final String _module_code = data.trim();
                        // Characters 0 to 3 give the control number, 5 to 7 the mtoc and 8 onward
                        // the case number; character 4 is skipped. For 1234-ABC000000042 that
                        // gives 1234, ABC and 000000042.
                        final String _control_no = _module_code.substring(0, 4);
                        final String _case_no = _module_code.substring(8);
                        final String _first_3_mtoc = _module_code.substring(5, 8);
                        final String _s_case_no;
                        Log.d(getString(R.string.tag), "read _first_3_mtoc => " + _first_3_mtoc);
                        // PPP labels carry the case number after a space instead. For example,
                        // 1234-PPP 00000007 splits on the space into the token 00000007.
                        if (_first_3_mtoc.equals("PPP")) {
                            String[] tokens = _module_code.split(" ");
                            _s_case_no = tokens[1];
                        } else _s_case_no = _case_no;
                        // The regex strips leading spaces and zeros but always keeps one
                        // character, so 000000042 becomes 42 and 000000000 becomes 0 rather than
                        // an empty string. A non-numeric case number throws and ends in the retry
                        // alert at the bottom.
                        final int case_no = Integer.parseInt(_s_case_no.replaceFirst("^[\\s0]+(?!$)", ""));

                        control_no = _control_no;
                        this.case_no = case_no;
                        this.m_toc = _first_3_mtoc;

                        // event log for in-progress step
                        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                        String date = df.format(new SimpleDateFormat("dd-MMM-yy").parse(txt_van_date.getText().toString(), new ParsePosition(0)));
                        try {
                            // The server answers with an EVENT_LOG_ACK naming
                            // HT_SETUP_FINISH_CASE_SCAN_STEP1_SUCCESS or
                            // HT_SETUP_FINISH_CASE_SCAN_STEP1_FAILED, and onMessage handles both.
                            WsClient.sendWsEventLog(this, new HashMap<String, Object>() {
                                {
                                    put("pc_no", pc_no);
                                    put("control_no", _control_no);
                                    put("case_no", case_no);
                                    put("mtoc", _first_3_mtoc);
                                    put("van_date", date);
                                }
                            }, WsProtocol.EVENT.HT_SETUP_FINISH_CASE_SCAN_STEP1, ProductionSchedule.STATUS.WORKING);
                        } catch (Exception e) {
                            Log.e(getString(R.string.tag), e.getMessage());
                        }
                        // At step 2, the next scan of any length other than 12 or 17 is taken as
                        // an area code.
                        scan_step++;
                    } else {
                        // scanned module code format is not correct.
                        final String finalData = data;
                        WsClient.sendWsEventLog(this, new HashMap<String, Object>() {
                            {
                                put("event_det", finalData);
                                put("error_code", ErrorCode.E110.getId());
                                put("error_det", ErrorCode.E110.getDet());
                            }
                        }, WsProtocol.EVENT.HT_SETUP_FINISH_CASE_SCAN_STEP1_FAILED, ProductionSchedule.STATUS.NG);

                        // The screen is locked first, so any scan while the alert is up goes down
                        // the password path. A successful leader unlock clears the lock inside
                        // alertError and leaves the step at 1, ready for a rescan.
                        screen_locked = true;
                        alertError(ErrorCode.E110.toString(), new ActionListenerCallback() {
                            @Override
                            public void onActionSuccess(String success) throws Exception {
                            }

                            @Override
                            public void onActionFailure(Throwable throwable) {
                                // Failure messages carry an ErrorCode id as text, for example E112
                                // when the scanned code belongs to no user. The toast shows the
                                // code, the failed unlock is logged to the server, and the alert
                                // stays locked.
                                ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(throwable.getMessage()));
                                Toast.makeText(SetupFinishCaseActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();
                                try {
                                    WsClient.sendWsEventLog(SetupFinishCaseActivity.this, new HashMap<String, Object>() {
                                        {
                                            put("event_det", WsProtocol.EVENT.HT_SETUP_FINISH_CASE_SCAN_STEP1_FAILED);
                                            put("error_code", errorCode.getId());
                                            put("error_det", errorCode.getDet());
                                        }
                                    }, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);
                                }
                                catch (Exception e) {
                                    Log.e(getString(R.string.tag), e.getMessage());
                                }
                            }
                        }, true);
                    }
                    break;
                case 2:
                    // Any scan that reaches this step is stored as the area id and redraws the
                    // table from mapItems; the rows drawn do not depend on the area value.
                    scan_area = true;
                    AreaID = data;
                    redrawContentsLabelScanList();
                    break;


            }
        } catch (Exception e) {
            // Any exception from the steps, such as an unparsable case number, clears the lock and
            // shows a dismissable alert. scan_step stays where it was.
            Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
            screen_locked = false;
            alertError("Please try again!!", new ActionListenerCallback() {
                @Override
                public void onActionSuccess(String successMessage) throws Exception {
                }

                @Override
                public void onActionFailure(Throwable throwableError) {
                }
            }, false);
        }
    }

    /**
     * Redraws the table and scrolls to its last row.
     */
    private void redrawContentsLabelScanList() {
        redrawContentsLabelScanList(null);
    }

    /**
     * Rebuilds the table with one row per listed schedule: the last six characters of pc_no, the
     * control number, the case number and a 1/0 or 1/1 status, with done rows in green. Rows
     * appear in mapItems insertion order. Each done row adds one to setup_act_qty, which this
     * method never zeroes.
     */
    private void redrawContentsLabelScanList(String scroll_to_schedule_id) {
        Log.d(getString(R.string.tag), "redrawContentsLabelScanList() called");
        try {
            TableRow trScrollTo = null;
            Context context = getApplicationContext();
            tbl_contents_label_scan.removeAllViews();

            int i = 0;

            // comparator
            Comparator<JSONObject> comparator = (o1, o2) -> {
                try {
                    if (o1.getString("model_no").equalsIgnoreCase("PPP")) {
                        return o1.getInt("item_no") - o2.getInt("item_no");
                    }
                    return o1.getInt("case_packing_seq") - o2.getInt("case_packing_seq");
                }
                catch (Exception e) {
                }
                return 0;
            };

            int default_bg_color = Color.YELLOW;
            int finished_bg_color = Color.GREEN;
            int illegal_bg_color = Color.RED;
            int default_tx_color = Color.BLACK;

            // the area list is the scanned item list from here on
            mapItemsArea = mapItems;
            for (final JSONObject schedule : mapItemsArea.values()) {
                i++;
                TextView txt;
                int bg_color;
                int tx_color;
                String status;
                // Odd rows get alpha 16 and even rows alpha 48 on the same grey, which gives
                // stripes; the first row is lighter than the second.
                int alpha = (i % 2 == 0) ? 48 : 16;

                bg_color = Color.argb(alpha, 170, 170, 170);
                tx_color = default_tx_color;

                // A case counts as done when its own pc|control|case key equals the key built from
                // the _scan fields, or when setup_status is R. All seven fields must exist;
                // otherwise getString throws, drawing stops at this row and the earlier rows stay
                // on screen.
                String id = schedule.getString("pc_no") + "|" + schedule.getString("control_no") + "|" + schedule.getString("c_no");
                String id_scan = schedule.getString("pc_no_scan") + "|" + schedule.getString("control_no_scan") + "|" + schedule.getString("case_no_scan");

                String pc_no = schedule.getString("pc_no");
                String control_no = schedule.getString("control_no");
                String case_no = schedule.getString("c_no");
                String case_status = schedule.getString("setup_status");

                status = "1/0";

                if(id.equals(id_scan)){
                    bg_color = finished_bg_color;
                    status = "1/1";
                    setup_act_qty = setup_act_qty + 1;
                }
                else if(case_status.equals("R")){
                    bg_color = finished_bg_color;
                    status = "1/1";
                    setup_act_qty = setup_act_qty + 1;
                }

                // table row
                TableRow tr = new TableRow(context);
                TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                lp.setMargins(1, 1, 1, 1);
                tr.setLayoutParams(lp);

                txt = new TextView(context);
                // pc_no must have at least six characters; a shorter value throws here and ends
                // the redraw in the same way.
                txt.setText(pc_no.substring(pc_no.length() - 6));
                txt.setWidth(100);
                txt.setHeight(30);
                txt.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                txt.setBackgroundColor(bg_color);
                txt.setTextColor(tx_color);
                txt.setPadding(1, 5, 0,  0);
                txt.setLayoutParams(lp);
                tr.addView(txt);

                txt = new TextView(context);
                txt.setText(control_no);
                txt.setWidth(70);
                txt.setHeight(30);
                txt.setBackgroundColor(bg_color);
                txt.setTextColor(tx_color);
                txt.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                txt.setPadding(1, 5, 0,  0);
                txt.setLayoutParams(lp);
                tr.addView(txt);

                txt = new TextView(context);
                txt.setText(case_no);
                txt.setWidth(70);
                txt.setHeight(30);
                txt.setBackgroundColor(bg_color);
                txt.setTextColor(tx_color);
                txt.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                txt.setPadding(1, 5, 0,  0);
                txt.setLayoutParams(lp);
                tr.addView(txt);

                txt = new TextView(context);
                txt.setText(status);
                txt.setWidth(60);
                txt.setHeight(30);
                txt.setBackgroundColor(bg_color);
                txt.setTextColor(tx_color);
                txt.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                txt.setPadding(1, 5, 0,  0);
                txt.setLayoutParams(lp);
                tr.addView(txt);

                // add the row
                tbl_contents_label_scan.addView(tr);

                // With no target id, trScrollTo is overwritten on every row and ends as the last
                // one. Otherwise it is the row whose schedule id matches, ignoring case.
                if (scroll_to_schedule_id == null) {
                    trScrollTo = tr;
                }
                else if (schedule.getString("id").equalsIgnoreCase(scroll_to_schedule_id)) {
                    trScrollTo = tr;
                }
            }
            if (trScrollTo != null) {
                // Posting defers the scroll until the new rows have been laid out.
                scr_contents.post(new ScrollToTrick(scr_contents, trScrollTo));
            }
        }
        catch (Exception e) {
            Log.e(getString(R.string.tag), e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Clears the waiting flag at once on the calling thread, then parses and applies the message
     * on the UI thread because it touches views. Unknown commands and events throw inside run and
     * are only logged.
     */
    @Override
    public void onMessage(WebSocket webSocket, String text) {
        waiting_ws_response = false;
        Log.d(getString(R.string.tag), String.format("%s : received[len=%d] -> \"%s\"", getLocalClassName(), text.length(), text));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject j = new JSONObject(text);
                    Log.d(getString(R.string.tag), "cmd=>" + j.getString("cmd"));
                    switch (WsProtocol.COMMAND.valueOf(j.getString("cmd"))) {
                        case HELLO:
                            // Stores the id the server assigns as the client id and answers with a
                            // register request.
                            final JSONObject j_ext = new JSONObject(j.getString("ext"));
                            WsClient.getInstance();
                            WsClient.client_id = j_ext.getInt("id");
                            WsClient.sendWs(SetupFinishCaseActivity.this, null, WsProtocol.COMMAND.REGISTER_REQUEST);
                            break;
                        case DATA_REDRAW_REQUEST:
                            break;
                        case DEVICE_PAIRING_NOTIFY_REQUEST:
                            // The server names one paired tablet; that name replaces the label and
                            // the server gets an acknowledgement.
                            lbl_tablet_no.setText(j.getJSONObject("ext").getString("device_id"));
                            WsClient.sendWs(SetupFinishCaseActivity.this, null, WsProtocol.COMMAND.DEVICE_PAIRING_NOTIFY_ACK);
                            break;
                        case GET_PAIRED_DEVICE_ACK:
                            // Device ids are joined with commas, so T1 and T2 become T1,T2. An
                            // empty array leaves the label blank.
                            lbl_tablet_no.setText("");
                            JSONArray j_devices = new JSONArray(j.getString("ext"));
                            if (j_devices.length() > 0) {
                                String device_ids = "";
                                for (int i = 0; i < j_devices.length(); i++) {
                                    device_ids = String.format("%s%s%s", device_ids, i > 0 ? "," : "", j_devices.getJSONObject(i).getString("device_id"));
                                }
                                lbl_tablet_no.setText(device_ids);
                            }
                            break;
                        case EVENT_LOG_ACK:
                            Log.d(getString(R.string.tag), j.has("ext") ? "has ext" : "don't have ext");
                            // Acks with no ext, or with no event name in ext, fall through without
                            // effect.
                            if (j.has("ext") && j.getJSONObject("ext").has("event")) {
                                Log.d(getString(R.string.tag), "event=>" + j.getJSONObject("ext").getString("event"));
                                switch (WsProtocol.EVENT.valueOf(j.getJSONObject("ext").getString("event"))) {
                                    case HT_SETUP_FINISH_CASE_SCAN_STEP1_SUCCESS:
                                        Log.d(getString(R.string.tag), j.getJSONObject("ext").has("event_det") ? "has event_det" : "don't have event_det");
                                        if (j.getJSONObject("ext").has("event_det")) {

                                            j_schedules = j.getJSONObject("ext").getJSONArray("event_det");
                                            Log.d(getString(R.string.tag), String.format("Size of Receive finish case list : %d", j_schedules.length()));
                                            boolean is_update_contentslabelscanlist_required = false;
                                            if(j_schedules.length()==0) {
                                                Toast.makeText(SetupFinishCaseActivity.this, "Not found receive finish case", Toast.LENGTH_SHORT).show();
                                            }
                                            else {
                                                //parse the schedules
                                                setup_act_qty = 0;
                                                // A further label of the PC in the last filled slot
                                                // keeps that slot.
                                                if (scan_pc_step > 0 && pc_no.equals(new EditText[]{txt_pc_no1, txt_pc_no2, txt_pc_no3}[scan_pc_step - 1].getText().toString())) scan_pc_step--;
                                                for (int m = 0; m < j_schedules.length(); m++) {

                                                    JSONObject schedule = j_schedules.getJSONObject(m);

                                                    // Every schedule in the reply lands in mapItems
                                                    // whether or not its pc_no matches; only the slot
                                                    // text and model type need a match. The container
                                                    // and model fields end up showing the last schedule
                                                    // in the reply.
                                                    txt_cont_no.setBackgroundColor(getColor(R.color.green));
                                                    if(scan_pc_step == 0){
                                                        if (pc_no.equals(schedule.getString("pc_no"))) {
                                                            txt_pc_no1.setText(schedule.getString("pc_no"));
                                                            txt_type1.setText(schedule.getString("model_type"));
                                                            txt_pc_no1.setBackgroundColor(getColor(R.color.silver));
                                                        }
                                                    }
                                                    else if(scan_pc_step == 1){
                                                        if (pc_no.equals(schedule.getString("pc_no"))) {
                                                            txt_pc_no2.setText(schedule.getString("pc_no"));
                                                            txt_type2.setText(schedule.getString("model_type"));
                                                            txt_pc_no2.setBackgroundColor(getColor(R.color.silver));
                                                        }
                                                    }
                                                    else if(scan_pc_step == 2){
                                                        if (pc_no.equals(schedule.getString("pc_no"))) {
                                                            txt_pc_no3.setText(schedule.getString("pc_no"));
                                                            txt_type3.setText(schedule.getString("model_type"));
                                                            txt_pc_no3.setBackgroundColor(getColor(R.color.silver));
                                                        }
                                                    }
                                                    txt_cont_no.setText(schedule.getString("container_no"));
                                                    txt_model_no.setText(schedule.getString("model_no"));

                                                    String id = schedule.getString("pc_no") + "|" + schedule.getString("control_no")  + "|" + schedule.getString("c_no");
                                                    is_update_contentslabelscanlist_required = true;
                                                    // An existing key is replaced in place, so
                                                    // rescanning a case does not add a second row.
                                                    mapItems.put(id, schedule);
                                                }
                                                // Advancing stops at 3. After that, PC labels still
                                                // feed the events but fill no slot.
                                                if(scan_pc_step == 0) scan_pc_step = 1;
                                                else if(scan_pc_step == 1) scan_pc_step = 2;
                                                else if(scan_pc_step == 2) scan_pc_step = 3;
                                                if (is_update_contentslabelscanlist_required) {
                                                    redrawContentsLabelScanList();
                                                }

                                                // Plan and setup_act_qty both cover every row of
                                                // mapItems, including earlier PC scans. Example: 5
                                                // schedules with 3 green rows shows "5/3" in yellow.
                                                // Confirm is enabled only while act reaches plan.
                                                setup_plan_qty = mapItems.size();

                                                if (setup_plan_qty > 0) {
                                                    if (setup_plan_qty > setup_act_qty) {
                                                        txt_qty_case.setBackgroundColor(getColor(R.color.yellow));
                                                        btn_confirm.setEnabled(false);
                                                        btn_confirm.setBackgroundColor(getColor(R.color.btn_background));
                                                    } else {
                                                        txt_qty_case.setBackgroundColor(getColor(R.color.green));
                                                        btn_confirm.setEnabled(true);
                                                        btn_confirm.setBackgroundColor(getColor(R.color.green));
                                                    }
                                                }
                                                String qty_show = String.valueOf(setup_plan_qty) + "/" + String.valueOf(setup_act_qty);
                                                txt_qty_case.setText(qty_show);

                                            }
                                        }
                                        waiting_ws_response = false;
                                        break;

                                    case HT_SETUP_FINISH_CASE_SCAN_STEP1_FAILED:
                                        final String str_event_det = j.getJSONObject("ext").getString("event_det");
                                        // reset runs before the failure log, so every case listed
                                        // so far gets a cancel event and the screen starts over.
                                        reset();
                                        WsClient.sendWsEventLog(SetupFinishCaseActivity.this, null, WsProtocol.EVENT.HT_SETUP_FINISH_CASE_SCAN_STEP1_FAILED, ProductionSchedule.STATUS.NG);
                                        // The assignment in the last argument both locks the
                                        // screen and passes true as isLockScreen, so only a
                                        // permitted leader scan can close this alert.
                                        alertError(str_event_det, new ActionListenerCallback() {
                                            @Override
                                            public void onActionSuccess(String success) throws Exception {
                                            }
                                            @Override
                                            public void onActionFailure(Throwable throwable) {
                                                ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(throwable.getMessage()));
                                                Toast.makeText(SetupFinishCaseActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();
                                                try {
                                                    WsClient.sendWsEventLog(SetupFinishCaseActivity.this, new HashMap<String, Object>() {
                                                        {
                                                            put("event_det", WsProtocol.EVENT.HT_SETUP_FINISH_CASE_SCAN_STEP1_FAILED);
                                                            put("error_code", errorCode.getId());
                                                            put("error_det", errorCode.getDet());
                                                        }
                                                    }, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);
                                                }
                                                catch (Exception e) {
                                                    Log.e(getString(R.string.tag), e.getMessage());
                                                }
                                            }
                                        }, screen_locked = true);
                                        break;
                                    case HT_SETUP_FINISH_CASE_SUCCESS:
                                        // The message appears only when event_det is non-empty.
                                        // Its OK handler clears state the way reset does but sends
                                        // no cancel events, so the completed cases are not
                                        // cancelled.
                                        j_schedules = j.getJSONObject("ext").getJSONArray("event_det");
                                        if (j_schedules.length() > 0) {

                                            alertOk("All cases setup.", new ActionListenerCallback() {
                                                @Override
                                                public void onActionSuccess(String success) throws Exception {
                                                    try {
                                                        scan_step = 0;
                                                        scan_pc_step = 0;
                                                        setup_act_qty = 0;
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

                                                        txt_cont_no.setBackgroundColor(getColor(R.color.btn_background));
                                                        txt_qty_case.setBackgroundColor(getColor(R.color.btn_background));
                                                        txt_pc_no1.setBackgroundColor(getColor(R.color.btn_background));
                                                        txt_pc_no2.setBackgroundColor(getColor(R.color.btn_background));
                                                        txt_pc_no3.setBackgroundColor(getColor(R.color.btn_background));
                                                        txt_type1.setBackgroundColor(getColor(R.color.btn_background));
                                                        txt_type2.setBackgroundColor(getColor(R.color.btn_background));
                                                        txt_type3.setBackgroundColor(getColor(R.color.btn_background));

                                                        txt_model_no.setBackgroundColor(getColor(R.color.btn_background));
                                                        txt_model_no.setText("");

                                                        tbl_contents_label_scan.removeAllViews();
                                                        mapItems.clear();
                                                        keymap_label_scan.clear();

                                                        btn_confirm.setEnabled(false);
                                                        btn_confirm.setBackgroundColor(getColor(R.color.btn_background));

                                                        mapItems_No_Area.clear();
                                                        mapItemsArea.clear();
                                                        scan_area = false;
                                                    } catch (Exception e) {
                                                        Log.e(getString(R.string.tag), e.getMessage());
                                                        e.printStackTrace();
                                                    }
                                                }
                                                @Override
                                                public void onActionFailure(Throwable throwable) {
                                                }
                                            });
                                        }
                                        break;
                                    default:
                                        // Any other event name that parses as an EVENT ends here
                                        // and is logged by the outer catch; the logged text names
                                        // the command, not the event.
                                        throw new Exception("Unsupported command : " + j.getString("cmd"));
                                }
                            }
                            break;
                        default:
                            // Names outside COMMAND already throw in valueOf and reach the same
                            // catch.
                            throw new Exception("Unsupported command : " + j.getString("cmd"));
                    }
                }
                catch (Exception e) {
                    Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Maps the hardware keys P1 to P4 and ENT onto the on-screen buttons, going first to the
     * yes/no popup when it is showing.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d(getString(R.string.tag), String.format("keyCode: %d", keyCode));
        // P3 and P4 fall in this range but match no case, so they do nothing. ENT is handled here
        // only if its id lies between those of P1 and P4.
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
                    case ENT:
                        btn_confirm.performClick();
                        break;
                }
            }
        }
        else if (keyCode == KeyMapping.ENT.getId()) {
            // ENT clicks the alert popup's button first, which for a locked alert runs the
            // password check on whatever the field holds. Otherwise ENT confirms when confirm is
            // enabled. Returning false reports the key as not consumed.
            if (popupLayout2.getVisibility() == View.VISIBLE) {
                Button btn = findViewById(R.id.popupLayout2_btn1);
                btn.requestFocus();
                btn.performClick();
            }
            else if (btn_confirm.isEnabled()) {
                btn_confirm.performClick();
            }
            return false;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // back button is disabled for this activity
    }

    /**
     * Shows the yes/no popup with the given message colour and an optional dropdown. Its OK button
     * only hides the popup; its second button hides it and calls reset directly.
     */
    private void confirmation(String msg, int txtColor, boolean isBtnOkShow, ActionListenerCallback callback, SpinAdapter spinAdapter) {
        Log.d(getString(R.string.tag), "confirmation() " + msg);
        final RelativeLayout layout = this.popupLayout1;
        TextView lbl_msg = findViewById(R.id.popupLayout1_txt);
        Button btnOk = findViewById(R.id.popupLayout1_btn1);
        Button btnConfirm = findViewById(R.id.popupLayout1_btn2);
        Spinner ddl_options = findViewById(R.id.ddl_options);
        ddl_options.setVisibility(spinAdapter == null ? View.GONE : View.VISIBLE);
        if (spinAdapter != null) {
            ddl_options.setAdapter(spinAdapter);
        }
        lbl_msg.setText(msg);
        lbl_msg.setTextColor(txtColor);
        // With isBtnOkShow false, the OK button is made invisible but keeps its space in the
        // layout.
        btnOk.setVisibility(isBtnOkShow ? View.VISIBLE : View.INVISIBLE);
        layout.setVisibility(View.VISIBLE);
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    layout.setVisibility(View.GONE);
                }
                catch (Exception _e) {
                }
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    layout.setVisibility(View.GONE);
                    reset();
                }
                catch (Exception _e) {
                }
            }
        });
    }

    /**
     * Shows the alert popup as a plain OK box with no password field. The button hides it and
     * calls onActionSuccess with an empty string, and any exception from the callback is
     * swallowed.
     */
    private void alertOk(String msg, ActionListenerCallback callback) {
        //prevent from inputting to activity
        default_view.requestFocus();
        final RelativeLayout layout = this.popupLayout2;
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
            public void onClick(View view) {
                try {
                    layout.setVisibility(View.GONE);
                    callback.onActionSuccess("");
                }
                catch (Exception e) {
                }
            }
        });
    }

    /**
     * Shortcut for the red NG style, where LEVEL_PERMIT_UNLOCK_SCREEN names the setting that lists
     * the levels allowed to unlock.
     */
    private void alertError(final String msg, final ActionListenerCallback callback, final Boolean isLockScreen) {
        alertError(msg, callback, isLockScreen, R.string.LEVEL_PERMIT_UNLOCK_SCREEN, R.color.red, R.color.red, R.color.white, "NG");
    }

    /**
     * Shows the alert popup in the given colours. A locking alert shows an empty password field,
     * plays the siren for the NG prefix and labels the button scan. A non-locking alert hides the
     * field, plays a tone and labels the button ENT.
     */
    private void alertError(final String msg, final ActionListenerCallback callback, final Boolean isLockScreen, final int level_permit, int txt_color, int btn_bg_color, int btn_txt_color, String btn_prefix) {
        //prevent from inputting to activity
        default_view.requestFocus();
        final RelativeLayout layout = this.popupLayout2;
        TextView lbl_msg = findViewById(R.id.popupLayout2_txt);
        final Button btn = findViewById(R.id.popupLayout2_btn1);
        final EditText txt_leader_password = findViewById(R.id.txt_leader_password);
        txt_leader_password.setEnabled(false);
        if (isLockScreen) {
            txt_leader_password.setVisibility(View.VISIBLE);
            txt_leader_password.setText("");
            if (btn_prefix.equalsIgnoreCase("NG")) {
                Utils.playMedia(getApplicationContext(), R.raw.ship_siren);
            }
        }
        else {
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
            public void onClick(View view) {
                try {
                    if (!isLockScreen) {
                        layout.setVisibility(View.GONE);
                        callback.onActionSuccess("");
                    }
                    else {
                        // To unlock, the level_permit setting must exist (else E111), the scanned
                        // text must be a known user (else E112), and that user's level must appear
                        // among the setting's delimited tokens (else E122). Only then is the lock
                        // cleared and the scanned text passed to onActionSuccess.
                        if (!Settings.getMgmtList().containsKey(getString(level_permit))) {
                            // On any failure the popup stays up and screen_locked stays true, so
                            // the next scan counts as another attempt.
                            callback.onActionFailure(new Exception(String.valueOf(ErrorCode.E111.getId())));
                            return;
                        }
                        // For example, a setting that holds two level codes joined by the settings
                        // delimiter allows exactly those two levels, matched by exact string
                        // equality.
                        List<String> levelTokens = Arrays.asList(Settings.getMgmtList().get(getString(level_permit)).split(getString(R.string.DELIMITER_SETTINGS)));
                        EditText txt_leader_password = findViewById(R.id.txt_leader_password);
                        txt_leader_password.setEnabled(false);
                        // MainActivity.userHashMap is looked up by the scanned text itself.
                        if (MainActivity.userHashMap.containsKey(txt_leader_password.getText().toString())) {
                            User user = MainActivity.userHashMap.get(txt_leader_password.getText().toString());
                            if (levelTokens.contains(user.getLevel())) {
                                screen_locked = false;
                                layout.setVisibility(View.GONE);
                                callback.onActionSuccess(txt_leader_password.getText().toString());
                            }
                            else {
                                callback.onActionFailure(new Exception(String.valueOf(ErrorCode.E122.getId())));
                            }
                        }
                        else {
                            callback.onActionFailure(new Exception(String.valueOf(ErrorCode.E112.getId())));
                        }
                    }
                }
                catch (Exception e) {
                }
            }
        });
    }

    @Override
    public String getJobId() {
        return job_id;
    }

    /**
     * Reports the fixed stage SETUP_FINISH_CASE by its enum name.
     */
    @Override
    public String getStage() {
        return stage.toString();
    }

}

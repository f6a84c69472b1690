/*
 * Runs the receiving screen of a handheld scanner. A fixed-width label scan is parsed and sent
 * over the WsClient websocket as a step-1 event, and the server's reply loads the matching
 * schedules and totals. A checkpoint question must then be answered before the received quantity
 * is spread over those schedules and logged. processData and the button and key handlers send
 * requests, while onMessage, running on the UI thread, fills the shared fields (j_schedules,
 * checkpoint, totals, step1_event_id) that checkpoint_check later reads. Errors use one shared
 * popup, and locking errors keep it open until a permitted leader scan clears screen_locked; reset
 * starts each new job.
 */
package com.bravonor.anickd;

import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import okhttp3.WebSocket;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * processData overrides an inherited hook that receives decoded scans, and default_view is also
 * inherited. The interfaces are met by onFinished (empty), onMessage for websocket replies, and
 * getJobId and getStage.
 */
public class ReceivingActivity extends Scanner implements CallbackListener, MessageListener, CkdInterface {
    /**
     * Four menu buttons, also reached by keys P1 to P4 in onKeyUp, and four answer buttons whose
     * own text is passed to checkpoint_check as the chosen answer.
     */
    private Button btn_main_menu;
    private Button btn_clear;
    private Button btn_answer1;
    private Button btn_answer2;
    private Button btn_answer3;
    private Button btn_answer4;
    private Button btn_pending;
    private Button btn_ng;
    /**
     * lbl_tablet_no shows paired device ids sent by the server, and lbl_open_meiji_card appears
     * once a step-1 scan succeeds. The four checkpoint fields hold the correct text and three
     * decoys, in the slot order set by accept_choice.
     */
    private TextView lbl_tablet_no;
    private TextView lbl_open_meiji_card;
    private TextView txt_chk_point1;
    private TextView txt_chk_point2;
    private TextView txt_chk_point3;
    private TextView txt_chk_point4;

    /**
     * Page-1 fields, filled from the parsed label only after the server accepts the scan. txt_qty
     * stays editable, and its value at answer time is the quantity checkpoint_check receives.
     */
    private EditText txt_pc_no;
    private EditText txt_part_no;
    private EditText txt_part_color;
    private EditText txt_control_no;
    private EditText txt_qty;

    /**
     * Page 1 shows the scanned label details. Page 2 shows the checkpoint choices and becomes
     * visible only on a MEIJI_CARD_READY_REQUEST message.
     */
    private RelativeLayout content_page1;
    private RelativeLayout content_page2;

    /**
     * popupLayout1 is the reason picker used by confirmation. popupLayout2 is the one alert popup
     * shared by alertOk and alertError, so a new alert replaces the text and button handler of the
     * one showing.
     */
    private RelativeLayout popupLayout1;
    private RelativeLayout popupLayout2;

    /**
     * Built on first use of the pending or NG button from MainActivity.pendingMasterJsonArray,
     * then kept for the activity's life; reset does not clear them.
     */
    private SpinAdapter pendingSpinAdapter = null;
    private SpinAdapter ngSpinAdapter = null;

    /**
     * Values cut from the last scanned label. They survive reset and are sent again in the step-1
     * success logs.
     */
    private String part_no;
    private String part_color;
    private String pc_no;
    private String control_no;
    private String seq_itm;
    private String s_qty;

    /**
     * Selects the branch in processData; only step 0 has handling, and reset sets it back to 0.
     */
    private int scan_step = 0;
    private int icount_scan = 0;
    /**
     * Set once a scan is sent, and cleared by any incoming websocket message or by reset. While it
     * is set and HT_WAIT_SERVER_RESPONSE is "1", new scans are refused.
     */
    private boolean waiting_ws_response = false;
    /**
     * Set true just before each locking alertError and false before non-locking ones. While true,
     * scans go to the leader code field and the P menu keys are ignored; a permitted leader scan
     * clears it, and reset leaves it unchanged.
     */
    private boolean screen_locked = false;
    /**
     * Reported through getStage and never reassigned.
     */
    private ProductionSchedule.STAGE stage = ProductionSchedule.STAGE.RECEIVING;
    /**
     * Sum of plan minus actual quantity over the schedules from the last step-1 success reply. At
     * zero, checkpoint_check refuses answers, including before any scan.
     */
    private int total_remaining = 0;
    /**
     * Sum of actual quantities from the same reply, computed in the same loop as total_remaining.
     */
    private int total_received = 0;
    /**
     * Random hex id drawn by each reset and returned by getJobId.
     */
    private String job_id;
    /**
     * Schedules from the step-1 success reply, null until one arrives; the pending and NG buttons
     * do nothing while it is null. checkpoint_check raises their receive_act_qty in place.
     */
    private JSONArray j_schedules;
    /**
     * Schedules that took part of the received qty; these are the same objects held in
     * j_schedules. Created lazily and set back to null by reset.
     */
    private JSONArray matched_schedules;
    /**
     * Checkpoint question from the HT_RECEIVING_CHECKPOINT reply, with an accept_choice of "1" to
     * "4" added locally.
     */
    private JSONObject checkpoint;
    /**
     * Event id taken from the checkpoint reply and echoed in the checkpoint success log.
     */
    private String step1_event_id = "";

    /**
     * Handles each decoded scan. It refuses the scan while a reply is pending (when so
     * configured), treats it as a leader unlock attempt while locked, and otherwise parses the
     * label and sends it as a step-1 event.
     */
    @Override
    public void processData(String data, DecodeResult.Result result, String codeType) {

        /* block multiple inputs */
        if (waiting_ws_response && Settings.getMgmtList().get("HT_WAIT_SERVER_RESPONSE").equals("1")) {
            // Informational only: the empty callback means OK just closes the popup, and the scan
            // is dropped.
            this.alertOk("Please waiting for server response.", new ActionListenerCallback() {
                @Override
                public void onActionSuccess(String result) throws Exception {
                }

                @Override
                public void onActionFailure(Throwable throwable) {
                }
            });
            return;
        }

        /* if the screen is locked */
        if (this.screen_locked) {
            // While locked, the scan is the leader code. It is written into the disabled field and
            // the alert button is clicked, so alertError's handler checks that user's level.
            EditText txt_leader_password = findViewById(R.id.txt_leader_password);
            txt_leader_password.setEnabled(false);
            txt_leader_password.setText(data);
            Button btn = findViewById(R.id.popupLayout2_btn1);
            btn.performClick();
            return;
        }

        /* other incoming place to input */
        try {
            // Errors raised while parsing or sending the label are caught at the end of the method
            // and shown as an unlocked alert.
            Log.d(getString(R.string.tag), String.format("data read[%d bytes]: %s", data.length(), data));
            switch (this.scan_step) {
                case 0:
                    // Labels are fixed-width; records shorter than 143 characters are rejected
                    // with E110.
                    if (data.length() < 143) {
                        this.screen_locked = false;
                        // The false flag gives a tone alert dismissed with ENT; nothing is sent
                        // for a short record.
                        this.alertError(ErrorCode.E110.toString(), new ActionListenerCallback() {
                            @Override
                            public void onActionSuccess(String result) throws Exception {
                            }

                            @Override
                            public void onActionFailure(Throwable throwable) {
                            }
                        }, screen_locked);
                        return;
                    } else {
                        String pattern;
                        String[] part_fields;
                        // Fixed columns, end index exclusive: part number 0-28, color 59-69, PC no
                        // 70-84, control no and seq item 85-91, qty 92-98, receive date 111-118.
                        // The 143-character minimum covers the highest index used, 138.
                        this.part_no = data.substring(0, 29);
                        this.part_color = data.substring(59, 70).trim();
                        this.pc_no = data.substring(70, 85).trim();
                        this.control_no = data.substring(85, 92).trim();
                        this.seq_itm = data.substring(85, 92).trim();
                        this.s_qty = data.substring(92, 99).trim();
                        final String recv_date = data.substring(111, 119).trim();
                        // A "PPP" marker in columns 119-121 takes the control number from columns
                        // 134-137 instead; seq_itm keeps the value from columns 85-91.
                        if (data.substring(119, 122).equals("PPP")) {
                            this.control_no = data.substring(134, 138).trim();
                            Log.d(getString(R.string.tag), "Found PPP part change control_no=".concat(this.control_no));
                        }

                        /* separate partNo */
                        pattern = "([\\d\\w]{5})-([\\d\\w]{3})\\s-[\\d\\w\\-]{4,}\\s+\\(([\\w\\d\\-]{4,})\\).*";
                        // The pattern wants five word characters, a dash, three more, a space, a
                        // dash and a code of four or more, then a parenthesized code. If doScanner
                        // returns the three groups, "AB123-C45 -X9Y8 (Z77-1)" gives AB123, C45 and
                        // Z77-1, joined as "AB123C45 Z77-1".
                        part_fields = StringUtil.doScanner(this.part_no, pattern);
                        Log.d(getString(R.string.tag), String.format("part_no : \"%s\"", this.part_no));
                        Log.d(getString(R.string.tag), Arrays.deepToString(part_fields));
                        if (part_fields.length == 3) {
                            this.part_no = String.format("%s%s %s", part_fields[0], part_fields[1], part_fields[2]);
                        }
                        // Runs whether or not the pattern matched; the example above becomes
                        // "AB123C45 Z771", and an unmatched part number just loses its dashes and
                        // outer spaces.
                        this.part_no = this.part_no.replace("-", "").trim();
                        // pc_no also loses its dashes. These cleaned values are the ones shown on
                        // page 1 and sent in the success logs.
                        this.pc_no = this.pc_no.replace("-", "");
                        Log.d(getString(R.string.tag), String.format("%s,%s,%s,%s,%s", this.part_no, part_color, this.pc_no, control_no, s_qty));

                        // Set before sending so a second scan is refused until onMessage clears
                        // it. If the send throws, the catch shows a retry alert, but the flag
                        // stays set until a message arrives or reset runs.
                        waiting_ws_response = true;
                        // The outcome is not awaited here. onMessage acts on the later
                        // EVENT_LOG_ACK events HT_RECEIVING_SCAN_STEP1_SUCCESS,
                        // HT_RECEIVING_SCAN_STEP1_FAILED and WB_INVALID_CUTPART.
                        WsClient.sendWsEventLog(ReceivingActivity.this, new HashMap<String, Object>() {{
                            put("part_no", part_no);
                            put("part_color", part_color);
                            put("pc_no", pc_no);
                            put("control_no", control_no);
                            put("qty", s_qty);
                            put("recv_date", recv_date);
                            put("seq_itm", seq_itm);
                        }}, WsProtocol.EVENT.HT_RECEIVING_SCAN_STEP1, ProductionSchedule.STATUS.WORKING);
                        break;
                    }
                default:
                    break;
            }
        } catch (Exception e) {
            // Any failure while parsing or sending ends here with an unlocked alert, so the
            // operator can scan again.
            Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
            this.screen_locked = false;
            this.alertError("Please try again!!", new ActionListenerCallback() {
                @Override
                public void onActionSuccess(String result) throws Exception {
                }

                @Override
                public void onActionFailure(Throwable throwable) {
                }
            }, screen_locked);
        }
    }

    /**
     * Builds the screen, registers this activity as the WsClient message listener and starts a
     * fresh job with reset. It then asks the server to set the area and report paired devices, and
     * wires the buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receiving);

        this.default_view = findViewById(R.id.txt_tmp);

        // Registered before any request goes out, so replies such as GET_PAIRED_DEVICE_ACK reach
        // onMessage.
        WsClient.getInstance().setOnMessageListener(ReceivingActivity.this);

        btn_main_menu = findViewById(R.id.btn_main_menu);
        btn_clear = findViewById(R.id.btn_clear);
        btn_pending = findViewById(R.id.btn_pending);
        btn_ng = findViewById(R.id.btn_ng);

        btn_answer1 = findViewById(R.id.btn_answer1);
        btn_answer2 = findViewById(R.id.btn_answer2);
        btn_answer3 = findViewById(R.id.btn_answer3);
        btn_answer4 = findViewById(R.id.btn_answer4);

        txt_pc_no = findViewById(R.id.txt_pc_no);
        txt_part_no = findViewById(R.id.txt_part_no);
        txt_part_color = findViewById(R.id.txt_part_color);
        txt_control_no = findViewById(R.id.txt_control_no);
        txt_qty = findViewById(R.id.txt_qty);

        txt_chk_point1 = findViewById(R.id.txt_chk_point1);
        txt_chk_point2 = findViewById(R.id.txt_chk_point2);
        txt_chk_point3 = findViewById(R.id.txt_chk_point3);
        txt_chk_point4 = findViewById(R.id.txt_chk_point4);

        lbl_tablet_no = findViewById(R.id.lbl_tablet_no);
        lbl_open_meiji_card = findViewById(R.id.lbl_open_meiji_card);

        content_page1 = findViewById(R.id.content_page1);
        content_page2 = findViewById(R.id.content_page2);

        popupLayout1 = findViewById(R.id.popupLayout1);
        popupLayout2 = findViewById(R.id.popupLayout2);

        // reset uses the page and text views found above, so it must stay after them.
        reset();

        /***************************************
         * F U N C T I O N S
         ***************************************/
        try {
            // Both requests are sent before any scan. A send failure is only logged, and the
            // screen stays usable.
            WsClient.sendWs(ReceivingActivity.this, new HashMap<String, Object>() {{
                put("area", ProductionSchedule.AREA.RECEIVING);
            }}, WsProtocol.COMMAND.SET_AREA_REQUEST);

            /* get paired device name */
            WsClient.sendWs(this, null, WsProtocol.COMMAND.GET_PAIRED_DEVICE_REQUEST);
        } catch (Exception e) {
            Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
        }
        btn_main_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The screen can be left only here, since onBackPressed does nothing.
                ReceivingActivity.this.finish();
            }
        });

        btn_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReceivingActivity.this.reset();
            }
        });

        // Pending flow: it needs loaded schedules, builds the reason list once, asks for a reason
        // and logs a PENDING event for every schedule.
        btn_pending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No step-1 schedules yet means there is nothing to mark pending, so the click is
                // ignored.
                if (ReceivingActivity.this.j_schedules == null) {
                    return;
                }
                if (ReceivingActivity.this.pendingSpinAdapter == null) {
                    // Only master rows whose "sec" is "pending", in any letter case, become
                    // choices, each keeping its id and mesg text.
                    JSONArray jArray = MainActivity.pendingMasterJsonArray;

                    /* set spin adapter for pending selection */
                    if (jArray != null) {
                        try {
                            // An empty master list returns without any message. A list with no
                            // pending rows instead locks with E115 below, and so does a null
                            // master list.
                            if (jArray.length() == 0) {
                                return;
                            }

                            List<PendingMaster> list = new ArrayList<>();

                            for (int i = 0; i < jArray.length(); i++) {
                                // getString throws if a row lacks sec, id or mesg, which ends in
                                // the catch below.
                                if (jArray.getJSONObject(i).getString("sec").equalsIgnoreCase("pending")) {
                                    String id = jArray.getJSONObject(i).getString("id");
                                    String name = jArray.getJSONObject(i).getString("mesg");
                                    list.add(new PendingMaster(id, name));
                                }
                            }

                            PendingMaster[] pendingMasters = list.toArray(new PendingMaster[0]);
                            Log.d(getString(R.string.tag), Arrays.deepToString(pendingMasters));

                            // Assigned only after a full build. A parse error leaves it null, so
                            // after the error alert the check below takes over the popup with the
                            // locking E115 alert, and the next click tries the build again.
                            pendingSpinAdapter = new SpinAdapter(getApplicationContext(), R.layout.spinner_usr_list, pendingMasters);
                        } catch (Exception e) {
                            Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
                            ReceivingActivity.this.screen_locked = false;
                            ReceivingActivity.this.alertError(e.getMessage(), new ActionListenerCallback() {
                                @Override
                                public void onActionSuccess(String result) throws Exception {
                                }

                                @Override
                                public void onActionFailure(Throwable throwable) {
                                }
                            }, screen_locked);
                        }
                    }
                }

                /* check if selection spin adapter is null */
                if (pendingSpinAdapter == null || pendingSpinAdapter.getCount() == 0) {
                    // A missing or empty reason list locks the screen with E115.
                    ReceivingActivity.this.screen_locked = true;
                    // Locking: leaving needs a leader scan, and the failure callback below logs
                    // each rejected attempt.
                    ReceivingActivity.this.alertError(ErrorCode.E115.toString(), new ActionListenerCallback() {
                        @Override
                        public void onActionSuccess(String result) throws Exception {
                        }

                        @Override
                        public void onActionFailure(Throwable throwable) {
                            // throwable carries the numeric ErrorCode id set by alertError (E111,
                            // E112 or E122). It is turned back into the code for the toast and the
                            // unlock-failure log, and the screen stays locked.
                            ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(throwable.getMessage()));
                            Toast.makeText(ReceivingActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();
                            try {
                                WsClient.sendWsEventLog(ReceivingActivity.this, new HashMap<String, Object>() {{
                                    put("event_det", WsProtocol.EVENT.HT_RECEIVING_PENDING);
                                    put("error_code", errorCode.getId());
                                    put("error_det", errorCode.getDet());
                                }}, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);
                            } catch (Exception e) {
                                Log.e(getString(R.string.tag), e.getMessage());
                            }
                        }
                    }, screen_locked);
                    return;
                }

                /* launch confirmation */
                ReceivingActivity.this.confirmation(
                        "Please select the reason for pending.",
                        ReceivingActivity.this.getColor(R.color.red),
                        true, new ActionListenerCallback() {
                            // Receives the selected reason's name. The popup's Ok button cancels
                            // through onActionFailure, which does nothing here.
                            @Override
                            public void onActionSuccess(String result) throws Exception {
                                /* make pending comment */

                                /* iterate application */
                                for (int i = 0; i < j_schedules.length(); i++) {
                                    // One event per schedule, all with the same reason, so every
                                    // schedule of the scanned label gets status PENDING.
                                    JSONObject jobj = j_schedules.getJSONObject(i);
                                    WsClient.sendWsEventLog(ReceivingActivity.this, new HashMap<String, Object>() {{
                                        put("event_det", result);
                                        put("schedule_id", jobj.getString("id"));
                                    }}, WsProtocol.EVENT.HT_RECEIVING_PENDING, ProductionSchedule.STATUS.PENDING);
                                }
                                // reset runs only after OK, so the scanned details stay on screen
                                // until then.
                                ReceivingActivity.this.alertOk("Pending saved.", new ActionListenerCallback() {
                                    @Override
                                    public void onActionSuccess(String result) throws Exception {
                                        /* re-initial screen */
                                        ReceivingActivity.this.reset();
                                    }

                                    @Override
                                    public void onActionFailure(Throwable throwable) {
                                    }
                                });
                            }

                            @Override
                            public void onActionFailure(Throwable throwable) {
                            }
                        }, pendingSpinAdapter);
            }
        });

        // NG flow mirrors the pending one, using rows whose "sec" is "ng", E116 for an empty list
        // and status NG in the logs.
        btn_ng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ReceivingActivity.this.j_schedules == null) {
                    return;
                }
                // Cached apart from the pending adapter, so each list is built on its own first
                // use.
                if (ReceivingActivity.this.ngSpinAdapter == null) {
                    JSONArray jArray = MainActivity.pendingMasterJsonArray;

                    /* set spin adapter for NG selection */
                    if (jArray != null) {
                        try {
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

                            PendingMaster[] pendingMasters = list.toArray(new PendingMaster[0]);
                            Log.d(getString(R.string.tag), Arrays.deepToString(pendingMasters));

                            ngSpinAdapter = new SpinAdapter(getApplicationContext(), R.layout.spinner_usr_list, pendingMasters);
                        } catch (Exception e) {
                            Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
                            ReceivingActivity.this.screen_locked = false;
                            ReceivingActivity.this.alertError(e.getMessage(), new ActionListenerCallback() {
                                @Override
                                public void onActionSuccess(String result) throws Exception {
                                }

                                @Override
                                public void onActionFailure(Throwable throwable) {
                                }
                            }, screen_locked);
                        }
                    }
                }

                /* check if selection spin adapter is null */
                if (ngSpinAdapter == null || ngSpinAdapter.getCount() == 0) {
                    // A missing or empty NG reason list locks the screen with E116.
                    ReceivingActivity.this.screen_locked = true;
                    // Same unlock-failure logging as the pending path, with HT_RECEIVING_NG as
                    // event_det.
                    ReceivingActivity.this.alertError(ErrorCode.E116.toString(), new ActionListenerCallback() {
                        @Override
                        public void onActionSuccess(String result) throws Exception {
                        }

                        @Override
                        public void onActionFailure(Throwable throwable) {
                            ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(throwable.getMessage()));
                            Toast.makeText(ReceivingActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();
                            try {
                                WsClient.sendWsEventLog(ReceivingActivity.this, new HashMap<String, Object>() {{
                                    put("event_det", WsProtocol.EVENT.HT_RECEIVING_NG);
                                    put("error_code", errorCode.getId());
                                    put("error_det", errorCode.getDet());
                                }}, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);
                            } catch (Exception e) {
                                Log.e(getString(R.string.tag), e.getMessage());
                            }
                        }
                    }, screen_locked);
                    return;
                }

                /* launch confirmation */
                ReceivingActivity.this.confirmation(
                        "Please select the reason for NG.",
                        ReceivingActivity.this.getColor(R.color.red),
                        true, new ActionListenerCallback() {
                            @Override
                            public void onActionSuccess(String result) throws Exception {

                                /* make NG comment */
                                /* iterate application */
                                for (int i = 0; i < j_schedules.length(); i++) {
                                    // Each schedule gets an HT_RECEIVING_NG event with the chosen
                                    // reason as event_det.
                                    JSONObject jobj = j_schedules.getJSONObject(i);
                                    WsClient.sendWsEventLog(ReceivingActivity.this, new HashMap<String, Object>() {{
                                        put("event_det", result);
                                        put("schedule_id", jobj.getString("id"));
                                    }}, WsProtocol.EVENT.HT_RECEIVING_NG, ProductionSchedule.STATUS.NG);
                                }
                                ReceivingActivity.this.alertOk("NG saved.", new ActionListenerCallback() {
                                    @Override
                                    public void onActionSuccess(String result) throws Exception {
                                        /* re-initial screen */
                                        ReceivingActivity.this.reset();
                                    }

                                    @Override
                                    public void onActionFailure(Throwable throwable) {
                                    }
                                });
                            }

                            @Override
                            public void onActionFailure(Throwable throwable) {
                            }
                        }, ngSpinAdapter);
            }
        });

        // The answer is the button's text. It is compared with accept_choice as a string and
        // parsed as an int on a wrong answer.
        btn_answer1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkpoint_check(btn_answer1.getText().toString());
            }
        });
        btn_answer2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkpoint_check(btn_answer2.getText().toString());
            }
        });
        btn_answer3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkpoint_check(btn_answer3.getText().toString());
            }
        });
        btn_answer4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkpoint_check(btn_answer4.getText().toString());
            }
        });
    }

    /**
     * Judges an answer to the shown checkpoint. A match validates txt_qty, spreads it over the
     * schedules and logs success with status RECEIVED; a mismatch locks the screen and logs the
     * decoy that was picked. It needs total_remaining above zero and a stored checkpoint;
     * otherwise it alerts, and a missing checkpoint locks with E114.
     */
    private void checkpoint_check(final String ans) {
        if (this.total_remaining == 0) {
            // Also reached before any scan, since total_remaining starts at zero.
            this.alertOk("This job has already finished.", new ActionListenerCallback() {
                @Override
                public void onActionSuccess(String result) throws Exception {
                }

                @Override
                public void onActionFailure(Throwable throwable) {
                }
            });
            return;
        }
        Log.d(getString(R.string.tag), "check answer: " + ans);
        if (this.checkpoint != null) {
            try {
                if (ans.equalsIgnoreCase(this.checkpoint.getString("accept_choice"))) {
                    // A non-numeric qty throws here and lands in the outer catch, which shows the
                    // message on an unlocked alert.
                    final int i_receive = Integer.parseInt(txt_qty.getText().toString());
                    // The accepted range is 1 to total_remaining. With 7 remaining, 0 and 8 are
                    // both refused, and focus returns to the qty field after OK.
                    if (i_receive <= 0) {
                        screen_locked = false;
                        alertError("The receive qty should be more than zero.", new ActionListenerCallback() {
                            @Override
                            public void onActionSuccess(String result) throws Exception {
                                txt_qty.requestFocus();
                            }

                            @Override
                            public void onActionFailure(Throwable throwable) {
                            }
                        }, screen_locked);
                        return;
                    } else if (i_receive > this.total_remaining) {
                        screen_locked = false;
                        alertError(String.format("The receive number is exceed the remaining[%d].", this.total_remaining), new ActionListenerCallback() {
                            @Override
                            public void onActionSuccess(String result) throws Exception {
                                txt_qty.requestFocus();
                            }

                            @Override
                            public void onActionFailure(Throwable throwable) {
                            }
                        }, screen_locked);
                        return;
                    }

                    /* input Qty */
                    if (this.matched_schedules == null) {
                        // Created once per job; reset sets it back to null.
                        this.matched_schedules = new JSONArray();
                    }

                    // Fills schedules in order up to their open quantity, skipping those with none
                    // open. Example: plan/actual 10/8 and 5/0 with 4 received. The first takes 2
                    // (now 10/10), the second takes the other 2 (now 5/2), and both go into
                    // matched_schedules.
                    int able_to_receive = 0;
                    int remaining_receive = i_receive;
                    for (int i = 0; i < this.j_schedules.length(); i++) {
                        JSONObject jsonObject = this.j_schedules.getJSONObject(i);
                        able_to_receive = jsonObject.getInt("receive_plan_qty") - jsonObject.getInt("receive_act_qty");
                        if (able_to_receive == 0) {
                            continue;
                        }
                        if (remaining_receive <= able_to_receive) {
                            // Writes into the shared schedule object, so j_schedules shows the new
                            // actual qty too.
                            jsonObject.put("receive_act_qty", jsonObject.getInt("receive_act_qty") + remaining_receive);
                            this.matched_schedules.put(jsonObject);
                            break;
                        } else {
                            // This schedule is filled to its plan, and the rest carries on to the
                            // next one.
                            jsonObject.put("receive_act_qty", jsonObject.getInt("receive_act_qty") + able_to_receive);
                            remaining_receive -= able_to_receive;
                            this.matched_schedules.put(jsonObject);
                        }
                    }

                    /* local get schedule id */
                    String schedule_ids = "";
                    // Every schedule id of the scan is joined with commas, including those that
                    // received nothing; ids 11 and 12 give "11,12".
                    for (int i = 0; i < this.j_schedules.length(); i++) {
                        schedule_ids += (i == 0 ? "" : ",") + this.j_schedules.getJSONObject(i).getString("id");
                    }
                    final String finalSchedule_ids = schedule_ids;
                    // The log carries the updated matched schedules, the correct answer's text and
                    // the step-1 event id from the checkpoint reply.
                    WsClient.sendWsEventLog(ReceivingActivity.this, new HashMap<String, Object>() {{
                        put("schedules", matched_schedules);
                        put("event_det", checkpoint.get("chk_point").toString());
                        put("error_code", "0");
                        put("step1_event_id", step1_event_id);
                        put("error_det", "Correct checkpoint.");
                        put("schedule_id", finalSchedule_ids);
                    }}, WsProtocol.EVENT.HT_RECEIVING_CHECKPOINT_SUCCESS, ProductionSchedule.STATUS.RECEIVED);

                    /* maybe no need for Ok button if task is not complete */
                    alertOk("matched", new ActionListenerCallback() {
                        @Override
                        public void onActionSuccess(String result) throws Exception {
                            // total_remaining still holds the figure from the scan reply, so the
                            // entered qty is compared with it. Remaining 7 and qty 7 count as
                            // complete; qty 5 does not. Either way reset follows an OK.
                            if (total_remaining == Integer.parseInt(txt_qty.getText().toString())) {
                                alertOk("All items receive completed!", new ActionListenerCallback() {
                                    @Override
                                    public void onActionSuccess(String result) throws Exception {
                                        reset();
                                    }

                                    @Override
                                    public void onActionFailure(Throwable throwable) {
                                    }
                                });
                                // The sound starts together with the completion alert, not after
                                // its OK.
                                Utils.playNotification(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
                            } else {
                                reset();
                            }
                        }

                        @Override
                        public void onActionFailure(Throwable throwable) {
                        }
                    });
                } else {
                    /* incorrect check condition, screen lock and log debug */
                    screen_locked = true;
                    // Parsed before the alert so the decoy index can be built. A non-numeric
                    // answer throws, and the outer catch replaces the lock with an unlocked alert.
                    final int i_ans = Integer.parseInt(ans), i_accept = Integer.parseInt(this.checkpoint.getString("accept_choice"));
                    alertError("Non-matched\n" + ErrorCode.E105.toString(), new ActionListenerCallback() {
                        @Override
                        public void onActionSuccess(String result) throws Exception {
                        }

                        @Override
                        public void onActionFailure(Throwable throwable) {
                            ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(throwable.getMessage()));
                            Toast.makeText(ReceivingActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();

                            String schedule_ids = "";
                            try {
                                /* local get schedule id */
                                for (int i = 0; i < j_schedules.length(); i++) {
                                    schedule_ids += (i == 0 ? "" : ",") + j_schedules.getJSONObject(i).getString("id");
                                }
                                final String finalSchedule_ids = schedule_ids;
                                // Sent only when a leader unlock attempt fails. It repeats the
                                // decoy and schedule ids, with the failure's error code.
                                WsClient.sendWsEventLog(ReceivingActivity.this, new HashMap<String, Object>() {{
                                    // Maps the pressed slot to the decoy shown there, because
                                    // decoys fill the slots in order and skip the correct one.
                                    // With accept 2, answer 1 gives dummy1 and answer 4 gives
                                    // dummy3.
                                    put("event_det", checkpoint.get("dummy" + (i_ans < i_accept ? i_ans : i_ans - 1)).toString());
                                    put("error_code", errorCode.getId());
                                    put("error_det", "Incorrect checkpoint.");
                                    put("schedule_id", finalSchedule_ids);
                                }}, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);
                            } catch (Exception e) {
                                Log.e(getString(R.string.tag), e.getMessage());
                            }
                        }
                    }, screen_locked);

                    // The failure log below is sent at once, while the lock alert is still up,
                    // whatever the unlock outcome.
                    String schedule_ids = "";
                    /* local get schedule id */
                    for (int i = 0; i < this.j_schedules.length(); i++) {
                        schedule_ids += (i == 0 ? "" : ",") + this.j_schedules.getJSONObject(i).getString("id");
                    }

                    /* incorrect checkpoint */
                    final String finalSchedule_ids2 = schedule_ids;
                    // Logged with E105 and status NG, using the same decoy mapping as above.
                    WsClient.sendWsEventLog(ReceivingActivity.this, new HashMap<String, Object>() {{
                        put("schedule_id", finalSchedule_ids2);
                        put("error_code", ErrorCode.E105.getId());
                        put("error_det", "Incorrect checkpoint.");
                        put("event_det", checkpoint.get("dummy" + (i_ans < i_accept ? i_ans : i_ans - 1)).toString());
                    }}, WsProtocol.EVENT.HT_RECEIVING_CHECKPOINT_FAILED, ProductionSchedule.STATUS.NG);
                }
            } catch (Exception e) {
                // JSON errors, a bad qty or a bad answer end here. The lock flag is cleared and
                // the message shown on an unlocked alert.
                Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
                this.screen_locked = false;
                this.alertError(e.getMessage(), new ActionListenerCallback() {
                    @Override
                    public void onActionSuccess(String result) throws Exception {
                    }

                    @Override
                    public void onActionFailure(Throwable throwable) {
                    }
                }, screen_locked);
            }
        } else {
            // No HT_RECEIVING_CHECKPOINT reply has been stored since the last reset, so the screen
            // locks with E114.
            screen_locked = true;
            alertError(ErrorCode.E114.toString(), new ActionListenerCallback() {
                @Override
                public void onActionSuccess(String result) throws Exception {
                }

                @Override
                public void onActionFailure(Throwable throwable) {
                    // Logs the failed unlock attempt with the code from alertError; the lock
                    // stays.
                    ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(throwable.getMessage()));
                    Toast.makeText(ReceivingActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();
                    try {
                        WsClient.sendWsEventLog(ReceivingActivity.this, new HashMap<String, Object>() {{
                            put("event_det", WsProtocol.EVENT.HT_RECEIVING_CHECKPOINT_FAILED);
                            put("error_code", errorCode.getId());
                            put("error_det", errorCode.getDet());
                        }}, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);
                    } catch (Exception e) {
                        Log.e(getString(R.string.tag), e.getMessage());
                    }
                }
            }, screen_locked);
        }
    }

    /**
     * Starts a fresh job: a new 32-character hex job id, no schedules, no checkpoint, zero totals,
     * empty fields and page 1 shown.
     */
    private void reset() {
        this.job_id = StringConvert.randomHex(32);
        this.scan_step = 0;
        this.j_schedules = null;
        this.matched_schedules = null;
        this.checkpoint = null;
        this.total_remaining = 0;
        this.total_received = 0;
        this.step1_event_id = "";
        // Cleared so a new scan is accepted even if the last reply never came.
        this.waiting_ws_response = false;
        this.txt_pc_no.setText("");
        this.txt_part_no.setText("");
        this.txt_part_color.setText("");
        this.txt_control_no.setText("");
        this.txt_qty.setText("");
        this.txt_chk_point1.setText("");
        this.txt_chk_point2.setText("");
        this.txt_chk_point3.setText("");
        this.txt_chk_point4.setText("");
        // Page 1 comes back from GONE, the state set when the checkpoint page was opened.
        this.content_page1.setVisibility(View.VISIBLE);
        this.content_page2.setVisibility(View.INVISIBLE);
        this.lbl_open_meiji_card.setVisibility(View.INVISIBLE);
    }

    /**
     * CallbackListener hook, with nothing to do on this screen.
     */
    @Override
    public void onFinished(String result) {

    }

    /**
     * Receives each websocket text message, clears the waiting flag on the calling thread, then
     * decodes and acts on it on the UI thread. Each message is a JSON object whose "cmd" names a
     * WsProtocol.COMMAND. EVENT_LOG_ACK messages carry an "ext" object whose "event" gives the
     * server's verdict.
     */
    @Override
    public void onMessage(WebSocket webSocket, final String text) {
        // Any message, even one unrelated to the pending scan, lets the next scan through.
        waiting_ws_response = false;
        Log.d(getString(R.string.tag), String.format("%s : received -> \"%s\"", this.getLocalClassName(), text));
        // Everything below runs on the UI thread, the same thread as the click and key handlers
        // that read these fields.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Malformed JSON, or a cmd or event name missing from the enums, throws; the
                    // catch at the end only logs it.
                    JSONObject jsonObject = new JSONObject(text);

                    switch (WsProtocol.COMMAND.valueOf(jsonObject.getString("cmd"))) {
                        case HELLO:
                            // ext arrives as a string holding JSON. Its id becomes WsClient's
                            // static client_id, and registration is sent only after that.
                            JSONObject j_ext = new JSONObject(jsonObject.getString("ext"));

                            WsClient.getInstance();
                            WsClient.client_id = j_ext.getInt("id");

                            /* register device */
                            WsClient.sendWs(ReceivingActivity.this, null, WsProtocol.COMMAND.REGISTER_REQUEST);
                            break;
                        // The server announces a pairing: the device id replaces the label, and an
                        // ACK is returned.
                        case DEVICE_PAIRING_NOTIFY_REQUEST:
                            /* apply to device_name */
                            ReceivingActivity.this.lbl_tablet_no.setText(jsonObject.getJSONObject("ext").getString("device_id"));

                            /* ACK */
                            WsClient.sendWs(ReceivingActivity.this, null, WsProtocol.COMMAND.DEVICE_PAIRING_NOTIFY_ACK);
                            break;
                        case GET_PAIRED_DEVICE_ACK:
                            // Cleared first so an empty list leaves the label blank; devices T1
                            // and T2 show as "T1,T2".
                            ReceivingActivity.this.lbl_tablet_no.setText("");
                            JSONArray j_devices = new JSONArray(jsonObject.getString("ext"));
                            if (j_devices.length() > 0) {
                                String device_ids = "";
                                for (int i = 0; i < j_devices.length(); i++) {
                                    device_ids = String.format("%s%s%s", device_ids, (i > 0 ? "," : ""), j_devices.getJSONObject(i).getString("device_id"));
                                }
                                ReceivingActivity.this.lbl_tablet_no.setText(device_ids);
                            }
                            break;
                        case MEIJI_CARD_READY_REQUEST:
                            // Logged before the checkpoint is checked, so the attempt is recorded
                            // even if it fails below.
                            WsClient.sendWsEventLog(ReceivingActivity.this, null, WsProtocol.EVENT.HT_RECEIVING_CHECKPOINT, ProductionSchedule.STATUS.WORKING);
                            /* check if checkpoint is ready */
                            if (ReceivingActivity.this.checkpoint != null) {
                                // The correct text goes to the slot named by accept_choice, and
                                // the decoys fill the others in order, dummy1 to dummy3. Accept
                                // "3" gives dummy1, dummy2, chk_point, dummy3.
                                switch (ReceivingActivity.this.checkpoint.getString("accept_choice")) {
                                    case "1":
                                        ReceivingActivity.this.txt_chk_point1.setText(ReceivingActivity.this.checkpoint.getString("chk_point"));
                                        ReceivingActivity.this.txt_chk_point2.setText(ReceivingActivity.this.checkpoint.getString("dummy1"));
                                        ReceivingActivity.this.txt_chk_point3.setText(ReceivingActivity.this.checkpoint.getString("dummy2"));
                                        ReceivingActivity.this.txt_chk_point4.setText(ReceivingActivity.this.checkpoint.getString("dummy3"));
                                        break;
                                    case "2":
                                        ReceivingActivity.this.txt_chk_point1.setText(ReceivingActivity.this.checkpoint.getString("dummy1"));
                                        ReceivingActivity.this.txt_chk_point2.setText(ReceivingActivity.this.checkpoint.getString("chk_point"));
                                        ReceivingActivity.this.txt_chk_point3.setText(ReceivingActivity.this.checkpoint.getString("dummy2"));
                                        ReceivingActivity.this.txt_chk_point4.setText(ReceivingActivity.this.checkpoint.getString("dummy3"));
                                        break;
                                    case "3":
                                        ReceivingActivity.this.txt_chk_point1.setText(ReceivingActivity.this.checkpoint.getString("dummy1"));
                                        ReceivingActivity.this.txt_chk_point2.setText(ReceivingActivity.this.checkpoint.getString("dummy2"));
                                        ReceivingActivity.this.txt_chk_point3.setText(ReceivingActivity.this.checkpoint.getString("chk_point"));
                                        ReceivingActivity.this.txt_chk_point4.setText(ReceivingActivity.this.checkpoint.getString("dummy3"));
                                        break;
                                    case "4":
                                        ReceivingActivity.this.txt_chk_point1.setText(ReceivingActivity.this.checkpoint.getString("dummy1"));
                                        ReceivingActivity.this.txt_chk_point2.setText(ReceivingActivity.this.checkpoint.getString("dummy2"));
                                        ReceivingActivity.this.txt_chk_point3.setText(ReceivingActivity.this.checkpoint.getString("dummy3"));
                                        ReceivingActivity.this.txt_chk_point4.setText(ReceivingActivity.this.checkpoint.getString("chk_point"));
                                        break;
                                    default:
                                        break;
                                }
                                /* Switch page */
                                ReceivingActivity.this.content_page1.setVisibility(View.GONE);
                                // Page 1 is now GONE, so only the choices show; answers come from
                                // the buttons or the number keys 1 to 4.
                                ReceivingActivity.this.content_page2.setVisibility(View.VISIBLE);
                            } else {
                                // No checkpoint yet: each schedule gets an E114 failure log before
                                // the screen locks.
                                for (int i = 0; i < j_schedules.length(); i++) {
                                    JSONObject jobj = j_schedules.getJSONObject(i);
                                    WsClient.sendWsEventLog(ReceivingActivity.this, new HashMap<String, Object>() {{
                                        put("schedule_id", jobj.getString("id"));
                                        put("error_code", ErrorCode.E114.getId());
                                        put("error_det", ErrorCode.E114.getDet());
                                    }}, WsProtocol.EVENT.HT_RECEIVING_CHECKPOINT_FAILED, ProductionSchedule.STATUS.NG);
                                }

                                screen_locked = true;
                                alertError(ErrorCode.E114.toString(), new ActionListenerCallback() {
                                    @Override
                                    public void onActionSuccess(String result) throws Exception {
                                    }

                                    @Override
                                    public void onActionFailure(Throwable throwable) {
                                        ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(throwable.getMessage()));
                                        Toast.makeText(ReceivingActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();
                                        try {
                                            WsClient.sendWsEventLog(ReceivingActivity.this, new HashMap<String, Object>() {{
                                                put("event_det", WsProtocol.EVENT.HT_RECEIVING_CHECKPOINT_FAILED);
                                                put("error_code", errorCode.getId());
                                                put("error_det", errorCode.getDet());
                                            }}, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);
                                        } catch (Exception e) {
                                            Log.e(getString(R.string.tag), e.getMessage());
                                        }
                                    }
                                }, screen_locked);
                            }
                            break;
                        case EVENT_LOG_ACK:
                            if (jsonObject.has("ext")) {
                                if (jsonObject.getJSONObject("ext").has("event")) {
                                    switch (WsProtocol.EVENT.valueOf(jsonObject.getJSONObject("ext").getString("event"))) {
                                        // Schedules arrive as a JSON array string in event_det and
                                        // replace j_schedules. An empty array leaves the totals
                                        // and page 1 as they were.
                                        case HT_RECEIVING_SCAN_STEP1_SUCCESS:
                                            /* bypass schedule array */
                                            ReceivingActivity.this.j_schedules = new JSONArray(jsonObject.getJSONObject("ext").getString("event_det"));

                                            /* check if data is available */
                                            if (ReceivingActivity.this.j_schedules.length() > 0) {
                                                JSONObject schedule = ReceivingActivity.this.j_schedules.getJSONObject(0);
                                                // A po_no that is present and non-null on the first
                                                // schedule marks the scan as valid; the other
                                                // schedules are not checked.
                                                if (schedule.has("po_no") && !schedule.isNull("po_no")) {
                                                    String model_no = "";
                                                    if (schedule.has("model_no")) {
                                                        model_no = schedule.getString("model_no");
                                                    }

                                                    String schedule_ids = "";
                                                    // Totals are summed over this reply's schedules.
                                                    // Example: schedules 10/8 and 5/0 give remaining
                                                    // 7, received 8 and ids "a,b".
                                                    ReceivingActivity.this.total_remaining = 0;
                                                    ReceivingActivity.this.total_received = 0;
                                                    for (int i = 0; i < ReceivingActivity.this.j_schedules.length(); i++) {
                                                        /* calculate remaining */
                                                        ReceivingActivity.this.total_remaining += ReceivingActivity.this.j_schedules.getJSONObject(i).getInt("receive_plan_qty") -
                                                                ReceivingActivity.this.j_schedules.getJSONObject(i).getInt("receive_act_qty");

                                                        ReceivingActivity.this.total_received += ReceivingActivity.this.j_schedules.getJSONObject(i).getInt("receive_act_qty");
                                                        schedule_ids += (i == 0 ? "" : ",") + ReceivingActivity.this.j_schedules.getJSONObject(i).getString("id");
                                                    }

                                                    // Page 1 is filled only now, once the server has
                                                    // accepted the scan, using the cleaned label values.
                                                    ReceivingActivity.this.txt_pc_no.setText(ReceivingActivity.this.pc_no);
                                                    ReceivingActivity.this.txt_part_no.setText(ReceivingActivity.this.part_no);
                                                    ReceivingActivity.this.txt_part_color.setText(ReceivingActivity.this.part_color);
                                                    ReceivingActivity.this.txt_control_no.setText(ReceivingActivity.this.control_no);
                                                    // The qty starts at the smaller of the label qty and
                                                    // what remains: label 10 with 7 remaining shows 7,
                                                    // and label 5 shows 5. A non-numeric label qty
                                                    // throws here and is only logged, after the fields
                                                    // above were filled.
                                                    ReceivingActivity.this.txt_qty.setText((Integer.parseInt(ReceivingActivity.this.s_qty) < ReceivingActivity.this.total_remaining) ? ReceivingActivity.this.s_qty : String.valueOf(ReceivingActivity.this.total_remaining));
                                                    ReceivingActivity.this.lbl_open_meiji_card.setVisibility(View.VISIBLE);

                                                    final String finalSchedule_ids = schedule_ids;
                                                    final String finalModel_no = model_no;
                                                    // Reported twice with the same values: now, and
                                                    // again 500 ms later.
                                                    WsClient.sendWsEventLog(ReceivingActivity.this, new HashMap<String, Object>() {{
                                                        put("part_no", part_no);
                                                        put("part_color", part_color);
                                                        put("model_no", finalModel_no);
                                                        put("schedule_id", finalSchedule_ids);
                                                    }}, WsProtocol.EVENT.HT_RECEIVING_SCAN_STEP1_SUCCESS, ProductionSchedule.STATUS.WORKING);
                                                    // The Handler is created on this UI thread, so the
                                                    // delayed run happens there too.
                                                    Handler handler = new Handler();
                                                    handler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            /* additional for confirm meiji card is open */
                                                            try {
                                                                WsClient.sendWsEventLog(ReceivingActivity.this, new HashMap<String, Object>() {{
                                                                    put("part_no", part_no);
                                                                    put("part_color", part_color);
                                                                    put("model_no", finalModel_no);
                                                                    put("schedule_id", finalSchedule_ids);
                                                                }}, WsProtocol.EVENT.HT_RECEIVING_SCAN_STEP1_SUCCESS, ProductionSchedule.STATUS.WORKING);
                                                            } catch (Exception e) {
                                                                // The delayed run is outside the surrounding try, so
                                                                // a failure here is rethrown unchecked on the UI
                                                                // thread.
                                                                throw new RuntimeException(e);
                                                            }
                                                        }
                                                    }, 500L);
                                                } else {
                                                    // No po_no: every schedule gets an E103 failure log,
                                                    // then the screen locks.
                                                    for (int i = 0; i < ReceivingActivity.this.j_schedules.length(); i++) {
                                                        JSONObject jobj = ReceivingActivity.this.j_schedules.getJSONObject(i);
                                                        WsClient.sendWsEventLog(ReceivingActivity.this, new HashMap<String, Object>() {{
                                                            put("schedule_id", jobj.getString("id"));
                                                            put("error_code", ErrorCode.E103.getId());
                                                            put("error_det", ErrorCode.E103.getDet());
                                                        }}, WsProtocol.EVENT.HT_RECEIVING_SCAN_STEP1_FAILED, ProductionSchedule.STATUS.NG);
                                                    }

                                                    screen_locked = true;
                                                    /* incorrect data */
                                                    ReceivingActivity.this.alertError(ErrorCode.E103.toString(), new ActionListenerCallback() {
                                                        @Override
                                                        public void onActionSuccess(String result) throws Exception {
                                                        }

                                                        @Override
                                                        public void onActionFailure(Throwable throwable) {
                                                            ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(throwable.getMessage()));
                                                            Toast.makeText(ReceivingActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();
                                                            try {
                                                                WsClient.sendWsEventLog(ReceivingActivity.this, new HashMap<String, Object>() {{
                                                                    put("event_det", WsProtocol.EVENT.HT_RECEIVING_SCAN_STEP1_FAILED);
                                                                    put("error_code", errorCode.getId());
                                                                    put("error_det", errorCode.getDet());
                                                                }}, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);
                                                            } catch (Exception e) {
                                                                Log.e(getString(R.string.tag), e.getMessage());
                                                            }
                                                        }
                                                    }, screen_locked);
                                                    // Thrown after the alert is up only to reach the
                                                    // outer catch, which logs it; the alert and lock
                                                    // remain.
                                                    throw new Exception(ErrorCode.E103.toString());
                                                }
                                            }
                                            break;
                                        case WB_INVALID_CUTPART:
                                            // A rejected cut part locks with E124. Unlike the
                                            // other failures, no exception follows.
                                            ReceivingActivity.this.screen_locked = true;
                                            ReceivingActivity.this.alertError(ErrorCode.E124.toString(), new ActionListenerCallback() {
                                                @Override
                                                public void onActionSuccess(String result) throws Exception {
                                                }

                                                @Override
                                                public void onActionFailure(Throwable throwable) {
                                                    ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(throwable.getMessage()));
                                                    Toast.makeText(ReceivingActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();
                                                    try {
                                                        WsClient.sendWsEventLog(ReceivingActivity.this, new HashMap<String, Object>() {{
                                                            put("event_det", WsProtocol.EVENT.HT_RECEIVING_SCAN_STEP1_FAILED);
                                                            put("error_code", errorCode.getId());
                                                            put("error_det", errorCode.getDet());
                                                        }}, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);
                                                    } catch (Exception e) {
                                                        Log.e(getString(R.string.tag), e.getMessage());
                                                    }
                                                }
                                            }, screen_locked);
                                            break;
                                        case HT_RECEIVING_SCAN_STEP1_FAILED:
                                            // A server-side step-1 failure locks with E108; the
                                            // throw afterwards only adds a log entry.
                                            ReceivingActivity.this.screen_locked = true;
                                            ReceivingActivity.this.alertError(ErrorCode.E108.toString(), new ActionListenerCallback() {
                                                @Override
                                                public void onActionSuccess(String result) throws Exception {
                                                }

                                                @Override
                                                public void onActionFailure(Throwable throwable) {
                                                    ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(throwable.getMessage()));
                                                    Toast.makeText(ReceivingActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();
                                                    try {
                                                        WsClient.sendWsEventLog(ReceivingActivity.this, new HashMap<String, Object>() {{
                                                            put("event_det", WsProtocol.EVENT.HT_RECEIVING_SCAN_STEP1_FAILED);
                                                            put("error_code", errorCode.getId());
                                                            put("error_det", errorCode.getDet());
                                                        }}, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);
                                                    } catch (Exception e) {
                                                        Log.e(getString(R.string.tag), e.getMessage());
                                                    }
                                                }
                                            }, screen_locked);
                                            throw new Exception(ErrorCode.E108.toString());
                                        case HT_RECEIVING_CHECKPOINT:
                                            // The checkpoint object is kept as sent; only
                                            // accept_choice is added.
                                            ReceivingActivity.this.checkpoint = jsonObject.getJSONObject("ext").getJSONObject("event_det");
                                            int min = 1;
                                            int max = 4;
                                            // nextInt(4) gives 0 to 3, so the correct answer's
                                            // slot is 1 to 4 at random; a draw of 1 puts it on the
                                            // second field. Each checkpoint reply draws a new
                                            // slot.
                                            ReceivingActivity.this.checkpoint.put("accept_choice", String.valueOf(new Random().nextInt((max - min) + 1) + min));
                                            // A missing step1_event_id throws after the checkpoint
                                            // is already stored, leaving this id unchanged.
                                            ReceivingActivity.this.step1_event_id = jsonObject.getJSONObject("ext").getString("step1_event_id");
                                            break;
                                        case WB_CHECKPOINT_DATA_NOT_FOUND:
                                            // The server had no checkpoint for this part: each
                                            // schedule logs E114, then the screen locks.
                                            for (int i = 0; i < ReceivingActivity.this.j_schedules.length(); i++) {
                                                /* checkpoint data not found */
                                                JSONObject jobj = ReceivingActivity.this.j_schedules.getJSONObject(i);
                                                WsClient.sendWsEventLog(ReceivingActivity.this, new HashMap<String, Object>() {{
                                                    put("schedule_id", jobj.getString("id"));
                                                    put("error_code", ErrorCode.E114.getId());
                                                    put("error_det", ErrorCode.E114.getDet());
                                                }}, WsProtocol.EVENT.HT_RECEIVING_CHECKPOINT_FAILED, ProductionSchedule.STATUS.NG);
                                            }

                                            ReceivingActivity.this.screen_locked = true;
                                            ReceivingActivity.this.alertError(ErrorCode.E114.toString(), new ActionListenerCallback() {
                                                @Override
                                                public void onActionSuccess(String result) throws Exception {
                                                }

                                                @Override
                                                public void onActionFailure(Throwable throwable) {
                                                    ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(throwable.getMessage()));
                                                    Toast.makeText(ReceivingActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();
                                                    try {
                                                        WsClient.sendWsEventLog(ReceivingActivity.this, new HashMap<String, Object>() {{
                                                            put("event_det", WsProtocol.EVENT.HT_RECEIVING_CHECKPOINT_FAILED);
                                                            put("error_code", errorCode.getId());
                                                            put("error_det", errorCode.getDet());
                                                        }}, WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED, ProductionSchedule.STATUS.NG);
                                                    } catch (Exception e) {
                                                        Log.e(getString(R.string.tag), e.getMessage());
                                                    }
                                                }
                                            }, screen_locked);
                                            // Thrown only to reach the outer catch and be logged.
                                            throw new Exception(ErrorCode.E114.toString());
                                        default:
                                            break;
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    // Any error in handling a message stops here. Nothing is sent back, and
                    // waiting_ws_response was already cleared.
                    Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Maps hardware keys to the on-screen controls: the P keys, ENT and the digits 1 to 4.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d(getString(R.string.tag), String.format("keyCode: %d", keyCode));

        // Keys P1..P4 drive the reason popup while it is shown, and the four menu buttons
        // otherwise, unless a lock awaits a leader scan.
        if (keyCode >= KeyMapping.P1.getId() && keyCode <= KeyMapping.P4.getId()) {
            if (popupLayout1.getVisibility() == View.VISIBLE) {
                Button btnOk = findViewById(R.id.popupLayout1_btn1);
                Button btnConfirm = findViewById(R.id.popupLayout1_btn2);
                switch (KeyMapping.fromId(keyCode)) {
                    case P1:
                        // P1 is the popup's Ok button, which cancels, and P2 confirms the selected
                        // reason. P3 and P4 do nothing while the popup shows.
                        btnOk.performClick();
                        break;
                    case P2:
                        btnConfirm.performClick();
                        break;
                }
            } else if (!this.screen_locked) {
                // P1 to P4 click main menu, clear, pending and NG, in that order.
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
            // ENT presses the alert button. On a locking alert, that checks whatever code is in
            // the leader field, as a scan would.
            if (popupLayout2.getVisibility() == View.VISIBLE) {
                Button btn = findViewById(R.id.popupLayout2_btn1);
                btn.requestFocus();
                btn.performClick();
            }
            // ENT returns false without calling super, so the key is not passed on.
            return false;
        } else if (keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_4) {
            /* number keys 1-4 answer the checkpoint */
            if (!this.txt_qty.isFocused() && content_page2.getVisibility() == View.VISIBLE) {
                // KEYCODE_1..KEYCODE_4 follow KEYCODE_0, so subtracting it gives answers
                // "1".."4". Answers are ignored while the qty field has focus or page 2 is hidden.
                this.checkpoint_check(String.valueOf(keyCode - KeyEvent.KEYCODE_0));
            }
        }
        // Other keys, and the P and digit keys after handling, go on to the superclass's onKeyUp.
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Shows popupLayout1 with a message and, when spinAdapter is given, a reason list. Its Ok
     * button hides it and calls onActionFailure(null), acting as cancel; the confirm button hides
     * it and passes the selected item's name to onActionSuccess. Handlers are replaced on every
     * call, so only the latest callback is live.
     */
    private void confirmation(String msg, int color, boolean isBtnOkShow, final ActionListenerCallback callback, final SpinAdapter spinAdapter) {
        Log.d(getString(R.string.tag), "confirmation() " + msg);
        final RelativeLayout layout = popupLayout1;
        TextView lbl_msg = findViewById(R.id.popupLayout1_txt);
        Button btnOk = findViewById(R.id.popupLayout1_btn1);
        Button btnConfirm = findViewById(R.id.popupLayout1_btn2);
        final Spinner ddl_options = findViewById(R.id.ddl_options);
        ddl_options.setVisibility((spinAdapter == null) ? View.GONE : View.VISIBLE);
        if (spinAdapter != null) {
            ddl_options.setAdapter(spinAdapter);
        }
        lbl_msg.setText(msg);
        lbl_msg.setTextColor(color);
        // INVISIBLE keeps the Ok button's space in the layout while it is hidden.
        btnOk.setVisibility(isBtnOkShow ? View.VISIBLE : View.INVISIBLE);
        layout.setVisibility(View.VISIBLE);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    layout.setVisibility(View.GONE);
                    // Exceptions from either callback are swallowed, and the popup is already
                    // hidden by then.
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
     * Shows the shared popupLayout2 as a plain green OK alert and calls onActionSuccess("") when
     * its button is clicked or ENT presses it. The leader code field is hidden so it does not
     * linger from an earlier lock.
     */
    private void alertOk(String msg, final ActionListenerCallback callback) {
        // Focus moves to default_view, off any text field such as txt_qty.
        this.default_view.requestFocus();
        final RelativeLayout layout = popupLayout2;
        TextView lbl_msg = findViewById(R.id.popupLayout2_txt);
        final Button btn = findViewById(R.id.popupLayout2_btn1);
        EditText txt_leader_password = findViewById(R.id.txt_leader_password);
        txt_leader_password.setEnabled(false);
        lbl_msg.setText(msg);
        lbl_msg.setTextColor(getColor(R.color.black));

        layout.setVisibility(View.VISIBLE);
        txt_leader_password.setVisibility(View.GONE);
        btn.setBackgroundColor(getColor(R.color.green));
        btn.setTextColor(getColor(R.color.white));
        btn.setText("OK [ENT]");
        // Replaces any earlier handler on the shared button; screen_locked is not changed here.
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
     * Uses LEVEL_PERMIT_UNLOCK_SCREEN as the name of the setting that lists the user levels
     * allowed to unlock.
     */
    private void alertError(String msg, final ActionListenerCallback callback, final Boolean isLockScreen) {
        this.alertError(msg, callback, isLockScreen, R.string.LEVEL_PERMIT_UNLOCK_SCREEN);
    }

    /**
     * Shows popupLayout2 as a red alert. Without a lock, the button or ENT closes it and calls
     * onActionSuccess(""). With a lock, a siren plays and the button checks the scanned leader
     * code against the user map and the levels in the setting named by level_permit. Failures pass
     * E111, E112 or E122 as the exception message to onActionFailure and leave the popup open for
     * another scan.
     */
    private void alertError(String msg, final ActionListenerCallback callback, final Boolean isLockScreen, int level_permit) {
        this.default_view.requestFocus();
        final RelativeLayout layout = popupLayout2;
        TextView lbl_msg = findViewById(R.id.popupLayout2_txt);
        final Button btn = findViewById(R.id.popupLayout2_btn1);
        EditText txt_leader_password = findViewById(R.id.txt_leader_password);
        txt_leader_password.setEnabled(false);
        if (isLockScreen) {
            txt_leader_password.setVisibility(View.VISIBLE);
            // Cleared so a code from an earlier lock is not reused.
            txt_leader_password.setText("");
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
        // The label tells the operator how to dismiss it: scan for a lock, ENT otherwise.
        btn.setText("NG [" + (isLockScreen ? "scan" : "ENT") + "]");
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (!isLockScreen) {
                        layout.setVisibility(View.GONE);
                        callback.onActionSuccess("");
                    } else {
                        // With no such setting, no level may unlock, and E111 is reported.
                        if (!Settings.getMgmtList().containsKey(getString(level_permit))) {
                            callback.onActionFailure(new Exception(String.valueOf(ErrorCode.E111.getId())));
                            return;
                        }
                        // If the setting splits into "3" and "5", a user of level 5 unlocks and
                        // one of level 4 gets E122.
                        List<String> levelTokens = Arrays.asList(Settings.getMgmtList().get(getString(level_permit)).split(getString(R.string.DELIMITER_SETTINGS)));

                        EditText txt_leader_password = findViewById(R.id.txt_leader_password);
                        txt_leader_password.setEnabled(false);

                        // The scanned text itself is the key of the user map; an unknown code
                        // reports E112.
                        if (!MainActivity.userHashMap.containsKey(txt_leader_password.getText().toString())) {
                            callback.onActionFailure(new Exception(String.valueOf(ErrorCode.E112.getId())));
                            return;
                        }

                        User user = MainActivity.userHashMap.get(txt_leader_password.getText().toString());
                        if (levelTokens.contains(user.getLevel())) {
                            /* release lock screen */
                            screen_locked = false;
                            // The lock flag was cleared just above, and the popup closes before
                            // the success callback runs.
                            layout.setVisibility(View.GONE);
                            callback.onActionSuccess("");
                        } else {
                            callback.onActionFailure(new Exception(String.valueOf(ErrorCode.E122.getId())));
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Returns the id drawn by the latest reset, for CkdInterface callers.
     */
    @Override
    public String getJobId() {
        return this.job_id;
    }

    /**
     * Always RECEIVING, since stage is never reassigned.
     */
    @Override
    public String getStage() {
        return this.stage.toString();
    }

    /**
     * Does nothing, so the back key cannot leave the screen; btn_main_menu or P1 does.
     */
    @Override
    public void onBackPressed() {
        /* disable */
    }
}

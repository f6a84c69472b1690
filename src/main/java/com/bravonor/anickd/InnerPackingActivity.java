/*
 * Drives the inner-packing station on a handheld scanner: a scanned tag is cut into part fields
 * and sent to the server as an event, and server replies arriving in onMessage fill the form,
 * store a checkpoint and show four answer choices. The operator answers with the answer buttons or
 * keys 1–4, and checkpoint_check logs success or failure; after a correct answer the job either
 * finishes or requests a label payload, whose reply prints labels over TCP and opens
 * InnerActivity. Fields such as j_schedules, checkpoint, step1_event_id and screen_locked carry
 * state between these steps, and reset() returns the screen to its first page. Two overlay layouts
 * act as dialogs: popupLayout1 for reason and confirm choices, popupLayout2 for OK and error
 * messages. A locked error closes only after a scanned leader credential whose level is permitted.
 */
package com.bravonor.anickd;

import android.content.Intent;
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
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.keyence.autoid.sdk.scan.DecodeResult;
import com.bravonor.anickd.lib.ActionListenerCallback;
import com.bravonor.anickd.lib.AlertProgress;
import com.bravonor.anickd.lib.CkdInterface;
import com.bravonor.anickd.lib.ErrorCode;
import com.bravonor.anickd.lib.KeyMapping;
import com.bravonor.anickd.lib.PendingMaster;
import com.bravonor.anickd.lib.ProductionSchedule;
import com.bravonor.anickd.lib.Scanner;
import com.bravonor.anickd.lib.Settings;
import com.bravonor.anickd.lib.SpinAdapter;
import com.bravonor.anickd.lib.User;
import com.bravonor.anickd.lib.common.AsyncTcpClient;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onMessage receives server frames once onCreate registers this instance with WsClient; getJobId
 * and getStage supply the CkdInterface values for this screen.
 */
public class InnerPackingActivity extends Scanner implements CallbackListener, MessageListener, CkdInterface {

    private Button btn_main_menu;
    private Button btn_clear;
    private Button btn_pending;
    private Button btn_ng;
    private Button btn_answer1;
    private Button btn_answer2;
    private Button btn_answer3;
    private Button btn_answer4;
    /**
     * Text fields for the accepted tag; txt_qty shows lbl_ttl_qty from the first schedule, and
     * checkpoint_check parses it as the receive quantity.
     */
    private EditText txt_pc_no,
            txt_part_no,
            txt_part_color,
            txt_control_no,
            txt_qty,
    txt_maker;
    /**
     * Four answer slots on page 2; the slot that receives the real checkpoint text is picked by
     * accept_choice, and the dummies fill the rest.
     */
    private TextView txt_chk_point1,
    txt_chk_point2,
    txt_chk_point3,
    txt_chk_point4;
    /**
     * Shows the paired device id, or a comma-joined list of ids from GET_PAIRED_DEVICE_ACK.
     */
    private TextView lbl_tablet_no;
    /**
     * Shown after a tag is accepted and hidden again by reset.
     */
    private TextView lbl_open_meiji_card;
    /**
     * Replaced on each reset from StringConvert.randomHex(32) and returned by getJobId.
     */
    private String job_id;
    /**
     * Cut from the last scanned tag. reset clears only the text fields, not these strings, so
     * print_label's follow-up dialog and InnerActivity still get pc_no and control_no after the
     * form was reset.
     */
    private String part_no, part_color, pc_no, control_no, seq_itm, s_qty;

    /**
     * Schedules for the current job, first from HT_INNERPACKING_TAGRECEIVE_SUCCESS, later replaced
     * by the label list from HT_CONTENTS_LABEL_PAYLOAD_ACK that print_label reads. While null, the
     * Pending and NG buttons do nothing.
     */
    private JSONArray j_schedules;
    /**
     * Checkpoint from the server with an added accept_choice of "1" to "4". Null means none has
     * arrived yet, which MEIJI_CARD_READY_REQUEST and checkpoint_check both report as E114.
     */
    private JSONObject checkpoint;
    /**
     * Created empty on the first correct answer so the success event sends a JSON array under
     * "schedules".
     */
    private JSONArray matched_schedules;
    /**
     * Built lazily from MainActivity.pendingMasterJsonArray the first time the matching button is
     * pressed, then reused for the rest of the activity; reset does not clear them.
     */
    private SpinAdapter pendingSpinAdapter = null;
    private SpinAdapter ngSpinAdapter = null;
    /**
     * Progress dialog shown while print_label waits for the print server's reply.
     */
    AlertProgress alert;
    private RelativeLayout content_page1;
    private RelativeLayout content_page2;
    /**
     * popupLayout1 is the confirmation overlay with a reason spinner, an OK (cancel) and a confirm
     * button; popupLayout2 is the message overlay used by alertOk and alertError.
     */
    private RelativeLayout popupLayout1;
    private RelativeLayout popupLayout2;
    /**
     * Returned as text by getStage.
     */
    private ProductionSchedule.STAGE stage = ProductionSchedule.STAGE.INNER_PACKING;
    /**
     * Reset to 0 by reset and summed over j_schedules when a tag is accepted; checkpoint_check
     * compares total_remaining with the displayed quantity to decide between finishing the job and
     * requesting labels.
     */
    private int total_remaining = 0;
    private int total_received = 0;
    /**
     * Taken from the HT_RECEIVING_CHECKPOINT acknowledgement and sent back in the
     * checkpoint-success event.
     */
    private String step1_event_id = "";
    /**
     * processData handles only step 0, the tag scan; reset puts it back to 0.
     */
    private int scan_step = 0;
    private int icount_scan = 0;
    /**
     * True from sending the tag event until any web-socket message arrives; while true and the
     * management setting HT_WAIT_SERVER_RESPONSE is "1", new scans are refused.
     */
    private boolean waiting_ws_response = false;
    /**
     * True while a locked error is shown; scans then act as leader credentials instead of tags.
     * Calls written as alertError(..., screen_locked = true) assign the field and pass the same
     * value in one step.
     */
    private boolean screen_locked = false;
    /**
     * Label name placed in each print block header by print_label.
     */
    private String content_label;
    /**
     * True while a reprint waits for leader approval; processData prints once a leader scan clears
     * screen_locked, and cancelling the reprint dialog clears it.
     */
    private boolean confirm_reprint = false;

    /**
     * Each decoded scan lands here: it is refused while a server reply is pending, used as a
     * leader credential while the screen is locked, and otherwise parsed as an inner-packing tag
     * and sent to the server.
     */
    @Override
    public void processData(String data, DecodeResult.Result decode_result, String symbology) {

        // Scanning is blocked only when a reply is pending and the management flag is "1"; the OK
        // callback does nothing, so the operator closes the message and scans again later.
        if (waiting_ws_response && Settings.getMgmtList().get("HT_WAIT_SERVER_RESPONSE").equals("1")) {
            alertOk("Please waiting for server response.", new ActionListenerCallback() {
                @Override
                public void onActionFailure(Throwable throwable) {

                }

                @Override
                public void onActionSuccess(String data) {

                }
            });
            return;
        }

        // While locked, the scanned text is written into the disabled leader password box and the
        // popup button is clicked, which runs alertError's unlock check against
        // MainActivity.userHashMap.
        if (screen_locked) {
            EditText txt_leader_password = findViewById(R.id.txt_leader_password);
            txt_leader_password.setEnabled(false);
            txt_leader_password.setText(data);

            Button btn_popup = findViewById(R.id.popupLayout2_btn1);
            // performClick runs the click listener synchronously, so screen_locked already
            // reflects the unlock result when the next check reads it.
            btn_popup.performClick();

            // A reprint waiting for approval goes ahead only if that unlock succeeded; both
            // overlays are hidden before print_label shows its progress dialog.
            if (confirm_reprint && !screen_locked) {
                popupLayout2.setVisibility(RelativeLayout.GONE);
                popupLayout1.setVisibility(RelativeLayout.GONE);
                print_label();
                confirm_reprint = false;
            }
            return;
        }

        try {

            Log.d(getString(R.string.tag),
                    String.format("data read[%d bytes]: %s", data.length(), data)
            );


            switch (scan_step) {
                case 0: {
                    // 143 characters cover every column read below, the highest end being 138;
                    // shorter input goes to the E110 branch.
                    if (data.length() >= 143) {

                        // Fixed-width tag layout: part number columns 0–29, color 59–70, PC number
                        // 70–85, control number 85–92, quantity 92–99, receive date 111–119; trim
                        // removes the padding.
                        part_no = data.substring(0, 29);
                        part_color = data.substring(59, 70).trim();
                        pc_no = data.substring(70, 85).trim();
                        control_no = data.substring(85, 92).trim();
                        seq_itm = data.substring(85, 92).trim();
                        s_qty = data.substring(92, 99).trim();
                        String recv_date = data.substring(111, 119).trim();

                        // When columns 119–122 read "PPP", control_no is taken from columns
                        // 134–138 instead of 85–92.
                        if (data.substring(119, 122).equals("PPP")) {
                            control_no = data.substring(134, 138).trim();
                            Log.d(getString(R.string.tag), "Found PPP part change control_no=" + control_no);
                        }

                        // Three capture groups: five word characters, three word characters after
                        // the first hyphen, and the parenthesised code of at least four
                        // characters; the dashed segment between them is matched but not kept.
                        String p = "([\\d\\w]{5})-([\\d\\w]{3})\\s-[\\d\\w\\-]{4,}\\s+\\(([\\w\\d\\-]{4,})\\).*";
                        String[] part_fields = StringUtil.doScanner(part_no, p);
                        Log.d(getString(R.string.tag), String.format("part_no : \"%s\"", part_no));
                        Log.d(getString(R.string.tag), Arrays.deepToString(part_fields));

                        // Only a three-field result is rebuilt; for example "AB12C-D34 -XY99
                        // (K-123)" becomes "AB12CD34 K-123", and the hyphen strip below turns it
                        // into "AB12CD34 K123".
                        if (part_fields.length == 3)
                            part_no = String.format("%s%s %s", part_fields[0], part_fields[1], part_fields[2]);

                        // Without a three-field match, the raw 29 characters are kept, losing only
                        // hyphens and outer spaces.
                        part_no = part_no.replace("-", "").trim();
                        pc_no = pc_no.replace("-", "");
                        Log.d(getString(R.string.tag), String.format("%s,%s,%s,%s,%s",
                                part_no,
                                part_color,
                                pc_no,
                                control_no,
                                s_qty
                        ));



                        // Set before sending, so that with the management flag on, a second scan
                        // cannot start another request while this one is outstanding.
                        waiting_ws_response = true;

                        // onMessage handles the acknowledgements for this event,
                        // HT_INNERPACKING_TAGRECEIVE_SUCCESS and
                        // HT_INNERPACKING_TAGRECEIVE_FAILED, as cases of EVENT_LOG_ACK.
                        WsClient.sendWsEventLog(this, new HashMap<String, Object>() {{
                                    put("part_no", part_no);
                                    put("part_color", part_color);
                                    put("pc_no", pc_no);
                                    put("control_no", control_no);
                                    put("qty", s_qty);
                                    put("recv_date", recv_date);
                                    put("seq_itm", seq_itm);

                                }},
                                WsProtocol.EVENT.HT_INNERPACKING_TAGRECEIVE_SCAN,
                                ProductionSchedule.STATUS.WORKING
                        );


                        break;

                    } else {
                        // E110 is shown unlocked, and the throw that follows is handled by the
                        // catch below, which calls alertError again on the same popup with its own
                        // message.
                        alertError(ErrorCode.E110.toString(), new ActionListenerCallback() {
                            @Override
                            public void onActionFailure(Throwable throwable) {

                            }

                            @Override
                            public void onActionSuccess(String data) throws Exception {

                            }
                        }, screen_locked = false);
                        throw new Exception(ErrorCode.E110.toString());
                    }

                } // case 0


                // Steps other than 0 are ignored.
                default:
                    break;
            }

        } catch (Exception e) {
            // Any exception from cutting the fields or sending the event ends here; the operator
            // is asked to try again and the screen stays unlocked.
            Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());

            alertError("Please try again!!", new ActionListenerCallback() {
                @Override
                public void onActionFailure(Throwable throwable) {

                }

                @Override
                public void onActionSuccess(String data) throws Exception {

                }
            }, screen_locked = false);

        }
    }

    /**
     * Binds views, registers this activity as WsClient's message listener, resets the form,
     * announces the area and asks for paired devices, then wires the buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inner_packing);

        // default_view receives focus in alertOk and alertError before a popup is shown.
        default_view = findViewById(R.id.txt_tmp);

        // Registered before the requests below are sent, so their replies reach onMessage.
        WsClient.getInstance().setOnMessageListener(this);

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
        txt_maker = findViewById(R.id.txt_maker);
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
        alert = new AlertProgress(this);

        // Used as the label name in every print block header built by print_label.
        this.content_label = "CONTENTS-LABEL";

        // reset writes to the text fields and layouts, so it has to run after every findViewById
        // above.
        this.reset();

        try {
            // SET_AREA_REQUEST reports the inner-packing area; GET_PAIRED_DEVICE_REQUEST is
            // answered by GET_PAIRED_DEVICE_ACK, which fills lbl_tablet_no. Send failures are only
            // logged.
            WsClient.sendWs(this, new HashMap<String, Object>() {{
                put("area", ProductionSchedule.AREA.INNER_PACKING);
            }}, WsProtocol.COMMAND.SET_AREA_REQUEST);
            WsClient.sendWs(this, null, WsProtocol.COMMAND.GET_PAIRED_DEVICE_REQUEST);
        } catch (Exception e) {
            Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
        }

        btn_main_menu.setOnClickListener(new View.OnClickListener() {//To menu Button

            @Override
            public void onClick(View view) {

                // Returns to MainActivity with the login user's id and finishes this activity; the
                // back key is disabled, so this button (P1) is the way out.
                Intent Main_Activity = new Intent(InnerPackingActivity.this, MainActivity.class);
                Main_Activity.putExtra("userid", Settings.getLoginUser().getId());
                startActivity(Main_Activity);
                finish();
            }
        });

        btn_clear.setOnClickListener(new View.OnClickListener() {//Clear Button

            @Override
            public void onClick(View view) {

                reset();

            }
        });

        btn_pending.setOnClickListener(new View.OnClickListener() {//Pending button

            @Override
            public void onClick(View view) {


                // Pending applies to loaded schedules; before a tag is accepted the button does
                // nothing.
                if (j_schedules == null)
                    return;

                // Built once: only master entries whose "sec" is "pending", in any letter case,
                // become spinner items with their id and message.
                if (pendingSpinAdapter == null) {
                    JSONArray jArray = MainActivity.pendingMasterJsonArray;
                    // A missing or empty master list returns silently, without any popup.
                    if (jArray == null)
                        return;

                    try {
                        if (jArray.length() == 0)
                            return;


                        List<PendingMaster> pendingMasterList = new ArrayList<PendingMaster>();
                        for (int i = 0; i < jArray.length(); i++) {
                            if (!jArray.getJSONObject(i).getString("sec").equalsIgnoreCase("pending")) continue;
                            String id = jArray.getJSONObject(i).getString("id");
                            String mesg = jArray.getJSONObject(i).getString("mesg");

                            pendingMasterList.add(new PendingMaster(id, mesg));
                        }

                        PendingMaster pendingMasters[] = pendingMasterList.toArray(new PendingMaster[0]);
                        Log.d(getString(R.string.tag), Arrays.deepToString(pendingMasters));
                        pendingSpinAdapter = new SpinAdapter(getApplicationContext(), R.layout.spinner_usr_list, pendingMasters);


                    } catch (Exception e) {
                        // A JSON error shows an unlocked error and leaves the adapter null, so the
                        // check below then raises E115.
                        Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
                        alertError(e.getMessage(), new ActionListenerCallback() {
                            @Override
                            public void onActionFailure(Throwable throwable) {

                            }

                            @Override
                            public void onActionSuccess(String data) throws Exception {

                            }
                        }, screen_locked = false);
                    }


                }

                // No pending reasons locks the screen with E115. A rejected leader scan reaches
                // the failure handler, which turns the error-code id in the exception message back
                // into an ErrorCode, toasts it and logs HT_UNLOCK_SCREEN_FAILED.
                if (pendingSpinAdapter == null || pendingSpinAdapter.getCount() == 0) {

                    alertError(ErrorCode.E115.toString(), new ActionListenerCallback() {
                        @Override
                        public void onActionFailure(Throwable throwable) {

                            ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(throwable.getMessage()));
                            Toast.makeText(InnerPackingActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();

                            try {
                                WsClient.sendWsEventLog(InnerPackingActivity.this, new HashMap<String, Object>() {
                                            {
                                                put("event_det", WsProtocol.EVENT.HT_RECEIVING_PENDING);
                                                put("error_code", errorCode.getId());
                                                put("error_det", errorCode.getDet());
                                            }
                                        },
                                        WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED,
                                        ProductionSchedule.STATUS.NG
                                );


                            } catch (Exception e) {
                                Log.e(getString(R.string.tag), e.getMessage());
                            }
                        }

                        @Override
                        public void onActionSuccess(String data) throws Exception {

                        }
                    }, screen_locked = true);
                    return;
                }


                // Confirm passes the name of the selected spinner item; cancel does nothing and
                // leaves the form as it is.
                confirmation("Please select the reason for pending.", getColor(R.color.red), true, new ActionListenerCallback() {
                    @Override
                    public void onActionFailure(Throwable throwable) {

                    }

                    @Override
                    public void onActionSuccess(String data) throws Exception {

                        // One PENDING event per schedule, so a job with three schedules produces
                        // three log entries with the same reason.
                        for (int i = 0; i < j_schedules.length(); i++) {
                            JSONObject jobj = j_schedules.getJSONObject(i);
                            WsClient.sendWsEventLog(InnerPackingActivity.this, new HashMap<String, Object>() {
                                        {
                                            put("event_det", data);
                                            put("schedule_id", jobj.getString("id"));
                                        }
                                    },
                                    WsProtocol.EVENT.HT_RECEIVING_PENDING,
                                    ProductionSchedule.STATUS.PENDING
                            );
                        }

                        // The form resets only when the operator closes "Pending saved."
                        alertOk("Pending saved.", new ActionListenerCallback() {
                            @Override
                            public void onActionFailure(Throwable throwable) {

                            }

                            @Override
                            public void onActionSuccess(String data) throws Exception {
                                reset();
                            }
                        });

                    }
                }, pendingSpinAdapter);

            }
        });


        btn_ng.setOnClickListener(new View.OnClickListener() {// NG button

            @Override
            public void onClick(View view) {


                if (j_schedules == null)
                    return;

                // NG mirrors Pending, but keeps entries whose "sec" is "ng", raises E116 when none
                // exist, and logs with NG status.
                if (ngSpinAdapter == null) {
                    JSONArray jArray = MainActivity.pendingMasterJsonArray;
                    if (jArray == null)
                        return;

                    try {


                        if (jArray.length() == 0)
                            return;


                        List<PendingMaster> pendingMasterList = new ArrayList<PendingMaster>();
                        for (int i = 0; i < jArray.length(); i++) {
                            if (!jArray.getJSONObject(i).getString("sec").equalsIgnoreCase("ng")) continue;

                            String id = jArray.getJSONObject(i).getString("id");
                            String mesg = jArray.getJSONObject(i).getString("mesg");

                            pendingMasterList.add(new PendingMaster(id, mesg));
                        }

                        PendingMaster pendingMasters[] = pendingMasterList.toArray(new PendingMaster[0]);
                        Log.d(getString(R.string.tag), Arrays.deepToString(pendingMasters));
                        // Cached like the pending adapter, so later master-list changes are not
                        // seen until the activity is recreated.
                        ngSpinAdapter = new SpinAdapter(getApplicationContext(), R.layout.spinner_usr_list, pendingMasters);


                    } catch (Exception e) {
                        Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
                        alertError(e.getMessage(), new ActionListenerCallback() {
                            @Override
                            public void onActionFailure(Throwable throwable) {

                            }

                            @Override
                            public void onActionSuccess(String data) throws Exception {

                            }
                        }, screen_locked = false);
                    }

                }

                if (ngSpinAdapter == null || ngSpinAdapter.getCount() == 0) {

                    // Locked E116; a rejected unlock logs HT_UNLOCK_SCREEN_FAILED with
                    // HT_RECEIVING_NG as its detail.
                    alertError(ErrorCode.E116.toString(), new ActionListenerCallback() {
                        @Override
                        public void onActionFailure(Throwable throwable) {

                            ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(throwable.getMessage()));
                            Toast.makeText(InnerPackingActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();

                            try {
                                WsClient.sendWsEventLog(InnerPackingActivity.this, new HashMap<String, Object>() {
                                            {
                                                put("event_det", WsProtocol.EVENT.HT_RECEIVING_NG);
                                                put("error_code", errorCode.getId());
                                                put("error_det", errorCode.getDet());
                                            }
                                        },
                                        WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED,
                                        ProductionSchedule.STATUS.NG
                                );


                            } catch (Exception e) {
                                Log.e(getString(R.string.tag), e.getMessage());
                            }
                        }

                        @Override
                        public void onActionSuccess(String data) throws Exception {

                        }
                    }, screen_locked = true);
                    return;
                }


                confirmation("Please select the reason for NG.", getColor(R.color.red), true, new ActionListenerCallback() {
                    @Override
                    public void onActionFailure(Throwable throwable) {

                    }

                    @Override
                    public void onActionSuccess(String data) throws Exception {

                        // One NG event per schedule id, each carrying the chosen reason name.
                        for (int i = 0; i < j_schedules.length(); i++) {
                            JSONObject jobj = j_schedules.getJSONObject(i);
                            WsClient.sendWsEventLog(InnerPackingActivity.this, new HashMap<String, Object>() {
                                        {
                                            put("event_det", data);
                                            put("schedule_id", jobj.getString("id"));
                                        }
                                    },
                                    WsProtocol.EVENT.HT_RECEIVING_NG,
                                    ProductionSchedule.STATUS.NG
                            );
                        }


                        // The form resets only when the operator closes "NG saved."
                        alertOk("NG saved.", new ActionListenerCallback() {
                            @Override
                            public void onActionFailure(Throwable throwable) {

                            }

                            @Override
                            public void onActionSuccess(String data) throws Exception {
                                reset();
                            }
                        });
                    }
                }, ngSpinAdapter);

            }
        });

        btn_answer1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Each answer button passes its own caption, which checkpoint_check compares with
                // accept_choice.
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


    /////////////////////////////////////////////////Inner Function///////////////////////////////////////////////////////////////////

    //checkpoint button
    private void checkpoint_check(String ans) {

        if (total_remaining == 0) {

            alertOk("This job has already finished.", new ActionListenerCallback() {
                @Override
                public void onActionFailure(Throwable throwable) {

                }

                @Override
                public void onActionSuccess(String data) throws Exception {

                }
            });

        }

        Log.d(getString(R.string.tag), "check answer: " + ans);

        // ans is a button caption or a digit "1" to "4" from onKeyUp, compared case-insensitively
        // with accept_choice, the slot where onMessage placed the real checkpoint text.
        if (checkpoint != null) {
            try {

                //Correct
                if (ans.equalsIgnoreCase(checkpoint.getString("accept_choice"))) {

                    // Empty or non-numeric quantity text throws here, and the outer catch shows
                    // the exception message unlocked; zero or less shows its own error and
                    // refocuses the quantity field.
                    int i_receive = Integer.parseInt(txt_qty.getText().toString());
                    if (i_receive <= 0) {

                        alertError("The receive qty should be more than zero.", new ActionListenerCallback() {
                            @Override
                            public void onActionFailure(Throwable throwable) {

                            }

                            @Override
                            public void onActionSuccess(String data) throws Exception {
                                txt_qty.requestFocus();
                            }
                        }, screen_locked = false);
                        return;
                    }

                    if (matched_schedules == null)
                        matched_schedules = new JSONArray();


                    // Schedule ids joined with commas, e.g. ids 12 and 15 give "12,15"; the
                    // failure paths below build the same string.
                    String schedule_ids = "";
                    for (int i = 0; i < j_schedules.length(); i++){
                        schedule_ids += (i == 0 ? "" : ",") + j_schedules.getJSONObject(i).getString("id");
                    }

                    final String finalSchedule_ids = schedule_ids;
                    // The success event carries the checkpoint text, step1_event_id and all
                    // schedule ids, with PACKING status.
                    WsClient.sendWsEventLog(this, new HashMap<String, Object>() {
                                {
                                    put("schedules", matched_schedules);
                                    put("event_det", checkpoint.get("chk_point").toString() );
                                    put("error_code", "0" );
                                    put("step1_event_id", step1_event_id );
                                    put("error_det", "Correct checkpoint." );
                                    put("schedule_id", finalSchedule_ids );
                                }
                            },
                            WsProtocol.EVENT.HT_INNER_PACKING_CHECKPOINT_SUCCESS,
                            ProductionSchedule.STATUS.PACKING
                    );


                    // After OK, a total_remaining equal to the displayed quantity finishes the job
                    // with a notification sound and reset; any other value requests the
                    // contents-label payload and resets straight away.
                    alertOk("matched", new ActionListenerCallback() {

                        @Override
                        public void onActionFailure(Throwable throwable) {

                        }

                        public void onActionSuccess(String data) throws Exception {

                            if (total_remaining == Integer.parseInt(txt_qty.getText().toString())) {

                                alertOk("All items receive completed!", new ActionListenerCallback() {

                                    @Override
                                    public void onActionSuccess(String data) throws Exception {

                                        reset();
                                    }

                                    @Override
                                    public void onActionFailure(Throwable throwable) {

                                    }
                                });
                                Utils.playNotification(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);

                            } else {

                                // The reply, HT_CONTENTS_LABEL_PAYLOAD_ACK, reloads j_schedules
                                // before printing, so the reset that follows does not lose the
                                // label data; part_no, pc_no and control_no survive reset as plain
                                // strings.
                                try {
                                    WsClient.sendWsEventLog(InnerPackingActivity.this, new HashMap<String, Object>() {
                                                {
                                                    put("part_no", part_no);
                                                    put("part_color", part_color);
                                                    put("pc_no", pc_no);
                                                    put("control_no", control_no);
                                                }
                                            },
                                            WsProtocol.EVENT.HT_CONTENTS_LABEL_PAYLOAD_REQUEST,
                                            ProductionSchedule.STATUS.WORKING
                                    );


                                } catch (Exception e) {
                                    Log.e(getString(R.string.tag), e.getMessage());
                                }

                                reset();

                            }
                        }
                    });

                }//correct
                else {
                    // A wrong answer locks the screen with E105 and logs
                    // HT_RECEIVING_CHECKPOINT_FAILED at once; a later rejected unlock also logs
                    // HT_UNLOCK_SCREEN_FAILED.
                    alertError("Non-matched\n" + ErrorCode.E105.toString(), new ActionListenerCallback() {
                        @Override
                        public void onActionFailure(Throwable throwable) {
                            ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(throwable.getMessage()));
                            Toast.makeText(InnerPackingActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();
                            try {
                                String schedule_ids = "";
                                for (int i = 0; i < j_schedules.length(); i++){
                                    schedule_ids += (i == 0 ? "" : ",") + j_schedules.getJSONObject(i).getString("id");

                                }

                                final String finalSchedule_ids = schedule_ids;
                                WsClient.sendWsEventLog(InnerPackingActivity.this, new HashMap<String, Object>() {
                                            {
                                                // The chosen slot is mapped back to its dummy key:
                                                // slots after the correct one shift down by one.
                                                // With accept_choice "2", answer "1" gives dummy1,
                                                // "3" gives dummy2 and "4" gives dummy3, matching
                                                // the layout built for MEIJI_CARD_READY_REQUEST.
                                                put("event_det", checkpoint.get("dummy" + (Integer.parseInt(ans) - (ans.compareTo(checkpoint.getString("accept_choice")) > 0 ? 1 : 0))).toString() );
                                                put("error_code", errorCode.getId() );
                                                put("error_det", "Incorrect checkpoint." );
                                                put("schedule_id", finalSchedule_ids );
                                            }
                                        },
                                        WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED,
                                        ProductionSchedule.STATUS.NG
                                );

                            } catch (Exception e) {
                                Log.e(getString(R.string.tag), e.getMessage());
                            }

                        }

                        @Override
                        public void onActionSuccess(String data) throws Exception {

                        }
                    }, screen_locked = true);


                    String schedule_ids = "";
                    for (int i = 0; i < j_schedules.length(); i++){
                        schedule_ids += (i == 0 ? "" : ",") + j_schedules.getJSONObject(i).getString("id");
                    }

                    final String finalSchedule_ids = schedule_ids;
                    //record checkpoint failed
                    WsClient.sendWsEventLog(this, new HashMap<String, Object>() {
                                {
                                    put("schedule_id", finalSchedule_ids );
                                    put("error_code", ErrorCode.E105.getId() );
                                    put("error_det", "Incorrect checkpoint." );
                                    // compareTo acts as a numeric comparison here because both
                                    // strings are single digits, so "4" against "2" is positive
                                    // and subtracts one.
                                    put("event_det", checkpoint.get("dummy" + (Integer.parseInt(ans) - (ans.compareTo(checkpoint.getString("accept_choice")) > 0 ? 1 : 0))).toString() );
                                }
                            },
                            WsProtocol.EVENT.HT_RECEIVING_CHECKPOINT_FAILED,
                            ProductionSchedule.STATUS.NG
                    );

                }//incorrect

            } catch (Exception e) {
                // JSON errors and bad quantity text end here as an unlocked error showing the
                // exception message.
                Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());

                alertError(e.getMessage(), new ActionListenerCallback() {
                    @Override
                    public void onActionFailure(Throwable throwable) {

                    }

                    @Override
                    public void onActionSuccess(String data) throws Exception {

                    }
                }, screen_locked = false);
            }
        }


        else {

            // No checkpoint received yet, for example answers pressed before the server sent one:
            // locked error E114.
            alertError(ErrorCode.E114.toString(), new ActionListenerCallback() {
                @Override
                public void onActionFailure(Throwable throwable) {

                    ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(throwable.getMessage()));
                    Toast.makeText(InnerPackingActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();

                    try {
                        WsClient.sendWsEventLog(InnerPackingActivity.this, new HashMap<String, Object>() {
                                    {
                                        put("event_det", WsProtocol.EVENT.HT_RECEIVING_CHECKPOINT_FAILED);
                                        put("error_code", errorCode.getId());
                                        put("error_det", errorCode.getDet());
                                    }
                                },
                                WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED,
                                ProductionSchedule.STATUS.NG
                        );


                    } catch (Exception e) {
                        Log.e(getString(R.string.tag), e.getMessage());
                    }

                }

                @Override
                public void onActionSuccess(String data) throws Exception {

                }
            }, screen_locked = true);

        }


    }

    /**
     * Builds one print block per schedule in j_schedules and sends them together over TCP to the
     * print server named by lpc_host and lpc_port; an "OK" reply opens the success dialog.
     */
    private void print_label() {

        alert.setMessage("           Printing label....         ");
        alert.show();
        String label_block, print_job = "";

        try {

            for (int i = 0; i < j_schedules.length(); i++) {
                String payload = j_schedules.getJSONObject(i).getString("payload");
                j_schedules.getJSONObject(i).getString("model_no");
                // The payload is sent unchanged; the split is used only to log field 20 and its
                // length.
                String[] split_payload = payload.split("\\|");

                // log field 20 of the payload and its length
                Log.e(getString(R.string.tag), "payload: " + split_payload[20] );
                Log.e(getString(R.string.tag), "payload digit: " + split_payload[20].length() );



                // Block layout is a header line "PST <printer>-CONTENTS-LABEL" followed by the
                // payload and a newline; with printer "P2" and payload "A|B" this gives "PST
                // P2-CONTENTS-LABEL\nA|B\n".
                label_block = String.format("%s %s-%s%s\n%s", "PST",
                        Settings.getPrinter(),
                        content_label,
                        "",
                        payload + '\n'

                );

                // Blocks are concatenated, so two schedules give two headers, each followed by its
                // own payload.
                print_job += label_block;
                Log.e(getString(R.string.tag), "payload tmp: " + label_block );
            }

            Log.e(getString(R.string.tag), "payload tmp_label: " + print_job );

            try {

                String err_msg = "Server connection failed!\nPlease contact leader.";

                // The job text ends with three extra newlines; lpc_port is parsed as an int here,
                // and AsyncTcpClient calls onFinished with the server's reply.
                AsyncTcpClient client = new AsyncTcpClient(
                        getApplicationContext(),
                        Settings.getMgmtList().get("lpc_host"),
                        Integer.parseInt(Settings.getMgmtList().get("lpc_port")),
                        print_job + "\n\n\n") {
                    @Override
                    protected void onFinished(String received) {
                        Log.d(getString(R.string.tag), "TCP response: " + received);

                        // Only the exact reply "OK" counts as success; any other reply dismisses
                        // the progress dialog and shows an unlocked error.
                        if (received.equals("OK")) {
                            alert.dismiss();

                            AlertConfirmPrint(false);


                        } else {
                            alert.dismiss();

                            alertError(
                                    "Can't connect to print server",
                                    new ActionListenerCallback() {
                                        @Override
                                        public void onActionFailure(Throwable throwable) {

                                        }

                                        @Override
                                        public void onActionSuccess(String data) throws Exception {

                                        }
                                    }, screen_locked = false
                            );


                        }
                    }
                };

                // execute starts the send and the result arrives in onFinished; the throw that
                // follows is caught at once by the inner catch, which only logs err_msg.
                client.execute();

                throw new JSONException(err_msg);
            } catch (JSONException e) {
                Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
            }


        } catch (JSONException e) {
            // A JSON error while building blocks dismisses the progress dialog without sending
            // anything.
            Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
            alert.dismiss();
        }
    }


    /**
     * Starts a new job: new job id, step 0, cleared schedules, checkpoint and counters, empty text
     * fields and page 1 visible. Part strings, cached spinner adapters, screen_locked and
     * confirm_reprint are left as they are.
     */
    private void reset() {

        job_id = StringConvert.randomHex(32);
        scan_step = 0;
        j_schedules = null;
        matched_schedules = null;
        checkpoint = null;
        total_remaining = 0;
        total_received = 0;
        step1_event_id = "";
        // Cleared so a reset during an outstanding request does not keep blocking scans.
        waiting_ws_response = false;

        txt_pc_no.setText("");
        txt_part_no.setText("");
        txt_maker.setText("");
        txt_part_color.setText("");
        txt_control_no.setText("");
        txt_qty.setText("");
        txt_chk_point1.setText("");
        txt_chk_point2.setText("");
        txt_chk_point3.setText("");
        txt_chk_point4.setText("");

        // Page 1 shows the tag fields and page 2 the four answers; number keys 1–4 count as
        // answers only while page 2 is visible.
        content_page1.setVisibility(RelativeLayout.VISIBLE);
        content_page2.setVisibility(RelativeLayout.INVISIBLE);
        lbl_open_meiji_card.setVisibility(RelativeLayout.INVISIBLE);

    }


    /**
     * CallbackListener's onFinished is left empty here.
     */
    @Override
    public void onFinished(String s) {

    }

    /**
     * Called off the UI thread: waiting_ws_response is cleared at once, and parsing and dispatch
     * run through runOnUiThread because the handlers touch views.
     */
    @Override
    public void onMessage(WebSocket webSocket, String text) {
        waiting_ws_response = false;
        Log.d(getString(R.string.tag), String.format("%s : received -> \"%s\"", this.getLocalClassName(), text));
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                JSONObject j;

                try {
                    j = new JSONObject(text);

                    // "cmd" must name a WsProtocol.COMMAND; an unknown name makes valueOf throw,
                    // and the catch below logs and drops the message.
                    switch (WsProtocol.COMMAND.valueOf(j.getString("cmd"))) {
                        // HELLO carries this client's id inside "ext" as a JSON string; it is
                        // stored on the WsClient instance before REGISTER_REQUEST is sent.
                        case HELLO: {
                            JSONObject j_ext = new JSONObject(j.getString("ext"));
                            WsClient.getInstance().client_id = j_ext.getInt("id");
                            WsClient.sendWs(InnerPackingActivity.this, null, WsProtocol.COMMAND.REGISTER_REQUEST);
                            break;
                        }

                        // Shows the device that paired with this handheld and acknowledges the
                        // notification.
                        case DEVICE_PAIRING_NOTIFY_REQUEST:


                            lbl_tablet_no.setText(j.getJSONObject("ext").getString("device_id"));

                            WsClient.sendWs(InnerPackingActivity.this, null, WsProtocol.COMMAND.DEVICE_PAIRING_NOTIFY_ACK);

                            break;

                        case GET_PAIRED_DEVICE_ACK:

                            lbl_tablet_no.setText("");
                            // "ext" holds a JSON array string of devices; ids are joined with
                            // commas, e.g. "T01,T02", and an empty array leaves the label blank.
                            JSONArray j_devices = new JSONArray(j.getString("ext"));
                            if (j_devices.length() > 0) {
                                String device_ids = "";
                                for (int i = 0; i < j_devices.length(); i++) {
                                    device_ids = String.format("%s%s%s", device_ids, i > 0 ? "," : "", j_devices.getJSONObject(i).getString("device_id"));
                                }
                                lbl_tablet_no.setText(device_ids);
                            }


                            break;

                        // Logs that the card is ready, then lays out the answers: chk_point goes
                        // into the slot numbered by accept_choice and dummy1–dummy3 fill the other
                        // slots in order; accept "3" gives dummy1, dummy2, chk_point, dummy3.
                        case MEIJI_CARD_READY_REQUEST:

                            WsClient.sendWsEventLog(
                                    InnerPackingActivity.this, null,
                                    WsProtocol.EVENT.HT_RECEIVING_CHECKPOINT,
                                    ProductionSchedule.STATUS.WORKING
                            );

                            if (checkpoint != null) {
                                int replace_index = 0;
                                switch (checkpoint.getString("accept_choice")) {
                                    case "1":
                                        replace_index = 0;
                                        break;
                                    case "2":
                                        replace_index = 1;
                                        break;
                                    case "3":
                                        replace_index = 2;
                                        break;
                                    case "4":
                                        replace_index = 3;
                                        break;
                                    default:
                                        // An accept_choice outside "1" to "4" matches no layout
                                        // case, so the slots keep their text but page 2 is still
                                        // shown.
                                        replace_index = -1;
                                        break;
                                }
                                switch (replace_index) {
                                    case 0:
                                        txt_chk_point1.setText(checkpoint.getString("chk_point"));
                                        txt_chk_point2.setText(checkpoint.getString("dummy1"));
                                        txt_chk_point3.setText(checkpoint.getString("dummy2"));
                                        txt_chk_point4.setText(checkpoint.getString("dummy3"));
                                        break;
                                    case 1:
                                        txt_chk_point1.setText(checkpoint.getString("dummy1"));
                                        txt_chk_point2.setText(checkpoint.getString("chk_point"));
                                        txt_chk_point3.setText(checkpoint.getString("dummy2"));
                                        txt_chk_point4.setText(checkpoint.getString("dummy3"));
                                        break;
                                    case 2:
                                        txt_chk_point1.setText(checkpoint.getString("dummy1"));
                                        txt_chk_point2.setText(checkpoint.getString("dummy2"));
                                        txt_chk_point3.setText(checkpoint.getString("chk_point"));
                                        txt_chk_point4.setText(checkpoint.getString("dummy3"));
                                        break;
                                    case 3:
                                        txt_chk_point1.setText(checkpoint.getString("dummy1"));
                                        txt_chk_point2.setText(checkpoint.getString("dummy2"));
                                        txt_chk_point3.setText(checkpoint.getString("dummy3"));
                                        txt_chk_point4.setText(checkpoint.getString("chk_point"));
                                        break;
                                }
                                content_page1.setVisibility(RelativeLayout.GONE);
                                content_page2.setVisibility(RelativeLayout.VISIBLE);
                                // This break leaves the command switch.
                                break;
                            } else {

                                // No checkpoint yet: one E114 failure event per schedule, then a
                                // locked error.
                                for (int i = 0; i < j_schedules.length(); i++) {
                                    JSONObject jobj = j_schedules.getJSONObject(i);
                                    WsClient.sendWsEventLog(InnerPackingActivity.this, new HashMap<String, Object>() {
                                                {
                                                    put("schedule_id", jobj.getString("id"));
                                                    put("error_code", ErrorCode.E114.getId());
                                                    put("error_det", ErrorCode.E114.getDet());
                                                }
                                            },
                                            WsProtocol.EVENT.HT_RECEIVING_CHECKPOINT_FAILED,
                                            ProductionSchedule.STATUS.NG
                                    );
                                }

                                alertError(ErrorCode.E114.toString(), new ActionListenerCallback() {
                                    @Override
                                    public void onActionFailure(Throwable throwable) {

                                        ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(throwable.getMessage()));
                                        Toast.makeText(InnerPackingActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();

                                        try {
                                            WsClient.sendWsEventLog(InnerPackingActivity.this, new HashMap<String, Object>() {
                                                        {
                                                            put("event_det", WsProtocol.EVENT.HT_RECEIVING_CHECKPOINT_FAILED);
                                                            put("error_code", errorCode.getId());
                                                            put("error_det", errorCode.getDet());
                                                        }
                                                    },
                                                    WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED,
                                                    ProductionSchedule.STATUS.NG
                                            );


                                        } catch (Exception e) {
                                            Log.e(getString(R.string.tag), e.getMessage());
                                        }

                                    }

                                    @Override
                                    public void onActionSuccess(String data) throws Exception {

                                    }
                                }, screen_locked = true);
                            }
                            break;

                        // Event acknowledgements carry the event name and its detail inside "ext";
                        // each case below handles one event name.
                        case EVENT_LOG_ACK:
                            if (j.has("ext")) {
                                if (j.getJSONObject("ext").has("event")) {
                                    switch (WsProtocol.EVENT.valueOf(j.getJSONObject("ext").getString("event"))) {
                                        case HT_CONTENTS_LABEL_PAYLOAD_ACK: {

                                            if (j.getJSONObject("ext").has("event_det")) {
                                                // The label list replaces the schedules loaded at
                                                // tag receive; print_label and the reprint path read
                                                // this list.
                                                j_schedules = j.getJSONObject("ext").getJSONArray("event_det");
                                                Log.d(getString(R.string.tag), String.format("Size of label list : %d", j_schedules.length()));

                                                if (j_schedules.length() > 0) {

                                                    // A print_cnt of 1 or more on the first entry asks
                                                    // for reprint confirmation instead of printing; a
                                                    // non-numeric count is treated as 0 and prints at
                                                    // once.
                                                    JSONObject schedule = j_schedules.getJSONObject(0);
                                                    Integer numprint = 0;
                                                    String print_count = schedule.getString("print_cnt");
                                                    try {
                                                        numprint = Integer.parseInt(print_count);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    if (numprint >= 1) {
                                                        // Set before the dialog opens: confirming shows a
                                                        // locked "reprint again" error, the leader scan in
                                                        // processData then prints, and cancelling clears the
                                                        // flag here.
                                                        confirm_reprint = true;
                                                        // check authen for ok permission
                                                        confirmation("\nConfirm to Reprint?",
                                                                getColor(R.color.red), true,
                                                                new ActionListenerCallback() {
                                                                    @Override
                                                                    public void onActionFailure(Throwable throwable) {
                                                                        confirm_reprint = false;
                                                                    }

                                                                    @Override
                                                                    public void onActionSuccess(String data) throws Exception {
                                                                    }
                                                                }, pendingSpinAdapter);
                                                        // This break leaves the event switch, so printing
                                                        // waits for leader approval.
                                                        break;
                                                    }

                                                    // First print of this label list goes straight to
                                                    // the printer.
                                                    print_label();

                                                }
                                            }
                                            break;
                                        }

                                        // Tag rejected: the server's detail text is shown as a
                                        // locked error and a TAGRECEIVE_FAILED event is logged
                                        // back with NG status.
                                        case HT_INNERPACKING_TAGRECEIVE_FAILED:{
                                            String str_event_det = j.getJSONObject("ext").getString("event_det");
                                            WsClient.sendWsEventLog(
                                                    InnerPackingActivity.this, null,
                                                    WsProtocol.EVENT.HT_INNERPACKING_TAGRECEIVE_FAILED,
                                                    ProductionSchedule.STATUS.NG
                                            );

                                            alertError(
                                                    str_event_det,
                                                    new ActionListenerCallback() {
                                                        @Override
                                                        public void onActionFailure(Throwable throwable) {

                                                            // The error-code id travels as the exception message
                                                            // from alertError; a rejected unlock logs
                                                            // HT_UNLOCK_SCREEN_FAILED with HT_QGate_SCAN_FAILED
                                                            // as its detail.
                                                            ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(throwable.getMessage()));
                                                            Toast.makeText(InnerPackingActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();

                                                            try {
                                                                WsClient.sendWsEventLog(InnerPackingActivity.this, new HashMap<String, Object>() {
                                                                            {
                                                                                put("event_det", WsProtocol.EVENT.HT_QGate_SCAN_FAILED);
                                                                                put("error_code", errorCode.getId());
                                                                                put("error_det", errorCode.getDet());
                                                                            }
                                                                        },
                                                                        WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED,
                                                                        ProductionSchedule.STATUS.NG
                                                                );


                                                            } catch (Exception e) {
                                                                Log.e(getString(R.string.tag), e.getMessage());
                                                            }
                                                        }

                                                        @Override
                                                        public void onActionSuccess(String data) throws Exception {

                                                        }
                                                    }, screen_locked = true);

                                            break;
                                        }

                                        case HT_INNERPACKING_TAGRECEIVE_SUCCESS: {

                                            // Accepted tag: schedules arrive as a JSON string in
                                            // event_det; the first schedule supplies model number,
                                            // label total quantity and maker code, and a missing
                                            // key shows as empty text.
                                            j_schedules = new JSONArray(j.getJSONObject("ext").getString("event_det"));
                                            if (j_schedules.length() > 0) {

                                                JSONObject schedule = j_schedules.getJSONObject(0);
                                                String model_no = "";
                                                if (schedule.has("model_no")) {
                                                    model_no = schedule.getString("model_no");

                                                }

                                                // Schedule ids joined with commas, e.g. "12,15", are
                                                // sent back with part number, color and model in the
                                                // success event.
                                                String schedule_ids = "";
                                                for (int i = 0; i < j_schedules.length(); i++){
                                                    total_remaining += j_schedules.getJSONObject(i).getInt("action_act_qty") -
                                                            j_schedules.getJSONObject(i).getInt("action_act_qty");
                                                    total_received += j_schedules.getJSONObject(i).getInt("action_act_qty");

                                                    schedule_ids += (i == 0 ? "" : ",") + j_schedules.getJSONObject(i).getString("id");
                                                }

                                                // Values cut from the scan in processData are shown
                                                // only now, after the server accepted the tag.
                                                txt_pc_no.setText(pc_no);
                                                txt_part_no.setText(part_no);
                                                txt_part_color.setText(part_color);
                                                txt_control_no.setText(control_no);


                                                String ttlqty = "";
                                                if (schedule.has("lbl_ttl_qty")) {
                                                    ttlqty = schedule.getString("lbl_ttl_qty");

                                                }
                                                txt_qty.setText(ttlqty);

                                                String maker_code = "";
                                                if (schedule.has("maker_code")) {
                                                    maker_code = schedule.getString("maker_code");

                                                }
                                                txt_maker.setText(maker_code);

                                                // The card prompt stays visible until reset hides
                                                // it.
                                                lbl_open_meiji_card.setVisibility(RelativeLayout.VISIBLE);


                                                final String finalSchedule_ids = schedule_ids;
                                                final String finalModel_no = model_no;
                                                WsClient.sendWsEventLog(InnerPackingActivity.this, new HashMap<String, Object>() {
                                                            {
                                                                put("part_no", part_no);
                                                                put("part_color", part_color);
                                                                put("model_no", finalModel_no);
                                                                put("schedule_id", finalSchedule_ids);
                                                            }
                                                        },
                                                        WsProtocol.EVENT.HT_INNERPACKING_TAGRECEIVE_SUCCESS,
                                                        ProductionSchedule.STATUS.WORKING
                                                );



                                            }

                                            break;
                                        }

                                        case WB_INVALID_CUTPART: {

                                            // An invalid cut part locks the screen with E124.
                                            alertError(ErrorCode.E124.toString(), new ActionListenerCallback() {
                                                @Override
                                                public void onActionFailure(Throwable throwable) {

                                                    ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(throwable.getMessage()));
                                                    Toast.makeText(InnerPackingActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();
                                                    try {
                                                        WsClient.sendWsEventLog(InnerPackingActivity.this, new HashMap<String, Object>() {
                                                                    {
                                                                        put("event_det", WsProtocol.EVENT.HT_RECEIVING_SCAN_STEP1_FAILED);
                                                                        put("error_code", errorCode.getId());
                                                                        put("error_det", errorCode.getDet());
                                                                    }
                                                                },
                                                                WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED,
                                                                ProductionSchedule.STATUS.NG
                                                        );


                                                    } catch (Exception e) {
                                                        Log.e(getString(R.string.tag), e.getMessage());
                                                    }
                                                }

                                                @Override
                                                public void onActionSuccess(String data) throws Exception {

                                                }
                                            }, screen_locked = true);
                                            break;
                                        }

                                        // Locked E108; the throw that follows reaches the outer
                                        // catch, which only logs it.
                                        case HT_RECEIVING_SCAN_STEP1_FAILED: {

                                            alertError(ErrorCode.E108.toString(), new ActionListenerCallback() {
                                                @Override
                                                public void onActionFailure(Throwable throwable) {

                                                    ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(throwable.getMessage()));
                                                    Toast.makeText(InnerPackingActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();
                                                    try {
                                                        WsClient.sendWsEventLog(InnerPackingActivity.this, new HashMap<String, Object>() {
                                                                    {
                                                                        put("event_det", WsProtocol.EVENT.HT_RECEIVING_SCAN_STEP1_FAILED);
                                                                        put("error_code", errorCode.getId());
                                                                        put("error_det", errorCode.getDet());
                                                                    }
                                                                },
                                                                WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED,
                                                                ProductionSchedule.STATUS.NG
                                                        );


                                                    } catch (Exception e) {
                                                        Log.e(getString(R.string.tag), e.getMessage());
                                                    }
                                                }

                                                @Override
                                                public void onActionSuccess(String data) throws Exception {

                                                }
                                            }, screen_locked = true);

                                            throw new Exception(ErrorCode.E108.toString());
                                        }

                                        case HT_RECEIVING_CHECKPOINT: {
                                            // Stores the checkpoint and picks a random correct
                                            // slot: nextInt(4) returns 0 to 3, plus 1 gives "1" to
                                            // "4". It must arrive before MEIJI_CARD_READY_REQUEST,
                                            // or that request reports E114.
                                            checkpoint = j.getJSONObject("ext").getJSONObject("event_det");
                                            Random rand = new Random();
                                            int upperbound = 4;
                                            int lowerbound = 1;

                                            int int_random = rand.nextInt(upperbound - lowerbound + 1) + lowerbound;
                                            checkpoint.put("accept_choice", String.valueOf(int_random));
                                            // Kept so checkpoint_check can include it in the
                                            // success event.
                                            step1_event_id = j.getJSONObject("ext").getString("step1_event_id");

                                            break;
                                        }

                                        case WB_CHECKPOINT_DATA_NOT_FOUND: {

                                            // Checkpoint data missing on the server side: one E114
                                            // event per schedule, a locked error, then a throw
                                            // that the outer catch logs.
                                            for (int i = 0; i < j_schedules.length(); i++) {
                                                JSONObject jobj = j_schedules.getJSONObject(i);
                                                WsClient.sendWsEventLog(InnerPackingActivity.this, new HashMap<String, Object>() {
                                                            {
                                                                put("schedule_id", jobj.getString("id"));
                                                                put("error_code", ErrorCode.E114.getId());
                                                                put("error_det", ErrorCode.E114.getDet());
                                                            }
                                                        },
                                                        WsProtocol.EVENT.HT_RECEIVING_CHECKPOINT_FAILED,
                                                        ProductionSchedule.STATUS.NG
                                                );
                                            }

                                            alertError(ErrorCode.E114.toString(), new ActionListenerCallback() {
                                                @Override
                                                public void onActionFailure(Throwable throwable) {

                                                    ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(throwable.getMessage()));
                                                    Toast.makeText(InnerPackingActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();

                                                    try {
                                                        WsClient.sendWsEventLog(InnerPackingActivity.this, new HashMap<String, Object>() {
                                                                    {
                                                                        put("event_det", WsProtocol.EVENT.HT_RECEIVING_CHECKPOINT_FAILED);
                                                                        put("error_code", errorCode.getId());
                                                                        put("error_det", errorCode.getDet());
                                                                    }
                                                                },
                                                                WsProtocol.EVENT.HT_UNLOCK_SCREEN_FAILED,
                                                                ProductionSchedule.STATUS.NG
                                                        );


                                                    } catch (Exception e) {
                                                        Log.e(getString(R.string.tag), e.getMessage());
                                                    }

                                                }

                                                @Override
                                                public void onActionSuccess(String data) throws Exception {

                                                }
                                            }, screen_locked = true);

                                            throw new Exception(ErrorCode.E114.toString());
                                        }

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
                    // JSON, enum or key errors in any message are logged and the message is
                    // dropped without changing the screen further.
                    Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Maps hardware keys: P1–P4 press popup or page buttons, ENT clicks the message popup button,
     * and digits 1–4 answer the checkpoint.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d(getString(R.string.tag), String.format("keyCode: %d", keyCode));
        // P1 to P4 are treated as one contiguous range of key codes.
        if (keyCode >= KeyMapping.P1.getId() && keyCode <= KeyMapping.P4.getId()) {
            // With the confirmation popup open, P1 is OK (cancel) and P2 is confirm; P3 and P4 do
            // nothing there.
            if (popupLayout1.getVisibility() == RelativeLayout.VISIBLE) {
                Button btnOk = findViewById(R.id.popupLayout1_btn1);
                Button btnConfirm = findViewById(R.id.popupLayout1_btn2);

                switch (KeyMapping.fromId(keyCode)) {
                    case P1:
                        btnOk.performClick();
                        break;
                    case P2:
                        btnConfirm.performClick();
                        break;
                    default:
                        break;
                }

            } else
                switch (KeyMapping.fromId(keyCode)) {
                    case P1:
                        // Without that popup, P1 to P4 stand for main menu, clear, pending and NG.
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
                    default:
                        break;
                }
        } else {
            // ENT is consumed: it returns false without calling super. With the message popup open
            // it clicks its button, which for a locked error runs the leader check on the current
            // password text.
            if (keyCode == KeyMapping.ENT.getId()) {
                if (popupLayout2.getVisibility() == RelativeLayout.VISIBLE) {
                    Button btn_popup = findViewById(R.id.popupLayout2_btn1);
                    btn_popup.requestFocus();
                    btn_popup.performClick();
                }
                return false;
            }


            // KEYCODE_1 to KEYCODE_4 are consecutive, so subtracting KEYCODE_0 gives "1" to "4";
            // keys are ignored while the quantity field has focus, so typing a quantity is not
            // taken as an answer.
            if (keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_4 && !txt_qty.isFocused() && content_page2.getVisibility() == RelativeLayout.VISIBLE) {
                checkpoint_check(String.valueOf(keyCode - KeyEvent.KEYCODE_0));

            }

        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Shows popupLayout1 with a message and, when an adapter is given, a reason spinner. OK hides
     * it and calls onActionFailure(null), so failure handlers passed here must not read the
     * throwable; confirm calls onActionSuccess with the selected item's name.
     */
    private void confirmation(String msg, int color, boolean isBtnOkShow, final ActionListenerCallback callback, final SpinAdapter spinAdapter) {
        Log.d(getString(R.string.tag), "confirmation() " + msg);

        final RelativeLayout layout = popupLayout1;
        TextView lbl_msg = findViewById(R.id.popupLayout1_txt);
        Button btnOk = findViewById(R.id.popupLayout1_btn1);
        Button btnConfirm = findViewById(R.id.popupLayout1_btn2);
        Spinner ddl_options = findViewById(R.id.ddl_options);

        // A null adapter hides the spinner; the reprint dialog receives pendingSpinAdapter, which
        // is null until Pending has been used.
        ddl_options.setVisibility(spinAdapter == null ? Spinner.GONE : Spinner.VISIBLE);
        if (spinAdapter != null)
            ddl_options.setAdapter(spinAdapter);
        lbl_msg.setText(msg);
        lbl_msg.setTextColor(color);
        // isBtnOkShow only hides the OK button; the layout stays visible until a button hides it.
        btnOk.setVisibility(isBtnOkShow ? Button.VISIBLE : Button.INVISIBLE);
        layout.setVisibility(RelativeLayout.VISIBLE);
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    layout.setVisibility(RelativeLayout.GONE);
                    callback.onActionFailure(null);
                } catch (Exception e) {
                }
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    // For the reprint question, confirm locks the screen and throws, so the popup
                    // stays open and the callback does not run; the empty catch swallows the
                    // throw, and approval then comes from a leader scan in processData.
                    if (msg.contains("Reprint")) {
                        alertError("Make sure for reprint again?", new ActionListenerCallback() {
                            @Override
                            public void onActionFailure(Throwable throwable) {
                                ErrorCode errorCode = ErrorCode.fromId(Integer.parseInt(throwable.getMessage()));
                                Toast.makeText(InnerPackingActivity.this, errorCode.toString(), Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onActionSuccess(String data) throws Exception {

                            }
                        }, screen_locked = true);
                        throw new Exception("Can not to reprint.");

                    }
                    layout.setVisibility(RelativeLayout.GONE);
                    // Needs a non-null adapter with a selected item; any exception here is
                    // swallowed and the popup stays open.
                    callback.onActionSuccess(spinAdapter.getItem(ddl_options.getSelectedItemPosition()).getName());
                } catch (Exception e) {
                }
            }
        });


    }

    /**
     * Shows popupLayout2 as a black-on-white message with the password box hidden; the green
     * button, or ENT, hides it and calls onActionSuccess with an empty string.
     */
    private void alertOk(String msg, final ActionListenerCallback callback) {
        default_view.requestFocus();

        final RelativeLayout layout = popupLayout2;
        TextView lbl_msg = findViewById(R.id.popupLayout2_txt);
        Button btn = findViewById(R.id.popupLayout2_btn1);
        EditText txt_leader_password = findViewById(R.id.txt_leader_password);
        txt_leader_password.setEnabled(false);

        lbl_msg.setText(msg);
        lbl_msg.setTextColor(getColor(R.color.black));
        layout.setVisibility(RelativeLayout.VISIBLE);
        txt_leader_password.setVisibility(EditText.GONE);

        btn.setBackgroundColor(getColor(R.color.green));
        btn.setTextColor(getColor(R.color.white));
        btn.setText("OK [ENT]");

        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    layout.setVisibility(RelativeLayout.GONE);
                    callback.onActionSuccess("");
                } catch (Exception e) {
                }
            }
        });

    }

    /**
     * Uses LEVEL_PERMIT_UNLOCK_SCREEN as the permission that a locked error needs.
     */
    private void alertError(String msg, final ActionListenerCallback callback, final Boolean isLockScreen) {
        alertError(msg, callback, isLockScreen, R.string.LEVEL_PERMIT_UNLOCK_SCREEN);
    }

    /**
     * Shows popupLayout2 as a red error. Unlocked, it plays a tone, labels the button "NG [ENT]",
     * and the button only closes it. Locked, it plays a siren, shows the password box, labels the
     * button "NG [scan]", and closing needs a scanned user whose level is listed for level_permit.
     */
    private void alertError(String msg, final ActionListenerCallback callback, final Boolean isLockScreen, final int level_permit) {
        default_view.requestFocus();

        final RelativeLayout layout = popupLayout2;
        TextView lbl_msg = findViewById(R.id.popupLayout2_txt);
        Button btn = findViewById(R.id.popupLayout2_btn1);
        EditText txt_leader_password = findViewById(R.id.txt_leader_password);
        // The box stays disabled in both modes; its text comes from processData's scan, not from
        // typing.
        txt_leader_password.setEnabled(false);

        if (isLockScreen) {
            txt_leader_password.setVisibility(EditText.VISIBLE);
            txt_leader_password.setText("");
            Utils.playMedia(getApplicationContext(), R.raw.ship_siren);
        } else {
            txt_leader_password.setVisibility(EditText.GONE);
            Utils.playTones(ToneGenerator.TONE_CDMA_ABBR_ALERT, 10000, 900);

        }

        lbl_msg.setText(msg);
        lbl_msg.setTextColor(getColor(R.color.red));
        layout.setVisibility(RelativeLayout.VISIBLE);

        btn.setBackgroundColor(getColor(R.color.red));
        btn.setTextColor(getColor(R.color.white));
        btn.setText("NG [" + (isLockScreen ? "scan" : "ENT") + "]");

        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    if (!isLockScreen) {
                        layout.setVisibility(RelativeLayout.GONE);
                        callback.onActionSuccess("");
                    } else {
                        // The permission value is a list of user levels split by
                        // DELIMITER_SETTINGS; a user whose level is in that list unlocks. Failure
                        // codes are E111 for a missing setting, E112 for an unknown user and E122
                        // for a level not allowed, each passed as its numeric id in the exception
                        // message.
                        if (!Settings.getMgmtList().containsKey(getString(level_permit))) {
                            callback.onActionFailure(new Exception(String.valueOf(ErrorCode.E111.getId())));
                            return;
                        }
                        List<String> levelTokens = Arrays.asList(Settings.getMgmtList().get(getString(level_permit)).split(getString(R.string.DELIMITER_SETTINGS)));
                        EditText txt_leader_password = findViewById(R.id.txt_leader_password);
                        txt_leader_password.setEnabled(false);
                        if (!MainActivity.userHashMap.containsKey(txt_leader_password.getText().toString())) {
                            callback.onActionFailure(new Exception(String.valueOf(ErrorCode.E112.getId())));
                            return;
                        }

                        User user = MainActivity.userHashMap.get(txt_leader_password.getText().toString());
                        if (levelTokens.contains(user.getLevel())) {
                            // A passed check clears screen_locked and closes the popup; a failure
                            // leaves both as they are so another scan can be tried.
                            screen_locked = false;
                            layout.setVisibility(RelativeLayout.GONE);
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
     * Success dialog after printing; its OK opens InnerActivity with pc_no and control_no and
     * closes the dialog.
     */
    private void AlertConfirmPrint(boolean select_label) {


        new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
                .setTitleText("SUCCESS")
                .setContentText("Click 'OK' Enter the inner area process.")
                .setConfirmText("OK")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {

                        Intent Inner_Activity = new Intent(InnerPackingActivity.this, InnerActivity.class);
                        Inner_Activity.putExtra("pc_no", pc_no);
                        Inner_Activity.putExtra("control_no", control_no);
                        // This activity is not finished here, so it stays open underneath
                        // InnerActivity.
                        startActivity(Inner_Activity);


                        sDialog.dismiss();
                    }
                })

                .show();
    }


    /**
     * Current job id, replaced on each reset.
     */
    @Override
    public String getJobId() {
        return job_id;
    }

    @Override
    public String getStage() {
        // Always the INNER_PACKING stage set in the field initializer.
        return stage.toString();
    }

    /**
     * Empty override disables the back key; the main menu button, or P1, leaves the screen.
     */
    @Override
    public void onBackPressed() {

    }

}

/*
 * Runs receiving and staging from the login through a Terminal. It reads text and visibility of
 * views on the current screen and checks schedules in s.records() and events in s.node().
 * Checkpoint answers go through card(): the node pushes MEIJI_CARD_READY_REQUEST to table "1", the
 * card page shows four checkpoints, and the test taps the answer button in the slot holding the
 * expected one. Wrong answers, refused labels and unloaded reasons lock the screen behind
 * popupLayout2 until L001 scans.
 */
package com.bravonor.anickd;

import android.content.Intent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.bravonor.anickd.lib.ErrorCode;
import com.bravonor.anickd.lib.KeyMapping;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;
import standin.host.Terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Receiving and staging through the app from the login, on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ReceivingStagingTest {

    /**
     * Set by login(), or directly in reasonListNotLoaded, before any helper reads them.
     */
    private StandIns s;
    private Terminal t;

    /**
     * Throws ClassCastException when the view is not a TextView.
     */
    private String text(int id) {
        return ((TextView) t.current().findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both read as hidden.
     */
    private boolean shown(int id) {
        return t.current().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String label(String id) {
        return s.records().find("scan_labels", "id", id).optString("data");
    }

    private JSONObject schedule(String id) {
        return s.records().find("schedules", "id", id);
    }

    /**
     * Slot i here, counted from 0, pairs with button btn_answer(i + 1).
     */
    private static final int[] SLOTS = {R.id.txt_chk_point1, R.id.txt_chk_point2, R.id.txt_chk_point3, R.id.txt_chk_point4};

    /** The tablet opens the card; returns the slot (1..4) that shows the part's checkpoint. */
    private int card(String checkpoint) {
        // The request carries no schedules; settle() lets the screen handle it before the card
        // page is checked. For example, if the third slot reads "BOX 2", card("BOX 2") returns 3
        // and the caller taps btn_answer3.
        s.node().toTable("1", "MEIJI_CARD_READY_REQUEST", null);
        t.settle();
        assertTrue(shown(R.id.content_page2));
        for (int i = 0; i < 4; i++) if (text(SLOTS[i]).equals(checkpoint)) return i + 1;
        throw new AssertionError("checkpoint not shown: " + t.screen());
    }

    /**
     * Each test that calls this gets a reset StandIns and a new Terminal signed in as O001 on
     * tablet "1".
     */
    private void login() {
        s = StandIns.start().reset();
        t = new Terminal();
        t.start();
        t.login("1", "O001");
    }

    private void start(String menuButton) {
        login();
        t.tap(menuButton);
        assertEquals("TB01", text(R.id.lbl_tablet_no));
    }

    @Test
    public void receivingJob() throws Exception {
        start("btn_receiving");
        assertTrue(t.current() instanceof ReceivingActivity);

        // label 101: all 10 of schedule 101; label 102: 25 spread over 102 (10 left) and 103 (20 left)
        String[][] labels = {{"101", "10", "BLUE TAG"}, {"102", "25", "BOX 2"}};
        for (String[] l : labels) {
            t.scan(label(l[0]));
            assertEquals(l[1], text(R.id.txt_qty));
            assertTrue(shown(R.id.lbl_open_meiji_card));
            // The button is found from the checkpoint's slot, so the test does not depend on where
            // the screen places the right answer.
            t.tap("btn_answer" + card(l[2]));
            assertEquals("matched", text(R.id.popupLayout2_txt));
            t.key(KeyMapping.ENT);
            // Only label 101's job finishes every item, so only it adds a second popup that needs
            // another ENT.
            if (l[0].equals("101")) {
                assertEquals("All items receive completed!", text(R.id.popupLayout2_txt));
                t.key(KeyMapping.ENT);
            }
            assertFalse(shown(R.id.popupLayout2));
            assertTrue(shown(R.id.content_page1));
        }
        assertEquals(10, schedule("101").getInt("receive_act_qty"));
        assertEquals("RECEIVED", schedule("101").getString("status"));
        // Of label 102's 25, schedule 102 takes its 10 left, ending at 15. Schedule 103 takes 15
        // of its 20 left, also ending at 15, so 5 of 103 stay open.
        assertEquals(15, schedule("102").getInt("receive_act_qty"));
        assertEquals(15, schedule("103").getInt("receive_act_qty"));

        // a short label
        t.scan(label("101").substring(0, 100));
        // The label cut to its first 100 characters is refused with E110.
        assertTrue(shown(R.id.popupLayout2));
        assertEquals(ErrorCode.E110.toString(), text(R.id.popupLayout2_txt));
        t.key(KeyMapping.ENT);

        // an already received label after another: only its own schedule counts, the answer is refused as finished
        t.scan(label("102"));
        t.scan(label("103"));
        assertEquals("0", text(R.id.txt_qty));
        t.tap("btn_answer" + card("SHELF A"));
        assertEquals("This job has already finished.", text(R.id.popupLayout2_txt));
        t.key(KeyMapping.ENT);
        // P2 clears the scanned labels before the next case.
        t.key(KeyMapping.P2);

        // a wrong answer locks (the decoy tapped is logged); only a permitted user's scan unlocks
        t.scan(label("102"));
        // The 5 left open on schedule 103 after label 102's first pass.
        assertEquals("5", text(R.id.txt_qty));
        // The wrong slot always differs from the right one: 4, or 3 when the right slot is 4.
        int right = card("BOX 2"), wrong = right == 4 ? 3 : 4;
        String decoy = text(SLOTS[wrong - 1]);
        t.tap("btn_answer" + wrong);
        assertTrue(text(R.id.popupLayout2_txt).endsWith(ErrorCode.E105.toString()));
        JSONObject failed = null;
        // Keeps the last matching event, which is the failure just logged.
        for (JSONObject e : s.node().events()) if (e.optString("event").equals("HT_RECEIVING_CHECKPOINT_FAILED")) failed = e;
        assertEquals(decoy, failed.getString("event_det"));
        t.scan("O001");
        assertTrue(shown(R.id.popupLayout2));
        // P1 does not leave the screen while it is locked.
        t.key(KeyMapping.P1);
        assertTrue(t.current() instanceof ReceivingActivity);
        t.scan("L001");
        assertFalse(shown(R.id.popupLayout2));
        t.tap("btn_answer" + right);
        // Two ENTs close the popups that follow the right answer, after which schedule 103 reaches
        // its full 20.
        t.key(KeyMapping.ENT);
        t.key(KeyMapping.ENT);
        assertEquals(20, schedule("103").getInt("receive_act_qty"));

        // pending with a reason (P3, confirmed by P2), then the main menu (P1)
        t.scan(label("103"));
        t.key(KeyMapping.P3);
        t.key(KeyMapping.P2);
        assertEquals("Pending saved.", text(R.id.popupLayout2_txt));
        t.key(KeyMapping.ENT);
        // The pending reason is stored on schedule 104, with status PENDING.
        assertEquals("PENDING", schedule("104").getString("status"));
        assertEquals("Parts shortage", schedule("104").getString("receive_pending"));
        t.key(KeyMapping.P1);
        assertTrue(t.current() instanceof MainActivity);
    }

    @Test
    public void stagingJob() throws Exception {
        start("btn_staging");
        assertTrue(t.current() instanceof StagingActivity_Phase3);
        // The staging screen opens with popupLayout3 shown; each P2 hides it before a scan.
        assertTrue(shown(R.id.popupLayout3));

        // a staged label scanned after another of its lot counts alone: finished
        t.key(KeyMapping.P2);
        t.scan(label("111"));
        assertEquals("10", text(R.id.txt_ttl_qty));
        t.scan(label("114"));
        assertEquals("This job has already finished.", text(R.id.popupLayout2_txt));
        t.key(KeyMapping.ENT);

        // two labels of lot PS2602/B01
        String[][] labels = {{"111", "10", "RACK 7"}, {"112", "12", "LINE 2"}};
        for (String[] l : labels) {
            t.key(KeyMapping.P2);
            assertFalse(shown(R.id.popupLayout3));
            t.scan(label(l[0]));
            assertEquals(l[1], text(R.id.txt_ttl_qty));
            assertEquals("MK02", text(R.id.txt_maker));
            t.tap("btn_answer" + card(l[2]));
            assertEquals("matched", text(R.id.popupLayout2_txt));
            t.key(KeyMapping.ENT);
            assertEquals("staging completed!", text(R.id.popupLayout2_txt));
            t.key(KeyMapping.ENT);
            // Completing a label shows popupLayout3 again, ready for the next.
            assertTrue(shown(R.id.popupLayout3));
        }
        assertTrue(s.node().eventNames().contains("HT_STAGING_SCAN_STEP1_CALL_MEIJICARD"));
        assertEquals(10, schedule("111").getInt("staging_act_qty"));
        assertEquals(12, schedule("112").getInt("staging_act_qty"));
        assertEquals("STAGED", schedule("112").getString("status"));

        // a finished job is refused
        t.key(KeyMapping.P2);
        t.scan(label("114"));
        assertEquals("This job has already finished.", text(R.id.popupLayout2_txt));
        t.key(KeyMapping.ENT);

        // a label of another lot is refused before any look-up
        t.key(KeyMapping.P2);
        // Taken before the scan; the same count afterward means nothing was sent to the node.
        int sent = s.node().events().size();
        t.scan(label("113"));
        assertEquals("PC.Lot or Control not match!!", text(R.id.popupLayout2_txt));
        assertEquals(sent, s.node().events().size());
        assertEquals(0, schedule("113").getInt("staging_act_qty"));

        // main menu and clear keep the lock; a permitted scan unlocks and lets the lot go
        t.key(KeyMapping.P1);
        t.key(KeyMapping.P2);
        // Neither key left the screen or cleared the lock.
        assertTrue(t.current() instanceof StagingActivity_Phase3);
        t.scan("L001");
        assertFalse(shown(R.id.popupLayout2));
        t.key(KeyMapping.P2);
        t.scan(label("113"));
        // After the unlock, label 113 is accepted and shows its own maker MK03.
        assertEquals("MK03", text(R.id.txt_maker));
        // NG with a reason (P4, confirmed by P2); main menu
        t.key(KeyMapping.P4);
        t.key(KeyMapping.P2);
        assertEquals("NG saved.", text(R.id.popupLayout2_txt));
        t.key(KeyMapping.ENT);
        assertEquals("NG", schedule("113").getString("status"));
        // NG sets the status and stores the chosen reason in staging_error.
        assertEquals("Damaged part", schedule("113").getString("staging_error"));
        t.tap("btn_main_menu");
        assertTrue(t.current() instanceof MainActivity);
    }

    private void openStaging() {
        // Opens StagingActivity straight from the current screen rather than a menu button, then
        // lets it start.
        t.current().startActivity(new Intent(t.current(), StagingActivity.class));
        t.settle();
        assertTrue(t.current() instanceof StagingActivity);
        assertEquals("TB01", text(R.id.lbl_tablet_no));
    }

    /** The tablet pushes schedules to the staging table, all with the same sequence number. */
    private void push(String... ids) throws Exception {
        JSONArray a = new JSONArray();
        // The copy through toString keeps the stored record unchanged when case_packing_seq is
        // added.
        for (String id : ids) a.put(new JSONObject(schedule(id).toString()).put("case_packing_seq", 1));
        s.node().toTable("1", "MEIJI_CARD_READY_REQUEST", a);
        t.settle();
    }

    /** A reason list that fails to load locks with E115/E116 on every screen; a permitted scan unlocks. */
    @Test
    public void reasonListNotLoaded() throws Exception {
        s = StandIns.start().reset();
        // With sec removed from reason record 1, the test expects the reason list to fail on all
        // three screens.
        s.records().find("reasons", "id", "1").remove("sec");
        t = new Terminal();
        t.start();
        t.login("1", "O001");
        t.tap("btn_receiving");
        t.scan(label("101"));
        reasonsLocked();
        t.key(KeyMapping.P1);
        t.tap("btn_staging");
        t.key(KeyMapping.P2);
        t.scan(label("111"));
        reasonsLocked();
        t.key(KeyMapping.P1);
        openStaging();
        push("111");
        // Row 0 selects schedule 111, the only one pushed, before its label is scanned.
        t.tap("tbl_schedules_table", 0);
        t.scan(label("111"));
        // The label itself is still accepted; only the reason keys lock.
        assertEquals("MK02", text(R.id.txt_maker));
        reasonsLocked();
        t.key(KeyMapping.P1);
        assertTrue(t.current() instanceof MainActivity);
    }

    private void reasonsLocked() {
        // P3 (pending) fails with E115 and P4 (NG) with E116, and L001 clears each lock before the
        // next key.
        t.key(KeyMapping.P3);
        assertEquals(ErrorCode.E115.toString(), text(R.id.popupLayout2_txt));
        t.scan("L001");
        t.key(KeyMapping.P4);
        assertEquals(ErrorCode.E116.toString(), text(R.id.popupLayout2_txt));
        t.scan("L001");
        assertFalse(shown(R.id.popupLayout2));
    }

    /** The staging table lists every pushed schedule; a finished one tapped is not selected for its tag. */
    @Test
    public void stagingScheduleTable() throws Exception {
        login();
        openStaging();
        push("111", "112", "114");
        // One row per pushed schedule.
        assertEquals(3, ((TableLayout) t.current().findViewById(R.id.tbl_schedules_table)).getChildCount());
        // Row 2 is schedule 114, refused as finished, so it stays unselected.
        t.tap("tbl_schedules_table", 2);
        assertEquals("This job has already finished.", text(R.id.popupLayout2_txt));
        t.key(KeyMapping.ENT);
        t.scan(label("114"));
        // With nothing selected, scanning 114 fills no fields and sends no success event.
        assertEquals("", text(R.id.txt_pc_no));
        assertFalse(s.node().eventNames().contains("HT_STAGING_SCAN_STEP1_SUCCESS"));
        t.key(KeyMapping.P1);
        assertTrue(t.current() instanceof MainActivity);
    }
}

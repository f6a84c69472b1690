/*
 * Robolectric tests for the inner-packing flow. Each test resets StandIns, logs in as O001 and
 * opens the inner screen. tagToCheckpoint scans a tag, has the node report the tablet as ready and
 * finds which of the four answer slots holds the right checkpoint. printTag301 answers it,
 * confirms the match and taps OK on the print result, which opens InnerActivity and returns the
 * printed contents barcodes. Later tests scan those barcodes and check schedule fields, node
 * events and screen text.
 */
package com.bravonor.anickd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.bravonor.anickd.lib.ErrorCode;
import com.bravonor.anickd.lib.KeyMapping;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;
import standin.host.Terminal;

/** Inner packing through the app on the stand-ins: tag receive, checkpoint, print; packing by check sheet. */
@RunWith(RobolectricTestRunner.class)
public class InnerPackingTest {
    private StandIns s;
    private Terminal t;

    @Before
    public void setUp() {
        s = StandIns.start().reset();
        t = new Terminal();
        t.start();
        t.login("1", "O001");
        t.tap("btn_inner");
    }

    /**
     * The view id is looked up by its resource name, so callers can build names such as
     * "txt_chk_point" plus a slot number.
     */
    private String text(String idName) {
        int id = t.current().getResources().getIdentifier(idName, "id", t.current().getPackageName());
        return ((TextView) t.current().findViewById(id)).getText().toString();
    }

    private boolean shown(String idName) {
        int id = t.current().getResources().getIdentifier(idName, "id", t.current().getPackageName());
        return t.current().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private JSONObject schedule(String id) {
        return s.records().find("schedules", "id", id);
    }

    /** The tag label scanned, the tablet ready: the slot (1..4) showing the right checkpoint. */
    private int tagToCheckpoint(String tagId) {
        // The label's barcode data comes from the label record, so a test never hard-codes the
        // tag's barcode.
        t.scan(s.records().find("labels", "id", tagId).optString("data"));
        // The checkpoint answers show only after the node sends MEIJI_CARD_READY_REQUEST to table
        // "1" and settle has let the app handle it.
        s.node().toTable("1", "MEIJI_CARD_READY_REQUEST", null);
        t.settle();
        String right = s.records().find("checkpoints", "id", tagId).optString("chk_point");
        // The slot order is not fixed, so each of slots 1 to 4 is compared with the stored
        // chk_point.
        for (int i = 1; i <= 4; i++) if (text("txt_chk_point" + i).equals(right)) return i;
        throw new AssertionError("checkpoint not shown: " + t.screen());
    }

    /** The contents labels' barcodes (payload field 20) of every print job, in order. */
    private List<String> printedBarcodes() {
        List<String> out = new ArrayList<>();
        for (String job : s.printer().labels()) {
            String[] lines = job.split("\n");
            // The bound i + 1 < lines.length makes sure a payload line follows each label header
            // before it is read.
            for (int i = 0; i + 1 < lines.length; i++)
                if (lines[i].equals("PST PRINTER1-CONTENTS-LABEL")) out.add(lines[i + 1].split("\\|")[20]);
        }
        return out;
    }

    /** Tag 301 through checkpoint and print; the print's OK opens InnerActivity. */
    private List<String> printTag301() {
        // The slot number returned by tagToCheckpoint picks the button to tap, so the answer is
        // always the right one.
        t.tap("btn_answer" + tagToCheckpoint("301"));
        t.key(KeyMapping.ENT); // "matched"
        List<String> barcodes = printedBarcodes();
        t.tap("confirm_button"); // SUCCESS: enter the inner area process
        return barcodes;
    }

    @Test
    public void tagReceiveCheckpointAndPrintOpenInnerPacking() {
        tagToCheckpoint("301");
        assertTrue(shown("content_page2"));
        // P2 clears back to the tag step, and the emptied PC number proves it.
        t.key(KeyMapping.P2); // clear: back to the tag
        assertEquals("", text("txt_pc_no"));

        t.scan(s.records().find("labels", "id", "301").optString("data"));
        assertEquals("PC301", text("txt_pc_no"));
        assertEquals("C301A", text("txt_control_no"));
        assertEquals("4", text("txt_qty"));
        assertTrue(shown("lbl_open_meiji_card"));

        List<String> barcodes = printTag301();
        // Tag 301 prints two contents labels. Later tests map the first to schedule 301 and the
        // second to schedule 302.
        assertEquals(2, barcodes.size());
        assertEquals(1, schedule("301").optInt("print_cnt"));
        assertEquals("InnerActivity", t.current().getClass().getSimpleName());
        assertEquals("PC301", text("txt_pc_no"));
        assertEquals("C301A", text("txt_control_no"));
        assertEquals("2", text("txt_ttl_seq"));
        assertTrue(s.node().eventNames().contains("HT_INNER_PACKING_CHECKPOINT_SUCCESS"));
    }

    @Test
    public void wrongAnswerLocksWithTheChosenTextAndReprintNeedsApproval() {
        // a wrong answer after the right slot (4 where it can be) locks; the log names the text that was chosen
        int right = tagToCheckpoint("301");
        // While the right answer sits in slot 4, P2 clears and the tag is drawn again, at most 20
        // times. Slot 4 then holds a wrong answer.
        for (int n = 0; right == 4 && n < 20; n++) {
            t.key(KeyMapping.P2);
            right = tagToCheckpoint("301");
        }
        String chosen = text("txt_chk_point4");
        t.tap("btn_answer4");
        assertTrue(text("popupLayout2_txt").startsWith("Non-matched"));
        assertTrue(shown("txt_leader_password"));
        JSONObject failed = null;
        // The last matching event is kept, so the check looks at the failure that was just logged.
        for (JSONObject e : s.node().events()) if (e.optString("event").equals("HT_RECEIVING_CHECKPOINT_FAILED")) failed = e;
        assertEquals(chosen, failed.optString("event_det"));
        t.scan("O001"); // an operator cannot unlock
        assertTrue(shown("popupLayout2"));
        t.scan("L001");
        assertTrue(!shown("popupLayout2"));

        // tag 302's row was printed before: the reprint waits for a permitted user's scan
        t.key(KeyMapping.P2);
        t.tap("btn_answer" + tagToCheckpoint("302"));
        t.key(KeyMapping.ENT);
        assertTrue(text("popupLayout1_txt").contains("Confirm to Reprint?"));
        // P2 answers the first reprint question, and a second question then waits for a scan.
        t.key(KeyMapping.P2);
        assertEquals("Make sure for reprint again?", text("popupLayout2_txt"));
        assertEquals(0, printedBarcodes().size());
        t.scan("O001"); // an operator's scan prints nothing; the reprint still waits
        assertEquals(0, printedBarcodes().size());
        assertEquals("Make sure for reprint again?", text("popupLayout2_txt"));
        t.scan("L001");
        assertEquals(1, printedBarcodes().size());
        // After the approved reprint, schedule 303's print_cnt reaches 2.
        assertEquals(2, schedule("303").optInt("print_cnt"));
    }

    @Test
    public void innerPackingPacksTheContentsLabelsAndFinishes() {
        List<String> barcodes = printTag301();
        t.scan(barcodes.get(0));
        // The first contents barcode adds 2 to schedule 301's inner_act_qty, and the packed total
        // shows the same 2.
        assertEquals(2, schedule("301").optInt("inner_act_qty"));
        assertEquals("2", text("txt_ttl_qty_packed"));
        t.scan(barcodes.get(1));
        assertEquals(2, schedule("302").optInt("inner_act_qty"));
        assertEquals("All items packing finished.", text("popupLayout2_txt"));
        t.key(KeyMapping.ENT);
        assertTrue(s.node().eventNames().contains("HT_INNER_PACKING_ITEMS_FINISH"));
        // Finishing the sheet marks schedule 302 INNER_PACKED and returns to InnerPackingActivity.
        assertEquals("INNER_PACKED", schedule("302").optString("status"));
        assertEquals("InnerPackingActivity", t.current().getClass().getSimpleName());
    }

    @Test
    public void innerNgMarksTheSchedules() {
        List<String> barcodes = printTag301();
        t.scan(barcodes.get(0));
        // P4 opens the NG reasons, and the P2 that follows picks the first one.
        t.key(KeyMapping.P4);
        t.key(KeyMapping.P2); // the first NG reason
        assertTrue(s.node().eventNames().contains("HT_INNER_PACKING_NG"));
        assertEquals("NG", schedule("302").optString("status"));
        assertEquals("Damaged part", schedule("302").optString("reason"));
        assertTrue(t.screen(), t.screen().contains("toast: NG successfully."));

        // a contents label of an item the check sheet does not hold is logged under the inner name
        t.scan(barcodes.get(1).substring(0, 84) + "00099" + barcodes.get(1).substring(89));
        assertTrue(s.node().eventNames().toString(), s.node().eventNames().contains("HT_INNER_PACKING_SCAN_STEP2_FAILED"));
    }

    @Test
    public void pendingAndNgAfterTheLoadGoStraightToTheReason() {
        List<String> barcodes = printTag301();
        t.key(KeyMapping.P3); // before any contents label: the loaded check sheet is enough
        assertTrue(!shown("popupLayout2"));
        assertTrue(text("popupLayout1_txt").startsWith("Please select the reason for pending"));
        // P1 closes the pending-reason popup, so a contents label can be scanned next.
        t.key(KeyMapping.P1);
        t.scan(barcodes.get(0));
        t.key(KeyMapping.P4);
        assertTrue(!shown("popupLayout2"));
        assertTrue(text("popupLayout1_txt").startsWith("Please select the reason for NG"));
    }

    @Test
    public void aZeroBagQtyStillCountsTheSheet() throws Exception {
        // With a bag quantity of 0 on schedule 302, the sheet must still show two rows and count
        // the packed bags after a scan.
        schedule("302").put("bag_qty_in_packing", 0);
        List<String> barcodes = printTag301();
        assertEquals("2", text("txt_ttl_seq"));
        t.scan(barcodes.get(0)); // the redraw after it counts the packed bags
        assertEquals("2", text("txt_ttl_qty_packed"));
    }

    @Test
    public void aSheetPackedBeforeAnyScanFinishesOnOk() throws Exception {
        // Both schedules start fully packed, so the finished popup appears as soon as the print's
        // OK opens InnerActivity.
        schedule("301").put("inner_act_qty", 2);
        schedule("302").put("inner_act_qty", 2);
        printTag301();
        assertEquals("All items packing finished.", text("popupLayout2_txt"));
        t.key(KeyMapping.ENT);
        assertTrue(s.node().eventNames().contains("HT_INNER_PACKING_ITEMS_FINISH"));
        assertEquals("InnerPackingActivity", t.current().getClass().getSimpleName());
    }

    @Test
    public void aReasonListThatCannotBeBuiltLocksInsteadOfCrashing() throws Exception {
        // Each reason entry holds only sec and id. Building the pending list then shows E115 and
        // the NG list shows E116, with L001 unlocking between them.
        MainActivity.pendingMasterJsonArray = new JSONArray("[{\"sec\": \"pending\", \"id\": \"1\"}, {\"sec\": \"ng\", \"id\": \"2\"}]");
        t.scan(s.records().find("labels", "id", "301").optString("data"));
        t.key(KeyMapping.P3);
        assertEquals(ErrorCode.E115.toString(), text("popupLayout2_txt"));
        t.scan("L001");
        t.key(KeyMapping.P4);
        assertEquals(ErrorCode.E116.toString(), text("popupLayout2_txt"));
    }
}

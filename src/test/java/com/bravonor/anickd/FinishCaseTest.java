/*
 * Robolectric tests that drive the four finished-case screens through Terminal's scans, keys and
 * taps. Each test resets StandIns, starts the app, logs in at table 1 as O001 and opens a screen
 * by menu page and button. It then checks the views on screen together with the case records and
 * node events that StandIns keeps. The helpers read view text, the scanned-label table and stored
 * case fields. pickDate fills in the van-date dialog on the set-up and vanning screens.
 */
package com.bravonor.anickd;

import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bravonor.anickd.lib.ErrorCode;
import com.bravonor.anickd.lib.KeyMapping;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.StandIns;
import standin.host.Terminal;

import static org.junit.Assert.assertEquals;

/** Receive, move, set-up and vanning of finished cases, through the app on the stand-ins (seed cases 601-604). */
@RunWith(RobolectricTestRunner.class)
public class FinishCaseTest {

    /**
     * JUnit builds a new instance for each test, so every test gets a fresh Terminal.
     */
    private final Terminal t = new Terminal();
    private StandIns s;

    @Before
    public void logIn() {
        // The reset comes before start, so each test begins from the seed cases no matter what an
        // earlier test changed.
        s = StandIns.start().reset();
        t.start();
        t.login("1", "O001");
    }

    @Test
    public void receivesTwoCasesIntoAnArea() throws Exception {
        // The viewpager page index is zero-based, so page 1 is the second menu page.
        open(1, "btn_receive_finish_case");
        assertEquals("TB01", text(R.id.lbl_tablet_no));
        // The scan order is PC label, then case labels, then the area, and each case row shows the
        // area scanned after it.
        t.scan("PC6000000001");
        t.scan("6A01-MTC000000001");
        t.scan("6A01-MTC000000002");
        t.scan("A-01");
        assertEquals(Arrays.asList("000001|6A01|001|A-01", "000001|6A01|002|A-01"), rows());
        // The first ENT confirms and shows the result popup. The second ENT dismisses it and
        // leaves the list empty.
        t.key(KeyMapping.ENT);
        assertEquals("All cases received.", text(R.id.popupLayout2_txt));
        assertEquals("A-01", kept("601", "area_no"));
        assertEquals("A-01", kept("602", "area_no"));
        t.key(KeyMapping.ENT);
        assertEquals(0, rows().size());
        // the tablet paired anew is shown
        s.node().toTable("1", "DEVICE_PAIRING_NOTIFY_REQUEST", new JSONObject().put("device_id", "TB09"));
        t.settle();
        assertEquals("TB09", text(R.id.lbl_tablet_no));
    }

    @Test
    public void movesTwoCasesToAnotherArea() {
        open(2, "btn_move_location");
        assertEquals("TB01", text(R.id.lbl_tablet_no));
        t.scan("PC6000000002");
        t.scan("6B01-MTD000000001");
        t.scan("6B01-MTD000000002");
        // On this screen each row has a fifth, empty cell, and the current area A-61 is shown
        // before the new area is scanned.
        assertEquals(Arrays.asList("000002|6B01|001|A-61|", "000002|6B01|002|A-61|"), rows());
        t.scan("B-02");
        t.key(KeyMapping.ENT);
        assertEquals("All cases moved.", text(R.id.popupLayout2_txt));
        assertEquals("B-02", kept("603", "area_no"));
        assertEquals("B-02", kept("604", "area_no"));
        t.key(KeyMapping.ENT);
        // the next case, with ENT before its area is scanned: nothing is moved
        t.scan("PC6000000002");
        t.scan("6B01-MTD000000001");
        t.key(KeyMapping.ENT);
        // Only the first batch's two cases produce move events. The ENT without an area adds none.
        assertEquals(2, Collections.frequency(s.node().eventNames(), "HT_MOVE_FINISH_CASE"));
    }

    @Test
    public void setsUpTwoCasesOnThePickedDate() {
        open(2, "btn_setup_finish_case");
        assertEquals("TB01", text(R.id.lbl_tablet_no));
        // The month argument is zero-based, so 2 is picked as the third month, as kept(...) shows
        // below.
        pickDate(2025, 2, 14);
        t.scan("PC6000000001");
        t.scan("6A01-MTC000000001");
        // The quantity reads as plan/scanned. Confirm stays disabled until the two numbers match.
        assertEquals("2/1", text(R.id.txt_qty));
        assertEquals(false, t.current().findViewById(R.id.btn_confirm).isEnabled());
        t.scan("6A01-MTC000000002");
        assertEquals("2/2", text(R.id.txt_qty));
        t.key(KeyMapping.ENT);
        assertEquals("All cases setup.", text(R.id.popupLayout2_txt));
        for (String id : new String[]{"601", "602"}) {
            assertEquals("R", kept(id, "setup_status"));
            assertEquals("2025-03-14", kept(id, "setup_dt"));
        }
    }

    @Test
    public void vansTwoCasesOnThePickedDate() {
        open(2, "btn_vanning");
        assertEquals("TB01", text(R.id.lbl_tablet_no));
        t.scan("V-01");
        pickDate(2025, 2, 17);
        t.scan("PC6000000002");
        t.scan("6B01-MTD000000001");
        t.key(KeyMapping.P2); // Clear asks first, then cancels the listed cases
        assertEquals(View.VISIBLE, t.current().findViewById(R.id.popupLayout1).getVisibility());
        t.key(KeyMapping.P2);
        // Two cancel events are expected, although only one case label of that PC was scanned.
        assertEquals(2, Collections.frequency(s.node().eventNames(), "HT_VANNING_FINISH_CASE_CANCEL"));
        assertEquals("", kept("603", "pc_no_scan"));
        // After the cancel, the vanning area has to be scanned again before more cases are taken.
        t.scan("V-01");
        t.scan("PC6000000002");
        t.scan("6B01-MTD000000001");
        t.scan("6B01-MTD000000002");
        assertEquals("2/2", text(R.id.txt_qty));
        t.key(KeyMapping.ENT);
        for (String id : new String[]{"603", "604"}) {
            assertEquals("2025-03-17", kept(id, "vanning_act_dt"));
            assertEquals("V-01", kept(id, "vanning_area_no"));
        }
    }

    /** Set-up and vanning: a second PC's open cases count in the plan, and Confirm (ENT too) waits for them. */
    @Test
    public void secondPcsOpenCasesHoldConfirm() throws Exception {
        // PC 2's two cases are scanned first, then PC 1's first case, so the plan covers both PCs.
        String[] scans = {"PC6000000002", "6B01-MTD000000001", "6B01-MTD000000002", "PC6000000001", "6A01-MTC000000001"};
        open(2, "btn_setup_finish_case");
        for (String scan : scans) t.scan(scan);
        // "4/3" means four planned cases from both PCs and three scanned, so Confirm stays
        // disabled.
        assertEquals("4/3", text(R.id.txt_qty));
        assertEquals(false, t.current().findViewById(R.id.btn_confirm).isEnabled());
        // ENT while Confirm is disabled changes nothing, which the unchanged setup_status of case
        // 602 shows.
        t.key(KeyMapping.ENT);
        assertEquals("", kept("602", "setup_status"));
        t.key(KeyMapping.P1);
        // Both of PC 1's cases are marked set up directly in the records, so the vanning screen
        // accepts them.
        for (String id : new String[]{"601", "602"}) s.records().find("cases", "id", id).put("setup_status", "R");
        open(2, "btn_vanning");
        t.scan("V-01");
        for (String scan : scans) t.scan(scan);
        assertEquals("4/3", text(R.id.txt_qty));
        assertEquals(false, t.current().findViewById(R.id.btn_confirm).isEnabled());
        t.key(KeyMapping.ENT);
        assertEquals("", kept("602", "vanning_act_dt"));
    }

    /** On each screen a bad label and a case the node refuses lock it, under the screen's own event names, until a permitted user scans. */
    @Test
    public void badLabelAndRefusedCaseLockUntilAPermittedScan() {
        // Each row holds the menu page, the button to tap and the screen's event-name prefix.
        String[][] screens = {{"1", "btn_receive_finish_case", "HT_RECEIVE"}, {"2", "btn_move_location", "HT_MOVE"},
                {"2", "btn_setup_finish_case", "HT_SETUP"}, {"2", "btn_vanning", "HT_VANNING"}};
        for (String[] screen : screens) {
            open(Integer.parseInt(screen[0]), screen[1]);
            // Vanning takes no case until an area has been scanned.
            if (screen[2].equals("HT_VANNING")) t.scan("V-01");
            t.scan("PC6000000001");
            // The number of events so far is kept so that only this screen's new events are
            // checked below.
            int logged = s.node().events().size();
            t.scan("6A01 MTC 00000001");
            // The screen's prefix is the assertion message, so a failure names the screen it came
            // from.
            assertEquals(screen[2], ErrorCode.E110.toString(), text(R.id.popupLayout2_txt));
            t.scan("O001"); // an operator may not unlock
            assertEquals(screen[2], View.VISIBLE, t.current().findViewById(R.id.popupLayout2).getVisibility());
            t.scan("L001");
            assertEquals(screen[2], View.GONE, t.current().findViewById(R.id.popupLayout2).getVisibility());
            t.scan("6Z99-MTC000000001");
            assertEquals(screen[2], "Finish case not found.", text(R.id.popupLayout2_txt));
            t.scan("L001");
            assertEquals(screen[2], View.GONE, t.current().findViewById(R.id.popupLayout2).getVisibility());
            List<String> failed = new ArrayList<>();
            for (JSONObject e : s.node().events().subList(logged, s.node().events().size())) {
                // A missing event_det or error_code becomes "", so each entry always has three
                // space-separated parts.
                if (e.optString("event").endsWith("FAILED")) failed.add(e.optString("event") + " " + e.optString("event_det", "") + " " + e.optString("error_code", ""));
            }
            String f = screen[2] + "_FINISH_CASE_SCAN_STEP1_FAILED";
            // The expected entries are the malformed label with code 110, O001's refused unlock
            // naming the step event with code 122, and the unknown case with an empty detail and
            // code, hence the two trailing spaces.
            assertEquals(Arrays.asList(f + " 6A01 MTC 00000001 110", "HT_UNLOCK_SCREEN_FAILED " + f + " 122", f + "  "), failed);
            // P1 leaves the screen, so the next iteration starts again from the menu.
            t.key(KeyMapping.P1);
        }
    }

    private void open(int page, String button) {
        t.choose("viewpager", page);
        t.tap(button);
    }

    private void pickDate(int year, int month, int day) {
        t.tap("txt_van_date");
        // The month is typed one-based to match the zero-based argument, for example (2025, 2, 14)
        // is typed as "2025-3-14". button1 is the dialog's positive button.
        t.type("datePicker", String.format("%d-%d-%d", year, month + 1, day));
        t.tap("button1");
    }

    private String text(int id) {
        return ((TextView) t.current().findViewById(id)).getText().toString();
    }

    /** The list's rows, cells joined by "|". */
    private List<String> rows() {
        TableLayout table = t.current().findViewById(R.id.tbl_contents_label_scan);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            List<String> cells = new ArrayList<>();
            for (int j = 0; j < row.getChildCount(); j++) cells.add(((TextView) row.getChildAt(j)).getText().toString());
            rows.add(String.join("|", cells));
        }
        return rows;
    }

    private String kept(String caseId, String field) {
        // optString returns "" for a field the case record does not have, so an unset field
        // compares equal to "".
        return s.records().find("cases", "id", caseId).optString(field);
    }
}

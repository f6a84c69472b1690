/*
 * Robolectric tests for outer packing. Setup logs in as O001, opens the outer screen and scans the
 * PC number and a case mark, so each test starts with the check sheet loaded at 13 items. The
 * tests then scan labels, keys and node requests and check popups, toasts and the schedule
 * records. The cases covered are refused and duplicate scans, redraws, leader confirmation,
 * pending and padded PC numbers.
 */
package com.bravonor.anickd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravonor.anickd.lib.ErrorCode;
import com.bravonor.anickd.lib.KeyMapping;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;
import standin.host.Terminal;

@RunWith(RobolectricTestRunner.class)
public class OuterActivityTest {

    private static final String PC_NO = "PC5010000001";
    private StandIns s;
    private final Terminal t = new Terminal();

    @Before
    public void openOuterPackingWithTheCheckSheet() {
        s = StandIns.start().reset();
        t.start();
        t.login("1", "O001");
        t.choose("viewpager", 1);
        t.tap("btn_outer");
        t.scan(PC_NO);
        t.scan("C501XM51 00051");
        // Each "-:" line is one unnamed cell of the sheet rows, such as the packed/planned count,
        // a quantity and a part number.
        assertTrue(t.screen(), t.screen().contains("txt_ttl_qty: 13\n") && t.screen().contains("-: 0/2\n-: 2\n-: PN5020000B\n-: 0/1\n-: 3\n-: PN5030000C\n-: C/P\n"));
    }

    @Test
    public void packsTheCaseRefusingAWrongCaseMarkAndADuplicateThenTheLeaderConfirms() throws Exception {
        t.scan(PC_NO);
        // The scanned case mark is 52 while the sheet is case 51, so the scan is refused with code
        // 117.
        t.scan("C501XM51000000052");
        assertTrue(t.screen(), t.screen().contains("popupLayout2_txt: Case mark not matched.[Code:117]"));
        t.scan("L001");
        t.scan("C501XM51000000051");
        t.scan(label(501));
        // Scanning the same contents label a second time is refused with code 120.
        t.scan(label(501));
        assertTrue(t.screen(), t.screen().contains("popupLayout2_txt: Duplicated scan contents label.[Code:120]"));
        t.scan("L001");
        // the tablet asks twice for the case to be drawn again: labels are still taken after it
        JSONObject redraw = new JSONObject().put("pc_no", PC_NO).put("control_no", "C501-0051");
        // Two redraw requests in a row must not lose the scans already taken, since labels 502 and
        // 503 still count after them.
        for (int i = 0; i < 2; i++) {
            s.node().toTable("1", "DATA_REDRAW_REQUEST", redraw);
            t.settle();
        }
        t.scan(label(502));
        t.scan(label(503));
        assertTrue(t.screen(), t.screen().contains("popupLayout2_txt: All items packing finished.")
                && t.screen().contains("txt_ttl_qty_packed: 13\n") && t.screen().contains("-: 2/2\n"));
        // Schedules 501 and 502 get 10 and 3 packed, and these add up to the 13 shown.
        assertEquals(10, schedule(501).getInt("outer_act_qty"));
        assertEquals(2, schedule(501).getInt("outer_act_packing_in_case"));
        assertEquals(3, schedule(502).getInt("outer_act_qty"));
        t.key(KeyMapping.ENT);
        s.node().toTable("1", "DATA_REDRAW_REQUEST", redraw); // the finished case is no longer on screen
        t.settle();
        assertTrue(t.screen(), t.screen().contains("txt_ttl_qty: 0\n"));

        // A copy of the redraw payload with case_no 51 asks for the leader confirmation and leaves
        // redraw itself unchanged.
        s.node().toTable("1", "TB_OUTER_PACKING_LEADER_CONFIRM_OPEN", new JSONObject(redraw.toString()).put("case_no", "51"));
        t.settle();
        t.scan("O001");
        // O001 is refused with code 122, and only L001's scan confirms and records its user id.
        assertTrue(t.screen(), t.screen().contains("toast: Not permitted user.[Code:122]"));
        t.scan("L001");
        assertTrue(t.screen(), t.screen().contains("toast: confirm success"));
        assertEquals("L001", schedule(502).getString("confirm_user_id"));
        assertEquals("OUTER_PACKED", schedule(502).getString("status"));
    }

    @Test
    public void pendingSendsTheReasonAndTheUncompletedSchedules() throws Exception {
        t.scan(PC_NO);
        t.scan("C501XM51000000051");
        t.scan(label(503));
        t.key(KeyMapping.P3);
        // Only label 503 was scanned, so the pending question counts one content.
        assertTrue(t.screen(), t.screen().contains("popupLayout1_txt: Please select the reason for pending 1 content(s)."));
        t.choose("ddl_options", 1);
        t.key(KeyMapping.P2);
        // Pending marks only the uncompleted schedule 501, while 502, whose label was scanned, is
        // OUTER_PACKED.
        assertEquals("PENDING", schedule(501).getString("status"));
        assertEquals("Waiting for leader", schedule(501).getString("reason"));
        assertTrue(t.screen(), t.screen().contains("toast: Pending successfully."));
        assertEquals("OUTER_PACKED", schedule(502).getString("status"));
    }

    @Test
    public void aReasonListThatCannotBeBuiltLocksInsteadOfCrashing() throws Exception {
        MainActivity.pendingMasterJsonArray = new JSONArray("[{\"sec\": \"pending\", \"id\": \"1\"}, {\"sec\": \"ng\", \"id\": \"2\"}]");
        t.key(KeyMapping.P3);
        assertTrue(t.screen(), t.screen().contains("popupLayout2_txt: " + ErrorCode.E115));
        t.scan("L001");
        t.key(KeyMapping.P4);
        assertTrue(t.screen(), t.screen().contains("popupLayout2_txt: " + ErrorCode.E116));
    }

    @Test
    public void aPcNoWithPaddingMatchesItsSecondScan() throws Exception {
        // The schedules are given an 11-character PC number, and both scans add a trailing space
        // that the screen must ignore when matching.
        for (JSONObject row : s.records().where("schedules", "pc_no", PC_NO)) row.put("pc_no", "PC501000001");
        // Clear drops the check sheet loaded in setup, so the padded PC number is scanned from the
        // start.
        t.tap("btn_clear");
        t.scan("PC501000001 ");
        t.scan("C501XM51 00051");
        t.scan("PC501000001 ");
        assertTrue(t.screen(), t.screen().contains("toast: PC No matched."));
    }

    private String label(int id) {
        return s.records().find("labels", "id", id).optString("data");
    }

    private JSONObject schedule(int id) {
        return s.records().find("schedules", "id", id);
    }
}

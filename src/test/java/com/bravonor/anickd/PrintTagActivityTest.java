/*
 * Drives the print-tag screen through a Terminal from the login onward. It checks three results:
 * the jobs listed by s.printer().labels(), the print_tags records in s.records() (their
 * action_act_qty and printer fields), and the event names s.node() reports. Each test signs in as
 * O001 and opens tab 1, then picks a mode with P2 (tag receive) or P3 (tag maker). It prints with
 * P4 or a tapped row and confirms with confirm_button.
 */
package com.bravonor.anickd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TableLayout;

import com.bravonor.anickd.lib.KeyMapping;
import com.bravonor.anickd.lib.Settings;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;
import standin.host.Terminal;

@RunWith(RobolectricTestRunner.class)
public class PrintTagActivityTest {

    /**
     * Reassigned by seed before every test; JUnit builds a new instance for each test method, so t
     * is also fresh each time.
     */
    private StandIns s;
    private final Terminal t = new Terminal();

    @Before
    public void seed() {
        // Runs before each test, and the checks that expect the printer's labels to be empty rely
        // on starting from this reset.
        s = StandIns.start().reset();
    }

    @Test
    public void theChosenPrinterNamesTheTagReceiveJobsAndTheNodeCountsThePrints() {
        t.start();
        t.login("1", "O001");
        t.choose("tab_layout", 1);
        t.tap("btn_printer_setting");
        // The first argument is the failure message, so a failing check prints the whole screen;
        // PRINTER1 is what the setting shows before anything is saved.
        assertTrue(t.screen(), t.screen().contains("txt_printer: PRINTER1"));
        t.scan("PRN-7");
        t.tap("btn_save");
        assertTrue(t.current() instanceof MainActivity);

        t.tap("btn_print_tag");
        t.key(KeyMapping.P2);
        t.scan(tag("401").optString("scan"));
        // One scan of tag 401 lists both PC401001 and PC401002, and the expected jobs below show
        // that P4 prints them together.
        assertTrue(t.screen(), t.screen().contains("PC401001") && t.screen().contains("PC401002"));
        t.key(KeyMapping.P4);
        t.tap("confirm_button"); // printed out: Yes
        assertFalse(t.screen(), t.screen().contains("PC401001")); // the acks reset the screen
        t.scan(tag("403").optString("scan"));
        t.key(KeyMapping.P4);
        t.tap("confirm_button");

        // One scan gives one job, and each section in it is "PST <printer>-<form>\n" followed by
        // the stored payload and a newline. So 401 and 402 share the first job (TAG-RECEIVE and
        // TAG-RECEIVE-PBP), 403 fills the second, and all go to the saved name PRN-7.
        assertEquals(Arrays.asList(
                "PST PRN-7-TAG-RECEIVE\n" + payload("401") + "\nPST PRN-7-TAG-RECEIVE-PBP\n" + payload("402") + "\n",
                "PST PRN-7-TAG-RECEIVE\n" + payload("403") + "\n"), s.printer().labels());
        // Every printed tag, including 402 which was never scanned itself, must reach a count of 1
        // and record PRN-7.
        for (String id : new String[]{"401", "402", "403"}) {
            assertEquals("1", tag(id).optString("action_act_qty"));
            assertEquals("PRN-7", tag(id).optString("printer"));
        }
    }

    @Test
    public void anOrderPrintedBeforeIsReprintedOnlyAfterAPermittedUsersScan() {
        open();
        t.key(KeyMapping.P2);
        t.scan(tag("404").optString("scan"));
        // Tag 404 opens a Re-Print popup instead of its rows, and no job goes out until a scan
        // approves it.
        assertTrue(t.screen(), t.screen().contains("popupLayout2_btn1: Re-Print"));
        t.scan("O001"); // an operator may not approve
        assertTrue(t.screen(), t.screen().contains("popupLayout2_btn1: Re-Print"));
        assertTrue(s.printer().labels().isEmpty());

        // L001's scan approves and sends one TAG-RECEIVE job for 404 to PRINTER1, since this test
        // never changes the printer setting.
        t.scan("L001");
        assertEquals(Arrays.asList("PST PRINTER1-TAG-RECEIVE\n" + payload("404") + "\n"), s.printer().labels());
        t.tap("confirm_button");
        // After the confirmation the count is expected at 2, and the node logs the leader's
        // approval.
        assertEquals("2", tag("404").optString("action_act_qty"));
        assertTrue(s.node().eventNames().contains("HT_REPRINT_TAG_RECEIVE_LEADER_CONFIRM_SUCCESS"));
    }

    @Test
    public void tagMakerSendsTheScannedFieldsAndATappedRowPrintsAloneWithItsNewQty() throws Exception {
        open();
        t.key(KeyMapping.P3);
        t.scan(tag("411").optString("scan"));
        // event() returns the latest frame of that name, and it must carry the part number, color,
        // pc number and control number taken from tag 411's scan.
        JSONObject sent = event("HT_PRINT_TEMPORARY_TAG_SCAN_STEP1");
        assertEquals("TM411PRT M411|SILVER|PC411001|C411A", sent.getString("part_no") + "|" + sent.getString("part_color")
                + "|" + sent.getString("pc_no") + "|" + sent.getString("control_no"));
        assertEquals(2, ((TableLayout) t.current().findViewById(R.id.tbl_contents_label_scan)).getChildCount());

        t.tap("tbl_contents_label_scan", 1); // row 412: Change qty
        t.type("dialog", "3");
        t.tap("confirm_button"); // Print
        // The expected job is 412's stored payload with its ninth pipe-separated field (index 8)
        // replaced by the typed 3, under the TAG-MAKER form.
        String[] fields = payload("412").split("\\|");
        fields[8] = "3";
        assertEquals(Arrays.asList("PST PRINTER1-TAG-MAKER\n" + String.join("|", fields) + "\n"), s.printer().labels());
        t.tap("confirm_button"); // printed out: Yes
        // Only the tapped row counts as printed: 412 goes to 1 while 411 stays at 0.
        assertEquals("1", tag("412").optString("action_act_qty"));
        assertEquals("0", tag("411").optString("action_act_qty"));
    }

    @Test
    public void wrongLengthUnknownOrderNoPrinterAndSkipPrint() {
        open();
        t.key(KeyMapping.P2);
        t.scan("TRPT401000000100000012"); // 22 chars
        // The 22-character scan is refused with code 110 before any scan event reaches the node.
        assertTrue(t.screen(), t.screen().contains("popupLayout2_txt: Invalid scanning data format.[Code:110]"));
        assertFalse(s.node().eventNames().contains("HT_PRINT_TAG_RECEIVE_SCAN_STEP1"));
        t.tap("popupLayout2_btn1");
        // This scan matches no order, so the screen offers a manual print instead.
        t.scan("TRPT49900000990000001");
        assertTrue(t.screen(), t.screen().contains("popupLayout2_txt: Tag receive Print manual"));
        t.tap("popupLayout2_btn1");

        // With the printer setting saved as empty, P4 stops at the "Please setting printer" prompt
        // instead of printing.
        Settings.save(t.current(), "printer", "");
        t.scan(tag("403").optString("scan"));
        t.key(KeyMapping.P4);
        assertTrue(t.screen(), t.screen().contains("Please setting printer"));
        t.tap("confirm_button");
        // With SKIP_PRINT at "1", P4 and the confirmation count tag 403 as printed though no job
        // reaches the printer.
        Settings.save(t.current(), "SKIP_PRINT", "1");
        t.key(KeyMapping.P4);
        t.tap("confirm_button"); // confirmed without a print job
        assertTrue(s.printer().labels().isEmpty());
        assertEquals("1", tag("403").optString("action_act_qty"));
    }

    private void open() {
        t.start();
        t.login("1", "O001");
        t.choose("tab_layout", 1);
        t.tap("btn_print_tag");
    }

    /**
     * Looks the record up anew on each call, so a read after an action sees the updated fields.
     */
    private JSONObject tag(String id) {
        return s.records().find("print_tags", "id", id);
    }

    private String payload(String id) {
        return tag(id).optString("payload");
    }

    /**
     * Walks from the newest event back so the latest one of that name wins; if none matches, it
     * fails and lists every event name sent.
     */
    private JSONObject event(String name) {
        List<JSONObject> events = s.node().events();
        for (int i = events.size() - 1; i >= 0; i--) if (events.get(i).optString("event").equals(name)) return events.get(i);
        throw new AssertionError("no " + name + " in " + s.node().eventNames());
    }
}

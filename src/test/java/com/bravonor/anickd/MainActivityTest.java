/*
 * Robolectric tests for MainActivity's login, menu and settings. Each test resets StandIns and
 * starts the app itself, because some tests change the records first. The tests then check the
 * loaded user and reason lists, log entries and views on screen, and which users the node shows as
 * registered on each connection. The helpers look up a spinner position by item id, pick the
 * newest node client with a given user list and search the debug log for a sent frame.
 */
package com.bravonor.anickd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Spinner;

import com.bravonor.anickd.lib.KeyMapping;
import com.bravonor.anickd.lib.SpinAdapter;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import standin.Node;
import standin.StandIns;
import standin.host.Terminal;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private StandIns s;
    private final Terminal t = new Terminal();

    @Before
    public void seed() {
        s = StandIns.start().reset();
    }

    @Test
    public void loginLoadsTheListsRefusesNoUserAndRegistersTheUsersOnTheTable() throws Exception {
        t.start();
        // The user map is expected to hold one entry more than the users in the records.
        assertEquals(s.records().list("users").length() + 1, MainActivity.userHashMap.size());
        assertEquals(s.records().list("reasons").length(), MainActivity.pendingMasterJsonArray.length());
        assertTrue(t.screen(), t.screen().contains("'Op Ono'") && t.screen().contains("'TABLE 2'"));

        t.tap("btn_login");
        // Tapping login with no user chosen shows a toast and keeps the login layout visible.
        assertTrue(t.screen().contains("toast: Please specify user code. !"));
        assertEquals(View.VISIBLE, t.current().findViewById(R.id.layout_login).getVisibility());

        t.choose("ddl_tableid", position(R.id.ddl_tableid, "2"));
        t.choose("ddl_user1", position(R.id.ddl_user1, "O001"));
        t.tap("btn_adduser");
        // A known user's scan fills the next slot and logs in without a tap, so the menu follows
        // at once.
        t.scan("O002"); // a known user's scan fills the next slot and logs in (check_user_auto_login)
        String menu = t.screen();
        assertTrue(menu, menu.contains("lbl_user_code: Op Ono") && menu.contains("lbl_device_no: HT01")
                && menu.contains("btn_receiving: Receiving"));
        assertTrue(client("O001", "O002").table.equals("2"));
        assertTrue(s.node().eventNames().contains("HT_LOGIN_OPEN"));

        // Running the main looper for a minute of queued work lets a PING frame be sent, and
        // sent() finds it in the debug log.
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        assertTrue(sent("\"cmd\":\"PING\""));
    }

    @Test
    public void lastNgLocksAPermittedScanUnlocksAndEntClearsTheNgLog() throws Exception {
        // The error is seeded for HT01 before start, so the app shows it locked at launch.
        s.records().add("last_errors", new JSONObject().put("device_id", "HT01").put("stage", "QGATE")
                .put("error_code", "113").put("error_det", "Wrong part"));
        t.start();
        assertTrue(t.screen(), t.screen().contains("popupLayout2_txt: ERROR: / QGATE / CODE :113 / Wrong part"));
        t.key(KeyMapping.ENT); // ENT does not clear a locked screen
        assertTrue(t.screen(), t.screen().contains("NG [scan]"));
        assertFalse(s.records().where("last_errors", "device_id", "HT01").isEmpty());

        t.scan("O001"); // an operator may not unlock
        assertTrue(t.screen(), t.screen().contains("toast: Not found users") && t.screen().contains("NG [scan]"));
        t.scan("L001");
        assertTrue(t.screen(), t.screen().contains("popupLayout2_txt: Unlock complete"));

        // Only after a permitted unlock does ENT close the popup and delete the device's
        // last_errors row.
        t.key(KeyMapping.ENT);
        assertFalse(t.screen().contains("popupLayout2"));
        assertTrue(s.records().where("last_errors", "device_id", "HT01").isEmpty());
    }

    @Test
    public void loginWithoutTheUserListIsRefusedAndWithoutTheTableListRegistersOnNoTable() throws Exception {
        // With an empty user list the login is refused, and the app is finished and settled before
        // the next start.
        s.records().root().put("users", new JSONArray());
        t.start();
        t.tap("btn_login");
        assertTrue(t.screen(), t.screen().contains("toast: Please specify user code. !"));
        t.current().finish();
        t.settle();

        // With an empty table list the login still reaches the menu, and the client registers with
        // table "".
        s.reset().records().root().put("tables", new JSONArray());
        t.start();
        t.choose("ddl_user1", position(R.id.ddl_user1, "O001"));
        t.tap("btn_login");
        assertTrue(t.screen(), t.screen().contains("btn_receiving: Receiving"));
        assertEquals("", client("O001").table);
    }

    @Test
    public void sevenTapsOnTheTitleOpenTheSettingsAndASavedDeviceNoIsUsed() {
        t.start();
        // Six taps leave MainActivity open. The seventh opens SettingsActivity.
        for (int i = 0; i < 6; i++) t.tap("lbl_main_title");
        assertTrue(t.current() instanceof MainActivity);
        t.tap("lbl_main_title");
        assertTrue(t.screen(), t.current() instanceof SettingsActivity && t.screen().contains("txt_device_no: HT01"));

        t.type("txt_device_no", "HT07");
        t.tap("btn_save");
        assertTrue(t.current() instanceof MainActivity);
        t.login("1", "L001");
        assertTrue(t.screen(), t.screen().contains("lbl_device_no: HT07"));
        // The saved device number is shown on the menu and is also sent to the node as device_id.
        assertEquals("HT07", client("L001").device_id);
    }

    @Test
    public void theMenuOpensEveryScreenAndExitUnregisters() {
        t.start();
        t.login("1", "S001");
        String[][] pages = {
                {"btn_receiving", "ReceivingActivity", "btn_staging", "StagingActivity_Phase3",
                        "btn_qgate", "QGateActivity", "btn_inner", "InnerPackingActivity"},
                {"btn_print_tag", "PrintTagActivity", "btn_printer_setting", "PrinterSettingActivity",
                        "btn_receive_finish_case", "ReceiveFinishCaseActivity", "btn_outer", "OuterActivity"},
                {"btn_move_location", "MoveFinishCaseActivity", "btn_setup_finish_case", "SetupFinishCaseActivity",
                        "btn_vanning", "VanningFinishCaseActivity"}};
        for (int page = 0; page < pages.length; page++) {
            t.choose("tab_layout", page);
            for (int i = 0; i < pages[page].length; i += 2) {
                t.tap(pages[page][i]);
                assertEquals(pages[page][i + 1], t.current().getClass().getSimpleName());
                // Finishing each opened screen must return to MainActivity before the next button
                // is tapped.
                t.current().finish();
                t.settle();
                assertTrue(t.current() instanceof MainActivity);
            }
        }
        assertTrue(sent("\"cmd\":\"RESET_REQUEST\"")); // back on the menu

        // a screen's main-menu key reopens MainActivity with the user id: the menu at once
        t.current().startActivity(new Intent(t.current(), MainActivity.class).putExtra("userid", "S001"));
        t.settle();
        assertTrue(t.screen(), t.screen().contains("lbl_user_code: Sub Sato") && t.screen().contains("btn_receiving"));

        // The client is looked up before the exit, so its user list can be checked after the app
        // has closed.
        Node.Client c = client("S001");
        t.choose("tab_layout", 2);
        t.tap("btn_exit");
        assertNull(t.current());
        assertTrue(c.users.isEmpty()); // UNREGISTER_REQUEST reached the node
    }

    private int position(int spinner, String id) {
        SpinAdapter adapter = (SpinAdapter) ((Spinner) t.current().findViewById(spinner)).getAdapter();
        // findItem looks up the adapter item by its id string, and getPosition gives the index to
        // choose.
        return adapter.getPosition(adapter.findItem(id));
    }

    /** The newest connection on which exactly these users registered. */
    private Node.Client client(String... users) {
        Node.Client found = null;
        for (Node.Client c : s.node().clients()) {
            // The user lists must match exactly and in order. Among matching clients the highest
            // id wins.
            if (c.users.equals(Arrays.asList(users)) && (found == null || c.id > found.id)) found = c;
        }
        if (found == null) throw new AssertionError("no client " + Arrays.toString(users) + " in " + s.node().clients());
        return found;
    }

    private static boolean sent(String frame) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only DEBUG entries that start with "Send message" count, and the frame text may
            // appear anywhere in the message.
            if (item.type == Log.DEBUG && item.msg.startsWith("Send message") && item.msg.contains(frame)) return true;
        }
        return false;
    }
}

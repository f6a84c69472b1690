/*
 * Walks the QGate screen from the login. A refused label locks the screen until a permitted user
 * scans. Listed labels are then counted one at a time with ENT against their label quantity, which
 * moves the schedules in s.records() between STAGED and QGate. The node's last event must be
 * HT_QGate_FINISH naming each passed schedule.
 */
package com.bravonor.anickd;

import com.bravonor.anickd.lib.ErrorCode;
import com.bravonor.anickd.lib.KeyMapping;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;
import standin.host.Terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class QGateActivityTest {

    /** From the login: an unknown label and a wrong count are refused, Clear cancels, two labels pass. */
    @Test
    public void labelsPassTheQGateWithTheirCounts() throws Exception {
        StandIns s = StandIns.start().reset();
        Terminal t = new Terminal();
        t.start();
        t.login("1", "O001");
        t.tap("btn_qgate");
        assertTrue(t.current() instanceof QGateActivity);
        assertTrue(t.screen(), t.screen().contains("lbl_tablet_no: TB01"));

        // Label 203 is refused with E108, which locks the screen behind the popup.
        t.scan(label(s, "203"));
        assertTrue(t.screen(), t.screen().contains("popupLayout2_txt: " + ErrorCode.E108));
        t.scan("O001"); // not permitted to unlock
        assertTrue(t.screen().contains("NG [scan]"));
        // Only L001's scan clears the lock.
        t.scan("L001");
        assertFalse(t.screen().contains("popupLayout2_txt"));

        t.scan(label(s, "201"));
        t.scan(label(s, "202"));
        assertTrue(t.screen(), t.screen().contains("-: PC2010001") && t.screen().contains("-: PC2010002"));
        t.type("txt_count_qty", "9");
        t.key(KeyMapping.ENT);
        // Counting 9 against a label of 10 is refused, and the schedule stays STAGED.
        assertTrue(t.screen(), t.screen().contains("popupLayout2_txt: Quantity not matched: counted 9, label 10."));
        assertEquals("STAGED", schedule(s, "201").getString("status"));
        t.scan("L001");
        t.type("txt_count_qty", "10");
        t.key(KeyMapping.ENT);
        assertEquals("QGate", schedule(s, "201").getString("status"));
        // P2 clears the list and puts schedule 201 back to STAGED.
        t.key(KeyMapping.P2);
        assertEquals("STAGED", schedule(s, "201").getString("status"));
        assertFalse(t.screen().contains("PC2010001"));

        t.scan(label(s, "201"));
        t.scan(label(s, "201")); // listed already: nothing changes
        t.scan(label(s, "202"));
        t.type("txt_count_qty", "10");
        // Each ENT counts the next listed label in scan order: 10 goes to 201, then 6 to 202,
        // stored as qgate_act_qty.
        t.key(KeyMapping.ENT);
        t.type("txt_count_qty", "6");
        t.key(KeyMapping.ENT);
        assertEquals("QGate", schedule(s, "201").getString("status"));
        assertEquals("10", schedule(s, "201").getString("qgate_act_qty"));
        assertEquals("QGate", schedule(s, "202").getString("status"));
        assertEquals("6", schedule(s, "202").getString("qgate_act_qty"));
        List<JSONObject> events = s.node().events();
        assertEquals("HT_QGate_FINISH", events.get(events.size() - 1).getString("event"));
        // Once both labels pass, the finish event joins their ids with a comma in scan order.
        assertEquals("201,202", events.get(events.size() - 1).getString("schedule_id"));
        assertFalse(t.screen().contains("PC2010001"));
    }

    /**
     * getString throws a JSONException when the record has no data field.
     */
    private static String label(StandIns s, String id) throws Exception {
        return s.records().find("labels", "id", id).getString("data");
    }

    private static JSONObject schedule(StandIns s, String id) {
        return s.records().find("schedules", "id", id);
    }
}

/*
 * Checks the frames WsProtocol.encapsulation builds and how error codes read. A frame carries the
 * command under "cmd" and its payload under "ext", and a bare command encodes as the "cmd" key
 * alone. ErrorCode.fromId gives the screen text or null for an unknown id.
 */
package com.bravonor.anickd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bravonor.anickd.lib.ErrorCode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WsProtocolTest {

    @Test
    public void framesCarryTheCommandAndExtAndErrorsReadAsTheScreensShowThem() throws Exception {
        JSONObject ext = new JSONObject().put("event", WsProtocol.EVENT.HT_LOGIN_OPEN);
        JSONObject frame = new JSONObject(WsProtocol.encapsulation(WsProtocol.COMMAND.EVENT_LOG_REQUEST.toString(), ext));
        assertEquals("EVENT_LOG_REQUEST", frame.getString("cmd"));
        assertEquals("HT_LOGIN_OPEN", frame.getJSONObject("ext").getString("event"));
        // Compared as an exact string, so spacing and key order matter here.
        assertEquals("{\"cmd\":\"PING\"}", WsProtocol.encapsulation("PING"));

        assertEquals("Invalid scanning data format.[Code:110]", ErrorCode.fromId(110).toString());
        assertNull(ErrorCode.fromId(125));
        assertEquals("ANICKD", RuntimeEnvironment.getApplication().getString(R.string.tag));
    }
}

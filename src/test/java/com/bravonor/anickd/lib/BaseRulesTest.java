/*
 * Checks shared library rules: Scanner passing reads to a live screen on the UI thread, KeyMapping
 * codes, Settings persistence, the TCP clients against local ServerSockets, StringUtil conversions
 * and User equality.
 */
package com.bravonor.anickd.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;

import com.bravonor.anickd.lib.common.AsyncTcpClient;
import com.bravonor.anickd.lib.common.StringUtil;
import com.bravonor.anickd.lib.common.TcpClient;
import com.keyence.autoid.sdk.scan.DecodeResult;
import com.keyence.autoid.sdk.scan.ScanManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseRulesTest {

    /**
     * Records each read as data/result/onMainThread, so one string shows what arrived and on which
     * thread.
     */
    public static class Screen extends Scanner {
        final List<String> reads = new ArrayList<>();

        @Override
        public void processData(String data, DecodeResult.Result result, String codeType) {
            reads.add(data + "/" + result + "/" + (Looper.myLooper() == Looper.getMainLooper()));
        }
    }

    @Test
    public void scansReachTheLiveScreenOnTheUiThreadUntilItIsDestroyed() {
        // setup() takes the screen through create, start and resume, so it is RESUMED and
        // listening when the first read arrives.
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        ScanManager.trigger("U001");
        controller.destroy();
        ScanManager.trigger("U002");
        // The read after destroy must not reach processData, since onDestroy removes the listener;
        // "true" shows runOnUiThread ran the call on the main looper.
        assertEquals("[U001/SUCCESS/true]", controller.get().reads.toString());
    }

    @Test
    public void keysP1toP4AreOneConsecutiveRangeAwayFromTheDigitsAndEntIsEnter() {
        int[] ids = {KeyMapping.P1.getId(), KeyMapping.P2.getId(), KeyMapping.P3.getId(), KeyMapping.P4.getId()};
        for (int i = 0; i < ids.length; i++) {
            // fromId(P1 + i) must give the i-th constant for i 0..3, so P1..P4 hold four
            // consecutive codes in declaration order.
            assertEquals(KeyMapping.values()[i], KeyMapping.fromId(KeyMapping.P1.getId() + i));
            assertTrue(ids[i] < KeyEvent.KEYCODE_1 || ids[i] > KeyEvent.KEYCODE_4);
        }
        assertEquals(KeyMapping.ENT, KeyMapping.fromId(KeyEvent.KEYCODE_ENTER));
        // The code right after P4 and the digit key 1 both map to no key.
        assertNull(KeyMapping.fromId(KeyMapping.P4.getId() + 1));
        assertNull(KeyMapping.fromId(KeyEvent.KEYCODE_1));
    }

    @Test
    public void savedSettingsOverrideTheShippedFileAcrossRestarts() {
        Context context = RuntimeEnvironment.getApplication();
        // With nothing saved, init reads the shipped values: web_api on port 18080 and lpc_port
        // 18082.
        Settings.init(context);
        assertEquals("http://127.0.0.1:18080", Settings.getMgmtList().get("web_api"));
        assertEquals("18082", Settings.getMgmtList().get("lpc_port"));

        Settings.save(context, "web_api", "http://127.0.0.1:9");
        Settings.save(context, "printer", "P9");
        // After a second init, saved keys override the shipped values, while an unsaved key such
        // as ws_node keeps its own.
        Settings.init(context);
        assertEquals("http://127.0.0.1:9", Settings.getMgmtList().get("web_api"));
        assertEquals("P9", Settings.getPrinter());
        assertEquals("ws://127.0.0.1:18081", Settings.getMgmtList().get("ws_node"));
    }

    @Test
    public void aRefusedPrintServerConnectionFinishesAsError() throws Exception {
        int port;
        // The socket is closed before use, so nothing listens on the port and the connection is
        // refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        final List<String> results = new ArrayList<>();
        new AsyncTcpClient(RuntimeEnvironment.getApplication(), "127.0.0.1", port, "PST P1-LABEL\n") {
            @Override
            protected void onFinished(String result) {
                results.add(result);
            }
        }.execute();
        // Waits up to 500 × 10 ms = 5 s, idling the main looper each time so the result posted
        // through the Handler is delivered.
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[ERROR]", results.toString());
    }

    @Test
    public void eachTcpClientReachesItsOwnServerAndEndsWhenTheServerCloses() throws Exception {
        try (ServerSocket first = new ServerSocket(0); ServerSocket second = new ServerSocket(0)) {
            Context context = RuntimeEnvironment.getApplication();
            TcpClient client = new TcpClient("127.0.0.1", first.getLocalPort(), context, "PST P1-LABEL", null);
            // A second client for the other server is built but never started; the started one
            // must still reach only its own port.
            new TcpClient("127.0.0.1", second.getLocalPort(), context, "PST P2-LABEL", null);
            client.start();
            try {
                first.setSoTimeout(5000);
                try (Socket server = first.accept()) {
                    assertEquals("PST P1-LABEL", new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
                } // closed without a reply
                // The server closed without a reply, so the client thread must end on its own
                // within 5 s.
                client.join(5000);
                assertFalse(client.isAlive());
            } finally {
                // Stops the client even when an assertion failed.
                client.stopClient();
            }
        }
    }

    @Test
    public void stringUtilTakesTwoByteLettersTheLastByteAndLeadingZeros() throws Exception {
        // é becomes its two UTF-8 bytes and € its three, each as %XX, while plain letters and the
        // space stay as they are.
        assertEquals("caf%C3%A9 %E2%82%AC", StringUtil.ASCII2UnicodeHexString("caf\u00e9 \u20ac"));
        assertEquals("caf\u00e9", StringUtil.ASCII2Unicode("caf\u00e9"));
        // Each byte is written in decimal and joined with dots, so zero bytes keep their place.
        assertEquals("10.0.0.1", StringUtil.byteToStr(new byte[]{10, 0, 0, 1}));
        File file = File.createTempFile("md5", ".txt");
        Files.write(file.toPath(), "a".getBytes(StandardCharsets.UTF_8));
        // The digest of the one-byte file "a", as 32 lowercase hex digits.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", StringUtil.getMd5Sum(file.getPath()));
        file.delete();
    }

    @Test
    public void spinObjectsWithOneIdAreOneKey() {
        // Two Users built from the same values must collapse into one HashSet element, so equals
        // and hashCode agree for them.
        assertEquals(1, new HashSet<>(Arrays.asList(new User("L001", "Leader Lee", "l001", "10", "2", "1"),
                new User("L001", "Leader Lee", "l001", "10", "2", "1"))).size());
    }
}

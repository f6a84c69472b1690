package com.bravonor.anickd.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;

import com.bravonor.anickd.lib.common.AsyncTcpClient;
import com.keyence.autoid.sdk.scan.DecodeResult;
import com.keyence.autoid.sdk.scan.ScanManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseRulesTest {

    public static class Screen extends Scanner {
        final List<String> reads = new ArrayList<>();

        @Override
        public void processData(String data, DecodeResult.Result result, String codeType) {
            reads.add(data + "/" + result + "/" + (Looper.myLooper() == Looper.getMainLooper()));
        }
    }

    @Test
    public void scansReachTheLiveScreenOnTheUiThreadUntilItIsDestroyed() {
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        ScanManager.trigger("U001");
        controller.destroy();
        ScanManager.trigger("U002");
        assertEquals("[U001/SUCCESS/true]", controller.get().reads.toString());
    }

    @Test
    public void keysP1toP4AreOneConsecutiveRangeAwayFromTheDigitsAndEntIsEnter() {
        int[] ids = {KeyMapping.P1.getId(), KeyMapping.P2.getId(), KeyMapping.P3.getId(), KeyMapping.P4.getId()};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(KeyMapping.values()[i], KeyMapping.fromId(KeyMapping.P1.getId() + i));
            assertTrue(ids[i] < KeyEvent.KEYCODE_1 || ids[i] > KeyEvent.KEYCODE_4);
        }
        assertEquals(KeyMapping.ENT, KeyMapping.fromId(KeyEvent.KEYCODE_ENTER));
        assertNull(KeyMapping.fromId(KeyMapping.P4.getId() + 1));
        assertNull(KeyMapping.fromId(KeyEvent.KEYCODE_1));
    }

    @Test
    public void savedSettingsOverrideTheShippedFileAcrossRestarts() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.init(context);
        assertEquals("http://127.0.0.1:18080", Settings.getMgmtList().get("web_api"));
        assertEquals("18082", Settings.getMgmtList().get("lpc_port"));

        Settings.save(context, "web_api", "http://127.0.0.1:9");
        Settings.save(context, "printer", "P9");
        Settings.init(context);
        assertEquals("http://127.0.0.1:9", Settings.getMgmtList().get("web_api"));
        assertEquals("P9", Settings.getPrinter());
        assertEquals("ws://127.0.0.1:18081", Settings.getMgmtList().get("ws_node"));
    }

    @Test
    public void aRefusedPrintServerConnectionFinishesAsError() throws Exception {
        int port;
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
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[ERROR]", results.toString());
    }
}

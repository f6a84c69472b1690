package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.bravonor.anickd.WsClient;
import com.bravonor.anickd.WsProtocol;
import com.bravonor.anickd.lib.common.CallbackListener;
import com.bravonor.anickd.lib.common.MessageListener;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StandInsTest {
    private final OkHttpClient http = new OkHttpClient();
    private StandIns s;

    @Before
    public void setUp() {
        s = StandIns.start().reset();
    }

    private JSONObject next(LinkedBlockingQueue<String> frames) throws Exception {
        String f = frames.poll(5, TimeUnit.SECONDS);
        assertTrue("no frame", f != null);
        return new JSONObject(f);
    }

    private static String frame(String cmd, String ext) throws Exception {
        return WsProtocol.encapsulation(cmd, new JSONObject(ext));
    }

    @Test
    public void nodeRegistersPairsAndLogs() throws Exception {
        final LinkedBlockingQueue<String> frames = new LinkedBlockingQueue<>();
        // the app's own client (the frames arrive on OkHttp's thread)
        WsClient ws = WsClient.getInstance(new CallbackListener() {
            @Override
            public void onFinished(String message) {
            }
        }, new MessageListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                frames.add(text);
            }
        }, RuntimeEnvironment.getApplication(), "ws://127.0.0.1:" + s.node().getPort());
        JSONObject hello = next(frames);
        assertEquals("HELLO", hello.getString("cmd"));
        assertTrue(new JSONObject(hello.getString("ext")).getInt("id") > 0);

        ws.sendMessage(frame("REGISTER_REQUEST", "{\"user_id\":\"O001\",\"device_id\":\"HT01\",\"tablemaster_id\":\"2\"}"));
        assertEquals("REGISTER_ACK", next(frames).getString("cmd"));
        ws.sendMessage(frame("GET_PAIRED_DEVICE_REQUEST", "{\"user_id\":\"O001\",\"device_id\":\"HT01\"}"));
        JSONObject paired = next(frames);
        assertEquals("GET_PAIRED_DEVICE_ACK", paired.getString("cmd"));
        assertEquals("TB02", new JSONArray(paired.getString("ext")).getJSONObject(0).getString("device_id"));

        // an event without handler is logged and acked without an event; an NG with a code feeds the NG log
        ws.sendMessage(frame("EVENT_LOG_REQUEST", "{\"device_id\":\"HT01\",\"event\":\"HT_RECEIVING_NG\",\"status\":\"NG\",\"error_code\":105,\"error_det\":\"Incorrect checkpoint.\",\"stage\":\"RECEIVING\"}"));
        JSONObject ack = next(frames);
        assertEquals("EVENT_LOG_ACK", ack.getString("cmd"));
        assertTrue(!ack.getJSONObject("ext").has("event"));
        assertEquals("[HT_RECEIVING_NG]", s.node().eventNames().toString());
        assertEquals("105", s.records().where("last_errors", "device_id", "HT01").get(0).getString("error_code"));

        // the tablet speaks to the handhelds of its table: a command as is, a TB_ event as EVENT_LOG_ACK
        assertEquals(1, s.node().toTable("2", "DEVICE_PAIRING_NOTIFY_REQUEST", null));
        assertEquals("TB02", next(frames).getJSONObject("ext").getString("device_id"));
        s.node().toTable("2", "TB_OUTER_PACKING_LEADER_CONFIRM_OPEN", new JSONObject().put("pc_no", "PC1"));
        JSONObject tb = next(frames).getJSONObject("ext");
        assertEquals("TB_OUTER_PACKING_LEADER_CONFIRM_OPEN", tb.getString("event"));
        assertEquals("PC1", tb.getString("pc_no"));
        assertEquals(0, s.node().toTable("3", "DATA_REDRAW_REQUEST", null));
        ws.disconnect();
    }

    private String post(String path, String body) throws Exception {
        Request r = new Request.Builder().url("http://127.0.0.1:" + s.web().port() + path)
                .post(RequestBody.create(MediaType.parse("application/json"), body)).build();
        try (Response resp = http.newCall(r).execute()) {
            return resp.body().string();
        }
    }

    @Test
    public void webApiAnswersFromRecords() throws Exception {
        assertEquals(5, new JSONArray(post("/users.php", "{\"cmd\":\"search\"}")).length());
        assertEquals("4", new JSONArray(post("/users.php", "{\"cmd\":\"search\",\"id\":\"O002\"}")).getJSONObject(0).getString("auth_id"));
        assertEquals("Leader Lee", new JSONArray(post("/api_tablet.php", "{\"cmd\":\"check_user_auto_login\",\"id\":\"L001\"}")).getJSONObject(0).getString("name"));
        assertEquals(0, new JSONArray(post("/api_tablet.php", "{\"cmd\":\"check_user_auto_login\",\"id\":\"NOBODY\"}")).length());
        // unlock: a leader level may, an operator level may not (LEVEL_PERMIT_UNLOCK_SCREEN)
        assertEquals(1, new JSONArray(post("/api_tablet.php", "{\"cmd\":\"check_user_unlock\",\"id\":\"L001\"}")).length());
        assertEquals(0, new JSONArray(post("/api_tablet.php", "{\"cmd\":\"check_user_unlock\",\"id\":\"O001\"}")).length());
        assertEquals("ng", new JSONArray(post("/pending_master.php", "{\"cmd\":\"inquiry\"}")).getJSONObject(5).getString("sec"));
        assertEquals(3, new JSONArray(post("/table_master.php", "{\"cmd\":\"search\"}")).length());

        s.records().add("last_errors", new JSONObject().put("device_id", "HT01").put("error_code", "110"));
        String last = "{\"cmd\":\"get_log_last_error\",\"device_id\":\"HT01\"}";
        assertEquals("110", new JSONArray(post("/api_tablet.php", last)).getJSONObject(0).getString("error_code"));
        post("/api_tablet.php", "{\"cmd\":\"clear_log_ng\",\"device_id\":\"HT01\",\"user_id\":\"L001\"}");
        assertEquals(0, new JSONArray(post("/api_tablet.php", last)).length());
    }

    @Test
    public void printServerKeepsJobAndAnswersOk() throws Exception {
        try (Socket sock = new Socket("127.0.0.1", s.printer().port())) {
            PrintWriter out = new PrintWriter(sock.getOutputStream(), true);
            out.println("PST PRINTER1-TAG-MAKER\na|b|c\nPST PRINTER1-TAG-MAKER\nd|e|f\n\n\n");
            BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
            assertEquals("OK", in.readLine());
        }
        assertEquals("[PST PRINTER1-TAG-MAKER\na|b|c\nPST PRINTER1-TAG-MAKER\nd|e|f\n]", s.printer().labels().toString());
    }
}

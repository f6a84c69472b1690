// Stands in for: the node (WebSocket server at ws_node) that the handhelds and the paired tablets
// talk to, and for the paired tablet itself (toTable). Frames are {"cmd":<COMMAND>,"ext":...}.
package standin;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.bravonor.anickd.WsProtocol;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Node extends WebSocketServer {

    /** Screen event handlers: one register line per screen group. */
    static void registerAll(Map<String, EventHandler> handlers) {
        ReceivingStagingEvents.register(handlers);
        FinishCaseEvents.register(handlers);
        QGateEvents.register(handlers);
        PrintTagEvents.register(handlers);
        InnerEvents.register(handlers);
        OuterEvents.register(handlers);
    }

    /** One handheld connection: the users registered on it, its device, table and area. */
    public static class Client {
        public final int id;
        public final WebSocket conn;
        public final List<String> users = new ArrayList<>();
        public String device_id, table, area;

        Client(int id, WebSocket conn) {
            this.id = id;
            this.conn = conn;
        }

        @Override
        public String toString() {
            return "client " + id + " device " + device_id + " users " + users + " table " + table + " area " + area;
        }
    }

    public final Map<String, EventHandler> handlers = new HashMap<>();
    /** table id → the tablet device paired on it (from the seed's tables[].tablet). */
    public final Map<String, String> tabletPairs = new ConcurrentHashMap<>();
    /** Set by StandIns.main: print each frame in and out. */
    public static volatile boolean verbose;

    private final Records records;
    private final List<JSONObject> events = new ArrayList<>();
    private final Map<WebSocket, Client> clients = new ConcurrentHashMap<>();
    private final Map<String, String> deviceTables = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final CountDownLatch started = new CountDownLatch(1);
    /** The event being handled on this thread: ack() refuses to echo it back (the screens loop on echoes). */
    private final ThreadLocal<String> handling = new ThreadLocal<>();

    Node(Records records, int port) throws InterruptedException {
        super(new InetSocketAddress("127.0.0.1", port));
        this.records = records;
        setReuseAddr(true);
        registerAll(handlers);
        reset();
        start();
        if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("node did not start on " + port);
    }

    /** Back to the seed: the tablet pairs again, the event log emptied (connections stay). */
    public synchronized void reset() {
        events.clear();
        tabletPairs.clear();
        JSONArray tables = records.list("tables");
        for (int i = 0; i < tables.length(); i++) {
            JSONObject t = tables.optJSONObject(i);
            if (t != null && t.has("tablet")) tabletPairs.put(t.optString("id"), t.optString("tablet"));
        }
    }

    /** Every EVENT_LOG_REQUEST ext received, oldest first. */
    public synchronized List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    public synchronized List<String> eventNames() {
        List<String> names = new ArrayList<>();
        for (JSONObject e : events) names.add(e.optString("event"));
        return names;
    }

    public List<Client> clients() {
        return new ArrayList<>(clients.values());
    }

    /** Sends {"cmd":cmd,"ext":ext} (ext a JSONObject, JSONArray or String; null leaves it out). */
    public void send(Client c, String cmd, Object ext) {
        JSONObject frame = new JSONObject();
        Records.put(frame, "cmd", cmd);
        if (ext != null) Records.put(frame, "ext", ext);
        if (verbose) System.out.println("-> " + c.id + " " + frame);
        if (c.conn.isOpen()) c.conn.send(frame.toString());
    }

    /** EVENT_LOG_ACK with ext {event, event_det} (a null event or event_det is left out). */
    public void ack(Client c, String event, Object eventDet) {
        if (event != null && event.equals(handling.get())) throw new IllegalStateException("echo of " + event);
        JSONObject ext = new JSONObject();
        if (event != null) Records.put(ext, "event", event);
        if (eventDet != null) Records.put(ext, "event_det", eventDet);
        send(c, WsProtocol.COMMAND.EVENT_LOG_ACK.name(), ext);
    }

    /** EVENT_LOG_ACK under the name of the event being handled: only for events a screen does not send again on receipt. */
    public void echo(Client c) {
        send(c, WsProtocol.COMMAND.EVENT_LOG_ACK.name(), Records.put(new JSONObject(), "event", handling.get()));
    }

    /**
     * The paired tablet speaking to every handheld registered on the table. A COMMAND name goes as
     * that cmd; any other name (a TB_* / WB_* event) goes as EVENT_LOG_ACK with ext.event = name
     * beside the fields of ext. Without ext: {"device_id": the table's tablet}. Returns how many got it.
     */
    public int toTable(String tableId, String cmd, Object ext) {
        if (ext == null) ext = Records.put(new JSONObject(), "device_id", tabletPairs.getOrDefault(tableId, ""));
        if (!isCommand(cmd)) {
            ext = Records.put(ext instanceof JSONObject ? copy((JSONObject) ext) : new JSONObject(), "event", cmd);
            cmd = WsProtocol.COMMAND.EVENT_LOG_ACK.name();
        }
        int n = 0;
        for (Client c : clients()) {
            if (tableId.equals(c.table)) {
                send(c, cmd, ext);
                n++;
            }
        }
        return n;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Client c = new Client(nextId.getAndIncrement(), conn);
        clients.put(conn, c);
        // the screens read HELLO's ext with getString, then parse it: a JSON text
        send(c, WsProtocol.COMMAND.HELLO.name(), Records.put(new JSONObject(), "id", c.id).toString());
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        Client c = clients.get(conn);
        if (c == null) return;
        if (verbose) System.out.println("<- " + c.id + " " + text);
        try {
            JSONObject frame = new JSONObject(text);
            String cmd = frame.optString("cmd");
            JSONObject ext = frame.optJSONObject("ext");
            if (ext == null) ext = new JSONObject();
            if (ext.has("device_id") && !ext.isNull("device_id")) c.device_id = ext.optString("device_id");
            synchronized (records) {
                command(c, cmd, ext);
            }
        } catch (Exception e) {
            System.err.println("node: " + text + ": " + e);
            e.printStackTrace();
        }
    }

    private void command(Client c, String cmd, JSONObject ext) throws Exception {
        switch (cmd) {
            case "REGISTER_REQUEST": {
                String user = ext.optString("user_id");
                if (!user.isEmpty() && !c.users.contains(user)) c.users.add(user);
                // the screens re-register after a reconnect without the table: keep the device's last one
                if (ext.has("tablemaster_id")) deviceTables.put(String.valueOf(c.device_id), ext.optString("tablemaster_id"));
                c.table = deviceTables.get(String.valueOf(c.device_id));
                send(c, "REGISTER_ACK", new JSONObject().put("id", c.id).put("user_id", user).put("tablemaster_id", c.table));
                break;
            }
            case "UNREGISTER_REQUEST":
                c.users.remove(ext.optString("user_id"));
                send(c, "UNREGISTER_ACK", new JSONObject().put("id", c.id).put("user_id", ext.optString("user_id")));
                break;
            case "PING":
                send(c, "PONG", new JSONObject().put("id", c.id));
                break;
            case "RESET_REQUEST":
                c.area = null;
                send(c, "RESET_ACK", new JSONObject().put("id", c.id));
                break;
            case "SET_AREA_REQUEST":
                c.area = ext.optString("area");
                send(c, "SET_AREA_ACK", new JSONObject().put("id", c.id).put("area", c.area));
                break;
            case "GET_PAIRED_DEVICE_REQUEST": {
                // the screens read this ext with getString, then parse it: a JSON array text
                JSONArray devices = new JSONArray();
                String tablet = c.table == null ? null : tabletPairs.get(c.table);
                if (tablet != null) devices.put(new JSONObject().put("device_id", tablet));
                send(c, "GET_PAIRED_DEVICE_ACK", devices.toString());
                break;
            }
            case "EVENT_LOG_REQUEST": {
                synchronized (this) {
                    events.add(ext);
                }
                // an NG with an error code goes to the device's NG log (get_log_last_error)
                if ("NG".equals(ext.optString("status")) && !ext.optString("error_code", "0").equals("0")) {
                    records.add("last_errors", new JSONObject().put("device_id", ext.optString("device_id"))
                            .put("stage", ext.optString("stage")).put("error_code", ext.optString("error_code"))
                            .put("error_det", ext.optString("error_det")));
                }
                EventHandler h = handlers.get(ext.optString("event"));
                if (h == null) {
                    ack(c, null, null); // logged only: an ACK without event, which every screen ignores
                    break;
                }
                handling.set(ext.optString("event"));
                try {
                    h.handle(this, c, ext);
                } finally {
                    handling.remove();
                }
                break;
            }
            default: {
                // other commands (DEVICE_PAIRING_NOTIFY_ACK, MEIJI_CARD_READY_ACK...) go to a handler
                // registered under the command name, else they are only logged
                EventHandler h = handlers.get(cmd);
                if (h != null) h.handle(this, c, ext);
            }
        }
    }

    static boolean isCommand(String name) {
        for (WsProtocol.COMMAND k : WsProtocol.COMMAND.values()) if (k.name().equals(name)) return true;
        return false;
    }

    static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        clients.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) System.err.println("node: " + ex);
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}

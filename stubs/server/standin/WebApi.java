// Stands in for: the web API (<web_api>/users.php, table_master.php, pending_master.php,
// api_tablet.php): POSTed JSON {"cmd":...} answered from the records, as MainActivity reads them.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebApi {
    private final Records records;
    private final HttpServer server;

    WebApi(Records records, int port) throws IOException {
        this.records = records;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void serve(HttpExchange ex) throws IOException {
        int code = 200;
        String body;
        try {
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject req = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            synchronized (records) {
                body = answer(ex.getRequestURI().getPath(), req.optString("cmd"), req);
            }
            if (body == null) {
                code = 404;
                body = new JSONObject().put("error", "unknown " + ex.getRequestURI().getPath() + " cmd " + req.optString("cmd")).toString();
            }
        } catch (Exception e) {
            code = 400;
            body = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The answer's JSON text for path + cmd, or null if this API has no such call. */
    String answer(String path, String cmd, JSONObject req) throws Exception {
        switch (path + " " + cmd) {
            case "/users.php search":
                // all users, or the one whose id is sent
                return (req.has("id") ? users(req.optString("id")) : records.list("users")).toString();
            case "/table_master.php search": {
                JSONArray out = new JSONArray();
                JSONArray tables = records.list("tables");
                for (int i = 0; i < tables.length(); i++) {
                    JSONObject t = tables.getJSONObject(i);
                    out.put(new JSONObject().put("id", t.getString("id")).put("name", t.getString("name")));
                }
                return out.toString();
            }
            case "/pending_master.php inquiry":
                return records.list("reasons").toString();
            case "/api_tablet.php get_log_last_error": {
                // the device's last NG error, [] when its NG log is empty
                List<JSONObject> errors = records.where("last_errors", "device_id", req.optString("device_id"));
                JSONArray out = new JSONArray();
                if (!errors.isEmpty()) out.put(errors.get(errors.size() - 1));
                return out.toString();
            }
            case "/api_tablet.php clear_log_ng": {
                int n = records.remove("last_errors", "device_id", req.optString("device_id"));
                return new JSONObject().put("result", "OK").put("cleared", n).toString();
            }
            case "/api_tablet.php check_user_unlock": {
                // the user, if its level may unlock (LEVEL_PERMIT_UNLOCK_SCREEN of the shipped settings)
                JSONArray found = users(req.optString("id"));
                String permit = Records.settings().getProperty("LEVEL_PERMIT_UNLOCK_SCREEN");
                if (found.length() > 0 && permit != null
                        && !Arrays.asList(permit.trim().split("\\s*,\\s*")).contains(found.getJSONObject(0).optString("auth_id"))) {
                    found = new JSONArray();
                }
                return found.toString();
            }
            case "/api_tablet.php check_user_auto_login":
                return users(req.optString("id")).toString();
            default:
                return null;
        }
    }

    private JSONArray users(String id) {
        return new JSONArray(records.where("users", "id", id));
    }

    void stop() {
        server.stop(0);
    }
}

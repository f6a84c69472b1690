// Stands in for: the node's finished-case logic behind ReceiveFinishCaseActivity,
// MoveFinishCaseActivity, SetupFinishCaseActivity and VanningFinishCaseActivity. It looks the
// scanned cases up in the seed's "cases" rows and keeps each case's area, set-up status and
// vanning date there.
package standin;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class FinishCaseEvents {

    static void register(Map<String, EventHandler> handlers) {
        for (String event : new String[]{"HT_RECEIVE_FINISH_CASE", "HT_MOVE_FINISH_CASE"}) {
            handlers.put(event + "_SCAN_STEP1", (node, from, ext) -> scanToArea(node, from, ext, event));
            handlers.put(event, (node, from, ext) -> toArea(node, from, ext, event));
        }
        for (String event : new String[]{"HT_SETUP_FINISH_CASE", "HT_VANNING_FINISH_CASE"}) {
            handlers.put(event + "_SCAN_STEP1", (node, from, ext) -> scanContainer(node, from, ext, event));
            handlers.put(event, (node, from, ext) -> finish(node, from, ext, event));
            handlers.put(event + "_CANCEL", (node, from, ext) -> {
                JSONObject c = StandIns.start().records().find("cases", "id", ext.optString("id"));
                if (c != null) scanned(c, false);
                node.ack(from, null, null);
            });
        }
    }

    /** Receive / move, label scanned: the case, or why not (a move needs a received case). */
    static void scanToArea(Node node, Node.Client from, JSONObject ext, String event) throws Exception {
        JSONObject c = find(ext);
        String why = c == null ? "Finish case not found." : event.contains("MOVE") && c.optString("area_no").isEmpty() ? "Finish case not received yet." : null;
        if (why != null) node.ack(from, event + "_SCAN_STEP1_FAILED", why);
        else node.ack(from, event + "_SCAN_STEP1_SUCCESS", new JSONArray().put(c));
    }

    /** Receive / move, confirmed: the case (by id, else by pc_no|control_no|c_no) now lies in area_no. */
    static void toArea(Node node, Node.Client from, JSONObject ext, String event) throws Exception {
        Records r = StandIns.start().records();
        JSONObject c = r.find("cases", "id", ext.optString("id"));
        for (JSONObject row : r.where("cases", "control_no", ext.optString("control_no"))) {
            if (c == null && row.optString("pc_no").equals(ext.optString("pc_no")) && row.optString("c_no").equals(ext.optString("case_no"))) c = row;
        }
        if (c == null) {
            node.ack(from, event + "_FAILED", "Finish case not found.");
            return;
        }
        c.put("area_no", ext.optString("area_no"));
        node.ack(from, event + "_SUCCESS", new JSONArray().put(c));
    }

    /** Set-up / vanning, label scanned: marks the case scanned and answers its container's cases. */
    static void scanContainer(Node node, Node.Client from, JSONObject ext, String event) throws Exception {
        JSONObject c = find(ext);
        String why = c == null ? "Finish case not found." : event.contains("VANNING") && !c.optString("setup_status").equals("R") ? "Finish case not set up yet." : null;
        if (why != null) {
            node.ack(from, event + "_SCAN_STEP1_FAILED", why);
            return;
        }
        scanned(c, true);
        node.ack(from, event + "_SCAN_STEP1_SUCCESS", new JSONArray(StandIns.start().records().where("cases", "container_no", c.optString("container_no"))));
    }

    /** Set-up / vanning, confirmed: the case is set up, or vanned on van_date into vanning_area_no. */
    static void finish(Node node, Node.Client from, JSONObject ext, String event) throws Exception {
        JSONObject c = StandIns.start().records().find("cases", "id", ext.optString("id"));
        if (c == null) {
            node.ack(from, null, null);
            return;
        }
        if (event.contains("SETUP")) {
            c.put("setup_status", "R").put("setup_dt", ext.optString("van_date"));
        } else {
            c.put("vanning_act_dt", ext.optString("van_date")).put("vanning_area_no", ext.optString("vanning_area_no"));
        }
        scanned(c, false);
        node.ack(from, event + "_SUCCESS", new JSONArray().put(c));
    }

    /** The case a module label names: control_no, case number, MTOC head (or a PPP model), and the PC no when sent. */
    static JSONObject find(JSONObject ext) {
        String mtoc = ext.optString("mtoc");
        for (JSONObject c : StandIns.start().records().where("cases", "control_no", ext.optString("control_no"))) {
            boolean mtocOk = c.optString("lbl_mtoc").startsWith(mtoc) || mtoc.equals("PPP") && c.optString("model_no").equals("PPP");
            if (mtocOk && number(c.optString("c_no")) == ext.optInt("case_no", -1)
                    && (!ext.has("pc_no") || c.optString("pc_no").equals(ext.optString("pc_no")))) return c;
        }
        return null;
    }

    /** The scanned triple the screens compare with the case's own (cleared once used or cancelled). */
    static void scanned(JSONObject c, boolean on) {
        for (String[] f : new String[][]{{"pc_no_scan", "pc_no"}, {"control_no_scan", "control_no"}, {"case_no_scan", "c_no"}}) {
            Records.put(c, f[0], on ? c.optString(f[1]) : "");
        }
    }

    static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -2;
        }
    }
}

// Stands in for: the node server's print tag logic (Tag Receive orders and Tag Maker labels with their
// print counts, PrintTagActivity), from the "print_tags" records.
package standin;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class PrintTagEvents {
    /** The row fields PrintTagActivity reads from event_det. */
    private static final String[] FIELDS = {"id", "pc_no", "part_no", "part_color", "control_no", "lbl_ttl_qty",
            "model_no", "action_act_qty", "status", "payload"};

    static void register(Map<String, EventHandler> handlers) {
        // Tag Receive: the order's labels, looked up by the order number read from the scan.
        handlers.put("HT_PRINT_TAG_RECEIVE_SCAN_STEP1", (node, from, ext) ->
                answer(node, from, "HT_PRINT_TAG_RECEIVE_SCAN_STEP1",
                        StandIns.start().records().where("print_tags", "order_no", ext.optString("order_no"))));
        // Tag Maker: the labels of the scanned part, colour, pc no, control no (and case/packing for PPP).
        handlers.put("HT_PRINT_TEMPORARY_TAG_SCAN_STEP1", (node, from, ext) -> {
            List<JSONObject> rows = StandIns.start().records().where("print_tags", "kind", "TAG-MAKER");
            rows.removeIf(r -> !(r.optString("part_no").equalsIgnoreCase(ext.optString("part_no"))
                    && r.optString("part_color").equalsIgnoreCase(ext.optString("part_color"))
                    && r.optString("pc_no").equalsIgnoreCase(ext.optString("pc_no"))
                    && r.optString("control_no").equalsIgnoreCase(ext.optString("control_no"))
                    && r.optString("case_no").equals(ext.optString("case_no"))
                    && r.optString("packing_no").equals(ext.optString("packing_no"))));
            answer(node, from, "HT_PRINT_TEMPORARY_TAG_SCAN_STEP1", rows);
        });
        // The operator confirmed a printout: count it, keep the printer, answer with the _ACK.
        printed(handlers, "HT_PRINT_TAG_RECEIVE_SCAN_STEP1_SUCCESS");
        printed(handlers, "HT_REPRINT_TAG_RECEIVE_LEADER_CONFIRM_SUCCESS");
        printed(handlers, "HT_PRINT_TEMPORARY_TAG_SCAN_STEP1_SUCCESS");
    }

    private static void answer(Node node, Node.Client from, String event, List<JSONObject> rows) throws Exception {
        if (rows.isEmpty()) {
            node.ack(from, event + "_FAILED", "");
            return;
        }
        JSONArray det = new JSONArray();
        for (JSONObject r : rows) {
            JSONObject o = new JSONObject();
            for (String f : FIELDS) o.put(f, r.optString(f));
            det.put(o);
        }
        // A string: the screen parses event_det with new JSONArray(getString(..)).
        node.ack(from, event + "_SUCCESS", det.toString());
    }

    private static void printed(Map<String, EventHandler> handlers, String event) {
        handlers.put(event, (node, from, ext) -> {
            JSONObject row = StandIns.start().records().find("print_tags", "id", ext.optString("schedule_id"));
            if (row == null) return;
            row.put("action_act_qty", String.valueOf(row.optInt("action_act_qty") + 1));
            row.put("status", "PRINTED");
            row.put("printer", ext.optString("printer"));
            node.ack(from, event + "_ACK", "");
        });
    }
}

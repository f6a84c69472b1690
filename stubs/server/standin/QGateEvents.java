// Stands in for: the node's Q-gate logic (QGateActivity): the schedules of a scanned tag label, the
// counted quantity checked against the label's quantity (receive_act_qty) and kept with status QGate,
// and the job's counts undone on cancel, all in the records' "schedules".
package standin;

import com.bravonor.anickd.lib.ErrorCode;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class QGateEvents {

    static void register(Map<String, EventHandler> handlers) {
        handlers.put("HT_QGate_SCAN", QGateEvents::scan);
        handlers.put("HT_QGate_Count_Qty", QGateEvents::count);
        handlers.put("HT_QGATE_CANCEL", QGateEvents::cancel);
    }

    /** The label's schedules: same pc_no, control_no, part_no and part_color; each with its qty. */
    static void scan(Node node, Node.Client c, JSONObject ext) throws Exception {
        JSONArray rows = new JSONArray();
        for (JSONObject s : StandIns.start().records().where("schedules", "pc_no", ext.optString("pc_no"))) {
            if (s.optString("control_no").equals(ext.optString("control_no")) && s.optString("part_no").equals(ext.optString("part_no"))
                    && s.optString("part_color").equals(ext.optString("part_color")))
                rows.put(Node.copy(s).put("qty", s.optString("receive_act_qty")));
        }
        if (rows.length() == 0) node.ack(c, "HT_QGate_SCAN_FAILED", ErrorCode.E108.toString());
        else node.ack(c, "HT_QGate_SCAN_SUCCESS", rows);
    }

    /** A count equal to the label's quantity is kept (status QGate, remembered for the job's cancel). */
    static void count(Node node, Node.Client c, JSONObject ext) throws Exception {
        JSONObject s = StandIns.start().records().find("schedules", "id", ext.optString("schedule_id"));
        if (s == null) {
            node.ack(c, "HT_QGate_Count_Qty_FAILED", ErrorCode.E108.toString());
            return;
        }
        String counted = ext.optString("count_qty"), qty = s.optString("receive_act_qty");
        if (!counted.equals(qty)) {
            node.ack(c, "HT_QGate_Count_Qty_FAILED", "Quantity not matched: counted " + counted + ", label " + qty + ".");
            return;
        }
        if (!s.optString("status").equals("QGate")) s.put("qgate_prev_status", s.optString("status"));
        s.put("qgate_act_qty", counted).put("qgate_job_id", ext.optString("job_id")).put("qgate_user_id", ext.optString("user_id"))
                .put("status", "QGate");
        node.ack(c, "HT_QGate_Count_Qty_SUCCESS", Node.copy(s));
    }

    /** The named schedules counted in this job go back to their status before the Q-gate. */
    static void cancel(Node node, Node.Client c, JSONObject ext) throws Exception {
        Records r = StandIns.start().records();
        JSONArray undone = new JSONArray();
        for (String id : ext.optString("schedule_id").split(",")) {
            if (id.isEmpty()) continue;
            JSONObject s = r.find("schedules", "id", id);
            if (s == null) {
                node.ack(c, "HT_QGATE_CANCEL_FAILED", ErrorCode.E108.toString());
                return;
            }
            if (!s.optString("qgate_job_id").equals(ext.optString("job_id"))) continue;
            s.put("status", s.optString("qgate_prev_status"));
            s.remove("qgate_act_qty");
            s.remove("qgate_job_id");
            s.remove("qgate_user_id");
            s.remove("qgate_prev_status");
            undone.put(id);
        }
        node.ack(c, "HT_QGATE_CANCEL_SUCCESS", undone);
    }
}

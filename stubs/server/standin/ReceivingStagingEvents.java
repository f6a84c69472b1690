// Stands in for: the node server's receiving and staging logic (ReceivingActivity and
// StagingActivity_Phase3): schedule look-up by the scanned label fields, the checkpoint of the part,
// and the received / staged quantities and statuses kept in the records' "schedules".
package standin;

import com.bravonor.anickd.lib.ErrorCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReceivingStagingEvents {

    /** Per handheld: the schedules of its last step-1 look-up, that event's log index, the job it checked. */
    static class Lookup {
        List<JSONObject> rows = new ArrayList<>();
        String step1EventId = "", checkedJob;
    }

    static final Map<Integer, Lookup> lookups = new HashMap<>();

    static void register(Map<String, EventHandler> handlers) {
        handlers.put("HT_RECEIVING_SCAN_STEP1", (node, c, ext) -> {
            List<JSONObject> rows = step1(node, c, ext);
            if (rows.isEmpty()) {
                node.ack(c, "HT_RECEIVING_SCAN_STEP1_FAILED", ErrorCode.E108.toString());
            } else if (anyCutPart(rows)) {
                node.ack(c, "WB_INVALID_CUTPART", ErrorCode.E124.toString());
            } else {
                node.ack(c, "HT_RECEIVING_SCAN_STEP1_SUCCESS", new JSONArray(rows).toString());
            }
        });
        // sent twice by the screen (the second one 500 ms later): the checkpoint goes once per job
        handlers.put("HT_RECEIVING_SCAN_STEP1_SUCCESS", (node, c, ext) -> {
            Lookup l = lookup(c);
            String job = ext.optString("job_id") + "/" + ext.optString("schedule_id");
            if (job.equals(l.checkedJob)) return;
            l.checkedJob = job;
            checkpoint(node, c, ext, "HT_RECEIVING_CHECKPOINT");
        });
        handlers.put("HT_RECEIVING_CHECKPOINT_SUCCESS", (node, c, ext) -> {
            // the schedules that got qty, each with its new total received
            JSONArray given = ext.optJSONArray("schedules");
            for (int i = 0; given != null && i < given.length(); i++) {
                JSONObject g = given.getJSONObject(i);
                JSONObject row = records().find("schedules", "id", g.optString("id"));
                if (row == null) continue;
                row.put("receive_act_qty", Math.min(g.optInt("receive_act_qty"), row.optInt("receive_plan_qty")));
                row.put("status", ext.optString("status"));
                row.put("receive_user_id", ext.optString("user_id"));
            }
            node.ack(c, null, null);
        });
        handlers.put("HT_RECEIVING_PENDING", (node, c, ext) -> reason(node, c, ext, "receive_pending"));
        handlers.put("HT_RECEIVING_NG", (node, c, ext) -> reason(node, c, ext, "receive_error"));

        handlers.put("HT_STAGING_SCAN_STEP1", (node, c, ext) -> {
            List<JSONObject> rows = step1(node, c, ext);
            if (rows.isEmpty()) {
                node.ack(c, "HT_STAGING_SCAN_STEP1_FAILED", ErrorCode.E108.toString());
            } else {
                node.ack(c, "HT_STAGING_SCAN_STEP1_SUCCESS", new JSONArray(rows).toString());
            }
        });
        handlers.put("HT_STAGING_SCAN_STEP1_SUCCESS", (node, c, ext) -> checkpoint(node, c, ext, "HT_STAGING_CHECKPOINT"));
        handlers.put("HT_STAGING_CHECKPOINT_SUCCESS", (node, c, ext) -> {
            // no qty comes with it: what was left of the looked-up schedules is staged
            Lookup l = lookup(c);
            if (!l.rows.isEmpty() && l.rows.get(0).optDouble("id") == ext.optDouble("schedule_id")) {
                for (JSONObject r : l.rows) {
                    JSONObject row = records().find("schedules", "id", r.optString("id"));
                    row.put("staging_act_qty", row.optInt("staging_plan_qty"));
                    row.put("status", ext.optString("status"));
                    row.put("staging_user_id", ext.optString("user_id"));
                }
                l.rows.clear();
            }
            node.ack(c, null, null);
        });
        handlers.put("HT_STAGING_PENDING", (node, c, ext) -> reason(node, c, ext, "staging_pending"));
        handlers.put("HT_STAGING_NG", (node, c, ext) -> reason(node, c, ext, "staging_error"));
    }

    static Records records() {
        return StandIns.start().records();
    }

    static Lookup lookup(Node.Client c) {
        synchronized (lookups) {
            return lookups.computeIfAbsent(c.id, k -> new Lookup());
        }
    }

    /** The schedules whose pc, part, colour and control numbers (and case/packing, when sent) are the scanned ones. */
    static List<JSONObject> step1(Node node, Node.Client c, JSONObject ext) throws Exception {
        Lookup l = lookup(c);
        l.rows = new ArrayList<>();
        l.step1EventId = String.valueOf(node.events().size() - 1);
        for (JSONObject row : records().where("schedules", "pc_no", ext.optString("pc_no"))) {
            if (row.optString("part_no").equals(ext.optString("part_no"))
                    && row.optString("part_color").equals(ext.optString("part_color"))
                    && row.optString("control_no").equals(ext.optString("control_no"))
                    && (ext.optString("case_no").isEmpty() || row.optString("case_no").equals(ext.optString("case_no")))
                    && (ext.optString("packing_no").isEmpty() || row.optString("packing_no").equals(ext.optString("packing_no")))) {
                l.rows.add(new JSONObject(row.toString()));
            }
        }
        return l.rows;
    }

    static boolean anyCutPart(List<JSONObject> rows) {
        for (JSONObject r : rows) if (r.optString("cut_part").equals("1")) return true;
        return false;
    }

    /** The part's checkpoint and three decoys from the records, or WB_CHECKPOINT_DATA_NOT_FOUND. */
    static void checkpoint(Node node, Node.Client c, JSONObject ext, String event) throws Exception {
        JSONObject cp = records().find("checkpoints", "part_no", ext.optString("part_no"));
        if (cp == null) {
            node.ack(c, "WB_CHECKPOINT_DATA_NOT_FOUND", null);
            return;
        }
        JSONObject det = new JSONObject();
        for (String k : new String[]{"chk_point", "dummy1", "dummy2", "dummy3"}) det.put(k, cp.optString(k));
        node.send(c, "EVENT_LOG_ACK", new JSONObject().put("event", event).put("event_det", det)
                .put("step1_event_id", lookup(c).step1EventId));
    }

    /** Pending / NG: the reason and the status kept on the schedule named, else on the last look-up's. */
    static void reason(Node node, Node.Client c, JSONObject ext, String field) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        if (ext.has("schedule_id")) {
            JSONObject row = records().find("schedules", "id", ext.optString("schedule_id"));
            if (row != null) rows.add(row);
        } else {
            for (JSONObject r : lookup(c).rows) rows.add(records().find("schedules", "id", r.optString("id")));
        }
        for (JSONObject row : rows) {
            row.put(field, ext.optString("event_det"));
            row.put("status", ext.optString("status"));
        }
        node.ack(c, null, null);
    }
}

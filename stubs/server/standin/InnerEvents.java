// Stands in for: the node's inner-packing logic (InnerPackingActivity: tag receive, checkpoint, contents-label
// payloads; InnerActivity: check-sheet load, contents-label match, packing count, finish, pending/NG), answered
// from the schedules and checkpoints in the records.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers the inner-packing screen events from the shared records: register maps each event name
 * to a handler, and every handler reads the "schedules" or "checkpoints" rows from
 * StandIns.start().records(). A check sheet is the schedules with one pc_no and control_no, and a
 * tag narrows it to rows with one part_no and part_color that are not CANCELED. Handlers change
 * those rows in place (status, print_cnt, inner_act_qty, reason), so later events see the changes,
 * then reply with node.ack, node.send or node.echo. The checkpoint reply depends on node.events()
 * and returns the position just after the last tag-receive scan with the same job_id, or 0 when
 * there is none.
 */
class InnerEvents {

    static void register(Map<String, EventHandler> handlers) {
        handlers.put("HT_INNERPACKING_TAGRECEIVE_SCAN", InnerEvents::tagReceiveScan);
        handlers.put("HT_INNERPACKING_TAGRECEIVE_SUCCESS", InnerEvents::checkpoint);
        handlers.put("HT_INNER_PACKING_CHECKPOINT_SUCCESS", InnerEvents::status);
        handlers.put("HT_CONTENTS_LABEL_PAYLOAD_REQUEST", InnerEvents::payloads);
        handlers.put("HT_INNER_PACKING_LOAD_ITEMS", InnerEvents::loadItems);
        handlers.put("HT_INNER_PACKING_SCAN_STEP2", InnerEvents::scanStep2);
        handlers.put("HT_INNER_PACKING_SCAN_STEP2_SUCCESS", InnerEvents::packed);
        handlers.put("HT_INNER_PACKING_ITEMS_FINISH", InnerEvents::finish);
        handlers.put("HT_INNER_PACKING_PENDING", InnerEvents::pendingNg);
        handlers.put("HT_INNER_PACKING_NG", InnerEvents::pendingNg);
    }

    /** The schedules of one tag: same pc_no, control_no, part_no and part_color, not canceled. */
    static List<JSONObject> tagRows(Records r, JSONObject ext) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject s : sheet(r, ext.optString("pc_no"), ext.optString("control_no")))
            if (s.optString("part_no").equals(ext.optString("part_no")) && s.optString("part_color").equals(ext.optString("part_color"))
                    && !s.optString("status").equals("CANCELED")) out.add(s);
        return out;
    }

    /** A check sheet: the schedules of one pc_no and control_no. */
    static List<JSONObject> sheet(Records r, String pcNo, String controlNo) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject s : r.where("schedules", "pc_no", pcNo))
            if (s.optString("control_no").equals(controlNo)) out.add(s);
        return out;
    }

    static void tagReceiveScan(Node node, Node.Client c, JSONObject ext) throws Exception {
        List<JSONObject> rows = tagRows(StandIns.start().records(), ext);
        if (rows.isEmpty()) {
            node.ack(c, "HT_INNERPACKING_TAGRECEIVE_FAILED", "No schedule for this tag label.");
            return;
        }
        int total = 0;
        for (JSONObject s : rows) total += s.optInt("action_act_qty");
        JSONArray out = new JSONArray();
        for (JSONObject s : rows) out.put(Node.copy(s).put("lbl_ttl_qty", String.valueOf(total)));
        node.ack(c, "HT_INNERPACKING_TAGRECEIVE_SUCCESS", out.toString());
    }

    /** The tag's checkpoint (by part_no) goes out with the id of the step-1 scan it follows. */
    static void checkpoint(Node node, Node.Client c, JSONObject ext) throws Exception {
        JSONObject cp = StandIns.start().records().find("checkpoints", "part_no", ext.optString("part_no"));
        if (cp == null) {
            node.ack(c, "WB_CHECKPOINT_DATA_NOT_FOUND", null);
            return;
        }
        List<JSONObject> events = node.events();
        int step1 = 0;
        for (int i = 0; i < events.size(); i++)
            if (events.get(i).optString("event").equals("HT_INNERPACKING_TAGRECEIVE_SCAN")
                    && events.get(i).optString("job_id").equals(ext.optString("job_id"))) step1 = i + 1;
        JSONObject det = new JSONObject();
        for (String k : new String[]{"chk_point", "dummy1", "dummy2", "dummy3"}) det.put(k, cp.optString(k));
        node.send(c, "EVENT_LOG_ACK", new JSONObject().put("event", "HT_RECEIVING_CHECKPOINT")
                .put("event_det", det).put("step1_event_id", String.valueOf(step1)));
    }

    /** The schedules named in schedule_id (a comma list) take the event's status. */
    static void status(Node node, Node.Client c, JSONObject ext) throws Exception {
        for (String id : ext.optString("schedule_id").split(",")) {
            JSONObject s = StandIns.start().records().find("schedules", "id", id);
            if (s != null) s.put("status", ext.optString("status"));
        }
        node.ack(c, null, null);
    }

    /** One contents label per schedule of the tag; each request counts as a print (print_cnt). */
    static void payloads(Node node, Node.Client c, JSONObject ext) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject s : tagRows(StandIns.start().records(), ext)) {
            out.put(new JSONObject().put("id", s.optString("id")).put("model_no", s.optString("model_no"))
                    .put("print_cnt", s.optString("print_cnt", "0")).put("payload", payload(s, s.optInt("print_cnt") + 1)));
            s.put("print_cnt", s.optInt("print_cnt") + 1);
        }
        node.ack(c, "HT_CONTENTS_LABEL_PAYLOAD_ACK", out);
    }

    /** The label's printed fields, then (field 20) the contents-label barcode that InnerActivity reads. */
    static String payload(JSONObject s, int serial) {
        int parts = Math.max(1, s.optInt("parts_qty_in_bag")) * Math.max(1, s.optInt("bag_qty_in_packing"));
        String barcode = pad(s.optString("pc_no"), 12) + pad("", 19) + pad(s.optString("model_no"), 23) + pad("", 15)
                + pad(s.optString("part_no"), 15) + num(s.optInt("item_no"), 5) + pad("", 30)
                + pad(s.optString("part_color"), 11) + pad(s.optString("control_no"), 15) + pad("", 7)
                + num(s.optInt("case_no"), 5) + num(parts, 7) + num(s.optInt("parts_qty_in_bag"), 14)
                + num(s.optInt("case_packing_seq"), 3) + pad("", 32) + num(serial, 3);
        String[] f = {s.optString("pc_no"), s.optString("control_no"), s.optString("part_no"), s.optString("part_color"),
                s.optString("model_no"), s.optString("maker_code"), s.optString("item_no"), s.optString("case_no"),
                s.optString("case_packing_seq"), s.optString("packing_no"), s.optString("packing_qty_in_case"),
                s.optString("bag_qty_in_packing"), s.optString("parts_qty_in_bag"), String.valueOf(parts),
                s.optString("inner_plan_qty"), s.optString("outer_plan_qty"), s.optString("recv_date"),
                s.optString("id"), String.valueOf(serial), num(serial, 3), barcode};
        return String.join("|", f);
    }

    static String pad(String v, int n) {
        return String.format("%-" + n + "." + n + "s", v);
    }

    static String num(int v, int n) {
        return String.format("%0" + n + "d", v);
    }

    static void loadItems(Node node, Node.Client c, JSONObject ext) throws Exception {
        List<JSONObject> rows = sheet(StandIns.start().records(), ext.optString("pc_no"), ext.optString("control_no"));
        if (rows.isEmpty()) node.ack(c, "HT_INNER_PACKING_LOAD_ITEMS_FAILED", "No check sheet for this pc no / control no.");
        else node.ack(c, "HT_INNER_PACKING_LOAD_ITEMS_SUCCESS", new JSONArray(rows));
    }

    /** A scanned contents label matches its schedule by the check sheet, part, colour and item no. */
    static void scanStep2(Node node, Node.Client c, JSONObject ext) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject s : tagRows(StandIns.start().records(), ext))
            if (s.optInt("item_no") == ext.optInt("item_no")) out.put(s);
        if (out.length() == 0) {
            node.ack(c, "HT_INNER_PACKING_SCAN_STEP2_FAILED", "This contents label is not on the check sheet.");
        } else if (out.getJSONObject(0).optInt("inner_act_qty") >= out.getJSONObject(0).optInt("inner_plan_qty")) {
            node.ack(c, "HT_INNER_PACKING_SCAN_STEP2_FAILED", "This item is already packed.");
        } else {
            node.ack(c, "HT_INNER_PACKING_SCAN_STEP2_SUCCESS", out);
        }
    }

    /** The screen books the packing: inner_act_qty is added to each schedule named; the sheet is redrawn. */
    static void packed(Node node, Node.Client c, JSONObject ext) throws Exception {
        Records r = StandIns.start().records();
        for (String id : ext.optString("schedule_id").split(",")) {
            JSONObject s = r.find("schedules", "id", id);
            if (s == null) continue;
            s.put("inner_act_qty", s.optInt("inner_act_qty") + ext.optInt("inner_act_qty"));
            if (s.optInt("inner_act_qty") >= s.optInt("inner_plan_qty")) s.put("status", "INNER_PACKED");
        }
        node.ack(c, "HT_INNER_PACKING_SCAN_STEP2_DATA_REDRAW", new JSONArray(sheet(r, ext.optString("pc_no"), ext.optString("control_no"))));
    }

    /** The check sheet is finished: every schedule packed to plan is INNER_PACKED. */
    static void finish(Node node, Node.Client c, JSONObject ext) throws Exception {
        for (JSONObject s : sheet(StandIns.start().records(), ext.optString("pc_no"), ext.optString("control_no")))
            if (!s.optString("status").equals("CANCELED") && s.optInt("inner_act_qty") >= s.optInt("inner_plan_qty"))
                s.put("status", "INNER_PACKED");
        node.ack(c, null, null);
    }

    /** Inner and outer packing: the schedules sent take the PENDING / NG status and the reason. */
    static void pendingNg(Node node, Node.Client c, JSONObject ext) throws Exception {
        JSONArray list = ext.optJSONArray("schedules");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject s = StandIns.start().records().find("schedules", "id", list.getJSONObject(i).optString("id"));
            if (s != null) s.put("status", ext.optString("status")).put("reason", ext.optString("event_det"));
        }
        node.echo(c); // the screen confirms it with a toast
    }
}

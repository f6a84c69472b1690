// Stands in for: the node's outer packing logic (OuterActivity): the schedules of the case a check
// sheet names, booking each contents label into its schedule (duplicates refused), pending/NG
// reasons, and the leader / stop-case confirmations the tablet asks for.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class OuterEvents {

    static void register(Map<String, EventHandler> handlers) {
        handlers.put("HT_OUTER_PACKING_SCAN_STEP1", OuterEvents::step1);
        handlers.put("HT_OUTER_PACKING_SCAN_STEP3", OuterEvents::step3);
        handlers.put("HT_OUTER_PACKING_PENDING", InnerEvents::pendingNg); // the same rule as inner packing's
        handlers.put("HT_OUTER_PACKING_NG", InnerEvents::pendingNg);
        handlers.put("HT_OUTER_PACKING_SUB_LEADER_CONFIRM_SUCCESS", OuterEvents::confirm);
        handlers.put("HT_OUTER_PACKING_LEADER_CONFIRM_SUCCESS", OuterEvents::confirm);
        handlers.put("HT_OUTER_PACKING_STOP_CASE_SUCCESS", OuterEvents::confirm);
    }

    /** The case's schedules: pc_no, the control no's first 4 characters and the case number. */
    static List<JSONObject> caseRows(String pcNo, String controlNo, String caseNo) {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray a = StandIns.start().records().list("schedules");
        String control = controlNo.length() > 4 ? controlNo.substring(0, 4) : controlNo;
        for (int i = 0; i < a.length(); i++) {
            JSONObject s = a.optJSONObject(i);
            if (s != null && s.optString("pc_no").equalsIgnoreCase(pcNo)
                    && s.optString("control_no").toUpperCase().startsWith(control.toUpperCase())
                    && !caseNo.isEmpty() && s.optInt("case_no", -1) == Integer.parseInt(caseNo.trim())) rows.add(s);
        }
        return rows;
    }

    /** Check sheet: {pc_no, control_no (4), mtoc (3), case_no} → the case's schedules, cancelled ones too. */
    static void step1(Node node, Node.Client c, JSONObject ext) {
        JSONArray found = new JSONArray();
        for (JSONObject s : caseRows(ext.optString("pc_no"), ext.optString("control_no"), ext.optString("case_no"))) {
            if (s.optString("mtoc").replace("-", "").toUpperCase().startsWith(ext.optString("mtoc").toUpperCase())) found.put(s);
        }
        if (found.length() == 0) node.ack(c, "HT_OUTER_PACKING_SCAN_STEP1_FAILED", "Schedule data not found.");
        else node.ack(c, "HT_OUTER_PACKING_SCAN_STEP1_SUCCESS", found);
    }

    /**
     * Contents label: the schedule of its part, colour and item in the case; a label already packed
     * is refused unless prevent_duplicate_check is 1. The answer is the schedule as it was before
     * this label (the screen adds the label itself), with the 4-char control no and the label's serial.
     */
    static void step3(Node node, Node.Client c, JSONObject ext) throws Exception {
        Records records = StandIns.start().records();
        String payload = ext.optString("payload");
        if (!records.where("outer_labels", "payload", payload).isEmpty() && ext.optInt("prevent_duplicate_check") != 1) {
            node.ack(c, "HT_OUTER_PACKING_SCAN_STEP3_FAILED", "Duplicated scan contents label.");
            return;
        }
        JSONObject row = null;
        for (JSONObject s : caseRows(ext.optString("pc_no"), ext.optString("control_no"), ext.optString("case_no"))) {
            if (!s.optString("status").equals("CANCELED") && s.optString("part_no").equalsIgnoreCase(ext.optString("part_no"))
                    && s.optString("part_color").equalsIgnoreCase(ext.optString("part_color"))
                    && s.optInt("item_no") == Integer.parseInt(ext.optString("item_no").trim())) row = s;
        }
        if (row == null) {
            node.ack(c, "HT_OUTER_PACKING_SCAN_STEP3_FAILED", "Packing item not found.");
            return;
        }
        JSONObject answer = Node.copy(row);
        answer.put("control_no", row.optString("control_no").substring(0, 4));
        answer.put("serial_no", ext.optString("serial_no"));
        int plan = row.optInt("packing_qty_in_case"), act = row.optInt("outer_act_packing_in_case");
        if (act < plan) {
            int bag = row.optInt("parts_qty_in_bag"), pack = row.optInt("bag_qty_in_packing");
            int qty = row.optInt("outer_act_qty") + (bag == 0 ? 1 : bag) * (pack == 0 ? 1 : pack), packs = act + 1;
            if (qty > row.optInt("outer_plan_qty")) {
                qty = row.optInt("outer_plan_qty");
                packs = plan;
            }
            row.put("outer_act_qty", qty).put("outer_act_packing_in_case", packs);
            if (qty >= row.optInt("outer_plan_qty")) row.put("status", "OUTER_PACKED");
            records.add("outer_labels", new JSONObject().put("payload", payload).put("schedule_id", row.optString("id")));
        }
        node.ack(c, "HT_OUTER_PACKING_SCAN_STEP3_SUCCESS", answer);
    }

    /** The tablet's prompt answered by a permitted user: the case's schedules keep who and the status. */
    static void confirm(Node node, Node.Client c, JSONObject ext) throws Exception {
        for (JSONObject s : caseRows(ext.optString("pc_no"), ext.optString("control_no"), ext.optString("case_no"))) {
            if (s.optString("status").equals("CANCELED")) continue;
            s.put("confirm_user_id", ext.optString("user_id"));
            if (!ext.optString("status").equals("WORKING")) s.put("status", ext.optString("status"));
        }
        node.ack(c, null, null);
    }
}

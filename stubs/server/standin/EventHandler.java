// Stands in for: the node server's per-screen event logic (one handler per WsProtocol.EVENT name).
package standin;

import org.json.JSONObject;

/** Answers one screen event (an EVENT_LOG_REQUEST ext) from the records; see Node.registerAll. */
public interface EventHandler {
    void handle(Node node, Node.Client from, JSONObject ext) throws Exception;
}

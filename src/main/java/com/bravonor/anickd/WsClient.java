/*
 * Keeps one process-wide OkHttp WebSocket to the server and sends JSON command messages over it.
 * The four-argument getInstance creates the singleton once, stores the callback listener, message
 * listener and context in static fields, and calls connect. The no-argument getInstance just
 * returns that instance, which is null before the first call. sendWs and sendWsEventLog build a
 * JSON object of user, device and caller fields, wrap it with WsProtocol.encapsulation and hand it
 * to sendMessage. Incoming traffic goes to the WsClientListener created in connect.
 */
package com.bravonor.anickd;

import android.content.Context;
import android.util.Log;

import com.bravonor.anickd.lib.CkdInterface;
import com.bravonor.anickd.lib.ProductionSchedule;
import com.bravonor.anickd.lib.Settings;
import com.bravonor.anickd.lib.common.CallbackListener;
import com.bravonor.anickd.lib.common.MessageListener;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.json.JSONObject;

public class WsClient {

    private String url;
    public static int client_id;

    public static MessageListener messageListener;
    public static CallbackListener callbackListener;
    public enum STATUS {
        IDLE
    }
    public static STATUS status;

    /**
     * All connection state is static, so every reference to the client sees the same socket. A
     * non-null ws is what the class treats as connected.
     */
    private static WsClientListener wsClientListener;
    private static WsClient wsClient = null;
    public static WebSocket ws;
    private static OkHttpClient client;
    private static Request request;

    private static Context context;

    private WsClient (){}

    /**
     * Returns null until the four-argument overload has run once. Callers must check for that, as
     * MenuPage3 does.
     */
    public static final WsClient getInstance()
    {
        return wsClient;
    }

    /**
     * This writes the static field, so the new listener applies to the whole client. context must
     * already be set by the four-argument getInstance, because it is used for the log tag.
     */
    public void setOnMessageListener(MessageListener messageListener)
    {
        Log.d(context.getString(R.string.tag), "setOnMessageListener to " + messageListener.getClass());
        this.messageListener = messageListener;
    }

    private WsClient (CallbackListener callbackListener, MessageListener messageListener, Context context, String url)
    {
        WsClient.callbackListener = callbackListener;
        WsClient.messageListener = messageListener;
        WsClient.context = context;
        this.url = url;
        this.client = new OkHttpClient();
    }

    /**
     * Later calls ignore their arguments and keep the first listeners, context and url. They still
     * call connect, which opens a new socket only if disconnect has cleared ws.
     */
    public static final WsClient getInstance(CallbackListener callbackListener, MessageListener messageListener, Context context, String url)
    {
        if (wsClient == null) {
            wsClient = new WsClient(callbackListener, messageListener, context, url);
        }
        wsClient.connect();

        return wsClient;
    }

    /**
     * The fixed keys are written first and _params after them, so a params entry with the same
     * key, for example "stage", replaces the value from getStage(). _this must also be a Context,
     * because it is cast for resource lookups.
     */
    public static void sendWsEventLog(CkdInterface _this, HashMap<String, Object> _params, WsProtocol.EVENT _event, ProductionSchedule.STATUS _status) throws Exception {
        try {
            JSONObject j_ext = new JSONObject();
            j_ext.put("user_id", Settings.getLoginUser().getId());
            j_ext.put("device_id", Settings.getDeviceNo());
            j_ext.put("device_type", ((Context)_this).getString(R.string.device_type));
            j_ext.put("job_id", _this.getJobId());
            j_ext.put("event", _event);
            j_ext.put("status", _status);
            j_ext.put("stage", _this.getStage());

            if (_params != null) {
                for (Map.Entry<String, Object> item : _params.entrySet()) {
                    j_ext.put(item.getKey(), item.getValue());
                }
            }

            WsClient.getInstance().sendMessage(WsProtocol.encapsulation(WsProtocol.COMMAND.EVENT_LOG_REQUEST.toString(), j_ext));
        } catch (Exception e) {
            Log.e(((Context)_this).getString(R.string.tag), "ERROR: "+e.getMessage());
            // The text is matched against the exact message thrown by sendMessage when ws is null.
            // connect then opens a new socket, but the failed message is not resent and the
            // exception still reaches the caller.
            if ("The server might crash".equalsIgnoreCase(e.getMessage())) {
                Log.d(((Context)_this).getString(R.string.tag), "Reconnecting...");
                wsClient.connect();
            }
            throw e;
        }
    }

    /**
     * Uses the same payload base and error handling as sendWsEventLog, without the job, event,
     * status and stage fields. The command is chosen by the caller.
     */
    public static void sendWs(CkdInterface _this, HashMap<String, Object> _params, WsProtocol.COMMAND _command) throws Exception {
        try {
            JSONObject j_ext = new JSONObject();
            j_ext.put("user_id", Settings.getLoginUser().getId());
            j_ext.put("device_id", Settings.getDeviceNo());
            j_ext.put("device_type", ((Context)_this).getString(R.string.device_type));

            if (_params != null) {
                for (Map.Entry<String, Object> item : _params.entrySet()) {
                    j_ext.put(item.getKey(), item.getValue());
                }
            }

            WsClient.getInstance().sendMessage(WsProtocol.encapsulation(_command.toString(), j_ext));
        } catch (Exception e) {
            Log.e(((Context)_this).getString(R.string.tag), "ERROR: "+e.getMessage());
            if ("The server might crash".equalsIgnoreCase(e.getMessage())) {
                Log.d(((Context)_this).getString(R.string.tag), "Reconnecting...");
                wsClient.connect();
            }
            throw e;
        }
    }

    public void connect()
    {
        if (ws == null) {
            Log.d(context.getString(R.string.tag), "Web socket connect to " + url);
            request = new Request.Builder().url(url).build();
            wsClientListener = new WsClientListener(context);
            // newWebSocket returns at once and opens the connection in the background. So ws is
            // set, and onFinished("connected") fires, before the handshake has finished.
            ws = client.newWebSocket(request, wsClientListener);
            callbackListener.onFinished("connected");
        }
    }

    public void disconnect()
    {
        if (ws !=null) {
            // 1000 is the WebSocket normal-closure code. Clearing ws afterwards lets the next
            // connect build a fresh socket.
            ws.close(1000, "{\"reason\": \"With love\"}");
            ws = null;
            wsClientListener = null;
        }
    }

    /**
     * Only checks that ws is non-null; it does not look at the socket's handshake state.
     */
    public boolean isConnected(){
        if (ws != null) {
            return true;
        }else{
            return false;
        }
    }

    public void sendMessage(String msg) throws Exception {
        if (isConnected()) {
            Log.d(context.getString(R.string.tag), "Send message : " + msg);
            ws.send(msg);
        } else {
            // This exact message is what sendWs and sendWsEventLog compare against to decide to
            // reconnect.
            throw new Exception("The server might crash");
        }
    }
}

package com.bravonor.anickd;

import android.content.Context;
import android.util.Log;

import com.bravonor.anickd.lib.WebSocketListenerAbstract;

import okhttp3.Response;
import okhttp3.WebSocket;

import okio.ByteString;

/**
 * Hands each text frame of the node's WebSocket to the current WsClient.messageListener.
 */
public class WsClientListener extends WebSocketListenerAbstract {

    private Context context;

    public WsClientListener(Context context) {
        this.context = context;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        Log.d(context.getString(R.string.tag), "Web socket opened");
        // the node's HELLO can come before connect() has stored the socket: it counts from now
        if (WsClient.ws == null) {
            WsClient.ws = webSocket;
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        WsClient.messageListener.onMessage(webSocket, text);
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        Log.d(context.getString(R.string.tag), "Web socket bytes: " + bytes.hex());
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        Log.d(context.getString(R.string.tag), "Web socket closing: " + code + " " + reason);
        webSocket.close(NORMAL_CLOSURE_STATUS, null);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        Log.e(context.getString(R.string.tag), "Web socket failure: " + t.getMessage());
        // a dropped socket counts as gone, so the PING runnable and the send calls reconnect
        if (WsClient.ws == webSocket) {
            WsClient.ws = null;
        }
    }
}

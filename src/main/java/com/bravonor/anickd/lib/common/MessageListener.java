/*
 * Callback that receives each text message together with the OkHttp WebSocket it arrived on.
 */
package com.bravonor.anickd.lib.common;

import okhttp3.WebSocket;

public interface MessageListener {
    void onMessage(WebSocket webSocket, String text);
}

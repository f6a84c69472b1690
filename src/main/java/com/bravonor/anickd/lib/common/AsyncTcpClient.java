package com.bravonor.anickd.lib.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Sends message through a TcpClient and calls onFinished on the UI thread with the server's first
 * reply line, or "ERROR" when the connection failed.
 */
public abstract class AsyncTcpClient {

    private Context context;
    private String host;
    private int port;
    private String message;
    private TcpClient tcpClient;

    public AsyncTcpClient(Context context, String host, int port, String message) {
        this.context = context;
        this.host = host;
        this.port = port;
        this.message = message;
    }

    public void execute() {
        final Handler handler = new Handler(Looper.getMainLooper());
        tcpClient = new TcpClient(host, port, context, message, new TcpClient.OnMessageReceived() {
            @Override
            public void messageReceived(final String received) {
                // one reply per job: stop listening after the first line
                tcpClient.stopClient();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onFinished(received);
                    }
                });
            }
        });
        tcpClient.start();
    }

    protected abstract void onFinished(String result);
}

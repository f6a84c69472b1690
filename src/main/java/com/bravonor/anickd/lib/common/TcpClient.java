package com.bravonor.anickd.lib.common;

import android.content.Context;
import android.util.Log;

import com.bravonor.anickd.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TcpClient extends Thread {
	public String SERVER_IP;
	public int SERVER_PORT;

	public static Context context;

	// message to send to the server
	private String message;
	// sends message received notifications
	private OnMessageReceived mMessageListener = null;
	// while this is true, the client keeps listening to the server
	private boolean mRun = false;
	// used to send messages
	private PrintWriter mBufferOut;
	// used to read messages from the server
	private BufferedReader mBufferIn;
	private boolean mSuccess = false;

	private String mServerMessage;

	/**
	 * Constructor of the class. OnMessagedReceived listens for the messages
	 * received from server
	 */
	public TcpClient(String ip, int port, Context cntxt, String message,
			OnMessageReceived listener) {
		SERVER_IP = ip;
		SERVER_PORT = port;
		context = cntxt;
		this.message = message;
		mMessageListener = listener;
	}

	/**
	 * Sends the message entered by client to the server
	 * 
	 * @param message
	 *            text entered by client
	 */
	public void sendMessage(final String message) {
		// Android forbids network writes on the main thread, so each send runs on its own thread.
		// Order between sends is not guaranteed, and a message is dropped while unconnected.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				PrintWriter out = mBufferOut;
				if (out != null) {
					Log.d(context.getString(R.string.tag), "Sending: "
							+ message);
					out.println(message);
					out.flush();
				}
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
	}

	/**
	 * Close the connection and release the members
	 */
	public void stopClient() {

		mRun = false;

		if (mBufferOut != null) {
			mBufferOut.flush();
			// Closing a socket's stream closes the socket. The loop checks mRun only after a read
			// returns, so the flag alone does not end a blocked read.
			mBufferOut.close();
		}

		mMessageListener = null;
		mBufferIn = null;
		mBufferOut = null;
		mServerMessage = null;
	}

	public void run() {

		mRun = true;

		try {
			// Resolves the host first, so an unknown name fails before any connect attempt.
			InetAddress.getByName(SERVER_IP);

			Log.d(context.getString(R.string.tag), String.format("C: Connecting to %s:%d...",
					SERVER_IP, SERVER_PORT));

			// create a socket to make the connection with the server
			Socket socket = new Socket();
			// Five-second connect timeout.
			socket.connect(new InetSocketAddress(SERVER_IP, SERVER_PORT), 5000);

			try {
				// sends the message to the server
				mBufferOut = new PrintWriter(new BufferedWriter(
						new OutputStreamWriter(socket.getOutputStream())), true);

				if (mBufferOut != null) {
					Log.d(context.getString(R.string.tag), "Sending: " + message);
					mBufferOut.println(message);
					mBufferOut.flush();
				}
				// receives the message which the server sends back
				mBufferIn = new BufferedReader(new InputStreamReader(
						socket.getInputStream()));
				// in this while the client listens for the messages sent by the
				// server
				while (mRun) {
					String received = mBufferIn.readLine();
					mServerMessage = received;

					if (received != null) {
						OnMessageReceived listener = mMessageListener;
						if (listener != null) {
							// call the method messageReceived from OnMessageReceived
							// class
							listener.messageReceived(received);
						}
					} else {
						// the server closed the connection
						break;
					}

				}

				Log.d(context.getString(R.string.tag), "S: Received Message: '"
						+ mServerMessage + "'");
				mSuccess = true;

			} catch (Exception e) {

				Log.e(context.getString(R.string.tag), "S: Error", e);
				OnMessageReceived listener = mMessageListener;
				if (listener != null) {
					// Failures reach the listener as the literal line "ERROR", which a server line
					// with that text would also produce.
					listener.messageReceived("ERROR");
				}

			} finally {
				socket.close();
			}

		} catch (Exception e) {

			Log.e(context.getString(R.string.tag), "C: Error", e);
			OnMessageReceived listener = mMessageListener;
			if (listener != null) {
				listener.messageReceived("ERROR");
			}
		}
	}

	/**
	 * True only once the read loop has ended without an exception.
	 */
	public boolean isSuccess() {
		return mSuccess;
	}

	// Callback for the lines received from the server
	public interface OnMessageReceived {
		public void messageReceived(String message);
	}
}

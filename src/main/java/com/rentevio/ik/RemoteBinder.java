/*
 * Runs every outgoing message on one worker thread, so each request waits for its own reply before
 * the next is written. The socket, writer and reader open on the first message and are reused. Any
 * failure closes and clears the socket, so the next message reconnects. Replies reach the main
 * thread through App's main handler, then go to whichever callback is set at that moment.
 */
package com.rentevio.ik;

import android.os.Binder;

import com.base.remote.RemoteControl;
import com.base.util.Logger;
import com.base.util.StreamUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends each message as one line to the recording host at meta-data REMOTE_ADDRESS (host:port)
 * and hands its one-line reply to the record status callback on the main thread.
 */
public class RemoteBinder extends Binder implements RemoteControl {
	private static final String TAG = "RemoteBinder";
	/**
	 * Milliseconds readLine waits for a reply; past that a SocketTimeoutException drops the
	 * connection.
	 */
	private static final int READ_TIMEOUT = 5000;

	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private volatile RecordStatusCallback recordStatusCallback;
	// Touched on the worker thread only.
	private Socket socket;
	private PrintWriter writer;
	private BufferedReader reader;

	public void setRecordStatusCallback (RecordStatusCallback recordStatusCallback) {
		this.recordStatusCallback = recordStatusCallback;
	}

	@Override
	public void sendMessage (final String msg) {
		worker.execute(new Runnable() {
			@Override
			public void run () {
				try {
					if (socket == null) {
						connect();
					}
					writer.println(msg);
					final String reply = reader.readLine();
					if (reply == null) {
						throw new IOException("连接已被关闭");
					}
					App.getMainHandler().post(new Runnable() {
						@Override
						public void run () {
							// Read once, so a callback cleared in between is never called through
							// null.
							RecordStatusCallback callback = recordStatusCallback;
							if (callback != null) {
								callback.onRecordStatus(reply);
							}
						}
					});
				} catch (IOException | RuntimeException e) {
					// Dropped here, connected again with the next message.
					Logger.error(TAG, "录音主机通信失败：" + e);
					StreamUtils.close(socket);
					socket = null;
				}
			}
		});
	}

	/**
	 * Splits at the last colon, so an address ending in ":8000" connects to port 8000 on the part
	 * before it; no colon or a bad port throws a RuntimeException that sendMessage catches and
	 * logs.
	 */
	private void connect () throws IOException {
		String address = App.getMetaData("REMOTE_ADDRESS");
		int colon = address.lastIndexOf(':');
		socket = new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
		socket.setSoTimeout(READ_TIMEOUT);
		writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
		reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
	}
}

/*
 * Lazy singleton around one TCP chat connection, whose socket and out fields are shared by the
 * sender thread and the reader threads and change only inside synchronized methods. sharedInstance
 * queues a first connect, and sendMsg queues writes behind it on the same single thread. A failed
 * write or read calls drop, which clears the connection so the next write reconnects.
 */
package com.lanronex.socket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.lanronex.LeBaoBeiApp;

/**
 * The chat connection. One message is one frame in both directions: a 4-byte big-endian length,
 * then that many UTF-8 bytes. Sends run one after another on a sender thread, which connects
 * (again) when there is no connection; a reader thread broadcasts every frame that arrives as
 * action {@link #ACTION} with the String extra "response".
 */
public class SocketThreadManager {

	public static final String HOST = "chat.example";
	public static final int PORT = 8800;
	public static final String ACTION = "com.lanronex.socket.BC";
	private static final String TAG = "SocketThreadManager";

	private static SocketThreadManager instance;

	/**
	 * One daemon thread runs all sends in queue order, so frames from different callers never
	 * interleave and the thread never keeps the process alive.
	 */
	private final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "chat-sender");
			t.setDaemon(true);
			return t;
		}
	});
	private Socket socket;
	private DataOutputStream out;

	/**
	 * Synchronized so two callers cannot create two instances; the first connect is only queued,
	 * so this returns at once even when the server is unreachable.
	 */
	public static synchronized SocketThreadManager sharedInstance() {
		if (instance == null) {
			instance = new SocketThreadManager();
			instance.sender.execute(new Runnable() {
				public void run() {
					try {
						instance.connect();
					} catch (IOException e) {
						Log.w(TAG, "connect failed: " + e);
					}
				}
			});
		}
		return instance;
	}

	/** Sends one message; the handler gets what=1 (obj: the text) when sent, what=0 when not. */
	public void sendMsg(final byte[] data, final Handler handler) {
		sender.execute(new Runnable() {
			public void run() {
				boolean sent = write(data);
				if (handler != null) {
					// what=1 after a successful write, 0 after both attempts failed; obj is the
					// payload as text, delivered on the handler's own thread.
					handler.obtainMessage(sent ? 1 : 0, new String(data)).sendToTarget();
				}
			}
		});
	}

	private synchronized boolean write(byte[] data) {
		// Two attempts, because the first may hit a socket the server already closed. For example,
		// a stale socket throws on write, drop nulls it, and the second pass connects anew and
		// sends.
		for (int attempt = 0; attempt < 2; attempt++) {
			try {
				connect();
				out.writeInt(data.length);
				out.write(data);
				out.flush();
				return true;
			} catch (IOException e) {
				Log.w(TAG, "send failed: " + e);
				drop(socket);
			}
		}
		return false;
	}

	private synchronized void connect() throws IOException {
		// Already connected; this early return is what lets write call connect before every send.
		if (socket != null) {
			return;
		}
		final Socket s = new Socket();
		// Waits at most 10000 ms for the connection before throwing.
		s.connect(new InetSocketAddress(HOST, PORT), 10000);
		socket = s;
		out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
		LeBaoBeiApp.isOutSercive = false;
		// Each connection gets its own reader bound to that socket, so a reader of an old socket
		// only ever drops its own socket.
		Thread reader = new Thread(new Runnable() {
			public void run() {
				read(s);
			}
		}, "chat-reader");
		reader.setDaemon(true);
		reader.start();
	}

	private synchronized void drop(Socket s) {
		if (s == null) {
			return;
		}
		// Clears the fields only while s is still the current socket, so a late drop from an old
		// reader leaves a newer connection in place.
		if (s == socket) {
			socket = null;
			out = null;
		}
		try {
			s.close();
		} catch (IOException e) {
		}
	}

	private void read(Socket s) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			while (true) {
				// Blocks for the 4-byte length, then reads exactly that many bytes; a closed
				// stream throws EOFException, which ends the loop and drops the socket.
				byte[] frame = new byte[in.readInt()];
				in.readFully(frame);
				Intent intent = new Intent(ACTION);
				intent.putExtra("response", new String(frame, "UTF-8"));
				Context context = NetManager.instance().getContext();
				if (context != null) {
					context.sendBroadcast(intent);
				}
			}
		} catch (IOException e) {
			Log.w(TAG, "connection lost: " + e);
			drop(s);
		}
	}
}

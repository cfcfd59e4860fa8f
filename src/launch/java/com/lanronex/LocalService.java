package com.lanronex;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Brings up the service replacement (stubs/service.py) for the JVM that runs the app, unless it
 * already listens. The app reaches it by the host names that stubs/hosts maps to this machine.
 */
public class LocalService {

	private static Process process;

	static {
		// The hook ends a child that is still running when the JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			if (process != null) {
				process.destroy();
			}
		}));
	}

	public static synchronized void ensure() throws Exception {
		if (listening(80) && listening(8800)) {
			return;
		}
		File dir = new File(System.getProperty("user.dir"));
		File log = new File(dir, "target/service.log");
		log.getParentFile().mkdirs();
		process = new ProcessBuilder("python3", new File(dir, "stubs/service.py").getPath())
				.redirectErrorStream(true).redirectOutput(log).start();
		// Polls up to 100 times, 100 ms apart, for both ports: about ten seconds in all.
		for (int i = 0; i < 100 && !(listening(80) && listening(8800)); i++) {
			Thread.sleep(100);
		}
		if (!listening(80)) {
			throw new IllegalStateException("service replacement did not start, see " + log);
		}
	}

	/** Starts it anew from its seed, for a test that needs the seeded data as it was. */
	public static synchronized void restart() throws Exception {
		stop();
		ensure();
	}

	/** Stops the one this JVM started, for a test of the app with the service away. */
	public static synchronized void stop() throws Exception {
		if (process != null) {
			process.destroy();
			process.waitFor();
			process = null;
			for (int i = 0; i < 50 && (listening(80) || listening(8800)); i++) {
				Thread.sleep(50);
			}
		}
	}

	private static boolean listening(int port) {
		try (Socket s = new Socket()) {
			// A 200 ms connect timeout keeps each probe short; any failure counts as not
			// listening.
			s.connect(new InetSocketAddress("127.0.0.1", port), 200);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}

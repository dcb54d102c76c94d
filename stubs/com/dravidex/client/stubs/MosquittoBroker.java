/*
 * Test server starter, not part of the library: runs Debian's mosquitto broker with
 * stubs/mosquitto/mosquitto.conf, a plain listener on 127.0.0.1:1883, a TLS one on 127.0.0.1:8883
 * and one on 127.0.0.1:8884 that asks for a client certificate (test CA ca.crt; client.p12 is a
 * PKCS12 client keystore, password below).
 */
package com.dravidex.client.stubs;

import java.io.File;
import java.net.Socket;

public class MosquittoBroker {

	public static final String PLAIN = "tcp://127.0.0.1:1883";
	public static final String TLS = "ssl://127.0.0.1:8883";
	public static final String MUTUAL_TLS = "ssl://127.0.0.1:8884";
	public static final String CA_CERT = "stubs/mosquitto/ca.crt";
	public static final String CLIENT_KEYSTORE = "stubs/mosquitto/client.p12";
	public static final String CLIENT_KEYSTORE_PASSWORD = "changeit";

	private static Process process;

	/** Starts the broker once per JVM and waits until its listeners accept connections. */
	public static synchronized void launch() throws Exception {
		if (process != null)
			return;
		process = new ProcessBuilder("/usr/sbin/mosquitto", "-c", "mosquitto.conf")
				.directory(new File("stubs/mosquitto")).inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(MosquittoBroker::shutdown));
		for (int i = 0; i < 100 && process.isAlive(); i++) {
			try (Socket plain = new Socket("127.0.0.1", 1883); Socket tls = new Socket("127.0.0.1", 8883);
					Socket mutualTls = new Socket("127.0.0.1", 8884)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("mosquitto did not start");
	}

	public static synchronized void shutdown() {
		if (process != null) {
			process.destroy();
			try {
				process.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			process = null;
		}
	}
}

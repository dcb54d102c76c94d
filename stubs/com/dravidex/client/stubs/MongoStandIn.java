/*
 * Test server starter, not part of the library: no MongoDB server can be had here, so
 * mongo-java-server with its memory backend stands in for it on 127.0.0.1:27017.
 */
package com.dravidex.client.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {

	public static final String HOST = "127.0.0.1";
	public static final int PORT = 27017;

	private static MongoServer server;

	/** Starts the stand-in once per JVM. */
	public static synchronized void launch() {
		if (server == null) {
			server = new MongoServer(new MemoryBackend());
			server.bind(HOST, PORT);
		}
	}

	public static synchronized void shutdown() {
		if (server != null) {
			server.shutdownNow();
			server = null;
		}
	}
}

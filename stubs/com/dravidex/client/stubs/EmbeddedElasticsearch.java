/*
 * Test server starter, not part of the library: the real Elasticsearch 6.8.23, embedded in this JVM
 * as a Node with the Netty4 HTTP transport, on 127.0.0.1:9200 (single-node discovery).
 * Each start begins with an empty data folder under target/.
 */
package com.dravidex.client.stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Comparator;
import java.util.stream.Stream;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

public class EmbeddedElasticsearch extends Node {

	public static final String URL = "http://127.0.0.1:9200";

	private static EmbeddedElasticsearch node;

	private EmbeddedElasticsearch(Settings settings) {
		super(InternalSettingsPreparer.prepareEnvironment(settings, null),
				Collections.singletonList(Netty4Plugin.class), true);
	}

	@Override
	protected void registerDerivedNodeNameWithLogger(String nodeName) {
	}

	/** Starts the node once per JVM and answers its HTTP URL. */
	public static synchronized String launch() throws Exception {
		if (node == null) {
			Path home = Paths.get("target", "es-home");
			if (Files.exists(home)) {
				try (Stream<Path> files = Files.walk(home)) {
					files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
				}
			}
			node = new EmbeddedElasticsearch(Settings.builder()
					.put("path.home", home.toString())
					.put("network.host", "127.0.0.1")
					.put("http.port", 9200)
					.put("discovery.type", "single-node")
					.put("transport.type", "netty4")
					.put("http.type", "netty4")
					.build());
			node.start();
		}
		return URL;
	}

	public static synchronized void shutdown() throws IOException {
		if (node != null) {
			node.close();
			node = null;
		}
	}
}

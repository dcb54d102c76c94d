/*
 * Checks MQTTClient over the broker's TLS listener, trusting the CA certificate. The broker and
 * the client for the TLS URL are set up once for the class.
 */
package com.dravidex.client.mqtt;

import static org.junit.Assert.assertEquals;

import com.dravidex.client.stubs.MosquittoBroker;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MQTTClient over the TLS listener of the mosquitto broker of stubs/, trusting the CA certificate.
 */
public class MQTTClientTlsTest {

	private static MQTTClient client;

	@BeforeClass
	public static void startBroker() throws Exception {
		MosquittoBroker.launch();
		client = MQTTClient.singleton(MosquittoBroker.TLS);
	}

	/**
	 * Shared with the mutual TLS test: it connects, then subscribes and publishes on a topic named
	 * after the client id. If nothing arrives within 5 seconds, next returns null and getValue
	 * throws.
	 */
	static void sendAndReceive(MQTTClient client, String clientId) throws Exception {
		MessageQueue messages = new MessageQueue();
		client.connect(clientId);
		client.subscribe("tls/" + clientId, messages);
		client.publish("tls/" + clientId, clientId.getBytes());
		assertEquals(clientId, new String(messages.next(5).getValue().getPayload()));
		client.close();
	}

	@Test
	public void trustsTheCaCertificate() throws Exception {
		// TLS is enabled before sendAndReceive connects.
		client.enableTls(MosquittoBroker.CA_CERT);
		sendAndReceive(client, "backend-tls-ca");
	}
}

/*
 * Checks MQTTClient over the broker's plain listener: QoS, retained delivery, wildcard
 * subscription, unsubscribe and close. Arriving messages are queued by MessageQueue and taken with
 * a timeout in seconds.
 */
package com.dravidex.client.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dravidex.client.stubs.MosquittoBroker;

import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Test;

/**
 * MQTTClient over the plain listener of the mosquitto broker of stubs/.
 */
public class MQTTClientTest {

	@Test
	public void subscribesPublishesUnsubscribesAndCloses() throws Exception {
		MosquittoBroker.launch();
		MQTTClient client = MQTTClient.singleton(MosquittoBroker.PLAIN);
		MessageQueue messages = new MessageQueue();
		// QoS is set before connect; the lamp message is later checked to arrive at QoS 0.
		client.setQoS(0);
		client.connect("backend-plain");

		// A retained message published before the subscription is sent by the broker when the
		// subscription is made, so it is the first to arrive and carries the retained flag.
		client.publish("devices/fan", "off".getBytes(), true, messages);
		client.subscribe("devices/#", messages);
		client.publish("devices/lamp", "on".getBytes());

		Map.Entry<String, MqttMessage> retained = messages.next(5);
		assertEquals("devices/fan", retained.getKey());
		assertEquals("off", new String(retained.getValue().getPayload()));
		assertTrue(retained.getValue().isRetained());
		Map.Entry<String, MqttMessage> lamp = messages.next(5);
		assertEquals("devices/lamp", lamp.getKey());
		assertEquals("on", new String(lamp.getValue().getPayload()));
		assertEquals(0, lamp.getValue().getQos());

		client.unsubscribe("devices/#");
		client.publish("devices/lamp", "off".getBytes());
		// After the unsubscribe, nothing may arrive within one second.
		assertNull(messages.next(1));

		client.close();
		// Publishing after close must throw MqttException; reaching the next line fails the test.
		try {
			client.publish("devices/lamp", "on".getBytes());
			throw new AssertionError("published after close");
		} catch (MqttException e) {
		}
	}
}

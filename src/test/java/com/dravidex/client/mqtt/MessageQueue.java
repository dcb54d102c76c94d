package com.dravidex.client.mqtt;

import java.util.AbstractMap.SimpleEntry;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * A test's callback that queues each message that arrives with its topic.
 */
class MessageQueue implements MqttCallback {

	/**
	 * Unbounded and thread-safe, because Paho calls messageArrived on its own thread while the
	 * test polls from the test thread.
	 */
	private final BlockingQueue<Map.Entry<String, MqttMessage>> arrived = new LinkedBlockingQueue<>();

	@Override
	public void connectionLost(Throwable cause) {
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) {
		// Never blocks, and messages are kept in the order they arrived.
		arrived.add(new SimpleEntry<>(topic, message));
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}

	/** The next message to arrive within the given seconds, or null. */
	Map.Entry<String, MqttMessage> next(int seconds) throws InterruptedException {
		return arrived.poll(seconds, TimeUnit.SECONDS);
	}
}

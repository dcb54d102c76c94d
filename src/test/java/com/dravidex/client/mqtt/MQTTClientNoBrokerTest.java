/*
 * Connecting to port 1 on localhost, where nothing listens, must make connect itself throw
 * MqttException.
 */
package com.dravidex.client.mqtt;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.junit.Test;

/**
 * MQTTClient where no broker listens.
 */
public class MQTTClientNoBrokerTest {

	@Test(expected = MqttException.class)
	public void connectingWhereNoBrokerListensFails() throws Exception {
		MQTTClient.singleton("tcp://127.0.0.1:1").connect("backend-nobody");
	}
}

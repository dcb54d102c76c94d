package com.dravidex.client.mqtt;

import com.dravidex.client.stubs.MosquittoBroker;

import org.junit.Test;

/**
 * MQTTClient over the broker's TLS listener that asks for a client certificate, presented from the PKCS12 keystore.
 */
public class MQTTClientMutualTlsTest {

	@Test
	public void presentsTheClientCertificateOfThePkcs12Keystore() throws Exception {
		MosquittoBroker.launch();
		MQTTClient client = MQTTClient.singleton(MosquittoBroker.MUTUAL_TLS);
		// The keystore and password supply the client certificate that the 8884 listener asks for.
		// The CA file is used to trust the broker.
		client.enableTls(MosquittoBroker.CLIENT_KEYSTORE, MosquittoBroker.CLIENT_KEYSTORE_PASSWORD, MosquittoBroker.CA_CERT);
		MQTTClientTlsTest.sendAndReceive(client, "backend-tls-p12");
	}
}

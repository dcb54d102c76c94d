/*
 * Back end's example: a caller's plain main that starts the servers of stubs/, uses the library
 * against each of them, prints what comes back, and stops them. Run it with the README's command.
 */
package com.dravidex.client;

import com.dravidex.client.es.ESDAOImpl;
import com.dravidex.client.mongodb.CustomerDAO;
import com.dravidex.client.mongodb.DocumentJSONCodec;
import com.dravidex.client.mongodb.DocumentJSONUtil;
import com.dravidex.client.mongodb.MongoDBConnector;
import com.dravidex.client.mqtt.MQTTClient;
import com.dravidex.client.stubs.EmbeddedElasticsearch;
import com.dravidex.client.stubs.MongoStandIn;
import com.dravidex.client.stubs.MosquittoBroker;
import com.mongodb.BasicDBObject;
import com.mongodb.client.model.Filters;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONObject;

public class Example {

	/**
	 * Prints one labelled line per call; the result goes in through string concatenation, so a
	 * null result prints as "null" and arrays or documents print as their toString.
	 */
	private static void show(String what, Object result) {
		System.out.println("==> " + what + ": " + result);
	}

	/**
	 * Runs three sections in order (Elasticsearch, MongoDB, MQTT over TLS), and each starts its
	 * server, uses the library against it and stops it before the next section begins; any
	 * exception ends main at that point.
	 */
	public static void main(String[] args) throws Exception {
		// Elasticsearch
		ESDAOImpl es = new ESDAOImpl(EmbeddedElasticsearch.launch());
		// Each create call's boolean is printed as it comes back. Indices that already exist are
		// reported the same way, as the ESDAOImplTest check of a repeated create shows.
		show("components index created", es.createComponentIndexIfDoesNotExist("components"));
		show("images index created", es.createImagesIndexIfDoesNotExist("images"));
		show("wallets index created", es.createWalletIndexIfDoesNotExist("wallets"));
		show("notes index created", es.createNotesIndexIfDoesNotExist("notes"));
		// The puts, the update and the searches below go through the DocumentStoreDAO view of es,
		// so only interface methods are used from here on.
		DocumentStoreDAO store = es;
		// All four documents share this one timestamp.
		long now = System.currentTimeMillis();
		show("wallet put", store.putDocument("wallets", "wallet", "w1", new JSONObject().put("walletAddress", "0xabc")
				.put("encodedString", "c2VjcmV0").put("active", true).put("timestamp", now)));
		show("image put", store.putDocument("images", "image", "i1", new JSONObject().put("modelId", "m-1")
				.put("encodedBitmap", "Yml0bWFw").put("active", true).put("timestamp", now)));
		show("image put", store.putDocument("images", "image", "i2", new JSONObject().put("modelId", "m-2")
				.put("encodedBitmap", "Yml0bWFw").put("active", false).put("timestamp", now)));
		show("note put", store.putDocument("notes", "note", "n1", new JSONObject().put("modelId", "m-1")
				.put("noteText", "rent is due").put("timestamp", now)));
		show("wallet updated", store.updateDocument("wallets", "wallet", "w1", new JSONObject().put("encodedString", "bmV3")));
		Thread.sleep(1500); // ES makes what was put visible to search at its next refresh (each second)
		show("wallet search", store.getWallet("wallets", true, "0xabc"));
		show("image search", store.getImageListByModelId("images", true, "m-1", "m-2"));
		show("notes search", store.getNotesListByModelId("notes", true, "m-1"));
		EmbeddedElasticsearch.shutdown();

		// MongoDB
		MongoStandIn.launch();
		// The connector comes from a shared instance, so its server address must be added before
		// connect and it stays configured for any later caller.
		MongoDBConnector mongo = MongoDBConnector.instance();
		mongo.addServerAddress(MongoStandIn.HOST, MongoStandIn.PORT);
		mongo.connect("backend");
		mongo.insertData("devices", new Document("name", "lamp").append("on", true));
		// An empty BasicDBObject is an empty filter, so every document in devices is read and
		// decoded into JSON.
		show("devices read", DocumentJSONCodec.decode(mongo.readData("devices", new BasicDBObject())));
		// CustomerDAO sets up its own connection; address, database and collection name must all
		// be set before the puts that follow.
		CustomerDAO dao = new CustomerDAO();
		dao.addServerAddress(MongoStandIn.HOST, MongoStandIn.PORT);
		dao.connectDatabase("backend");
		dao.setCollectionName("customers");
		dao.putDocument("alice", "wallets", "w1", new JSONObject("{\"walletData\":[{\"id\":\"0xabc\",\"id2\":\"0xdef\"}]}"));
		// This is the same user, type and id as the put before it, so it replaces that put's
		// walletData. The lookup by 0x456 therefore finds the new pair, and 0xabc would no longer
		// match.
		dao.putDocument("alice", "wallets", "w1", new JSONObject("{\"walletData\":[{\"id\":\"0x123\",\"id2\":\"0x456\"}]}"));
		JSONArray wallets = dao.getWallet("alice", true, "0x456");
		show("wallet of alice", wallets);
		// searchValue walks the returned array through its nested objects and arrays, so 0x123 is
		// found inside walletData.
		show("0x123 found in it", DocumentJSONUtil.searchValue(wallets, "0x123"));
		// The update query picks the document that updateDocument changes: alice's wallets
		// document.
		dao.setUpdateQuery(Filters.and(Filters.eq("Customer", "alice"), Filters.eq("type", "wallets")));
		// Adds the object to the array under devices on that document. Repeating the call would
		// not add it twice, as MongoDbDAOImplTest shows.
		dao.updateDocument("alice", "devices", "lamp", new JSONObject().put("name", "lamp"));
		show("alice after the update", DocumentJSONCodec.decode(dao.findCollection("customers").find(Filters.eq("Customer", "alice"))));
		MongoStandIn.shutdown();

		// MQTT over TLS
		MosquittoBroker.launch();
		MQTTClient mqtt = MQTTClient.singleton(MosquittoBroker.TLS);
		mqtt.enableTls(MosquittoBroker.CA_CERT);
		mqtt.connect("backend-example");
		// The callback runs on the MQTT client's thread, so the latch hands the arrival over to
		// main.
		CountDownLatch arrived = new CountDownLatch(1);
		mqtt.subscribe("devices/lamp", new MqttCallback() {
			@Override
			public void messageArrived(String topic, MqttMessage message) {
				show("MQTT message on " + topic, new String(message.getPayload()));
				arrived.countDown();
			}

			@Override
			public void deliveryComplete(IMqttDeliveryToken token) {
			}

			@Override
			public void connectionLost(Throwable cause) {
			}
		});
		mqtt.publish("devices/lamp", "on".getBytes());
		// If nothing arrives within 5 seconds, await returns false and main still goes on to close
		// the client and stop the broker.
		arrived.await(5, TimeUnit.SECONDS);
		mqtt.close();
		MosquittoBroker.shutdown();
	}
}

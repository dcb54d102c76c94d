/*
 * Checks MongoDBConnector and DocumentJSONCodec against an in-memory MongoDB server started once
 * for the class. The shared connector instance gets its server address before connect. One test
 * inserts, updates, deletes and drops documents in devices, counting them as it goes. The other
 * encodes JSON into stored documents and decodes it back, comparing the two without the
 * server-added _id.
 */
package com.dravidex.client.mongodb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravidex.client.stubs.MongoStandIn;
import com.mongodb.BasicDBObject;
import com.mongodb.client.model.Updates;

import java.util.Arrays;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MongoDBConnector and DocumentJSONCodec against the MongoDB stand-in of stubs/.
 */
public class MongoDBConnectorTest {

	private static MongoDBConnector connector;

	@BeforeClass
	public static void connect() {
		MongoStandIn.launch();
		connector = MongoDBConnector.instance();
		connector.addServerAddress(MongoStandIn.HOST, MongoStandIn.PORT);
		assertTrue(connector.connect("backend"));
		assertTrue(connector.isConnected());
	}

	/**
	 * Counts the documents in a collection by iterating readData with an empty filter, which
	 * matches every document.
	 */
	private static int count(String collection) {
		int n = 0;
		for (Document doc : connector.readData(collection, new BasicDBObject()))
			n++;
		return n;
	}

	@Test
	public void insertsReadsUpdatesDeletesAndDrops() {
		connector.insertData("devices", new Document("name", "lamp").append("on", false));
		// The list overload inserts both documents, which is what brings the count to 3.
		connector.insertData("devices", Arrays.asList(new Document("name", "fan"), new Document("name", "door")));
		connector.updateData("devices", new Document("name", "lamp"), Updates.set("on", true));
		assertEquals(true, connector.readData("devices", new BasicDBObject("name", "lamp")).first().get("on"));
		assertEquals(3, count("devices"));

		connector.deleteData("devices", new BasicDBObject("name", "fan"));
		assertEquals(2, count("devices"));
		connector.dropCollection("devices");
		// Reading a dropped collection gives an empty result rather than an error, so the count is
		// 0.
		assertEquals(0, count("devices"));
	}

	@Test
	public void codecRoundTripsJsonThroughStoredDocuments() throws Exception {
		JSONObject device = new JSONObject("{\"name\":\"lamp\",\"tags\":[\"a\",\"b\"],\"spec\":{\"watts\":40.5,\"port\":8080}}");
		connector.insertData("codec", DocumentJSONCodec.encode(device));
		// The port must come back as an Integer: assertEquals compares 8080 boxed as an Integer,
		// so a Long would fail.
		assertEquals(8080, connector.readData("codec", new BasicDBObject()).first().get("spec", Document.class).get("port"));
		JSONArray devices = new JSONArray("[{\"name\":\"fan\",\"on\":true},{\"name\":\"door\",\"locked\":false}]");
		connector.insertData("codec-many", DocumentJSONCodec.encode(devices));

		JSONObject read = DocumentJSONCodec.decode(connector.readData("codec", new BasicDBObject()).first());
		// The server adds _id on insert, so it is removed before comparing with the original.
		read.remove("_id");
		assertTrue(read.toString(), device.similar(read));

		JSONArray readMany = DocumentJSONCodec.decode(connector.readData("codec-many", new BasicDBObject()));
		assertEquals(2, readMany.length());
		for (int i = 0; i < readMany.length(); i++)
			readMany.getJSONObject(i).remove("_id");
		// similar compares contents, so the two documents must decode in the order they were
		// inserted.
		assertTrue(readMany.toString(), devices.similar(readMany));
	}
}

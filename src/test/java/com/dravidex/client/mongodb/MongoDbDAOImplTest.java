/*
 * Checks MongoDbDAOImpl through CustomerDAO against an in-memory MongoDB server. Connection,
 * database and the customers collection are set once for the class and shared by both tests. Each
 * test writes under its own customer name, so neither sees the other's document.
 */
package com.dravidex.client.mongodb;

import static org.junit.Assert.assertEquals;

import com.dravidex.client.stubs.MongoStandIn;
import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MongoDbDAOImpl through a caller's own subclass, against the MongoDB stand-in of stubs/.
 */
public class MongoDbDAOImplTest {

	private static CustomerDAO dao;

	@BeforeClass
	public static void connect() {
		MongoStandIn.launch();
		dao = new CustomerDAO();
		dao.addServerAddress(MongoStandIn.HOST, MongoStandIn.PORT);
		dao.connectDatabase("backend");
		dao.setCollectionName("customers");
	}

	/**
	 * Builds a walletData array holding one object with id and id2; getWallet matches on either of
	 * them.
	 */
	private static JSONObject walletData(String id, String id2) {
		return new JSONObject().put("walletData", new JSONArray().put(new JSONObject().put("id", id).put("id2", id2)));
	}

	@Test
	public void putsThenUpdatesAWalletAndFindsItByEitherId() throws Exception {
		dao.putDocument("alice", "wallets", "w1", walletData("0xabc", "0xdef"));
		assertEquals("0xabc", dao.getWallet("alice", true, "0xdef").getJSONObject(0)
				.getJSONArray("walletData").getJSONObject(0).getString("id"));

		dao.putDocument("alice", "wallets", "w1", walletData("0x123", "0x456"));
		// The second put with the same customer, type and id replaced walletData, so the old id no
		// longer matches. bob has no document at all.
		assertEquals(0, dao.getWallet("alice", true, "0xabc").length());
		assertEquals(1, dao.getWallet("alice", true, "0x123").length());
		assertEquals(0, dao.getWallet("bob", true, "0x123").length());
	}

	@Test
	public void updateDocumentAddsToASetOnce() throws Exception {
		dao.putDocument("carol", "images", "i1", new JSONObject().put("owner", "carol").put("count", 2));
		// The update query selects carol's images document, which updateDocument then changes.
		dao.setUpdateQuery(Filters.and(Filters.eq("Customer", "carol"), Filters.eq("type", "images")));
		JSONObject image = new JSONObject().put("modelId", "m-1").put("url", "http://images/m-1");
		dao.updateDocument("carol", "imageData", "m-1", image);
		// The identical second call adds nothing, so imageData ends with one element.
		dao.updateDocument("carol", "imageData", "m-1", image);

		Document stored = dao.findCollection("customers").find(Filters.eq("Customer", "carol")).first();
		// Fields stored by the put stay in place after the updates.
		assertEquals(2, stored.get("count"));
		List<?> images = (List<?>) stored.get("imageData");
		assertEquals(1, images.size());
		assertEquals("m-1", ((Document) images.get(0)).get("modelId"));
	}
}

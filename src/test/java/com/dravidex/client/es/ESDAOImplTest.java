/*
 * Checks ESDAOImpl against one Elasticsearch node that is started before the class and closed
 * after it. Each test uses its own index names, so tests can run in any order without seeing each
 * other's documents. A put becomes searchable only after a refresh, so every test that searches
 * first posts an explicit _refresh rather than waiting. Helpers build wallet documents, read a
 * field's mapping back over HTTP, and gather the modelIds of hits.
 */
package com.dravidex.client.es;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dravidex.client.DocumentStoreDAO;
import com.dravidex.client.stubs.EmbeddedElasticsearch;
import com.sun.jersey.api.client.Client;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ESDAOImpl against the embedded Elasticsearch 6.8.23 node of stubs/.
 */
public class ESDAOImplTest
{
  /**
   * Shared by all tests; only the index names keep their data apart.
   */
  private static ESDAOImpl dao;

  @BeforeClass
  public static void startNode() throws Exception
  {
    dao = new ESDAOImpl(EmbeddedElasticsearch.launch());
  }

  @AfterClass
  public static void stopNode() throws Exception
  {
    EmbeddedElasticsearch.shutdown();
  }

  /** ES makes a put visible to search after a refresh. */
  private static void refresh()
  {
    // Posting _refresh with no index name refreshes every index, so one helper serves all tests.
    Client.create().resource(EmbeddedElasticsearch.URL + "/_refresh").post(String.class);
  }

  private static JSONObject wallet(String address, boolean active)
  {
    return new JSONObject().put("walletAddress", address).put("encodedString", "c2VjcmV0")
        .put("active", active).put("timestamp", System.currentTimeMillis());
  }

  /**
   * A Set makes the check independent of hit order and collapses repeated modelIds.
   */
  private static Set<Object> modelIds(JSONArray hits)
  {
    Set<Object> ids = new HashSet<>();
    for (int i = 0; i < hits.length(); i++)
      ids.add(hits.getJSONObject(i).get("modelId"));
    return ids;
  }

  private static JSONObject mapping(String index)
  {
    String json = Client.create().resource(EmbeddedElasticsearch.URL + "/" + index + "/_mapping").get(String.class);
    // Walks the GET _mapping response down to the field definitions under the mapping type named
    // doc. A mapping stored under another type name would make getJSONObject throw JSONException
    // here.
    return new JSONObject(json).getJSONObject(index).getJSONObject("mappings").getJSONObject("doc").getJSONObject("properties");
  }

  @Test
  public void createsTheFourIndicesWithTheirMappings() throws Exception
  {
    // Only this test uses the components index, so it cannot exist yet whatever order the tests
    // run in.
    assertFalse(dao.indexExists("components"));
    assertTrue(dao.createComponentIndexIfDoesNotExist("components"));
    assertTrue(dao.createImagesIndexIfDoesNotExist("images"));
    assertTrue(dao.createWalletIndexIfDoesNotExist("wallets"));
    assertTrue(dao.createNotesIndexIfDoesNotExist("notes"));
    assertTrue(dao.indexExists("components"));

    assertEquals("keyword", mapping("components").getJSONObject("estateId").getString("type"));
    assertEquals("binary", mapping("images").getJSONObject("encodedBitmap").getString("type"));
    assertEquals("binary", mapping("wallets").getJSONObject("encodedString").getString("type"));
    assertEquals("text", mapping("notes").getJSONObject("noteText").getString("type"));

    // The IfDoesNotExist call on an existing index still returns true, while createIndex on the
    // same name returns false: one reports that the index exists, the other that it was created.
    assertTrue(dao.createComponentIndexIfDoesNotExist("components"));
    assertFalse(dao.createIndex("components", ESDAOImpl.componentsIndexMapping().toString()));
  }

  @Test
  public void putsAndUpdatesADocument() throws Exception
  {
    dao.createWalletIndexIfDoesNotExist("put-wallets");
    dao.putDocument("put-wallets", "wallet", "w1", wallet("0xabc", true));
    // Sends a partial document; the search below expects encodedString replaced and walletAddress
    // kept.
    dao.updateDocument("put-wallets", "wallet", "w1", new JSONObject().put("encodedString", "dXBkYXRlZA=="));
    refresh();

    JSONArray found = dao.getWallet("put-wallets", true, "0xabc");
    assertEquals(1, found.length());
    assertEquals("dXBkYXRlZA==", found.getJSONObject(0).getString("encodedString"));
  }

  @Test
  public void findsAWalletByAddressAndActiveFlag() throws Exception
  {
    dao.createWalletIndexIfDoesNotExist("search-wallets");
    // putRecord takes the JSON string first, then index, type and id, an order different from
    // putDocument's.
    dao.putRecord(wallet("0xabc", true).toString(), "search-wallets", "wallet", "1");
    dao.putRecord(wallet("0xdef", false).toString(), "search-wallets", "wallet", "2");
    refresh();

    assertEquals("0xabc", dao.getWallet("search-wallets", true, "0xabc").getJSONObject(0).getString("walletAddress"));
    // 0xdef is stored inactive, so the active-true search returns nothing, and only the
    // active-false search on the next line finds it.
    assertEquals(0, dao.getWallet("search-wallets", true, "0xdef").length());
    assertEquals(1, dao.getWallet("search-wallets", false, "0xdef").length());
  }

  @Test
  public void findsImagesOfSeveralModels() throws Exception
  {
    dao.createImagesIndexIfDoesNotExist("search-images");
    // m-4 is inactive and m-3 is never asked for, so the search for m-1, m-2 and m-4 with active
    // true must return just m-1 and m-2.
    String[][] images = {{"m-1", "true"}, {"m-2", "true"}, {"m-3", "true"}, {"m-4", "false"}};
    for (String[] image : images)
    {
      dao.putRecord(new JSONObject().put("modelId", image[0]).put("encodedBitmap", "Yml0bWFw")
          .put("active", Boolean.parseBoolean(image[1])).put("timestamp", System.currentTimeMillis()).toString(),
          "search-images", "image", image[0]);
    }
    refresh();

    JSONArray found = dao.getImageListByModelId("search-images", true, "m-1", "m-2", "m-4");
    assertEquals(new HashSet<Object>(Arrays.asList("m-1", "m-2")), modelIds(found));
  }

  @Test
  public void findsNotesThroughTheDocumentStoreInterface() throws Exception
  {
    dao.createNotesIndexIfDoesNotExist("search-notes");
    DocumentStoreDAO store = dao;
    // Here the ids are ints, where other tests pass strings; putDocument accepts either.
    store.putDocument("search-notes", "note", 1, new JSONObject().put("modelId", "m-1").put("noteText", "rent is due")
        .put("timestamp", System.currentTimeMillis()));
    store.putDocument("search-notes", "note", 2, new JSONObject().put("modelId", "m-2").put("noteText", "roof leaks")
        .put("timestamp", System.currentTimeMillis()));
    refresh();

    JSONArray found = store.getNotesListByModelId("search-notes", true, "m-1");
    assertEquals(1, found.length());
    assertEquals("rent is due", found.getJSONObject(0).getString("noteText"));
  }

  @Test(expected = ESDAOImpl.ElasticsearchPersistenceException.class)
  public void updatingAMissingDocumentFails() throws Exception
  {
    dao.createWalletIndexIfDoesNotExist("missing-wallets");
    // No document with id nobody was ever put, so the update is expected to throw
    // ElasticsearchPersistenceException.
    dao.updateDocument("missing-wallets", "wallet", "nobody", new JSONObject().put("active", false));
  }
}

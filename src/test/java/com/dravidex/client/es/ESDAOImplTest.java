package com.dravidex.client.es;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dravidex.client.stubs.EmbeddedElasticsearch;
import com.sun.jersey.api.client.Client;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ESDAOImpl against the embedded Elasticsearch 6.8.23 node of stubs/.
 */
public class ESDAOImplTest
{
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

  private static JSONObject mapping(String index)
  {
    String json = Client.create().resource(EmbeddedElasticsearch.URL + "/" + index + "/_mapping").get(String.class);
    return new JSONObject(json).getJSONObject(index).getJSONObject("mappings").getJSONObject("doc").getJSONObject("properties");
  }

  @Test
  public void createsTheFourIndicesWithTheirMappings() throws Exception
  {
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

    assertTrue(dao.createComponentIndexIfDoesNotExist("components"));
    assertFalse(dao.createIndex("components", ESDAOImpl.componentsIndexMapping().toString()));
  }
}

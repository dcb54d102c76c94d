package com.dravidex.client.es;

import com.dravidex.client.DocumentStoreDAO;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.UUID;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.ExistsQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data Access Object implementation for Elasticsearch (ES) document handling.
 * Provides methods to manage indices and documents within Elasticsearch.
 */
public class ESDAOImpl implements DocumentStoreDAO
{

  /**
   * Logger for ESDAOImpl.
   */
  Logger log = Logger.getLogger(ESDAOImpl.class.getName());

  /**
   * Base URL for the Elasticsearch service.
   */
  protected String url = null;

  /**
   * Exception class for Elasticsearch persistence errors.
   */
  public class ElasticsearchPersistenceException extends IOException
  {
    private static final long serialVersionUID = 1118665291776740668L;

    /**
     * Non-static inner class, so constructing it needs an enclosing ESDAOImpl instance. The
     * message carries the raw response body of the failed request.
     */
    public ElasticsearchPersistenceException(String string)
    {
      super(string);
    }
  }

  /**
   * Exception class for Elasticsearch query errors.
   */
  public class ElasticsearchQueryException extends IOException
  {
    private static final long serialVersionUID = 5623601793607960100L;

    /**
     * Non-static inner class like the persistence exception, so constructing it needs an enclosing
     * ESDAOImpl instance.
     */
    public ElasticsearchQueryException(String string)
    {
      super(string);
    }
  }

  /**
   * Constructor for ESDAOImpl that initializes the Elasticsearch URL.
   *
   * @param _url The URL of the Elasticsearch service.
   */
  public ESDAOImpl(String _url)
  {
    url=_url;
  }

  /**
   * Configuration for the Jersey client.
   */
  ClientConfig config = new DefaultClientConfig();

  /**
   * Jersey client for making HTTP requests to Elasticsearch.
   */
  protected Client client = Client.create(config);

  //ES INDICES MAPPINGS
  /**
   * Creates the index mapping for the "components" index.
   *
   * @return A JSONObject representing the mapping for the "components" index.
   * @throws JSONException If there is an error creating the JSON object.
   */
  public static JSONObject componentsIndexMapping() throws JSONException
  {
    JSONObject doc;

    JSONObject type_keyword = new JSONObject().put("type", "keyword");
    JSONObject type_text = new JSONObject().put("type", "text");
    JSONObject type_date = new JSONObject().put("type", "date");
    JSONObject type_boolean = new JSONObject().put("type", "boolean");

    JSONObject properties = new JSONObject();
    properties.put("model_type" , type_keyword);
    properties.put("id" , type_keyword);
    properties.put("estateId" , type_keyword);
    properties.put("name" , type_text);
    properties.put("address" , type_text);
    properties.put("description" , type_text);
    properties.put("contacts" , type_text);
    properties.put("type" , type_keyword);
    // Must stay a date because search and getWallet sort on "timestamp".
    properties.put("timestamp" , type_date);
    properties.put("status" , type_keyword);
    properties.put("notes" , type_text);
    properties.put("rentDue" , type_date);
    // Must stay a boolean because the search queries filter on "active".
    properties.put("active" , type_boolean);
    properties.put("currency", type_text);

    doc = new JSONObject();
    doc.put("properties", properties);

    JSONObject jsonIndex = new JSONObject();
    // The mapping type name "doc" must match the "/doc/" segment that putRecord and updateDocument
    // put in document URLs.
    jsonIndex.put("doc", doc);

    return new JSONObject().put("mappings", jsonIndex );
  }

  /**
   * Creates the index mapping for the "images" index.
   *
   * @return A JSONObject representing the mapping for the "images" index.
   * @throws JSONException If there is an error creating the JSON object.
   */
  public static JSONObject imagesIndexMapping() throws JSONException
  {
    JSONObject doc;

    JSONObject type_keyword = new JSONObject().put("type", "keyword");
    JSONObject type_date = new JSONObject().put("type", "date");
    JSONObject type_boolean = new JSONObject().put("type", "boolean");
    // Binary fields have no doc values unless this flag is set.
    JSONObject type_binary = new JSONObject().put("type", "binary").put("doc_values", true);

    JSONObject properties = new JSONObject();
    properties.put("id" , type_keyword);
    properties.put("modelId" , type_keyword);
    properties.put("encodedBitmap" , type_binary);
    properties.put("type" , type_keyword);
    properties.put("timestamp" , type_date);
    properties.put("active" , type_boolean);

    doc = new JSONObject();
    doc.put("properties", properties);

    JSONObject jsonIndex = new JSONObject();
    jsonIndex.put("doc", doc);

    return new JSONObject().put("mappings", jsonIndex );
  }

  /**
   * Creates the index mapping for the "wallets" index.
   *
   * @return A JSONObject representing the mapping for the "wallets" index.
   * @throws JSONException If there is an error creating the JSON object.
   */
  public static JSONObject walletsIndexMapping() throws JSONException
  {
    JSONObject doc;

    JSONObject type_keyword = new JSONObject().put("type", "keyword");
    JSONObject type_date = new JSONObject().put("type", "date");
    JSONObject type_boolean = new JSONObject().put("type", "boolean");
    JSONObject type_binary = new JSONObject().put("type", "binary").put("doc_values", true);

    JSONObject properties = new JSONObject();
    properties.put("id" , type_keyword);
    properties.put("walletAddress" , type_keyword);
    properties.put("encodedString" , type_binary);
    properties.put("timestamp" , type_date);
    properties.put("active" , type_boolean);

    doc = new JSONObject();
    doc.put("properties", properties);

    JSONObject jsonIndex = new JSONObject();
    jsonIndex.put("doc", doc);

    return new JSONObject().put("mappings", jsonIndex );
  }

  /**
   * Creates the index mapping for the "notes" index.
   *
   * @return A JSONObject representing the mapping for the "notes" index.
   * @throws JSONException If there is an error creating the JSON object.
   */
  public static JSONObject notesIndexMapping() throws JSONException
  {
    JSONObject doc;

    JSONObject type_keyword = new JSONObject().put("type", "keyword");
    JSONObject type_date = new JSONObject().put("type", "date");
    JSONObject type_text = new JSONObject().put("type", "text");

    // This mapping has no "active" field. The mustNot filter in buildModelQuery therefore excludes
    // no note that lacks it, whatever isActive is.
    JSONObject properties = new JSONObject();
    properties.put("id" , type_keyword);
    properties.put("modelId" , type_keyword);
    properties.put("date" , type_date);
    properties.put("timestamp" , type_date);
    properties.put("noteText" , type_text);

    doc = new JSONObject();
    doc.put("properties", properties);

    JSONObject jsonIndex = new JSONObject();
    jsonIndex.put("doc", doc);

    return new JSONObject().put("mappings", jsonIndex );
  }

  /**
   * Checks if the specified index exists in Elasticsearch.
   *
   * @param index The name of the index.
   * @return true if the index exists, false otherwise.
   */
  public boolean indexExists(String index)
  {
    WebResource webResource = client
        .resource(UriBuilder.fromUri(url)
            .build());

    // The leading slash is needed because path() appends this segment to the base URL.
    index = "/" + index;
    ClientResponse response = webResource.path(index)
        .type("application/json")
        .accept("application/json")
        .get(ClientResponse.class);

    // Only 200 counts as existing. A 404, an auth failure or a server error all return false, so
    // the create methods then try to create the index.
    if (response.getStatus() == 200)
      return true;

    return false;
  }

  /**
   * Creates the index if it does not already exist.
   *
   * @param index The name of the index.
   * @return true if the index was created or already exists, false otherwise.
   * @throws JSONException If there is an error creating the index.
   */
  public boolean createComponentIndexIfDoesNotExist(String index) throws JSONException
  {
    // An existing index returns true without its mapping being compared to the one below.
    if(!indexExists(index))
    {
      return createIndex(index,componentsIndexMapping().toString());
    }
    return true;
  }

  /**
   * Creates the images index if it does not already exist.
   *
   * @param index The name of the index.
   * @return true if the index was created or already exists, false otherwise.
   * @throws JSONException If there is an error creating the index.
   */
  public boolean createImagesIndexIfDoesNotExist(String index) throws JSONException
  {
    if(!indexExists(index))
    {
      return createIndex(index,imagesIndexMapping().toString() );
    }
    return true;
  }

  /**
   * Creates the wallets index if it does not already exist.
   *
   * @param index The name of the index.
   * @return true if the index was created or already exists, false otherwise.
   * @throws JSONException If there is an error creating the index.
   */
  public boolean createWalletIndexIfDoesNotExist(String index) throws JSONException
  {
    if(!indexExists(index))
    {
      return createIndex(index,walletsIndexMapping().toString() );
    }
    return true;
  }

  /**
   * Creates the notes index if it does not already exist.
   *
   * @param index The name of the index.
   * @return true if the index was created or already exists, false otherwise.
   * @throws JSONException If there is an error creating the index.
   */
  public boolean createNotesIndexIfDoesNotExist(String index) throws JSONException
  {
    if(!indexExists(index))
    {
      return createIndex(index,notesIndexMapping().toString() );
    }
    return true;
  }

  /**
   * Creates a new index in Elasticsearch with the specified mapping.
   *
   * @param index The name of the index.
   * @param mapping The mapping for the index.
   * @return true if the index was successfully created, false otherwise.
   * @throws JSONException If there is an error creating the index.
   */
  public boolean createIndex(String index, String mapping) throws JSONException
  {
    // Returns false on any failure instead of throwing, so callers must check the result.
    System.out.println("ES creating index  "+index);

    WebResource webResource = client
        .resource(UriBuilder.fromUri(url + "/" + index)
            .build());

    ClientResponse response = webResource.type(MediaType.APPLICATION_JSON_TYPE)
        .accept(MediaType.APPLICATION_JSON_TYPE).
            put(ClientResponse.class, mapping);

    // Only 200 is treated as success.
    if (response.getStatus() != 200) {
      log.warning(response.toString());
      return false;
    }

    String jsonStr = response.getEntity(String.class);
    System.out.println(jsonStr);
    return true;
  }


  //PUT

  /**
   * Puts a document into the specified index in Elasticsearch.
   *
   * @param index The name of the index.
   * @param json The JSON document to be put.
   * @param modelType The type of the model.
   * @param id The UUID of the document.
   * @return A JSONObject representing the result of the put operation.
   * @throws JSONException If there is an error processing the JSON data.
   * @throws ElasticsearchPersistenceException If there is an error persisting the document.
   */
  public JSONObject putDocument(String index, JSONObject json, String modelType, UUID id) throws JSONException, ElasticsearchPersistenceException
  {
    // A null id throws NullPointerException here, before any request is sent.
    return putRecord(json.toString(), index, modelType, id.toString());
  }

  /**
   * Puts a document into the specified index in Elasticsearch.
   *
   * @param index The name of the index.
   * @param type The type of the model.
   * @param id The ID of the document.
   * @param json The JSON document to be put.
   * @return A JSONObject representing the result of the put operation.
   * @throws JSONException If there is an error processing the JSON data.
   * @throws ElasticsearchPersistenceException If there is an error persisting the document.
   */
  @Override
  public JSONObject putDocument(@Nonnull String index, String type, @Nonnull Object id, @Nonnull JSONObject json) throws JSONException, ElasticsearchPersistenceException
  {
    // Any id object is sent as its toString() form. A null type becomes the text "null" by string
    // concatenation, giving a document id such as "null-42".
    return putRecord(json.toString(), index, type, id.toString());
  }

  /**
   * Puts a record into the specified index in Elasticsearch.
   *
   * @param json The JSON string representing the record.
   * @param index The name of the index.
   * @param modelType The type of the model.
   * @param id The UUID of the record.
   * @return A JSONObject representing the result of the put operation.
   * @throws JSONException If there is an error processing the JSON data.
   * @throws ElasticsearchPersistenceException If there is an error persisting the record.
   */
  public JSONObject putRecord(String json, String index, String modelType, UUID id) throws JSONException, ElasticsearchPersistenceException
  {
    // id.toString() makes this call resolve to the String overload rather than to itself.
    return putRecord(json, index, modelType, id.toString());
  }

  /**
   * Puts a record into the specified index in Elasticsearch.
   *
   * @param json The JSON string representing the record.
   * @param index The name of the index.
   * @param modelType The type of the model.
   * @param id The ID of the record.
   * @return A JSONObject representing the result of the put operation.
   * @throws JSONException If there is an error processing the JSON data.
   * @throws ElasticsearchPersistenceException If there is an error persisting the record.
   */
  public JSONObject putRecord(String json, String index, String modelType, String id) throws JSONException, ElasticsearchPersistenceException
  {
    // Index "notes", modelType "note", id "42" gives url + "/notes/doc/note-42". PUT replaces the
    // whole document at that id, so writing the same modelType and id twice overwrites it.
    System.out.println("ES putting record "+json);
    // Document id is "<modelType>-<id>"
    WebResource webResource = client
        .resource(UriBuilder.fromUri(url + "/" + index + "/doc/" + modelType+"-"+id)
            .build());

    ClientResponse response = webResource.type(MediaType.APPLICATION_JSON_TYPE)
        .accept(MediaType.APPLICATION_JSON_TYPE).
            put(ClientResponse.class, json);

    // The body is read before the status check so that it can become the exception message on
    // failure.
    String jsonStr = response.getEntity(String.class);
    // Elasticsearch answers 201 when it creates the document and 200 when it replaces an existing
    // one.
    if (response.getStatus() == 200 || response.getStatus() == 201) {
      // A body that is not a JSON object throws JSONException even when the status was a success.
      return new JSONObject(jsonStr);
    } else {
      log.warning(response.toString());
      throw new ElasticsearchPersistenceException(jsonStr);
    }
  }

  //UPDATE
  /**
   * Updates a document in the specified index in Elasticsearch.
   *
   * @param index The name of the index.
   * @param json The JSON document to be updated.
   * @param modelType The type of the model.
   * @param id The UUID of the document.
   * @return A JSONObject representing the result of the update operation.
   * @throws JSONException If there is an error processing the JSON data.
   * @throws ElasticsearchPersistenceException If there is an error persisting the updated document.
   */
  public JSONObject updateDocument(String index, JSONObject json, String modelType, UUID id) throws JSONException, ElasticsearchPersistenceException
  {
    // This overload takes (index, json, ...), but the String overload it calls takes (json, index,
    // ...). Because all four of that overload's parameters are Strings, swapping the first two
    // still compiles.
    return updateDocument(json.toString(),index,modelType, id.toString());
  }

  /**
   * Updates a document in the specified index in Elasticsearch.
   *
   * @param index The name of the index.
   * @param type The type of the model.
   * @param id The ID of the document.
   * @param json The JSON document to be updated.
   * @return A JSONObject representing the result of the update operation.
   * @throws JSONException If there is an error processing the JSON data.
   * @throws ElasticsearchPersistenceException If there is an error persisting the updated document.
   */
  @Override
  public JSONObject updateDocument(@Nonnull String index, String type, @Nonnull Object id, @Nonnull JSONObject json) throws JSONException, ElasticsearchPersistenceException
  {
    return updateDocument(json.toString(), index, type, id.toString());
  }

  /**
   * Updates a document in the specified index in Elasticsearch.
   *
   * @param json The JSON string representing the updated document.
   * @param index The name of the index.
   * @param modelType The type of the model.
   * @param id The UUID of the document.
   * @return A JSONObject representing the result of the update operation.
   * @throws JSONException If there is an error processing the JSON data.
   * @throws ElasticsearchPersistenceException If there is an error persisting the updated document.
   */
  public JSONObject updateDocument(String json, String index, String modelType, UUID id) throws JSONException, ElasticsearchPersistenceException
  {
    // Passing id.toString() selects the all-String overload. Keep json first.
    return updateDocument(json ,index,modelType,id.toString());
  }

  /**
   * Updates a document in the specified index in Elasticsearch.
   *
   * @param json The JSON string representing the updated document.
   * @param index The name of the index.
   * @param modelType The type of the model.
   * @param id The ID of the document.
   * @return A JSONObject representing the result of the update operation.
   * @throws JSONException If there is an error processing the JSON data.
   * @throws ElasticsearchPersistenceException If there is an error persisting the updated document.
   */
  public JSONObject updateDocument(String json, String index, String modelType, String id) throws JSONException, ElasticsearchPersistenceException
  {
    // Wrap the fields as a partial document update
    json="{\"doc\":"+json+"}";
    // The body must be a JSON object. {"active":false} becomes {"doc":{"active":false}}, which
    // merges only the given fields and keeps the rest of the stored document. Updating a document
    // that does not exist yields a non-2xx status and an ElasticsearchPersistenceException.
    System.out.println("ES updating record "+json);
    // The same "<modelType>-<id>" id scheme as putRecord, so an update reaches the document that
    // putRecord wrote with the same modelType and id.
    WebResource webResource = client
        .resource(UriBuilder.fromUri(url + "/" + index + "/doc/" + modelType+"-"+id+"/_update")
            .build());

    ClientResponse response = webResource.type(MediaType.APPLICATION_JSON_TYPE)
        .accept(MediaType.APPLICATION_JSON_TYPE).
            post(ClientResponse.class, json);

    String jsonStr = response.getEntity(String.class);
    if (response.getStatus() == 200 || response.getStatus() == 201) {
      return new JSONObject(jsonStr);
    } else {
      log.warning(response.toString());
      throw new ElasticsearchPersistenceException(jsonStr);
    }
  }

  //SEARCH

  /**
   * Retrieves a list of images by model IDs.
   *
   * @param index The name of the index.
   * @param isActive Indicates if the images are active.
   * @param modelIds The model IDs to filter by.
   * @return A JSONArray containing the images.
   * @throws UnknownHostException If the host is unknown.
   * @throws JSONException If there is an error processing the JSON data.
   */
  @Override
  public JSONArray getImageListByModelId(@Nonnull String index, boolean isActive, Object... modelIds) throws UnknownHostException, JSONException {
    // "timestamp" is not returned, but the sort in search still works, since sorting reads the
    // index, not the source.
    String[] includeFields = {"id","modelId","encodedBitmap","active"};

    //Query builder
    QueryBuilder queryBuilder = buildImageQuery(isActive, modelIds);
    return search(index, includeFields, queryBuilder);
  }

  /**
   * Retrieves a list of notes by model IDs.
   *
   * @param index The name of the index.
   * @param isActive Indicates if the notes are active.
   * @param modelIds The model IDs to filter by.
   * @return A JSONArray containing the notes.
   * @throws UnknownHostException If the host is unknown.
   * @throws JSONException If there is an error processing the JSON data.
   */
  @Override
  public JSONArray getNotesListByModelId(@Nonnull String index, boolean isActive, Object... modelIds) throws UnknownHostException, JSONException {
    String[] includeFields = {"id","modelId","date","timestamp","noteText"};

    //Query builder
    QueryBuilder queryBuilder = buildModelQuery("noteText", isActive, modelIds);
    // Only notes that hold a "noteText" field are matched.
    return search(index, includeFields, queryBuilder);
  }

  /**
   * Searches an index, newest first, and returns the sources of the hits.
   *
   * @param index The name of the index.
   * @param includeFields The fields of each hit to return.
   * @param queryBuilder The query to run.
   * @return A JSONArray containing the sources of the hits.
   * @throws JSONException If there is an error processing the JSON data.
   */
  protected JSONArray search(String index, String[] includeFields, QueryBuilder queryBuilder) throws JSONException {
    // Drops "_type" from the returned sources.
    String[] excludeFields = {"_type"};

    SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
    searchSourceBuilder.query(QueryBuilders.matchAllQuery());
    searchSourceBuilder.fetchSource(includeFields, excludeFields);

    //update search
    searchSourceBuilder.query(queryBuilder);
    // At most 10 hits are returned. Further matches are dropped without notice.
    searchSourceBuilder.size(10);
    // Newest first. Documents without a timestamp sort last by default.
    searchSourceBuilder.sort("timestamp", SortOrder.DESC);
    String jsonQuery = searchSourceBuilder.toString();
    System.out.println(jsonQuery);

    WebResource webResource = client
        .resource(UriBuilder.fromUri(url)
            .build());
    index = "/" + index + "/_search";
    ClientResponse response = webResource.path(index)
        .type("application/json")
        .accept("application/json")
        .post(ClientResponse.class, jsonQuery.getBytes());
    System.out.println(response.toString());

    String jsonStr = response.getEntity(String.class);
    System.out.println(jsonStr);

    JSONArray ret = new JSONArray();
    JSONObject json = new JSONObject(jsonStr);
    // A failed search, such as one on a missing index, has no "hits" object, so this throws
    // JSONException instead of returning an empty array. A total of 0 returns an empty array.
    if (json.getJSONObject("hits").getInt("total") > 0)
    {
      JSONArray hits = json.getJSONObject("hits").getJSONArray("hits");
      for (int i = 0; i < hits.length(); i++)
      {
        // Only each hit's _source, cut down to includeFields, is kept. The hit's own _id and score
        // are not returned.
        JSONObject curJson = hits.getJSONObject(i).getJSONObject("_source");

        ret.put(curJson);

        System.out.println(curJson.toString());
      }
    }

    return ret;
  }

  /**
   * Retrieves the wallet by wallet address.
   *
   * @param index The name of the index.
   * @param isActive Indicates if the wallet is active.
   * @param walletAddress The wallet address.
   * @return A JSONArray containing the wallet.
   * @throws JSONException If there is an error processing the JSON data.
   */
  public JSONArray getWallet(String index, boolean isActive, String walletAddress) throws JSONException {
    // Repeats the request and parsing steps of search(), with the wallet query instead. Changes to
    // one may need to be made in the other.
    String[] excludeFields = {"_type"};
    String[] includeFields = {"id","walletAddress","encodedString","active"};

    SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
    searchSourceBuilder.query(QueryBuilders.matchAllQuery());
    searchSourceBuilder.fetchSource(includeFields, excludeFields);

    //Query builder
    QueryBuilder queryBuilder = buildWalletQuery(walletAddress, isActive);
    //update search
    searchSourceBuilder.query(queryBuilder);
    // At most the 10 newest matching wallets are returned.
    searchSourceBuilder.size(10);
    searchSourceBuilder.sort("timestamp", SortOrder.DESC);
    String jsonQuery = searchSourceBuilder.toString();
    System.out.println(jsonQuery);

    WebResource webResource = client
        .resource(UriBuilder.fromUri(url)
            .build());
    index = "/" + index + "/_search";
    ClientResponse response = webResource.path(index)
        .type("application/json")
        .accept("application/json")
        .post(ClientResponse.class, jsonQuery.getBytes());
    System.out.println(response.toString());

    String jsonStr = response.getEntity(String.class);
    System.out.println(jsonStr);

    JSONArray ret = new JSONArray();
    JSONObject json = new JSONObject(jsonStr);
    if (json.getJSONObject("hits").getInt("total") > 0)
    {
      JSONArray hits = json.getJSONObject("hits").getJSONArray("hits");
      for (int i = 0; i < hits.length(); i++)
      {
        JSONObject curJson = hits.getJSONObject(i).getJSONObject("_source");

        ret.put(curJson);

        System.out.println(curJson.toString());
      }
    }

    return ret;
  }

  /**
   * Extracts results from a ClientResponse.
   *
   * @param response The ClientResponse to extract results from.
   * @return A JSONArray containing the extracted results.
   * @throws JSONException If there is an error processing the JSON data.
   */
  @Deprecated
  public JSONArray extractResults(ClientResponse response) throws JSONException
  {
    // The entity stream can be read only once, so this cannot follow another getEntity call on the
    // same response.
    JSONObject json = response.getEntity(JSONObject.class);
    JSONArray ret = new JSONArray();
    if (json.getJSONObject("hits").getInt("total") > 0)
    {
      JSONArray hits = json.getJSONObject("hits").getJSONArray("hits");
      for (int i = 0; i < hits.length(); i++)
      {
        JSONObject curJson = hits.getJSONObject(i).getJSONObject("_source");

        ret.put(curJson);

        System.out.println(curJson.toString());
      }
    }

    return ret;
  }

  /**
   * Builds a query for image searches based on model IDs and active status.
   *
   * @param isActive Indicates if the images are active.
   * @param modelIds The model IDs to filter by.
   * @return A QueryBuilder for building the image query.
   */
  protected QueryBuilder buildImageQuery(boolean isActive, Object... modelIds)
  {
    // Only documents that hold an "encodedBitmap" field are matched.
    return buildModelQuery("encodedBitmap", isActive, modelIds);
  }

  /**
   * Builds a query for searches of documents that hold a field, based on model IDs and active status.
   *
   * @param field The field that the documents must hold.
   * @param isActive Indicates if the documents are active.
   * @param modelIds The model IDs to filter by.
   * @return A QueryBuilder for building the query.
   */
  protected QueryBuilder buildModelQuery(String field, boolean isActive, Object... modelIds)
  {
    BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();

    ExistsQueryBuilder builder = QueryBuilders.existsQuery(field);

    // Excludes documents whose "active" flag is the opposite of the requested one
    QueryBuilder activeTerm = QueryBuilders.termQuery("active", !isActive);
    // With isActive true this excludes documents with active:false and keeps those with
    // active:true or no "active" field. With isActive false it keeps active:false or missing.
    BoolQueryBuilder boolQuery = QueryBuilders.boolQuery().mustNot(activeTerm);
    // Only an explicit null skips the model filter. A varargs call with no ids passes an empty
    // array, and a terms query with no values matches no documents, so the result is empty.
    if (modelIds != null)
    {
      QueryBuilder modelsTerm = QueryBuilders.termsQuery("modelId", modelIds);
      boolQuery.must(modelsTerm);
    }
    // Both parts must hold: the field exists, and the active and model conditions pass.
    queryBuilder.must(builder).must(boolQuery);
        return queryBuilder;
  }

  /**
   * Builds a query for wallet searches based on wallet address and active status.
   *
   * @param walletAddress The wallet address to filter by.
   * @param isActive Indicates if the wallet is active.
   * @return A QueryBuilder for building the wallet query.
   */
  protected QueryBuilder buildWalletQuery(String walletAddress, boolean isActive)
  {
    BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();

    QueryBuilder addressTerm = QueryBuilders.termQuery("walletAddress", walletAddress);
    ExistsQueryBuilder builder = QueryBuilders.existsQuery("encodedString");

    // Excludes documents whose "active" flag is the opposite of the requested one
    QueryBuilder activeTerm = QueryBuilders.termQuery("active", !isActive);
    // "walletAddress" is a keyword field, so the address must match exactly, including case.
    BoolQueryBuilder boolQuery = QueryBuilders.boolQuery().mustNot(activeTerm).must(addressTerm);
    queryBuilder.must(builder).must(boolQuery);

    return queryBuilder;
  }

  /**
   * Processes an InputStream entity into a JsonObject.
   *
   * @param stream The InputStream to process.
   * @return The processed JsonObject.
   * @throws JsonIOException If there is an I/O error.
   * @throws JsonSyntaxException If there is a syntax error in the JSON data.
   * @throws UnsupportedEncodingException If the encoding is unsupported.
   */
  @Deprecated
  protected JsonObject processEntity(InputStream stream) throws JsonIOException, JsonSyntaxException, UnsupportedEncodingException
  {
    JsonParser jsonParser = new JsonParser();
    // The stream is always read as UTF-8. A top-level JSON array or primitive fails the cast with
    // ClassCastException.
    JsonObject jObj = (JsonObject )jsonParser.parse(new InputStreamReader(stream, "UTF-8"));

    return jObj;
  }
}

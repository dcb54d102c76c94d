/*
 * Base for MongoDB-backed document-store DAOs, adding a current database name, collection name and
 * update filter to the connector. connectDatabase and setCollectionName must be called before the
 * data methods, and updateDocument also needs setUpdateQuery. Every data method works on
 * collectionName and converts results back to org.json through DocumentJSONCodec. Subclasses
 * supply the image and notes queries and updates.
 */
package com.dravidex.client.mongodb;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClientOptions;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.Updates;
import com.dravidex.client.DocumentStoreDAO;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Map;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MongoDbDAOImpl extends MongoDBConnector implements DocumentStoreDAO{
	
	protected String databaseName;
	protected String collectionName;
	/**
	 * Filter used by updateDocument; it persists between calls, so it must be reset before each
	 * update that targets a different document.
	 */
	protected Bson updateQuery;
	
	/**
	 * Default Constructor
	 */
	protected MongoDbDAOImpl() {
	}
	
	
	/**
	 * Constructor with input parameters
	 */
	protected MongoDbDAOImpl(MongoClientOptions opts) {
		super(opts);
	}
	
	
	public void connectDatabase(String database)
	{
		super.connect(database);
		// Set only after connect returns, so a connect that throws leaves the previous name in
		// place.
		this.databaseName = database;
	}

	public String getDatabaseName()
	{
		return databaseName;
	}
	
	public String getCollectionName()
	{
		return this.collectionName;
	}
	
	public void setCollectionName(String collection)
	{
		this.collectionName = collection;
	}
    
    @Override
    @Deprecated
	public JSONArray getWallet(String userId,boolean active,String id) throws JSONException{
    	
    	MongoCollection<Document> collection= findCollection(collectionName);
    	
    	// Matches the customer's "wallets" record whose walletData.id or walletData.id2 equals id.
    	Bson query = Filters.and(Filters.eq("Customer",userId),Filters.eq("type","wallets"),
    			Filters.or(Filters.eq("walletData.id",id),Filters.eq("walletData.id2",id)));
			
			
		// The projection keeps only walletData and drops _id, so each result has the shape
		// {"walletData": ...}.
		Iterable<Document> res = collection.find(query).projection(Projections.fields(
				Projections.include("walletData"),Projections.excludeId()));
		
		JSONArray ret = DocumentJSONCodec.decode(res);

		return ret;
	}
	
	@Override
	public abstract JSONArray getImageListByModelId(String userId, boolean active, Object... modelIds) throws UnknownHostException, JSONException;
	
	@Override
	public abstract JSONArray getNotesListByModelId(String userId, boolean active, Object... modelIds) throws UnknownHostException, JSONException;
	
	@Override
	@Deprecated
	public JSONObject putDocument(String userId,String type,Object id,
			JSONObject jsondata) throws JSONException, IOException {
		
		MongoCollection<Document> collection = findCollection(collectionName);

		Bson query =Filters.and(new BasicDBObject("Customer", userId),Filters.eq("type",type));
		
		Document doc = new Document("type",type);
		
		@SuppressWarnings({ "unchecked", "rawtypes" })
		Map<String,Object> data = DocumentJSONCodec.GSON.fromJson(jsondata.toString(),Map.class);
		
		// jsondata's fields are added after "type", so a "type" key inside jsondata overrides the
		// argument.
		doc.putAll(data);

		FindIterable<Document> res = collection.find(query);
		
		Document userData = null;
		
		// For an existing record, its fields are $set and findOneAndUpdate returns the record as
		// it was before the update, which is the driver's default. Otherwise a new record carrying
		// Customer is inserted and returned.
		if(res.iterator().hasNext()) {
			userData = collection.findOneAndUpdate(query, new Document("$set", doc));
		}
		else
		{
			userData = new Document("Customer",userId);
			userData.putAll(doc);
			insertData(collectionName, userData);
		}

		return DocumentJSONCodec.decode(userData);
	}
	
	
	@Override
	public JSONObject updateDocument(String userId,String updateField,Object modelId,
			JSONObject jsondata) throws JSONException, IOException {
		
		MongoCollection<Document> collection = findCollection(collectionName);
		
		Document doc = DocumentJSONCodec.encode(jsondata);
		
		// The filter comes only from updateQuery. addToSet appends doc to the updateField array
		// only when no equal element is already there. The pre-update document is returned, or
		// null when nothing matched.
		Document result = collection.findOneAndUpdate(updateQuery, Updates.addToSet(updateField,doc));

		return DocumentJSONCodec.decode(result);
	}
	
	public void setUpdateQuery(Bson query)
	{
		updateQuery = query;
	}
	
	public abstract JSONObject updateImages(String userId,String updateField,String modelId,
			JSONObject jsondata) throws JSONException, IOException;
	
	public abstract JSONObject updateNotes(String userId,String updateField,String modelId,
			JSONObject jsondata) throws JSONException, IOException;


	

}

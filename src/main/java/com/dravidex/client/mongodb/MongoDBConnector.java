/*
 * Holds one MongoDB client and a current database, built from server addresses, credentials and
 * client options gathered beforehand. instance() returns a shared connector, and addServerAddress
 * and addCredential fill its lists. connect creates the client from those lists and selects a
 * database. Each data method then resolves a collection by name and runs one driver operation on
 * it. connect must run before any data method, because they all go through database, which stays
 * null until then.
 */
package com.dravidex.client.mongodb;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

public class MongoDBConnector {
	
	private MongoClient mongoClient;
	private MongoDatabase database;
	/**
	 * Read only when connect creates the client, so entries added afterwards take effect only if a
	 * new client is built.
	 */
	private List<ServerAddress> serverAddresses = new ArrayList<>();
	private List<MongoCredential>  credentials = new ArrayList<>();
	private MongoClientOptions options ;
	
	/**
	 * Default constructor with preset client options
	 */
	protected MongoDBConnector() {
		// Connect and socket timeouts are in milliseconds, so 360000 is six minutes; the pool
		// allows at most 10 connections per host.
		options = MongoClientOptions.builder().connectTimeout(360000).socketTimeout(360000)
	      .socketKeepAlive(true).connectionsPerHost(10).build();
	}
	
	/**
	 * Constructor with input parameter
	 */
	protected MongoDBConnector(MongoClientOptions _options) {
		options = _options;
	}
	
	/**
	 * Shared by both instance methods and visible to subclasses; created lazily on the first
	 * request.
	 */
	protected static MongoDBConnector dao = null;
	
	public static MongoDBConnector instance()
	{
		if(dao == null)
			dao = new MongoDBConnector();
		return dao;
	}
	
	public static MongoDBConnector instance(List<ServerAddress> addresses, List<MongoCredential> credentials)
	{
		if(dao == null)
			dao = new MongoDBConnector();
		
		// Replaces the lists on the shared connector; later addServerAddress or addCredential
		// calls add to the lists given here, so those lists must be mutable.
		dao.credentials = credentials;
		dao.serverAddresses = addresses;

		return dao;
	}
	
	public ServerAddress addServerAddress(String hostAndPort)
	{
        
        ServerAddress newAddress = new ServerAddress(hostAndPort);
        serverAddresses.add(newAddress);
        return newAddress;
	}
	
	public ServerAddress addServerAddress(String host,int port)
	{
        
        ServerAddress newAddress = new ServerAddress(host,port);
        serverAddresses.add(newAddress);
        return newAddress;
	}
	
	
	public MongoCredential addCredential(String databaseName,String userName,char[] password)
	{
        
        // databaseName is the database where the user is defined, which need not be the one
        // connect opens.
        MongoCredential newCredential = MongoCredential.createScramSha1Credential(userName,
        		databaseName, password);
        credentials.add(newCredential);
        return newCredential;
	}

    public boolean connect(String databaseName)
    {
        // A live client is reused, so a second connect with another name only switches the
        // database.
        if(mongoClient == null || mongoClient.getConnectPoint() == null)
            mongoClient = new MongoClient(serverAddresses, credentials, options);
        
        database = mongoClient.getDatabase(databaseName);

        return true;
    }
    
    public boolean isConnected()
    {
        // False before the first connect, because database is still null.
        return database != null && mongoClient.getConnectPoint() != null;
    }
    
    public MongoCollection<Document> findCollection(String collectionName)
    {
    	MongoCollection<Document> collection = database.getCollection(collectionName);
        if(collection == null)
        {
            database.createCollection(collectionName);
            collection = database.getCollection(collectionName);
        }
        
        return collection;
    }
    
    public void insertData(String collectionName,Document document)
    {
    	MongoCollection<Document> collection = findCollection(collectionName);
    	collection.insertOne(document);
    }
    
    public void insertData(String collectionName,List<Document> documents)
    {
    	MongoCollection<Document> collection = findCollection(collectionName);
    	collection.insertMany(documents);
    }
    
    public void updateData(String collectionName,Document query,Bson newData)
    {
    	MongoCollection<Document> collection = findCollection(collectionName);
    	// Only the first document matching query is updated.
    	collection.updateOne(query,newData);
    }
    
    public FindIterable<Document> readData(String collectionName, BasicDBObject searchQuery)
    {
    	MongoCollection<Document> collection = findCollection(collectionName);
    	
        // The returned FindIterable is lazy: the query is sent only when the caller iterates it.
        FindIterable<Document> cursor = collection.find(searchQuery);
        
        return cursor;
    }

    public void deleteData(String collectionName, BasicDBObject searchQuery)
    {
        
    	MongoCollection<Document> collection = findCollection(collectionName);
        
        // Removes at most one matching document.
        collection.deleteOne(searchQuery);
    }
    
    public void dropCollection(String collectionName)
    {
        MongoCollection<Document> collection = findCollection(collectionName);
        if(collection != null)
        {
            collection.drop();
        }
    }
}

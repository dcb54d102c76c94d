/*
 * Converts between org.json values and MongoDB BSON Documents. encode parses JSON text with the
 * shared GSON into plain maps, lists and numbers, then copies the top-level entries into a
 * Document. decode goes the other way, through the driver's Document.toJson, or through Gson
 * reflection for an UpdateResult.
 */
package com.dravidex.client.mongodb;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mongodb.client.result.UpdateResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentJSONCodec {
	
	/** Reads a JSON number as an Integer where it is whole and fits one, else as a Double. */
	protected static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(in ->
	{
		// "42" becomes Integer 42, while "42.0" and "3000000000" (beyond Integer range) fail
		// Integer.valueOf and become Double.
		String number = in.nextString();
		try {
			return Integer.valueOf(number);
		} catch (NumberFormatException e) {
			return Double.valueOf(number);
		}
	}).create();
	
	public static List<Document> encode(JSONArray jsondata) throws JSONException
	{
		List<Document> ret = new ArrayList<Document>();
		
		// A null array yields an empty list, not null; an element that is not a JSON object makes
		// getJSONObject throw.
		if(jsondata != null)
		{
			for(int i=0;i<jsondata.length();i++)
			{
				ret.add(encode(jsondata.getJSONObject(i)));
			}
		}
		
		return ret;
	}
	
	public static Document encode(JSONObject jsondata)
	{
		if(jsondata == null)
			return null;
		
		Document doc = new Document();
		
		@SuppressWarnings("unchecked")
		Map<String,Object> data = GSON.fromJson(jsondata.toString(),Map.class);
	    Iterator<Map.Entry<String, Object>> entrySet = data.entrySet().iterator();
	    while(entrySet.hasNext()){
	    	Map.Entry<String, Object> entry = entrySet.next();
	    	doc.putIfAbsent(entry.getKey(), entry.getValue());
	    }
	    return doc;
	}
	
	public static JSONArray decode(Iterable<Document> res)
	{
		JSONArray ret = new JSONArray();
		
		res.forEach((Document doc) -> 
		{
			// A document that fails to convert is printed and skipped, so the result can hold
			// fewer entries than res.
			try {
				ret.put(decode(doc));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		});
		
		return ret;
	}
	
	public static JSONObject decode(Document doc) throws JSONException
	{
		return doc == null ? null : new JSONObject(doc.toJson());
	}
	
	public static JSONObject decode(UpdateResult res) throws JSONException
	{
		return res == null ? null : new JSONObject(new Gson().toJson(res));
	}

}

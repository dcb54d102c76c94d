/*
 * Answers whether a value occurs anywhere inside nested JSON arrays, lists and maps. Each
 * searchValue overload walks a container's elements or map values and hands each one to
 * searchObjectValue. That method tests equality and recurses into any nested container, stopping
 * at the first match. Map keys are never compared.
 */
package com.dravidex.client.mongodb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentJSONUtil extends DocumentJSONCodec {
	
public static boolean searchValue(JSONArray arr,Object obj ) throws JSONException
    {
    	for(int i=0;i<arr.length();i++)
    	{
    		// Each element is turned into JSON text and reparsed by GSON, so a JSONObject element
    		// becomes a Map and a number becomes an Integer or a Double before it is searched.
    		Object data = GSON.fromJson(JSONObject.valueToString(arr.get(i))
    				,Object.class);

    		if(searchObjectValue(data, obj))
    			return true;
    	}
    	
    	return false;
    }
    
	@SuppressWarnings("unchecked")
	public static boolean searchValue(ArrayList<Object> listData, Object obj) throws JSONException
    {
       Iterator<Object> iter = listData.iterator();
       
       while (iter.hasNext())
       {
          Object dataobj = iter.next(); 
    	  if(searchObjectValue(dataobj, obj))
      	      return true;
    	   
          }
       
       return false;
       
    }

	@SuppressWarnings("unchecked")
	public static boolean searchValue(Map<String,Object> mapData, Object obj) throws JSONException
    { 
       Iterator<Map.Entry<String, Object>> entrySet = mapData.entrySet().iterator();
       
       while (entrySet.hasNext())
       {
         Map.Entry<String, Object> entry = entrySet.next();
         Object value = entry.getValue();
    	 if(searchObjectValue(value, obj))
    	      return true;

       }
       
       return false;
       
    }
    
    @SuppressWarnings("unchecked")
	public static boolean searchObjectValue(Object value, Object obj) throws JSONException
    {
    	 // Objects.equals compares type as well as value: searching for Long 5 does not match
    	 // Integer 5, and Integer 5 does not match Double 5.0.
    	 if(Objects.equals(value, obj))
    	 return true;
    	
    	 // Only JSONArray, ArrayList and Map are descended; any other value, such as a JSONObject,
    	 // counts only by direct equality.
    	 if(value instanceof JSONArray) {
    		 if(searchValue((JSONArray)value, obj))
    			 return true;
    	 }
    	 else if(value instanceof ArrayList<?>)
    	 {
    		 if(searchValue((ArrayList<Object>)value, obj))
    			 return true;
    	 }
    	 else if(value instanceof Map<?,?>)
    	 {
    		 if(searchValue((Map<String, Object>) value, obj))
    			 return true;
    	 }
    	return false;
    }

}

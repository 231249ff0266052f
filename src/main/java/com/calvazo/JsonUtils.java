/*
 * Converts JSON text into string maps. toMap turns each top-level value of one object into its
 * string form and returns null for text that is not a JSON object. toList applies toMap to each
 * element of an array.
 */
package com.calvazo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {

	
	public static HashMap<String, String> toMap(String objectString)
	{
		try
		{
			JSONObject obj = new JSONObject(objectString);
			Iterator<?> it = obj.keys();
			HashMap<String,String> map = new HashMap<String,String>();
			while (it.hasNext()) {
				String key = (String) it.next();
				// Nested values become their JSON text, e.g. {"a":{"b":1}} maps a to {"b":1}.
				String value = obj.get(key).toString();
				map.put(key, value);
			}
			return map;
		}
		catch(JSONException e)
		{
			return null;
		}		
	}

	
	public static ArrayList<HashMap<String,String>> toList(String arrayString)
	{
		JSONArray jsonArray;
		ArrayList<HashMap<String,String>> hashMapArray;
		try
		{
			jsonArray = new JSONArray(arrayString);
			hashMapArray = new ArrayList<HashMap<String,String>>();
		}
		catch(Exception e)
		{
			// Unparsable input returns null, not an empty list.
			return null;
		}
		try
		{
			// A non-object element throws at getJSONObject and ends the loop, e.g.
			// [{"a":1},5,{"b":2}] yields only one map.
			for(int i= 0; i< jsonArray.length(); i++)
			{
				hashMapArray.add(toMap(jsonArray.getJSONObject(i).toString()));
			}
		}
		catch(Exception e)
		{
			// keep the entries parsed so far
		}
		return hashMapArray;
	}
}

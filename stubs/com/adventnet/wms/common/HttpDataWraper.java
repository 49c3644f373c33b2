/*
 * Replacement of the WMS client library's HttpDataWraper, with only the member the agent calls.
 * The library can't be had; this hands the parsing on to org.json.
 */
package com.adventnet.wms.common;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HttpDataWraper
{
	/** JSON text as objects: an object a Hashtable, an array an ArrayList, any other value a String. */
	public static Object getObject(String data)
	{
		return convert(new JSONTokener(data).nextValue());
	}

	private static Object convert(Object value)
	{
		if(value instanceof JSONObject)
		{
			JSONObject json = (JSONObject) value;
			Hashtable<String, Object> table = new Hashtable<String, Object>();
			for(String key : json.keySet())
			{
				table.put(key, convert(json.get(key)));
			}
			return table;
		}
		if(value instanceof JSONArray)
		{
			ArrayList<Object> list = new ArrayList<Object>();
			for(Object item : (JSONArray) value)
			{
				list.add(convert(item));
			}
			return list;
		}
		return String.valueOf(value);
	}
}

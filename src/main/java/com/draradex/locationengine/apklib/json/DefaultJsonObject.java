/*
 * Adapts an org.json object to the engine's JsonObject interface, reading numbers and nested
 * arrays by key. A null wrapped object or a JSONException (a missing key or a value of the wrong
 * type) yields 0 or null after the error is printed and logged. DefaultJsonArray and this class
 * wrap each other's results, so a parsed tree is walked one wrapper per step.
 */
package com.draradex.locationengine.apklib.json;

import static com.draradex.locationengine.lib.util.ErrorLogger.logError;

import com.draradex.locationengine.lib.json.JsonArray;
import com.draradex.locationengine.lib.json.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public final class DefaultJsonObject implements JsonObject
{
	JSONObject jsonObject;

	public DefaultJsonObject(JSONObject jsonObject)
	{
		this.jsonObject = jsonObject;
	}

	/*
	 * (non-Javadoc)
	 * @see com.draradex.locationengine.lib.json.JsonObject#getDouble(java.lang.String)
	 */
	@Override
	public double getDouble(String name)
	{
		if (jsonObject != null)
		{
			try
			{
				return jsonObject.getDouble(name);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				logError("DefaultJsonObject", e);
			}
		}
		
		return 0;
	}

	
	/* (non-Javadoc)
	 * @see com.draradex.locationengine.lib.json.JsonObject#getInt(java.lang.String)
	 */
	@Override
	public int getInt(String name)
	{
		if (jsonObject != null)
		{
			try
			{
				return jsonObject.getInt(name);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				logError("DefaultJsonObject", e);
			}
		}
		
		return 0;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.draradex.locationengine.lib.json.JsonObject#getArray(java.lang.String)
	 */
	@Override
	public JsonArray getArray(String name)
	{
		if (jsonObject != null)
		{
			try
			{
				// A key holding anything other than an array lands in the catch and gives null, so
				// callers must check the result before calling size or getObject on it.
				return new DefaultJsonArray(jsonObject.getJSONArray(name));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				logError("DefaultJsonObject", e);
			}
		}
		
		return null;
	}
}

/*
 * Adapts an org.json array to the engine's JsonArray interface, reading numbers and nested objects
 * by index. Every read turns a null wrapped array or a JSONException into a default (0 for
 * numbers, null for objects) after printing and logging the error. As a result, callers cannot
 * tell a stored 0 from a failed read.
 */
package com.draradex.locationengine.apklib.json;

import static com.draradex.locationengine.lib.util.ErrorLogger.logError;

import com.draradex.locationengine.lib.json.JsonArray;
import com.draradex.locationengine.lib.json.JsonObject;

import org.json.JSONArray;
import org.json.JSONException;

public final class DefaultJsonArray implements JsonArray
{
	/**
	 * May be null; each method checks it before touching it.
	 */
	JSONArray jsonArray;

	public DefaultJsonArray(JSONArray arguments)
	{
		this.jsonArray = arguments;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.draradex.locationengine.lib.json.JsonArray#getDouble(int)
	 */
	@Override
	public double getDouble(int index)
	{
		if (jsonArray != null)
		{
			try
			{
				return jsonArray.getDouble(index);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				logError("DefaultJsonArray", e);
			}
		}
		
		// Reached for a null array, or for an index that is out of range or does not hold a
		// number.
		return 0;
	}


	/*
	 * (non-Javadoc)
	 * @see com.draradex.locationengine.lib.json.JsonArray#size()
	 */
	@Override
	public int size()
	{
		if (jsonArray != null)
		{
			return jsonArray.length();
		}
		
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * @see com.draradex.locationengine.lib.json.JsonArray#getInt(int)
	 */
	@Override
	public int getInt(int index)
	{
		if (jsonArray != null)
		{
			try
			{
				return jsonArray.getInt(index);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				logError("DefaultJsonArray", e);
			}
		}

		return 0;
	}


	/*
	 * (non-Javadoc)
	 * @see com.draradex.locationengine.lib.json.JsonArray#getObject(int)
	 */
	@Override
	public JsonObject getObject(int index)
	{
		if (jsonArray != null)
		{
			try
			{
				// Each call wraps the element in a new DefaultJsonObject; wrappers are not cached,
				// so two calls with one index give two distinct objects.
				return new DefaultJsonObject(jsonArray.getJSONObject(index));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				logError("DefaultJsonArray", e);
			}
		}

		return null;
	}
}

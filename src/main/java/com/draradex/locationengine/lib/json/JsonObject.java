/*
 * Typed lookup, by key, of values and nested arrays in a parsed JSON object.
 */
package com.draradex.locationengine.lib.json;

public interface JsonObject
{
	public double getDouble(String key);

	public int getInt(String key);

	public JsonArray getArray(String key);
}

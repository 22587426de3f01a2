/*
 * Read-only, typed, indexed access to the elements of a parsed JSON array.
 */
package com.draradex.locationengine.lib.json;

public interface JsonArray
{
	public int size();

	public JsonObject getObject(int index);

	public double getDouble(int index);

	public int getInt(int index);
}

/*
 * Copies a JsonArray element by element into a primitive int or double array, making one getter
 * call per index.
 */
package com.draradex.locationengine.lib.json;

public final class JsonArrayConverter
{
	public static int[] toIntArray(JsonArray array)
	{
		// A null array yields a zero-length result instead of an exception.
		int length = array != null ? array.size() : 0;
		int[] result = new int[length];

		for (int i = 0; i < length; i++)
			result[i] = array.getInt(i);

		return result;
	}

	public static double[] toDoubleArray(JsonArray array)
	{
		int length = array != null ? array.size() : 0;
		double[] result = new double[length];

		for (int i = 0; i < length; i++)
			result[i] = array.getDouble(i);

		return result;
	}
}

/*
 * Serializes geofence keys as bracketed, quoted id|owner pairs joined by commas, the form that
 * PairListParser reads back.
 */
package com.draradex.locationengine.lib.util;

import java.util.List;

import com.draradex.locationengine.lib.models.data.GeofenceKey;

public final class PairListFormatter {

	/**
	 * A null or empty list gives null, not an empty string.
	 */
	public static String serialize(List<GeofenceKey> values) {
		String result = null;

		int count = 0;

		if (values != null) {
			count = values.size();
		}

		if (count > 0) {
			StringBuilder sb = new StringBuilder();

			for (int i = 0; i < count; i++) {
				GeofenceKey fk = values.get(i);

				if (i > 0) {
					sb.append(",");
				}

				// A key with id a and owner b is written as ["a"|"b"].
				sb.append("[\"").append(fk.geofenceId).append("\"|\"").append(fk.owner).append("\"]");
			}

			result = sb.toString();
		}

		return result;
	}
}

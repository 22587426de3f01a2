/*
 * Parses the ["id"|"owner"],... text written by PairListFormatter back into GeofenceKey objects.
 * It relies on the fixed positions of the brackets and quotes.
 */
package com.draradex.locationengine.lib.util;

import java.util.ArrayList;
import java.util.List;

import com.draradex.locationengine.lib.models.data.GeofenceKey;

public final class PairListParser {
	/**
	 * Null input returns null. Segments without a '|' are skipped, so an empty string gives an
	 * empty list.
	 */
	public static List<GeofenceKey> parsePairs(String value) {
		String[] s1 = null;
		List<GeofenceKey> result = null;

		if (value != null) {
			s1= value.split("]");
		}

		int len = 0;

		if (s1 != null) {
			len = s1.length;
		}

		if (len > 0) {
			result = new ArrayList<GeofenceKey>(len);

			for (int i = 0; i < len; i++) {
				String s2 = s1[i];

				int idx = s2.indexOf("|");

				if (idx != -1) {
					// Splitting ["a"|"b"],["c"|"d"] on ']' gives ["a"|"b" and ,["c"|"d". The
					// second segment has a leading comma, so it needs one extra character skipped.
					int preSize = (s2.startsWith(",") ? 3 : 2);

					// For ,["c"|"d" the '|' is at 5, so the key is substring(3, 4) = c and the
					// owner is substring(7, 8) = d.
					String key = s2.substring(preSize, idx - 1);

					String owner = s2.substring(idx + 2, s2.length() - 1);

					GeofenceKey fk = new GeofenceKey(key, owner);

					result.add(fk);
				}
			}
		}

		return result;
	}
}

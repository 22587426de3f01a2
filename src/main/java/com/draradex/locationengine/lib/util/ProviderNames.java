/*
 * Maps the location provider names network, gps and passive to the codes 0, 1 and 2 and back.
 */
package com.draradex.locationengine.lib.util;

public final class ProviderNames {

	/**
	 * Unknown names and null give -1.
	 */
	public static int providerCode(String value) {
		int result = -1;

		if ("network".equals(value)) {
			result = 0;
		}
		else if ("gps".equals(value)) {
			result = 1;
		}
		else if ("passive".equals(value)) {
			result = 2;
		}

		return result;
	}

	/**
	 * Unknown codes come back as their decimal text, so providerName(providerCode("x")) is "-1",
	 * not the original name.
	 */
	public static String providerName(int value) {
		String result = null;

		switch (value) {
		case 0:
			result = "network";
			break;

		case 1:
			result = "gps";
			break;

		case 2:
			result = "passive";
			break;

		default:
			result = Integer.toString(value);
			break;
		}

		return result;
	}
}

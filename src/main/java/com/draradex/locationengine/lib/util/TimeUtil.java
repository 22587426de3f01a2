/*
 * When SimulationConfig.mockEnabled is set, currentTime scales the wall clock up by
 * SimulationConfig.minAccuracy and convertTime divides by the same factor. With a factor of 10, a
 * clock of 1000 gives 10000, and converting that gives 1000 again.
 */
package com.draradex.locationengine.lib.util;

import com.draradex.locationengine.lib.core.SimulationConfig;

public final class TimeUtil {
	public static long currentTime() {
		long _v = System.currentTimeMillis();

		if (SimulationConfig.mockEnabled) {
			_v *= SimulationConfig.minAccuracy;
		}

		return _v;
	}

	public static long convertTime(long value) {
		long _v = value;

		if (SimulationConfig.mockEnabled) {
			// Long division truncates, so values that are not multiples of the factor lose their
			// remainder.
			_v /= SimulationConfig.minAccuracy;
		}

		return _v;
	}
}

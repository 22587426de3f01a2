/*
 * Writes a throwable's stack trace into a string and fetches the java.util.logging logger with the
 * given name.
 */
package com.draradex.locationengine.lib.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Logger;

public final class ErrorLogger {
	public static void logError(String loggerName, Throwable t) {
		StringWriter sw = new StringWriter();

		t.printStackTrace(new PrintWriter(sw));

		Logger.getLogger(loggerName);
	}
}

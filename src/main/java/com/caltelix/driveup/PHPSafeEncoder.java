package com.caltelix.driveup;

import java.net.URLEncoder;

/**
 * Encodes a value for a form post (UTF-8), so the PHP side reads it back unchanged.
 */
public class PHPSafeEncoder
{
	public static String encode(String s)
	{
		try
		{
			return URLEncoder.encode(s, "UTF-8");
		}
		catch (Exception e)
		{
			ExceptionTracker.log(e);
			return "";
		}
	}
}

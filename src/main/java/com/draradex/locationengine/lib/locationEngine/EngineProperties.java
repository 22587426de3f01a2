/*
 * String key-value settings backed by a java.util.Properties. Once release drops the store,
 * getProperty returns null and setProperty does nothing.
 */
package com.draradex.locationengine.lib.locationEngine;

import com.draradex.locationengine.lib.core.Releasable;

import java.util.Properties;

public class EngineProperties implements Releasable
{
	public String getProperty(String key)
	{
		Properties properties = this.properties;
		String value = (properties != null) ? properties.getProperty(key) : null;
		return value;
	}

	@Override
	public void release()
	{
		properties = null;
	}

	public void setProperty(String key, String value)
	{
		// Properties.put throws NullPointerException for a null key or value.
		Properties properties = this.properties;
		if (properties != null)
			properties.put(key, value);
	}

	Properties properties = new Properties();
}

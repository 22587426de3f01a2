/*
 * Implements EngineProperties on top of Android SharedPreferences; LocationEngineService creates
 * one in onStartCommand and releases it in onDestroy.
 */
package com.draradex.locationengine.apklib.locationEngine;

import android.content.Context;
import android.content.SharedPreferences;

import com.draradex.locationengine.lib.locationEngine.EngineProperties;

/**
 * Stores engine properties as strings in the app-private "Draradex" preferences file. After
 * release, reads return null and writes are ignored.
 */
public final class SharedPreferencesStore extends EngineProperties
{
	/**
	 * Set to null by release, and both accessors check it before use.
	 */
	SharedPreferences preferences;

	public SharedPreferencesStore(Context context)
	{
		String name = "Draradex";

		preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	@Override
	public String getProperty(String key)
	{
	    // Reading the field once into a local means a release between the null check and the call
	    // cannot cause a NullPointerException. A key that was never set yields null.
	    SharedPreferences preferences = this.preferences;
	    return preferences != null ? preferences.getString(key, null) : null;
	}
	  
	@Override
	public void release()
	{
		super.release();
		this.preferences = null;
	}
	
	@Override
	public void setProperty(String key, String value)
	{
	    SharedPreferences preferences = this.preferences;
	    if (preferences != null)
	    {
	    	SharedPreferences.Editor editor = preferences.edit();
	    	editor.putString(key, value);
	    	// commit writes synchronously on the calling thread, so each setProperty blocks until
	    	// the value is stored.
	    	editor.commit();
	    }
	}
}

/*
 * Counts exceptions under a key built from the exception's text and its first stack frame in this
 * app's package. With a context from init, counts persist in the "exceptions" SharedPreferences.
 * Without one, or when that write fails, they go to a static map, which the next successful
 * persistent log merges in and drops. getExceptionReport lists both stores and clear empties both.
 * All methods synchronize on the class.
 */
package com.caltelix.driveup;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class ExceptionTracker 
{
	static Context context = null;
	static Map<String,Integer> exceptions = null;
	
	public static void debug(String line)
	{
		Log.d("ExceptionTracker",line);
	}
	
	public static void init(Context c)
	{
		try
		{
			context = c;
		}
		catch (Exception e)
		{
			ExceptionTracker.log(e);
		}
	}
	
	public synchronized static void log(Exception e)
	{
		try
		{
			StackTraceElement[] elements = e.getStackTrace();
			// An empty stack trace makes this index throw; that is caught at the bottom and only
			// logged.
			StackTraceElement el = elements[0];
			// Prefer the first frame that belongs to this app
			for (StackTraceElement element : elements) 
		    { 
		      if (element.getClassName().contains("com.caltelix.driveup"))
		      {
		    	  el = element;
		    	  break;
		      }
		    }
			
			// For example "java.lang.NullPointerException:com.caltelix.driveup.DataStore:420".
			String key = e.toString()+":"+el.getClassName()+":"+el.getLineNumber();
			debug("Exception: " + key);
			debug(Log.getStackTraceString(e));
			
			if (context != null)
			{
				try
				{
					SharedPreferences prefs = context.getSharedPreferences("exceptions",Context.MODE_PRIVATE);
			        int count = prefs.getInt(key, 0);
			        count = count + 1;
			        SharedPreferences.Editor editor = prefs.edit();
			        editor.putInt(key,count);
			        
			        if (exceptions != null)
					{
						// Memory counts are added to any stored count for the same key. The map is
						// then dropped.
						for (Map.Entry<String, Integer> entry : exceptions.entrySet()) 
			            {	
			        		// The current key already holds the new stored count. For example, if
			        		// memory has K=2 and prefs had K=3, count becomes 4 and 4+2=6 is
			        		// written; another key J with memory 1 and stored 1 becomes 2.
			        		int base = entry.getKey().equals(key) ? count : prefs.getInt(entry.getKey(), 0);
			        		editor.putInt(entry.getKey(), base + entry.getValue());
			            }			
		            	exceptions = null;
					}
			        
			        editor.commit();
			        return;
				}
				catch (Exception ex)
				{
					GeneralInfo.log("exception in exception handlert rying to add exception to shared preferences" + Log.getStackTraceString(ex ));
				}
			}
			
			GeneralInfo.log("adding excpetion to memory");
			if (exceptions == null)
				exceptions = new HashMap<String,Integer>();
			Object o = exceptions.get(key);
			int ex = 0;
			if (o != null)
			{
				ex = (Integer)o;
			}
			else
			{
				debug("o is null");
			}
			ex++;
			exceptions.put(key, ex);
		}
		catch (Exception ex)
		{
			debug("exception trying to log exception: " + Log.getStackTraceString(ex));
		}
     }
	 
	public synchronized static String getExceptionReport()
	{
		String report = "";
		try
		{
			if (exceptions != null)
			{
	            for (Map.Entry<String, Integer> entry : exceptions.entrySet()) 
	            {
	              // Memory entries use "key:count" and stored entries use "key: count"; a key in
	              // both stores appears twice.
	              report = report + entry.getKey() + ":" + entry.getValue() + "\r\n";
	            }
			}
			
			if (context != null)
			{
				SharedPreferences prefs = context.getSharedPreferences("exceptions",Context.MODE_PRIVATE);
				Map<String, ?> keys = prefs.getAll();

				for(Map.Entry<String, ?> entry : keys.entrySet())
		        {
					report = report + entry.getKey() + ": " + entry.getValue() + "\r\n";
		        }
				
				SharedPreferences.Editor editor = prefs.edit();
			    editor.commit();
			}
			
			debug("Exception report: " + report);
		}
		catch (Exception e)
		{
			debug("exception in ExceptionTracker::getExceptionReport " + e);
			report = "EXCEPTION GENERATING EXCEPTION REPORT!!!!!\r\n" + Log.getStackTraceString(e) + report ;
		}
		
		return report;
	}
	
	public synchronized static void clear()
	{
		try
		{
			if (exceptions != null)
			{
		        exceptions.clear();
			}
			
			// With no context, this line throws after the map was emptied, so only the in-memory
			// counts are cleared.
			SharedPreferences prefs = context.getSharedPreferences("exceptions",Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.clear();
			editor.commit();
			
			
		}
		catch (Exception e)
		{
			debug("exception clearing exception report " + e);
		}
	}
}

/*
 * A static timestamped log backed by a DataStore file named "generalInfo". Entries logged before
 * init collect in a string, which init passes on as one DataStore line. Each entry gets a
 * "[General Info] [AD] <date>: " prefix after a CRLF.
 */
package com.caltelix.driveup;

import android.content.Context;
import android.util.Log;

import java.io.OutputStreamWriter;
import java.util.Date;

public class GeneralInfo 
{
	static DataStore dataStore = null;
	static String pendingGeneralInfos = "";

	public synchronized static void init(Context context)
	{
		try
		{
			dataStore = new DataStore(context,"generalInfo");
			// This line is queued before the buffered entries, so it precedes them in the file.
			GeneralInfo.log("init new GeneralInfo");
			// Flush entries logged before the data store existed
			if (pendingGeneralInfos.length() > 0)
			{
				dataStore.log(pendingGeneralInfos);
				pendingGeneralInfos = "";
			}
		}
		catch (Exception e)
		{
			ExceptionTracker.log(e);
		}
	}
	
	public static void clear()
	{
		try
		{
			if (dataStore != null)
			{
				dataStore.clear();
			}
			else
			{
				GeneralInfo.log("no handle on dataStore could not delete");
			}
		}
		catch (Exception e)
		{
			ExceptionTracker.log(e);
		}
	}
	
	public synchronized static void log(String s)
	{
		try
		{
			Log.d("GeneralInfo",s);
			if (dataStore != null)
		    {
				dataStore.log("\r\n" + "[General Info] [AD] " +new Date() + ": " + s);
		    }
			else
			{
				pendingGeneralInfos = pendingGeneralInfos + "\r\n" + "[General Info] [AD] " + new Date() + ": " + s;
			}
		}
		catch (Exception e)
		{
			ExceptionTracker.log(e);
		}
	}
	
	public synchronized static void writeToOutputStreamWriter(OutputStreamWriter wr)
	{
		try
	    {
			// Before init, dataStore is null; the exception is caught and logged, and nothing is
			// written.
			dataStore.writeToOutputStreamWriter(wr);
	    }
		catch (Exception e)
		{
			ExceptionTracker.log(e);
		}
	}
	
	
}

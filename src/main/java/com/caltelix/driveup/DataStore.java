/*
 * Appends text to a private app file through its own writer thread. log() queues a line and wakes
 * the thread, which feeds each line to _log; _log opens the file in append mode on first use. If
 * opening or writing fails, that line and every later line go to an in-memory list. The read
 * methods close the stream, return the file contents and then the memory lines, and clear deletes
 * both. _log, clear and the read methods synchronize on the instance, while the queue handoff uses
 * the separate lock object.
 */
package com.caltelix.driveup;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DataStore 
{
	private Context context;
	/**
	 * Stays null until a write fails; once set, every later line is kept here instead of in the
	 * file.
	 */
	private List<String> memory = null;
	private FileOutputStream fileOutputStream = null;
	private String filename = "";
	
	/**
	 * A concurrent queue, so log() can add lines without taking the instance monitor that a slow
	 * _log or read holds.
	 */
	Queue<String> pending = new ConcurrentLinkedQueue<String>();
    WriterThread mWriterThread = new WriterThread();
    Object lock = new Object();
	
	static private void nickDebug(String line)
	{
		Log.d("nickDebug", line); 
	}
	
	// Drains the pending queue to the file, waiting on lock while the queue is empty
	private class WriterThread extends Thread
    {
		public void run()
		{
			try
			{
				while (true)
				{
					if (!pending.isEmpty())
					{
						_log(pending.poll());
					}
					else
					{
						synchronized(lock) {
						  // Rechecks under the lock because log() adds a line before notifying. A
						  // line added after the unlocked check would otherwise be followed by a
						  // wait that no notify ends.
						  if (pending.isEmpty())
						    lock.wait();
						}
					}
				}
			}
			catch (Exception e)
			{
				ExceptionTracker.log(e);
			}
		}
    }
	
	
	public DataStore(Context context,String filename)
	{
		this.context = context;
		this.filename = filename;
		
		// Each DataStore starts its own thread, which loops until an exception ends it.
		mWriterThread.start();
	}
	
	public String getFilename()
	{
		String str = "";
		try
		{
			str = filename;
		}
		catch (Exception e)
		{
			ExceptionTracker.log(e);
		}
		return str;
	}
	
	public synchronized void clear()
	{
		try
		{		
			memory = null;
			GeneralInfo.log("deleting file " + filename);
			if (fileOutputStream != null)
				fileOutputStream.close();
			fileOutputStream = null;
			
			// Because the stream was nulled, the next _log creates a fresh file.
			context.deleteFile(filename);
			
		}
		catch (Exception e)
		{
			ExceptionTracker.log(e);
		}
	}
	
	private synchronized void logToMemory(String line)
	{
		try
		{
			if (memory == null)
			{
				memory = new ArrayList<String>();
				if (! filename.equals("loremIpsum.txt"))
					GeneralInfo.log("could not write to " + filename + "so logging to memory " + line);
			}
			memory.add(line);
		}
		catch (Exception e)
		{
			ExceptionTracker.log(e);
		}
	}
	
	
	public void log(String line)
	{
		try
		{
			pending.add(line);
			
			synchronized(lock) {
			  lock.notify();
			}
		}
		catch (Exception e)
		{
			ExceptionTracker.log(e);
		}
	}
	
	private synchronized void _log(String line)
	{
		try
		{
			if (memory != null)
			{
				logToMemory(line);
				return;
			}
			
			if (fileOutputStream == null)
			{
				// MODE_APPEND keeps earlier contents when the stream is reopened after a read or a
				// failure.
				fileOutputStream = context.openFileOutput(filename,Context.MODE_PRIVATE|Context.MODE_APPEND);
			}
			
			fileOutputStream.write(line.getBytes());
		}
		catch (Exception e)
		{
			// After this, memory is non-null, so later lines skip the file entirely.
			logToMemory(line);
			ExceptionTracker.log(e);
		}
	}
	
	
	public synchronized void writeToOutputStreamWriter(OutputStreamWriter wr)
	{
		try
		   {
			  try
			  {
				  if (fileOutputStream != null)
					  fileOutputStream.close();
				  // Nulling the stream makes the next _log reopen the file in append mode after
				  // this read.
				  fileOutputStream = null;
			  }
			  catch (Exception e)
			  {
				  ExceptionTracker.log(e);
			  }
			  
			    int size = 0;
		        InputStream inputStream = null;
		        try
		        {
		        	inputStream = context.openFileInput(filename);
		        }
		        catch (FileNotFoundException e)
		        {
		        	GeneralInfo.log("file not found: " + filename);
		        	// A missing file returns here, before the memory lines are written.
		        	return;
		        }
		        try
		        {

		        if ( inputStream != null )
		        {
		            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		            String receiveString = "";
		            char[] buffer = new char[256];
		            int count;
		            

		            while (( count = bufferedReader.read(buffer)) != -1)
		            {
		            	receiveString = new String(buffer,0,count);
		            	// Each chunk of up to 256 characters is passed through
		            	// PHPSafeEncoder.encode separately.
		            	wr.write(PHPSafeEncoder.encode(receiveString));
		                size = size + count;
		                
		            }
		            GeneralInfo.log("size of dataStore " + filename + ": " + size);
		            	
		            inputStream.close();
		        }
		        
		        // Memory lines follow the file contents, so the output keeps file-then-memory
		        // order.
		        if (memory != null)
		        {
		        	for (String line : memory)
		        	{
		        		wr.write(PHPSafeEncoder.encode(line));
		        	}
		        }
		        }
		        finally
		        {
		        	inputStream.close();
		        }
		   }
		   catch (Exception e)
		   {
		     ExceptionTracker.log(e);
		   }
	}
		
	public synchronized String getContentsAsString()
	{
		String ret = "";
		try
		{
		try{
		        int size = 0;
		        InputStream inputStream = null;
		        try
		        {
		        	inputStream = context.openFileInput(filename);
		        }
		        catch (FileNotFoundException e)
		        {
		        	GeneralInfo.log("file not found: " + filename);
		        	return ret;
		        }
		        try
		        {

		        if ( inputStream != null )
		        {
		            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		            String receiveString = "";
		            char[] buffer = new char[256];
		            int count;
		            

		            while (( count = bufferedReader.read(buffer)) != -1)
		            {
		            	receiveString = new String(buffer,0,count);
		            	ret = ret + receiveString;
		                size = size + count;
		                
		            }
		            GeneralInfo.log("size of dataStore " + filename + ": " + size);
		            	
		            inputStream.close();
		        }
		        }
		        finally
		        {
		        	inputStream.close();
		        }
		   }
		   catch (Exception e)
		   {
		     ExceptionTracker.log(e);
		   }
		}
		catch (Exception e)
		{
			ExceptionTracker.log(e);
		}
		return ret;
	}
		

}

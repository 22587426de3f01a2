/*
 * Stores geofences in a SQLite table named geofence, reached through the database held by a
 * LocationEngineDatabase helper. Adding, removing and updating each compile one statement, run it
 * inside its own transaction, and then tell the base class's listeners through notifyAdded,
 * notifyRemoved or notifyUpdated. Lookups, counts and the full list are handed to query methods on
 * the helper. After release clears the helper, every method does nothing: the lookups return null,
 * countByTag returns 0 and the write methods neither touch the database nor notify.
 */
package com.draradex.locationengine.apklib.core;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.draradex.locationengine.apklib.locationEngine.LocationEngineDatabase;
import com.draradex.locationengine.lib.core.GeofenceManager;
import com.draradex.locationengine.lib.models.data.Geofence;
import com.draradex.locationengine.lib.models.data.GeofenceKey;
import com.draradex.locationengine.lib.util.ErrorLogger;

import java.util.List;
import java.util.Queue;

/**
 * SQLite implementation of the GeofenceManager.
 *
 */
public final class SqliteGeofenceManager extends GeofenceManager {

	//reference to helper data service
	LocationEngineDatabase helper;
	
	/**
	 * Creates a new instance of this class.
	 */
	public SqliteGeofenceManager(LocationEngineDatabase database) {
		// Only the reference is kept here; all database access happens later through
		// helper.database.
		this.helper = database;
	}
    
	/**
	 * Adds the specified geofence.
	 */
	@Override
	public final void addGeofence(Geofence geofence) {
		
		StringBuilder message = new StringBuilder();
 		message.append("adding geofence:").append(geofence);
     	
     	try {
     		
	    	// Reading the field once into a local keeps the null check and the later uses on the
	    	// same object, even if release clears the field in between.
	    	LocationEngineDatabase helper = this.helper;
	    	
	    	if (helper != null) {
	    		
	    		SQLiteDatabase database = helper.database;
	    		
	    		if (database != null) {
	    			SQLiteStatement statement = null;
	    			// If anything throws before setTransactionSuccessful, endTransaction in the
	    			// finally block rolls the insert back instead of committing it.
	    			database.beginTransaction();
	    			try {
	    				// The nine placeholders are bound by 1-based position in the same order as
	    				// the column list, so adding a column means renumbering the binds below.
	    				statement = database.compileStatement("insert into geofence (geofence_id, latitude, longitude, radius, accuracy, timestamp, duration, owner, sandbox) values (?, ?, ?, ?, ?, ?, ?, ?, ?)");
	    				LocationEngineDatabase.bindString(statement, 1, geofence.id);
	    				LocationEngineDatabase.bindDouble(statement, 2, Double.valueOf(geofence.latitude));
	    				LocationEngineDatabase.bindDouble(statement, 3, Double.valueOf(geofence.longitude));
	    				LocationEngineDatabase.bindInteger(statement, 4, Integer.valueOf(geofence.radius));
	    				LocationEngineDatabase.bindDouble(statement, 5, Double.valueOf(geofence.accuracy));
	    				LocationEngineDatabase.bindLong(statement, 6, Long.valueOf(geofence.timestamp));
	    				LocationEngineDatabase.bindLong(statement, 7, Long.valueOf(geofence.duration));
	    				LocationEngineDatabase.bindString(statement, 8, geofence.owner);
	    				// New rows always get 0 in the sandbox column; neither update nor delete
	    				// changes this column.
	    				LocationEngineDatabase.bindInteger(statement, 9, Integer.valueOf(0));
	    				statement.execute();
	    				database.setTransactionSuccessful();
	    			}
	    			finally {
	    				if (statement != null) {
	    					statement.close();
	    				}
	    				// The statement is closed before the transaction ends, and both happen
	    				// whether or not the insert succeeded.
	    				database.endTransaction();
	    			}
	    		}
				
	    		//notify listeners
				this.notifyAdded(geofence);
	    	}
		    	
     	}
    	catch (Exception ex) {
    		// Any failure, such as from a bind or execute, is logged and swallowed. The caller
    		// sees no exception, and notifyAdded is skipped because it comes after the insert.
    		ex.printStackTrace();
    		ErrorLogger.logError("SqliteGeofenceManager", ex);
    	}
		
    }

    /**
	 * Gets the specified geofence.
	 */
	@Override
	public final Geofence findByKey(GeofenceKey key) {
		
		// Stays null when the manager has been released, so callers must handle a null result
		// either way.
		Geofence geofence = null;
		
	    LocationEngineDatabase helper = this.helper;
	    
	    if (helper != null) {
	    	geofence = helper.findGeofence(key);
	    }
	        
		return geofence;
		
	}

    /**
	 * Finds all geofences associated with the specified tag.
	 */
	@Override
	public final List findByTag(String tag) {
		
		List geofences = null;
		
		LocationEngineDatabase helper = this.helper;
	    
	    if (helper != null) {
	    	// The tag is matched against the owner that geofences were stored with, not against
	    	// any separate tag value.
	    	geofences = helper.findGeofencesByOwner(tag);
	    }
		    	
		return geofences;
		
	}

	/**
	 * Gets the count of geofences associated with the specified tag.
	 */
	@Override
	public final int countByTag(String tag) {

		int count = 0;
			
		LocationEngineDatabase helper = this.helper;
	    
	    if (helper != null) {
	    	// Remains 0 after release, which is indistinguishable from a tag with no geofences.
	    	count = helper.countGeofences(tag);
	    }
		    	
		return count;
		
	}

    /**
	 * Get all defined geofences.
	 */
	@Override
	public final Queue getGeofences() {
		
		Queue geofences = null;
		
		LocationEngineDatabase helper = this.helper;
	    
	    if (helper != null) {
	    	geofences = helper.getAllGeofences();
	    }
		    	
		return geofences;
		
	}

	/**
	 * Releases the data service.
	 */
	@Override
	public final void release() {
		// The base class is released first, while the helper is still set; only then is the helper
		// dropped, so later calls skip all database work.
		super.release();
		
		this.helper = null;
	}

    /**
	 * Removes the specified geofence.
	 */
	@Override
	public final void removeGeofence(Geofence geofence) {
		
		StringBuilder message = new StringBuilder();
 		message.append("removing geofence:").append(geofence);
     	
     	try {
     		
	    	LocationEngineDatabase helper = this.helper;
	    	
	    	if (helper != null) {
	    		
	    		// The key is read before the database check, so an exception from getKey is caught
	    		// and logged below like any database error.
	    		GeofenceKey key = geofence.getKey();
	    		SQLiteDatabase database = helper.database;
	    		
	    		if (database != null) {
	    			SQLiteStatement statement = null;
	    			database.beginTransaction();
	    			try {
	    				// Deletion needs both the id and the owner to match, so a geofence with
	    				// the same id under another owner is left in place.
	    				statement = database.compileStatement("delete from geofence where geofence_id = ? and owner = ?");
	    				LocationEngineDatabase.bindString(statement, 1, key.geofenceId);
	    				LocationEngineDatabase.bindString(statement, 2, key.owner);
	    				statement.execute();
	    				database.setTransactionSuccessful();
	    			}
	    			finally {
	    				if (statement != null) {
	    					statement.close();
	    				}
	    				database.endTransaction();
	    			}
	    		}
	    		
	    		//notify listeners
				this.notifyRemoved(geofence);
	    	}
		    	
     	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    		ErrorLogger.logError("SqliteGeofenceManager", ex);
    	}
		
    }

    /**
	 * Updates the specified geofence.
	 */
	@Override
	public final void updateGeofence(Geofence geofence) {
		
		StringBuilder message = new StringBuilder();
 		message.append("updating geofence:").append(geofence);
     	
     	try {
     		
	    	LocationEngineDatabase helper = this.helper;
	    	
	    	if (helper != null) {
	    		
	    		SQLiteDatabase database = helper.database;
	    		
	    		if (database != null) {
	    			SQLiteStatement statement = null;
	    			database.beginTransaction();
	    			try {
	    				// Placeholders 1 to 6 are the new values and 7 and 8 select the row, so
	    				// the id and owner themselves can never be changed by an update.
	    				statement = database.compileStatement("update geofence set latitude = ?, longitude = ?, radius = ?, accuracy = ?, timestamp = ?, duration = ? where geofence_id = ? and owner = ?");
	    				LocationEngineDatabase.bindDouble(statement, 1, Double.valueOf(geofence.latitude));
	    				LocationEngineDatabase.bindDouble(statement, 2, Double.valueOf(geofence.longitude));
	    				LocationEngineDatabase.bindInteger(statement, 3, Integer.valueOf(geofence.radius));
	    				LocationEngineDatabase.bindDouble(statement, 4, Double.valueOf(geofence.accuracy));
	    				LocationEngineDatabase.bindLong(statement, 5, Long.valueOf(geofence.timestamp));
	    				LocationEngineDatabase.bindLong(statement, 6, Long.valueOf(geofence.duration));
	    				LocationEngineDatabase.bindString(statement, 7, geofence.id);
	    				LocationEngineDatabase.bindString(statement, 8, geofence.owner);
	    				statement.execute();
	    				database.setTransactionSuccessful();
	    			}
	    			finally {
	    				if (statement != null) {
	    					statement.close();
	    				}
	    				// As in the other writes, a failure before setTransactionSuccessful leaves
	    				// the row unchanged because endTransaction then rolls back.
	    				database.endTransaction();
	    			}
	    		}
				
	    		//notify listeners 
				this.notifyUpdated(geofence);
	    	}
		    	
     	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    		ErrorLogger.logError("SqliteGeofenceManager", ex);
    	}
		
    }

}

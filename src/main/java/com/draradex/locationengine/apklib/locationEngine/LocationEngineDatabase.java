/*
 * Reads geofence and client rows from a local SQLite database whose tables and indexes
 * LocationEngineDatabaseHelper creates, and supplies helpers that bind values to SQLiteStatement
 * parameters. The constructor opens a writable database and keeps it in the public database field.
 * The instance lookup and count methods read that field once into a local and return null or 0
 * when it is null, while the static findClient takes its database as an argument. Each query opens
 * a cursor, maps rows to model objects through the null-aware read helpers, and closes the cursor
 * in a finally block. The bind helpers turn Java nulls and blank strings into SQL NULL.
 */
package com.draradex.locationengine.apklib.locationEngine;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.draradex.locationengine.apklib.models.Client;
import com.draradex.locationengine.apklib.models.ClientKey;
import com.draradex.locationengine.apklib.models.ClientType;
import com.draradex.locationengine.lib.models.data.Geofence;
import com.draradex.locationengine.lib.models.data.GeofenceKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public final class LocationEngineDatabase
{
  /**
   * Handles schema creation and version changes for the database file opened in the constructor.
   */
  LocationEngineDatabaseHelper dbHelper;
  /**
   * Public and read directly by the query methods; each one copies it into a local and skips the
   * query, returning null or 0, when it is null.
   */
  public SQLiteDatabase database;
  
  public LocationEngineDatabase(Context context)
  {
    this.dbHelper = new LocationEngineDatabaseHelper(context, "DraradexLocationEngineDatabase.db");
    // getWritableDatabase opens the file and runs the helper's onCreate or onUpgrade when needed,
    // so construction can block on disk work.
    this.database = this.dbHelper.getWritableDatabase();
  }
  
  /**
   * Looks up one geofence by the geofence id and owner pair from the key. The helper's unique
   * index on those columns lets at most one row match, so only the first row is read. Returns null
   * when the database field is null or nothing matches.
   */
  public final Geofence findGeofence(GeofenceKey key)
  {
    Geofence geofence = null;
    SQLiteDatabase database= this.database;
    
    if(database != null)
    {
      Cursor cursor = null;
      
      try
      {
        cursor = database.query("geofence",
                                new String[] { "geofence_id", "latitude", "longitude", "radius", "accuracy", "timestamp", "duration", "owner" },
                                "geofence_id = ? and owner = ?",
                                new String[] { key.geofenceId, key.owner },
                                null,
                                null,
                                null);
        if(cursor.moveToNext())
        {
          geofence = new Geofence();
          // Column indexes are looked up by name, so the mapping does not depend on the projection
          // order.
          geofence.id = readString(cursor, cursor.getColumnIndex("geofence_id"));
          geofence.latitude = readDouble(cursor, cursor.getColumnIndex("latitude"));
          geofence.longitude = readDouble(cursor, cursor.getColumnIndex("longitude"));
          geofence.radius = readInteger(cursor, cursor.getColumnIndex("radius"));
          geofence.accuracy = readDouble(cursor, cursor.getColumnIndex("accuracy"));
          geofence.timestamp = readLong(cursor, cursor.getColumnIndex("timestamp"));
          geofence.duration = readLong(cursor, cursor.getColumnIndex("duration"));
          geofence.owner = readString(cursor, cursor.getColumnIndex("owner"));
        }
      }
      finally
      {
        if(cursor != null)
        {
          cursor.close();
        }
      }
    }
    
    return geofence;
  }
  
  /**
   * Returns every geofence stored for the owner as an ArrayList, which is empty when none match,
   * or null when the database field is null.
   */
  public final List findGeofencesByOwner(String owner)
  {
    List geofences = null;
    SQLiteDatabase database= this.database;
    
    if(database != null)
    {
      Cursor cursor = null;
      
      try
      {
        cursor = database.query("geofence",
                                new String[] { "geofence_id", "latitude", "longitude", "radius", "accuracy", "timestamp", "duration", "owner" },
                                "owner = ?",
                                new String[] { owner },
                                null,
                                null,
                                null);
        geofences = (List) readGeofences(cursor, new ArrayList());
      }
      finally
      {
        if(cursor != null)
        {
          cursor.close();
        }
      }
    }

    return geofences;
  }
  
  /**
   * Finds clients whose type is any of the given types by building an IN clause with one
   * placeholder per type. For two types the clause is "type in (?, ?)" and the arguments are the
   * two type values as strings. Returns the matching clients, or null when the database field is
   * null.
   */
  public final List findClientsByTypes(ClientType[] clientTypes)
  {
    List clients = null;
    SQLiteDatabase database = this.database;
    
    if(database != null)
    {
      Cursor cursor = null;
      
      try
      {
        int length = clientTypes.length;
        StringBuilder where = new StringBuilder("type in (");
        List whereArgs = new ArrayList(length);
        
        for(int i = 0; i < length; i++)
        {
          ClientType clientType = clientTypes[i];
          
          // A separator goes before every placeholder except the first.
          if(i > 0)
          {
            where.append(", ");
          }
          
          where.append("?");
          // Type values are passed as bound arguments and are never concatenated into the SQL
          // text.
          whereArgs.add(String.valueOf(clientType.value));
        }
        
        where.append(")");
        // toArray into an array presized to length gives exactly one argument per placeholder.
        cursor = database.query("client",
                                new String[] { "type", "package_name", "receiver_class" },
                                where.toString(),
                                (String[])whereArgs.toArray(new String[length]),
                                null,
                                null,
                                null);
        clients = readClients(cursor);
      }
      finally
      {
        if(cursor != null)
        {
          cursor.close();
        }
      }
    }
    
    return clients;
  }
  
  /**
   * Looks up a client by the type and package name from the key, using a database the caller
   * supplies; this method does not null-check it. The unique index on (type, package_name) allows
   * at most one match. Returns null when no row matches.
   */
  public static Client findClient(SQLiteDatabase database, ClientKey key)
  {
    Client client = null;
    Cursor cursor = null;
    
    try
    {
      cursor = database.query("client",
                              new String[] { "type", "package_name", "receiver_class" },
                              "type = ? and package_name = ?",
                              new String[] { String.valueOf(key.type.value), key.packageName },
                              null,
                              null,
                              null);
      
      if(cursor.moveToNext())
      {
        client = new Client();
        // The stored integer type is turned back into a ClientType through fromValue.
        client.type = ClientType.fromValue(readInteger(cursor, cursor.getColumnIndex("type")));
        client.packageName = readString(cursor, cursor.getColumnIndex("package_name"));
        client.receiverClass = readString(cursor, cursor.getColumnIndex("receiver_class"));
      }
    }
    finally
    {
      if(cursor != null)
      {
        cursor.close();
      }
    }
    
    return client;
  }
  
  /**
   * Loads every geofence, in cursor order, into a LinkedList that is returned as a Queue so
   * callers can poll them one at a time; returns null when the database field is null.
   */
  public final Queue getAllGeofences()
  {
    Queue geofences = null;
    SQLiteDatabase database = this.database;
    
    if(database != null)
    {
      Cursor cursor = null;
      
      try
      {
        cursor = database.query("geofence",
                                new String[] { "geofence_id", "latitude", "longitude", "radius", "accuracy", "timestamp", "duration", "owner" },
                                null,
                                null,
                                null,
                                null,
                                null);
        
        geofences = (Queue)readGeofences(cursor, new LinkedList());
      }
      finally
      {
        if(cursor != null)
        {
          cursor.close();
        }
      }
    }
    
    return geofences;
  }
  
  /**
   * Counts the owner's geofences with a single-row aggregate query; returns 0 when the database
   * field is null.
   */
  public final int countGeofences(String owner)
  {
    int count = 0;
    SQLiteDatabase database= this.database;
    
    if(database != null)
    {
      Cursor cursor = null;
      
      try
      {
        cursor = database.rawQuery("select count(1) from geofence where owner = ?", new String[] { owner });
        // count(1) always yields exactly one row, so one move positions the cursor on it before
        // column 0 is read.
        cursor.moveToNext();
        count = cursor.getInt(0);
      }
      finally
      {
        if(cursor != null)
        {
          cursor.close();
        }
      }
    }
    
    return count;
  }
    
  /**
   * Binds the value at the statement's 1-based index, or binds SQL NULL when the value is null.
   */
  public static void bindDouble(SQLiteStatement statement, int index, Double value)
  {
    if(value != null)
    {
      statement.bindDouble(index, value.doubleValue());
    }
    else
    {
      statement.bindNull(index);
    }
  }
  
  /**
   * SQLite has a single integer bind, so the int is widened to long; a null value binds NULL.
   */
  public static void bindInteger(SQLiteStatement statement, int index, Integer value)
  {
    if(value != null)
    {
      statement.bindLong(index, value.intValue());
    }
    else
    {
      statement.bindNull(index);
    }
  }
  
  /**
   * Long counterpart of bindInteger, with the same null handling.
   */
  public static void bindLong(SQLiteStatement statement, int index, Long value)
  {
    if(value != null)
    {
      statement.bindLong(index, value.longValue());
    }
    else
    {
      statement.bindNull(index);
    }
  }
  
  // Blank strings are stored as null
  public static void bindString(SQLiteStatement statement, int index, String value)
  {
    // Example: null, "" and "   " all bind NULL, while " a " is stored untrimmed, spaces included.
    if((value != null) && (value.trim().length() > 0))
    {
      statement.bindString(index, value);
    }
    else
    {
      statement.bindNull(index);
    }
  }
  
  /**
   * Each read helper checks isNull first, so an SQL NULL comes back as Java null rather than a
   * getter value such as 0. The boxed return types carry that null into the model fields.
   */
  private static Double readDouble(Cursor cursor, int index)
  {
    return !cursor.isNull(index) ? Double.valueOf(cursor.getDouble(index)) : null;
  }
  
  private static Integer readInteger(Cursor cursor, int index)
  {
    return !cursor.isNull(index) ? Integer.valueOf(cursor.getInt(index)) : null;
  }

  private static Long readLong(Cursor cursor, int index)
  {
    return !cursor.isNull(index) ? Long.valueOf(cursor.getLong(index)) : null;
  }
  
  private static String readString(Cursor cursor, int index)
  {
    return !cursor.isNull(index) ? cursor.getString(index) : null;
  }
  
  /**
   * Fills the caller's collection with one Geofence per remaining cursor row and returns that same
   * collection, which lets callers choose an ArrayList or a LinkedList. Column indexes are looked
   * up once before the loop and reused for every row.
   */
  private static Collection readGeofences(Cursor cursor, Collection geofences)
  {
    Map columns = new HashMap(8);
    columns.put("geofence_id", cursor.getColumnIndex("geofence_id"));
    columns.put("latitude", cursor.getColumnIndex("latitude"));
    columns.put("longitude", cursor.getColumnIndex("longitude"));
    columns.put("radius", cursor.getColumnIndex("radius"));
    columns.put("accuracy", cursor.getColumnIndex("accuracy"));
    columns.put("timestamp", cursor.getColumnIndex("timestamp"));
    columns.put("duration", cursor.getColumnIndex("duration"));
    columns.put("owner", cursor.getColumnIndex("owner"));
    
    // The cursor starts before the first row, so every row is read; an empty cursor leaves the
    // collection unchanged.
    while(cursor.moveToNext())
    {
      Geofence geofence = new Geofence();
      geofence.id = readString(cursor, (Integer) columns.get("geofence_id"));
      geofence.latitude = readDouble(cursor, (Integer) columns.get("latitude"));
      geofence.longitude = readDouble(cursor, (Integer) columns.get("longitude"));
      geofence.radius = readInteger(cursor, (Integer) columns.get("radius"));
      geofence.accuracy = readDouble(cursor, (Integer) columns.get("accuracy"));
      geofence.timestamp = readLong(cursor, (Integer) columns.get("timestamp"));
      geofence.duration = readLong(cursor, (Integer) columns.get("duration"));
      geofence.owner = readString(cursor, (Integer) columns.get("owner"));
      geofences.add(geofence);
    }
    
    return geofences;
  }
  
  /**
   * Follows the same pattern as readGeofences for client rows, but always returns a new ArrayList,
   * which is empty when there are no rows.
   */
  private static List readClients(Cursor cursor)
  {
    Map columns = new HashMap(3);
    columns.put("type", cursor.getColumnIndex("type"));
    columns.put("package_name", cursor.getColumnIndex("package_name"));
    columns.put("receiver_class", cursor.getColumnIndex("receiver_class"));
    List clients = new ArrayList();
    
    while(cursor.moveToNext())
    {
      Client client = new Client();
      client.type = ClientType.fromValue(readInteger(cursor, (Integer) columns.get("type")));
      client.packageName = readString(cursor, (Integer) columns.get("package_name"));
      client.receiverClass = readString(cursor, (Integer) columns.get("receiver_class"));
      clients.add(client);
    }
    
    return clients;
  }
}

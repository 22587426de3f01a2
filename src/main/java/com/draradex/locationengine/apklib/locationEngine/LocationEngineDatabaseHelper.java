/*
 * Creates and upgrades the SQLite schema behind LocationEngineDatabase: a client table that is
 * unique on type and package name, and a geofence table that is unique on geofence id and owner,
 * with a further index on owner. SQLiteOpenHelper calls onCreate on first open and onUpgrade if
 * the version given to the constructor is raised above the stored one.
 */
package com.draradex.locationengine.apklib.locationEngine;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class LocationEngineDatabaseHelper extends SQLiteOpenHelper
{
  LocationEngineDatabaseHelper(Context context, String name)
  {
    // Version 1 is the schema version that onUpgrade compares against; the null cursor factory
    // selects the default cursors.
    super(context, name, null, 1);
  }
  
  @Override
  public final void onCreate(SQLiteDatabase database)
  {
    database.execSQL("create table client (" +
                     "_id integer primary key autoincrement," +
                     "type integer," +
                     "package_name text," +
                     "receiver_class text);");
    // Allows at most one client row per (type, package_name) pair, which findClient relies on when
    // it reads only the first match.
    database.execSQL("create unique index uniq_client_idx on client(type, package_name);");
    database.execSQL("create table geofence (" +
                     "_id integer primary key autoincrement," +
                     "geofence_id text," +
                     "latitude real," +
                     "longitude real," +
                     "radius integer," +
                     "accuracy real," +
                     "timestamp integer," +
                     "duration integer," +
                     "owner text," +
                     "sandbox integer);");
    database.execSQL("create unique index uniq_geofence_idx on geofence(geofence_id, owner);");
    // Serves the owner-only geofence lookups and counts.
    database.execSQL("create index geofence_owner_idx on geofence(owner);");
  }
  
  @Override
  public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
  {
    // An upgrade drops both tables, losing every stored client and geofence, and then rebuilds the
    // schema through onCreate.
    database.execSQL("drop table if exists client");
    database.execSQL("drop table if exists geofence");
    this.onCreate(database);
  }
}

/*
 * Keeps one trip in progress, adds up its phone-use counters and turns finished trips into text
 * records. A trip starts with the package-level constructor and ends with endTrip, or with
 * restoreTrip after a restart; every increment writes the new total to the "tripReport"
 * preferences right away. endTrip appends the trip to the "completeTrips" string as a
 * '#'-separated record ending in '!'; getReport returns that string and clear wipes the whole
 * store. Preferences come from CellService.service, so when it is null nothing is stored,
 * restoreTrip finds nothing and getReport returns "". The static increment methods assume a
 * current trip; without one they log a NullPointerException and change nothing.
 */
package com.caltelix.driveup;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Date;

/**
 * Holds the one trip in progress in the static field trip. Each value is mirrored into the
 * "tripReport" preferences, so a trip cut off by process death can be restored by restoreTrip and
 * closed.
 */
public class TripReport {

    /**
     * Null between trips; both constructors set it, and endTrip and abort clear it.
     */
    private static TripReport trip = null;

    // trip trigger
    int triggerType = 0;

    /**
     * Copied from Policy.blockWindow when the trip starts, so later policy changes do not alter a
     * trip already under way.
     */
    int blockWindow = 0;

    // start
    long startTime = 0;

    /**
     * Set through setLastMoving; endTrip uses the current time when it is still 0.
     */
    public long lastMovingTime = 0;

    // totals
    private int totTalkTime = 0;
    private int totHandsFreeTime = 0;

    private int totUnlockedTime = 0;
    private int totAppTime = 0;
    private int totAllowedAppTime = 0;

    /**
     * Field names double as preference keys, spellings included, so the restoring constructor, the
     * increment methods and the reset list in the constructor must all use the same key.
     */
    private int totCallsIncoming = 0;
    private int totSMSIncomming = 0;

    private int totDriverTime = 0;
    private int totPassengerTime = 0;

    private int totAppsBlocked = 0;

    private int totCallsOutgoing = 0;

    private int totScreenOnTime = 0;


    // pass through
    private String connectedAddress;
    /**
     * Used only in records whose triggerType is not 2.
     */
    private float offsetMiles;
    private int hadBulkTransfer = 0;

    /**
     * Starts a new trip and makes it current; any trip already current is replaced without being
     * saved.
     */
    TripReport(int triggerType, String connectedAddress) {

        try {
            this.triggerType = triggerType;
            this.blockWindow = Policy.blockWindow;
            startTime = new Date().getTime();

            this.connectedAddress = connectedAddress;

            SharedPreferences prefs = getSharedPreferences();
            if (prefs != null) {
                // Removes the previous trip's counters so a later restore cannot pick up stale
                // totals; triggerType, blockWindow, startTime and inTrip are overwritten below
                // instead.
                prefs.edit().remove("lastMovingTime").remove("totTalkTime").remove("totHandsFreeTime")
                        .remove("totUnlockedTime").remove("totAppTime").remove("totAllowedAppTime")
                        .remove("totCallsIncoming").remove("totSMSIncomming").remove("totDriverTime")
                        .remove("totPassengerTime").remove("totAppsBlocked").remove("totCallsOutgoing")
                        .remove("totScreenOnTime").remove("offsetMiles").remove("connectedAddress")
                        .remove("hadBulkTransfer").apply();
            }

            // put boxes each value by its type, so an int is stored with putInt and a long with
            // putLong.
            put("triggerType", triggerType);
            put("blockWindow", blockWindow);
            put("startTime", startTime);

            // put ignores null, since null matches no instanceof check. The stored address was
            // removed above, so a null address leaves none stored.
            put("connectedAddress", connectedAddress);

            put("inTrip", true);

            trip = this;

        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

    }

    /**
     * A key missing from the store keeps the field's default of 0 or null; with null prefs nothing
     * is restored and trip stays as it was.
     */
    private TripReport(SharedPreferences prefs) {
        // constructor from sharedPrefs

        if (prefs != null) {
            try {
                this.triggerType = prefs.getInt("triggerType", this.triggerType);
                this.blockWindow = prefs.getInt("blockWindow", this.blockWindow);
                this.startTime = prefs.getLong("startTime", this.startTime);

                this.lastMovingTime = prefs.getLong("lastMovingTime", this.lastMovingTime);

                this.totTalkTime = prefs.getInt("totTalkTime", this.totTalkTime);
                this.totHandsFreeTime = prefs.getInt("totHandsFreeTime", this.totHandsFreeTime);

                this.totUnlockedTime = prefs.getInt("totUnlockedTime", this.totUnlockedTime);
                this.totAppTime = prefs.getInt("totAppTime", this.totAppTime);
                this.totAllowedAppTime = prefs.getInt("totAllowedAppTime", this.totAllowedAppTime);

                this.totCallsIncoming = prefs.getInt("totCallsIncoming", this.totCallsIncoming);
                this.totSMSIncomming = prefs.getInt("totSMSIncomming", this.totSMSIncomming);

                this.totDriverTime = prefs.getInt("totDriverTime", this.totDriverTime);
                this.totPassengerTime = prefs.getInt("totPassengerTime", this.totPassengerTime);

                this.totAppsBlocked = prefs.getInt("totAppsBlocked", this.totAppsBlocked);

                this.totCallsOutgoing = prefs.getInt("totCallsOutgoing", this.totCallsOutgoing);
                this.totScreenOnTime = prefs.getInt("totScreenOnTime", this.totScreenOnTime);

                this.offsetMiles = prefs.getFloat("offsetMiles", this.offsetMiles);
                this.connectedAddress = prefs.getString("connectedAddress", this.connectedAddress);

                this.hadBulkTransfer = prefs.getInt("hadBulkTransfer", this.hadBulkTransfer);

                put("inTrip", true);

                trip = this;
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
        }
    }

    /**
     * Returns "" when no preferences are available or no trip has been saved.
     */
    public static String getReport() {
        // return completed trips string, each trip terminated by "!"

        String report = "";
        try {
            SharedPreferences prefs = getSharedPreferences();

            if (prefs != null) {
                report += prefs.getString("completeTrips", "");
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return report;
    }

    /**
     * Appends to what is already stored: "A!" followed by a record "B!" becomes "A!B!"; with trip
     * null flattenReport gives "" and nothing is added.
     */
    private static void saveTrips() {
        // append the current trip to the completed trips

        try {
            SharedPreferences prefs = getSharedPreferences();

            if (prefs != null) {
                String report = prefs.getString("completeTrips", "");
                prefs.edit().putString("completeTrips", report + flattenReport(trip)).apply();
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Trip values come back only if inTrip was still true, which is set when a trip starts and
     * cleared by endTrip; the restored trip is closed and saved at once rather than kept open.
     */
    public static void restoreTrip() {
        // restore a trip that was still in progress when it was last stored
        try {
            SharedPreferences prefs = getSharedPreferences();

            if (prefs != null) {
                boolean inTrip = prefs.getBoolean("inTrip", false);

                if (inTrip) {
                    // still in trip, so lets get setup to resume
                    new TripReport(prefs);

                    // close off trip
                    endTrip();
                }
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Each call commits its own edit asynchronously with apply; a value of any other type, or
     * null, is silently ignored.
     */
    private static void put(String tag, Object value) {
        // store values for trip

        try {
            SharedPreferences prefs = getSharedPreferences();

            if (prefs != null) {
                if (value instanceof String) {
                    prefs.edit().putString(tag, (String) value).apply();
                }

                if (value instanceof Float) {
                    prefs.edit().putFloat(tag, (Float) value).apply();
                }

                if (value instanceof Long) {
                    prefs.edit().putLong(tag, (Long) value).apply();
                }

                if (value instanceof Integer) {
                    prefs.edit().putInt(tag, (Integer) value).apply();
                }

                if (value instanceof Boolean) {
                    prefs.edit().putBoolean(tag, (Boolean) value).apply();
                }
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    private static SharedPreferences getSharedPreferences() {

        SharedPreferences prefs = null;

        try {
            if(CellService.service != null) {
                // "tripReport" is a private preferences file of the running service's app.
                prefs = CellService.service.getSharedPreferences("tripReport", Context.MODE_PRIVATE);
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return prefs;
    }

    /**
     * Record layout: startTime, triggerType, a fixed "3#3" or "3#5" pair, blockWindow,
     * lastMovingTime, the time totals, the counts and fixed zero fields. Example: startTime 1000,
     * triggerType 2 and blockWindow 5 begin as "#1000#2#3#3#5".
     */
    public static String flattenReport(TripReport trip) {
        // return string of trip report
        String report = "";

        if (trip != null) {

            try {
                report += "#" + trip.startTime + "#" + trip.triggerType; // trigger info
                if (trip.triggerType == 2) {
                    report += "#3#3#";
                } else {
                    report += "#3#5#";
                }

                report += trip.blockWindow; // block window

                // Integer division happens before Math.round, so a total of 57 becomes 5 and
                // Math.round leaves it as 5.
                report += "#" + trip.lastMovingTime + "#"
                        + Math.round(trip.totTalkTime / 10) + "#"
                        + Math.round(trip.totHandsFreeTime/ 10) + "#"
                        + Math.round(trip.totScreenOnTime / 10) + "#"
                        + Math.round(trip.totUnlockedTime / 10) + "#"
                        + Math.round(trip.totAppTime / 10) + "#"
                        + Math.round(trip.totAllowedAppTime / 10) + "#" + trip.totCallsIncoming + "#"
                        + trip.totCallsOutgoing + "#" + trip.totSMSIncomming + "#"
                        + 0 + "#" + trip.totDriverTime + "#"
                        + trip.totPassengerTime + "#"
                        + trip.totAppsBlocked + "#0#0#0#0#0#0#0#0#0#0#0#0#0#"
                        + "0#0#0#";

                // For example, an address "AA:BB" is written as "AABB" with its colons removed.
                if(trip.triggerType != 2) {
                    report += trip.offsetMiles + "#"
                            + trip.connectedAddress.replaceAll(":", "") + "#"
                            + trip.hadBulkTransfer + "#";
                }

                // "!" marks the end of one record in the completeTrips string.
                report += "!";

            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
        }

        Log.d("nickDebug","report string: " + report);

        return report;

    }

    /**
     * Saves the current trip's record, drops the trip and clears inTrip; with no current trip it
     * does nothing.
     */
    public static void endTrip() {
        try {
            if (trip != null) {
                if (trip.lastMovingTime == 0) {
                    // this should never happen
                    trip.lastMovingTime = new Date().getTime();
                }

                saveTrips();

                trip = null;

                // Clearing inTrip stops restoreTrip from restoring this trip again.
                put("inTrip", false);

                saveTrips();
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * The stored value is the new running total, not the increment, so a restore gets the sum so
     * far.
     */
    public static void incrementTotTalkTime(int n) {
        try {
            trip.totTalkTime += n;

            put("totTalkTime", trip.totTalkTime);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    public static void setOffsetMiles(float offset) {
        try {
            // The float is boxed to Float, which put stores with putFloat.
            trip.offsetMiles = offset;

            put("offsetMiles", offset);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * inTrip and the stored values are left as they are, so restoreTrip can still restore this trip.
     */
    public static void abort() {
        // Counters in memory are dropped; the next constructor removes the stored ones.
        trip = null;

        // ignore saving this trip
    }

    /**
     * Unlike the increment methods, this checks for a current trip and does nothing without one.
     */
    public static void setLastMoving(long l) {
        try {
            if (trip != null) {
                trip.lastMovingTime = l;

                put("lastMovingTime", trip.lastMovingTime);
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Clears the whole "tripReport" file: saved records, inTrip and the current trip's stored
     * values; the trip object in memory stays.
     */
    public static void clear() {
        // clear out trip history

        try {
            SharedPreferences prefs = getSharedPreferences();

            if (prefs != null) {
                prefs.edit().clear().apply();
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

    }

    /**
     * Same pattern as incrementTotTalkTime: add to the current trip, then store the new total.
     */
    public static void incrementTotHandsFreeTime(int n) {
        try {
            trip.totHandsFreeTime += n;

            put("totHandsFreeTime", trip.totHandsFreeTime);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    public static void incrementTotCallsIncoming(int n) {
        try {
            trip.totCallsIncoming += n;

            put("totCallsIncoming", trip.totCallsIncoming);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    public static void incrementTotAppsBlocked(int n) {
        try {
            trip.totAppsBlocked += n;

            put("totAppsBlocked", trip.totAppsBlocked);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    public static void incrementTotAllowedAppTime(int n) {
        try {
            trip.totAllowedAppTime += n;

            put("totAllowedAppTime", trip.totAllowedAppTime);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    public static void incrementTotAppTime(int n) {
        try {
            trip.totAppTime += n;

            put("totAppTime", trip.totAppTime);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    public static void incrementTotCallsOutgoing(int n) {
        try {
            trip.totCallsOutgoing += n;

            put("totCallsOutgoing", trip.totCallsOutgoing);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    public static void incrementTotDriverTime(int n) {
        try {
            trip.totDriverTime += n;

            put("totDriverTime", trip.totDriverTime);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    public static void incrementTotPassengerTime(int n) {
        try {
            trip.totPassengerTime += n;

            put("totPassengerTime", trip.totPassengerTime);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    public static void incrementTotSMSIncomming(int n) {
        try {
            trip.totSMSIncomming += n;

            put("totSMSIncomming", trip.totSMSIncomming);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    public static void incrementTotUnlockedTime(int n) {
        try {
            trip.totUnlockedTime += n;

            put("totUnlockedTime", trip.totUnlockedTime);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * There is no try here, so with no current trip this throws NullPointerException to the
     * caller.
     */
    public static int getTotDriverTime() {
        return trip.totDriverTime;
    }

    public static int getTotPassengerTime() {
        return trip.totPassengerTime;
    }

    /**
     * Stored as an int, and written to the record only when triggerType is not 2.
     */
    public static void setHadBulkTransfer(int isBulk) {
        try {

            if (trip != null) {

                trip.hadBulkTransfer = isBulk;
                put("hadBulkTransfer", trip.hadBulkTransfer);

            }
        } catch(Exception e) {
            ExceptionTracker.log(e);
        }
    }
}

package com.caltelix.driveup;

import java.util.ArrayList;
import java.util.List;

/**
 * One trip's display data. Scores, miles and times are stored as strings, so callers get them
 * without parsing or formatting.
 */
public class Trips
{

    public String getEcoScore() {
        return ecoScore;
    }


    public String getPhoneScore() {
        return phoneScore;
    }


    public String getDrivingScore() {
        return drivingScore;
    }

    public String getMiles() {
        return miles;
    }

    public String getTalkTime() {
        return talkTime;
    }

    public String getPhoneTime() {
        return phoneTime;
    }

    public String getTripName()  {
        return tripName;
    }

    public String getTripTime() {
        return tripTime;
    }

    /**
     * The driver or passenger icon, or -1 when it is unknown, the field's default.
     */
    public int getDriverIcon() { return driverIcon; }

    /**
     * Returns the live list rather than a copy, so caller changes show up in this trip.
     */
    public ArrayList<location> getLocationList() {
        return locationList;
    }

    public List<MapEvent> getEvents() { return events; }

    ArrayList<location> locationList = new ArrayList<>();

    List<MapEvent> events = new ArrayList<>();

    int tripID;
    int count = 0;
    String tripName;
    String tripTime;
    int driverIcon = -1;//drawable of the driver or passenger icon if known, -1 if unknown
    int showUK = 0;

    //stats
    String ecoScore;
    String drivingScore;
    String phoneScore;
    String miles; //Total miles for the trip
    String talkTime; //Time on phone
    String phoneTime; //Time phone used

    int iPhoneTalk;
    int iPhoneApp;

    //driver
    String driverLabel;
    int doDriver;
    int trueDriver;
    int showDriver;
    int allowEdit;

    //driving data
    int iDriverAggressiveness;
    int iDriverCornering;
    int iDriverAcceleration;
    int iDriverBrake;
    int iDriverSpeeding;


}

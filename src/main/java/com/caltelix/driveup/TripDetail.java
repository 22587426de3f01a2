/*
 * Shows one recorded trip's scores and a list of its events, and lets the user say who was
 * driving. onCreate takes the trip at the index given by the "position" extra in the static
 * AuditActivity.listTrips, fills the score fields, and hands the trip to EventListAdapter, which
 * turns each MapEvent into a timestamped label. The driver button is shown only for trips with
 * allowEdit set to 1. It opens a dialog whose buttons call updateDriver with 1, 2 or 3, which
 * posts the trip ID and choice from a worker thread. Progress and result dialogs are posted back
 * to the UI thread through the shared dialog and progressDialog fields.
 */
package com.caltelix.driveup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Expects an int extra "position" that indexes AuditActivity.listTrips, so that list must already
 * hold the trip when this activity starts.
 */
public class TripDetail extends Activity {

    /**
     * Set once in onCreate, then read by onEditDriverClick and by updateDriver's worker thread for
     * the trip ID.
     */
    Trips trip;
    /**
     * Holds the edit-driver dialog returned by builder.show(), so both the cancel button and a
     * successful update can close it.
     */
    DialogInterface dialog = null;
    /**
     * Assigned on the UI thread by showProgress(true) and cancelled there by showProgress(false).
     */
    DialogInterface progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Any failure here, such as an index outside listTrips, is logged and swallowed, leaving
        // the remaining fields unfilled instead of crashing the activity.
        try {
            super.onCreate(savedInstanceState);

            // Window features must be requested before setContentView, or Android throws.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.activity_trip_detail_2);

            // SDK_INT above KITKAT_WATCH (API 20) means API 21 or later, where
            // Window.setStatusBarColor exists.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                try {
                    // setStatusBarColor is looked up reflectively so older SDKs still load this class
                    Method setStatusBarColor = Window.class.getMethod("setStatusBarColor", Integer.TYPE);
                    Window window = this.getWindow();
                    // The flag is a literal so it compiles against SDKs that lack the named
                    // constant; without it the window does not draw the status bar background and
                    // the colour set below has no effect.
                    int FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS = 0x80000000;
                    window.addFlags(FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    Object[] object = new Object[1];
                    // invoke takes its arguments as an Object array, so the resolved colour int is
                    // boxed into the single slot.
                    object[0] = new Integer(this.getResources().getColor(R.color.backgroundColor));
                    setStatusBarColor.invoke(window,object);
                } catch (Exception e) {
                    ExceptionTracker.log(e);
                }
            }

            Intent intent = getIntent();

            // With no extra, position falls back to 0 and the first trip in the list is shown.
            int pos = intent.getIntExtra("position", 0);

            trip = AuditActivity.listTrips.get(pos);

            TextView txt = (TextView) findViewById(R.id.detail_trip_name);

            txt.setText(trip.getTripTime());

            txt = (TextView) findViewById(R.id.detail_phone_score);

            txt.setText(trip.getPhoneScore());

            txt = (TextView) findViewById(R.id.detail_phone_talking_score);

            // Appending "" makes a String; passing the bare int to setText would select the
            // resource-ID overload and look up a string resource instead.
            txt.setText(trip.iPhoneTalk + "");

            txt = (TextView) findViewById(R.id.detail_phone_app_usage);

            txt.setText(trip.iPhoneApp + "");

            txt = (TextView) findViewById(R.id.detail_drive_score);

            txt.setText(trip.getDrivingScore() + "");

            txt = (TextView) findViewById(R.id.detail_drive_braking_score);

            txt.setText(trip.iDriverBrake + "");

            txt = (TextView) findViewById(R.id.detail_drive_cornering_score);

            txt.setText(trip.iDriverCornering + "");

            txt = (TextView) findViewById(R.id.detail_drive_acceleration_score);

            txt.setText(trip.iDriverAcceleration + "");

            txt = (TextView) findViewById(R.id.detail_drive_speeding_score);

            txt.setText(trip.iDriverSpeeding + "");

            txt = (TextView) findViewById(R.id.detail_drive_aggressive_score);

            txt.setText(trip.iDriverAggressiveness + "");

            ListView eventList = (ListView) findViewById(R.id.details_event_list);

            // Kept in its own try so a failure while building the event list still leaves the
            // scores filled and the driver-button check below still runs.
            try {
                EventListAdapter adapter = new EventListAdapter(this, trip);
                // The divider height is in pixels.
                eventList.setDividerHeight(5);
                eventList.setAdapter(adapter);
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }

            // Only the exact value 1 reveals the button; for any other value it keeps whatever
            // visibility the layout gives it.
            if(trip.allowEdit == 1) {
                ImageButton driverButton = (ImageButton)findViewById(R.id.detail_driver_button);
                driverButton.setVisibility(View.VISIBLE);
            }

            nickDebug("set trip name: " + trip.getTripName());
            nickDebug("" + trip.iDriverBrake);

        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

    }

    protected void onResume() {
        super.onResume();

        // Paired with the decrement in onPause, so the shared count rises by one only while this
        // screen is in the foreground.
        AuditActivity.activityCount++;
    }

    protected void onPause() {
        super.onPause();

        AuditActivity.activityCount--;
    }

    /**
     * Has the public View-argument signature an XML onClick handler needs, and behaves exactly
     * like the back key.
     */
    public void onDetailBackClick(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        try {
            // Starts the parent activity declared for this one and finishes this one; if it
            // throws, the exception is logged, super is skipped and the screen stays open.
            NavUtils.navigateUpFromSameTask(this);
            super.onBackPressed();
        } catch(Exception e) {
            ExceptionTracker.log(e);
        }
    }

    public void nickDebug(String s) {
        Log.d("nickDebug",s);
    }

    /**
     * Caches a row's two TextViews in the row's tag, so a recycled row skips findViewById.
     */
    static class ViewHolder {
        TextView event;
        TextView description;
    }

    /**
     * Builds every label once in the constructor; getCount, getItem and getView then only read
     * that fixed list.
     */
    public class EventListAdapter extends BaseAdapter {

        Context context;

        private List<String> events = new ArrayList<String>();
        private Trips trip;

        public EventListAdapter(Context context, Trips trip) {
            try {
                this.context = context;
                this.trip = trip;

                // 12-hour clock with an AM/PM marker, in the device's default time zone and
                // locale.
                SimpleDateFormat format = new SimpleDateFormat("hh:mm:ss a");

                // Events whose type matches no case below are skipped, so the list can be shorter
                // than getEvents(), and an empty list leaves the ListView empty.
                for (MapEvent e : trip.getEvents()) {
                    switch (e.type) {
                        // Braking events are labelled by specType; a braking event with any other
                        // specType adds no entry.
                        case MapEvent.EVENT_TYPE_BRAKING:
                            // accelerometer

                            switch (e.specType) {
                                case MapEvent.BRAKING_TYPE_MILD:
                                    // hard brake
                                    events.add("Mild Braking Event " + format.format(new Date(e.timestamp * 1000L)));

                                    break;

                                case MapEvent.BRAKING_TYPE_MODERATE:

                                    // more severe
                                    events.add("Moderate Braking Event " + format.format(new Date(e.timestamp * 1000L)));
                                    break;

                                case MapEvent.BRAKING_TYPE_SEVERE:

                                    // fastest deceleration
                                    events.add("Severe Braking Event " + format.format(new Date(e.timestamp * 1000L)));
                                    break;

                            }

                            break;

                        case MapEvent.EVENT_TYPE_AGGRESSIVE_MANEUVER:
                            events.add("Aggressive Maneuver Event " + format.format(new Date(e.timestamp * 1000L)));
                            break;
                        case MapEvent.EVENT_TYPE_OUTGOING_CALL:
                            // calling someone
                            events.add("Outgoing Call " + format.format(new Date(e.timestamp * 1000L)));
                            break;
                        case MapEvent.EVENT_TYPE_INCOMING_CALL:
                            // being called
                            events.add("Incoming Call " + format.format(new Date(e.timestamp * 1000L)));
                            break;
                        case MapEvent.EVENT_TYPE_RAPID_ACCELERATION:
                            // max acceleration
                            events.add("Rapid Acceleration " + format.format(new Date(e.timestamp * 1000L)));
                            break;

                        case MapEvent.EVENT_TYPE_HARD_RIGHT_CORNERING:
                            // harsh turns
                            events.add("Hard Right Cornering " + format.format(new Date(e.timestamp * 1000L)));
                            break;
                        case MapEvent.EVENT_TYPE_HARD_LEFT_CORNERING:
                            events.add("Hard Left Cornering " + format.format(new Date(e.timestamp * 1000L)));
                            break;
                    }
                }

            } catch (Exception e) {
                ExceptionTracker.log(e);
            }

        }

        @Override
        public int getCount() {
            return events.size();
        }

        @Override
        public Object getItem(int position) {
            return events.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row IDs are just positions, since the labels carry no IDs of their own.
            return position;
        }



        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            try {
                ViewHolder holder;
                // A null convertView means there is no row to recycle; attachToRoot is false
                // because ListView adds the row itself.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    convertView = inflater.inflate(R.layout.event_list_item, parent, false);

                    //Create a new "Holder" with subviews
                    holder = new ViewHolder();
                    holder.event = (TextView) convertView.findViewById(R.id.detail_event_list_event);
                    holder.description = (TextView) convertView.findViewById(R.id.detail_event_list_description);

                    //hang onto this holder for future recyclage
                    convertView.setTag(holder);
                } else {

                    //skip all the expensive inflation/findViewById and just get the holder you already made
                    holder = (ViewHolder) convertView.getTag();
                }

                // Positions start at 0 but labels at 1: position 0 shows "Event #1".
                int eventPos = position + 1;

                holder.event.setText("Event #" + eventPos);

                // Label and description come from the same index, so row numbering follows the
                // order labels were added.
                holder.description.setText(events.get(position));


                return convertView;
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }

            return null;
        }

    }

    public void onEditDriverClick(View v) {
        try {
            nickDebug("pushed the button!!!");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // Expects the time text as "start-end": "8:00 AM-8:30 AM" gives times[0] "8:00 AM" and
            // times[1] "8:30 AM"; text without "-" makes times[1] throw, which is logged and no
            // dialog appears.
            String[] times = trip.getTripTime().split("-");

            builder.setTitle("Were you the driver?");

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent because setView places it in the dialog.
            View mainView = inflater.inflate(R.layout.trip_detail_edit_driver, null, false);

            TextView instructions = (TextView)mainView.findViewById(R.id.edit_driver_instructions);
            instructions.setText("Plese select driver or passenger for the trip starting at " + times[0] + " and ending at " + times[1]);

            Button driverButton = (Button) mainView.findViewById(R.id.edit_driver_driver_button);

            // The codes 1, 2 and 3 are mapped back to "driver", "passenger" and "unknown/other" in
            // updateDriver.
            driverButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    updateDriver(1);
                }
            });

            Button passengerButton = (Button) mainView.findViewById(R.id.edit_driver_passenger_button);
            passengerButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    updateDriver(2);
                }
            });

            Button otherButton = (Button) mainView.findViewById(R.id.edit_driver_other_button);
            otherButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    updateDriver(3);
                }
            });

            Button cancelButton = (Button) mainView.findViewById(R.id.edit_driver_cancel_button);
            // Reads the dialog field, which builder.show() below fills before any button can be
            // clicked.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // blow away the modal
                    dialog.cancel();
                }
            });

            builder.setView(mainView);

            // show() both creates and displays the dialog; keeping it lets the cancel button and
            // updateDriver close it.
            dialog = builder.show();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

    }

    public void updateDriver(final int choice) {
        try {
            // Android does not allow network calls on the main thread, so the request runs on a
            // new thread for each choice.
            Thread connector = new Thread() {
                public void run() {
                    HttpURLConnection conn = null;
                    OutputStreamWriter outputWriter = null;
                    InputStream in = null;
                    try {
                        // showProgress posts to the UI thread, so the worker can call it directly.
                        showProgress(true);

                        URL url = new URL("https://phones.vendor.example/dselect.php");
                        conn = ((HttpURLConnection) url.openConnection());


                        // setDoOutput allows a request body, which the POST below carries.
                        conn.setDoOutput(true);
                        conn.setRequestMethod("POST");
                        // Both the connect and the read wait up to 60 seconds before failing with
                        // an IOException.
                        conn.setReadTimeout(60000);
                        conn.setConnectTimeout(60000);

                        outputWriter = new OutputStreamWriter( conn.getOutputStream() );

                        // Form body such as "t=42&choice=2" for trip 42 marked as passenger.
                        String outputString = "";
                        outputString += "t=" + trip.tripID;
                        outputString += "&choice=" + choice;

                        GeneralInfo.log("post string: " + outputString);

                        outputWriter.write(outputString);
                        outputWriter.flush();

                        in = conn.getInputStream();


                        outputWriter.close();

                        StringBuffer s = new StringBuffer();

                        byte[] buff = new byte[1024];

                        int read = 0;

                        // read returns -1 at end of stream; each chunk is decoded with the
                        // platform default charset.
                        while((read = in.read(buff)) != -1) {
                            s.append(new String(buff,0,read));
                        }


                        // Progress closes before the edit dialog so the result message is not
                        // stacked under them.
                        showProgress(false);
                        dialog.cancel();
                        String myChoice = "";
                        // A choice outside 1 to 3 leaves the label empty.
                        if(choice == 1) {
                            myChoice = "driver";
                        } else if (choice == 2) {
                            myChoice = "passenger";
                        } else if (choice == 3) {
                            myChoice = "unknown/other";
                        }

                        showMessage("Trip has been updated as " + myChoice);

                    } catch (IOException e) {
                        showProgress(false);
                        showMessage("Network Error");
                        ExceptionTracker.log(e);
                    } catch (Exception e) {
                        showProgress(false);

                        showMessage("Error:" + e);

                        ExceptionTracker.log(e);
                    } finally {
                        // Each close has its own try, so a failure closing the writer still lets
                        // the input stream close and the connection disconnect; closing the writer
                        // a second time has no effect.
                        try {
                            if (outputWriter != null) {
                                outputWriter.close();
                            }
                        } catch (IOException e) {
                            ExceptionTracker.log(e);
                        }
                        try {
                            if (in != null) {
                                in.close();
                            }
                        } catch (IOException e) {
                            ExceptionTracker.log(e);
                        }
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }

                }
            };

            connector.start();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Both branches only queue work on the UI thread, so the dialog is created and cancelled
     * there; calls from one worker thread run in the order made.
     */
    private synchronized void showProgress(final boolean yes) {
        try {

            if (yes) {
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            progressDialog = ProgressDialog.show(TripDetail.this,
                                    null, "Connecting to server...");
                        } catch (Exception e) {
                            ExceptionTracker.log(e);
                        }
                    }
                });
            } else {
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // If no progress dialog was shown yet, the field is null; the
                            // NullPointerException is logged.
                            progressDialog.cancel();
                        } catch (Exception e) {
                            ExceptionTracker.log(e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Safe to call from a worker thread: the builder is only configured here and show() is posted
     * to the UI thread.
     */
    public void showMessage(final String msg) {
        try {

            Log.d("competition", "inside prompt error message:" + msg);

            // displays a dialog box with the given message on the UI thread

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(msg);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                // This dialog parameter hides the activity's dialog field, so OK closes this
                // message and not the edit-driver dialog.
                public void onClick(DialogInterface dialog, int id) {

                    dialog.cancel();
                }

            });

            this.runOnUiThread(new Runnable() {
                public void run() {

                    builder.show();

                }
            });
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

    }

}

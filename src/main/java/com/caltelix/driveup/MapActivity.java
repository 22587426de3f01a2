/*
 * Shows one recorded trip on a Google map, picked from AuditActivity.listTrips by the "position"
 * intent extra, and fills a header with scores, distance, date, and phone and talk times. onCreate
 * does nearly all the work. It thins the trip's points into a blue route polyline and computes
 * camera bounds. It then walks the trip's events to place markers, red speeding polylines and a
 * dashed line from the trip start to the route. The camera move waits for the first global layout,
 * passed through the shared update field, and splitLineSegment, getDashedLine, getDistance,
 * getHeading and nextLatLng together cut a straight leg into alternating short dashes.
 */
package com.caltelix.driveup;

import android.content.Intent;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 
 * Uses map fragment to display a trip over a google map
 *
 */
public class MapActivity extends FragmentActivity{

	public GoogleMap mapView;
	/**
	 * Set in onCreate, so it refers to the most recently created instance.
	 */
	public static MapActivity activity;

	public LocationManager locationManager;



	Criteria criteria;
	Location current = null;// Current location
	public Polyline polyline;

	public int listcount = 0;
	ArrayList<location> mapData;

	/**
	 * Built in onCreate and read by the global layout listener; it stays null when the trip has no
	 * points, so the listener then skips the camera move.
	 */
	CameraUpdate update = null;

	/**
	 * Static, so if the intent lacks "position" the previously shown trip is reused; the value is
	 * also forwarded to TripDetail.
	 */
	static int tripNumber = 0;


	/*Header views*/

	Trips trip;
	TextView phoneScore;
	TextView driveScore;
	TextView milesDriven;
	TextView talkHours;
	TextView talkMinutes;
	TextView talkSeconds;
	TextView phoneHours;
	TextView phoneMinutes;
	TextView phoneSeconds;
	TextView tripHeader;
	TextView dayTextView;
	TextView dateTextView;

	ListView usageList;

	RelativeLayout layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The whole setup sits in one try, so the first exception is logged and every later step
		// is skipped, leaving the screen only partly filled.
		try{
			super.onCreate(savedInstanceState);
			
			nickDebug("creating map activity!");
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			Intent intent = getIntent();
			tripNumber = intent.getIntExtra("position", tripNumber);
			trip = AuditActivity.listTrips.get(tripNumber);

			activity = this;

			// The background service is started only when its static instance field is null.
			if(CellService.service == null){
				Intent service = new Intent(this,CellService.class);
				startService(service);
			}

			mapData = trip.getLocationList();
			setContentView(R.layout.activity_map);

			// showUK also chooses the day-first date format further down.
			if(trip.showUK == 1){
				TextView milesDrivenLabel = (TextView)findViewById(R.id.map_miles_driven_label);
				milesDrivenLabel.setText("KM DRIVEN");
			}
			
			

			// changes the background colour of the status bar
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
				// The method is looked up by reflection, so the call is attempted only on newer
				// SDKs and any failure just gets logged.
				try{
					Method setStatusBarColor = Window.class.getMethod("setStatusBarColor", int.class);
					Window window = activity.getWindow();
					// Integer.MIN_VALUE has only the top bit set, the bit the platform's
					// FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS uses, and the status bar colour applies
					// only with that flag on.
					int FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS = Integer.MIN_VALUE;
					window.addFlags(FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
					setStatusBarColor.invoke(window, getResources().getColor(R.color.backgroundColor));
				}catch(Exception e){
					ExceptionTracker.log(e);
				}
			}

			// Only a trip with at least one point gets a map; otherwise the else branch hides it.
			if(mapData.size() >0){
				nickDebug("mapData size: " + mapData.size());

				layout = (RelativeLayout) findViewById(R.id.map_layout);

				observer = layout.getViewTreeObserver();
				
				if(observer.isAlive()){
					nickDebug("adding ongloballayoutlistener");
					// newLatLngBounds with padding needs the map to have a size, so the camera is
					// moved only once layout has run.
					observer.addOnGlobalLayoutListener(
							new ViewTreeObserver.OnGlobalLayoutListener(){
								@Override
								public void onGlobalLayout() {
									nickDebug("in onGlobalLayoutListener");
									// Removing the listener first makes the camera move happen
									// just once rather than on every later layout pass.
									layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
									if(update != null)
										mapView.moveCamera(update);
								}
							}
							);
				}


				FragmentManager myFragmentManager = getSupportFragmentManager();
				SupportMapFragment myMapFragment = (SupportMapFragment)myFragmentManager.findFragmentById(R.id.map);
				mapView = myMapFragment.getMap();

				mapView.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				UiSettings mapSettings;
				mapSettings = mapView.getUiSettings();
				mapSettings.setMapToolbarEnabled(false);


				ArrayList<LatLng> latLngList = new ArrayList<LatLng>();

				for(location l: trip.getLocationList())
					latLngList.add(new LatLng(l.latitude,l.longitude));

				LatLngBounds.Builder builder = new LatLngBounds.Builder();

				//closest_point_distance is the distance below which we don't draw a line
				double closest_point_distance = .000050;
				PolylineOptions options = new PolylineOptions();
				
				// Thinning compares each point with the last point kept, not the previous raw
				// point. For example, offsets of 0.00003 degrees in both latitude and longitude
				// give about 0.0000424, below 0.00005, so that point is dropped.
				LatLng last = null;
				for(LatLng ll: latLngList){
					if(last == null){
						builder.include(ll);
						options.add(ll);
						last = ll;
					}else{
						double dLat = last.latitude - ll.latitude;
						double dLon = last.longitude - ll.longitude;
						// This is a plain degree-space distance, not metres, matching the
						// threshold's units.
						double distance = Math.sqrt( (dLat*dLat) + (dLon*dLon) );
						if(distance > closest_point_distance){
							builder.include(ll);
							options.add(ll);
							last = ll;
						}else{
							nickDebug("skipping because points too similar: " + dLat + " " + dLon);
						}
					}	
				}



				// The first point is always included, so the builder has at least one point here.
				LatLngBounds bounds = builder.build();
				int padding = 72;
				// The 72-pixel padding keeps the route away from the map edges.
				update = CameraUpdateFactory.newLatLngBounds(bounds,padding);

				polyline = mapView.addPolyline(options);
				polyline.setColor(Color.parseColor("#1775A9"));
				polyline.setZIndex(1);

				LatLng startPosition = latLngList.get(0);

				// Uses the last unthinned point, so the stop marker sits on the final recorded
				// position even when thinning dropped it.
				mapView.addMarker(new MarkerOptions()
				.position(latLngList.get(latLngList.size()-1))
				.title("Stop")
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.map_marker_stop)));


				List<MapEvent> events;

				List<PolylineOptions> speeding = new ArrayList<PolylineOptions>();
				// Events get their own try, so a failure here still leaves the route, stop marker
				// and header.
				try{
					long lastSpeedingTime = 0;
					BitmapDescriptor bd;

					events = trip.getEvents();
					nickDebug("events: " + events.size());

					List<LatLng> tripStart = new ArrayList<LatLng>();

					for(MapEvent event: events){
						bd = null;
						MarkerOptions mo;
						// An event whose fields failed to parse has no location and gets no marker.
						if(event.loc == null)
							continue;

						LatLng coords = new LatLng(event.loc.getLatitude(),event.loc.getLongitude());
						String description = "";

						// The type picks the icon and title, and braking takes its title from
						// specType; speeding, trip start and any other type set no icon, so they
						// get no marker.
						switch(event.type){
						case MapEvent.EVENT_TYPE_BRAKING:
							bd = BitmapDescriptorFactory.fromResource(R.drawable.map_marker_braking);
							switch(event.specType){
							case MapEvent.BRAKING_TYPE_MILD:
								description += "Mild Braking";
							break;
							case MapEvent.BRAKING_TYPE_MODERATE:
								description += "Moderate Braking";
							break;
							case MapEvent.BRAKING_TYPE_SEVERE:
								description += "Severe Braking";
							break;
							}
						break;

						case MapEvent.EVENT_TYPE_OUTGOING_CALL:
							bd = BitmapDescriptorFactory.fromResource(R.drawable.map_marker_outgoing_call);
							description += "Outgoing Call";
						break;

						case MapEvent.EVENT_TYPE_INCOMING_CALL:
							bd = BitmapDescriptorFactory.fromResource(R.drawable.map_marker_incoming_call);
							description += "Incoming Call";
						break;
						case MapEvent.EVENT_TYPE_SPEEDING:
							// Speeding events within 3 timestamp units of the previous one extend
							// the same red line. For example, timestamps 100, 101, 102 and 110
							// give two lines: one of three points and one of a single point.
							if((event.timestamp - lastSpeedingTime) > 3)
								speeding.add(new PolylineOptions());
							speeding.get(speeding.size()-1).add(new LatLng(event.loc.getLatitude(),event.loc.getLongitude()));
							lastSpeedingTime = event.timestamp;
						break;
						case MapEvent.EVENT_TYPE_RAPID_ACCELERATION:
							bd = BitmapDescriptorFactory.fromResource(R.drawable.map_marker_acceleration);
							description += "Rapid Acceleration";
						break;
						case MapEvent.EVENT_TYPE_HARD_RIGHT_CORNERING:
							bd = BitmapDescriptorFactory.fromResource(R.drawable.map_marker_right_cornering);
							description += "Hard Right Cornering";
						break;
						case MapEvent.EVENT_TYPE_HARD_LEFT_CORNERING:
							bd = BitmapDescriptorFactory.fromResource(R.drawable.map_marker_left_cornering);
							description += "Hard Left Cornering";
						break;
						case MapEvent.EVENT_TYPE_TRIP_START:
							nickDebug("event_type_trip_start!!");
							tripStart.add(new LatLng(event.loc.getLatitude(),event.loc.getLongitude()));
						break;
						}

						// Only events that chose an icon become markers, titled with their
						// description.
						if(bd != null){
							mo = new MarkerOptions();
							mo.position(coords)
							.title(description)
							.icon(bd);
							// makes circle markers centered over the correct point
							if(event.type != MapEvent.EVENT_TYPE_BRAKING)
								mo.anchor((float) 0.42, (float) 0.42);

							mapView.addMarker(mo);
						}


					}

					// A failure drawing speeding or dashed lines is logged here and the start
					// marker is still added.
					try{
						nickDebug("number of polylineoptions: " + speeding.size());
						for(PolylineOptions po: speeding){
							Polyline pl = mapView.addPolyline(po);
							pl.setColor(Color.RED);
							pl.setZIndex(2);
						}
						int n = 0;
						// The first trip-start location replaces the route's first point as the
						// start marker. The route's first point is appended so the dashes end
						// where the drawn route begins; start events A and B give dashes A→B then
						// B→route start.
						if(tripStart.size() > 0){
							startPosition = tripStart.get(0);

							tripStart.add(latLngList.get(0));

							for(PolylineOptions po :getDashedLine(tripStart)){
								Polyline pl = mapView.addPolyline(po);
								if((n%2) == 0)
									pl.setColor(Color.parseColor("#1775A9"));
								else
									pl.setColor(Color.parseColor("#00000000"));
								pl.setColor(Color.parseColor("#1775A9"));
								pl.setZIndex(2);
								n++;
							}
						}
					}catch(Exception e){
						ExceptionTracker.log(e);
					}

					// Added after the loop so it uses the start position as changed by any
					// trip-start event.
					mapView.addMarker(new MarkerOptions()
					.position(startPosition)
					.title("Start")
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.map_marker_start)));

				}catch(Exception e){
					ExceptionTracker.log(e);
				}

			}else{
				((SupportMapFragment) getSupportFragmentManager()
						.findFragmentById(R.id.map)).getView().setVisibility(
								View.INVISIBLE);
				// With no points the map's view is hidden and this message shown; the header below
				// is filled either way.
				TextView noMapTextView = (TextView)findViewById(R.id.noMap);
				noMapTextView.setVisibility(View.VISIBLE);
			}




			tripHeader = (TextView)findViewById(R.id.map_trip_time_divider_time);
			tripHeader.setText(trip.getTripTime());

			phoneScore = (TextView)findViewById(R.id.map_phone_score);
			phoneScore.setText(trip.getPhoneScore());

			driveScore = (TextView)findViewById(R.id.map_drive_score);
			driveScore.setText(trip.getDrivingScore());

			milesDriven = (TextView)findViewById(R.id.map_miles_driven);
			// The distance arrives as a string and is shown to two decimals, so "3.5" displays as
			// "3.50".
			double miles = Double.parseDouble(trip.getMiles());
			milesDriven.setText(String.format ("%.2f", miles));

			dateTextView = (TextView)findViewById(R.id.map_header_date);
			String szDate = trip.getTripName();
			SimpleDateFormat sdf;
			// The same text parses differently by region: "03/04/15" is 4 March in the first
			// format and 3 April in the second.
			if(trip.showUK == 0)
				sdf = new SimpleDateFormat("MM/dd/yy");// UK time needs different dateformat
			else
				sdf = new SimpleDateFormat("dd/MM/yy");

			// If parsing fails, this current date remains, so the weekday shown is today's.
			Date date = new Date();

			try {
				date = sdf.parse(szDate);
			} catch (ParseException e) {
				ExceptionTracker.log(e);
				e.printStackTrace();
			}
			nickDebug("date: " + date.toString());

			dayTextView = (TextView)findViewById(R.id.map_header_day_of_week);

			// "EEEE" yields the full weekday name, shown upper-cased, such as "MONDAY".
			dayTextView.setText(DateFormat.format("EEEE", date).toString().toUpperCase());
			
			dateTextView.setText(szDate);

			/*Phone time, the values are in seconds, We calculate hours:Minutes:Seconds from it */

			int phone_time = Integer.parseInt(trip.getPhoneTime()), hourcal;

			// Splits total seconds into parts: 3725 gives 5 seconds, then 62 minutes, which
			// becomes 1 hour and 2 minutes.
			int phone_time_seconds = phone_time % 60;
			phone_time = phone_time / 60;
			hourcal = phone_time / 60;
			phone_time = phone_time % 60;

			// Hours and minutes, with their labels, are set only when non-zero; seconds are always
			// shown.
			if(hourcal > 0){
				phoneHours = (TextView)findViewById(R.id.map_phone_time_hour);
				phoneHours.setText(Integer.toString(hourcal));
				TextView phoneHoursLabel = (TextView) findViewById(R.id.map_phone_time_hour_label);
				phoneHoursLabel.setText("H");
			}
			if(phone_time > 0){
				phoneMinutes = (TextView)findViewById(R.id.map_phone_time_minute);
				phoneMinutes.setText(Integer.toString(phone_time));
				TextView phoneMinutesLabel = (TextView) findViewById(R.id.map_phone_time_miute_label);
				phoneMinutesLabel.setText("M");
			}
			phoneSeconds = (TextView)findViewById(R.id.map_phone_time_second);
			phoneSeconds.setText(Integer.toString(phone_time_seconds));

			/*Talk time for map activity.*/
			int talk_time = Integer.parseInt(trip.getTalkTime());

			// Same split as phone time, so 125 seconds shows 2 M and 5 seconds.
			int talk_time_seconds = talk_time % 60;
			talk_time = talk_time / 60;
			hourcal = talk_time / 60;
			talk_time = talk_time % 60;

			if(hourcal > 0){
				talkHours = (TextView)findViewById(R.id.map_talk_time_hour);
				talkHours.setText(Integer.toString(hourcal));
				TextView talkHoursLabel = (TextView) findViewById(R.id.map_talk_time_hour_label);
				talkHoursLabel.setText("H");
			}
			if(talk_time > 0){
				talkMinutes = (TextView)findViewById(R.id.map_talk_time_minute);
				talkMinutes.setText(Integer.toString(talk_time));
				TextView talkMinutesLabel = (TextView) findViewById(R.id.map_talk_time_minute_label);
				talkMinutesLabel.setText("M");
			}
			talkSeconds = (TextView)findViewById(R.id.map_talk_time_second);
			talkSeconds.setText(Integer.toString(talk_time_seconds));
		}catch(Exception ez){
			ExceptionTracker.log(ez);
		}
	}

	ViewTreeObserver observer;


	protected void onResume(){
		super.onResume();
		// Paired with the decrement in onPause, so the count tracks visible activities.
		AuditActivity.activityCount++;
	}

	/**
	 * Walks the view tree depth-first, detaching each background drawable's callback and clearing
	 * it before removing the children.
	 */
	private void unbindDrawables(View view) {
		if(view == null) return;
		try{
			if (view.getBackground() != null) 
			{
				view.getBackground().setCallback(null);
				view.setBackgroundDrawable(null);
				view.destroyDrawingCache();
			}

			if(view instanceof ViewGroup)
			{
				for(int i=0; i < ((ViewGroup)view).getChildCount(); i++)
				{
					unbindDrawables(((ViewGroup)view).getChildAt(i));
				}
				// AdapterView does not support removeAllViews and throws if it is called, so its
				// children are left attached.
				if(!(view instanceof AdapterView))
					((ViewGroup)view).removeAllViews();
			}
		}catch(Exception ez){
			ExceptionTracker.log(ez);
		}

	}
	protected void onPause(){
		super.onPause();
		AuditActivity.activityCount--;
	}
	protected void onDestroy(){
		super.onDestroy();
		System.out.println("ON DESTROY in  activity");
		try{

			System.out.println("ON destroy is called...");
			try{
				// layout is set only when the trip had points; otherwise it is null and
				// unbindDrawables returns at once.
				unbindDrawables(layout);}
			catch(Exception ez){
				ExceptionTracker.log(ez);
			}
		}catch(Exception e){
			ExceptionTracker.log(e);
		}
	}
	
	public void onBackButtonClicked(View v){
		onBackPressed();
	}
	
	@Override
	public void onBackPressed(){
		try{
			// Navigates to the declared parent activity before the default back handling runs.
			NavUtils.navigateUpFromSameTask(this);
			super.onBackPressed();}
		catch(Exception e){
			ExceptionTracker.log(e);
		}
	}
	public void nickDebug(String message){
		Log.d("nickDebug", message);
	}
	public void onMoreTripDetailsClick(View v){
		try{
			Intent i = new Intent(getApplicationContext(),TripDetail.class);
			i.putExtra("position", tripNumber);
			// Needed because the activity is started from the application context rather than an
			// activity.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}catch(Exception e){
			ExceptionTracker.log(e);
		}
	}
	
	/*
	 * Takes two LatLng points, divides them into smaller segments of distance approximately equal to 5
	 * returns a list of these smaller points
	 */
	public List<LatLng> splitLineSegment(LatLng start, LatLng end){
		// Cuts the leg into an even number of equal pieces about 5 metres long. For example, 27
		// metres gives 5, bumped to 6, pieces of 4.5 metres, producing 7 points: start, 5 stepped
		// points and end.
		List<LatLng> splitPoints = new ArrayList<LatLng>();
		
		double startingDistance = getDistance(start, end);
		nickDebug("startingDistance " + startingDistance);
		int numSegments = (int)(startingDistance / 5);
		// Rounding up to even makes the alternating dashes in getDashedLine line up with the leg's
		// pieces.
		if(numSegments % 2 == 1) numSegments++;
		nickDebug("number of segments: " + numSegments);
		double distance = startingDistance / numSegments;
		
		double heading = getHeading(start,end);
		nickDebug("distance " + distance + " heading " + heading);
		splitPoints.add(start);
		// Each new point steps from the previous one on the fixed start-to-end heading; end is
		// then added exactly rather than computed.
		for(int i = 0; i < numSegments-1; i++){
			LatLng beginPoint = splitPoints.get(splitPoints.size()-1);
			splitPoints.add(nextLatLng(beginPoint,heading,distance));
		}
		
		splitPoints.add(end);

		
		return splitPoints;
	}
	
	/*
	 * Takes a list of LatLng's and returns a list of PolylineOptions,
	 * representing a dashed line with a space between each drawn segment
	 */
	public List<PolylineOptions> getDashedLine(List<LatLng> lineOfPoints){
		// Each leg between consecutive input points is split, and every even-indexed split point
		// opens a new polyline. Points p0..p4 give p0–p1, p2–p3 and a lone p4, with the spans
		// between them left undrawn as gaps.
		List<PolylineOptions> polylineoptions = new ArrayList<PolylineOptions>();
		
		LatLng lastPoint = null;
		for(LatLng ll: lineOfPoints){
			// Reset per leg, so each leg starts with a drawn dash.
			int tripStartCounter = 0;
			
			if(lastPoint != null){
				List<LatLng> dashes = splitLineSegment(lastPoint, ll);
				
				for(LatLng ll2: dashes){
					if(tripStartCounter % 2 == 0){
						polylineoptions.add(new PolylineOptions());
						nickDebug("new PolylineOptions");
					}
					polylineoptions.get(polylineoptions.size()-1).add(ll2);
					tripStartCounter++;
				}
				
			}
			
			lastPoint = ll;
		}
		
		return polylineoptions;
	}
	
	/*
	 * Returns the approximate distance between two LatLng points (equirectangular approximation)
	 */
	public double getDistance(LatLng start, LatLng end){
		// Scales the degree differences to radians, shrinking longitude by the cosine of the mean
		// latitude. A 0.001-degree latitude change gives about 111 metres.
		final int R = 6378100; // Approx Earth’s radius in meters
		double latDistance = Math.toRadians(end.latitude - start.latitude);
		double lngDistance = Math.toRadians(end.longitude - start.longitude);
		double x = lngDistance * Math.cos(Math.toRadians((start.latitude + end.latitude) / 2));
		double distance = Math.sqrt(x * x + latDistance * latDistance) * R;
		
		return distance;
	}
	
	/*
	 * Returns the compass bearing of the line between two LatLng points
	 */
	public double getHeading(LatLng start, LatLng end){
		double longitudeDifference = end.longitude - start.longitude;
		double latitudeOne = Math.toRadians(start.latitude);
		double latitudeTwo = Math.toRadians(end.latitude);
		double longitudeDifferenceRadians = Math.toRadians(longitudeDifference);
		double y = Math.sin(longitudeDifferenceRadians) * Math.cos(latitudeTwo);
		double x = Math.cos(latitudeOne) * Math.sin(latitudeTwo) - Math.sin(latitudeOne) * Math.cos(latitudeTwo) * Math.cos(longitudeDifferenceRadians);
		// atan2 returns -180..180 degrees; adding 360 and taking the remainder maps this to
		// 0..360. Due east at the equator gives 90.
		return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
	}
	
	/*
	 * Takes a LatLng point, calculates a new point the given distance away at the given heading,
	 * returns that new LatLng point
	 */
	public LatLng nextLatLng(LatLng start, double heading, double distance){
		// Spherical destination-point formula: the distance becomes an angle by dividing by the
		// radius, then the new latitude and longitude follow from the start and heading.
		final int R = 6371000; //Radius of the Earth in meters
		double relativeDistance = distance  / R;
        double headingAngle = Math.toRadians(heading);
        double calculatedLatitude = Math.asin(Math.sin(Math.toRadians(start.latitude)) * Math.cos(relativeDistance) + 
            Math.cos(Math.toRadians(start.latitude)) * Math.sin(relativeDistance) * Math.cos(headingAngle));
        double longitudeArc = Math.atan2(Math.sin(headingAngle) * Math.sin(relativeDistance) * Math.cos(Math.toRadians(start.latitude)), Math.cos(relativeDistance) - 
            Math.sin(Math.toRadians(start.latitude)) * Math.sin(calculatedLatitude));
        // Adding 3π, taking the remainder by 2π and subtracting π wraps the longitude into -π..π,
        // so stepping east past 180 degrees comes out near -180.
        double calculatedLongitude = (Math.toRadians(start.longitude) + longitudeArc + Math.PI * 3) % (Math.PI * 2) - Math.PI;
        
        calculatedLatitude = Math.toDegrees(calculatedLatitude) % 360;
        calculatedLongitude = Math.toDegrees(calculatedLongitude) % 360;
		
        LatLng newLatLng = new LatLng(calculatedLatitude, calculatedLongitude);
        
		return newLatLng;
	}
}

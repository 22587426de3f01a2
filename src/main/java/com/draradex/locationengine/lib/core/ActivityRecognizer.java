/*
 * Turns windows of acceleration samples (plus gyroscope samples when gyroEnabled) into smoothed
 * activity probabilities and a grouped summary. recognize returns null until the handler's message
 * 0 has loaded the classifier and set state to 1. Each call gets per-class scores from the
 * classifier and blends them with the stored values by time decay. normalizeProbabilities rescales
 * them to two decimals that sum to 1.00, and summarizeActivities builds the returned set with
 * ON_FOOT and IN_VEHICLE parent entries.
 */
package com.draradex.locationengine.lib.core;

import com.draradex.locationengine.lib.machineLearning.FeatureExtractor;
import com.draradex.locationengine.lib.machineLearning.PairwiseClassifier;
import com.draradex.locationengine.lib.models.data.ActivityData;
import com.draradex.locationengine.lib.models.data.ActivityType;
import com.draradex.locationengine.lib.models.data.SensorDataArray;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

public final class ActivityRecognizer {

	// constants
	static final ActivityRecognizer INSTANCE = new ActivityRecognizer();

	// members
	public AtomicInteger state = new AtomicInteger(0); // running=1
	public ActivityRecognitionHandler handler = new ActivityRecognitionHandler(this);
	PairwiseClassifier classifier;
	/**
	 * The handler reads this to choose which model to load, so it must be set before message 0 is
	 * posted; recognize reads it to require gyro samples and to take the later of the two last
	 * timestamps.
	 */
	public boolean gyroEnabled;
	/**
	 * Keyed by ActivityType; these values carry over from one recognize call to the next and are
	 * rescaled in place by normalizeProbabilities.
	 */
	Map probabilities = new HashMap(); // recognized activities and their respective probabilities
	SortedSet activities = new TreeSet(); // sorted list of normalized activity probabilities
	/**
	 * Sensor time of the previous prediction; 0 means there is none yet, and recognize then uses
	 * the new scores without blending.
	 */
	long lastTimestamp;

	// constructor
	private ActivityRecognizer() {
	}

	// get the singleton instance
	public static ActivityRecognizer getInstance() {
		return INSTANCE;
	}

	// post-process sorted set of activities
	private TreeSet summarizeActivities() {
		// WALKING and RUNNING are kept and also summed into one ON_FOOT entry that holds them as
		// children. HOLDING gains a TILTING twin. IN_VEHICLE_STATIONARY is folded into DRIVING.
		// For example, DRIVING 0.50, IN_VEHICLE_STATIONARY 0.20 and IN_VEHICLE_HOLDING 0.10 give
		// DRIVING 0.70 and IN_VEHICLE 0.80.
		if (activities == null) {
			return null;
		}
		ActivityData onfootActivity = null;
		TreeSet sortedActivities = new TreeSet();
		ActivityData drivingActivity = null;
		ActivityData holdingActivity = null;
		ActivityData stationaryActivity = null;
		for (ActivityData activity : (SortedSet<ActivityData>) activities) {
			switch (activity.activity) {
			case IN_VEHICLE_STATIONARY:
			case IN_VEHICLE_HOLDING:
			case DRIVING:
				if (activity.activity == ActivityType.DRIVING) {
					drivingActivity = activity;
				} else if (activity.activity == ActivityType.IN_VEHICLE_HOLDING) {
					sortedActivities.add(activity);
					holdingActivity = activity;
				} else {
					stationaryActivity = activity;
				}
				break;
			case WALKING:
			case RUNNING:
				sortedActivities.add(activity);
				if (onfootActivity == null) {
					onfootActivity = new ActivityData();
					onfootActivity.activity = ActivityType.ON_FOOT;
					onfootActivity.timestamp = activity.timestamp;
					onfootActivity.children = new TreeSet();
				}
				onfootActivity.confidence += activity.confidence;
				onfootActivity.children.add(activity);
				break;
			case HOLDING:
				sortedActivities.add(activity);
				sortedActivities.add(new ActivityData(ActivityType.TILTING, activity.confidence, activity.timestamp));
				break;
			default:
				sortedActivities.add(activity);
				break;
			}
		}
		// add stationary activity probability to driving
		if (stationaryActivity != null) {
			if (drivingActivity == null) {
				drivingActivity = new ActivityData();
				drivingActivity.activity = ActivityType.DRIVING;
				drivingActivity.timestamp = stationaryActivity.timestamp;
			}
			drivingActivity.confidence += stationaryActivity.confidence;
		}
		if (drivingActivity != null) {
			sortedActivities.add(drivingActivity);
		}
		if ((drivingActivity != null) || (holdingActivity != null)) {
			ActivityData invehicleActivity = new ActivityData();
			invehicleActivity.activity = ActivityType.IN_VEHICLE;
			invehicleActivity.children = new TreeSet();
			if (drivingActivity != null) {
				invehicleActivity.confidence = drivingActivity.confidence;
				invehicleActivity.timestamp = drivingActivity.timestamp;
				invehicleActivity.children.add(drivingActivity);
			}
			if (holdingActivity != null) {
				invehicleActivity.confidence += holdingActivity.confidence;
				// When both entries exist, IN_VEHICLE takes the holding timestamp.
				invehicleActivity.timestamp = holdingActivity.timestamp;
				invehicleActivity.children.add(holdingActivity);
			}
			sortedActivities.add(invehicleActivity);
		}
		if (onfootActivity != null) {
			sortedActivities.add(onfootActivity);
		}
		return sortedActivities;
	}

	// normalize probability distribution
	private void normalizeProbabilities() {
		if ((activities == null) || (probabilities == null)) {
			return;
		}
		activities.clear();

		// Each confidence is divided by the total and truncated to two decimals, and the shortfall
		// from 100 hundredths is then added 0.01 at a time in the set's order. For example, 0.5,
		// 0.3 and 0.3 scale to 0.4545, 0.2727 and 0.2727, which truncate to 0.45, 0.27 and 0.27;
		// that is 99 hundredths, so the first entry gets 0.01.
		double sum = 0.0;
		for (Object key : probabilities.keySet()) {
			sum += ((ActivityData) probabilities.get(key)).confidence;
		}
		double scale = (sum > 0.0) ? (1.0 / sum) : 0.0;

		// Locale.US keeps a '.' decimal point so Double.valueOf can parse the text;
		// RoundingMode.DOWN truncates rather than rounds.
		DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
		format.applyPattern("0.00");
		format.setRoundingMode(RoundingMode.DOWN);

		int iSum = 0;
		for (Object key : probabilities.keySet()) {
			ActivityData activity = (ActivityData) probabilities.get(key);
			activity.confidence = Double.valueOf(format.format(activity.confidence * scale));
			iSum += Math.round(activity.confidence * 100);
			activities.add(activity);
		}

		// normalize sum to 100%
		int diff = 100 - iSum;
		new StringBuilder().append("sum=").append(iSum).append("|diff=").append(diff);
		while (diff > 0) {
			Iterator iterator = activities.iterator();
			while (iterator.hasNext() && (diff > 0)) {
				ActivityData activity = (ActivityData)iterator.next();
				activity.confidence += 0.01;
				diff--;
			}
		}
	}

	public final int getSampleWindowMs() {
		return (classifier != null) ? classifier.sampleWindowMs : 0;
	}

	// recognize activities from acceleration & gyroscope sensor data
	public final synchronized TreeSet recognize(SensorDataArray acceleration, SensorDataArray gyro) {
		// Returns null before the model is loaded, and when there are fewer than 3 acceleration
		// samples or, with gyroEnabled, fewer than 3 gyro samples.
		if ((state == null) || (activities == null) || (classifier == null) || (probabilities == null)
				|| (state.get() != 1)) {
			return null;
		}

		if ((acceleration == null) || (acceleration.samples.size() < 3) || (gyroEnabled && ((gyro == null) || (gyro.samples.size() < 3)))) {
			return null;
		}
		new StringBuilder().append("acceleration=").append(acceleration.samples.size()).append(gyroEnabled ? "|gyro=" + gyro.samples.size() : "");

		// adjust vehicle classes when the leading activity is confident
		ActivityData topActivity = (activities.size() > 0) ? (ActivityData) activities.first() : null;
		// A DRIVING leader adds the two in-vehicle subclasses to the classifier; WALKING, HOLDING,
		// STILL or SHAKING removes them along with their stored probabilities.
		if ((topActivity != null) && (topActivity.confidence >= 0.8)) {
			switch (topActivity.activity) {
			case DRIVING:
				if (classifier != null) {
					classifier.addClass(ActivityType.IN_VEHICLE_HOLDING.code);
					classifier.addClass(ActivityType.IN_VEHICLE_STATIONARY.code);
				}
				break;
			case WALKING:
			case HOLDING:
			case STILL:
			case SHAKING:
				clearVehicleStates();
				break;
			default:
				break;
			}
		}

		long prevTimestamp = lastTimestamp;
		long newTimestamp = gyroEnabled ? Math.max(acceleration.getLastTimestamp(), gyro.getLastTimestamp()) : acceleration.getLastTimestamp();
		Map<Integer, Double> prediction = classifier.predict(
				new FeatureExtractor(acceleration, gyro), 1.0);
		if ((prediction == null) || (prediction.size() <= 0)) {
			return null;
		}

		double prevWeight = 0.0;
		double curWeight = 1.0;
		// Decay constant is 5000 ms: a gap of 5000 ms gives prevWeight e^-1 ≈ 0.368 and curWeight
		// ≈ 0.632. A gap of 0 keeps the old value whole.
		if (prevTimestamp > 0) {
			prevWeight = Math.exp(-(Math.abs(prevTimestamp - newTimestamp)) / 5000.0);
			curWeight = 1.0 - prevWeight;
		}
		ActivityType type;
		ActivityData activity;
		for (Integer label : prediction.keySet()) {
			Double value = prediction.get(label);
			type = ActivityType.fromCode(label);
			activity = (ActivityData) probabilities.get(type);
			// A class seen for the first time starts at its score times curWeight, as if its
			// earlier value were 0.
			if (activity == null) {
				activity = new ActivityData(type, value.doubleValue() * curWeight, newTimestamp);
				probabilities.put(type, activity);
				continue;
			}
			activity.timestamp = newTimestamp;
			activity.confidence = (prevWeight * activity.confidence) + (curWeight * value);
		}
		lastTimestamp = newTimestamp;

		normalizeProbabilities();
		return summarizeActivities();
	}

	/**
	 * The non-short-circuit | makes both removals run; the probabilities are normalized again only
	 * if one of the two entries existed.
	 */
	final void clearVehicleStates() {
		if ((classifier == null) || (probabilities == null)) {
			return;
		}
		classifier.removeClass(ActivityType.IN_VEHICLE_HOLDING.code);
		classifier.removeClass(ActivityType.IN_VEHICLE_STATIONARY.code);
		if ((probabilities.remove(ActivityType.IN_VEHICLE_HOLDING) != null)
				| (probabilities.remove(ActivityType.IN_VEHICLE_STATIONARY) != null)) {
			normalizeProbabilities();
		}
	}
}

/*
 * Declares the callback that receives a sorted set of ActivityData results.
 */
package com.draradex.locationengine.lib.locationEngine.serviceStates;

import java.util.TreeSet;

import com.draradex.locationengine.lib.models.data.ActivityData;

public interface ActivityDataListener
{
	void onActivities(TreeSet<ActivityData> activities);
}

/*
 * Keeps one shared queue of geofences with unique GeofenceKeys and a queue of listeners. Each
 * successful add, remove or update is passed on to every listener. Mutations scan and change the
 * geofence queue under that queue's monitor and notify only after leaving it. Notifications hold
 * the listener queue's monitor, and a listener's exception is printed and logged without stopping
 * the others. After release both queues are null, so queries return null or 0 and mutations return
 * at once.
 */
package com.draradex.locationengine.lib.core;

import com.draradex.locationengine.lib.models.data.Geofence;
import com.draradex.locationengine.lib.models.data.GeofenceKey;
import com.draradex.locationengine.lib.util.ErrorLogger;
import com.draradex.locationengine.lib.util.IdentityCollections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * manages client defined region monitors (geo-fences) and notifies listeners when geo-fences are added, removed or updated
 */
public class GeofenceManager implements Releasable {

	// members
	public static GeofenceManager instance;
	public Queue listeners = new ConcurrentLinkedQueue<>(); // callback listeners for geofence events
	Queue geofences = new ConcurrentLinkedQueue<>(); // client configured geofences to track

	/**
	 * Creates the instance on the first call and returns that same one afterwards.
	 */
	public static GeofenceManager getInstance() {
		if (instance != null) {
			return instance;
		}
		return instance = new GeofenceManager();
	}

	/**
	 * Takes the geofence queue's lock so the scan cannot interleave with add, remove or update;
	 * key must be non-null.
	 */
	public Geofence findByKey(GeofenceKey key) {
		Queue geofences = this.geofences;
		if (geofences == null) {
			return null;
		}
		synchronized (geofences) {
			for (Object object : geofences) {
				Geofence geofence = (Geofence) object;
				if (key.equals(geofence.getKey())) {
					return geofence;
				}
			}
		}
		return null;
	}

	/**
	 * Matches on the owner field, not the key, and iterates without the lock; returns an empty
	 * list when nothing matches and throws on a null tag.
	 */
	public List findByTag(String tag) {
		Queue geofences = this.geofences;
		if (geofences == null) {
			return null;
		}
		List<Geofence> matches = new ArrayList();
		for (Object object : geofences) {
			Geofence geofence = (Geofence) object;
			if (tag.equals(geofence.owner)) {
				matches.add(geofence);
			}
		}
		return matches;
	}

	// release resources
	@Override
	public void release() {
		// Other methods work on local copies of these fields, so a call already running finishes
		// on the cleared queue instead of failing on null.
		if (geofences != null) {
			geofences.clear();
			geofences = null;
		}
		if (listeners != null) {
			listeners.clear();
			listeners = null;
		}
	}

	// add listener for geofence events to callback
	public final void addListener(GeofenceListener listener) {
		Queue listeners = this.listeners;
		if (listeners == null) {
			return;
		}
		synchronized (listeners) {
			// Registration uses the same monitor as notification, so it waits for a notification
			// in progress to finish.
			IdentityCollections.addIfAbsent(listeners, listener);
		}
	}

	// add geofence to tracking list
	public void addGeofence(Geofence geofence) {
		new StringBuilder().append("adding geofence:").append(geofence);

		Queue geofences = this.geofences;
		if (geofences == null) {
			return;
		}

		// An existing equal key wins: the new geofence is dropped and no listener is called. The
		// check and the add share one lock, so two callers cannot both insert the same key.
		final GeofenceKey key = geofence.getKey();
		synchronized (geofences) {
			for (Object object : geofences) {
				Geofence oldGeofence = (Geofence) object;
				if (key.equals(oldGeofence.getKey())) {
					return;
				}
			}
			geofences.add(geofence);
		}

		notifyAdded(geofence);
	}

	// get the count of geofences defined by the client on the specified tag
	public int countByTag(String tag) {
		// Uses the same owner match as findByTag but only counts, so no list is built.
		Queue geofences = this.geofences;
		if (geofences == null) {
			return 0;
		}
		int matches = 0;
		for (Object object : geofences) {
			Geofence geofence = (Geofence) object;
			matches += tag.equals(geofence.owner) ? 1 : 0;
		}
		return matches;
	}

	// get list of tracked geofences
	public Queue getGeofences() {
		// Returns the live queue, not a copy, so callers see later changes and can modify it
		// directly.
		return (geofences == null) ? null : geofences;
	}

	// remove geofence from tracking list
	public void removeGeofence(Geofence geofence) {
		new StringBuilder().append("removing geofence:").append(geofence);

		Queue geofences = this.geofences;
		if (geofences == null) {
			return;
		}

		boolean removed = false;
		// Removes at most the first entry with an equal key; listeners receive the argument, not
		// the stored instance.
		final GeofenceKey key = geofence.getKey();
		synchronized (geofences) {
			for (Iterator iterator = geofences.iterator(); iterator.hasNext();) {
				Geofence current = (Geofence) iterator.next();
				if (key.equals(current.getKey())) {
					iterator.remove();
					removed = true;
					break;
				}
			}
		}

		if (removed) {
			notifyRemoved(geofence);
		}
	}

	// update a tracked geofence
	public void updateGeofence(Geofence geofence) {
		new StringBuilder().append("updating geofence:").append(geofence);

		Queue geofences = this.geofences;
		if (geofences == null) {
			return;
		}

		boolean updated = false;
		final GeofenceKey key = geofence.getKey();
		synchronized (geofences) {
			for (Object object : geofences) {
				Geofence oldGeofence = (Geofence) object;
				if (key.equals(oldGeofence.getKey())) {
					// The stored instance stays queued; notification only when copyTo returns
					// true.
					updated = geofence.copyTo(oldGeofence);
					break;
				}
			}
		}

		// Listeners receive the argument rather than the stored instance, and an unknown key
		// notifies no one.
		if (updated) {
			notifyUpdated(geofence);
		}
	}

	// notify listeners of added geofence
	public final void notifyAdded(Geofence geofence) {
		Queue listeners = this.listeners;
		if (listeners == null) {
			return;
		}

		synchronized (listeners) {
			for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
				GeofenceListener listener = (GeofenceListener) iterator.next();
				try {
					listener.onGeofenceAdded(geofence);
				} catch (Exception e) {
					e.printStackTrace();
					ErrorLogger.logError("GeofenceManager", e);
				}
			}
		}
	}

	// notify listeners of removed geofence
	public final void notifyRemoved(Geofence geofence) {
		Queue listeners = this.listeners;
		if (listeners == null) {
			return;
		}

		synchronized (listeners) {
			for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
				GeofenceListener listener = (GeofenceListener) iterator.next();
				try {
					listener.onGeofenceRemoved(geofence);
				} catch (Exception e) {
					e.printStackTrace();
					ErrorLogger.logError("GeofenceManager", e);
				}
			}
		}
	}

	// notify listeners of updated geofence
	public final void notifyUpdated(Geofence geofence) {
		Queue listeners = this.listeners;
		if (listeners == null) {
			return;
		}

		synchronized (listeners) {
			for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
				GeofenceListener listener = (GeofenceListener) iterator.next();
				try {
					listener.onGeofenceUpdated(geofence);
				} catch (Exception e) {
					e.printStackTrace();
					ErrorLogger.logError("GeofenceManager", e);
				}
			}
		}
	}
}

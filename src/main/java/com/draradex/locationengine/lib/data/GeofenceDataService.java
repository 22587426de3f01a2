/*
 * Keeps an in-memory spatial index of the geofence manager's geofences and works out, for each
 * position, which indexed geofences are breached and which are entered. onUpdate builds the index
 * and registers an event relay with the manager; the add, remove and update callbacks then keep
 * the index, the breached queue and the active queue in step. updateBreaches depends on onUpdate
 * having run, because tileCoords is only created there. onFinish empties all state and unregisters
 * the relay, while onRelease also drops every collection so that later calls return early.
 */
package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.core.GeofenceListener;
import com.draradex.locationengine.lib.core.GeofenceManager;
import com.draradex.locationengine.lib.core.MapCallback;
import com.draradex.locationengine.lib.models.data.Geofence;
import com.draradex.locationengine.lib.models.data.GeofenceBreach;
import com.draradex.locationengine.lib.util.IdentityCollections;
import com.draradex.maputils.QuadkeyUtils;
import com.draradex.maputils.TileCoordinates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Indexes the manager's geofences by quadkey and evaluates breaches for each position against the
 * 3x3 tile neighborhood at zoom 15. It also keeps the active set of entered geofences. update and
 * finish only post ON_UPDATE and ON_FINISH to batchHandler.
 */
public final class GeofenceDataService extends MapCallback implements GeofenceListener {

    /**
     * Created by getInstance on its first call.
     */
    static GeofenceDataService instance;

    /**
     * The last position that updateBreaches evaluated. A repeat with the same timestamp, x, y and
     * altitude returns the previous breached queue unchanged.
     */
    public com.draradex.locationengine.lib.models.data.Position lastRequest;

    /**
     * Reused as the output of QuadkeyUtils.toTile. It is null before onUpdate and after onFinish
     * or onRelease, and while it is null updateBreaches recomputes nothing.
     */
    TileCoordinates tileCoords;

    Comparator breachComparator = new GeofenceDistanceComparator(this);
    DataEventRelay eventListener = new DataEventRelay(this);
    GeofenceDataServiceHandler batchHandler = new GeofenceDataServiceHandler(this);

    /**
     * Maps a quadkey string to a List of the Geofences whose center lies in that tile. The map is
     * concurrent, but each List is a plain ArrayList; the add, remove and update callbacks and the
     * lookups in updateBreaches hold the map's monitor while they touch the lists.
     */
    Map geofencesByQuadkey = new ConcurrentHashMap();
    /**
     * Geofences treated as entered. updateBreaches adds on ingress and removes on egress, and
     * isActive and the add helpers compare entries by GeofenceKey.
     */
    Queue activeGeofences = new ConcurrentLinkedQueue();
    /**
     * Result of the last updateBreaches call, with one entry per distinct key evaluated. It is
     * returned by reference, so callers see it refilled in place by the next call.
     */
    public Queue breachedGeofences = new ConcurrentLinkedQueue();

    GeofenceManager geofenceManager = GeofenceManager.getInstance();

    /**
     * Creates the service on the first call and returns that stored instance afterwards.
     */
    public static GeofenceDataService getInstance() {

        GeofenceDataService instance;

        if (null != GeofenceDataService.instance) {
            instance = GeofenceDataService.instance;
        }
        else {
            instance = new GeofenceDataService();
            GeofenceDataService.instance = instance;
        }

        return instance;

    }

    /**
     * Detaches the relay by nulling its service back-reference, releases the batch handler, and
     * clears then nulls every collection. Each public method reads these fields into locals and
     * checks them for null, so after release calls either do nothing or return null or false.
     */
    @Override
    protected final void onRelease() {

        breachComparator = null;

        geofenceManager = null;

        if (null != eventListener) {
            eventListener.service = null;
            eventListener = null;
        }

        if (batchHandler != null) {
            batchHandler.release();
            batchHandler = null;
        }

        Map geofencesByQuadkey;

        if (null != (geofencesByQuadkey = this.geofencesByQuadkey)) {

            geofencesByQuadkey.clear();

            this.geofencesByQuadkey = null;

        }

        lastRequest = null;

        Queue activeGeofences;
        if (null != (activeGeofences = this.activeGeofences)) {

            activeGeofences.clear();

            this.activeGeofences = null;

        }

        Queue breachedGeofences;
        if (null != (breachedGeofences = this.breachedGeofences)) {

            breachedGeofences.clear();

            this.breachedGeofences = null;

        }

        tileCoords = null;

    }

    /**
     * Builds the quadkey index from geofenceManager.getGeofences(), putting each geofence into the
     * list for the quadkey of its center. If args holds a List of GeofenceKey under
     * "ingressGeofenceKeys", each geofence whose key matches is marked active and added to the
     * active queue, which restores the entered set. The relay is registered with the manager after
     * the build, even when getGeofences returns null.
     */
    @Override
    protected final void onUpdate(final Map args) {

        GeofenceManager geofenceManager = this.geofenceManager;
        Map geofencesByQuadkey = this.geofencesByQuadkey;
        Queue activeGeofences = this.activeGeofences;
        DataEventRelay eventListener = this.eventListener;

        if (null != geofenceManager && null != geofencesByQuadkey && null != activeGeofences && null != eventListener) {

            // reset tile coords
            tileCoords = new TileCoordinates();

            // capture the current set of geofences
            Queue geofences = geofenceManager.getGeofences();
            if (null != geofences) {

                // copy ingress if it exists
                List ingressGeofenceKeys = null != args ? (List) args.get("ingressGeofenceKeys") : null;

                Iterator geofencesIter = geofences.iterator();
                while (geofencesIter.hasNext()) {

                    final Geofence geofence = (Geofence) geofencesIter.next();
                    final com.draradex.locationengine.lib.models.data.GeofenceKey geofenceKey = geofence.getKey();
                    final String quadkey = QuadkeyUtils.toQuadkey(
                            geofence.latitude,
                            geofence.longitude
                    );

                    // concurrent, grouped collection for quadkey
                    List geofenceList = (List) geofencesByQuadkey.get(quadkey);
                    // Lists are created on demand, so an index entry never maps to null here;
                    // onGeofenceRemoved deletes the entry again once its list becomes empty.
                    if (null == geofenceList) {
                        geofenceList = new ArrayList();
                        geofencesByQuadkey.put(quadkey, geofenceList);
                    }
                    // Unlike onGeofenceAdded, this step does not check for an existing key.
                    // updateBreaches evaluates each key only once, so a repeated entry is not
                    // breached twice.
                    geofenceList.add(geofence);
                    new StringBuilder().append(quadkey).append("->").append(geofence);


                    // restore the active set
                    if (null != ingressGeofenceKeys) {

                        // restore active geofences on start
                        Iterator ingressGeofenceKeysIter = ingressGeofenceKeys.iterator();
                        while (ingressGeofenceKeysIter.hasNext()) {

                            final com.draradex.locationengine.lib.models.data.GeofenceKey k = (com.draradex.locationengine.lib.models.data.GeofenceKey) ingressGeofenceKeysIter.next();

                            // found a match and should add to the active list
                            if (geofenceKey.equals(k)) {

                                geofence.active = true;
                                activeGeofences.add(geofence);

                                new StringBuilder().append("adding saved ingress:").append(k);

                                break;

                            }

                        }

                    }

                }

            }

            geofenceManager.addListener(eventListener);

        }

    }

    /**
     * Recomputes breaches for one position. The candidates are all currently active geofences plus
     * every indexed geofence in the 3x3 block of zoom-15 tiles around the position. Each distinct
     * key gets a fresh GeofenceBreach, and the breached queue is cleared and refilled. The method
     * is synchronized on the service, so two calls never interleave.
     */
    public final synchronized Queue updateBreaches(final com.draradex.locationengine.lib.models.data.Position request) {

        TileCoordinates tileCoords = this.tileCoords;
        Queue breachedGeofences = this.breachedGeofences;
        Map geofencesByQuadkey = this.geofencesByQuadkey;
        Queue activeGeofences = this.activeGeofences;
        // Before onUpdate has run, or after release, nothing is recomputed.
        if (null != tileCoords && null != breachedGeofences && null != geofencesByQuadkey && null != activeGeofences) {

            // only if the location has changed
            if (null == lastRequest
                    || request.timestamp != lastRequest.timestamp
                    || request.x != lastRequest.x
                    || request.y != lastRequest.y
                    || request.altitude != lastRequest.altitude) {

                // lastRequest is stored before the evaluation runs.
                lastRequest = request;

                // initialize geofence list with a copy of active geofences
                List geofenceList = new ArrayList();
                synchronized (activeGeofences) {
                    for (Object obj : activeGeofences){
                        geofenceList.add((Geofence)obj);
                    }
                }

                // loop over the request tile and neighbors
                QuadkeyUtils.toTile(
                        request.x,
                        request.y,
                        15,
                        tileCoords
                );
                final int tileX = tileCoords.x;
                final int tileY = tileCoords.y;
                final int zoom = tileCoords.zoom;

                // Example: tile (100, 200) scans x 99..101 and y 199..201, which is nine quadkeys.
                // At tile 0 the neighbor coordinate -1 is passed to tileToQuadkey unchanged.
                for (int quadX = tileX - 1; quadX <= tileX + 1; quadX++) {

                    for (int quadY = tileY - 1; quadY <= tileY + 1; quadY++) {

                        // generate the quadkey
                        final String quadkey = QuadkeyUtils.tileToQuadkey(quadX, quadY, zoom);

                        synchronized (geofencesByQuadkey) {

                            // This is an exact-match lookup; a quadkey with no list adds no
                            // candidates.
                            final List neighborhoodList = (List) geofencesByQuadkey.get(quadkey);

                            final int neighborhoodListSize = null != neighborhoodList ? neighborhoodList.size() : 0;

                            if (neighborhoodListSize > 0) {

                                new StringBuilder()
                                        .append("quadkey=").append(quadkey)
                                        .append(",numGeofenceList=").append(neighborhoodListSize);

                                geofenceList.addAll(neighborhoodList);

                            }

                        }

                    }

                }

                // seenGeofenceKeys keeps the first instance for each key. deactivatedGeofenceKeys
                // collects the egress keys for the pruning pass that follows.
                final Set seenGeofenceKeys = new HashSet();
                final Set deactivatedGeofenceKeys = new HashSet();

                // read the geofence list
                synchronized (breachedGeofences) {

                    // The queue is cleared and refilled under its own lock, so code that also
                    // locks it, such as onGeofenceRemoved, never sees a half-filled result.
                    breachedGeofences.clear();

                    int numGeofenceList = geofenceList.size();

                    for (int i = 0; i < numGeofenceList; i++){
                        final Geofence geofence = (Geofence)geofenceList.get(i);
                        com.draradex.locationengine.lib.models.data.GeofenceKey geofenceKey = geofence.getKey();

                        // update the breach once per geofence key
                        if (seenGeofenceKeys.add(geofenceKey)) {

                            final com.draradex.locationengine.lib.models.data.GeofenceBreach geofenceBreach = new com.draradex.locationengine.lib.models.data.GeofenceBreach(geofence, request);
                            new StringBuilder().append("geofenceBreach=").append(geofenceBreach);

                            // set breach and reset flags
                            geofence.breach = geofenceBreach;
                            // After this reset, active ends true only for a geofence newly added
                            // to the active set by this call. An ingress, or a zero distance with
                            // no ingress band, tries to activate; an egress marks the key for
                            // removal from the active set.
                            geofence.active = false;
                            // Example: the first ingress for a key adds it to the active queue and
                            // leaves active true. A second call at a new position that is still
                            // inside finds the key already present, so active ends false while the
                            // geofence stays in the active queue.
                            geofence.expired = false;

                            // ingress first
                            if (geofenceBreach.ingress) {
                                // only handle this if the geofence isn't already active
                                if (tryAddActive(geofence)){ geofence.active = true;}

                            } else if (geofenceBreach.egress) {
                                // outside the geofence
                                // geofence is deactivated
                                deactivatedGeofenceKeys.add(geofenceKey);

                            } else if (geofenceBreach.distance == 0 && geofenceBreach.distanceMinIngress == geofenceBreach.distanceMaxIngress) {
                                // only handle this if the geofence isn't already active
                                if (tryAddActive(geofence)){ geofence.active = true;}

                            }

                            // Every evaluated key lands in the breached queue whatever its
                            // outcome, so the result also lists geofences that were neither
                            // entered nor left.
                            breachedGeofences.add(geofence);

                        }

                    }

                }

                // update active list
                synchronized (activeGeofences) {

                    // clear expired active geofences
                    final Iterator activeGeofencesIter = activeGeofences.iterator();
                    while (activeGeofencesIter.hasNext()) {

                        final Geofence geofence = (Geofence) activeGeofencesIter.next();

                        // this geofence has expired
                        if (deactivatedGeofenceKeys.contains(geofence.getKey())) {

                            // expired ends true only for active geofences found outside in
                            // this pass; the breach loop above had just reset it to
                            // false.
                            geofence.expired = true;
                            // Every entry is checked, so if the queue held the same key twice,
                            // both entries are removed.
                            activeGeofencesIter.remove();

                        }
                    }
                }

            }

        }

        // Returns the live breached queue, or null after release.
        return breachedGeofences;

    }

    /**
     * Adds a geofence to the list for its center's quadkey, and does nothing if a geofence with
     * the same key is already in that list. The duplicate check covers only that one quadkey, so
     * the same key stored under another quadkey is not detected here; moves are handled by
     * onGeofenceUpdated. After release the call does nothing.
     */
    @Override
    public final void onGeofenceAdded(final Geofence geofence) {
        Map geofencesByQuadkey;
        if (null != (geofencesByQuadkey = this.geofencesByQuadkey)) {
            com.draradex.locationengine.lib.models.data.GeofenceKey key = geofence.getKey();
            String quadkey = QuadkeyUtils.toQuadkey(geofence.latitude, geofence.longitude);

            // maybe this is a new quadkey value ?
            Set quadkeys = geofencesByQuadkey.keySet();
            // The duplicate check and the list insert or creation happen under one hold of the
            // map's monitor.
            synchronized (geofencesByQuadkey) {
                Iterator quadkeysIter = quadkeys.iterator();
                while (quadkeysIter.hasNext()) {
                    final String k = (String) quadkeysIter.next();

                    // got a matching quadkey
                    if (quadkey.equals(k)) {
                        List geofenceList = (List) geofencesByQuadkey.get(k);

                        // skip a geofence that is already present
                        int numGeofenceList = geofenceList.size();
                        for (int i = 0; i < numGeofenceList; i++){
                            final Geofence existingGeofence = (Geofence) geofenceList.get(i);
                            final com.draradex.locationengine.lib.models.data.GeofenceKey existingKey = existingGeofence.getKey();
                            if (key.equals(existingKey)) return;
                        }

                        geofenceList.add(geofence);

                        return;

                    }

                }
                // new quadkey
                List geofenceList = new ArrayList();
                geofenceList.add(geofence);
                geofencesByQuadkey.put(quadkey, geofenceList);
            }
        }
    }

    /**
     * Removes the first entry with this key from the list for the geofence's quadkey, and deletes
     * that quadkey once its list becomes empty. Only if something was removed does it also take
     * the first matching entry out of the breached and active queues. The quadkey comes from the
     * coordinates of the geofence passed in, which must match where it is indexed; for that reason
     * onGeofenceUpdated passes the stored instance.
     */
    @Override
    public final void onGeofenceRemoved(final Geofence geofence) {

        Map geofencesByQuadkey = this.geofencesByQuadkey;
        Queue breachedGeofences = this.breachedGeofences;
        Queue activeGeofences = this.activeGeofences;

        if (null != geofencesByQuadkey && null != breachedGeofences && null != activeGeofences) {

            final com.draradex.locationengine.lib.models.data.GeofenceKey key = geofence.getKey();
            final String quadkey = QuadkeyUtils.toQuadkey(
                    geofence.latitude,
                    geofence.longitude
            );

            // remove the geofence key
            boolean removed = false;
            Set quadkeys = geofencesByQuadkey.keySet();
            synchronized (geofencesByQuadkey) {
                Iterator quadkeysIter = quadkeys.iterator();
                // Testing !removed ends the walk after the quadkey that held the key.
                while (quadkeysIter.hasNext() && !removed) {
                    final String k = (String) quadkeysIter.next();
                    if (quadkey.equals(k)) {
                        final List existingGeofenceList = (List) geofencesByQuadkey.get(k);
                        int existingGeofenceListSize = existingGeofenceList.size();
                        for (int i = 0; i < existingGeofenceListSize; i++){
                            final Geofence existingGeofence = (Geofence) existingGeofenceList.get(i);
                            final com.draradex.locationengine.lib.models.data.GeofenceKey existingKey = existingGeofence.getKey();
                            if (key.equals(existingKey)) {
                                existingGeofenceList.remove(i);
                                removed = true;
                                break;
                            }
                        }
                    }
                    // remove this quadkey when it is empty
                    if (removed && ((List) geofencesByQuadkey.get(k)).size() == 0) {
                        quadkeysIter.remove();
                    }

                }
            }

            // If the key was not found in the index, the breached and active queues are left
            // untouched, even if they hold that key.
            if (removed) {

                synchronized (breachedGeofences) {

                    Iterator breachedGeofencesIter = breachedGeofences.iterator();
                    while (breachedGeofencesIter.hasNext()) {
                        final Geofence existingGeofence = (Geofence) breachedGeofencesIter.next();
                        final com.draradex.locationengine.lib.models.data.GeofenceKey existingKey = existingGeofence.getKey();
                        if (key.equals(existingKey)) {
                            breachedGeofencesIter.remove();
                            break;
                        }
                    }

                }

                synchronized (activeGeofences) {

                    Iterator activeGeofencesIter = activeGeofences.iterator();
                    while (activeGeofencesIter.hasNext()) {
                        final Geofence existingGeofence = (Geofence) activeGeofencesIter.next();
                        final com.draradex.locationengine.lib.models.data.GeofenceKey existingKey = existingGeofence.getKey();
                        if (key.equals(existingKey)) {
                            activeGeofencesIter.remove();
                            break;
                        }
                    }

                }

            }

        }

    }

    /**
     * Resets the service to its state before onUpdate. The three collections are emptied rather
     * than dropped, and lastRequest and tileCoords are nulled, so updateBreaches does nothing
     * until the next onUpdate. The relay is then removed by identity from the manager's listener
     * queue while that queue's lock is held. After release, when fields are null, this does
     * nothing.
     */
    @Override
    protected final void onFinish(final Map args) {

        Map geofencesByQuadkey = this.geofencesByQuadkey;
        Queue breachedGeofences = this.breachedGeofences;
        Queue activeGeofences = this.activeGeofences;
        GeofenceManager geofenceManager = this.geofenceManager;
        DataEventRelay eventListener = this.eventListener;

        if (null != geofencesByQuadkey && null != breachedGeofences && null != activeGeofences
                && null != geofenceManager && null != eventListener) {

            geofencesByQuadkey.clear();
            breachedGeofences.clear();
            activeGeofences.clear();
            lastRequest = null;
            tileCoords = null;

            // stop listening to the geofence manager
            Queue listeners = geofenceManager.listeners;
            if (null != listeners) {
                synchronized (listeners) {
                    IdentityCollections.removeByIdentity(listeners, eventListener);
                }
            }

        }

    }

    /**
     * Looks for the stored geofence with this key in every quadkey list. If the quadkey is
     * unchanged, it calls geofence.copyTo(existingGeofence) and leaves the stored entry in
     * place. If the geofence moved, it is removed and added again, which also drops it from the
     * active and breached sets. An unknown key changes nothing.
     */
    @Override
    public final void onGeofenceUpdated(final Geofence geofence) {

        Map geofencesByQuadkey;
        if (null != (geofencesByQuadkey = this.geofencesByQuadkey)) {
            final com.draradex.locationengine.lib.models.data.GeofenceKey key = geofence.getKey();
            final String quadkey = QuadkeyUtils.toQuadkey(
                    geofence.latitude,
                    geofence.longitude
            );

            // find the key
            Set quadkeys = geofencesByQuadkey.keySet();
            // Every quadkey is scanned, because the stored position may differ from the new one.
            synchronized (geofencesByQuadkey) {
                Iterator quadkeysIter = quadkeys.iterator();
                while (quadkeysIter.hasNext()) {
                    final String k = (String) quadkeysIter.next();
                    final List geofenceList = (List) geofencesByQuadkey.get(k);
                    int geofenceListSize = geofenceList.size();
                    for (int i = 0; i < geofenceListSize; i++){
                        final Geofence existingGeofence = (Geofence) geofenceList.get(i);
                        final com.draradex.locationengine.lib.models.data.GeofenceKey existingKey = existingGeofence.getKey();
                        if (key.equals(existingKey)) {

                            if (quadkey.equals(k)) {
                                geofence.copyTo(existingGeofence);
                            } else {
                                // This runs while the map's monitor is held; both callees lock it
                                // again, which Java's reentrant monitors allow. The stored
                                // instance is passed to removal so that its old coordinates lead
                                // to the old quadkey.
                                onGeofenceRemoved(existingGeofence);
                                onGeofenceAdded(geofence);
                            }

                            // The scan stops after the first matching key, so the walk does not go
                            // on over the key set that the remove and add have just changed.
                            return;

                        }
                    }
                }
            }

        }

    }

    /**
     * Matches by GeofenceKey, not by instance, so a different object with the same key counts as
     * active. After release this returns false.
     */
    public final boolean isActive(final Geofence geofence) {

        Queue activeGeofences = this.activeGeofences;
        if (null != activeGeofences) {

            final com.draradex.locationengine.lib.models.data.GeofenceKey key = geofence.getKey();
            synchronized (activeGeofences) {
                Iterator activeGeofencesIter = activeGeofences.iterator();
                while (activeGeofencesIter.hasNext()) {
                    final Geofence existingGeofence = (Geofence) activeGeofencesIter.next();
                    final com.draradex.locationengine.lib.models.data.GeofenceKey existingKey = existingGeofence.getKey();
                    if (key.equals(existingKey)) {
                        return true;
                    }
                }
            }

        }

        return false;

    }

    // add this geofence to the active set if it's missing
    public final void addActive(final Geofence geofence) {

        // Unlike the breach pass, this clears expired on the newly added geofence, but it does not
        // set active. An existing key leaves both the queue and the flags untouched.
        Queue activeGeofences = this.activeGeofences;
        if (null != activeGeofences) {

            final com.draradex.locationengine.lib.models.data.GeofenceKey key = geofence.getKey();
            synchronized (activeGeofences) {
                Iterator activeGeofencesIter = activeGeofences.iterator();
                while (activeGeofencesIter.hasNext()) {
                    final Geofence existingGeofence = (Geofence) activeGeofencesIter.next();
                    final com.draradex.locationengine.lib.models.data.GeofenceKey existingKey = existingGeofence.getKey();
                    if (key.equals(existingKey)) {
                        return;
                    }
                }
                activeGeofences.add(geofence);
                geofence.expired = false;
            }

        }

    }

    // adds the geofence to the active set unless it is already there; true if it was added
    private boolean tryAddActive(final Geofence geofence) {

        // The check and the add happen under the queue's lock, so calls through this method or
        // addActive cannot both add the same key. After release this returns false.
        Queue activeGeofences = this.activeGeofences;
        if (null != activeGeofences) {

            final com.draradex.locationengine.lib.models.data.GeofenceKey key = geofence.getKey();
            synchronized (activeGeofences) {
                Iterator activeGeofencesIter = activeGeofences.iterator();
                while (activeGeofencesIter.hasNext()) {
                    final Geofence existingGeofence = (Geofence) activeGeofencesIter.next();
                    final com.draradex.locationengine.lib.models.data.GeofenceKey existingKey = existingGeofence.getKey();
                    if (key.equals(existingKey)) {
                        return false;
                    }
                }
                activeGeofences.add(geofence);
                return true;
            }

        }

        return false;
    }

    /**
     * Returns breaches for the geofences around a position, nearest center first. It searches the
     * 3x3 tile block at zoom 15 and, while nothing has been found, at zoom 13, 11 and so on down
     * to 1. Index keys are matched by prefix, so an entry stored under a longer quadkey inside a
     * searched tile also counts. Returns an empty list when nothing is found at any zoom, and null
     * after release.
     */
    public final List getNearbyGeofences(final com.draradex.locationengine.lib.models.data.Position request) {

        List breaches = null;

        Map geofencesByQuadkey = this.geofencesByQuadkey;
        Comparator breachComparator = this.breachComparator;

        if (null != geofencesByQuadkey && null != breachComparator) {

            breaches = new ArrayList();

            // loop over coarser zoom levels until nearby breaches are found
            final TileCoordinates tile = new TileCoordinates();
            int zoom = 15;
            // Example: if nothing lies within the zoom-15 block, the search moves to zoom 13,
            // whose tiles are four times wider. The loop stops at the first zoom that yields any
            // breach.
            while (breaches.isEmpty() && zoom > 0) {

                // get request tile
                QuadkeyUtils.toTile(
                        request.x,
                        request.y,
                        zoom,
                        tile
                );
                final int tileX = tile.x;
                final int tileY = tile.y;

                // loop over 3x3 tile mesh
                for (int i = tileX - 1; i <= tileX + 1; i++) {

                    for (int j = tileY - 1; j <= tileY + 1; j++) {

                        // tile -> quadkey
                        String quadkey = QuadkeyUtils.tileToQuadkey(i, j, zoom);

                        final Set quadkeys = geofencesByQuadkey.keySet();
                        // The whole key set is scanned once for each of the nine tiles, under the
                        // map's monitor.
                        synchronized (geofencesByQuadkey) {
                            Iterator quadkeysIter = quadkeys.iterator();
                            while (quadkeysIter.hasNext()) {
                                final String k = (String) quadkeysIter.next();
                                if (!k.startsWith(quadkey)) continue;


                                // do we have any geofences in this neighborhood
                                final List geofenceList = (List) geofencesByQuadkey.get(k);
                                final int geofenceListSize = null != geofenceList ? geofenceList.size() : 0;

                                if (geofenceListSize > 0) {

                                    new StringBuilder()
                                            .append("quadkey=").append(k)
                                            .append(",numGeofenceList=").append(geofenceListSize);

                                    // geofence list - add to breaches and sort for closest distance
                                    for (int l = 0; l < geofenceListSize; l++) {

                                        final Geofence geofence = (Geofence) geofenceList.get(l);
                                        final GeofenceBreach geofenceBreach = new GeofenceBreach(geofence, request);

                                        breaches.add(geofenceBreach);

                                    }

                                }
                            }
                        }

                    }

                }

                // loop counter
                zoom -= 2;

            }

            // sort breaches by closest proximity to current position
            Collections.sort(breaches, breachComparator);

        }

        return breaches;

    }

	/**
	 * Does not call onUpdate itself. It calls suspend and then resume on batchHandler, and then
	 * posts ON_UPDATE with args. After release the handler is null and nothing is posted.
	 */
	@Override
	public final void update(final Map args) {

        final GeofenceDataServiceHandler batchHandler = this.batchHandler;
	    if(null != batchHandler) {

            batchHandler.suspend();
            batchHandler.resume();
            batchHandler.sendMessage(GeofenceDataServiceHandler.ON_UPDATE, args);

        }

	}

	/**
	 * Follows the same sequence with ON_FINISH, and args travels with the message unchanged.
	 */
	@Override
	public final void finish(final Map args) {

        final GeofenceDataServiceHandler batchHandler = this.batchHandler;
	    if(null != batchHandler) {

            batchHandler.suspend();
            batchHandler.resume();
            batchHandler.sendMessage(GeofenceDataServiceHandler.ON_FINISH, args);

        }

	}

}

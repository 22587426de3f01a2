/*
 * Keeps the registered clients, grouped by client type, both in the client database table and in
 * memory, and starts or stops the location engine as that set goes from empty to non-empty and
 * back. The constructor loads stored clients through a ClientLookup. saveClient and removeClient
 * first change the table inside a transaction, then the in-memory map, and post a start or stop
 * message when the map's emptiness changes. ControllerHandler delivers those messages one at a
 * time to dispatchMessage, and idleState holds back a start until onShutdown reports that the
 * previous stop finished. After release the fields are null, and the null checks in each method
 * turn later calls into no-ops.
 */
package com.draradex.locationengine.apklib.locationEngine.serviceControllers;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Message;

import com.draradex.locationengine.apklib.locationEngine.LocationEngineDatabase;
import com.draradex.locationengine.apklib.locationEngine.LocationEngineService;
import com.draradex.locationengine.apklib.models.Client;
import com.draradex.locationengine.apklib.models.ClientKey;
import com.draradex.locationengine.apklib.models.ClientType;
import com.draradex.locationengine.lib.core.Releasable;
import com.draradex.locationengine.lib.locationEngine.ActivityListener;
import com.draradex.locationengine.lib.locationEngine.LocationEngineCore;
import com.draradex.locationengine.lib.locationEngine.EngineLocationListener;
import com.draradex.locationengine.lib.locationEngine.ShutdownListener;
import com.draradex.locationengine.lib.models.data.Position;
import com.draradex.locationengine.lib.util.IdentityCollections;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ControllerBase implements Releasable,
		ActivityListener, EngineLocationListener,
		ShutdownListener {

	/**
	 * 0 while no stop is in progress. MSG_STOP_ENGINE sets it to 1 and onShutdown sets it back to
	 * 0, and a start is only carried out at 0. release sets it to null.
	 */
	AtomicInteger idleState = new AtomicInteger(0);

	/**
	 * The start message is posted by the constructor and saveClient through scheduleEngineStart,
	 * and the stop message by removeClient; dispatchMessage handles both.
	 */
	private static final int MSG_START_ENGINE = 0;
	private static final int MSG_STOP_ENGINE = 1;

	/**
	 * Field initializers run before this body, so handler and clientsByType already exist here
	 * even though they are declared below. Each loaded client is filed under its type, then under
	 * its key, and a later client with the same key replaces the earlier one. Example: two stored
	 * clients of one type with different keys give one type entry holding two clients, and one
	 * start message.
	 */
	public ControllerBase(LocationEngineService service, LocationEngineCore coreEngine, LocationEngineDatabase store, ClientLookup clientSource) {
		this.service = service;
		engine = coreEngine;
		this.store = store;

		final List allClients = clientSource.lookupClients(store);
		// A null list from the lookup counts as empty, so no start is scheduled.
		final int allClientCount = allClients != null ? allClients.size() : 0;

		if (allClientCount > 0) {

			for (int i = 0; i < allClientCount; i++) {

				final Client client = (Client) allClients.get(i);
				final ClientType type = client.type;

				Map clients = (Map) clientsByType.get(type);
				if (clients == null) {
					clients = new HashMap();
					clientsByType.put(type, clients);
				}

				clients.put(client.getKey(), client);
			}
		}

		if (clientsByType.size() > 0) {
			scheduleEngineStart();
		}
	}

	LocationEngineService service;
	public LocationEngineCore engine;
	LocationEngineDatabase store;
	/**
	 * Handler's no-argument constructor binds to the Looper of the current thread, so the
	 * controller must be built on a thread that has one, and all messages run one by one on that
	 * thread.
	 */
	ControllerHandler handler = new ControllerHandler(this);
	/**
	 * Maps ClientType to a plain HashMap of ClientKey to Client; only this outer map is
	 * concurrent.
	 */
	Map clientsByType = new ConcurrentHashMap();
	/**
	 * True between a handled start and the matching stop, so repeated start messages don't
	 * register the listeners and update the engine twice.
	 */
	boolean running = false;

	//-----------------------------------------------------------------------------------------------------------------
	private void scheduleEngineStart() {

		final ControllerHandler controllerHandler = handler;
		if (controllerHandler != null) {

			controllerHandler.sendEmptyMessage(MSG_START_ENGINE);
		}
	}

	//-----------------------------------------------------------------------------------------------------------------
	protected final Map clientsOf(ClientType type) {
		final Map clients = clientsByType;
		return clients != null ? (Map) clients.get(type) : null;
	}

	//-----------------------------------------------------------------------------------------------------------------
	@Override
	public void release() {

		service = null;

		final LocationEngineCore coreEngine = engine;
		if (coreEngine != null) {
			coreEngine.release();
			engine = null;
		}

		store = null;

		idleState = null;

		// Removing all callbacks and messages drops any queued start, stop or subclass message.
		// Clearing controller makes ControllerHandler ignore any message that still arrives.
		final ControllerHandler controllerHandler = handler;
		if (controllerHandler != null) {
			controllerHandler.removeCallbacksAndMessages(null);
			controllerHandler.controller = null;
			handler = null;
		}

		final Map clientsByType = this.clientsByType;
		if (clientsByType != null) {

			Collection clients = clientsByType.values();

			// Each inner map is cleared first, then removed through the values iterator, which
			// also takes its type out of the outer map.
			synchronized (clientsByType) {
				Iterator clientIterator = clients.iterator();

				while (clientIterator.hasNext()) {

					((Map) clientIterator.next()).clear();
					clientIterator.remove();
				}
			}

			this.clientsByType = null;
		}
	}

	//-----------------------------------------------------------------------------------------------------------------
	protected void dispatchMessage(Message msg) {

		final ControllerHandler controllerHandler = handler;
		if (controllerHandler != null) {

			// Runs on the handler's thread. Ids other than the two below match no case here and
			// are ignored.
			switch (msg.what) {

				case MSG_START_ENGINE:

					final LocationEngineCore coreEngine = engine;
					final AtomicInteger idleState = this.idleState;
					final ControllerHandler controllerHandlerLocal = handler;

					// If the engine is already running, a start does nothing, so scheduling extra
					// starts does no harm.
					if ((coreEngine != null) && (idleState != null) && (controllerHandlerLocal != null) && !running) {

						// At 0 this controller is added as activity and location listener, at most
						// once each through addIfAbsent under the queue's own lock, and the engine
						// is then updated with an empty options map.
						if (idleState.get() == 0) {

							Map options = new HashMap();

							Queue activityListeners = coreEngine.activityListeners;
							if (activityListeners != null) {
								synchronized (activityListeners) {
									IdentityCollections.addIfAbsent(activityListeners, this);
								}
							}

							Queue locationListeners = coreEngine.locationListeners;
							if (locationListeners != null) {
								synchronized (locationListeners) {
									IdentityCollections.addIfAbsent(locationListeners, this);
								}
							}

							coreEngine.update(options);
							running = true;

						} else {
							// A stop is still in progress, so the start is posted again. This
							// repeats until onShutdown sets the state back to 0.
							controllerHandlerLocal.sendEmptyMessage(MSG_START_ENGINE);
						}
					}

					break;

				case MSG_STOP_ENGINE:

					final LocationEngineCore coreEngine1 = engine;
					final AtomicInteger idleState1 = this.idleState;

					// A stop is only carried out while running is true, so a stop for an engine
					// that was never started is ignored.
					if (coreEngine1 != null && idleState1 != null && running) {

						// The state is set to 1 before finish(). This blocks a restart until the
						// engine reports shutdown through the listener below.
						idleState1.set(1);

						Map options = new HashMap();
						// The options carry this controller under the "shutdownListener" key, and
						// onShutdown is what returns idleState to 0.
						options.put("shutdownListener", this);

						Queue activityListeners = coreEngine1.activityListeners;
						if (activityListeners != null) {
							synchronized (activityListeners) {
								IdentityCollections.removeByIdentity(activityListeners, this);
							}
						}

						Queue locationListeners = coreEngine1.locationListeners;
						if (locationListeners != null) {
							synchronized (locationListeners) {
								IdentityCollections.removeByIdentity(locationListeners, this);
							}
						}

						coreEngine1.finish(options);
						running = false;
					}

					break;
			}
		}
	}

	//-----------------------------------------------------------------------------------------------------------------
	protected final void saveClient(Client client) {

		// Both store and the client map are required, so after release the whole call does
		// nothing.
		final LocationEngineDatabase store = this.store;
		final Map clientsByType = this.clientsByType;

		if ((store != null) && (clientsByType != null)) {
			final SQLiteDatabase database = store.database;
			if (database != null) {

				SQLiteStatement statement = null;

				// The lookup and the insert or update share one transaction. If anything throws,
				// endTransaction runs without setTransactionSuccessful, so the change is rolled
				// back and the exception leaves before the in-memory map is touched.
				database.beginTransaction();
				try {

					final ClientKey key = client.getKey();
					final Client existingClient = LocationEngineDatabase.findClient(database, key);

					if (existingClient == null) {
						//New client: insert it

						try {
							statement = database.compileStatement("insert into client (type, package_name, receiver_class) values (?, ?, ?)");

							LocationEngineDatabase.bindInteger(statement, 1, Integer.valueOf(client.type.value));
							LocationEngineDatabase.bindString(statement, 2, client.packageName);
							LocationEngineDatabase.bindString(statement, 3, client.receiverClass);

							statement.execute();

						} finally {

							if (statement != null) {
								statement.close();
							}
						}

					} else {
						//Known client: update only when the receiver class changed

						if (!client.receiverClass.equals(existingClient.receiverClass)) {

							try {
								statement = database.compileStatement("update client set receiver_class = ? where type = ? and package_name = ?");

								LocationEngineDatabase.bindString(statement, 1, client.receiverClass);
								LocationEngineDatabase.bindInteger(statement, 2, Integer.valueOf(client.type.value));
								LocationEngineDatabase.bindString(statement, 3, client.packageName);

								statement.execute();

							} finally {

								if (statement != null) {
									statement.close();
								}
							}
						}

					}

					database.setTransactionSuccessful();

				} finally {
					database.endTransaction();
				}
			}

			// This in-memory part also runs when store.database is null. Emptiness is read before
			// the add, so only the first client after an empty map schedules a start. Example:
			// saving a second client, or the same key again, leaves wasEmpty false and posts
			// nothing.
			final boolean wasEmpty = clientsByType.isEmpty();

			final ClientType type = client.type;

			Map clients = (Map) clientsByType.get(type);
			if (clients == null) {
				clients = new HashMap();
				clientsByType.put(type, clients);
			}

			clients.put(client.getKey(), client);

			if (wasEmpty) {
				//First registered client: start the engine.
				scheduleEngineStart();
			}
		}
	}

	//-----------------------------------------------------------------------------------------------------------------
	@Override
	public void onLocation(Position position) {
	}

	//-----------------------------------------------------------------------------------------------------------------
	@Override
	public void onActivityUpdate(TreeSet activities) {
	}

	//-----------------------------------------------------------------------------------------------------------------
	@Override
	public final void onShutdown() {

		// The AtomicInteger makes the reset visible to the handler thread, which lets a re-posted
		// start go ahead.
		final AtomicInteger idleState = this.idleState;
		if (idleState != null) {
			idleState.set(0);
		}
	}

	//-----------------------------------------------------------------------------------------------------------------
	protected final void removeClient(ClientKey irrelevantClient) {

		// Rows are deleted by type and package name only, so every stored row for that pair goes,
		// whatever its receiver class.
		final LocationEngineDatabase store = this.store;
		final Map clientsByType = this.clientsByType;

		if ((store != null) && (clientsByType != null)) {
			final SQLiteDatabase database = store.database;
			if (database != null) {

				SQLiteStatement statement = null;

				database.beginTransaction();
				try {

					statement = database.compileStatement("delete from client where type = ? and package_name = ?");

					LocationEngineDatabase.bindInteger(statement, 1, Integer.valueOf(irrelevantClient.type.value));
					LocationEngineDatabase.bindString(statement, 2, irrelevantClient.packageName);

					statement.execute();

					database.setTransactionSuccessful();

				} finally {

					if (statement != null) {
						statement.close();
					}

					database.endTransaction();
				}
			}

			final ClientType type = irrelevantClient.type;

			Map clients = (Map) clientsByType.get(type);
			if (clients != null) {
				// The type's inner map is dropped only when this call removed its last client.
				if (clients.remove(irrelevantClient) != null) {
					if (clients.isEmpty()) {
						clientsByType.remove(type);
					}
				}

				// A stop is posted only when the type was known and no client of any type remains.
				// Example: with one client registered, removing it empties its inner map, drops
				// the type and posts MSG_STOP_ENGINE. A key whose type has no inner map posts
				// nothing.
				if (clientsByType.isEmpty()) {

					final ControllerHandler handler = this.handler;
					if (handler != null) {
						handler.sendEmptyMessage(MSG_STOP_ENGINE);
					}
				}
			}
		}
	}
}

/*
 * Accepts geofence add, remove and per-package removal requests from client apps and delivers
 * matching positions back to them as broadcasts. The public request methods check their arguments
 * on the caller's thread, return a Status at once and post a message. dispatchMessage then changes
 * the GeofenceManager on the handler thread and registers or removes the client through
 * ControllerBase, which in turn may start or stop the engine. onLocation reads the owning package
 * from each position's attributes and sends the converted Location to that client's receiver
 * class. hasGeofence reads GeofenceManager directly instead of going through the handler.
 */
package com.draradex.locationengine.apklib.locationEngine.serviceControllers;

import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.os.Message;

import com.draradex.locationengine.apklib.locationEngine.LocationEngineDatabase;
import com.draradex.locationengine.apklib.locationEngine.LocationEngineService;
import com.draradex.locationengine.apklib.models.Client;
import com.draradex.locationengine.apklib.models.ClientKey;
import com.draradex.locationengine.apklib.models.ClientType;
import com.draradex.locationengine.apklib.models.Status;
import com.draradex.locationengine.apklib.util.LocationConverter;
import com.draradex.locationengine.lib.core.GeofenceManager;
import com.draradex.locationengine.lib.locationEngine.EngineProperties;
import com.draradex.locationengine.lib.locationEngine.PersistentLocationEngine;
import com.draradex.locationengine.lib.models.data.Geofence;
import com.draradex.locationengine.lib.models.data.GeofenceKey;
import com.draradex.locationengine.lib.models.data.Position;
import com.draradex.locationengine.lib.util.ErrorLogger;

import java.util.List;
import java.util.Map;

public final class GeofenceServiceController extends ControllerBase {

	private static final String LOG_TAG = "LocationEngineGeofenceServiceController";

	/**
	 * ControllerBase already uses 0 (MSG_START_ENGINE) and 1 (MSG_STOP_ENGINE), so ids here must stay
	 * clear of those values.
	 */
	private static final int Msg_AddGeofence = 2;
	private static final int Msg_RemoveGeofence = 3;
	private static final int Msg_ReleaseGeofenceClient = 4;

	//-----------------------------------------------------------------------------------------------------------------
	public GeofenceServiceController(LocationEngineService service, EngineProperties engineProperties, LocationEngineDatabase store) {
		// The engine is a PersistentLocationEngine built from engineProperties, and stored clients
		// are loaded through GeofenceClientSource.
		super(service, new PersistentLocationEngine(engineProperties), store, new GeofenceClientSource());
	}

	/**
	 * release sets this to null, and every use checks for null first.
	 */
	GeofenceManager geofenceManager = GeofenceManager.getInstance();

	//-----------------------------------------------------------------------------------------------------------------
	@Override
	public final void release() {

		super.release();

		geofenceManager = null;
	}

	//-----------------------------------------------------------------------------------------------------------------
	@Override
	protected final void dispatchMessage(Message msg) {

		// Runs on the handler thread. Each case catches its own exceptions and only logs them, so
		// a failed request never reaches the caller, whose Status already said 200.
		switch (msg.what) {

			case Msg_AddGeofence: {

				// The order id, latitude, longitude, radius, client must match the array that
				// addGeofence puts in msg.obj; the boxed numbers are unboxed here.
				final Object[] args = (Object[]) msg.obj;

				final String id = (String) args[0];
				final double latitude = (Double) args[1];
				final double longitude = (Double) args[2];
				final int radius = (Integer) args[3];
				final Client client = (Client) args[4];

				final GeofenceManager geofenceManager = this.geofenceManager;

				if (geofenceManager != null) {

					try {

						final String packageName = client.packageName;

						// A temporary geofence owned by the client's package supplies the lookup
						// key. An existing geofence with that key is updated in place rather than
						// added a second time.
						final Geofence tmpGeofence = new Geofence(id, latitude, longitude, radius);
						tmpGeofence.owner = packageName;
						final Geofence actualGeofence = geofenceManager.findByKey(tmpGeofence.getKey());

						if (actualGeofence != null) {
							// The stored geofence is passed to updateGeofence only when copyTo
							// returns true.
							if (tmpGeofence.copyTo(actualGeofence)) {
								geofenceManager.updateGeofence(actualGeofence);
							}
						} else {
							geofenceManager.addGeofence(tmpGeofence);
						}

						// The client is saved after every add, which inserts its row or refreshes
						// its receiver class and starts the engine if no client was registered.
						// onLocation only finds clients under ClientType.Geofence.
						saveClient(ClientTypeAssigner.setGeofenceType(client));

					} catch (Exception ex) {

						ex.printStackTrace();
						ErrorLogger.logError(LOG_TAG, ex);
					}
				}

				break;
			}

			case Msg_RemoveGeofence: {

				final Object[] args = (Object[]) msg.obj;

				final String id = (String) args[0];
				final Client client = (Client) args[1];

				final GeofenceManager geofenceManager = this.geofenceManager;
				if (geofenceManager != null) {

					try {
						final String packageName = client.packageName;

						final Geofence actualGeofence = geofenceManager.findByKey(new GeofenceKey(id, packageName));
						if (actualGeofence != null) {
							geofenceManager.removeGeofence(actualGeofence);
						}

						// This count check runs even when no geofence matched the id. Example: if
						// countByTag still returns 1 the client stays registered; at 0 it is
						// removed, which may stop the engine.
						final int count = geofenceManager.countByTag(packageName);
						if (count == 0) {
							removeClient(ClientTypeAssigner.setGeofenceType(client).getKey());
						}

					} catch (Exception ex) {

						ex.printStackTrace();
						ErrorLogger.logError(LOG_TAG, ex);
					}
				}

				break;
			}

			case Msg_ReleaseGeofenceClient: {

				final Client client = (Client) msg.obj;
				final GeofenceManager geofenceManager = this.geofenceManager;

				if (geofenceManager != null) {

					try {

						final List geofences = geofenceManager.findByTag(client.packageName);
						final int geofenceCount = geofences != null ? geofences.size() : 0;
						if (geofenceCount > 0) {

							for (int i = 0; i < geofenceCount; i++) {
								geofenceManager.removeGeofence((Geofence) geofences.get(i));
							}
						}

						// The client is removed whether or not any geofence was found under its
						// package.
						removeClient(ClientTypeAssigner.setGeofenceType(client).getKey());
					} catch (Exception ex) {

						ex.printStackTrace();
						ErrorLogger.logError(LOG_TAG, ex);
					}
				}

				break;
			}

			// Start and stop messages, ids 0 and 1, are handled by ControllerBase.
			default:
				super.dispatchMessage(msg);
		}
	}

	//-----------------------------------------------------------------------------------------------------------------
	@Override
	public final void onLocation(Position position) {

		final LocationEngineService service = this.service;

		if (service != null) {

			// Only positions whose attributes carry an "owner" package with a registered Geofence
			// client are delivered; all others are dropped without a log.
			final Map attributes = position.attributes;
			if (attributes != null) {

				final String packageName = (String) attributes.get("owner");
				final ClientKey key = packageName != null ? new ClientKey(ClientType.Geofence, packageName) : null;
				final Map clients = key != null ? clientsOf(key.type) : null;
				final Client client = clients != null ? (Client) clients.get(key) : null;

				if (client != null) {

					try {
						final Location location = LocationConverter.toLocation(position);

						final Intent intent = new Intent();
						// An explicit component built from the package name and the stored
						// receiver class sends the broadcast to that one receiver, with the
						// Location under the "location" extra.
						intent.setComponent(new ComponentName(packageName, client.receiverClass));
						intent.putExtra("location", location);
						service.sendBroadcast(intent);

					} catch (Exception ex) {

						ex.printStackTrace();
						ErrorLogger.logError(LOG_TAG, ex);
					}
				}
			}
		}
	}

	//-----------------------------------------------------------------------------------------------------------------
	public final Status addGeofence(String id, double latitude, double longitude, int radius, Client client) {

		// The checks run in order, and the first failure sets the 500 status. Example: id " " with
		// latitude 100 reports "Missing parameter: id", while latitude exactly 90 and radius
		// exactly 50 pass. A 200 only means the request was queued.
		final ControllerHandler controllerHandler = handler;
		final Status status = new Status();

		if (controllerHandler != null) {

			try {

				if (id == null || id.trim().length() == 0) {

					status.code = 500;
					status.message = "Missing parameter: id";

				} else if ((latitude < -90) || (latitude > 90)) {

					status.code = 500;
					status.message = "Invalid parameter: latitude";

				} else if ((longitude < -180) || (longitude > 180)) {

					status.code = 500;
					status.message = "Invalid parameter: longitude";

				} else if (radius < 50) {

					status.code = 500;
					status.message = "radius cannot be less than 50m";

				} else if ((client != null ? client.packageName : null) == null) {

					status.code = 500;
					status.message = "Missing parameter: packageName";

				} else if ((client != null ? client.receiverClass : null) == null) {

					status.code = 500;
					status.message = "Missing parameter: receiverClass";

				} else {

					status.code = 200;

					final Message msg = Message.obtain();
					msg.what = Msg_AddGeofence;
					msg.obj = new Object[]{id, latitude, longitude, radius, client};
					controllerHandler.sendMessage(msg);
				}

			} catch (Exception ex) {

				status.code = 500;
				status.message = ex.getMessage();

				ex.printStackTrace();
				ErrorLogger.logError(LOG_TAG, ex);
			}

		} else {

			//The handler is cleared once the controller has been released.
			status.code = 500;
			status.message = "geofencer not running";
		}

		return status;
	}

	//-----------------------------------------------------------------------------------------------------------------
	public final Status removeGeofence(String id, Client client) {

		final ControllerHandler controllerHandler = handler;
		final Status status = new Status();

		if (controllerHandler != null) {

			try {

				// Unlike addGeofence, no receiverClass is needed, because the handler matches by
				// id and package name only.
				if ((id == null) || (id.trim().length() == 0)) {

					status.code = 500;
					status.message = "Missing parameter: id";

				} else if ((client != null ? client.packageName : null) == null) {

					status.code = 500;
					status.message = "Missing parameter: packageName";

				} else {

					status.code = 200;

					final Message msg = Message.obtain();
					msg.what = Msg_RemoveGeofence;
					msg.obj = new Object[]{id, client};
					controllerHandler.sendMessage(msg);
				}

			} catch (Exception ex) {

				status.code = 500;
				status.message = ex.getMessage();

				ex.printStackTrace();
				ErrorLogger.logError(LOG_TAG, ex);
			}

		} else {

			status.code = 500;
			status.message = "geofencer not running";
		}

		return status;
	}

	//-----------------------------------------------------------------------------------------------------------------
	public final Status removeAllForPackage(Client client) {

		final ControllerHandler controllerHandler = handler;
		final Status status = new Status();

		if (controllerHandler != null) {

			try {

				if ((client != null ? client.packageName : null) == null) {

					status.code = 500;
					status.message = "Missing parameter: packageName";

				} else {

					status.code = 200;

					final Message msg = Message.obtain();
					msg.what = Msg_ReleaseGeofenceClient;
					// The Client itself, not an array, goes in msg.obj, to match the cast in the
					// Msg_ReleaseGeofenceClient case.
					msg.obj = client;
					controllerHandler.sendMessage(msg);
				}

			} catch (Exception ex) {

				status.code = 500;
				status.message = ex.getMessage();

				ex.printStackTrace();
				ErrorLogger.logError(LOG_TAG, ex);
			}

		} else {

			status.code = 500;
			status.message = "geofencer not running";
		}

		return status;
	}

	//-----------------------------------------------------------------------------------------------------------------
	public final Status hasGeofence(String id, Client client) {

		// Answers on the caller's thread straight from GeofenceManager, so a geofence whose add
		// was accepted but is still queued may be reported as absent.
		final GeofenceManager geofenceManager = this.geofenceManager;
		final Status status = new Status();

		if (geofenceManager != null) {

			try {

				if (id == null || id.trim().length() == 0) {

					status.code = 500;
					status.message = "Missing parameter: id";

				} else {

					final String packageName = client != null ? client.packageName : null;
					if (packageName == null) {

						status.code = 500;
						status.message = "Missing parameter: packageName";

					} else {

						status.code = 200;
						// result is true when a geofence with this id and package name exists.
						status.result = geofenceManager.findByKey(new GeofenceKey(id, packageName)) != null;
					}
				}

			} catch (Exception ex) {

				status.code = 500;
				status.message = ex.getMessage();

				ex.printStackTrace();
				ErrorLogger.logError(LOG_TAG, ex);
			}

		} else {

			status.code = 500;
			status.message = "geofencer not running";
		}

		return status;
	}
}

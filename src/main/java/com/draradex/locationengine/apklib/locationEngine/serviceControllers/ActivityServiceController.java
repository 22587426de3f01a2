/*
 * Turns activity sets from a LocationEngineCore into broadcasts for three kinds of registered
 * clients, and manages those registrations. onActivityUpdate converts each update into a list of
 * Bundles and caches the list, the top type and the holding state. It sends explicit Intents to
 * ActivityChange clients when the top type changes, to ActivityUpdate clients every time, and to
 * DeviceHolding clients when the holding state flips. The public request and remove methods only
 * validate the Client and post a Message to the base handler; dispatchMessage later saves or
 * removes it, so 200 means queued. release resets the cache.
 */
package com.draradex.locationengine.apklib.locationEngine.serviceControllers;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.draradex.locationengine.apklib.locationEngine.LocationEngineDatabase;
import com.draradex.locationengine.apklib.locationEngine.LocationEngineService;
import com.draradex.locationengine.apklib.models.Client;
import com.draradex.locationengine.apklib.models.ClientType;
import com.draradex.locationengine.apklib.models.Status;
import com.draradex.locationengine.lib.locationEngine.EngineProperties;
import com.draradex.locationengine.lib.locationEngine.LocationEngineCore;
import com.draradex.locationengine.lib.models.data.ActivityData;
import com.draradex.locationengine.lib.models.data.ActivityType;
import com.draradex.locationengine.lib.util.ErrorLogger;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

public final class ActivityServiceController extends ControllerBase
{
	/**
	 * Bundles from the latest non-empty update, kept so a newly registered client can be sent them
	 * at once; null before the first update and after release.
	 */
	ArrayList detectedActivities;
	/**
	 * Holding state last computed; null means none yet, so the first update always counts as a
	 * change and case 4 sends nothing.
	 */
	Boolean deviceHolding;
	/**
	 * Top activity type last broadcast to ActivityChange clients; null makes the next update count
	 * as a change.
	 */
	ActivityType lastActivityType;
	
	public ActivityServiceController(LocationEngineService service, EngineProperties props, LocationEngineDatabase data)
	{
		// The core gets a SensorEngineFactory, so its sensor core is an ActivitySensorCore, and a
		// DefaultClientLookup that selects clients of the three activity types from the database.
		super(service, new LocationEngineCore(new SensorEngineFactory(), props), data, new DefaultClientLookup());
	}
	
	@Override
    public final void onActivityUpdate(TreeSet activities)
	{
		ActivityServiceController serviceController = this;
		LocationEngineService service = serviceController.service;
		
		// Updates with no service, or with a null or empty set, are ignored and leave all cached
		// state as it was.
		if (service != null)
		{
			int activityCount = activities != null ? activities.size() : 0;
			
			if (activityCount > 0)
			{
				// The first element in the set's iteration order is taken as the top activity; its
				// type drives the change and holding checks below.
				ActivityData top = null;
				ArrayList detectedActivities = new ArrayList(activityCount);
				// A fixed en-US format always writes '.' as the separator; with a comma locale the
				// formatted text would make Double.valueOf throw.
				DecimalFormat format = (DecimalFormat)NumberFormat.getNumberInstance(new Locale("en", "US"));
				format.applyPattern("0.00");
				
				for (ActivityData activity : (TreeSet<ActivityData>)activities)
				{
					if (top == null)
						top = activity;
					
					// Each activity becomes a Bundle of type code, confidence and timestamp; a
					// confidence of 0.8567 is formatted to "0.86" and parsed back to 0.86.
					Bundle bundle = new Bundle();
					bundle.putInt("type", activity.activity.code);
					
					// fix confidence to 2 decimal digits
					bundle.putDouble("confidence", Double.valueOf(format.format(activity.confidence)));
					
					bundle.putLong("timestamp", activity.timestamp);
					detectedActivities.add(bundle);
				}

				// save detected activities for other broadcasts
				serviceController.detectedActivities = detectedActivities;
				
				// broadcast detected activities, if top activity type changed
				ActivityType type = top.activity;
				
				// Only the top type is compared, so a change in lower-ranked activities or
				// confidences alone sends nothing to ActivityChange clients.
				if (serviceController.lastActivityType == null || serviceController.lastActivityType != type)
				{
					Map clients = serviceController.clientsOf(ClientType.ActivityChange);
					
					if (clients != null && clients.size() > 0)
					{
						for (Object client1 : clients.values())
						{
							// Each client is sent in its own try, so one failing client does not
							// stop the broadcasts to the rest.
							try
							{
				                Client client = (Client)client1;
								String packageName = client.packageName;
								String receiverClass = client.receiverClass;
				                Intent intent = new Intent();
				                intent.setComponent(new ComponentName(packageName, receiverClass));
				                // The same list instance goes into every Intent and into the
				                // cached field.
				                intent.putParcelableArrayListExtra("detectedActivities", detectedActivities);
				                service.sendBroadcast(intent);
			                }
							catch (Exception exception)
							{
								exception.printStackTrace();
								ErrorLogger.logError("LocationEngineActivityServiceController", exception);
							}
						}

						// lastActivityType is updated only inside this branch, so a change seen
						// while no ActivityChange clients exist stays pending and is sent on a
						// later update whose top type still differs.
						serviceController.lastActivityType = type;
					}
				}

				// broadcast all detected activities
				Map clients = serviceController.clientsOf(ClientType.ActivityUpdate);
				
				// ActivityUpdate clients get the list on every non-empty update, whether or not
				// the top type changed.
				if (clients != null && clients.size() > 0)
				{
					for (Object client1 : clients.values())
					{
						try
						{
			                Client client = (Client)client1;
							String packageName = client.packageName;
							String receiverClass = client.receiverClass;
			                Intent intent = new Intent();
			                intent.setComponent(new ComponentName(packageName, receiverClass));
			                intent.putParcelableArrayListExtra("detectedActivities", detectedActivities);
			                service.sendBroadcast(intent);
		                }
						catch (Exception exception)
						{
							exception.printStackTrace();
							ErrorLogger.logError("LocationEngineActivityServiceController", exception);
						}
					}
				}
				
				// broadcast device holding state, if state changed
				boolean deviceHolding = type == ActivityType.IN_VEHICLE_HOLDING || 
                        (type == ActivityType.IN_VEHICLE && (
                                (top.children != null ? top.children.size() : 0) > 0 && 
                                ((ActivityData)top.children.first()).activity == ActivityType.IN_VEHICLE_HOLDING)) ||
                        type == ActivityType.HOLDING || 
                        type == ActivityType.TILTING ? 
                                        true : 
                                        false;  
				
				// Holding is true when the top type is IN_VEHICLE_HOLDING, HOLDING or TILTING, or
				// IN_VEHICLE whose first child is IN_VEHICLE_HOLDING. For example, IN_VEHICLE with
				// children [IN_VEHICLE_HOLDING, ...] gives true, and IN_VEHICLE with no children
				// gives false. Clients hear only when the value differs from the cached one or
				// none is cached.
				if (serviceController.deviceHolding == null || serviceController.deviceHolding.booleanValue() != deviceHolding)
				{
					clients = serviceController.clientsOf(ClientType.DeviceHolding);
					
					if (clients != null && clients.size() > 0)
					{
						for (Object client1 : clients.values())
						{
							try
							{
				                Client client = (Client)client1;
								String packageName = client.packageName;
								String receiverClass = client.receiverClass;
				                Intent intent = new Intent();
				                intent.setComponent(new ComponentName(packageName, receiverClass));
				                // DeviceHolding clients get the flag together with the full
				                // activity list.
				                intent.putExtra("deviceHolding", deviceHolding);
				                intent.putParcelableArrayListExtra("detectedActivities", detectedActivities);
				                service.sendBroadcast(intent);
			                }
							catch (Exception exception)
							{
								exception.printStackTrace();
								ErrorLogger.logError("LocationEngineActivityServiceController", exception);
							}
						}
					}

					// Unlike lastActivityType, the holding state is cached even when no
					// DeviceHolding clients exist, so a flip seen with no clients is not sent
					// later.
					serviceController.deviceHolding = deviceHolding;
				}
            }
        };
    };
	
	@Override
	public final void release()
	{
		// Base cleanup runs first; the cached list, holding state and top type are then cleared,
		// so the next update is treated as a first update for change and holding checks.
		super.release();
		
		ArrayList detectedActivities = this.detectedActivities;
		if (detectedActivities != null)
		{
			detectedActivities.clear();
			this.detectedActivities = null;
		}

		deviceHolding = null;
		lastActivityType = null;
	}
	
	@Override
	protected final void dispatchMessage(Message msg)
	{
		// Codes 2, 3 and 4 register a client; 5, 6 and 7 tag a client and redispatch it for
		// removal; 8 removes it; any other code goes to the base class.
		switch (msg.what)
		{
			// tag the client as activity change client and dispatch its message
			case 5:
			{
				try
				{
					Client client = ClientTypeAssigner.setActivityChangeType((Client)msg.obj); 
					// dispatchMessage is called directly rather than posted, so the removal runs
					// inside this same message.
					dispatchMessage(client.toMessage());
				}
				catch (Exception exception)
				{
					exception.printStackTrace();
					ErrorLogger.logError("LocationEngineActivityServiceController", exception);
				}
				
				break;
			}

			// tag the client as activity update client and dispatch its message
			case 6:
			{
				try
				{
					Client client = ClientTypeAssigner.setActivityUpdateType((Client)msg.obj); 
					// Same pattern as case 5, tagging the client as ActivityUpdate before
					// redispatching.
					dispatchMessage(client.toMessage());
				}
				catch (Exception exception)
				{
					exception.printStackTrace();
					ErrorLogger.logError("LocationEngineActivityServiceController", exception);
				}
				
				break;
			}
			
			// tag the client as device holding client and dispatch its message
			case 7:
			{
				try
				{
					Client client = ClientTypeAssigner.setDeviceHoldingType((Client)msg.obj); 
					// Same pattern as case 5, tagging the client as DeviceHolding before
					// redispatching.
					dispatchMessage(client.toMessage());
				}
				catch (Exception exception)
				{
					exception.printStackTrace();
					ErrorLogger.logError("LocationEngineActivityServiceController", exception);
				}
				
				break;
			}
			
			// save activity change client and send it the latest activities
			case 2:
			{
				ActivityServiceController serviceController = this;
				LocationEngineService service = serviceController.service;
				
				// Without a service nothing is saved, unlike case 3, which saves regardless.
				if (service != null)
				{
					try
					{
						Client client = (Client)msg.obj;

						// running comes from the base class; when it is false the client is saved
						// without an immediate send.
						if (running)
						{
							serviceController.saveClient(ClientTypeAssigner.setActivityChangeType(client));
							
							ArrayList detectedActivities = serviceController.detectedActivities;
							// A new ActivityChange client is sent the cached list at once instead
							// of waiting for the next change of top type.
							if ((detectedActivities != null ? detectedActivities.size() : 0) > 0)
							{
								try
								{
									String packageName = client.packageName;
									String receiverClass = client.receiverClass;
					                Intent intent = new Intent();
					                intent.setComponent(new ComponentName(packageName, receiverClass));
					                intent.putParcelableArrayListExtra("detectedActivities", detectedActivities);
					                service.sendBroadcast(intent);
				                }
								catch (Exception exception)
								{
									exception.printStackTrace();
									ErrorLogger.logError("LocationEngineActivityServiceController", exception);
								}
							}
						}
						else
						{
							serviceController.saveClient(ClientTypeAssigner.setActivityChangeType(client));
						}
					}
					catch (Exception exception)
					{
						exception.printStackTrace();
						ErrorLogger.logError("LocationEngineActivityServiceController", exception);
					}
				}
				
	            break;
			}

			// save activity update client
			case 3:
			{
				ActivityServiceController serviceController = this;
				try
				{
					// ActivityUpdate clients get no immediate send; their first list comes with
					// the next update.
					serviceController.saveClient(ClientTypeAssigner.setActivityUpdateType((Client)msg.obj));
				}
				catch (Exception exception)
				{
					exception.printStackTrace();
					ErrorLogger.logError("LocationEngineActivityServiceController", exception);
				}
				
	            break;
			}
			
			// save device holding client and send it the latest state
			case 4:
			{
				ActivityServiceController serviceController = this;
				LocationEngineService service = this.service;
				if (service != null)
				{
					try
					{
						Client client = (Client)msg.obj;
						if (running)
						{
							serviceController.saveClient(ClientTypeAssigner.setDeviceHoldingType(client));
							
							Boolean deviceHolding = serviceController.deviceHolding;
							ArrayList detectedActivities = serviceController.detectedActivities;
							int activityCount = detectedActivities != null ? detectedActivities.size() : 0;
							
							// Both cached values must exist; deviceHolding is null before the
							// first update and after release, so nothing is sent then.
							if (deviceHolding != null && activityCount > 0)
							{
								try
								{
									String packageName = client.packageName;
									String receiverClass = client.receiverClass;
					                Intent intent = new Intent();
					                intent.setComponent(new ComponentName(packageName, receiverClass));
					                intent.putExtra("deviceHolding", deviceHolding);
					                intent.putParcelableArrayListExtra("detectedActivities", detectedActivities);
					                service.sendBroadcast(intent);
				                }
								catch (Exception exception)
								{
									exception.printStackTrace();
									ErrorLogger.logError("LocationEngineActivityServiceController", exception);
								}
							}
						}
						else
						{
							serviceController.saveClient(ClientTypeAssigner.setDeviceHoldingType(client));
						}
					}
					catch (Exception exception)
					{
						exception.printStackTrace();
						ErrorLogger.logError("LocationEngineActivityServiceController", exception);
					}
				}
				
	            break;
			}
			
			// remove the typed client (Client.toMessage)
			case 8:
			{
				try
				{
					// Reached through cases 5 to 7 with an already typed client; the stored entry
					// is removed by its getKey.
					removeClient(((Client)msg.obj).getKey());
				}
				catch (Exception exception)
				{
					exception.printStackTrace();
					ErrorLogger.logError("LocationEngineActivityServiceController", exception);
				}
				
	            break;
			}
			
			default:
				super.dispatchMessage(msg);
		}
	}
	
	/**
	 * Removal needs only packageName; a null client or packageName gives 500, otherwise the client
	 * is posted with code 5 and 200 returns before the removal runs.
	 */
	public final Status removeActivityChange(Client client)
	{
		ActivityServiceController serviceController = this;
		ControllerHandler handler = serviceController.handler;

		Status result = new Status();
		
		if (handler != null)
		{
			try
			{
				String packageName = client != null ? client.packageName : null;
				
				if (packageName == null)
				{
					result.code = 500;
					result.message = "Missing parameter: packageName";
				}
				else
				{
					result.code = 200;
					
					Message message = Message.obtain();
					message.what = 5;
					message.obj = client;
					handler.sendMessage(message);
				}
			}
			catch (Exception exception)
			{
				// An exception while building or posting the message becomes a 500 carrying its
				// message, instead of propagating to the remote caller.
				result.code = 500;
				result.message = exception.getMessage();
				exception.printStackTrace();
				ErrorLogger.logError("LocationEngineActivityServiceController", exception);
			}
		}
		else
		{
			result.code = 500;
			result.message = "activity recognition not running";
		}

		return result;
	}
	
	/**
	 * Same as removeActivityChange, but posts code 6 so the client is tagged ActivityUpdate before
	 * removal.
	 */
	public final Status removeActivityUpdate(Client client)
	{
		ActivityServiceController serviceController = this;
		ControllerHandler handler = serviceController.handler;

		Status result = new Status();
		
		if (handler != null)
		{
			try
			{
				String packageName = client != null ? client.packageName : null;
				
				if (packageName == null)
				{
					result.code = 500;
					result.message = "Missing parameter: packageName";
				}
				else
				{
					result.code = 200;
					Message msg = Message.obtain();
					msg.what = 6;
					msg.obj = client;
					handler.sendMessage(msg);
				}
			}
			catch (Exception exception)
			{
				result.code = 500;
				result.message = exception.getMessage();
				exception.printStackTrace();
				ErrorLogger.logError("LocationEngineActivityServiceController", exception);
			}
		}
		else
		{
			result.code = 500;
			result.message = "activity recognition not running";
		}

		return result;
	}
	
	/**
	 * Same as removeActivityChange, but posts code 7 so the client is tagged DeviceHolding before
	 * removal.
	 */
	public final Status removeDeviceHolding(Client client)
	{
		ActivityServiceController serviceController = this;
		ControllerHandler handler = serviceController.handler;

		Status result = new Status();
		
		if (handler != null)
		{
			try
			{
				String packageName = client != null ? client.packageName : null;
				
				if (packageName == null)
				{
					result.code = 500;
					result.message = "Missing parameter: packageName";
				}
				else
				{
					result.code = 200;
					Message msg = Message.obtain();
					msg.what = 7;
					msg.obj = client;
					handler.sendMessage(msg);
				}
			}
			catch (Exception exception)
			{
				result.code = 500;
				result.message = exception.getMessage();
				exception.printStackTrace();
				ErrorLogger.logError("LocationEngineActivityServiceController", exception);
			}
		}
		else
		{
			result.code = 500;
			result.message = "activity recognition not running";
		}

		return result;
	}
	
	/**
	 * Both packageName and receiverClass are required, since every broadcast targets an explicit
	 * ComponentName built from them; 200 means the Message was posted, and saving happens later in
	 * dispatchMessage case 2.
	 */
	public final Status requestActivityChange(Client client)
	{
		ActivityServiceController serviceController = this;
		ControllerHandler handler = serviceController.handler;
		Status result = new Status();
		
		if (handler != null)
		{
			try
			{
				String packageName = client != null ? client.packageName : null;
				
				if (packageName == null)
				{
					result.code = 500;
					result.message = "Missing parameter: packageName";
				}
				else
				{
					String receiverClass = client != null ? client.receiverClass : null;
					
					if (receiverClass == null)
					{
						result.code = 500;
						result.message = "Missing parameter: receiverClass";
					}
					else
					{
						result.code = 200;
						
						Message msg = Message.obtain();
						msg.what = 2;
						msg.obj = client;
						handler.sendMessage(msg);
					}
				}
			}
			catch (Exception exception)
			{
				result.code = 500;
				result.message = exception.getMessage();
				exception.printStackTrace();
				ErrorLogger.logError("LocationEngineActivityServiceController", exception);
			}
		}
		else
		{
			result.code = 500;
			result.message = "activity recognition not running";
		}

		return result;
	}

	/**
	 * Same checks as requestActivityChange, posting code 3, so the client is saved but receives
	 * nothing until the next update.
	 */
	public final Status requestActivityUpdate(Client client)
	{
		ActivityServiceController serviceController = this;
		ControllerHandler handler = serviceController.handler;
		Status result = new Status();
		
		if (handler != null)
		{
			try
			{
				String packageName = client != null ? client.packageName : null;
				
				if (packageName == null)
				{
					result.code = 500;
					result.message = "Missing parameter: packageName";
				}
				else
				{
					String receiverClass = client != null ? client.receiverClass : null;
					
					if (receiverClass == null)
					{
						result.code = 500;
						result.message = "Missing parameter: receiverClass";
					}
					else
					{
						result.code = 200;
						
						Message msg = Message.obtain();
						msg.what = 3;
						msg.obj = client;
						handler.sendMessage(msg);
					}
				}
			}
			catch (Exception exception)
			{
				result.code = 500;
				result.message = exception.getMessage();
				exception.printStackTrace();
				ErrorLogger.logError("LocationEngineActivityServiceController", exception);
			}
		}
		else
		{
			result.code = 500;
			result.message = "activity recognition not running";
		}

		return result;
	}

	/**
	 * Same checks as requestActivityChange, posting code 4, so the client is saved and sent the
	 * cached holding state when one exists.
	 */
	public final Status requestDeviceHolding(Client client)
	{
		ActivityServiceController serviceController = this;
		ControllerHandler handler = serviceController.handler;
		Status result = new Status();
		
		if (handler != null)
		{
			try
			{
				String packageName = client != null ? client.packageName : null;
				
				if (packageName == null)
				{
					result.code = 500;
					result.message = "Missing parameter: packageName";
				}
				else
				{
					String receiverClass = client != null ? client.receiverClass : null;
					
					if (receiverClass == null)
					{
						result.code = 500;
						result.message = "Missing parameter: receiverClass";
					}
					else
					{
						result.code = 200;
						
						Message msg = Message.obtain();
						msg.what = 4;
						msg.obj = client;
						handler.sendMessage(msg);
					}
				}
			}
			catch (Exception exception)
			{
				result.code = 500;
				result.message = exception.getMessage();
				exception.printStackTrace();
				ErrorLogger.logError("LocationEngineActivityServiceController", exception);
			}
		}
		else
		{
			result.code = 500;
			result.message = "activity recognition not running";
		}

		return result;
	}
}

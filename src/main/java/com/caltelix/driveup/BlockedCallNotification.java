/*
 * Counts incoming calls that were blocked and, once the phone is idle and showing is allowed,
 * shows the count to the user. On an unlocked screen it shows a dialog; on a locked screen it
 * shows a system notification through CellNotification on newer API levels, or a window overlay on
 * older ones. showBlockedCalls is the one entry point that picks the path. It is reached from the
 * static show() via the most recently built instance, from screen-on and user-present broadcasts,
 * and from call-state changes. Dialog and overlay changes are posted to CellService's UI thread,
 * and the count is reset when the user dismisses the dialog.
 */
package com.caltelix.driveup;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BlockedCallNotification {
	Context context;
	int numBlockedCalls = 0;
	KeyguardManager km = null;
	AlertDialog alert = null;
	ScreenReceiver screenReceiver = null;
	boolean blockedCallNotificationVisible = false;
	boolean blockedCallLockScreenNotificationVisible = false;
	View blockedCallNotification = null;
	/**
	 * Static and shared by every instance; showBlockedCalls(true) does nothing while it is false.
	 */
	public static boolean shouldShow = false;
	/**
	 * Set by blockedCall so that a notice already on screen is torn down and rebuilt with the new
	 * count instead of left showing the old one.
	 */
	private boolean needToUpdateBlockedCalls = false;
	/**
	 * Set just before the code itself cancels the dialog, so onCancel keeps the count; onCancel
	 * then clears it again.
	 */
	private boolean dontClearBlockedCalls = false;
	/**
	 * Last state reported by the listener; notices are shown only while this is CALL_STATE_IDLE.
	 */
	private int callState = TelephonyManager.CALL_STATE_IDLE;
	TelephonyManager telephonyManager = null;

	/**
	 * Lets the static show() reach an instance; the constructor overwrites it, so only the latest
	 * instance is driven.
	 */
	static BlockedCallNotification blockedCallNotificationThis = null;

	public static void nickDebug(String text) {
		Log.d("nickDebug", text);
	}

	/**
	 * Acts only when the value changes, so show(true) while already true shows nothing new. The
	 * flag is stored before the call because showBlockedCalls(true) reads shouldShow.
	 */
	public static synchronized void show(boolean value) {
		try {
			if (shouldShow && !value) {
				shouldShow = value;
				if (blockedCallNotificationThis != null) {
					blockedCallNotificationThis.showBlockedCalls(false);
				}
			} else if (value && !shouldShow) {
				shouldShow = value;
				if (blockedCallNotificationThis != null) {
					blockedCallNotificationThis.showBlockedCalls(true);
				}
			}
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	public static void debug(String tag, String text) {
		DebugView.debug(tag, text);
		nickDebug(tag + " : " + text);
	}

	public BlockedCallNotification(Context context) {
		try {
			this.context = context;
			blockedCallNotificationThis = this;

			screenReceiver = new ScreenReceiver();
			IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			context.registerReceiver(screenReceiver, intentFilter);

			// The same receiver is registered for both actions, and onReceive does not check which
			// one arrived.
			IntentFilter intentFilter2 = new IntentFilter(Intent.ACTION_USER_PRESENT);
			context.registerReceiver(screenReceiver, intentFilter2);

			telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManager.listen(new PhoneStateListener() {
				@Override
				public void onCallStateChanged(int state, String incomingNumber) {
					super.onCallStateChanged(state, incomingNumber);
					// Stored before acting because showBlockedCalls(true) shows nothing unless the
					// state is idle.
					callState = state;
					switch (state) {
					case TelephonyManager.CALL_STATE_IDLE:
						showBlockedCalls(true);
						break;
					case TelephonyManager.CALL_STATE_OFFHOOK:
						showBlockedCalls(false);
						break;
					case TelephonyManager.CALL_STATE_RINGING:
						showBlockedCalls(false);
						break;
					default:
						break;
					}
				}
			}, PhoneStateListener.LISTEN_CALL_STATE);

			debug("tts", "init");
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	public class ScreenReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (shouldShow) {
					showBlockedCalls(true);
				}
			} catch (Exception e) {
				ExceptionTracker.log(e);
			}
		}
	}

	/**
	 * Only records the call; nothing is displayed until the next screen, call-state or show()
	 * trigger.
	 */
	public void blockedCall() {
		needToUpdateBlockedCalls = true;
		numBlockedCalls++;
	}

	public boolean isPhoneLocked() {
		boolean isPhoneLocked = false;
		try {
			if (km == null) {
				km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			}
			// If this lookup throws, the method returns false and callers take the unlocked dialog
			// path.
			isPhoneLocked = km.inKeyguardRestrictedInputMode();
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
		return isPhoneLocked;
	}

	synchronized void showBlockedCallLockScreenNotification(boolean visible) {
		try {
			if (visible) {
				// Newer versions use a system notification instead of a window overlay
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
					// The current total is passed on every call, so a repeat call refreshes the
					// notification's count.
					CellNotification.blockedCalls(numBlockedCalls);
				} else {
					// To show a new count, the old overlay is removed first so the block below
					// adds a freshly inflated view.
					if (needToUpdateBlockedCalls && blockedCallLockScreenNotificationVisible) {
						showBlockedCallLockScreenNotification(false);
					}

					if (!blockedCallLockScreenNotificationVisible) {
						final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT,
								WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
								PixelFormat.TRANSLUCENT);

						final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
						final View notificationView = getNotificationView();
						blockedCallNotification = notificationView;

						if (CellService.service != null) {
							CellService.service.runOnUiThread(new Runnable() {
								public void run() {
									try {
										// Window changes are posted to the service's UI thread, so
										// the view may appear after this method returns.
										wm.addView(notificationView, params);
									} catch (Exception e) {
										ExceptionTracker.log(e);
									}
								}
							});
						}
					}

					blockedCallLockScreenNotificationVisible = true;
					needToUpdateBlockedCalls = false;
				}
			} else {
				// Only old API levels used an overlay, so only there is a view removed; newer
				// levels touch nothing here.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH && blockedCallLockScreenNotificationVisible && blockedCallNotification != null) {
					final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
					final View notificationView = blockedCallNotification;

					if (CellService.service != null) {
						CellService.service.runOnUiThread(new Runnable() {
							public void run() {
								try {
									wm.removeView(notificationView);
								} catch (Exception e) {
									ExceptionTracker.log(e);
								}
							}
						});
					}
					blockedCallLockScreenNotificationVisible = false;
				}
			}
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	private View getNotificationView() {
		try {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout alertLayout = (LinearLayout) inflater.inflate(R.layout.blocked_call_notification, null);
			TextView textView = (TextView) alertLayout.findViewById(R.id.blockedCallNotificationText);

			// For example, 1 gives "1 Blocked Call … 1 incoming call", and 3 gives "3 Blocked
			// Calls … 3 incoming calls".
			textView.setText(Html.fromHtml("<b><large>" + numBlockedCalls + " Blocked Call" + (numBlockedCalls > 1 ? "s" : "")
					+ "</large></b><br /><small>Caltelix has blocked " + numBlockedCalls + " incoming call" + (numBlockedCalls > 1 ? "s" : "")
					+ " while you were driving</small>"));

			return alertLayout;
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}

		// Returned when inflating or finding the text view fails.
		return null;
	}

	synchronized void showBlockedCallNotification(boolean visible) {
		try {
			if (visible) {
				// Hiding first sets dontClearBlockedCalls, so the count survives while the dialog
				// is rebuilt with the new number.
				if (needToUpdateBlockedCalls && blockedCallNotificationVisible) {
					showBlockedCallNotification(false);
				}

				// The lock-screen notice is removed so it and the dialog are not both shown.
				if (blockedCallLockScreenNotificationVisible) {
					showBlockedCallLockScreenNotification(false);
				}

				if (!blockedCallNotificationVisible) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setView(getNotificationView());

					builder.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							blockedCallNotificationVisible = false;
							numBlockedCalls = 0;
						}
					});

					builder.setPositiveButton("Show Blocked Calls", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent callLogIntent = new Intent();
							callLogIntent.setAction(Intent.ACTION_VIEW);
							callLogIntent.setType(CallLog.Calls.CONTENT_TYPE);
							callLogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(callLogIntent);
							dialog.cancel();
							blockedCallNotificationVisible = false;
							numBlockedCalls = 0;
						}
					});

					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							// Checked because the hide path nulls alert right after cancelling it,
							// and a late callback from that old dialog must not mark a newer one
							// hidden.
							if (dialog == alert) {
								blockedCallNotificationVisible = false;
							}
							if (!dontClearBlockedCalls) {
								numBlockedCalls = 0;
							} else {
								dontClearBlockedCalls = false;
							}
							debug("tts", "on cancel listener");
						}
					});

					CellService.service.runOnUiThread(new Runnable() {
						public void run() {
							try {
								alert = builder.create();
								// A system-alert window lets the dialog open from a service
								// context, and the added flags let it show over the lock screen.
								alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

								alert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
								alert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

								alert.show();
								needToUpdateBlockedCalls = false;
							} catch (Exception e) {
								ExceptionTracker.log(e);
							}
						}
					});

					// Marked visible at once, before the posted show runs, so a second call right
					// away does not build another dialog.
					blockedCallNotificationVisible = true;
				}
			} else {
				if (blockedCallNotificationVisible) {
					if (alert != null) {
						// Must be set before cancel so the cancel listener keeps numBlockedCalls
						// instead of zeroing it.
						dontClearBlockedCalls = true;
						alert.cancel();
						alert = null;
					}

					blockedCallNotificationVisible = false;
				}
			}
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	public void showBlockedCalls(boolean visible) {
		try {
			if (visible && shouldShow) {
				// For example, with shouldShow true, 2 blocked calls, an idle line and a locked
				// phone, the lock-screen path is taken; with the screen unlocked the dialog is
				// shown instead.
				if (numBlockedCalls > 0 && callState == TelephonyManager.CALL_STATE_IDLE) {
					if (isPhoneLocked()) {
						showBlockedCallLockScreenNotification(true);
					} else {
						showBlockedCallNotification(true);
					}
				}
			} else if (!visible) {
				// Hiding clears both kinds of notice whatever shouldShow is, and it leaves
				// numBlockedCalls unchanged.
				showBlockedCallLockScreenNotification(false);
				showBlockedCallNotification(false);
			}
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}
}

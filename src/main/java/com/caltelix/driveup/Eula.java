package com.caltelix.driveup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Displays an EULA ("End User License Agreement") that the user has to accept
 * before using the application. See {@link Eula#show(CellActivity)}. If the
 * user accepts the EULA, it will never be shown again. If the user refuses,
 * {@link android.app.Activity#finish()} is invoked on the activity.
 */
class Eula {
	/**
	 * Callback that is invoked when the user accepts the eula
	 */
	interface OnEulaAgreedTo {
		/**
		 * Called when the user has accepted the eula
		 */
		void onEulaAgreedTo();
	}

	/**
	 * Acceptance is stored as a boolean under this key in the "eula" preferences. ASSET_EULA names
	 * the asset that holds the text.
	 */
	private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";
	private static final String PREFERENCES_EULA = "eula";
	private static final String ASSET_EULA = "EULA";
	/**
	 * Returns whether the user has already accepted the EULA.
	 */
	static boolean isAccepted(Activity activity)
	{
		  final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_EULA,Activity.MODE_PRIVATE);
		  
		  return preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false);

	}
	/**
	 * Displays the EULA if it has not been accepted yet.
	 * 
	 * @param activity
	 *            The Activity to finish if the user declines the EULA.
	 * @return Whether the user has agreed already.
	 */
	static boolean show(final CellActivity activity) {
		  // false means the dialog is showing and the caller should wait for onEulaAgreedTo. true
		  // means the EULA was accepted earlier.
		  final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_EULA,Activity.MODE_PRIVATE);
		  System.out.println("****First stage...");
		  if (!preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false)) {
			    System.out.println("****First stage 2...");
			    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			    builder.setTitle(R.string.eula_title);
			    System.out.println("****First stage... 3");
			    // Back or an outside touch cancels the dialog, and a cancel is handled as a
			    // refusal.
			    builder.setCancelable(true);
			    System.out.println("****First stage... 4");
			    builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog, int which) {
			        // Stores the flag before the callback runs, so it stays set even if the
			        // callback fails.
			        accept(preferences);
			        if (activity instanceof OnEulaAgreedTo) {
			          try {
					CellActivity.SendToBackground();
				} catch (Exception e) {
				}
					((OnEulaAgreedTo) activity).onEulaAgreedTo();
			        }
			      }
			    });
			    System.out.println("****First stage... 5");
			    builder.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog, int which) {
			        refuse(activity);
			      }
			    });
			    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			      public void onCancel(DialogInterface dialog) {
			        refuse(activity);
			      }
			    });
			    System.out.println("****First stage...6");
			    builder.setMessage( readEula(activity) );
			    System.out.println("****First stage... 7");
			    builder.create().show();
			    System.out.println("****First stage...8");
			    return false;
			  }else
			    return true;
		}

	private static void accept(SharedPreferences preferences) {
		// commit writes synchronously, so the flag is on disk before the dialog closes.
		preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
		
		try {
			CellActivity.SendToBackground();
		} catch (Exception e) {
		}
	}

	/**
	 * Clears the flag so the next show() displays the dialog again.
	 */
	public static void Reset(Activity activity)
	{
		final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_EULA,Activity.MODE_PRIVATE);
		preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, false).commit();
	}
	
	/**
	 * Declining finishes the activity and stores nothing, so the EULA appears again on the next
	 * launch.
	 */
	private static void refuse(Activity activity)
	{
		  activity.finish();
	}

	/**
	 * Returns the asset text with each line ending in '\n', or "" if the asset cannot be read.
	 */
	private static CharSequence readEula(Activity activity) {
		  BufferedReader in = null;
		  try
		  {
		    in = new BufferedReader(new InputStreamReader(activity.getAssets().open(ASSET_EULA)));
		    String line;
		    final StringBuilder buffer = new StringBuilder();
		    while ((line = in.readLine()) != null)
		      buffer.append(line).append('\n');
		    return buffer;
		  }catch (IOException e) {
		    return "";
		  }finally {
		    closeStream(in);
		  }
		}

	private static void closeStream(Closeable stream) {
		  if (stream != null) {
		    try {
		      stream.close();
		    }catch (IOException e) {
		      // Ignore
		    }
		  }
		}
}

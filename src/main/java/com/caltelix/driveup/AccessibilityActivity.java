package com.caltelix.driveup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Opened from CellNotification. LAUNCH_EXTRA 8 shows a pushed message with its title; 1, 3 and
 * 7 ask the user to turn location on and lead to the location settings.
 */
public class AccessibilityActivity extends Activity
{
	static boolean visible = false;

	TextView titleView;
	TextView messageView;
	Button button;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try {
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setPadding(32, 32, 32, 32);
			titleView = new TextView(this);
			titleView.setTextSize(22);
			messageView = new TextView(this);
			button = new Button(this);
			layout.addView(titleView);
			layout.addView(messageView);
			layout.addView(button);
			setContentView(layout);
			show(getIntent());
		} catch (Exception e) {
			ExceptionTracker.log(e);
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		show(intent);
	}

	void show(Intent intent)
	{
		if(intent.getIntExtra("and.dev.cell.LAUNCH_EXTRA", 0) == 8)
		{
			titleView.setText(intent.getStringExtra(CellNotification.EXTRA_TITLE));
			messageView.setText(intent.getStringExtra(CellNotification.EXTRA_MESSAGE));
			button.setText("OK");
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
		}
		else
		{
			titleView.setText("DriveUp");
			messageView.setText("Please enable location so that DriveUp can score your trips.");
			button.setText("Location Settings");
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					finish();
				}
			});
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		visible = true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		visible = false;
	}
}

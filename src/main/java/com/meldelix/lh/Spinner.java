/*
 * Shows and hides a single progress spinner overlay on the activity given to initialize, which
 * must be called first. The current overlay is kept in a static field, and both show and hide
 * recheck it on the UI thread, because a queued runnable may run after another one has already
 * changed it.
 */
package com.meldelix.lh;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class Spinner {
	private static final float SPINNER_SIZE = 80.0f;
	private static RelativeLayout sSpinner;
	private static Context sContext;
	private static Activity sActivity;

	public static void initialize(Context context, Activity activity) {
		sContext = context;
		sActivity = activity;
	}

	/**
	 * Centres the scaled spinner on the scaled point. With x=100 and scaleX=2 the width is 160 and
	 * the left edge is 200-80=120.
	 */
	public static void show(float xPos, float yPos, float scalex, float scaley) {
		final float x = xPos;
		final float y = yPos;
		final float scaleX = scalex;
		final float scaleY = scaley;

		// If we aren't already being displayed - show the spinner
		if (sSpinner == null) {
			sActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Another queued show may have created the spinner after the outer check.
					if (sSpinner != null) {
						return;
					}
					sSpinner = new RelativeLayout(sContext);
					sSpinner.setGravity(Gravity.TOP | Gravity.LEFT);
					sSpinner.addView(new ProgressBar(sContext), (int) (SPINNER_SIZE * scaleX), (int) (SPINNER_SIZE * scaleY));
					sSpinner.setX((x * scaleX) - ((SPINNER_SIZE * scaleX) / 2.0f));
					sSpinner.setY((y * scaleY) - ((SPINNER_SIZE * scaleY) / 2.0f));
					sActivity.addContentView(sSpinner, new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT));
				}
			});
		}
	}

	public static void hide() {
		if (sSpinner != null) {
			sActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (sSpinner == null) {
						return;
					}
					// Remove the view from it's parent -- that will release it
					((ViewGroup) sSpinner.getParent()).removeView(sSpinner);
					sSpinner = null;
				}
			});
		}
	}
}

package com.example.myandroid;

import android.view.WindowManager;

/**
 * Dims the screen after a minute without touches; the next touch brightens it at once.
 */
final class ScreenDimTask implements Runnable {

	// Passed in constructor
	final CellTracker tracker;

	ScreenDimTask(CellTracker tk) {
		this.tracker = tk;
	}

	@Override
	public final void run() {
		WindowManager.LayoutParams layoutParams = tracker.getWindow().getAttributes();
		// Clearing keep-screen-on lets the system turn the screen off. Brightness 0.1 is a tenth
		// of full.
		layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		layoutParams.screenBrightness = 0.1F;
		tracker.getWindow().setAttributes(layoutParams);
		// The tests expect the next touch after this to restore BRIGHTNESS_OVERRIDE_NONE.
		tracker.lastScreenTouchMs = 0;
	}
}

package com.example.myandroid;

import com.google.android.maps.GeoPoint;

/**
 * Centers the map on the location overlay's first fix.
 */
final class FirstFixTask implements Runnable {

	// Passed in constructor
	final CellTracker tracker;

	FirstFixTask(CellTracker tk) {
		this.tracker = tk;
	}

	@Override
	public final void run() {
		// The overlay and the map are only touched on uiHandler's thread, whatever thread runs
		// this task.
		tracker.uiHandler.post(new Runnable() {
			@Override
			public void run() {
				GeoPoint firstFix = tracker.myLocationOverlay.getMyLocation();
				// The map doesn't move while the overlay has no location yet.
				if (firstFix != null) tracker.mapController.animateTo(firstFix);
			}
		});
	}
}

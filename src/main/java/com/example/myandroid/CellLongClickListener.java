package com.example.myandroid;

import android.view.View;

/**
 * A long click on the cell line turns the debug display on or off.
 */
final class CellLongClickListener implements View.OnLongClickListener {

	// Passed in constructor
	final CellTracker tracker;

	CellLongClickListener(CellTracker tk) {
		this.tracker = tk;
	}

	/**
	 * DEBUG is static and shared by every CellTracker. Returning true consumes the long click, so
	 * no plain click follows it.
	 */
	@Override
	public final boolean onLongClick(View view) {
		CellTracker.DEBUG = !CellTracker.DEBUG;
		tracker.showToast("Debug " + (CellTracker.DEBUG ? "ON" : "OFF"), -1);
		return true;
	}
}

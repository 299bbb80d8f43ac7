package com.example.myandroid;

import android.view.View;

/**
 * A long click on the battery or LTE lines turns the LTE cell detail on or off.
 */
final class InfoLongClickListener implements View.OnLongClickListener {

	// Passed in constructor
	final CellTracker tracker;

	InfoLongClickListener(CellTracker tk) {
		this.tracker = tk;
	}

	/**
	 * Flips the shared flag and redraws the LTE line at once. Returning true consumes the long
	 * click.
	 */
	@Override
	public final boolean onLongClick(View view) {
		tracker.showLteDetail = !tracker.showLteDetail;
		tracker.updateLteCellLine();
		return true;
	}
}

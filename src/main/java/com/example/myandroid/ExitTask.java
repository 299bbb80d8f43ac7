package com.example.myandroid;

/**
 * Ends the runtime once the exit message has been shown.
 */
final class ExitTask implements Runnable {

	// Passed in constructor
	final CellTracker tracker;

	ExitTask(CellTracker tk) {
		this.tracker = tk;
	}

	/**
	 * Status 0 ends the whole process, not only the activity, and the tests expect exit code 0.
	 */
	@Override
	public final void run() {
		System.runFinalization();
		Runtime.getRuntime().exit(0);
	}
}

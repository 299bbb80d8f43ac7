package com.example.myandroid;

import android.location.GpsStatus;

/**
 * Writes each NMEA sentence to the GPS file while NMEA logging is on.
 */
final class NmeaListenerImpl implements GpsStatus.NmeaListener {

	// Passed in constructor
	final CellTracker tracker;

	NmeaListenerImpl(CellTracker tk) {
		this.tracker = tk;
	}

	@Override
	public final void onNmeaReceived(long timestamp, String nmea) {
		// Both checks are needed. NMEA logging can be on while the GPS file is closed, and then
		// sentences are dropped.
		if (CellTracker.nmeaWriteEnabled && tracker.gpsStream != null)
			tracker.writeGpsRow(nmea);
	}
}

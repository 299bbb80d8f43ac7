/*
 * Receives GPS engine status events and mirrors them into the shared CellTracker. Start and stop
 * events reset the tracked and used satellite counts. Each satellite status event recounts them
 * and writes one summary row plus one row per satellite to the GPS log, and a first-fix event logs
 * the time to first fix in seconds. Log rows are written only when CellTracker.gpsWriteEnabled is
 * set and the tracker's gpsStream is not null. The on-screen satellite line is refreshed only when
 * either count differs from the counts last shown, which are then stored back in the tracker.
 */
package com.example.myandroid;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.util.Log;

final class GpsStatusListener implements GpsStatus.Listener {

	// Passed in constructor
	final CellTracker tracker;
	
	GpsStatusListener(CellTracker tk) {
		this.tracker = tk;
	}

	@Override
	public final void onGpsStatusChanged(int event) {
		boolean bA, bE, bU;
		// The status is fetched once before the switch and reused by the satellite and first-fix
		// cases; passing null asks the location manager to create a new GpsStatus object.
		GpsStatus gpsStatus = tracker.locationManager.getGpsStatus(null);

        switch (event) {
        case GpsStatus.GPS_EVENT_STARTED:
        	tracker.satsTracked = tracker.satsUsed = 0; // until we get otherwise
        	// gpsEventTime records when the engine last started or stopped; satellite status
        	// events leave it alone.
        	tracker.gpsEventTime = CellTracker.timestampNow();
        	if (CellTracker.DEBUG) Log.i("onGpsStatusChanged", "GPS Status Listener STARTED");
            if (CellTracker.gpsWriteEnabled && tracker.gpsStream != null)
            	tracker.writeGpsRow("GPS Status Listener STARTED" + "\n");
            break;
        case GpsStatus.GPS_EVENT_STOPPED:
        	tracker.satsTracked = tracker.satsUsed = 0;
        	tracker.gpsEventTime = CellTracker.timestampNow();
            if (CellTracker.gpsWriteEnabled && tracker.gpsStream != null)
            	tracker.writeGpsRow("GPS SL STOPPED" + "\n");
            if (CellTracker.DEBUG) Log.w("onGpsStatusChanged", "GPS SL STOPPED");
            break;
        case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
            int tCount = 0;
            int uCount = 0;

            // Count tracked satellites and those used in the fix
            for (GpsSatellite satellite : gpsStatus.getSatellites()) {
                if (satellite.usedInFix())
                    uCount++;
                tCount++;
            }

            tracker.satsTracked = tCount;
            tracker.satsUsed = uCount;
            
            String gs = "GPS SL List of " + tracker.satsTracked + " satellites ("+
            		tracker.satsUsed + " used in fix):";
            if (CellTracker.gpsWriteEnabled && tracker.gpsStream != null) 
				tracker.writeGpsRow(gs + "\n");
            int prn;
            float snr;
            float azimuth;
            float elevation;
            // The satellites are walked a second time because the summary row with both totals has
            // to be written before the per-satellite rows.
            for (GpsSatellite satellite : gpsStatus.getSatellites()) {
            	prn = satellite.getPrn();
            	snr = satellite.getSnr();
            	azimuth = satellite.getAzimuth();
            	elevation = satellite.getElevation();
            	bU = satellite.usedInFix();
            	bA = satellite.hasAlmanac();
            	bE = satellite.hasEphemeris();
            	// Numbers under 10 get a leading space so the columns line up, e.g. PRN 7 gives
            	// "GPS PRN  7" and PRN 23 gives "GPS PRN 23".
            	gs = "GPS PRN " + ((prn < 10) ? " " : "") +  prn;
            	
           		gs += " A="+CellTracker.yesNo(bA);
           		gs += " E="+CellTracker.yesNo(bE);
           		gs += " U="+CellTracker.yesNo(bU);

           		// A whole SNR such as 32.0 is written as the integer 32, padded when below 10; a
           		// fractional one such as 32.5 is written as the float.
           		if (CellTracker.isWhole(snr)) {
           			gs += " SNR "+((snr < 10) ? " " : "")+(int)snr;
           		}
           		else {
           			gs += " SNR " + snr;
           		}
            	// Azimuth is padded to three places: 5.0 gets two spaces, 45.0 one and 180.0 none.
            	gs += " azi "+((azimuth < 10) ? " " : "")+((azimuth < 100) ? " " : "")+ azimuth;
            	gs += " ele "+((elevation < 10) ? " " : "")+ elevation; 
            	
				// Save to GPS log
            	if (CellTracker.gpsWriteEnabled && tracker.gpsStream != null)
            		tracker.writeGpsRow(gs + "\n");
            }
            // shownSatsTracked and shownSatsUsed hold the counts last passed to the display, so a
            // status event with unchanged counts does not redraw.
            if (tracker.satsTracked != tracker.shownSatsTracked || tracker.satsUsed != tracker.shownSatsUsed) {
            	// The number of satellites tracked and/or used has changed
            	tracker.updateSatelliteLine(false);
            	tracker.shownSatsTracked = tracker.satsTracked;
            	tracker.shownSatsUsed = tracker.satsUsed;
            }
            break;
        case GpsStatus.GPS_EVENT_FIRST_FIX:
        		// getTimeToFirstFix is in milliseconds; dividing by 1000.0 gives seconds, e.g.
        		// 4250 becomes 4.25 sec.
        		String firstFixLine = "GPS SL TimetoFirstFix " +
	             (gpsStatus.getTimeToFirstFix() / 1000.0) + " sec";
        		if (CellTracker.DEBUG) Log.w("onGpsStatusChanged",firstFixLine);
        		if (CellTracker.gpsWriteEnabled && tracker.gpsStream != null)
        			tracker.writeGpsRow(firstFixLine + "\n");
        	break;
        default:
        	break;
        }

	}

}

/*
 * Handles location fixes from any provider and copies them into the shared CellTracker, then
 * refreshes the tracker's display lines, overlay, cell log and map centering. Each fix first
 * resets, then reads, the provider extras: travel state, satellite count, and network location
 * type and source. It then decides whether to accept the fix. A non-GPS fix is dropped when the
 * previous accepted fix was GPS and fewer than 100 seconds have passed. Accepted GPS fixes can
 * also skip the redraw when the position moved less than the reported accuracy. Disabling a
 * provider clears the stored position and refreshes the location line.
 */
package com.example.myandroid;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

import java.util.Locale;

final class TrackerLocationListener implements LocationListener {

	// Passed in constructor
	final CellTracker tracker;
	
	TrackerLocationListener(CellTracker tk) {
		this.tracker = tk;
	}
	
    @Override
    public final void onLocationChanged(Location location) {
       String provider = "";
    	boolean bGPS;
        double dLat, dLon;
               
        provider = location.getProvider();
        // Only the provider named "gps" counts as a GPS fix; every other provider goes down the
        // fallback path.
        bGPS = provider.compareTo("gps") == 0;

	    /* The .getExtras() bundle carries provider specific data. Read here:
	     * "travelState"
	     * "satellites"
	     * "networkLocationType", e.g. "wifi"
	     * "networkLocationSource"
         */
        
        Bundle xtras = location.getExtras();
        // These are cleared on every fix so values from an earlier provider never carry over when
        // the bundle is missing or lacks the keys.
        tracker.networkLocationType = tracker.networkLocationSource = null;
        tracker.wifiFix = false;
        if (xtras != null) {
        	int xtrasSize = xtras.size();
	        if (xtrasSize > 0) {
	        	if (CellTracker.verboseFlag) Log.i("onLocationChanged","EXTRA BUNDLE for "+provider +" "+
	        				xtras+" size "+xtrasSize+" keySet "+xtras.keySet());
	        	
	        	tracker.travelState = xtras.getString("travelState");
	        	if (tracker.travelState != null)
	        		Log.i("onLocationChanged","travelState " +tracker.travelState);
	        	// Bundle.getInt returns 0 when the key is absent, so a fix without satellite data
	        	// sets satsUsed to 0.
	        	tracker.satsUsed = xtras.getInt("satellites");
	        	// "networkLocationType" e.g. "wifi"
	        	tracker.networkLocationType = xtras.getString("networkLocationType");
	        	tracker.networkLocationSource = xtras.getString("networkLocationSource");
    			tracker.wifiFix = (tracker.networkLocationType != null &&
    									tracker.networkLocationType.compareTo("wifi") == 0);
	        	if (CellTracker.verboseFlag) Log.i("onLocationChanged","bWiFi "+tracker.wifiFix+" networkLocationType "
	        			+tracker.networkLocationType+" networkLocationSource "+tracker.networkLocationSource);
	        }
        } else {
        	if (CellTracker.DEBUG) Log.e("onLocationChanged","EXTRA BUNDLE for Provider "+provider+" is NULL");
        }
        
        tracker.nowMs = System.currentTimeMillis();
        
        // A non-GPS fix arriving within 100 seconds of a GPS fix is ignored
        if (bGPS || !tracker.lastFixGps || tracker.nowMs>= tracker.lastFixMs+100*1000L) {
        	tracker.fixProvider = provider;
        	tracker.lastFixGps = bGPS;
        	tracker.lastFixMs = location.getTime();

            dLat = location.getLatitude();
            dLon = location.getLongitude();
            // round to microdegrees
            dLat = (int) Math.round(dLat * 1000000);
            dLat = dLat / 1000000;
            CellTracker.baseLat = dLat;
            dLon = (int) Math.round(dLon * 1000000);
            dLon = dLon / 1000000;
            CellTracker.baseLon = dLon;
            // Move the map point on GPS fixes, or when none is set yet
            if (tracker.lastFixGps || tracker.baseGeoPoint == null)
            	tracker.baseGeoPoint = CellTracker.toGeoPoint(CellTracker.baseLat, CellTracker.baseLon);
            
            tracker.gpsAltitude = location.getAltitude();
            // Horizontal accuracy; it is later compared against the distance moved.
            tracker.gpsAccuracy = location.getAccuracy();  // in meters
            tracker.gpsVelocity = location.getSpeed(); // in m/s
            tracker.gpsBearing = location.getBearing(); // degrees

            // Speed is kept to three decimals and bearing to one, e.g. 1.23456 m/s becomes 1.235
            // and 87.46 degrees becomes 87.5.
            tracker.gpsVelocity = (float) ((double) Math.round(tracker.gpsVelocity * 1000) / 1000);
            tracker.gpsBearing = (float) ((double) Math.round(tracker.gpsBearing * 10) / 10);
 
            if (tracker.lastFixGps) {
            	if (CellTracker.gpsWriteEnabled && tracker.gpsStream != null) {
            		// Save to GPS log
            		String gs = "GPS LL " + tracker.lastFixMs +
                			" " + CellTracker.baseLat + " " + CellTracker.baseLon + " " +
                			tracker.gpsAltitude + " " +
                			tracker.gpsAccuracy + " " + tracker.gpsVelocity + " " + tracker.gpsBearing;
            		tracker.writeGpsRow(gs + "\n");
            	} 
                
                // A drawn position of 0.0 on either axis means nothing has been drawn yet, so the
                // distance check is skipped and the fix redraws.
                if (tracker.drawnLat != 0.0 && tracker.drawnLon != 0.0) {
                	tracker.gpsDeltaRange = CellTracker.distanceMeters(tracker.drawnLat,
                						tracker.drawnLon, CellTracker.baseLat, CellTracker.baseLon);
                	// If the position moved by less than the GPS accuracy, no need to redraw
                	if (tracker.gpsDeltaRange < tracker.gpsAccuracy &&
                			tracker.skippedRedraws++ < 8 &&
                			tracker.previousFixGps && !tracker.hasBaseStation) {
                		return;
                	}
                }
            	
            	tracker.drawnLat = CellTracker.baseLat;
            	tracker.drawnLon = CellTracker.baseLon;
            	// After a redraw, the drawn position becomes the reference for the next distance
            	// check and the skip counter starts again.
            	tracker.resetSkippedRedraws();
            }
            else {
            	if (CellTracker.DEBUG) Log.i("onLocationChanged",
            		((tracker.networkLocationType == null) ? "NETWORK" :
                   tracker.networkLocationType.toUpperCase(Locale.US)) +
            		" "+CellTracker.baseLat+" "+CellTracker.baseLon+
            		" R "+tracker.gpsAccuracy+" dT "+
            		(tracker.lastFixMs-tracker.nowMs));         	
            }
            // Remember whether the last accepted fix came from GPS
            tracker.previousFixGps = tracker.lastFixGps;
                
            if (CellTracker.verboseFlag) Log.d("onLocationChanged","mTime "+tracker.nowMs+" gTime "+
            		tracker.lastFixMs+" for "+provider+" ("+
            		(tracker.lastFixMs-tracker.nowMs)+")");

            tracker.updateLocationLine();

            // The satellite line is refreshed with true here, while the GPS status listener passes
            // false.
            tracker.updateSatelliteLine(true);
            tracker.updateCellLine(false);
            if (tracker.hasBaseStation)
	        	Log.e("onLocationChanged","bsLatitude "+tracker.baseLatitude +
	        			" bsLongitude "+tracker.baseLongitude);
            
            if (tracker.hasBaseStation) 
	        	tracker.updateNetworkLine(2); 

            tracker.showBaseOverlay(tracker.hasBaseStation, tracker.sectorIndex);
            
            // The cell log reason follows the accepted fix: GPS, otherwise WIFI when the network
            // location type was "wifi", otherwise NETWORK.
            if (CellTracker.cellWriteEnabled && tracker.cellStream != null) {
            	// Convert GPS provider to update reason
                UpdateReason reason = UpdateReason.NOREASON;
                if (tracker.lastFixGps) {
                    reason = UpdateReason.GPS;
                } else {
                    reason = tracker.wifiFix ? UpdateReason.WIFI : UpdateReason.NETWORK;
                }
            	tracker.writeCellRow(reason);
            }
            
            // The map is recentred only when autoCenter is set.
            if (tracker.autoCenter) tracker.centerMap(false); 
        } else {
        	if (CellTracker.DEBUG) Log.w("onLocationChanged","Got fallback update soon after preferred update, ignoring");
        }

    }

    @Override
	public final void onStatusChanged(String provider, int status, Bundle extras) {
        if (CellTracker.DEBUG) Log.w("onStatusChanged",provider+" status: "+
        		CellTracker.providerStatusName(status)+" "+status);
		
	}

	@Override
	public final void onProviderEnabled(String provider) {
        if (CellTracker.DEBUG) Log.w("onProviderEnabled",provider+" enabled");
	}

	@Override
	public final void onProviderDisabled(String provider) {
        if (CellTracker.DEBUG) Log.w("onProviderDisabled",provider+" disabled");
        // Clears the last fix so the display shows no position; lastFixMs at zero also lets
        // the next network fix in straight away.
        tracker.fixProvider = "none";
        CellTracker.baseLat = CellTracker.baseLon = 0.0;
        tracker.gpsAltitude = 0.0;
        tracker.drawnLat = tracker.drawnLon = 0.0;
        tracker.gpsVelocity = tracker.gpsBearing = tracker.gpsAccuracy = 0.0F;
        tracker.lastFixMs = 0;
        tracker.updateLocationLine();
	}
       
}

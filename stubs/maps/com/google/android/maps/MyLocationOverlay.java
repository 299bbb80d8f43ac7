// Stand-in for the Google Maps v1 add-on (not served by any registry): only what CellTracker calls.
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.ArrayList;

/** Follows the phone's fixes from the LocationManager and runs its first-fix tasks once. */
public class MyLocationOverlay extends Overlay implements LocationListener {
    private final LocationManager locationManager;
    private final ArrayList<Runnable> firstFixTasks = new ArrayList<Runnable>();
    private GeoPoint myLocation;

    /**
     * The mapView argument is ignored and nothing is drawn, unlike the Maps add-on's overlay,
     * which draws the current location on its map.
     */
    public MyLocationOverlay(Context context, MapView mapView) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean enableMyLocation() {
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.0F, this);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0.0F, this);
        // Always true here, while the add-on reports whether any provider could be enabled.
        return true;
    }

    public void disableMyLocation() {
        locationManager.removeUpdates(this);
    }

    public synchronized boolean runOnFirstFix(Runnable task) {
        if (myLocation == null) {
            firstFixTasks.add(task);
            return false;
        }
        new Thread(task).start();
        return true;
    }

    public GeoPoint getMyLocation() {
        return myLocation;
    }

    @Override
    public synchronized void onLocationChanged(Location location) {
        myLocation = new GeoPoint((int) Math.round(location.getLatitude() * 1E6),
                (int) Math.round(location.getLongitude() * 1E6));
        for (Runnable task : firstFixTasks) new Thread(task).start();
        firstFixTasks.clear();
    }
}

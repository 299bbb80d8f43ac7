// Stand-in for the Google Maps v1 add-on (not served by any registry): only what CellTracker calls.
package com.google.android.maps;

import android.graphics.Canvas;

/** Something drawn over the map. */
public abstract class Overlay {
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    public boolean onTap(GeoPoint point, MapView mapView) {
        return false;
    }
}

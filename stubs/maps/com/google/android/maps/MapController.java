// Stand-in for the Google Maps v1 add-on (not served by any registry): only what CellTracker calls.
package com.google.android.maps;

/** Moves and zooms its MapView. */
public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public int setZoom(int zoomLevel) {
        return mapView.setZoom(zoomLevel);
    }

    public void animateTo(GeoPoint point) {
        // Jumps at once; the add-on animates.
        mapView.setCenter(point);
    }
}

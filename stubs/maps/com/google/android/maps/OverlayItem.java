// Stand-in for the Google Maps v1 add-on (not served by any registry): only what CellTracker calls.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/** A marker on the map with a title and a snippet. */
public class OverlayItem {
    private final GeoPoint point;
    private final String title;
    private final String snippet;
    private Drawable marker;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.point = point;
        this.title = title;
        this.snippet = snippet;
    }

    public GeoPoint getPoint() {
        return point;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setMarker(Drawable marker) {
        this.marker = marker;
    }

    Drawable getMarker() {
        return marker;
    }
}

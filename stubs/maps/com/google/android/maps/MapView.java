// Stand-in for the Google Maps v1 add-on (not served by any registry): only what CellTracker calls.
// It draws a plain background, green in satellite mode and grey otherwise, with its overlays' markers.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** A map centered on a point at a zoom level; 256 pixels span 360 degrees at zoom 0. */
public class MapView extends View {
    private final MapController controller = new MapController(this);
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private GeoPoint center = new GeoPoint(0, 0);
    private int zoomLevel = 1;
    private boolean satellite;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing here; the add-on shows zoom controls when this is on.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    int setZoom(int level) {
        zoomLevel = Math.max(1, Math.min(21, level));
        invalidate();
        return zoomLevel;
    }

    void setCenter(GeoPoint point) {
        center = point;
        invalidate();
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public boolean isSatellite() {
        return satellite;
    }

    public void setSatellite(boolean on) {
        satellite = on;
        invalidate();
    }

    /** Microdegrees per pixel at the current zoom. */
    private double microdegreesPerPixel() {
        return 360E6 / 256 / (1 << zoomLevel);
    }

    public int getLatitudeSpan() {
        return (int) (getHeight() * microdegreesPerPixel());
    }

    public int getLongitudeSpan() {
        return (int) (getWidth() * microdegreesPerPixel());
    }

    Point toPixels(GeoPoint point) {
        double scale = microdegreesPerPixel();
        return new Point(getWidth() / 2 + (int) ((point.getLongitudeE6() - center.getLongitudeE6()) / scale),
                getHeight() / 2 - (int) ((point.getLatitudeE6() - center.getLatitudeE6()) / scale));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(satellite ? Color.rgb(60, 110, 60) : Color.rgb(225, 225, 215));
        for (Overlay overlay : overlays) overlay.draw(canvas, this, false);
    }
}

// Stand-in for the Google Maps v1 add-on (not served by any registry): only what CellTracker calls.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/** An overlay of markers that the subclass creates by index. */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable defaultMarker;
    private final ArrayList<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    /** Centers the drawable's bounds on the point it marks. */
    protected static Drawable boundCenter(Drawable marker) {
        int width = marker.getIntrinsicWidth();
        int height = marker.getIntrinsicHeight();
        marker.setBounds(-width / 2, -height / 2, width - width / 2, height - height / 2);
        return marker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++) items.add(createItem(i));
    }

    /**
     * Does nothing here, while the Maps add-on records the index as its last focused item.
     */
    protected void setLastFocusedIndex(int i) {
    }

    public final Item getItem(int i) {
        return items.get(i);
    }

    protected boolean onTap(int i) {
        return false;
    }

    @Override
    public boolean onTap(GeoPoint point, MapView mapView) {
        for (int i = 0; i < items.size(); i++) {
            // A tap matches an item only when its GeoPoint equals the tapped point exactly,
            // whereas the Maps add-on hit-tests the tap against each marker's drawn bounds.
            if (items.get(i).getPoint().equals(point)) return onTap(i);
        }
        return false;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        for (Item item : items) {
            Point pixel = mapView.toPixels(item.getPoint());
            Drawable marker = (item.getMarker() != null) ? item.getMarker() : defaultMarker;
            canvas.save();
            canvas.translate(pixel.x, pixel.y);
            marker.draw(canvas);
            canvas.restore();
        }
    }
}

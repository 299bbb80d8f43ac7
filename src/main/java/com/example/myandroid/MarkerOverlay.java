/*
 * Keeps a synchronized list of map markers for an ItemizedOverlay and shows a toast when one is
 * tapped. The base class reads the items through size and createItem, so every add or remove
 * resets the focused index and calls populate so it picks up the change. A tapped item shows its
 * title and snippet. A snippet of two or more space-separated words is read as latitude then
 * longitude, and the toast also shows the distance from the tracker's base position in whole
 * meters.
 */
package com.example.myandroid;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.Toast;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public final class MarkerOverlay extends ItemizedOverlay {

    private Context context = null;
    private ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();

    public MarkerOverlay(Drawable defaultMarker, Context context) {
        super(boundCenter(defaultMarker));
        this.context = context;
        // populate is called on the empty list so the base class is set up before any item is
        // added.
        populate();
    }

    public final synchronized void addItem(OverlayItem item, Drawable marker) {
        item.setMarker(ItemizedOverlay.boundCenter(marker));
        items.add(item);
        // Resetting the focus to -1 before populate means no item stays focused by an index that
        // may have shifted after the list changed.
        this.setLastFocusedIndex(-1);
        populate(); // Required whenever items.add is called
    }
    
    public final synchronized void removeItem(OverlayItem item) {
        // Removing an item that is not in the list leaves the list unchanged but still
        // repopulates.
        items.remove(item);
        this.setLastFocusedIndex(-1);
        populate();    	
    }

    @Override
    protected final synchronized OverlayItem createItem(int i) {
        return items.get(i);
    }
    
    @Override
    public final synchronized int size() {
    	return items.size();
    }

    @Override
    protected final synchronized boolean onTap(int i) {
    	String toast = null;
    	int distance = 0;
    	
    	OverlayItem item = getItem(i);
     	toast = item.getTitle();

    	//============================================================
    	// A snippet starting with "lat lon" also shows the distance
    	//============================================================
    	String snippet = item.getSnippet();
    	String[] words = snippet.split(" ");
    	if (words.length<2) {
    		toast += "\n"+snippet;
    	}
    	else {
    		try {
    			// If either word fails to parse, the error is logged and distance stays 0, so the
    			// toast ends with "0 m".
    			distance = (int)CellTracker.distanceFromBase(Double.parseDouble(words[0]),
    											 Double.parseDouble(words[1]));
            } catch (Exception e) {
				Log.e("onTap",e.toString());
            }
    		toast += "\n"+snippet+"\n"+distance+" m";
    	}

    	Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
        return true;
    }
}

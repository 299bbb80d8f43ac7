// Stand-in for the Google Maps v1 add-on (not served by any registry): only what CellTracker calls.
package com.google.android.maps;

import android.app.Activity;

/** An activity that shows a MapView. */
public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();

    protected boolean isLocationDisplayed() {
        return false;
    }
}

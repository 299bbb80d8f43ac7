// Stand-in for the old phone's legacy GpsStatus and NMEA listeners: Robolectric's SDK 35 throws on
// addGpsStatusListener and never calls a GpsStatus.NmeaListener. This shadow keeps both kinds of
// listener and delivers the host's events to them.
package phone;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(LocationManager.class)
public class ShadowLegacyLocationManager extends ShadowLocationManager {
    private final List<GpsStatus.Listener> gpsStatusListeners = new CopyOnWriteArrayList<>();
    private final List<GpsStatus.NmeaListener> nmeaListeners = new CopyOnWriteArrayList<>();
    private GnssStatus gnssStatus = new GnssStatus.Builder().build();
    private int timeToFirstFix;

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        return gpsStatusListeners.add(listener);
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        gpsStatusListeners.remove(listener);
    }

    @Implementation
    protected boolean addNmeaListener(GpsStatus.NmeaListener listener) {
        return nmeaListeners.add(listener);
    }

    @Implementation
    protected void removeNmeaListener(GpsStatus.NmeaListener listener) {
        nmeaListeners.remove(listener);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        // The passed status is ignored and a new GpsStatus is built on each call, whereas
        // LocationManager fills in and returns the given object when one is passed.
        return GpsStatus.create(gnssStatus, timeToFirstFix);
    }

    /** Sends a GPS_EVENT_* to the GpsStatus listeners. */
    public void deliverGpsEvent(int event) {
        for (GpsStatus.Listener listener : gpsStatusListeners) listener.onGpsStatusChanged(event);
    }

    public void deliverFirstFix(int milliseconds) {
        timeToFirstFix = milliseconds;
        deliverGpsEvent(GpsStatus.GPS_EVENT_FIRST_FIX);
    }

    public void deliverSatellites(GnssStatus status) {
        gnssStatus = status;
        deliverGpsEvent(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
    }

    public void deliverNmea(long timestamp, String sentence) {
        for (GpsStatus.NmeaListener listener : nmeaListeners) listener.onNmeaReceived(timestamp, sentence);
    }
}

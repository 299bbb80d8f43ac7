// Stand-in for the old phone's CdmaCellLocation: SDK 35 hides the base station coordinates in its
// text, the old phone wrote them as "[bid,lat,lon,sid,nid]".
package phone;

import android.telephony.cdma.CdmaCellLocation;

public class OldCdmaCellLocation extends CdmaCellLocation {
    public OldCdmaCellLocation(int bid, int latitude, int longitude, int sid, int nid) {
        setCellLocationData(bid, latitude, longitude, sid, nid);
    }

    @Override
    public String toString() {
        return "[" + getBaseStationId() + "," + getBaseStationLatitude() + "," + getBaseStationLongitude()
                + "," + getSystemId() + "," + getNetworkId() + "]";
    }
}

// Stand-in for the old phone's SignalStrength: SDK 35 rewrote its text, the old phone wrote
// "SignalStrength: v1 ... v12 gsm|lte" (or "cdma" last).
package phone;

import android.telephony.SignalStrength;

public class OldSignalStrength extends SignalStrength {
    private final String text;

    /** values: the twelve numbers, an optional timing advance, then the voice type. */
    public OldSignalStrength(String values) {
        text = "SignalStrength: " + values;
    }

    @Override
    public boolean isGsm() {
        return !text.endsWith(" cdma");
    }

    @Override
    public String toString() {
        return text;
    }
}

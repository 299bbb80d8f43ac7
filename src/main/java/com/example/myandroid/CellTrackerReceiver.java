/*
 * Receives system broadcasts and writes their results into the CellTracker it was given, which
 * holds all the state. Battery-changed events fill the tracker's battery fields and refresh its
 * battery line. A low level, an overheat health report or a high temperature unregisters the
 * tracker's listeners, shows a toast and calls finishApp. Connectivity changes are logged when
 * DEBUG is on, then start an IP lookup and a location request built from GSM or CDMA cell
 * identifiers. Airplane-mode changes show a toast and reread phone info, and unknown actions are
 * logged as errors.
 */
package com.example.myandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

/**
 * Holds no state of its own, so the tracker, including its connectivityManager, must be set up
 * before any broadcast arrives.
 */
final class CellTrackerReceiver extends BroadcastReceiver {
    final CellTracker tracker;

    CellTrackerReceiver(CellTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The last segment of the action is used only as a prefix for log lines and the
        // airplane-mode toast.
        String display = CellTracker.lastSegment(action);
        switch (action) {
            case Intent.ACTION_POWER_DISCONNECTED:
            case Intent.ACTION_POWER_CONNECTED:
                // Power connect and disconnect are accepted but ignored here; the plug type comes
                // from the battery-changed extras instead.
                break;
            case Intent.ACTION_BATTERY_CHANGED:
                int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
                tracker.batteryPlugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                if (scale > 0) {
                    // Integer division normalises to a percentage, e.g. level 150 on scale 200
                    // gives 15000 / 200 = 75.
                    tracker.batteryLevel = ((level * 100) / scale);
                } else if (level >= 0 && level <= 100) {
                    // With no scale, a level of 0 to 100 is used as is; a missing level reads as
                    // 0, which then meets the at-or-below-9 shutdown check.
                    tracker.batteryLevel = level;
                } else {
                    tracker.batteryLevel = 50; // Default
                }

                // The voltage extra is in millivolts, so 4200 becomes 4.2 V; a missing extra gives
                // 0.
                tracker.batteryVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) / 1000.0f;
                // The temperature extra is in tenths of a degree Celsius, so 315 becomes 31.5.
                tracker.batteryTemp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0f;
                tracker.batteryTech = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
                if (CellTracker.DEBUG)
                    Log.d("onReceive", display + " " + tracker.batteryLevel + "% " + tracker.batteryVoltage + " V " + tracker.batteryTemp + " C " + tracker.batteryTech);

                // Runs only after every battery field is set, so the line reflects this whole
                // reading.
                tracker.updateBatteryLine();

                if (CellTracker.DEBUG) {
                    Log.d("onReceive", display + " health: " + CellTracker.batteryHealthName(health) +
                            " status: " + CellTracker.batteryStatusName(status) +
                            " plugged: " + CellTracker.plugTypeName(tracker.batteryPlugType));
                }

                // Turn off some things when battery critical
                if (tracker.batteryLevel <= 9) {
                    // The three shutdown checks are separate ifs, not else-if, so one broadcast
                    // that is both low and too hot calls unregisterListeners and finishApp more
                    // than once, in this order.
                    tracker.unregisterListeners();
                    String blowString = "Battery low (" + tracker.batteryLevel + "% " + tracker.batteryVoltage + " V)";
                    tracker.showToast(blowString, 0);
                    tracker.finishApp(blowString, UpdateReason.BLOW);
                }
                // Turn off based on battery health
                if (health == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
                    tracker.unregisterListeners();
                    String thighString = "Battery overheat (" + tracker.batteryTemp + " C)";
                    tracker.showToast(thighString, 0);
                    tracker.finishApp(thighString, UpdateReason.THIGH);
                }
                // If battery still too hot
                if  (tracker.batteryTemp >= 55.0) {
                    tracker.unregisterListeners();
                    String thighString = "Battery too hot (" + tracker.batteryTemp + " C)";
                    tracker.showToast(thighString, 0);
                    tracker.finishApp(thighString, UpdateReason.THIGH);
                }
                break;
            case Intent.ACTION_BATTERY_LOW:
                // The system low-battery broadcast ends the app without checking batteryLevel,
                // using reason VLOW.
                tracker.unregisterListeners();
                tracker.showToast("Battery low", 0);
                tracker.finishApp("Battery low", UpdateReason.VLOW);
                break;
            case Intent.ACTION_BATTERY_OKAY:
                tracker.showToast("Battery OKAY", 0);
                // Re-registers the listeners that the shutdown paths unregister.
                tracker.registerListeners();
                break;
            case ConnectivityManager.CONNECTIVITY_ACTION:
                boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
                String extraInfo = intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO);
                String logString = display + " FailOver: " + isFailover + " NoConnectivity: " + noConnectivity;
                logString = logString + " ExtraReason: " + reason + " ExtraExtra: " + extraInfo;
                if (CellTracker.DEBUG) {
                    Log.e("onReceive", logString);
                }
                // Other-network info is only present on some broadcasts, so it is described only
                // when non-null.
                NetworkInfo otherNetInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
                if (otherNetInfo != null) {
                    logString = display + " Other network " + CellTracker.describeNetwork(otherNetInfo);
                    if (CellTracker.DEBUG) {
                        Log.e("onReceive", logString);
                    }
                }
                // Active interface may be null
                NetworkInfo activeNetInfo = tracker.connectivityManager.getActiveNetworkInfo();
                logString = display + " " + CellTracker.describeNetwork(activeNetInfo);
                if (CellTracker.DEBUG) {
                    Log.e("onReceive", logString);
                }
                // The network-type extra is read only on API 17 and later; if it is missing, type
                // 0 is looked up.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    int sourceType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, 0);
                    NetworkInfo sourceInfo = tracker.connectivityManager.getNetworkInfo(sourceType);
                    logString = display + " Action caused by " + CellTracker.describeNetwork(sourceInfo);
                    if (CellTracker.DEBUG) {
                        Log.e("onReceive", logString);
                    }
                }
                // Every connectivity change, whether or not a network is now connected, starts an
                // IP lookup and a location request.
                tracker.startIpLookup();
                // GSM passes mcc, mnc, gsmLac and gsmCid with true; otherwise mcc, cdmaSid,
                // cdmaNid and cdmaBid go with false.
                if (tracker.isGsm) {
                    tracker.requestMmapLocation(tracker.mcc, tracker.mnc, tracker.gsmLac, tracker.gsmCid, true);
                }
                else {
                    tracker.requestMmapLocation(tracker.mcc, tracker.cdmaSid, tracker.cdmaNid, tracker.cdmaBid, false);
                }
                break;
            case Intent.ACTION_AIRPLANE_MODE_CHANGED:
                // The state extra is true when airplane mode was turned on; a missing extra reads
                // as OFF.
                boolean mode = intent.getBooleanExtra("state", false);
                String modeString = display + " " + (mode ? "ON" : "OFF");
                // Uses toast argument 1, where the battery toasts use 0.
                tracker.showToast(modeString, 1);
                if (CellTracker.DEBUG) {
                    Log.i("onReceive", modeString);
                }
                // Always get new info set (including ID)
                tracker.readPhoneInfo();
                break;
            default:
                // Logged even when DEBUG is off, unlike the other cases.
                Log.e("onReceive", "Unknown broadcast action " + action);
                break;
        } // action switch
    }
}

package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.maps.GeoPoint;

import org.junit.Test;

public class LocationJobTest extends JobTestBase {
	@Test
	public void fixesSatellitesAndNmeaShowAndAreLogged() throws Exception {
		// Written before the app starts, so NMEA logging is on from the first event.
		phone.app.getSharedPreferences("CellTracker", Context.MODE_PRIVATE).edit().putBoolean("NmeaWrite", true).commit();
		// The gps event gives latitude, longitude, accuracy 5, altitude 30, speed 1.5 and bearing
		// 90; each satellite is PRN:SNR:azimuth:elevation:used, so two of the three are used in
		// the fix.
		phone.run("phone cdma", "operator 310004 Verizon Wireless", "gpsevent started", "gps 40.0005 -75.0005 5 30 1.5 90",
				"satellites 5:35.5:120:45:1 12:28:300:10:0 25:41:45.5:70:1", "gpsevent firstfix 4200",
				"nmea $GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47", "cdma 8467 576000 -1080000 4 5");
		assertTrue(phone.line(4), phone.line(4).startsWith("GPS  40.00050 -75.00050 h 30 "));
		assertTrue(phone.line(5), phone.line(5).startsWith("R 5   vel 1.50 azi 90  Sat 2/3 "));
		assertTrue(phone.line(6), phone.line(6).startsWith("BASE 40.00000 -75.00000 d 70 SE "));
		String gps = Phone.file("gps");
		assertTrue(gps, gps.contains("GPS Status Listener STARTED\nGPS LL "));
		assertTrue(gps, gps.contains(" 40.0005 -75.0005 30.0 5.0 1.5 90.0\nGPS SL List of 3 satellites (2 used in fix):\n"
				+ "GPS PRN  5 A=Y E=Y U=Y SNR 35.5 azi 120.0 ele 45.0\nGPS PRN 12 A=Y E=Y U=N SNR 28 azi 300.0 ele 10.0\n"));
		// A time to first fix of 4200 ms is logged as 4.2 sec.
		assertTrue(gps, gps.contains("GPS SL TimetoFirstFix 4.2 sec\n$GPGGA,123519,"));
		assertTrue(Phone.file("cell").contains("\n1,4,"));  // the fix's GPS row
		phone.run("tap 0");
		// Tap 0 picks the first item of each MarkerOverlay, here the base, whose toast gives its
		// title, position and distance.
		assertEquals("toast: BASE 4:5:8467\n40.0 -75.0\n70 m\n", phone.toasts());
	}

	@Test
	public void networkFixWithin100sOfGpsFixIsIgnored() throws Exception {
		phone.run("gps 40.0005 -75.0005 5", "wait 3", "network 40.01 -75.01 30 wifi");
		assertTrue(phone.line(4), phone.line(4).startsWith("GPS  40.00050 "));
		// The network fix 3 s after the GPS fix was dropped; 104 s after it, a wifi network fix
		// shows as WIFI and writes a source 5 row.
		phone.run("wait 101", "network 40.02 -75.02 30 wifi");
		assertTrue(phone.line(4), phone.line(4).startsWith("WIFI 40.02000 -75.02000 "));
		assertTrue(CellJobTest.lastRow(Phone.file("cell")).matches("\\d+,5,.*"));
	}

	@Test
	public void smallGpsMovesSkipTheRedrawEightTimesInARow() throws Exception {
		phone.run("gps 40.0 -75.0 100");
		for (int i = 1; i <= 8; i++) {
			// Moving 0.0003 degrees of latitude is about 33 m; eight such fixes in a row leave the
			// drawn position as it was, and the ninth is drawn.
			phone.run("wait 3", "gps " + (i % 2 == 1 ? "40.0003" : "40.0") + " -75.0 100");  // 33 m
			assertTrue(phone.line(4), phone.line(4).startsWith("GPS  40.00000 "));
		}
		phone.run("wait 3", "gps 40.0003 -75.0 100");
		assertTrue(phone.line(4), phone.line(4).startsWith("GPS  40.00030 "));
		phone.run("wait 3", "gps 40.0 -75.0 100");  // the count starts again
		assertTrue(phone.line(4), phone.line(4).startsWith("GPS  40.00030 "));
	}

	@Test
	public void disabledProviderClearsThePosition() throws Exception {
		phone.run("gps 40.0005 -75.0005 5");
		phone.location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// wait 0 runs the main looper, so the app handles the disabled provider before the line is
		// read.
		phone.run("wait 0");
		assertTrue(phone.line(4), phone.line(4).matches("NONE +0.00000 0.00000 .*"));
	}

	@Test
	public void mapCentersOnTheFirstFixAndFollowsOnlyWhileAutoCenterIsOn() throws Exception {
		phone.run("menu menuCenter", "gps 40.0005 -75.0005 5", "wait 3", "gps 40.1 -75.1 5");
		// GeoPoint holds microdegrees, so 40.0005 becomes 40000500; with auto center off, only the
		// first fix centers the map.
		assertEquals(new GeoPoint(40000500, -75000500), phone.tracker.mapView.getMapCenter());
		phone.run("menu menuCenter", "wait 3", "gps 40.2 -75.2 5");
		assertEquals(new GeoPoint(40200000, -75200000), phone.tracker.mapView.getMapCenter());
	}
}

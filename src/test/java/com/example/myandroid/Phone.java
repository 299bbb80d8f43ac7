/*
 * Sets up Robolectric's telephony and location shadows, a local LookupServer and the app's
 * settings, then turns text events into calls on those shadows, broadcasts, menu actions and view
 * events. After every event, settle runs the main looper and waits for the threads the app
 * started, so the lines, toasts and files the tests read are final. run starts the activity only
 * at the first event that is not phone, operator or sim, so those events set up what the app finds
 * when it is created.
 */
package com.example.myandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import phone.LookupServer;
import phone.OldCdmaCellLocation;
import phone.OldSignalStrength;
import phone.ShadowLegacyLocationManager;

/**
 * The phone's part: starts CellTracker under Robolectric, delivers host events to it, one line
 * each, and prints its eleven lines and toasts.
 */
final class Phone {
	final Application app = RuntimeEnvironment.getApplication();
	final LookupServer server;
	final ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
	final ShadowLegacyLocationManager location = Shadow.extract(app.getSystemService(Context.LOCATION_SERVICE));
	ActivityController<CellTracker> controller;
	CellTracker tracker;
	/**
	 * True between pause and resume, so stop does not pause and stop the activity twice.
	 */
	private boolean paused = false;
	/**
	 * Index of the first shown toast that toasts has not yet returned.
	 */
	private int toastsPrinted = 0;

	/** sdcard: the phone's external storage; cells: the MMAP stand-in's cell table (either may be empty). */
	Phone(String sdcard, String cells) throws IOException {
		// the phone's clock, which the app reads too, starts at the host's time
		SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
		// An empty path keeps Robolectric's default external storage.
		if (!sdcard.isEmpty()) ShadowEnvironment.setExternalStorageDirectory(Paths.get(sdcard).toAbsolutePath());
		// the app keeps its folders in static fields; a new phone starts without them
		CellTracker.sdCardDir = CellTracker.appDirCache = CellTracker.cellDir = CellTracker.gpsDir = CellTracker.crashDir = null;
		// baseLat, baseLon and DEBUG are statics too, so a previous test's values would carry over
		// without this reset.
		CellTracker.baseLat = CellTracker.baseLon = 0.0;
		CellTracker.DEBUG = false;
		server = new LookupServer(cells);
		// Both lookups go to the local server: /ip answers the IP task and /mmap the MMAP task.
		app.getSharedPreferences("CellTracker", Context.MODE_PRIVATE).edit()
				.putString("IpLookupUrl", server.url("/ip")).putString("MmapUrl", server.url("/mmap")).commit();
	}

	/** Delivers the events; those before the first that isn't phone, operator or sim come before the start. */
	Phone run(String... lines) throws Exception {
		for (String line : lines) {
			if (tracker == null && !line.trim().matches("(phone|operator|sim)\\b.*")) start();
			event(line);
		}
		// A call with no events, or with only setup events, still starts the app.
		if (tracker == null) start();
		return this;
	}

	/** Creates, starts and resumes CellTracker. */
	void start() {
		// Threads alive before the setup are left out, so settle joins only the ones the setup
		// started.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		controller = Robolectric.buildActivity(CellTracker.class).setup();
		tracker = controller.get();
		settle(before);
	}

	void stop() {
		// A paused activity is already stopped; otherwise pause and stop come first, then destroy.
		if (controller != null) (paused ? controller : controller.pause().stop()).destroy();
		server.stop();
	}

	/** Delivers one host event, then lets the main looper and the app's own threads run. */
	void event(String line) throws Exception {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		String[] w = line.trim().split("\\s+");
		// rest is the line after its first word, with inner spaces kept for operator names, signal
		// values and NMEA sentences.
		String rest = line.trim().substring(w[0].length()).trim();
		switch (w[0]) {
		case "phone":
			telephony.setPhoneType(w[1].equals("cdma") ? TelephonyManager.PHONE_TYPE_CDMA : TelephonyManager.PHONE_TYPE_GSM);
			break;
		case "operator":
			telephony.setNetworkOperator(w[1]);
			telephony.setNetworkOperatorName(rest.substring(w[1].length()).trim());
			break;
		case "sim":
			telephony.setSimOperator(w[1]);
			telephony.setSimOperatorName(rest.substring(w[1].length()).trim());
			break;
		case "gps":
		case "network":
			// The event word, gps or network, becomes the provider name of the fix.
			Location fix = new Location(w[0]);
			fix.setLatitude(Double.parseDouble(w[1]));
			fix.setLongitude(Double.parseDouble(w[2]));
			// A wifi word in the accuracy slot means the fix gets no accuracy.
			if (w.length > 3 && !w[3].equals("wifi")) fix.setAccuracy(Float.parseFloat(w[3]));
			if (w[0].equals("gps")) {
				if (w.length > 4) fix.setAltitude(Double.parseDouble(w[4]));
				if (w.length > 5) fix.setSpeed(Float.parseFloat(w[5]));
				if (w.length > 6) fix.setBearing(Float.parseFloat(w[6]));
			} else if (w[w.length - 1].equals("wifi")) {
				Bundle extras = new Bundle();
				extras.putString("networkLocationType", "wifi");
				fix.setExtras(extras);
			}
			// Both times come from the phone's clock, which wait moves forward.
			fix.setTime(System.currentTimeMillis());
			fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			location.simulateLocation(fix);
			break;
		case "gsm":
			GsmCellLocation gsm = new GsmCellLocation();
			// Event fields are LAC, CID, then PSC.
			gsm.setLacAndCid(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
			gsm.setPsc(Integer.parseInt(w[3]));
			telephony.setCellLocation(gsm);
			break;
		case "cdma":
			// Event fields are base station id, latitude, longitude, system id and network id,
			// passed in that order.
			telephony.setCellLocation(new OldCdmaCellLocation(Integer.parseInt(w[1]), Integer.parseInt(w[2]),
					Integer.parseInt(w[3]), Integer.parseInt(w[4]), Integer.parseInt(w[5])));
			break;
		case "signal":
			telephony.setSignalStrength(new OldSignalStrength(rest));
			break;
		case "lte":
			// Event fields are MCC, MNC, TAC, CI and PCI, then RSRP, RSRQ, RSSNR, CQI and timing
			// advance; the cell is marked registered.
			CellInfo lte = CellInfoLteBuilder.newBuilder().setRegistered(true)
					.setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc(w[1]).setMnc(w[2])
							.setTac(Integer.parseInt(w[3])).setCi(Integer.parseInt(w[4])).setPci(Integer.parseInt(w[5])).build())
					.setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(Integer.parseInt(w[6]))
							.setRsrq(Integer.parseInt(w[7])).setRssnr(Integer.parseInt(w[8])).setCqi(Integer.parseInt(w[9]))
							.setTimingAdvance(Integer.parseInt(w[10])).build())
					.build();
			telephony.setAllCellInfo(Collections.singletonList(lte));
			break;
		case "data":
			// Robolectric's telephony shadow doesn't call this one: the phone does
			telephony.setDataNetworkType(Integer.parseInt(w[2]));
			// Both types are set so either getter sees the new one; w[1] is the connection state
			// passed to the listener.
			telephony.setNetworkType(Integer.parseInt(w[2]));
			if (telephony.getListener() != null)
				telephony.getListener().onDataConnectionStateChanged(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
			break;
		case "gpsevent":
			// started and stopped become GPS status events; any other word is taken as first fix,
			// with its time in ms as the second word.
			if (w[1].equals("started")) location.deliverGpsEvent(GpsStatus.GPS_EVENT_STARTED);
			else if (w[1].equals("stopped")) location.deliverGpsEvent(GpsStatus.GPS_EVENT_STOPPED);
			else location.deliverFirstFix(Integer.parseInt(w[2]));
			break;
		case "satellites":
			GnssStatus.Builder satellites = new GnssStatus.Builder();
			for (int i = 1; i < w.length; i++) {
				String[] s = w[i].split(":");
				// Each satellite is svid:cn0:azimuth:elevation:used; GnssStatus.Builder takes
				// elevation before azimuth, hence s[3] before s[2], and used is "1" or "true".
				satellites.addSatellite(GnssStatus.CONSTELLATION_GPS, Integer.parseInt(s[0]), Float.parseFloat(s[1]),
						Float.parseFloat(s[3]), Float.parseFloat(s[2]), true, true, s[4].equals("1") || s[4].equals("true"),
						false, 0, false, 0);
			}
			location.deliverSatellites(satellites.build());
			break;
		case "nmea":
			location.deliverNmea(System.currentTimeMillis(), rest + "\r\n");
			break;
		case "broadcast":
			Intent intent = new Intent(w[1]);
			for (int i = 2; i < w.length; i++) {
				// The limit of 2 keeps any later "=" in the value; whole integers become int
				// extras, true or false booleans, and anything else strings.
				String[] kv = w[i].split("=", 2);
				if (kv[1].matches("-?\\d+")) intent.putExtra(kv[0], Integer.parseInt(kv[1]));
				else if (kv[1].equals("true") || kv[1].equals("false")) intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
				else intent.putExtra(kv[0], kv[1]);
			}
			app.sendBroadcast(intent);
			break;
		case "menu":
			// Preparing first gives each item its current check state before the action toggles
			// it.
			tracker.onPrepareOptionsMenu(tracker.optionsMenu);
			tracker.optionsMenu.performIdentifierAction(id(w[1]), 0);
			break;
		case "longclick":
			// The lines are views with ids txt_message_1 to txt_message_11.
			tracker.findViewById(id("txt_message_" + w[1])).performLongClick();
			break;
		case "touch":
			long now = SystemClock.uptimeMillis();
			// A down and an up at the same instant and point make one tap at 100, 400.
			tracker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 400, 0));
			tracker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 400, 0));
			break;
		case "tap":
			for (Overlay overlay : tracker.mapView.getOverlays()) {
				if (overlay instanceof MarkerOverlay) {
					// The index selects within each MarkerOverlay, and every such overlay is
					// tapped at its own item's point.
					OverlayItem item = ((MarkerOverlay) overlay).getItem(Integer.parseInt(w[1]));
					overlay.onTap(item.getPoint(), tracker.mapView);
				}
			}
			break;
		case "pause":
			controller.pause().stop();
			paused = true;
			break;
		case "resume":
			// the phone's restart starts the app too
			controller.restart().resume();
			paused = false;
			break;
		case "provider":
			location.setProviderEnabled(w[1], w[2].equals("on"));
			break;
		case "wait":
			// Seconds, with fractions, become ms: wait 0.5 moves the main looper's clock 500 ms
			// ahead and runs what falls due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (Double.parseDouble(w[1]) * 1000)));
			break;
		case "screen":
			// Prints the lines and toasts first, then draws the decor view into a bitmap of its
			// laid-out size and writes it as PNG to the given path.
			print();
			View window = tracker.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(w[1])) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			break;
		default:
			// An unknown word is reported and ignored, but settle still runs.
			System.out.println("unknown event: " + line);
		}
		settle(before);
	}

	private int id(String name) {
		return tracker.getResources().getIdentifier(name, "id", tracker.getPackageName());
	}

	/** Runs the main looper until the app's threads started since `before` have ended. */
	private void settle(Set<Thread> before) {
		// Before start there is no app whose threads or posts need running.
		if (tracker == null) return;
		boolean waited = true;
		while (waited) {
			shadowOf(Looper.getMainLooper()).idle();
			waited = false;
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				// Only threads with default names, "Thread-" and a number, are waited for; other
				// new threads are left alone.
				if (!before.contains(thread) && thread.isAlive() && thread.getName().startsWith("Thread-")) {
					try {
						// Each join waits up to 20 s; a thread still alive after that is joined
						// again on the next pass.
						thread.join(20000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					// Another pass follows, since what a joined thread posted runs on the next
					// idle and may start more threads.
					waited = true;
				}
			}
		}
		shadowOf(Looper.getMainLooper()).idle();  // what the threads that ended before the check posted
	}

	String line(int n) {
		return ((TextView) tracker.findViewById(id("txt_message_" + n))).getText().toString();
	}

	/** The text of the app's newest file of a kind: cell, gps or crash. */
	static String file(String kind) throws IOException {
		File[] files = new File(CellTracker.getAppDir(), kind).listFiles();
		// Names are sorted, and the last one is taken as the newest.
		Arrays.sort(files);
		return new String(Files.readAllBytes(files[files.length - 1].toPath()));
	}

	/** Runs the start in a process of its own, as the README does: its output, then its exit status. */
	static String[] startProcess(String events, String sdcard) throws Exception {
		// The child JVM uses the same classpath and runs Start as a JUnit test, with the event
		// file and storage folder passed as system properties.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Drobolectric.usePreinstrumentedJars=false", "-Devents=" + events, "-Dsdcard=" + sdcard,
				"-cp", System.getProperty("java.class.path"), "org.junit.runner.JUnitCore", Start.class.getName())
				.redirectErrorStream(true).start();
		// Output, with stderr merged in, is read to its end before waitFor, so a full pipe cannot
		// stall the child.
		String output = new String(process.getInputStream().readAllBytes());
		return new String[] { output, String.valueOf(process.waitFor()) };
	}

	/** The eleven lines. */
	String lines() {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= 11; i++) sb.append(i + ": " + line(i) + "\n");
		return sb.toString();
	}

	/** The toasts shown since the last call. */
	String toasts() {
		StringBuilder sb = new StringBuilder();
		List<Toast> shown = shadowOf(app).getShownToasts();
		// toastsPrinted moves past each toast returned, so a later call gives only newer ones; the
		// text is read from the shadow's "text" field by reflection.
		for (; toastsPrinted < shown.size(); toastsPrinted++)
			sb.append("toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toastsPrinted)), "text") + "\n");
		return sb.toString();
	}

	void print() {
		System.out.print(lines() + toasts());
	}
}

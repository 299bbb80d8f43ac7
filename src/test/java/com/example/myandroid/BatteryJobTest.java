package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.LocationManager;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class BatteryJobTest extends JobTestBase {
	static final String BATTERY = "broadcast android.intent.action.BATTERY_CHANGED technology=Li-ion ";

	@Test
	public void batteryConnectivityAndAirplaneBroadcastsShow() throws Exception {
		// Level 45 of scale 50 gives 90%, 3850 mV shows as 3.85 V, temperature 312 tenths as 31.2
		// C, and plugged=2, BatteryManager's USB value, as USB.
		phone.run("phone gsm", "gsm 1001 20001 300",
				BATTERY + "level=45 scale=50 voltage=3850 temperature=312 plugged=2 health=2 status=2");
		assertTrue(phone.line(9), phone.line(9).startsWith("USB 90% 3.85 V 31.2 C Li-ion "));
		String mmapLine = phone.line(7);
		phone.run("broadcast android.net.conn.CONNECTIVITY_CHANGE");
		assertTrue(phone.line(8), phone.line(8).matches("IP \\S* ?127\\.0\\.0\\.1 ."));
		assertFalse(mmapLine.equals(phone.line(7)));  // asked again
		phone.run("broadcast android.intent.action.AIRPLANE_MODE state=true", "broadcast android.intent.action.AIRPLANE_MODE",
				"broadcast android.intent.action.ACTION_POWER_CONNECTED");
		// The airplane broadcast with no state extra toasts OFF; the power-connected broadcast
		// adds no toast.
		assertEquals("toast: AIRPLANE_MODE ON\ntoast: AIRPLANE_MODE OFF\n", phone.toasts());
	}

	@Test
	public void levelScaleVoltageAndTemperatureUnits() throws Exception {
		phone.run(BATTERY + "level=77 voltage=4100 temperature=300 plugged=1");
		assertTrue(phone.line(9), phone.line(9).startsWith("PWR 77% 4.1 V 30 C Li-ion "));
		// With no scale given, level 150 shows as 50%; missing voltage and temperature show as 0.0
		// V and 0 C, and plugged=4 shows as WiF.
		phone.run(BATTERY + "level=150 plugged=4");
		assertTrue(phone.line(9), phone.line(9).startsWith("WiF 50% 0.0 V 0 C Li-ion "));
	}

	@Test
	public void eachShutdownReasonStopsTheListenersAndExits() throws Exception {
		// Each case is the broadcast, the reason the app toasts, and the source code expected in
		// the last cell row; health=3 is BATTERY_HEALTH_OVERHEAT, and 450 tenths make 45.0 C.
		String[][] cases = {
				{ BATTERY + "level=9 scale=100 voltage=3300", "Battery low (9% 3.3 V)", "7" },
				{ BATTERY + "level=60 scale=100 health=3 temperature=450", "Battery overheat (45.0 C)", "9" },
				{ BATTERY + "level=60 scale=100 temperature=550", "Battery too hot (55.0 C)", "9" },
				{ "broadcast android.intent.action.BATTERY_LOW", "Battery low", "6" } };
		phone.run("phone cdma");
		for (String[] c : cases) {
			// Turning cell logging off and on again gives each case a fresh cell file, and the
			// toasts call drops the earlier toasts.
			phone.run("wait 1", "menu menuCell", "menu menuCell");  // a new cell file
			phone.toasts();
			phone.run(c[0]);
			assertEquals("toast: " + c[1] + "\ntoast: Exiting: " + c[1] + "\n", phone.toasts());
			assertTrue(CellJobTest.lastRow(Phone.file("cell")).matches("\\d+," + c[2] + ",.*"));
			assertEquals(null, phone.tracker.cellStream);
			assertTrue(phone.location.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
			// BATTERY_OKAY brings the GPS listener back, so the next case starts from a running
			// app.
			phone.run("broadcast android.intent.action.BATTERY_OKAY");
			assertFalse(phone.location.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
		}
	}

	@Test
	public void exitTaskEndsTheProcessTenSecondsLater() throws Exception {
		File events = folder.newFile("events.txt");
		File screen = new File(folder.getRoot(), "screen.png");
		// The screenshot taken at 9 s needs the process still alive then; the last wait lets the
		// exit come.
		Files.write(events.toPath(), ("phone gsm\nbroadcast android.intent.action.BATTERY_LOW\nwait 9\nscreen " + screen + "\nwait 1\n").getBytes());
		String[] run = Phone.startProcess(events.getPath(), folder.newFolder("sd2").getPath());
		assertEquals(run[0], "0", run[1]);
		assertTrue(run[0], run[0].contains("toast: Battery low\ntoast: Exiting: Battery low\n"));
		assertFalse(run[0], run[0].contains("OK (1 test)"));  // ended before the launcher's own end
		assertTrue(screen.length() > 0);
	}

	@Test
	public void crashIsWrittenToTheCrashFileAndHandedOn() throws Exception {
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		final List<Throwable> handedOn = new ArrayList<Throwable>();
		// Installed before phone.run, so a CrashHandler built during the start records this
		// collector as the handler it hands exceptions on to.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable e) {
				handedOn.add(e);
			}
		});
		try {
			phone.run();
			IllegalStateException crash = new IllegalStateException("boom");
			// Calling the installed default handler directly acts as an uncaught exception without
			// ending the test thread.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			assertTrue(Phone.file("crash").startsWith("java.lang.IllegalStateException: boom\n\tat "));
			assertEquals(crash, handedOn.get(0));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
	}
}

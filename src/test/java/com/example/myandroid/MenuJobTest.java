/*
 * Drives the options menu, long clicks, touches and the activity lifecycle through Phone. Each
 * test checks the files, toasts, GPS request settings, window attributes and check marks these
 * leave. One test restarts the app to see its settings come back, and one exits in a separate
 * process.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Bundle;
import android.view.Menu;
import android.view.WindowManager;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class MenuJobTest extends JobTestBase {
	/**
	 * onPrepareOptionsMenu runs first so the check marks follow the tracker's current state before
	 * one is read.
	 */
	boolean checked(int id) {
		Menu menu = phone.tracker.optionsMenu;
		phone.tracker.onPrepareOptionsMenu(menu);
		return menu.findItem(id).isChecked();
	}

	/**
	 * True if any GPS location request has this interval in ms and this minimum distance in m.
	 */
	boolean requested(long interval, float distance) {
		for (LocationRequest request : phone.location.getLocationRequests(LocationManager.GPS_PROVIDER)) {
			if (request.getIntervalMillis() == interval && request.getMinUpdateDistanceMeters() == distance) return true;
		}
		return false;
	}

	@Test
	public void menuItemsDoWhatTheySay() throws Exception {
		phone.run("phone gsm", "wait 2", "menu menuSave");
		String cellDir = new File(CellTracker.getAppDir(), "cell").getPath();
		// Saving closes the cell file, with its header and RESUME row, and the empty GPS file; the
		// cell folder then holds the saved file and a new one, which makes two.
		assertTrue(phone.toasts().matches("toast: Saved: " + cellDir + "/cell_\\d+_\\d+\\.csv with 2 lines\n"
				+ "toast: Saved: .*/gps/gps_\\d+_\\d+\\.csv with 0 lines\n"));
		File[] cellFiles = new File(cellDir).listFiles();
		assertEquals(2, cellFiles.length);
		phone.run("menu menuVersion", "menu menuFlush");
		assertEquals("toast: Version 1.0  (1) release\n", phone.toasts());
		assertFalse(phone.tracker.actionBar.isShowing());
		// Satellite view starts on, so one toggle turns it off.
		phone.run("menu menuSatellite");
		assertFalse(phone.tracker.mapView.isSatellite());
		assertFalse(checked(R.id.menuSatellite));
		phone.run("menu menuCenter", "menu menuLargeStep", "menu menuLongTime");
		assertFalse(phone.tracker.autoCenter);
		// Large step and long time together ask for GPS updates every 10000 ms and 100 m; turning
		// both off again goes back to 2000 ms and 20 m.
		assertTrue(requested(10000, 100.0F));
		phone.run("menu menuLargeStep", "menu menuLongTime");
		assertTrue(requested(2000, 20.0F));
		phone.run("menu menuCell");
		assertEquals(null, phone.tracker.cellStream);
		phone.run("wait 1", "menu menuCell");  // logging on again starts a file with its header
		assertTrue(Phone.file("cell").startsWith("id,source,mUTC,"));
		phone.run("menu menuNmea", "menu menuGps");  // NMEA logging still needs the GPS file
		assertNotNull(phone.tracker.gpsStream);
		// With GPS logging already off, turning NMEA off too closes the GPS file.
		phone.run("menu menuNmea");
		assertEquals(null, phone.tracker.gpsStream);
		phone.run("menu menuSound", "menu menuCrash");
		assertTrue(CellTracker.soundEnabled);
		assertTrue(checked(R.id.menuCrash));
		phone.run("longclick 1", "longclick 9");
		assertEquals("toast: Debug ON\n", phone.toasts());
		assertTrue(CellTracker.DEBUG);
		assertTrue(phone.tracker.showLteDetail);
		phone.run("pause", "satellites 5:35.5:120:45:1");  // GPS logging is off, but its listener was on
		assertEquals(0, phone.tracker.satsTracked);
	}

	@Test
	public void settingsAreRestoredOnResumeAndInstanceStateUsesTheirKeys() throws Exception {
		// Each item is toggled once from its start state, so the restarted app must show every
		// check mark flipped.
		phone.run("menu menuSatellite", "menu menuCenter", "menu menuLargeStep", "menu menuLongTime", "menu menuGps",
				"menu menuNmea", "menu menuSound", "menu menuCell");
		Bundle state = new Bundle();
		phone.controller.saveInstanceState(state);
		assertFalse(state.getBoolean("GpsWrite"));
		assertTrue(state.getBoolean("NmeaWrite"));
		phone.stop();
		// The second Phone gets new storage but the same application's preferences, so the new app
		// finds the settings saved by the first.
		phone = new Phone(folder.newFolder("sd2").getPath(), "").run();
		assertFalse(checked(R.id.menuSatellite));
		assertFalse(checked(R.id.menuCenter));
		assertTrue(checked(R.id.menuLargeStep));
		assertTrue(checked(R.id.menuLongTime));
		assertFalse(checked(R.id.menuGps));
		assertTrue(checked(R.id.menuNmea));
		assertTrue(checked(R.id.menuSound));
		assertFalse(checked(R.id.menuCell));
		assertTrue(requested(10000, 100.0F));
	}

	@Test
	public void touchWritesOneTouchRowAndTheScreenDimsAfterAMinute() throws Exception {
		phone.run("touch", "touch", "wait 2", "touch");
		phone.run("signal 17 3 -75 -65 -80 -70 6 gsm|lte", "wait 2", "touch");
		StringBuilder reasons = new StringBuilder();
		for (String row : Phone.file("cell").split("\n")) reasons.append(row.split(",")[1]).append(' ');
		// The three touches in the first two seconds give one TOUCH row, the signal event an SSI
		// row, and the touch after it another TOUCH row.
		assertEquals("source 19 22 2 22 ", reasons.toString());  // RESUME, TOUCH, SSI, TOUCH
		// From the last touch, 0.5 + 59.6 = 60.1 s pass, just over the minute after which the
		// screen dims.
		phone.run("wait 0.5", "longclick 1", "wait 59.6");  // the toast within a second leaves the dimming time as it was
		WindowManager.LayoutParams window = phone.tracker.getWindow().getAttributes();
		assertTrue(window.screenBrightness > 0 && window.screenBrightness < 1);
		assertEquals(0, window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		phone.run("touch");
		window = phone.tracker.getWindow().getAttributes();
		// A touch sets brightness back to BRIGHTNESS_OVERRIDE_NONE, undoing the 0.1 that
		// ScreenDimTask set.
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, window.screenBrightness, 0);
	}

	@Test
	public void lifeCycleRowsAndTheCellFileStartsAfreshAfter3333Rows() throws Exception {
		phone.run("wait 1");
		for (int i = 0; i < 3333; i++) phone.tracker.writeCellRow(UpdateReason.SSI);
		File[] files = new File(CellTracker.getAppDir(), "cell").listFiles();
		Arrays.sort(files);
		assertEquals(2, files.length);
		assertEquals(3335, Files.readAllLines(files[0].toPath()).size());  // header, RESUME and 3333 rows
		// The PAUSE row is the first one after the 3333 rows, so it goes to a new file with its
		// header and is followed by the DESTROY row.
		phone.controller.pause().stop().destroy();
		// Cleared so the stop after the test does not destroy the activity a second time.
		phone.controller = null;
		String[] rows = Phone.file("cell").split("\n");
		assertEquals(3, rows.length);
		assertTrue(rows[1].matches("\\d+,20,.*") && rows[2].matches("\\d+,21,.*"));  // PAUSE, DESTROY
	}

	@Test
	public void exitMenuWritesTheExitRowAndEndsTheProcess() throws Exception {
		File events = folder.newFile("events.txt");
		Files.write(events.toPath(), "phone gsm\nmenu menuExit\n".getBytes());
		File sdcard = folder.newFolder("sd3");
		// The exit ends the whole JVM, so it runs in a child process; the cell file is read
		// afterwards from the sd3 folder.
		String[] run = Phone.startProcess(events.getPath(), sdcard.getPath());
		assertEquals(run[0], "0", run[1]);
		assertFalse(run[0], run[0].contains("OK (1 test)"));
		File[] cellFiles = new File(sdcard, "CellTracker/cell").listFiles();
		String rows = new String(Files.readAllBytes(cellFiles[0].toPath()));
		assertTrue(rows, CellJobTest.lastRow(rows).matches("\\d+,16,.*"));
	}
}

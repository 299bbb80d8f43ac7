package com.example.myandroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts CellTracker as the phone would and delivers the host events of the file named by
 * -Devents, one per line; -Dsdcard is the phone's external storage, -Dcells the MMAP stand-in's
 * cell table. Run with JUnitCore, outside Surefire, since the app may end the process.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		List<String> events = new ArrayList<String>();
		// Without -Devents the app only starts, prints its screen and stops.
		String file = System.getProperty("events", "");
		if (!file.isEmpty()) {
			for (String line : Files.readAllLines(Paths.get(file))) {
				// Blank lines and lines starting with # are skipped; other lines keep their
				// surrounding spaces.
				if (!line.trim().isEmpty() && !line.trim().startsWith("#")) events.add(line);
			}
		}
		Phone phone = new Phone(System.getProperty("sdcard", ""), System.getProperty("cells", ""));
		phone.run(events.toArray(new String[0]));
		phone.print();
		phone.stop();
	}
}

/*
 * Checks how GSM and CDMA cells are shown: the cell line with the cell id in hex, the CDMA sector
 * and turn mark, and the base position taken from the cell location, its packed form or the
 * coordinates table. It also checks the MMAP line fed from the lookup server's cell table.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class CellJobTest extends JobTestBase {
	@Override
	String cellTable() throws Exception {
		File cells = folder.newFile("cells.csv");
		Files.write(cells.toPath(), ("310,260,1001,20001,47.601,-122.331,900\n310,4,5,8467,40.001,-75.001,800\n").getBytes());
		return cells.getPath();
	}

	@Before
	public void baseStations() throws Exception {
		Files.write(new File(CellTracker.getAppDir(), "base_station_coordinates.csv").toPath(),
				"SID,NID,BID,latitude,longitude\n4,5,8979,40.0100,-75.0100\n".getBytes());
	}

	/**
	 * split drops trailing empty strings, so a file that ends in a newline still yields its last
	 * row.
	 */
	static String lastRow(String file) {
		String[] rows = file.split("\n");
		return rows[rows.length - 1];
	}

	@Test
	public void gsmCellShowsWithItsMmapPositionAndBaseRow() throws Exception {
		phone.run("phone gsm", "operator 310260 T-Mobile", "gsm 1001 20001 300");
		// 20001 is 4E21 in hex.
		assertTrue(phone.line(1), phone.line(1).startsWith("GSM 1001:300:20001 (4E21)"));
		assertTrue(phone.line(6), phone.line(6).startsWith("MCC:MNC 310:260 T-Mobile"));
		assertTrue(phone.line(7), phone.line(7).startsWith("MMAP 47.60100 -122.33100 s 900"));
		assertEquals("MMAP 1001:20001", phone.tracker.mmapOverlayItem.getTitle());
		// id,source,mUTC,c_dt,PSC,LAC,CID
		assertTrue(lastRow(Phone.file("cell")), lastRow(Phone.file("cell")).matches("\\d+,1,\\d+,\\d+,300,1001,20001,.*"));
	}

	@Test
	public void cdmaSectorShowsItsSideAndWrapsAround() throws Exception {
		phone.run("phone cdma", "operator 310004 Verizon Wireless", "cdma 8467 576000 -1080000 4 5");
		// The ids 8467, 8723 and 8979 are 2113, 2213 and 2313 in hex, the sectors 1, 2 and 3 named
		// in the comments below.
		assertTrue(phone.line(1), phone.line(1).startsWith("CDMA 4:5:8467 (2113) SW   "));
		phone.run("cdma 8723 576000 -1080000 4 5");  // sector 1 to 2
		assertTrue(phone.line(1), phone.line(1).startsWith("CDMA 4:5:8723 (2213) NW L"));
		phone.run("cdma 8979 576000 -1080000 4 5", "cdma 8467 576000 -1080000 4 5");  // 3 to 1
		assertTrue(phone.line(1), phone.line(1).startsWith("CDMA 4:5:8467 (2113) SW L"));
		phone.run("cdma 8979 576000 -1080000 4 5");  // 1 to 3
		assertTrue(phone.line(1), phone.line(1).startsWith("CDMA 4:5:8979 (2313) E  R"));
		assertTrue(lastRow(Phone.file("cell")), lastRow(Phone.file("cell")).matches("\\d+,1,\\d+,\\d+,4,5,8979,40.0,-75.0,.*"));
	}

	@Test
	public void otherOperatorsTakeTheSectorFromTheLastDigit() throws Exception {
		phone.run("phone cdma", "operator 310120 Sprint", "cdma 8467 576000 -1080000 4 5");
		assertTrue(phone.line(1), phone.line(1).startsWith("CDMA 4:5:8467 (2113) E "));
	}

	@Test
	public void basePositionComesFromCodesPackedCodesOrTheTable() throws Exception {
		// The CDMA position is in quarter seconds of arc: 576000 / 14400 = 40 and -1080000 / 14400
		// = -75. From the fix at 40.0005, -75.0005 the base lies about 56 m south and 43 m east,
		// about 70 m SE.
		phone.run("phone cdma", "operator 310004 Verizon Wireless", "gps 40.0005 -75.0005 5 30",
				"cdma 8467 576000 -1080000 4 5");
		assertTrue(phone.line(6), phone.line(6).matches("BASE 40.00000 -75.00000 d 70 SE .$"));
		assertEquals("BASE 4:5:8467", phone.tracker.baseOverlayItem.getTitle());
		phone.run("cdma 8723 -2059351552 0 4 5");  // the low bits of 576000 and -1080000
		assertTrue(phone.line(6), phone.line(6).startsWith("BASE 40.00000 -75.00000 d 70 SE (FXD)"));
		// Integer.MAX_VALUE is the platform's value for an unknown position, so the table row
		// 4,5,8979 gives 40.01, -75.01, about 1330 m NW of the fix.
		phone.run("cdma 8979 2147483647 2147483647 4 5");
		assertTrue(phone.line(6), phone.line(6).startsWith("BASE 40.01000 -75.01000 d 1330 NW (TBL)"));
		// 9999 has no table row, so lookup gives 0,0 and no base is shown or marked.
		phone.run("cdma 9999 2147483647 2147483647 4 5");
		assertTrue(phone.line(6), phone.line(6).startsWith("MCC:MNC 310:004 Verizon Wireless"));
		assertEquals(null, phone.tracker.baseOverlayItem);
	}

	@Test
	public void mmapLineShowsNotFoundSearchingAndIoStatus() throws Exception {
		phone.run("phone cdma", "operator 310004 Verizon Wireless", "cdma 9999 576000 -1080000 4 5");
		assertTrue(phone.line(7), phone.line(7).startsWith("MMAP NOT FOUND for 4:5:9999"));
		phone.run("cdma 9999 576000 -1080000 4 -1");
		assertTrue(phone.line(7), phone.line(7).startsWith("MMAP SEARCHING for 4:-1:9999"));
		phone.server.stop();
		// With the server stopped, the refused connection is an IOException that reaches the
		// general branch of MmapRequestTask, and the MMAP overlay goes away.
		phone.run("cdma 8467 576000 -1080000 4 5");
		assertTrue(phone.line(7), phone.line(7).startsWith("MMAP I/O EXP for 4:5:8467"));
		assertEquals(null, phone.tracker.mmapOverlayItem);
	}
}

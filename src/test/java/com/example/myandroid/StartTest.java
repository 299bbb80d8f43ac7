package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends JobTestBase {
	@Test
	public void startShowsTheElevenLines() throws Exception {
		phone.run("phone gsm", "operator 310260 T-Mobile");
		String[] lines = phone.lines().split("\n");
		assertEquals(11, lines.length);
		// Before any fix the location line reads NONE with zero coordinates.
		assertTrue(lines[3], lines[3].startsWith("4: NONE 0.00000 0.00000"));
		assertTrue(lines[5], lines[5].startsWith("6: MCC:MNC 310:260 T-Mobile"));
		assertTrue(lines[7], lines[7].matches("8: IP \\S* ?127\\.0\\.0\\.1 .")); // the remote address from the stand-in
		// The cell log is written with its header row as soon as the app starts.
		assertTrue(Phone.file("cell").startsWith("id,source,mUTC,c_dt,PSC,LAC,CID"));
	}
}

/*
 * Feeds scripted host events to the inherited phone harness and checks the resulting screen lines,
 * toasts, tracker fields and cell log rows; each step builds on the state the previous one left.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SignalJobTest extends JobTestBase {
	@Test
	public void signalLteCellAndDataShowOnTheirLines() throws Exception {
		phone.run("phone gsm", "operator 310260 T-Mobile", "signal 17 3 -75 -65 -80 -70 6 27 -95 -9 50 5 gsm|lte");
		assertTrue(phone.line(2), phone.line(2).startsWith("GSM ASU 17 BER 3 "));
		assertTrue(phone.line(3), phone.line(3).startsWith("EvDo dBm -80  SNR 6 "));
		phone.run("data 2 13", "signal 17 3 -75 -65 -80 -70 6 27 -95 -9 50 5 gsm|lte", "lte 310 260 4660 26658817 123 -96 -8 10 4 7");
		assertEquals("toast: connected (2) LTE\n", phone.toasts());
		// TAC 4660 and CI 26658817 appear in hex, as 1234 and 196C801, followed by PCI 123.
		assertTrue(phone.line(10), phone.line(10).startsWith("4G LTE 1234:196C801:123 "));
		// The cell event's RSRP, RSRQ, RSSNR, CQI and TA replace the signal event's values, while
		// SS 27 stays.
		assertTrue(phone.line(11), phone.line(11).startsWith("4G LTE SS 27 dBm -96 -8 10 CQI 4 TA 7 "));
		phone.run("longclick 10");
		assertTrue(phone.line(10), phone.line(10).startsWith("4G LTE 1234:196C801:123 (392) "));
		phone.run("data 0 7");
		// Network type 7 is TelephonyManager's 1xRTT; losing LTE data clears the LTE line and
		// resets RSRP to -1.
		assertEquals("toast: disconnected (0) 1xRTT\n", phone.toasts());
		assertTrue(phone.line(10), phone.line(10).startsWith("0G "));
		assertEquals(-1, phone.tracker.lteRsrp);
		StringBuilder reasons = new StringBuilder();
		// Takes the second CSV column of each row, so the header row supplies the leading source.
		for (String row : Phone.file("cell").split("\n")) reasons.append(row.split(",")[1]).append(' ');
		// RESUME, SSI, DATA, SSI, CELLINFO, DATA
		assertEquals("source 19 2 3 2 18 3 ", reasons.toString());
		assertTrue(Phone.file("cell").contains(",27,-95,-9,50,5,"));
		assertTrue(Phone.file("cell").contains(",27,-96,-8,10,4,"));
	}

	@Test
	public void cdmaSignalShowsEcIoInTenths() throws Exception {
		phone.run("phone cdma", "signal 99 0 -75 -65 -80 -70 6 cdma");
		// EcIo arrives in tenths, so -65 shows as -6.5.
		assertTrue(phone.line(2), phone.line(2).startsWith("CDMA dBm -75  EcIo -6.5 "));
		phone.run("signal 99 0 -101 -70 -80 -70 -1 cdma");
		// Whole tenths drop the .0, so -70 gives -7.
		assertTrue(phone.line(2), phone.line(2).startsWith("CDMA dBm -101 EcIo -7 "));
		assertTrue(phone.line(3), phone.line(3).startsWith("EvDo dBm -80  SNR - "));
	}

	@Test
	public void signalTextParsingKeepsWhatItCannotRead() throws Exception {
		phone.run("phone gsm", "signal 12 99 -100 -75 -120 -160 -1 25 -101 -12 2147483647 2147483647 123456789 cdma");
		assertEquals(123456789, phone.tracker.signalTimingAdvance);  // a long token is the timing advance
		// The 2147483647 values read as -1.
		assertEquals(-1, phone.tracker.lteRssnr);
		assertEquals(-1, phone.tracker.lteCqi);
		assertTrue(phone.tracker.isCdma);
		phone.run("signal 5 6 7 gsm|lte");  // too short: nothing is read
		assertEquals(12, phone.tracker.gsmAsu);
		phone.run("signal 9 x -75 -65 -80 -70 6 27 -95 -9 50 5 gsm|lte");  // stops at the bad value
		assertEquals(9, phone.tracker.gsmAsu);
		// BER and CDMA dBm keep 99 and -100 from the first event because reading stopped at x
		// after ASU 9.
		assertEquals(99, phone.tracker.gsmBitErrorRate);
		assertEquals(-100, phone.tracker.cdmaDbm);
	}
}

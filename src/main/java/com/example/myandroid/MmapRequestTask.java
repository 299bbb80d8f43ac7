/*
 * Sends one cell's codes to the MMAP server in a POST, with the body written by
 * tracker.writeMmapRequest and the reply read by tracker.readMmapData, whose result becomes the
 * status. A thrown exception gives a fixed negative status instead. The status is then posted
 * through uiHandler, where it updates the MMAP line and shows the MMAP overlay only when it is 0.
 */
package com.example.myandroid;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Asks the MMAP server (the "MmapUrl" setting, else mmapUrl) for a cell's position, then shows the
 * answer on the MMAP line and map. Failures give the negative statuses that ioStatusNames names.
 */
final class MmapRequestTask implements Runnable {

	// Passed in constructor
	final CellTracker tracker;
	final int countryCode;
	final int networkCode;
	final int areaCode;
	final int cellId;
	final boolean gsm;

	MmapRequestTask(CellTracker tk, int countryCode, int networkCode, int areaCode, int cellId, boolean gsm) {
		this.tracker = tk;
		this.countryCode = countryCode;
		this.networkCode = networkCode;
		this.areaCode = areaCode;
		this.cellId = cellId;
		this.gsm = gsm;
	}

	@Override
	public final void run() {
		// The "MmapUrl" setting wins; tracker.mmapUrl is used only when that setting is absent.
		String url = tracker.getPreferences(Context.MODE_PRIVATE).getString("MmapUrl", tracker.mmapUrl);
		int status;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// The body must be written before getInputStream, which sends the request and waits
			// for the reply.
			tracker.writeMmapRequest(connection.getOutputStream(), countryCode, networkCode, areaCode, cellId, gsm);
			status = tracker.readMmapData(connection.getInputStream());
			connection.disconnect();
		} catch (MalformedURLException e) {
			// MalformedURLException, SocketTimeoutException and ProtocolException are all
			// IOException subclasses, so each is caught before the general branch, which gives -5.
			status = -3;
		} catch (SocketTimeoutException e) {
			status = -2;
		} catch (ProtocolException e) {
			status = -4;
		} catch (IOException e) {
			status = -5;
		}
		if (status < 0) Log.e("MmapRequestTask", "Request to " + url + " failed with status " + status);
		final int mmapStatus = status;
		// The anonymous Runnable can only read the final copy of the status, so mmapStatus is made
		// for it.
		tracker.uiHandler.post(new Runnable() {
			@Override
			public void run() {
				tracker.updateMmapLine(mmapStatus, gsm);
				tracker.showMmapOverlay(mmapStatus == 0, tracker.sectorIndex);
			}
		});
	}
}

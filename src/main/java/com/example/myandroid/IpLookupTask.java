package com.example.myandroid;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches this phone's public address as text from the lookup service named by the "IpLookupUrl"
 * setting, then shows it on the IP line.
 */
final class IpLookupTask implements Runnable {

	/**
	 * Used only when the "IpLookupUrl" setting is absent. The tests point that setting at a local
	 * server.
	 */
	static final String DEFAULT_URL = "http://checkip.amazonaws.com/";

	// Passed in constructor
	final CellTracker tracker;

	IpLookupTask(CellTracker tk) {
		this.tracker = tk;
	}

	/**
	 * This makes a blocking network call, so it runs off the UI thread. Only the line update is
	 * posted back.
	 */
	@Override
	public final void run() {
		String url = tracker.getPreferences(Context.MODE_PRIVATE).getString("IpLookupUrl", DEFAULT_URL);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Ten seconds each for connecting and reading, so a silent server ends in an
			// IOException instead of hanging.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String address = reader.readLine();
			reader.close();
			connection.disconnect();
			// An empty reply leaves the previous address shown.
			if (address == null) return;
			tracker.remoteIp = address.trim();
			tracker.uiHandler.post(new Runnable() {
				@Override
				public void run() {
					tracker.updateIpLine();
				}
			});
		} catch (IOException e) {
			Log.e("IpLookupTask", "Lookup at " + url + " failed " + e);
		}
	}
}

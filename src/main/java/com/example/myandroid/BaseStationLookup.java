package com.example.myandroid;

import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * Base station coordinates from a CSV file in the app directory, one "SID,NID,BID,latitude,longitude"
 * line per station; a first line that is not numbers is a header.
 */
final class BaseStationLookup {

	final String fileName;
	/**
	 * Keyed by "SID,NID,BID" with each part trimmed, so a file line "4, 5, 8979" matches lookup(4,
	 * 5, 8979).
	 */
	private final HashMap<String, Pair<Double, Double>> stations = new HashMap<String, Pair<Double, Double>>();

	BaseStationLookup(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Returns how many stations are held, or 0 when the file is absent. A repeated key keeps the
	 * later line, and stations from earlier calls stay.
	 */
	final int load() {
		File file = new File(CellTracker.getAppDir(), fileName);
		if (!file.isFile()) return 0;
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line;
			boolean first = true;
			while ((line = reader.readLine()) != null) {
				String[] fields = line.trim().split(",");
				// A short line throws ArrayIndexOutOfBoundsException and a non-number throws
				// NumberFormatException. Both are caught here, so the line is skipped and reading
				// goes on.
				try {
					stations.put(fields[0].trim() + "," + fields[1].trim() + "," + fields[2].trim(),
							Pair.create(Double.parseDouble(fields[3]), Double.parseDouble(fields[4])));
				} catch (RuntimeException e) {
					// only a first line may be a header
					if (!first) Log.e("BaseStationLookup", "Bad line " + line);
				}
				first = false;
			}
			reader.close();
		} catch (IOException e) {
			Log.e("BaseStationLookup", "Read failed " + e);
		}
		return stations.size();
	}

	final Pair<Double, Double> lookup(int sid, int nid, int bid) {
		Pair<Double, Double> coordinates = stations.get(sid + "," + nid + "," + bid);
		// An unknown station gives (0.0, 0.0), never null, so a null check can't tell it apart
		// from a station at 0, 0.
		return (coordinates == null) ? Pair.create(0.0, 0.0) : coordinates;
	}
}

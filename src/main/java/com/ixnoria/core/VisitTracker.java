package com.ixnoria.core;

import android.location.Location;

import com.ixnoria.core.model.IntPair;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Counts visits per grid cell and reports when a sample lands in a new cell at a suitable distance
 * from the previous one.
 */
public final class VisitTracker {

	private HashMap cells;
	private int lastLat = 0;
	private int lastLon = 0;

	public VisitTracker() {
		cells = new HashMap();
	}

	/**
	 * Returns true only when the map was non-empty, lastSampleTime is at least 5 minutes old, the
	 * cell is new, and the previous position is 100 m to 100 km away.
	 */
	public final boolean recordVisit(int latE6, int lonE6, long lastSampleTime) {
		int length = cells.keySet().size();
		float gridSize = 250.0F;

		// Cells are 250 E6 units wide, truncated toward zero, so 1234567 becomes 1234500.
		int gridLat = (int) (gridSize * (int) (latE6/gridSize));
		int gridLon = (int) (gridSize * (int) (lonE6/gridSize));

		String cellId = gridLat + "," + gridLon;
		int visits;

		try {
			// A missing cell fails the lookup and counts as zero.
			visits = ((LocationSample) cells.get(cellId)).visits;
		}
		catch (Exception e) {
			visits = 0;
		}
		
		visits++;

		long timestamp = System.currentTimeMillis();

		LocationSample sample = new LocationSample(timestamp, new IntPair(gridLat, gridLon), visits);
		cells.put(cellId, sample);

		float[] results = new float[5];
		// The cell and last position are updated before any early return. lastLat and lastLon
		// start at 0, and that first call returns early.
		Location.distanceBetween(latE6/1E6, lonE6/1E6, lastLat/1E6, lastLon/1E6, results);
		float distance = results[0];

		lastLat = latE6;
		lastLon = lonE6;

		// Don't bother continuing after the first cell ever update
		if (length == 0)
			return false;

		// Too soon after the last sample
		if (timestamp - lastSampleTime < 300000L)
			return false;
		// Bin has been visited more than once
		if (visits > 1)
			return false;
		// Far enough from our last position, but not too far
		if (distance >= 100 && distance < 100000)
			return true;

		return false;
	}

	/**
	 * Drops cells older than Config.cellMaxAge or more than 2000 m from the given position.
	 * Removal goes through the iterator so the walk stays valid.
	 */
	public final void pruneCells(int lat, int lon) {
		if (cells == null || cells.size() == 0)
			return;

		Iterator itr = cells.entrySet().iterator();
		IntPair currentPosition = new IntPair(lat, lon);
		long timestamp = System.currentTimeMillis();

		while (itr.hasNext()) {
			Map.Entry vpair = (Map.Entry) itr.next();
			LocationSample sample = (LocationSample) vpair.getValue();

	        if (timestamp - sample.timestamp > Config.cellMaxAge) {
				itr.remove();
	            continue;
	        }
	        else {
	        	IntPair cellPosition = sample.position;
				float[] results = new float[5];
				Location.distanceBetween(currentPosition.getFirst()/1E6, currentPosition.getSecond()/1E6, cellPosition.getFirst()/1E6, cellPosition.getSecond()/1E6, results);
				float distance = results[0];

				if (distance > 2000)
					itr.remove();
	        }
		}
	}
}

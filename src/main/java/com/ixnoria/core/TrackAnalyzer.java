package com.ixnoria.core;

import android.location.Location;

import com.ixnoria.core.model.BaseRecord;
import com.ixnoria.core.model.IntPair;
import com.ixnoria.core.model.Reading;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class TrackAnalyzer {
	/**
	 * Time-weighted mean of radiusM/100 over points with intervalS of at least 20 and a positive
	 * radius, walking back from the last element. Each point is weighted by the seconds up to the
	 * next counted point, or up to now for the newest. Example: radius 100 at now-60 s and radius
	 * 30 at now-20 s give (1.0*40 + 0.3*20)/60 ≈ 0.77. Returns 0 when nothing counts.
	 */
	public static float weightedQuality(ArrayList points) {
		float quality = 0;

		if (points == null || points.size() == 0)
			return 0;

		int nextTime = (int)(System.currentTimeMillis()/1000);
		int totalTime = 0;

		for (int i=points.size()-1; i>=0; --i) {
			BaseRecord point = (BaseRecord) points.get(i);

			if (point.intervalS >= 20 && point.radiusM > 0) {
				int time = point.timeS;
				int accuracy = point.radiusM;

				int timeInt = nextTime - time;

				nextTime = time;
				totalTime += timeInt;

				float tmpQuality = accuracy * 0.01f;
				tmpQuality *= timeInt;
				quality += tmpQuality;
			}
		}

		if (totalTime > 0) {
			quality = quality/totalTime;
		}

		return quality;
	}

	/**
	 * Segments with a speed above 45 are skipped, and those at 1.0 or more add their span to
	 * highSpeedTime. Both stats keys are always written. Example: spans 10 and 30 with only the
	 * first high give 0.25. The result is -1 when no time remains.
	 */
	public static float highSpeedRatio(ArrayList segments, HashMap stats) {

		int totalTime = 0;
		int highSpeedTime = 0;
		float result;

		for (int i=0; i<segments.size(); ++i) {
			Reading segment = (Reading) segments.get(i);

			if (segment.speed > 45) {
				// Skip bad data
				continue;
			}

			if (segment.speed >= 1.0)
				highSpeedTime += segment.spanS;

			totalTime += segment.spanS;
		}

		stats.put("highSpeedTime", new Integer(highSpeedTime));
		stats.put("totalTime", new Integer(totalTime));

		if (totalTime > 0) {
			result = 1.0f*highSpeedTime/totalTime;
		}
		else {
			result = -1;
		}

		return result;
	}

	/**
	 * Slides over each three consecutive points, so fewer than three points give an empty list.
	 */
	public static ArrayList buildSegments(ArrayList points) {
		ArrayList segments = new ArrayList();
		float distGap = 0;
		float speed = 0;
		float shortFactor = 2.0f;
		int time, timeSpan, leg1Time, leg2Time;
		float[] results = new float[5];

		for (int i=0; i<points.size()-2; ++i) {
			BaseRecord p0 = (BaseRecord) points.get(i);
			BaseRecord p1 = (BaseRecord) points.get(i+1);
			BaseRecord p2 = (BaseRecord) points.get(i+2);

			Location.distanceBetween(p0.latE6/1E6, p0.lngE6/1E6, p2.latE6/1E6, p2.lngE6/1E6, results);
			distGap = results[0];

			Location.distanceBetween(p0.latE6/1E6, p0.lngE6/1E6, p1.latE6/1E6, p1.lngE6/1E6, results);
			float d1 = results[0];

			Location.distanceBetween(p1.latE6/1E6, p1.lngE6/1E6, p2.latE6/1E6, p2.lngE6/1E6, results);
			float d2 = results[0];

			// The middle point lies far off the direct line: use the direct distance over the whole span
			if ((d1) + (d2) >= (shortFactor)*(distGap)) {
				// A zero direct distance always takes this branch and gives speed 0. The time is
				// the integer midpoint, so 100 and 105 give 102.
				timeSpan = p2.timeS - p0.timeS;

				if (timeSpan == 0)
					continue;

				speed = distGap/timeSpan;
				time = (int) (((long) p0.timeS + p2.timeS)/2);
			}
			else {
				// Speed is the mean of the two leg speeds. A zero-length leg leaves half of the
				// other leg's speed.
				leg1Time = p1.timeS - p0.timeS;
				leg2Time = p2.timeS - p1.timeS;

				if (leg1Time == 0 && leg2Time == 0)
					continue;

				if (leg1Time == 0)
					speed = d2/leg2Time/(2);
				else if (leg2Time == 0)
					speed = d1/leg1Time/(2);
				else
					speed = d1/leg1Time/(2) + d2/leg2Time/(2);

				time = p1.timeS;
			}

			// Negative speed only comes from timestamps going backwards. Building stops there and
			// keeps the segments built so far.
			if (speed < 0)
				return segments;

			Reading segment = new Reading(speed, time, Math.round((p2.timeS-p0.timeS)/2));

			segments.add(segment);
		}

		return segments;
	}

	/**
	 * Returns the record with the greatest timeS, the first one on ties. A record with timeS below
	 * 0 is never picked.
	 */
	public static BaseRecord latestSample(ArrayList baseRecords) {
		BaseRecord latestSample = new BaseRecord();
		int latestTime = -1;
		int idxLatestPoint = -1;

		int time;
		for (int i=0; i<baseRecords.size(); i++) {
			BaseRecord baseRecord = (BaseRecord) baseRecords.get(i);
			time = baseRecord.timeS;

			if (time > latestTime) {
				latestTime = time;
				idxLatestPoint = i;
			}
		}

		if (idxLatestPoint>=0) {
			latestSample = (BaseRecord) baseRecords.get(idxLatestPoint);
		}
		
		return latestSample;
	}

	/**
	 * Sums run in long so adding many E6 coordinates cannot overflow int. Returns null for an
	 * empty list.
	 */
	public static IntPair centroid(List sample) {
		long meanLat = 0;
		long meanLon = 0;
		int count = 0;

		for (Iterator iter = sample.iterator(); iter.hasNext();) {
			BaseRecord p = (BaseRecord) iter.next();
			meanLat += p.latE6;
			meanLon += p.lngE6;
			count++;
		}

		if (count == 0)
			return null;

		meanLat = meanLat / count;
		meanLon = meanLon / count;
		IntPair res = new IntPair(Math.round((float)(meanLat)),
								  Math.round((float)(meanLon)));
		return res;
	}
}

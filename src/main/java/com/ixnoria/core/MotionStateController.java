/*
 * Picks the next tracking state each time evaluateState runs. It reads the service's current state
 * and gathers evidence from stored records, the last known fix and the shared StateFlags, then
 * moves at most one step through service.setGpsState. States 20, 25 and 30 first derive a
 * high-speed score and an accuracy value; each state branch then tests its exits in a fixed order
 * and returns at the first match. Counters kept on the instance carry over between calls. Every
 * path records flags through FlagWriter and flushes them, and state 10 writes the forcewake_time
 * preference that state 20 reads.
 */
package com.ixnoria.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.ixnoria.core.model.BaseRecord;
import com.ixnoria.core.model.FlagWriter;
import com.ixnoria.core.model.IntPair;

import java.util.ArrayList;
import java.util.HashMap;

public class MotionStateController {
	private static final String TAG = MotionStateController.class.getSimpleName();
	
	/**
	 * Counts evaluations in states 20, 25 and 30 whose score was negative (no usable segment
	 * time); once above 10 it triggers draining and is reset to 0.
	 */
	private int lowSpeedCount =0;
	/**
	 * Low-score evaluations seen in states 25 and 30; reset only when an evaluation starts in
	 * state 10.
	 */
	private int idleCount=0;
	/**
	 * Consecutive evaluations with the device still or Wi-Fi stable; cleared as soon as neither
	 * holds, or in state 10.
	 */
	private int stillCount=0;

	/**
	 * Written only at the end of evaluateState, so paths that return early leave it unchanged.
	 */
	private int lastState;

	private Context context;
	private LocationManager locationManager;
	private DBHelper sampleSource;
	private ALCoreService service;

	private SharedPreferences prefs;
	
	/**
	 * Static, so every instance shares it; overwritten in state 10 whenever the centroid check
	 * runs, even with null.
	 */
	private static IntPair lastCentroid;

	public MotionStateController(ALCoreService service) {
		this.lastState = 30;
		
		// Service
		this.context = service.appContext;
		this.service = service;
		
		// DBHelper
		this.sampleSource = service.getDBHelper();
		
		// LocationManager
		this.locationManager = service.getLocationManager();

		// SharedPreferences
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public final void evaluateState() {
		// A snapshot: later comparisons and the flags use this value even after setGpsState has
		// changed the service's state.
		int state = service.getGpsState();
		// States 10 and 15 never compute score or accuracy, so both stay 0 there.
		float score = 0;
		float accuracy = 0;
		boolean timeOut = false;
		boolean syncTimedOut = false;
		Location lastLoc = null;

		if (state == 10) {
			lowSpeedCount = 0;
			idleCount = 0;
			stillCount = 0;
		}

		// Used for the last-fix lookups in the accuracy step and state 20; states 25 and 30 ask
		// the GPS provider directly.
		String provider = service.getBestProvider();

		if (state == 30 || state == 25 || state == 20) {
			ArrayList  points = sampleSource.getRecentRecords(600, true);
	
			// Calculate high speed ratio
			ArrayList segments = TrackAnalyzer.buildSegments( points);
			HashMap stats = new HashMap();
			// With no segments the two stats keys are filled here, so the unboxing below never
			// meets a missing key; -1 marks "no data", as highSpeedRatio also returns when no span
			// time remains.
			if (segments.size() == 0) {
				stats.put("highSpeedTime", new Integer(0));
				stats.put("totalTime", new Integer(0));
				score = -1;
			}
			else {
				score = TrackAnalyzer.highSpeedRatio( segments, stats);
			}

			int highSpeedTime = ((Integer) stats.get("highSpeedTime")).intValue();
			int totalTime = ((Integer) stats.get("totalTime")).intValue();
			
			// Only negative scores count here, so a score between 0.1 and 0.3 never raises
			// lowSpeedCount.
			if (score < 0 && state != 10) {
				lowSpeedCount++;
			}
	
			// Calculate weighted quality, then take the accuracy of the last known location
			accuracy = TrackAnalyzer.weightedQuality( sampleSource.getRecentRecords( 240, true));
			// The weighted value acts only as a NaN gate: otherwise accuracy becomes the last
			// fix's accuracy in metres, or -1 when there is no fix, which the later accuracy > 0
			// checks ignore.
			if (!Float.isNaN(accuracy)) {
				lastLoc = locationManager.getLastKnownLocation(provider);
				if (lastLoc == null) {
					accuracy = -1;
				}
				else
					accuracy = lastLoc.getAccuracy();
			}			
		}

		// ====> state 15
		if (state == 15) {
			int stateTransition = 0;

			// State 15 leaves only for 30, and only once inTransit is false.
			if (!StateFlags.inTransit.get()) {
				stateTransition = 1;
				// In the shown calls a second argument of 0 records a reason bit, while the second
				// argument on the exit calls matches the target: 1 for 30, 2 for 10, 4 for 20, 8
				// for staying, 16 for 15 and 32 for 25.
				FlagWriter.appendFlags(state, 512, 0);
			}

			if (stateTransition != 0) {
				service.setGpsState(30);
				FlagWriter.appendFlags(state, 0, 1);
				FlagWriter.flush();

				// Reset update timer
				// A fresh update time keeps the timeout checks in state 30 from firing on the next
				// evaluation.
				service.setLastUpdateTime(System.currentTimeMillis());
				return;
			}
			else {
				FlagWriter.appendFlags(state, 0, 8);
			}
		}

		// ==========> state 10
		else if (state == 10) {
			boolean hasLocationMoved = false;

			// seconds since the last session, at most 10 minutes
			int secondsToCompare = (int) (System.currentTimeMillis() / 1000L) - (int) (service.getLastSessionTime() / 1000L);
			if(secondsToCompare > 10*60){
				secondsToCompare = 10*60;
			}

            boolean wifiChanged = StateFlags.wifiChanged.get();
            boolean deviceStill = StateFlags.deviceStill.get();

            // This return comes before clusterReady and newCellSeen are cleared, so both survive
            // until a later evaluation gets past this check.
            if(wifiChanged && !deviceStill) {

                service.setGpsState(20);
                // since the device is not still, wait for only 2 minutes
                long nextWakeUpTime = System.currentTimeMillis() + 1000*60*2;
                // State 20 keeps forceWake true until this time passes; commit writes
                // synchronously, so the value is stored before the next evaluation.
                SharedPreferences.Editor editPrefs= prefs.edit();
                editPrefs.putLong("forcewake_time", nextWakeUpTime);
                editPrefs.commit();

                FlagWriter.appendFlags(state, 16, 4);
                FlagWriter.appendFlags(state, 32, 4);
                FlagWriter.flush();

                return;
            }

            // Beyond this point wifiChanged with a moving device has already returned, which
            // narrows what the later combined checks can still match.
            boolean foundClust = StateFlags.clusterReady.get();

            // read the new-cell flag, then reset it and the cluster flag
            boolean newCellSeen = StateFlags.newCellSeen.get();
            StateFlags.clusterReady.set(false);
            StateFlags.newCellSeen.set(false);

            // The else-if below can only match with the device still, since a cluster with a
            // moving device returns here first.
            if(foundClust && !deviceStill) {

                service.setGpsState(20);
                // wait for 2 minutes and 30 seconds
                long nextWakeUpTime = System.currentTimeMillis() + 1000*60*2 + 1000*30;
                SharedPreferences.Editor editPrefs= prefs.edit();
                editPrefs.putLong("forcewake_time", nextWakeUpTime);
                editPrefs.commit();

                FlagWriter.appendFlags(state, 32, 4);
                FlagWriter.appendFlags(state, 128, 4);
                FlagWriter.flush();
                return;
            }else if(foundClust && wifiChanged){

                service.setGpsState(20);
                // wait for 2 minutes and 30 seconds
                long nextWakeUpTime = System.currentTimeMillis() + 1000*60*2 + 1000*30;
                SharedPreferences.Editor editPrefs= prefs.edit();
                editPrefs.putLong("forcewake_time", nextWakeUpTime);
                editPrefs.commit();

                FlagWriter.appendFlags(state, 16, 4);
                FlagWriter.appendFlags(state, 128, 4);
                FlagWriter.flush();

                return;
            }

            // The movement check is skipped when StateFlags.startState is 5.
            if(StateFlags.startState != 5){

                // centroid of the recent samples
                ArrayList baseRecords = sampleSource.getRecentRecords(secondsToCompare, false);

                IntPair cent = TrackAnalyzer.centroid(baseRecords);
                lastCentroid = cent;

                BaseRecord sample = TrackAnalyzer.latestSample(baseRecords);

                if(cent != null && sample!=null){

                    // distanceBetween puts the distance in metres in dis[0]; the other slots are
                    // not read.
                    float [] dis = new float[5]; // 5 is the number of output
                    // A zero coordinate on either point skips the distance test, so
                    // hasLocationMoved stays false.
                    if(sample.latE6 != 0 && sample.lngE6 != 0 && cent.getFirst()!= 0 && cent.getSecond() != 0){
                        Location.distanceBetween(sample.latE6/1E6, sample.lngE6/1E6, cent.getFirst()/1E6, cent.getSecond()/1E6, dis);
                        float disToLast = dis[0];
                        // Only a jump between 500 m and 100 km counts: 800 m sets
                        // hasLocationMoved, 50 m or 150 km do not.
                        if(disToLast > 500 && disToLast < 100000){
                            hasLocationMoved = true;
                        }
                    }

                }

                // Unlike the Wi-Fi and cluster exits, these two leave forcewake_time unchanged.
                if(hasLocationMoved && !deviceStill) {

                    service.setGpsState(20);

                    FlagWriter.appendFlags(state, 32, 4);
                    FlagWriter.appendFlags(state, 64, 4);
                    FlagWriter.flush();

                    return;
                }else if(hasLocationMoved && wifiChanged){

                    service.setGpsState(20);

                    FlagWriter.appendFlags(state, 16, 4);
                    FlagWriter.appendFlags(state, 64, 4);
                    FlagWriter.flush();

                    return;
                }

            }

            boolean inTransit = StateFlags.inTransit.get();

            // Here foundClust implies a still device and no Wi-Fi change, since those combinations
            // returned earlier.
            if(inTransit && foundClust) {
                service.setGpsState(20);

                FlagWriter.appendFlags(state, 512, 4);
                FlagWriter.appendFlags(state, 128, 4);
                FlagWriter.flush();
                return;
            }

            // newCellSeen was already cleared above, so a new cell seen while the device is still
            // is consumed without effect.
            if(newCellSeen){
                if(!deviceStill) {
                    service.setGpsState(20);

                    FlagWriter.appendFlags(state, 512, 4);
                    FlagWriter.appendFlags(state, 2048, 4);
                    FlagWriter.flush();
                    return;
                }
            }

			FlagWriter.appendFlags(state, 0, 8);
		}

		// ==========> state 20
		else if (state == 20) {
			boolean forceWake = false;
			boolean reachedSpeed = false;

			long curTime = System.currentTimeMillis();
			// The default of 0 keeps forceWake false when state 10 never stored a time.
			if (curTime < prefs.getLong("forcewake_time", 0L)) {
				forceWake = true;
				FlagWriter.appendFlags(state, 256, 0);
			}

			lastLoc = locationManager.getLastKnownLocation(provider);
			float lastSpeed = -1;

			// A fix counts only if it is newer than Config.gpsTimeout and better than 36 m;
			// otherwise lastSpeed stays -1, which also keeps the 10 m/s test below false.
			if (lastLoc != null && lastLoc.getTime() > System.currentTimeMillis() - Config.gpsTimeout
					&& lastLoc.getAccuracy() < 36) {
				lastSpeed = lastLoc.getSpeed();
				// The service speed only ever rises here, so one fast fix at 2 m/s or more keeps
				// reachedSpeed true on later evaluations as long as some fix qualifies.
				if (lastSpeed > service.getSpeed()) {
					service.setSpeed(lastSpeed);
				}
				if (service.getSpeed() >= 2) {
					FlagWriter.appendFlags(state, 1, 0);
					reachedSpeed = true;
				}
			}

			// These only set flags; no exit in state 20 depends on accuracy.
			if (!Float.isNaN(accuracy) && accuracy > 0) {
				if (accuracy > 45) {
					if (!forceWake)
						FlagWriter.appendFlags(state, 4, 0);
				}
				else if (accuracy < 15) {
					FlagWriter.appendFlags(state, 4, 0);
				}
			}

			boolean highSpeed = false;
			boolean veryHighSpeed = false;
			boolean lowSpeed = false;
			boolean draining = false;

			// Score bands: 0.3 or more is high, 0 to 0.1 low, and anything else (0.2, or -1) falls
			// to the draining check, which acts only when lowSpeedCount passed 10.
			if (score >= 0.3F) {
				// high speed by ratio
				FlagWriter.appendFlags(state, 8, 0);
				highSpeed = true;
			}
			else {
				if (score <= 0.1F && score >= 0) {
					// low speed
					if (!forceWake) {
						FlagWriter.appendFlags(state, 8, 0);
						lowSpeed = true;
					}
				}
				else {
					if (lowSpeedCount > 10) {
						lowSpeedCount = 0;
						FlagWriter.appendFlags(state, 2, 0);
						draining = true;
					}
				}
			}

			// Check current GPS state
			if (lastSpeed > 10 && !StateFlags.noMotionData.get()) {
				FlagWriter.appendFlags(state, 1, 0);
				veryHighSpeed = true;
			}

			// Determine if we haven't updated data for too long
			long now = System.currentTimeMillis();
			long lastUpdateTime = service.getLastUpdateTime();
			// The timeout is 6 minutes (360000 ms). It drops to 3 minutes when the device is
			// still or the last Wi-Fi scan found access points.
			long timeout = 360000;
			if (StateFlags.deviceStill.get() || !StateFlags.wifiScanEmpty.get()) {
				timeout = 180000;
			}

			// Example: last update 4 minutes ago with the device still gives 240000 > 180000, so
			// timeOut is set.
			if (now - lastUpdateTime > timeout) {
				timeOut = true;
			}

			boolean wifiStable = StateFlags.wifiStable.get();
			boolean foundClust = StateFlags.clusterReady.get();
			boolean deviceStill = StateFlags.deviceStill.get();

			// Exit order matters: timeout, stable Wi-Fi, very high speed, reached speed, then
			// forceWake. forceWake keeps state 20 even when high or low speed was detected.
			if (timeOut) {
				FlagWriter.appendFlags(state, 1024, 2);
				this.service.setGpsState(10);
				FlagWriter.flush();
				return;
			}

			// Stable Wi-Fi drops straight to 10 only while no cluster is pending and the device is
			// still.
			if (wifiStable && !foundClust && deviceStill) {
				this.service.setGpsState(10);
				FlagWriter.appendFlags(state, 16, 0);
				FlagWriter.appendFlags(state, 128, 0);
				FlagWriter.appendFlags(state, 32, 0);
				FlagWriter.appendFlags(state, 0, 2);
				FlagWriter.flush();
				return;
			}

			if (veryHighSpeed) {
				this.service.setGpsState(15);
				FlagWriter.appendFlags(state, 0, 16);
				FlagWriter.flush();
				return;
			}
			if (reachedSpeed) {
				this.service.setGpsState(25);
				FlagWriter.appendFlags(state, 0, 32);
				FlagWriter.flush();
				return;
			}
			if (forceWake) {
				FlagWriter.appendFlags(state, 0, 8);
				FlagWriter.flush();
				return;
			}
			if (highSpeed) {
				this.service.setGpsState(25);
				FlagWriter.appendFlags(state, 0, 32);
				FlagWriter.flush();
				return;
			}
			if (lowSpeed) {
				this.service.setGpsState(10);
				FlagWriter.appendFlags(state, 0, 2);
				FlagWriter.flush();
				return;
			}
			if (draining) {
				this.service.setGpsState(10);
				FlagWriter.appendFlags(state, 0, 2);
				FlagWriter.flush();
				return;
			}

			FlagWriter.appendFlags(state, 0, 8);
		}
		// ============> states 30 and 25
		else if (state == 30 || state == 25) {
			boolean veryHighSpeed = false;
			boolean isQuiet = false;
			boolean draining = false;
			boolean highSpeed = false;
			boolean lowSpeed = false;
			boolean idleWait = false;

			long now = System.currentTimeMillis();
			long lastUpdateTime = service.getLastUpdateTime();

			// Check if sync has timed out
			if (now - lastUpdateTime > Config.syncInterval && !service.isEnabled()) {
				syncTimedOut = true;
			}

			// Determine if we haven't updated data for too long
			long timeout = 360000;
			if (StateFlags.deviceStill.get() || !StateFlags.wifiScanEmpty.get()) {
				timeout = 180000;
			}

			if (now - lastUpdateTime > timeout) {
				timeOut = true;
			}

			// Determine if there is high speed
			float speed = -1;

			// Freshness here is measured from service.getLastCheckTime rather than the fix's own
			// time, with a looser 50 m accuracy limit than state 20.
			lastLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (lastLoc != null) {
				long lastLocTime = service.getLastCheckTime();
				long timeSinceLoc = System.currentTimeMillis() - lastLocTime;
				float acc = lastLoc.getAccuracy();
				if ((timeSinceLoc < Config.gpsTimeout) && (acc < 50)) {
					speed = lastLoc.getSpeed();
				}
			}

            boolean noMotionData = StateFlags.noMotionData.get();
            // Above 10 m/s both this flag and highSpeed are set. veryHighSpeed is checked
            // first, so it wins.
            if (speed > 10 && !noMotionData) {
                FlagWriter.appendFlags(state, 1, 0);
                veryHighSpeed = true;
            }

			// Check if the service has been turned off
			if (!syncTimedOut && !service.isEnabled()) {
				isQuiet = true;
			}

			// Because veryHighSpeed is tested first, this exit only keeps the state for speeds
			// from 2 up to 10 m/s.
			if (speed >= 2) {
				highSpeed = true;
				FlagWriter.appendFlags(state, 1, 0);
			}

			// Determine if currently in a draining state
			if (lowSpeedCount > 10) {
				draining = true;
				FlagWriter.appendFlags(state, 2, 0);
				lowSpeedCount = 0;
			}

			if (!Float.isNaN(accuracy) && (accuracy > 0) && (accuracy > 45)) {
				FlagWriter.appendFlags(state, 4, 0);
			}

			// Check for low speed
			if (score >= 0 && score <= 0.1F) {
				if (idleCount < 3) {
					idleCount++;
					FlagWriter.appendFlags(state, 8, 0);
					idleWait = true;
				}
				else {
					lowSpeed = true;
					FlagWriter.appendFlags(state, 8, 0);
				}
			}

			// Check stillness
			boolean settled = false;
            boolean deviceStill = StateFlags.deviceStill.get();
			boolean wifiStable = StateFlags.wifiStable.get();
			// stillCount counts evaluations with the device still or the Wi-Fi stable. Over
			// six calls it rises from 0 to 6, and the seventh sets settled.
			if (!deviceStill && !wifiStable) {
				stillCount = 0;
			}
			else if (stillCount >= 6) {
				settled = true;
				FlagWriter.appendFlags(state, 32, 0);
				FlagWriter.appendFlags(state, 16, 0);
			}
			else
				stillCount++;

			// Exit order: very high speed, timeout, high speed (stay), draining, the state-30 idle
			// checks, settled, then the sync switches between 25 and 30.
			if (veryHighSpeed) {
				this.service.setGpsState(15);
				FlagWriter.appendFlags(state, 0, 16);
				FlagWriter.flush();
				return;
			}
			if (timeOut) {
				FlagWriter.appendFlags(state, 1024, 2);
				FlagWriter.flush();
				this.service.setGpsState(10);
				return;
			}
            if (highSpeed) {
				FlagWriter.appendFlags(state, 0, 8);
				FlagWriter.flush();
				return;
			}
			if (draining) {
				this.service.setGpsState(10);
				FlagWriter.appendFlags(state, 0, 2);
				FlagWriter.flush();
				return;
			}

			// The idle and low-speed exits apply only to 30; in state 25 a low score just counts.
			if (state == 30) {
				if (idleWait) {
					FlagWriter.appendFlags(state, 0, 8);
					FlagWriter.flush();
					return;
				}
				if (lowSpeed) {
					this.service.setGpsState(10);
					FlagWriter.appendFlags(state, 0, 2);
					FlagWriter.flush();
					return;
				}
			}

			// settled needs seven qualifying evaluations in a row, since stillCount must first
			// reach 6.
			if (settled) {
				this.service.setGpsState(10);
				FlagWriter.appendFlags(state, 0, 2);
				FlagWriter.flush();
				return;
			}

			if (state == 25 && syncTimedOut) {
				FlagWriter.appendFlags(state, 1024, 1);
				FlagWriter.flush();
				this.service.setGpsState(30);
				return;
			}
			if (state == 30 && isQuiet) {
				FlagWriter.appendFlags(state, 1024, 32);
				FlagWriter.flush();
				this.service.setGpsState(25);
				return;
			}

			// No exit matched, so the state stays as it is.
			FlagWriter.appendFlags(state, 0, 8);
		}

		// Reached by every path that did not return, including a stay in state 15 and any state
		// value none of the branches handles.
		FlagWriter.flush();
		lastState = state;
	}

}

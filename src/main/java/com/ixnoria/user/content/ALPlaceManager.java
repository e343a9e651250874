package com.ixnoria.user.content;

import android.os.Bundle;

import com.ixnoria.core.SessionState;
import com.ixnoria.core.model.Event;
import com.ixnoria.core.model.EventType;
import com.ixnoria.net.NetworkClient;
import com.ixnoria.user.callback.ALEventListener;
import com.ixnoria.user.content.data.UserStay;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;

/**
 * Place queries for the app, and detection of the place the user is at from location events.
 * Times of stays are epoch seconds.
 */
public class ALPlaceManager implements Observer {
	/** Wait after a location event before the current place is refreshed. */
	private static final long REFRESH_DELAY = 1000L;
	/** How far back the refresh asks for stays, in seconds. */
	private static final long RECENT_WINDOW = 24 * 3600L;

	volatile PlaceState state = PlaceState.UNKNOWN;
	volatile UserStay lastStay = null;

	private SessionState session;
	private NetworkClient client;
	private Timer refreshTimer = new Timer(true);
	private PlaceRefreshTask pendingRefresh = null;

	public ALPlaceManager(SessionState session, NetworkClient client) {
		this.session = session;
		this.client = client;
	}

	public void getUserStays(long startTime, long endTime, ALEventListener listener) {
		Bundle params = new Bundle();
		params.putString("start", String.valueOf(startTime));
		params.putString("end", String.valueOf(endTime));
		client.execute("/user/stays/", params, "GET", new UserStaysQueryHandler(this, listener));
	}

	public void getPlaces(ALEventListener listener) {
		client.execute("/user/places/", new Bundle(), "GET", new PlacesQueryHandler(this, listener));
	}

	public void getUserStaysOfPlace(long placeId, ALEventListener listener) {
		Bundle params = new Bundle();
		params.putString("placeId", String.valueOf(placeId));
		client.execute("/place/stays/", params, "GET", new PlaceStaysHandler(this, listener));
	}

	public void getCandidates(long userStayId, ALEventListener listener) {
		Bundle params = new Bundle();
		params.putString("stayId", String.valueOf(userStayId));
		client.execute("/userstay/candidates/", params, "GET", new CandidatesQueryHandler(this, listener));
	}

	/**
	 * A LOCATION event schedules one refresh of the current place; while one is pending, further
	 * events add none.
	 */
	public synchronized void update(Observable observable, Object data) {
		if (data instanceof Event && ((Event) data).getType() == EventType.LOCATION && pendingRefresh == null) {
			pendingRefresh = new PlaceRefreshTask(this);
			refreshTimer.schedule(pendingRefresh, REFRESH_DELAY);
		}
	}

	/**
	 * Asks the server for the recent stays: to see whether the user left the place they are at,
	 * or else whether they arrived at one.
	 */
	void updateCurrentPlace() {
		synchronized (this) {
			pendingRefresh = null;
			if (state == PlaceState.ARRIVAL_DETECTED && lastStay != null) {
				state = PlaceState.DEPARTURE_SYNCING;
			} else {
				state = PlaceState.ARRIVAL_SYNCING;
			}
		}
		long now = System.currentTimeMillis() / 1000L;
		Bundle params = new Bundle();
		params.putString("start", String.valueOf(now - RECENT_WINDOW));
		params.putString("end", String.valueOf(now));
		client.execute("/user/stays/", params, "GET", new UserStaysSyncHandler(this));
	}

	/**
	 * A stay that has not ended yet means the user is there; one that has ended, that they left.
	 */
	void checkCurrentPlace(UserStay stay) {
		lastStay = stay;
		if (stay.getEndTime() * 1000L >= System.currentTimeMillis()) {
			state = PlaceState.ARRIVAL_DETECTED;
		} else {
			state = PlaceState.DEPARTURE_DETECTED;
		}
	}

	/**
	 * The same stay id, or the same selected place with the second stay starting before the first
	 * ended.
	 */
	static boolean isSameVisit(UserStay first, UserStay second) {
		if (first.getId() == second.getId()) {
			return true;
		}
		return first.hasSelectedPlace() && second.hasSelectedPlace()
				&& first.getSelectedPlace().equals(second.getSelectedPlace())
				&& second.getStartTime() < first.getEndTime();
	}

	void resetHomeManager() {
		state = PlaceState.UNKNOWN;
		lastStay = null;
	}

	/**
	 * The stay the user is at now, or null.
	 */
	public UserStay getCurrentStay() {
		UserStay stay = lastStay;
		return state == PlaceState.ARRIVAL_DETECTED ? stay : null;
	}
}

package com.ixnoria.user.content;

import com.ixnoria.user.callback.ALBaseNetworkHandler;
import com.ixnoria.user.callback.ALEventListener;
import com.ixnoria.user.content.data.ALEvents;
import com.ixnoria.user.content.data.PlaceProfile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PlacesQueryHandler extends ALBaseNetworkHandler {

	private ALPlaceManager placeManager = null;

	PlacesQueryHandler(ALPlaceManager manager, ALEventListener listener) {
		super(listener);
		this.placeManager = manager;
	}

	/**
	 * A missing "places" array or an entry that fails to parse yields a shorter or empty list. The
	 * callback always fires.
	 */
	@Override
	public void onJsonResponse(JSONObject json) {
		final JSONArray placesArray = json.optJSONArray("places");
		final List<PlaceProfile> places = new ArrayList<PlaceProfile>();
		if (placesArray != null) {
			for (int i = 0; i < placesArray.length(); i++) {
				try {
					PlaceProfile p = PlaceProfile
							.deserializeFromJson(placesArray.getJSONObject(i));
					places.add(p);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		notifyCallback(ALEvents.PLACES_QUERY_CALLBACK, places);
	}
}

package com.ixnoria.user.content;

import com.ixnoria.user.callback.ALBaseNetworkHandler;
import com.ixnoria.user.callback.ALEventListener;
import com.ixnoria.user.content.data.ALEvents;
import com.ixnoria.user.content.data.Place;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CandidatesQueryHandler extends ALBaseNetworkHandler {

	private ALPlaceManager placeManager = null;

	CandidatesQueryHandler(ALPlaceManager manager, ALEventListener listener) {
		super(listener);
		this.placeManager = manager;
	}

	/**
	 * Each candidate parses on its own, so one bad entry drops only itself. A missing array gives
	 * an empty list.
	 */
	@Override
	public void onJsonResponse(JSONObject json) {
		final JSONArray candidatesArray = json.optJSONArray("candidates");
		final List<Place> candidates = new ArrayList<Place>();
		if (candidatesArray != null) {
			for (int i = 0; i < candidatesArray.length(); i++) {
				try {
					Place p = Place.deserializeFromJson(candidatesArray
							.getJSONObject(i));
					candidates.add(p);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		notifyCallback(ALEvents.USERSTAY_CANDIDATES_CALLBACK, candidates);
	}
}

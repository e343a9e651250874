package com.ixnoria.user.content;

import com.ixnoria.user.callback.ALBaseNetworkHandler;
import com.ixnoria.user.callback.ALEventListener;
import com.ixnoria.user.content.data.ALEvents;
import com.ixnoria.user.content.data.UserStay;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class UserStaysQueryHandler extends ALBaseNetworkHandler {

	private ALPlaceManager placeManager = null;

	UserStaysQueryHandler(ALPlaceManager manager, ALEventListener listener) {
		super(listener);
		this.placeManager = manager;
	}

	/**
	 * Keeps only stays with an explicit selected place, not ones that getSelectedPlace would fill
	 * from candidates. The callback always fires, possibly with an empty list.
	 */
	@Override
	public void onJsonResponse(JSONObject json) {
		final JSONArray userStaysArray = json.optJSONArray("userstays");
		final List<UserStay> userStays = new ArrayList<UserStay>();
		if (userStaysArray != null) {
			for (int i = 0; i < userStaysArray.length(); i++) {
				try {
					UserStay stay = UserStay
							.deserializeFromJson(userStaysArray.getJSONObject(i));
					if (stay.hasSelectedPlace()) {
						userStays.add(stay);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		notifyCallback(ALEvents.USERSTAYS_QUERY_CALLBACK, userStays);
	}
}

package com.ixnoria.user.content;

import com.ixnoria.user.callback.ALBaseNetworkHandler;
import com.ixnoria.user.content.data.ALEvents;
import com.ixnoria.user.content.data.UserStay;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class UserStaysSyncHandler extends ALBaseNetworkHandler {

	private ALPlaceManager manager = null;

	UserStaysSyncHandler(ALPlaceManager inManager) {
		// There is no listener. Results go only to the place manager.
		super(null);
		this.manager = inManager;
	}

	@Override
	public void onJsonResponse(JSONObject json) throws JSONException {
		JSONArray userStaysArray = json.optJSONArray("userstays");

		// we didn't get user stays from server
		if (userStaysArray == null || userStaysArray.length() <= 0) {
			notifyCallback(ALEvents.SERVER_ERROR_CALLBACK, null);
			// no data, return
			return;
		}
		// let's start with latest user stay
		for (int i = userStaysArray.length() - 1; i >= 0; i--) {
			UserStay userStayFromServer = UserStay.deserializeFromJson(userStaysArray
					.getJSONObject(i));
			if (this.manager.state == PlaceState.DEPARTURE_SYNCING
					&& this.manager.lastStay != null) {
				if (ALPlaceManager.isSameVisit(this.manager.lastStay,
						userStayFromServer)) {// it could be part of the visit
												// we're
												// tracking
					this.manager.checkCurrentPlace(userStayFromServer);
					return;
				}
			} else {
				// use the latest user stay list to start with
				this.manager.checkCurrentPlace(userStayFromServer);
				return;
			}
		}
	}

	@Override
	public void notifyCallback(ALEvents event, Object data) {
		// Every event except USERSTAYS_QUERY_CALLBACK resets the home manager, including the
		// server error sent for an empty response.
		if (event != ALEvents.USERSTAYS_QUERY_CALLBACK) {
			this.manager.resetHomeManager();
		}
	}
}

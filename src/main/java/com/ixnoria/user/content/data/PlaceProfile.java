package com.ixnoria.user.content.data;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceProfile extends Place implements Comparable {

	private int visitCount;
	private long timeOfLastVisit;
	private long timeOfFirstVisit;

	/**
	 * Unlike Place, "name" is required here, and a missing name throws.
	 */
	public static PlaceProfile deserializeFromJson(JSONObject json) throws JSONException {
		PlaceProfile p = new PlaceProfile();
		p.id = Long.valueOf(json.getString("id"));
		p.address = json.optString("address", "");
		p.category = json.optString("category", "");
		p.latE6 = json.getInt("latE6");
		p.lngE6 = json.getInt("lngE6");
		p.name = json.getString("name");
		p.source = json.optString("source", "");
		p.subCategory = json.optString("subCategory", "");
		p.web = json.optString("web", "");
		p.phone = json.optString("phone", "");
		p.iconUrl = json.optString("iconUrl", "");
		p.state = json.optInt("state", 0);
		p.visitCount = json.optInt("visitcount", 0);
		p.timeOfLastVisit = json.optLong("timeoflastvisit", 0);
		p.timeOfFirstVisit = json.optLong("timeoffirstvisit", 0);
		p.internalCategoryId = json.optInt("internalCategoryId", 1);
		p.verificationCode = json.optString("verificationCode", "");
		return p;
	}

	/**
	 * Orders by name, ignoring case. Two profiles with equal names compare as 0 even when their
	 * ids differ and equals is false.
	 */
	public int compareTo(PlaceProfile that) {
		return this.name.compareToIgnoreCase(that.name);
	}

	public int getVisitCount() {
		return visitCount;
	}

	public long getTimeOfLastVisit() {
		return timeOfLastVisit;
	}

	public long getTimeOfFirstVisit() {
		return timeOfFirstVisit;
	}

	@Override
	public int compareTo(Object another) {
		// Throws ClassCastException for anything that is not a PlaceProfile.
		return compareTo((PlaceProfile) another);
	}
}

package com.ixnoria.user.content.data;

import android.location.Location;

import com.ixnoria.util.SystemUtil;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * User visit record used by place manager.
 * 
 */
public class UserStay implements Serializable {

	public static final int FEEDBACK_NONE = 0;
	public static final int FEEDBACK_CORRECTION_WITH_PUBLIC_POI = 1;
	public static final int FEEDBACK_CORRECTION_WITH_PRIVATE_POI = 2;
	public static final int FEEDBACK_UPDATE = 3;
	/**
	 * Delete is 100, so values 4 to 99 fall outside both the correction and update range used by
	 * isConfident.
	 */
	public static final int FEEDBACK_DELETE = 100;

	private long id;
	// start time
	private long startTime;
	// end time
	private long endTime;
	private long deviceId;
	// centroid lat * 1E6
	private int centroidLatE6;
	// lng * 1E6
	private int centroidLngE6;
	// selected place from the candidates
	private Place selectedPlace = null;
	// the candidate list
	private ArrayList candidates = new ArrayList();
	// The state of the user stay
	private int state;
	// The feedback type, see FEEDBACK_*
	private int feedback;
	// The confidence indicator of the user stay
	private int confidence;
	// The parent user stay id
	private long parentId;
	// True if the server reports wifi for this user stay
	private boolean wifi;
	// Flag represents if this user stay is confident
	private boolean confidentFlag = true;

	/**
	 * The id, both times, deviceId and both centroids are required. Each candidate goes through
	 * Place.deserializeFromJson, so one bad candidate throws for the whole stay.
	 */
	public static UserStay deserializeFromJson(JSONObject json) throws JSONException {
		UserStay stay = new UserStay();
		stay.id = json.getLong("id");
		stay.startTime = json.getLong("startTime");
		stay.endTime = json.getLong("endTime");
		stay.deviceId = json.getLong("deviceId");

		stay.centroidLatE6 = json.getInt("centroidLatE6");
		stay.centroidLngE6 = json.getInt("centroidLngE6");
		stay.feedback = json.optInt("feedback", 0);
		stay.state = json.optInt("state", 0);
		JSONObject selectedPoiJson = json.optJSONObject("selectedPoi");
		if (selectedPoiJson != null) {
			stay.selectedPlace = Place.deserializeFromJson(selectedPoiJson);
		}
		JSONArray candidatesJson = json.optJSONArray("candidates");
		if (candidatesJson != null) {
			for (int i = 0; i < candidatesJson.length(); i++) {
				Place p = Place.deserializeFromJson(candidatesJson
						.getJSONObject(i));
				stay.candidates.add(p);
			}
		}
		// Confidence defaults to 1, so a stay counts as confident unless the server says
		// otherwise.
		stay.confidence = json.optInt("confident", 1);
		stay.parentId = json.optLong("parentId", -1);
		// Must come after confidence and feedback are read, because isConfident depends on both.
		stay.confidentFlag = stay.isConfident();
		// Any positive "wifi" value counts as true.
		stay.wifi = json.optInt("wifi", 0) > 0;
		return stay;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UserStay stay = (UserStay) obj;
		if (this.id != stay.id) {
			return false;
		}
		return true;
	}

	/**
	 * Formate the info into a readable details
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (this.selectedPlace != null) {
			sb.append(this.selectedPlace.getName()).append("\n");
			sb.append(this.selectedPlace.getAddress());
		}

		sb.append(SystemUtil.formatDateTime(this.startTime * 1000)).append(" - ")
				.append(SystemUtil.formatDateTime(this.endTime * 1000))
				.append("\n");
		sb.append("(").append(this.centroidLatE6).append(",")
				.append(this.centroidLngE6).append(")\n");
		sb.append(
				"[SID=" + this.id + "|PID=" + (this.selectedPlace != null ? this.selectedPlace.id : -1) + "|WIFI="
						+ this.wifi + "]").append("\n");
		return sb.toString();
	}

	/**
	 * This returns the candidate distance in miles.
	 * 
	 * @param index
	 *            The candidate POI index.
	 * @return Distance of the stay and the candidate. Unit: miles.
	 */
	public float candidateDistance(int index) {
		// Returns -1 for an index outside the candidate list.
		if (index >= 0 && index < this.candidates.size()) {
			Place poi = (Place) (this.candidates.get(index));
			float[] distanceInMeter = new float[5];
			Location.distanceBetween(this.centroidLatE6 / 1E6,
					this.centroidLngE6 / 1E6, poi.getLatE6() / 1E6,
					poi.getLngE6() / 1E6, distanceInMeter);
			// meters per mile
			return Math.round((distanceInMeter[0] / 1609.35F) * 100) / (float) 100;
		}
		return -1;
	}

	/**
	 * Falls back to the first candidate, so this can return a place while hasSelectedPlace is
	 * false.
	 */
	public Place getSelectedPlace() {
		if (this.selectedPlace != null) {
			return this.selectedPlace;
		} else {
			if (this.candidates != null && this.candidates.size() > 0) {
				return (Place) candidates.get(0);
			} else {
				return null;
			}
		}
	}

	public void setSelectedPlace(Place stayPlace) {
		this.selectedPlace = stayPlace;
	}

	public boolean hasSelectedPlace() {
		if (this.selectedPlace != null) {
			return true;
		}
		return false;
	}

	/**
	 * @return True if the stay is marked confident or the user feedback is a
	 *         correction or an update.
	 */
	public boolean isConfident() {
		// Feedback 1 to 3 counts as confident and FEEDBACK_DELETE does not.
		return this.confidence == 1
				|| (this.feedback > FEEDBACK_NONE && this.feedback <= FEEDBACK_UPDATE);
	}

	public long getId() {
		return id;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public int getCentroidLatE6() {
		return centroidLatE6;
	}

	public void setCentroidLatE6(int centroidLatE6) {
		this.centroidLatE6 = centroidLatE6;
	}

	public int getCentroidLngE6() {
		return centroidLngE6;
	}

	public void setCentroidLngE6(int centroidLngE6) {
		this.centroidLngE6 = centroidLngE6;
	}

	/**
	 * Returns the live list, so changes made by callers alter this stay.
	 */
	public ArrayList getCandidates() {
		return candidates;
	}

	public boolean hasWifi() {
		return this.wifi;
	}
}

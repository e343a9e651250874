package com.ixnoria.user.content.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Place implements Serializable {

	public static final String TYPE_ADDRESS_ONLY = "address-only";

	protected long id;

	// lat * 1E6
	protected int latE6;
	// lng * 1E6
	protected int lngE6;

	protected String name;

	protected String address;

	protected String category;

	protected String subCategory;

	protected String phone;

	// source of the place info
	protected String source;

	protected String web;

	protected String iconUrl;

	protected int state;

	protected String verificationCode;

	protected int internalCategoryId;

	/**
	 * "id" (given as a string), "latE6" and "lngE6" are required and throw when missing. The name
	 * defaults to a single space and internalCategoryId to 1. The other strings default to empty.
	 */
	public static Place deserializeFromJson(JSONObject json) throws JSONException {
		Place p = new Place();
		p.id = Long.valueOf(json.getString("id"));
		p.address = json.optString("address", "");
		p.category = json.optString("category", "");
		p.latE6 = json.getInt("latE6");
		p.lngE6 = json.getInt("lngE6");
		p.name = json.optString("name", " ");
		p.source = json.optString("source", "");
		p.subCategory = json.optString("subCategory", "");
		p.web = json.optString("web", "");
		p.phone = json.optString("phone", "");
		p.iconUrl = json.optString("iconUrl", "");
		p.state = json.optInt("state", 0);
		p.internalCategoryId = json.optInt("internalCategoryId", 1);
		p.verificationCode = json.optString("verificationCode", "");
		return p;
	}

	/**
	 * Get the hash code of this POI. Since the id is used to keep the POI
	 * unique in the system, the id will be used as the seed of this hash code.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit id into an int, so hashing matches equals, which compares id only.
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}

	/**
	 * The two objects are considered equal if they have the same id.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Uses getClass, so a Place and a PlaceProfile with the same id are not equal.
		if (getClass() != obj.getClass())
			return false;
		Place p = (Place) obj;
		if (this.id != p.id) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "Place [id=" + id + ", latE6=" + latE6 + ", LngE6=" + lngE6
				+ ", name=" + name + ", address=" + address + ", category="
				+ category + "]";
	}

	/**
	 * Case-insensitive. After deserializeFromJson the category is never null, but
	 * setCategory(null) makes this throw.
	 */
	public boolean isAddressOnly() {
		return this.category.equalsIgnoreCase(TYPE_ADDRESS_ONLY);
	}

	public long getId() {
		return id;
	}

	public int getLatE6() {
		return latE6;
	}

	public void setLatE6(int latE6) {
		this.latE6 = latE6;
	}

	public int getLngE6() {
		return lngE6;
	}

	public void setLngE6(int lngE6) {
		this.lngE6 = lngE6;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getSubCategory() {
		return subCategory;
	}

	public void setSubCategory(String subCategory) {
		this.subCategory = subCategory;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getWeb() {
		return web;
	}

	public void setWeb(String web) {
		this.web = web;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getInternalCategoryId() {
		return internalCategoryId;
	}

	public void setInternalCategoryId(int internalCategoryId) {
		this.internalCategoryId = internalCategoryId;
	}
}

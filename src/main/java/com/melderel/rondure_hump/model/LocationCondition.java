/*
 * Filled by Gson from a find reply or built with the constructor for a saved location; either way
 * it gives the id, the name and the country inside Sys.
 */
package com.melderel.rondure_hump.model;

import com.google.gson.annotations.SerializedName;

/**
 * One city of the weather service's find reply, also kept in the saved-locations list.
 */
public class LocationCondition {
	@SerializedName("id")
	private int locationId;
	@SerializedName("name")
	private String locationName;
	/**
	 * Maps the reply's "sys" object by field name; only its country is kept.
	 */
	private Sys sys;

	public LocationCondition(int locationId, String locationName, String country) {
		// Constructed entries always get a Sys, so getSys is non-null for them; for Gson-filled
		// ones it depends on the reply.
		this.locationId = locationId;
		this.locationName = locationName;
		this.sys = new Sys();
		this.sys.country = country;
	}

	public int getLocationId() {
		return locationId;
	}

	public String getLocationName() {
		return locationName;
	}

	public Sys getSys() {
		return sys;
	}

	public static class Sys {
		private String country;

		public String getCountry() {
			return country;
		}
	}
}

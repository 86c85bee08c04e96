package com.melderel.rondure_hump.model;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of a reply's weather array: condition code, icon code and condition name.
 */
public class WeatherCondition {
	@SerializedName("id")
	private int conditionId;
	private String icon;
	@SerializedName("main")
	private String condition;

	public int getConditionId() {
		return conditionId;
	}

	public String getIcon() {
		return icon;
	}

	public String getCondition() {
		return condition;
	}
}

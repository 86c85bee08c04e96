/*
 * Gson target for the current-weather reply. The annotations map the reply's short keys onto
 * readable fields, and the nested TempCondition holds the "main" object, of which only "temp" is
 * read.
 */
package com.melderel.rondure_hump.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The weather service's reply for today's weather of one place.
 */
public class CurrentDayCondition {
	/**
	 * No annotation, so the JSON key is the field name itself.
	 */
	private int cod;
	@SerializedName("dt")
	private int date;
	@SerializedName("name")
	private String locationName;
	@SerializedName("weather")
	private List<WeatherCondition> weatherConditions;
	@SerializedName("main")
	private TempCondition tempCondition;

	public int getCod() {
		return cod;
	}

	public int getDate() {
		return date;
	}

	public String getLocationName() {
		return locationName;
	}

	public List<WeatherCondition> getWeatherConditions() {
		return weatherConditions;
	}

	public TempCondition getTempCondition() {
		return tempCondition;
	}

	public static class TempCondition {
		/**
		 * A boxed Double stays null when the key is absent, instead of becoming 0.
		 */
		@SerializedName("temp")
		private Double temperature;

		public Double getTemperature() {
			return temperature;
		}
	}
}

/*
 * Gson target for one entry of the daily forecast list. It holds the day's timestamp, its weather
 * entries and a "temp" object whose "max" and "min" become the high and the low.
 */
package com.melderel.rondure_hump.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One day of the daily forecast.
 */
public class ForecastDayCondition {
	@SerializedName("dt")
	private int date;
	@SerializedName("weather")
	private List<WeatherCondition> weatherConditions;
	/**
	 * Here "temp" is an object holding a range, unlike the single number under "main" in
	 * CurrentDayCondition.
	 */
	@SerializedName("temp")
	private ForecastTempCondition forecastTempCondition;

	public int getDate() {
		return date;
	}

	public List<WeatherCondition> getWeatherConditions() {
		return weatherConditions;
	}

	public ForecastTempCondition getForecastTempCondition() {
		return forecastTempCondition;
	}

	public static class ForecastTempCondition {
		/**
		 * Boxed, so a missing value reads as null rather than 0.
		 */
		@SerializedName("max")
		private Double tempHigh;
		@SerializedName("min")
		private Double tempLow;

		public Double getTempHigh() {
			return tempHigh;
		}

		public Double getTempLow() {
			return tempLow;
		}
	}
}

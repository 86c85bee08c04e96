package com.melderel.rondure_hump.model;

import java.util.List;

/**
 * The weather service's daily forecast reply: one entry a day, today first.
 */
public class FiveDayCondition {
	private int cod;
	/**
	 * Mapped by field name from the reply's "list" array; it is null if the key is absent.
	 */
	private List<ForecastDayCondition> list;

	public int getCod() {
		return cod;
	}

	public List<ForecastDayCondition> getList() {
		return list;
	}
}

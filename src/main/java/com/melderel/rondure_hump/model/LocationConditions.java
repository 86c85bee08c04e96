package com.melderel.rondure_hump.model;

import java.util.List;

/**
 * The weather service's find reply: the matching cities.
 */
public class LocationConditions {
	private int cod;
	/**
	 * Null when the reply has no "list" key; empty when nothing matched.
	 */
	private List<LocationCondition> list;

	public int getCod() {
		return cod;
	}

	public List<LocationCondition> getList() {
		return list;
	}
}

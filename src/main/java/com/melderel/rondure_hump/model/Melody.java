package com.melderel.rondure_hump.model;

import android.net.Uri;

/**
 * A sound from the raw resources with the name shown for it.
 */
public class Melody {
	private int id;
	private String name;

	public Melody(int rawId, String name) {
		this.id = rawId;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Uri getUri() {
		// Addresses the raw resource by numeric id. It resolves only while the package name is
		// com.melderel.rondure_hump.
		return Uri.parse("android.resource://com.melderel.rondure_hump/" + id);
	}
}

/*
 * Stand-in for the xUtils HTTP client's reply (see HttpUtils): the body as read.
 */
package com.lidroid.xutils.http;

public final class ResponseInfo<T> {
	/**
	 * This holds the body only, while xUtils' reply also carries status and headers.
	 */
	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}

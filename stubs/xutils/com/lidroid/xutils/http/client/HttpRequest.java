/*
 * Stand-in for the xUtils HTTP client's request methods (see HttpUtils): the app sends GETs only.
 */
package com.lidroid.xutils.http.client;

public class HttpRequest {
	public enum HttpMethod {
		/**
		 * This has GET only, while xUtils also has POST, PUT, DELETE and more.
		 */
		GET
	}
}

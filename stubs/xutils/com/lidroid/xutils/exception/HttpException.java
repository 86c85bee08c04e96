/*
 * Stand-in for the xUtils HTTP client's error (see HttpUtils): the HTTP status, 0 when no reply
 * came, leads the message.
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
	public HttpException(int exceptionCode, String detailMessage) {
		// The code leads the message here, while xUtils keeps only the detail.
		super(exceptionCode + " " + detailMessage);
	}
}

/*
 * Stand-in for the xUtils HTTP client, which no registry here serves: only the members the app
 * calls. A GET runs over HttpURLConnection off the main thread, its callbacks come on the main
 * thread, and replies are cached for the expiry the caller configures.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HttpUtils {
	private static final Map<String, Object[]> sCache = new ConcurrentHashMap<String, Object[]>();
	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

	private long currentHttpCacheExpiry = 60 * 1000;

	public HttpUtils configCurrentHttpCacheExpiry(long currRequestExpiry) {
		this.currentHttpCacheExpiry = currRequestExpiry;
		return this;
	}

	/**
	 * Returns nothing here, while xUtils hands back an HttpHandler that can cancel the request;
	 * each call also starts its own thread rather than queuing on the library's thread pool.
	 */
	public void send(HttpRequest.HttpMethod method, final String url, final RequestCallBack<String> callBack) {
		final long expiry = currentHttpCacheExpiry;
		sMainHandler.post(new Runnable() {
			public void run() {
				callBack.onStart();
			}
		});
		new Thread(new Runnable() {
			public void run() {
				Object[] cached = sCache.get(url);
				if (cached != null && (Long) cached[1] > System.currentTimeMillis()) {
					deliver(callBack, (String) cached[0], null);
					return;
				}
				try {
					String body = get(url);
					sCache.put(url, new Object[] { body, System.currentTimeMillis() + expiry });
					deliver(callBack, body, null);
				} catch (HttpException e) {
					deliver(callBack, null, e);
				}
			}
		}).start();
	}

	private static String get(String url) throws HttpException {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300) {
				throw new HttpException(code, connection.getResponseMessage());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			throw new HttpException(0, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static void deliver(final RequestCallBack<String> callBack, final String body, final HttpException error) {
		sMainHandler.post(new Runnable() {
			public void run() {
				if (error != null) {
					callBack.onFailure(error, error.getMessage());
				} else {
					callBack.onLoading(body.length(), body.length(), false);
					callBack.onSuccess(new ResponseInfo<String>(body));
				}
			}
		});
	}
}

package com.calvatix.update.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Does the HTTP GET of one TaskRunnable.
 */
public class NetAccess {
	/**
	 * Used for both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 10 * 1000;

	/**
	 * A later call overwrites this, so stopNetAccess reaches only the latest connection.
	 */
	private HttpURLConnection mConnection = null;

	/**
	 * GETs url with params (an encoded query, may be empty) as its query string. A socket timeout
	 * gives code -100; other I/O failures are thrown.
	 */
	public ApiResponse getToGetResponse(String url, String params) throws IOException {
		if (params != null && params.length() > 0) {
			url += "?" + params;
		}
		ApiResponse response = new ApiResponse();
		try {
			mConnection = (HttpURLConnection) new URL(url).openConnection();
			mConnection.setConnectTimeout(TIMEOUT);
			mConnection.setReadTimeout(TIMEOUT);
			// This opens the connection, so both timeouts must be set before it.
			response.mResponseCode = mConnection.getResponseCode();
			if (response.mResponseCode == HttpURLConnection.HTTP_OK) {
				InputStream is = mConnection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int len;
				while ((len = is.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				is.close();
				// Decoded as UTF-8 whatever charset the server names.
				response.mContent = out.toString("UTF-8");
			}
		} catch (SocketTimeoutException e) {
			// -100 is never an HTTP status, so callers can tell a timeout from a server error.
			response.mResponseCode = -100;
		} finally {
			if (mConnection != null) {
				mConnection.disconnect();
			}
		}
		return response;
	}

	/**
	 * Aborts the request in flight, if any.
	 */
	public void stopNetAccess() {
		if (mConnection != null) {
			mConnection.disconnect();
		}
	}
}

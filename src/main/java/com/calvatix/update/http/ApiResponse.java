package com.calvatix.update.http;

/**
 * The status code and body of one HTTP answer, as NetAccess gives them to TaskRunnable.
 */
public class ApiResponse {
	/** HTTP status code, or -100 for a socket timeout */
	public int mResponseCode;
	/** the body, null unless the code is 200 */
	public String mContent;
}

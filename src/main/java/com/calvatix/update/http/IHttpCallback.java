package com.calvatix.update.http;

/**
 * Hears the one outcome of a TaskRunnable, on the pool thread that ran it.
 */
public interface IHttpCallback {
	public void onGetData(Object obj);

	/**
	 * Called instead of onGetData, e.g. with "http failexception" when the request cannot run.
	 */
	public void onError(String errorMsg);
}

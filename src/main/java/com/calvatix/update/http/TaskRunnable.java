/*
 * Runs one HTTP request for an IHttpTask and reports the result through an IHttpCallback. run
 * takes the URL from the task and builds a sorted, URL-encoded query string from its params. It
 * sends both through NetAccess and passes a 200 response body to the task's own parser, and each
 * failure path ends in onError with a fixed message. stop may come from another thread: it sets
 * mStop and aborts the NetAccess that run stored in mNetAccess. ThreadPool uses equals(IHttpTask)
 * to find a queued runnable for a given task.
 */
package com.calvatix.update.http;

import com.calvatix.update.task.IHttpTask;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class TaskRunnable implements Runnable {
	private IHttpCallback callback;
	private IHttpTask<?> task;
	/**
	 * Checked only when run starts, so a stop that comes after the request begins depends on
	 * stopNetAccess.
	 */
	private boolean mStop = false;
	private NetAccess mNetAccess = null;

	public TaskRunnable(IHttpCallback callback, IHttpTask<?> task) {
		this.callback = callback;
		this.task = task;
	}

	@Override
	public void run() {
		try {
			if (mStop) {
				callback.onError("runnable has bean stoped");
				return;
			}
			try {
				mNetAccess = new NetAccess();
				ApiResponse response = mNetAccess.getToGetResponse(getUrlString(task), getHttpSignParam(task));
				if (response == null || response.mResponseCode != HttpURLConnection.HTTP_OK || null == response.mContent) {
					// A response code of -100 is reported as a socket timeout; every other failure
					// here, including a null response, is reported as a missing result.
					if (response != null && response.mResponseCode == -100) {
						callback.onError("http SocketTimeoutException");
					} else {
						callback.onError("http HttpNoJsonResult");
					}
					return;
				}
				try {
					Object resultObject = task.getResultJsonObject(response.mContent);
					// A null result from the parser counts as a parse error, just as an exception
					// from the parser does.
					if (resultObject != null) {
						callback.onGetData(resultObject);
					} else {
						callback.onError("http HttpJsonAnalysisError");
					}
				} catch (Exception e) {
					e.printStackTrace();
					callback.onError("http HttpJsonAnalysisError");
					return;
				}
			} catch (Exception e) {
				callback.onError("http failexception");
				e.printStackTrace();
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onError("http failexception");
			}
			return;
		}
	}

	private String getUrlString(IHttpTask<?> task) {
		if (task == null)
			return null;
		return task.getHttpUrl();
	}

	private String getHttpSignParam(IHttpTask<?> task) {
		if (task == null)
			return null;
		Map<String, String> paraMap = task.getParams();
		ArrayList<String> slist = new ArrayList<String>();
		StringBuffer buffer = new StringBuffer();
		if (paraMap != null) {
			try {
				Set<Entry<String, String>> set = paraMap.entrySet();
				for (Iterator<Entry<String, String>> it = set.iterator(); it.hasNext();) {
					Entry<String, String> entry = it.next();
					// Keys and values are UTF-8 URL-encoded before sorting, so the order is taken
					// over the encoded text.
					String str = URLEncoder.encode(entry.getKey(), "UTF-8") + "=" + URLEncoder.encode(entry.getValue(), "UTF-8");
					slist.add(str);
				}

				// Sorted ignoring case, so params {b=2, A=1} give "A=1&b=2". If encoding throws,
				// sorting and joining are skipped and the result is an empty string.
				Collections.sort(slist, new Comparator<String>() {

					public int compare(String o1, String o2) {
						return o1.compareToIgnoreCase(o2);
					}
				});

				for (int i = 0; i < slist.size(); i++) {
					if (i > 0) {
						buffer.append("&");
					}
					buffer.append(slist.get(i));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return buffer.toString();
	}

	public void stop() {
		mStop = true;
		if (mNetAccess != null) {
			mNetAccess.stopNetAccess();
		}
	}

	/**
	 * Overloads rather than overrides Object.equals. It returns true only if both URLs are
	 * non-null and equal and both param strings are equal, so a null argument never matches.
	 */
	public boolean equals(IHttpTask<?> task) {
		String urlString1 = getUrlString(this.task);
		String urlString2 = getUrlString(task);
		boolean isPathEquals = false;
		if ((urlString1 != null) && (urlString2 != null)) {
			isPathEquals = urlString1.equals(urlString2);
		}

		boolean isParamEquals = false;
		String paramString1 = getHttpSignParam(this.task);
		String paramString2 = getHttpSignParam(task);
		if ((paramString1 != null) && (paramString2 != null)) {
			isParamEquals = paramString1.equals(paramString2);
		}

		if (isPathEquals && isParamEquals) {
			return true;
		}
		return false;
	}
}

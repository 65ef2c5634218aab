package com.calvatix.update.task;

import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP GET task: its URL and query params, and the parser of its JSON answer.
 */
public interface IHttpTask<T> {
	/**
	 * Parses the response body; null means the body could not be parsed.
	 */
	public T getResultJsonObject(String str);

	public String getHttpUrl();

	public void setHttpUrl(String url);

	/**
	 * These become the GET query; with no params the URL goes out with no "?".
	 */
	public void setParams(HashMap<String, String> httpMaps);

	public Map<String, String> getParams();
}

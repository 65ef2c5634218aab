/*
 * Describes the update-check request and parses its JSON reply into a CalvatixUpdateBean. The URL
 * starts as Config.UPDATE_URL and the params start as an empty map. TaskRunnable reads both to
 * build the request, then calls getResultJsonObject on the response body.
 */
package com.calvatix.update.task;

import com.calvatix.update.bean.CalvatixUpdateBean;
import com.calvatix.update.config.Config;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CalvatixUpdateTask implements IHttpTask<CalvatixUpdateBean> {
	
	private String url = Config.UPDATE_URL;
	private HashMap<String, String> map = new HashMap<String, String>();

	@Override
	public CalvatixUpdateBean getResultJsonObject(final String str) {
		CalvatixUpdateBean bean = null;
		try {
			bean = new CalvatixUpdateBean();
			// Invalid JSON throws a JSONException here, which is caught below, so the method
			// returns null rather than a partly filled bean.
			final JSONObject jObj = new JSONObject(str);
			if(!jObj.isNull("version_name"))bean.setVersionName(jObj.getString("version_name"));
			if(!jObj.isNull("update_url")) bean.setUpdateUrl(jObj.getString("update_url"));
			
			// Each numeric, boolean and log field has its own try, so a value of the wrong type
			// leaves only that field unset; keys that are absent or JSON null are skipped.
			try{
				if(!jObj.isNull("code"))bean.setVersionCode(jObj.getInt("code"));
			}catch(Exception e){
				e.printStackTrace();
			}
			
			try{
				if(!jObj.isNull("force"))bean.setForce(jObj.getBoolean("force"));
			}catch(Exception e){
				e.printStackTrace();
			}
			
			try{
				if(!jObj.isNull("update_time"))bean.setUpdateTime(jObj.getLong("update_time"));
			}catch(Exception e){
				e.printStackTrace();
			}
			
			try{
				if(!jObj.isNull("file_size"))bean.setFileSize(jObj.getInt("file_size"));
			}catch(Exception e){
				e.printStackTrace();
			}
			
			try{
				if(!jObj.isNull("log"))bean.setUpdateInfo(jObj.getString("log"));
			}catch(Exception e){
				e.printStackTrace();
			}
	
		} catch (JSONException e) {
			e.printStackTrace();
			bean = null;
		}
		return bean;
	}

	@Override
	public String getHttpUrl() {
		return url;
	}

	@Override
	public void setHttpUrl(final String url) {
		this.url = url;
	}

	@Override
	public void setParams(final HashMap<String, String> httpMaps) {
		this.map = httpMaps;
	}

	@Override
	public Map<String, String> getParams() {
		return map;
	}
	
	/**
	 * Writes into the map last passed to setParams, which replaces the default map rather than
	 * merging into it.
	 */
	public void addParam(String key, String value){
		map.put(key, value);
	}
}

/*
 * Callback that receives a status code and the parsed update bean when a check ends.
 */
package com.calvatix.update.listener;

import com.calvatix.update.bean.CalvatixUpdateBean;

public interface OnCheckUpdateListener {
	public void onCheckUpdateComplete(int status, CalvatixUpdateBean updateBean);
}

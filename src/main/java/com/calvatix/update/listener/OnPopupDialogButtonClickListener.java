package com.calvatix.update.listener;

import com.calvatix.update.bean.CalvatixUpdateBean;

/**
 * Receives the update dialog's button clicks, each given the bean that was shown.
 */
public interface OnPopupDialogButtonClickListener {
	/**
	 * click update button
	 * 
	 * @param updateBean
	 */
	public void onConfirm(CalvatixUpdateBean updateBean);

	/**
	 * click cancel button
	 * 
	 * @param updateBean
	 */
	public void onCanel(CalvatixUpdateBean updateBean);
}

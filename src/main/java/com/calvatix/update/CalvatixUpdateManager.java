/*
 * Static entry point for the update library. The setters write global Config fields or keep
 * listeners in static fields, and update and showUpdateDialog each build a fresh
 * CalvatixUpdateImpl that receives the listeners stored at that moment. setUpdateUrl must run
 * before update, or checkUpdate throws.
 */
package com.calvatix.update;

import android.content.Context;

import com.calvatix.update.bean.CalvatixUpdateBean;
import com.calvatix.update.config.Config;
import com.calvatix.update.listener.OnCheckUpdateListener;
import com.calvatix.update.listener.OnPopupDialogButtonClickListener;

/**
 * 自动更新API<br/>
 * 更新步骤：<br/>
 * 1、设置更新URL{@link #setUpdateUrl(String url)}<br/>
 * 2、检查更新{@link #update(Context context)}<br/>
 *
 * 自动更新弹窗按钮点击事件监听设置{@link #setOnPopupDialogButtonClickListener(OnPopupDialogButtonClickListener onPopupDialogButtonClickListener)}<br/>
 */
public class CalvatixUpdateManager {
	/**
	 * Shared by every later call; changing a listener does not affect an impl that was already
	 * created.
	 */
	private static OnCheckUpdateListener onCheckUpdateListener = null;
	private static OnPopupDialogButtonClickListener onPopupDialogButtonClickListener = null;
	
	/**
	 * 设置更新版本的URL<br/>
	 * 
	 * @param url
	 */
	public static void setUpdateUrl(String url){
		// A global value read by checkUpdate; it stays null until set, and checkUpdate throws on
		// null.
		Config.UPDATE_URL = url;
	}
	
	/**
	 * 设置是否自动显示更新弹窗<br/>
	 * 
	 * @param isShowPopupDialogAuto
	 */
	public static void setShowPopupDialogAuto(boolean isShowPopupDialogAuto){
		Config.isShowPopupDialogAuto = isShowPopupDialogAuto;
	}
	
	/**
	 * 设置是否显示log
	 * 
	 * @param isShowLog
	 */
	public static void setShowLog(boolean isShowLog){
		Config.isShowLog = isShowLog;
	}
	
	/**
	 * 设置下载到SD卡的路径
	 * 
	 * @param filePath
	 */
	public static void setSDCardDownloadPath(String filePath){
		// Only stored in Config; this class does not read it.
		Config.SDCARD_DOWNLOAD_PATH = filePath;
	}
	
	/**
	 * 检查更新<br/>
	 * 
	 * @param context
	 */
	public static void update(Context context){
		// Call this on a thread with a Looper, usually the main thread, because the impl's handler
		// binds to the calling thread and the dialog runs from it.
		CalvatixUpdateImpl calvatixUpdateImpl = new CalvatixUpdateImpl(context, onCheckUpdateListener);
		if(onPopupDialogButtonClickListener != null){
			calvatixUpdateImpl.setOnPopupDialogButtonClickListener(onPopupDialogButtonClickListener);
		}
		calvatixUpdateImpl.checkUpdate();
	}
	
	/**
	 * 弹出升级窗口<br/>
	 * 
	 * @param context
	 * @param calvatixUpdateBean
	 */
	public static void showUpdateDialog(Context context, CalvatixUpdateBean calvatixUpdateBean){
		// Opens the dialog directly without comparing versions; no check listener is attached.
		CalvatixUpdateImpl calvatixUpdateImpl = new CalvatixUpdateImpl(context);
		if(onPopupDialogButtonClickListener != null){
			calvatixUpdateImpl.setOnPopupDialogButtonClickListener(onPopupDialogButtonClickListener);
		}
		calvatixUpdateImpl.showUpdateDialog(calvatixUpdateBean);
	}
	
	/**
	 * 设置检查更新监听<br/>
	 * 
	 * @param onCheckUpdateListener
	 */
	public static void setCheckUpdateListener(OnCheckUpdateListener onCheckUpdateListener){
		CalvatixUpdateManager.onCheckUpdateListener = onCheckUpdateListener;
	}
	
	/**
	 * 设置自动更新弹窗按钮点击监听<br/>
	 * 
	 * @param onPopupDialogButtonClickListener
	 */
	public static void setOnPopupDialogButtonClickListener(OnPopupDialogButtonClickListener onPopupDialogButtonClickListener){
		CalvatixUpdateManager.onPopupDialogButtonClickListener = onPopupDialogButtonClickListener;
	}
}

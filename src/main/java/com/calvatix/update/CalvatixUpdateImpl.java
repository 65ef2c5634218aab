/*
 * Checks a server for a newer app version and drives the update from the result. checkUpdate runs
 * a request on ThreadPool, and its callback posts the outcome to UpdateHandler, which calls update
 * on the handler's thread. update compares the installed versionCode with the bean, reports a
 * status of 0 to 3 to the check listener, and may open the dialog. showUpdateDialog pairs an
 * AlertDialog with an UpdateView: confirm starts a FileDownload whose progress fills the view and
 * whose finished file goes to the package installer, and any dismissal stops that download.
 * Settings are read from static Config fields.
 */
package com.calvatix.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.calvatix.update.bean.CalvatixUpdateBean;
import com.calvatix.update.config.Config;
import com.calvatix.update.data.StaticData;
import com.calvatix.update.download.FileDownload;
import com.calvatix.update.http.IHttpCallback;
import com.calvatix.update.http.TaskRunnable;
import com.calvatix.update.listener.OnCheckUpdateListener;
import com.calvatix.update.listener.OnPopupDialogButtonClickListener;
import com.calvatix.update.task.CalvatixUpdateTask;
import com.calvatix.update.thread.ThreadPool;
import com.calvatix.update.view.UpdateView;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * 自动更新的实现类
 */
class CalvatixUpdateImpl {
	private static final String TAG = "calvatix_udapte "+CalvatixUpdateImpl.class.getSimpleName();

	/**
	 * Required by update and showUpdateDialog, which throw if it is null; it is also used for
	 * package lookups, the dialog and starting the installer.
	 */
	private Context mContext = null;
	// 回调接口
	private OnCheckUpdateListener onCheckUpdateListener;

	/**
	 * Only set through the setter; while null, confirm and cancel clicks are not reported.
	 */
	private OnPopupDialogButtonClickListener onPopupDialogButtonClickListener = null;

	/**
	 * A Handler built with no Looper argument binds to the Looper of the constructing thread, so
	 * results are handled there; that thread must have a Looper, and the main thread is needed for
	 * the dialog.
	 */
	private UpdateHandler mHandler = new UpdateHandler(this);
	
	public CalvatixUpdateImpl(Context context) {
		mContext = context;
	}

	public CalvatixUpdateImpl(Context context, OnCheckUpdateListener onCheckUpdateListener) {
		mContext = context;
		this.onCheckUpdateListener = onCheckUpdateListener;
	}

	/**
	 * 检查更新
	 */
	public void checkUpdate() {
		// Fails before any work when no URL was set through CalvatixUpdateManager.setUpdateUrl.
		if (Config.UPDATE_URL == null){
			throw new NullPointerException("update url is null");
		}
		CalvatixUpdateTask task = new CalvatixUpdateTask();
		
		// The channel comes from manifest metadata and is sent only when it is non-empty.
		String channel = getChannel();
		if(!TextUtils.isEmpty(channel)){
			task.addParam("channel", channel);
		}
		
		IHttpCallback callback = new IHttpCallback() {

			@Override
			public void onGetData(Object obj) {
				// Runs on a pool thread; the message moves the result to the handler's thread,
				// where handleMessage casts it to CalvatixUpdateBean.
				mHandler.sendMessage(mHandler.obtainMessage(UpdateHandler.MSG_UPDATE, obj));
			}

			@Override
			public void onError(String errorMsg) {
				if (Config.isShowLog)
					Log.e(TAG, errorMsg);
				// Any request error reaches the listener as status 3 with a null bean.
				mHandler.sendEmptyMessage(UpdateHandler.MSG_ERROR);
			}

		};

		// If submitting the work throws, the exception is only printed and no listener callback
		// follows.
		try {
			TaskRunnable work = new TaskRunnable(callback, task);
			ThreadPool.execute(work);
		} catch (Exception e) {
			// 线程池执行工作异常
			e.printStackTrace();
		}

	}

	/**
	 * 更新，如果设置Config.isShowPopupDialogAuto为真，则自动弹出更新框
	 * 
	 * @param calvatixUpdateBean
	 */
	public void update(CalvatixUpdateBean calvatixUpdateBean) {
		if (mContext == null){
			throw new NullPointerException("context is null");
		}
		// A null result is reported as status 3.
		if (calvatixUpdateBean == null) {
			if (null != onCheckUpdateListener) {
				// 3: 检查出错
				onCheckUpdateListener.onCheckUpdateComplete(3,
						calvatixUpdateBean);
			}
		} else {
			// 版本号
			PackageManager pm = mContext.getPackageManager();
			// 0: 普通更新, 1: 已是最新版本, 2: 强制更新, 3: 检查出错
			int status = 1;
			try {
				PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);
				int versionCode = pi.versionCode;
				// Example: installed 5 and server 6 gives 0, or 2 when isForce; server 5 gives 1,
				// because an equal version counts as current.
				if (versionCode < calvatixUpdateBean.getVersionCode()) {
					if (calvatixUpdateBean.isForce()) {
						status = 2;
					} else {
						status = 0;
					}
				} else if (versionCode >= calvatixUpdateBean.getVersionCode()) {
					status = 1;
				} else {
					status = 3;
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			if (null != onCheckUpdateListener) {
				onCheckUpdateListener.onCheckUpdateComplete(status, calvatixUpdateBean);
			}
			// Only status 0 opens the dialog here; a forced update (2) is left to the listener.
			if (Config.isShowPopupDialogAuto) { // 是否自动显示更新提示
				switch (status) {
				case 0: // 普通更新
					showUpdateDialog(calvatixUpdateBean); // 显示更新提示窗口
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * 弹出更新版本提示框
	 * 
	 * @param calvatixUpdateBean
	 */
	public void showUpdateDialog(final CalvatixUpdateBean calvatixUpdateBean) {
		if (mContext == null){
			throw new NullPointerException("context is null");
		}
		// One download object per dialog, shared by the confirm handler and the dismiss listener
		// so that closing the dialog can stop it.
		final FileDownload fileDownload = new FileDownload();
		
		final AlertDialog updateDialog = new AlertDialog.Builder(mContext).create();
		updateDialog.show(); // 显示窗口必须在setcontentView之前，不然窗口显示会出现空白
		final UpdateView updateView = new UpdateView(mContext);
		WindowManager.LayoutParams layoutParams = updateDialog.getWindow().getAttributes();
		updateDialog.getWindow().setAttributes(layoutParams);
		updateDialog.setContentView(updateView);
		// 设置宽度
		updateDialog.getWindow().setLayout(StaticData.getInstance(mContext).getNumberWidth(640),
				WindowManager.LayoutParams.WRAP_CONTENT);
		// Buttons show first; a confirm click switches the view to its progress layout.
		updateView.showButtonLinear();

		// 设置更新描述
		updateView.setContent(calvatixUpdateBean.getUpdateInfo());
		// 设置按钮监听
		updateView.setOnConfirmBtnListener(new View.OnClickListener() {

			private FileDownload.OnDownloadCallBack onDownloadCallBack = new FileDownload.OnDownloadCallBack() {

				@Override
				public void onDownloadFinish(File file) {
					// The dialog closes first, then installation starts only if the downloaded
					// file exists.
					if (mContext != null) {
						if (updateDialog != null && updateDialog.isShowing())
							updateDialog.dismiss();
						if (file.exists()) { // 文件存在，才安装
							try {
								String command = "chmod 644 " + file.getAbsolutePath();
								Runtime runtime = Runtime.getRuntime();
								runtime.exec("chmod 755 " + mContext.getFilesDir() + File.separator);
								runtime.exec(command);
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								// 如果不是在activity内启动新的activity必须要加上FLAG_ACTIVITY_NEW_TASK
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								Uri uri = Uri.fromFile(file);
								// On Android 7.0 and later the installer gets a content URI from
								// FileProvider; earlier versions use the plain file URI.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
									// 7.0起file://不能交给其他应用，改由FileProvider给安装器读权限
									uri = FileProvider.getUriForFile(mContext,
											mContext.getPackageName() + ".calvatix_update.fileprovider", file);
									intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								}
								intent.setDataAndType(uri,
										"application/vnd.android.package-archive");
								mContext.startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

				}

				@Override
				public void onDownloading(int progress, int total) {
					if (mContext != null) {
						progress = progress < 0 ? 0 : progress;
						progress = progress > total ? total : progress;
						// Progress is clamped to the range 0 to total, then multiplied as a long
						// so large sizes cannot overflow int: 30,000,000 of 60,000,000 bytes gives
						// 3,000,000,000 / 60,000,000 = 50.
						int p = (int) (progress * 100L / total);
						if (updateDialog != null && updateDialog.isShowing())
							updateView.setProgressAsync(p);
					}
				}
			};

			@Override
			public void onClick(View v) {
				if (mContext != null) {
					// Swap the buttons for the progress bar before the download begins.
					if (updateDialog.isShowing()) {
						updateView.showProgressLinear();
					}

					String url = calvatixUpdateBean.getUpdateUrl();
					if (url != null) {
						String apkFileName = null;
						try {
							// The name keeps its leading slash: ".../app.apk" gives "/app.apk". A
							// URL with no slash makes substring(-1) throw, which is caught and
							// leads to the default name below.
							apkFileName = url.substring(url.lastIndexOf("/"));
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (TextUtils.isEmpty(apkFileName))
							apkFileName = "CalvatixUpdate.apk";

						// The final argument reports whether external storage is both readable and
						// writable.
						if (checkSDcardCanReadAndWrite()) { // SD卡有读写权限
							fileDownload.downloadFile(mContext, url, apkFileName, onDownloadCallBack,
									true);
						}else{
							fileDownload.downloadFile(mContext, url, apkFileName, onDownloadCallBack,
									false);
						}

						// 回调
						if (onPopupDialogButtonClickListener != null) {
							// Fired after the download starts, and only when the bean has a URL.
							onPopupDialogButtonClickListener.onConfirm(calvatixUpdateBean);
						}
					}

				}
			}
		});
		updateView.setOnCancelBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing also stops any running download through the dismiss listener.
				if (updateDialog.isShowing())
					updateDialog.dismiss();

				// 回调
				if (onPopupDialogButtonClickListener != null) {
					onPopupDialogButtonClickListener.onCanel(calvatixUpdateBean);
				}
			}
		});
		
		updateView.requestConfirmBtnFocus();
		
		// Each way the dialog closes, whether cancel, download finish or a system cancel, ends
		// here and stops the download.
		updateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if(fileDownload != null){
					fileDownload.stopDownload();
				}
				
			}
		});
	}

	/**
	 * 设置弹出框按钮点击的监听
	 * @param listener
	 */
	public void setOnPopupDialogButtonClickListener(OnPopupDialogButtonClickListener listener){
		onPopupDialogButtonClickListener = listener;
	}
	
	/**
	 * Returns null when the app has no metadata or key (the null metaData exception is caught) or
	 * when the value is not a String.
	 */
	private String getChannel() {
		String channel = null;
		try {
			ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(),
					PackageManager.GET_META_DATA);
			channel = (String) appInfo.metaData.get("CALVATIX_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return channel;
	}

	/**
	 * 检测SD卡的读写
	 * 
	 * @return true、SD可读、可写 false、SD不可读写
	 */
	public static boolean checkSDcardCanReadAndWrite() {
		boolean mSdCanRead = false; // sd卡可读，默认false
		boolean mSdCanWrite = false; // sd卡可写，默认false
		try {
			// Both flags stay false unless external storage is mounted, so an unmounted card
			// returns false.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { // 检测sd是否可用
				File sdDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()); // 获取根目录
				if (sdDir.canRead()) { // 是否可读
					mSdCanRead = true;
				}
				if (sdDir.canWrite()) { // 是否可写
					mSdCanWrite = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 同时满足的情况下返回（true、SD可读 可写） 其余情况下都返回（false、SD不可读写）
		return mSdCanWrite && mSdCanRead;

	}
	
	/**
	 * Holds its owner weakly, so queued messages do not keep the object alive; if the owner has
	 * been collected, messages are dropped.
	 */
	static class UpdateHandler extends Handler{
		
		public static final int MSG_UPDATE = 0;
		public static final int MSG_ERROR = 1;
		private WeakReference<CalvatixUpdateImpl> mOwner;
		
		public UpdateHandler(CalvatixUpdateImpl calvatixUpdateImpl){
			mOwner = new WeakReference<CalvatixUpdateImpl>(calvatixUpdateImpl);
		}
		
		@Override
		public void handleMessage(Message msg) {
			CalvatixUpdateImpl owner = mOwner.get();
			
			if(owner != null){
				switch (msg.what) {
				case MSG_UPDATE:
					CalvatixUpdateBean obj = (CalvatixUpdateBean) msg.obj;
					owner.update(obj);
					break;
					
				case MSG_ERROR:
					// Errors reach the listener as status 3 with no bean.
					if(owner.onCheckUpdateListener != null){
						// 3: 检查出错
						owner.onCheckUpdateListener.onCheckUpdateComplete(3, null);
					}
					break;

				default:
					break;
				}
			}
		}
		
	}
	
	
}

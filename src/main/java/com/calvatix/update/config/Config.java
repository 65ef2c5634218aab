/*
 * Holds global settings read elsewhere: the update URL, a download path override, and the
 * auto-prompt and logging switches.
 */
package com.calvatix.update.config;

public class Config {
  /** 更新连接 */
  public static String UPDATE_URL;
  /** 手动设置下载路径 */
  public static String SDCARD_DOWNLOAD_PATH;
  /**控制是否自动质询*/
  public static boolean isShowPopupDialogAuto = true;
  /**log可见*/
  public static boolean isShowLog = true;
  
}

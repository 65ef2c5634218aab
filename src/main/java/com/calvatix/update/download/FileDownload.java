/*
 * Downloads a file over HTTP to a local directory and reports progress and completion through
 * OnDownloadCallBack. The public downloadFile resolves the target directory, makes sure it exists
 * and hands the work to ThreadPool, returning before any data is read. internalDownloadFile then
 * opens the connection, preallocates the target with RandomAccessFile, copies the response in 100
 * KB chunks and reports after each chunk. A failed download ends with onDownloadFinish on a
 * deleted file. stopDownload sets a volatile flag that the copy loop checks between chunks.
 */
package com.calvatix.update.download;

import android.content.Context;
import android.os.Environment;

import com.calvatix.update.config.Config;
import com.calvatix.update.thread.ThreadPool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownload {
  /**
   * Shared by every download started on this instance and reset to false each time a new one is
   * queued.
   */
  volatile boolean isStopDownLoading = false;

  /**
   * 从指定的Url中下载文件
   * 
   * @param url
   *          待下载的Url地址
   * @param fileName
   *          下载完毕的文件名
   * @param onDownloadCallBack
   *          从网络下载的返回接口
   * @param isSdCard
   *          是否保存到sdcard
   */
  public boolean downloadFile(Context context, String url, String fileName, OnDownloadCallBack onDownloadCallBack, boolean isSdCard) {
    String path = null;
    // With isSdCard, Config.SDCARD_DOWNLOAD_PATH is used when set, with a separator appended if
    // missing; otherwise DOWNLOAD under external storage is used.
    if (isSdCard) {
      if (Config.SDCARD_DOWNLOAD_PATH != null) {
        path = Config.SDCARD_DOWNLOAD_PATH;
        if (!path.endsWith(File.separator)) {
          path += File.separator;
        }
      } else {
        // 默认为sdcard下面的DOWNLOAD/
        path = Environment.getExternalStorageDirectory().toString() + File.separator + "DOWNLOAD" + File.separator;
      }
    } else {
      // 默认是手机内存的files目录
      path = context.getFilesDir() + File.separator;
    }
    openOrCreatDir(path);
    path += fileName;

    // A true result only means the task was queued, not that the file was downloaded.
    return downloadFile(url, new File(path), onDownloadCallBack);
  }

  private boolean downloadFile(final String downloadUrl, final File downloadFile, final OnDownloadCallBack callBack) {
    if (downloadUrl == null || downloadFile == null) {
      return false;
    }

    // Cleared before queuing so that a stop from an earlier download does not cancel this one.
    isStopDownLoading = false;
    Runnable run = new Runnable() {
      @Override
      public void run() {
        internalDownloadFile(downloadUrl, downloadFile, callBack);
      }
    };
    ThreadPool.execute(run);
    return true;
  }

  private void internalDownloadFile(String downloadUrl, File downloadFile, OnDownloadCallBack callBack) {
    HttpURLConnection conn = null;
    try {
      // 根据URL地址，创建URL对象
      URL url = new URL(downloadUrl);
      // 根据URL对象，打开连接
      conn = (HttpURLConnection) url.openConnection();
    } catch (MalformedURLException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

    // If the URL can't be parsed or the connection can't be opened, conn stays null and no
    // callback fires.
    if (conn != null) {
      int code = 0;
      try {
        code = conn.getResponseCode();
      } catch (IOException e) {
        e.printStackTrace();
      }

      // A failed getResponseCode leaves code at 0, so it takes the failure path like any status
      // other than 200.
      if (code != HttpURLConnection.HTTP_OK) {
        // 链接失败
        downloadFailed(conn, downloadFile, callBack);
      } else if (code == HttpURLConnection.HTTP_OK) {
        // 连接成功
        int length = conn.getContentLength();
        // 开始下载文件
        if (downloadFile.exists()) {
          // An old file of the same name is removed so none of its bytes remain past the new
          // length.
          downloadFile.delete();
        }
        createFile(downloadFile);
        RandomAccessFile raf = null;
        try {
          raf = new RandomAccessFile(downloadFile, "rw");
          // Preallocates the file to the server's content length, the same total later passed to
          // onDownloading.
          raf.setLength(length);
        } catch (Exception e) {
          e.printStackTrace();
        }

        InputStream is = null;
        try {
          is = conn.getInputStream();
        } catch (IOException e) {
          e.printStackTrace();
        }
        if (is != null && raf != null) {
          int currentPosition = 0;
          byte[] temp = new byte[100 * 1024];
          try {
            int len = 0;
            while ((len = is.read(temp)) != -1) {
              // A stop is noticed only between chunks; the bytes written so far stay on disk and
              // onDownloadFinish is skipped below.
              if (isStopDownLoading) {
                break;
              }
              // Writes stay sequential: after chunks of 102400 and 5000 bytes the next write
              // starts at 107400, and onDownloading reports 107400 of length.
              raf.seek(currentPosition);
              raf.write(temp, 0, len);
              currentPosition += len;
              if (callBack != null) {
                callBack.onDownloading(currentPosition, length);
              }
            }
          } catch (IOException e) {
            e.printStackTrace();
            // 下载中断：删掉不完整的文件，不当作下载完毕
            downloadFile.delete();
          } finally {
            try {
              raf.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
            conn.disconnect();
          }
          // After a read error the file has already been deleted but this still runs, so callers
          // tell success from failure by whether the file exists.
          if (callBack != null && !isStopDownLoading) {
            callBack.onDownloadFinish(downloadFile);
          }
        } else {
          // 文件打不开或取不到数据
          downloadFailed(conn, downloadFile, callBack);
        }
      }
    }
  }

  /**
   * 下载失败：删掉同名的文件（旧的下载也不留）再回调，调用方见文件不存在便不会安装
   */
  private void downloadFailed(HttpURLConnection conn, File downloadFile, OnDownloadCallBack callBack) {
    conn.disconnect();
    downloadFile.delete();
    if (callBack != null) {
      callBack.onDownloadFinish(downloadFile);
    }
  }

  public void stopDownload() {
    isStopDownLoading = true;
  }

  /**
   * 按照指定的路径创建文件夹
   * 
   * @param path
   */
  public static boolean openOrCreatDir(String path) {
    File file = new File(path);
    if (!file.exists()) {
      // Returns the result of mkdirs, so false means the directory could not be created.
      return file.mkdirs();
    }
    return true;
  }

  /**
   * 判断文件是否存在，不存在则在创建文件及其各级父目录
   */
  private boolean createFile(File downloadFile) {
    // Parent directories are created first because createNewFile fails when they are missing.
    File parent = downloadFile.getParentFile();
    parent.mkdirs();
    boolean createSuccess = false;
    try {
      createSuccess = downloadFile.createNewFile();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return createSuccess;
  }

  /**
   * 当文件下载完毕或者下载过程中，通过接口回调通知客户端；下载失败时onDownloadFinish收到的文件不存在
   * 
   */
  public interface OnDownloadCallBack {
    /**
     * currentPosition is the number of bytes written so far, and length is the server's content
     * length.
     */
    void onDownloading(int currentPosition, int length);

    void onDownloadFinish(File file);
  }
}

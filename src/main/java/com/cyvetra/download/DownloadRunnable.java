/*
 * Downloads a task's URL to its file path on a pool thread, with up to three attempts. Each
 * attempt opens a fresh HttpURLConnection with 15-second connect and read timeouts, deletes any
 * existing file and writes the body in 1 KB chunks. If the task has a listener, it is told about
 * the start, the percentage progress, success or failure. The run ends after an attempt that wrote
 * at least one byte; an exception or an empty body moves on to the next attempt, and onFail is
 * reported only on the last one.
 */
package com.cyvetra.download;

import com.cyvetra.util.AppLog;
import com.cyvetra.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * description 下载文件处理类
 */
public final class DownloadRunnable implements Runnable {

    private DownloadTask task;
    private HttpURLConnection connection;

    public DownloadRunnable(DownloadTask task) {
        this.task = task;
    }


    @Override
    public final void run() {
        InputStream in = null;
        FileOutputStream fos = null;
        DownloadTask downloadTask = task;
        // Decremented at the start of each attempt, so the attempts run with 2, 1 and 0 left, and
        // the loop stops once it reaches 0. Only an attempt with 0 left reports a failure.
        int retryNum = 3; //重试次数
        int readLength = 0;
        long totalLength = 0;
        long downloadedLength = 0; //已下载的大小

        do {
            try {
                --retryNum;
                // Reset so that bytes from a failed earlier attempt do not count toward this
                // attempt's progress or success.
                downloadedLength = 0;
                connection = (HttpURLConnection) this.task.url.openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                //获取要下载的文件大小
                totalLength = connection.getContentLength();
                in = connection.getInputStream();
                //保存文件
                String path = downloadTask.path;
                // An empty path throws inside the try, so it uses up an attempt like any other
                // failure.
                if (Utils.isNullOrEmpty(path)) {
                    throw new NullPointerException("下载路径不能为空");
                }
                File file = new File(path);
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                // Any existing file is removed so each attempt starts from an empty file; the log
                // records whether the delete worked.
                if (file.exists()) {
                    boolean deleted = file.delete();
                    AppLog.info("删除文件：" + path + (deleted ? "成功" : "失败"));
                }
                fos = new FileOutputStream(file);
                byte[] buf = new byte[1024];
                if (downloadTask.listener != null) {
                    downloadTask.listener.onStart(downloadTask.path);
                }
                while ((readLength = in.read(buf)) != -1) {
                    downloadedLength += readLength;
                    fos.write(buf, 0, readLength);
                    // getContentLength() gives -1 when the length is unknown, and progress is then
                    // skipped. Example: 512 of 2048 bytes gives 100*512/2048 = 25. Multiplying
                    // before dividing keeps small fractions from rounding down to 0.
                    if (downloadTask.listener != null && totalLength > 0) {
                        downloadTask.listener.onProgress((int) (100 * downloadedLength / totalLength), downloadTask.path);
                    }
                }
                fos.flush();
                if (downloadTask.listener != null) {
                    if (downloadedLength > 0) {
                        downloadTask.listener.onSuccess(downloadTask.path);
                    } else if (downloadedLength == 0 && retryNum == 0) {
                        downloadTask.listener.onFail("下载文件失败");
                    }
                }
                // 下载成功后不再重试
                if (downloadedLength > 0) {
                    // Returning here still runs the finally block, so both streams are closed.
                    return;
                }
            } catch (Exception e) {
                // On attempts before the last, the exception is only logged with the retries left.
                if (retryNum == 0 && downloadTask.listener != null) {
                    downloadTask.listener.onFail(e.getMessage());
                    e.printStackTrace();
                } else {
                    AppLog.info(String.format("download fail:%s reTry:%s", downloadTask.url, Integer.toString(retryNum)));
                }
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        } while (retryNum != 0);
    }
}

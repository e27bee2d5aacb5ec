/*
 * Plain holder of a download's source URL, target file path and optional listener, which
 * DownloadRunnable reads; finished starts as false.
 */
package com.cyvetra.download;

import java.net.URL;

public final class DownloadTask {
    public DownloadListener listener;
    public String        path;
    public boolean       finished;
    public URL           url;

    public DownloadTask(URL url, String path, DownloadListener listener) {
        this.url = url;
        this.path = path;
        this.listener = listener;
        this.finished = false;
    }
}

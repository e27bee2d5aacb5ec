package com.cyvetra.download;

public interface DownloadListener {
    /**
     * 开始下载
     */
    public void onStart(String path);

    /**
     * 下载失败
     */
    public void onFail(String message);

    /**
     * respond to a progress load of a file
     *
     * @param progress 已下载的文件大小,最大为:100
     */
    public void onProgress(int progress, String fileName);

    /**
     * 下载成功
     */
    public void onSuccess(String fileName);
}

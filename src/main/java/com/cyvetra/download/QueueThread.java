/*
 * The manager's dispatcher thread repeatedly takes the next task and submits a DownloadRunnable
 * for it to ExecutorHolder.ioPool, so downloads run off this thread. It stops when the manager is
 * stopped or its thread field points to another thread, and then discards the tasks still queued.
 */
package com.cyvetra.download;

import com.cyvetra.engine.core.ExecutorHolder;

final class QueueThread extends Thread {

    final DownloadManager manager;

    QueueThread(DownloadManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        while (!manager.stopped && manager.thread == this) {
            //处理请求
            final DownloadTask task = manager.take();
            if (task != null) {
                synchronized (task) {
                    //将这个任务进行进一步的处理，分配线程池、下载等等等等
                    ExecutorHolder.ioPool.submit(new DownloadRunnable(task));
                }
            }
        }
        manager.queue.clear();
    }
}

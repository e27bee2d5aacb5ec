/*
 * Lazily created singleton that feeds download tasks to its QueueThread through a fair queue of
 * 60. enqueue() blocks while the queue is full and then calls notifyAll on it. take() polls and
 * waits on the same monitor while the queue is empty. shutdown() sets stopped and wakes the
 * waiter, so take() returns null and the thread exits.
 */
package com.cyvetra.download;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * 文件下载管理类
 */
public final class DownloadManager {
    private static DownloadManager instance = null;

    final BlockingQueue queue = new ArrayBlockingQueue(60, true);
    boolean stopped = false;

    Thread thread = new QueueThread(this);

    private DownloadManager() {
        thread.setName("http download queue manager");
        thread.setDaemon(true);
    }

    /**
     * The first call creates the manager and starts its thread; later calls return the same
     * object.
     */
    public static DownloadManager getInstance() {
        if (DownloadManager.instance == null) {
            DownloadManager.instance = new DownloadManager();
            DownloadManager.instance.thread.start();
        }
        return DownloadManager.instance;
    }

    /**
     * 消费一个下载任务
     */
    final DownloadTask take() {
        DownloadTask task = null;
        // Returns only a non-null task, or null once stopped is set; an interrupt is printed and
        // the loop tries again.
        while (!stopped) {
            task = (DownloadTask) queue.poll();
            if (task != null) {
                break;
            }

            try {
                synchronized (queue) {
                    if (queue.isEmpty()) queue.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return task;
    }

    /**
     * 添加一个下载任务
     */
    public final void enqueue(DownloadTask task) {
        // After shutdown() the task is dropped without any error.
        if (!stopped) {
            try {
                this.queue.put(task);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
            synchronized (this.queue) {
                this.queue.notifyAll();
            }
        }
    }

    public final void shutdown() {
        this.stopped = true;
        synchronized (this.queue) {
            this.queue.notifyAll();
        }
    }
}

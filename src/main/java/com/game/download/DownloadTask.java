/*
 * Runnable that start submits to the I/O pool; it passes each queued download task, in queue
 * order, to the engine's download manager.
 */
package com.game.download;

final class DownloadTask implements Runnable {
	final DownloadManager downloader;

	DownloadTask(DownloadManager downloadManager) {
		this.downloader = downloadManager;
	}

	@Override
	public final void run() {
		for (int i = 0; i < downloader.fileQueue.size(); i++) {
			com.cyvetra.download.DownloadManager.getInstance()
					.enqueue(
							(com.cyvetra.download.DownloadTask) this.downloader.fileQueue.get(i));
		}
	}
}

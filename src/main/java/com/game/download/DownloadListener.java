package com.game.download;

import com.game.core.ResourceDownloader;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.core.ExecutorHolder;
import com.cyvetra.engine.ui.UiLoader;
import com.cyvetra.util.AppLog;

final class DownloadListener implements com.cyvetra.download.DownloadListener {
	final DownloadManager downloader;

	DownloadListener(DownloadManager downloadManager) {
		this.downloader = downloadManager;
	}

	@Override
	public final void onProgress(int value, String path) {
		if (!(this.downloader.currentFileUrl.equals(path))) {
			this.downloader.currentFileUrl = path;
		}
		this.downloader.percent = value;
	}

	@Override
	public final void onStart(String path) {
		this.downloader.currentFileUrl = path;
		this.downloader.percent = 0;
	}

	@Override
	public final void onSuccess(String path) {
		// a resource pack is unpacked before it counts as done
		if (path != null && path.endsWith(".zip") && !this.downloader.unzip(path)) {
			onFail(path);
			return;
		}
		ResourceDownloader.onDownloaded(path);
		synchronized (this.downloader.lock) {
			AppLog.info("downLoad success=" + path);
			DownloadManager manager = this.downloader;
			manager.finishedFiles = manager.finishedFiles + 1;
		}
	}

	@Override
	public final void onFail(String path) {
		 synchronized (this.downloader.lock) {
		        DownloadManager manager = this.downloader;
		        AppLog.error("downLoad fail:" + path);
		        // Stop every pending download and show the network error group for the current screen.
		        ExecutorHolder.ioPool.shutdownNow();
		        Thread.interrupted(); // shutdownNow interrupts this download thread too: clear it so the screen can still be read
		        String currentScreenId = UiLoader.getCurrentScreen().name;
		        if ("qcheck".equals(currentScreenId)
		                        || "rsdown".equals(currentScreenId)
		                        || "fcheck".equals(currentScreenId)) {
		                ParkerGame.showGroup("ntshut", null);
		        } else {
		                ParkerGame.showGroup("rntshut", null);
		        }
		}

	}
}

package com.game.download;

import com.game.core.Strings;
import com.game.util.GameUtils;
import com.cyvetra.engine.core.ExecutorHolder;
import com.cyvetra.engine.core.GameConfig;
import com.cyvetra.util.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;

public final class DownloadManager {
	private static DownloadManager instance;
	final Object lock;
	LinkedList fileQueue;
	private LinkedList zipQueue;
	private com.cyvetra.net.client.http.download.DownloadListener listener;
	private int totalFiles;
	int finishedFiles;
	int percent;
	String currentFileUrl;
	private String countText;
	private String processText;
	private int totalZips;
	private int finishedZips;
	private int zipProgress;
	private String currentZipUrl;

	private DownloadManager() {
		this.lock = new Object();
		this.fileQueue = new LinkedList();
		this.zipQueue = new LinkedList();
		this.currentFileUrl = "";
		this.countText = "";
		this.processText = "";
		this.listener = new DownloadListener(this);
	}

	public static DownloadManager getInstance() {
		if (instance == null) {
			instance = new DownloadManager();
		}
		return instance;
	}

	public final void setZipProgress(int value) {
		this.zipProgress = value;
	}

	public final void addDownload(String url, String filename) {
		com.cyvetra.net.client.http.download.DownloadListener downloadListener = this.listener;
		synchronized (lock) {
			URL parsedUrl = null;
            try {
                parsedUrl = new URL(url);
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            }
            String path = Utils.joinPath(
					GameConfig.sdCardAvailable ? GameConfig.saveDirectory
							: GameConfig.logDirectory, filename);
			if (parsedUrl != null) {
				com.cyvetra.net.client.http.download.DownloadTask task = new com.cyvetra.net.client.http.download.DownloadTask(
						parsedUrl, path, downloadListener);
				this.fileQueue.add(task);
				if (!(Utils.isNullOrEmpty(filename))
						&& filename.endsWith(".zip")) {
					this.zipQueue.add(task);
				}
			}
		}
	}

	public final synchronized void reset() {
		this.totalFiles = 0;
		this.finishedFiles = 0;
		this.percent = 0;
		this.currentFileUrl = "";
		this.fileQueue.clear();
		this.totalZips = 0;
		this.finishedZips = 0;
		this.zipProgress = 0;
		this.currentZipUrl = "";
	}

	public final void start() {
		synchronized (lock) {
			this.percent = 0;
			this.currentFileUrl = "";
			this.countText = "";
			this.processText = "";
			this.finishedFiles = 0;
			this.finishedZips = 0;
			this.zipProgress = 0;
			this.currentZipUrl = "";
			this.totalFiles = fileQueue.size();
			this.totalZips = this.zipQueue.size();
			ExecutorHolder.ioPool.execute(new DownloadTask(this));
		}
	}

	public final boolean isAllFilesFinished() {
		return this.finishedFiles == this.totalFiles;
	}

	public final boolean hasFiles() {
		return this.fileQueue.size() != 0;
	}

	public final String getStatusText() {
		if (Utils.isNullOrEmpty(this.countText)) {
			this.countText = Strings.get("STR_DOWN_RES_COUNT");
		}
		if (Utils.isNullOrEmpty(this.processText)) {
			this.processText = Strings.get("STR_DOWN_PROCESS");
		}
		return new StringBuilder().append(this.countText)
				.append(this.finishedFiles).append("/").append(this.totalFiles)
				.append(this.processText).append(this.percent).append("%")
				.toString();
	}

	public final int getPercent() {
		return this.percent;
	}

	public final int getTotalFiles() {
		return this.totalFiles;
	}

	public final int getFinishedFiles() {
		return this.finishedFiles;
	}

	public final String getCurrentFileName() {
		String filePath = "";
		if (!(GameUtils.isEmpty(this.currentFileUrl))) {
			int separatorIndex = this.currentFileUrl.lastIndexOf("/");
			filePath = this.currentFileUrl.substring(separatorIndex + 1);
		}
		return filePath;
	}

	public final String getCurrentZipName() {
		String filePath = "";
		if (!(GameUtils.isEmpty(this.currentZipUrl))) {
			int separatorIndex = this.currentZipUrl.lastIndexOf("/");
			filePath = this.currentZipUrl.substring(separatorIndex + 1);
		}
		return filePath;
	}

	public final int getTotalZips() {
		return this.totalZips;
	}

	public final int getFinishedZips() {
		return this.finishedZips;
	}

	public final int getZipProgress() {
		return this.zipProgress;
	}

	public final boolean isAllZipsFinished() {
		return this.totalZips == this.finishedZips;
	}
}

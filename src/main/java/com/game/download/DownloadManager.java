/*
 * Collects download tasks for a batch, starts them on the shared I/O pool and tracks their
 * progress for display. addDownload builds one task per URL with the shared listener and also
 * records .zip targets in a second queue. start fixes both queue sizes as the totals and submits a
 * DownloadTask that hands the queue on. The listener in this package then writes percent,
 * currentFileUrl and finishedFiles and calls unzip for each finished pack, so the getters read
 * counters that other threads update. reset empties the queues and zeroes every counter before a
 * new batch is built.
 */
package com.game.download;

import com.game.core.Strings;
import com.game.util.GameUtils;
import com.cyvetra.engine.core.ExecutorHolder;
import com.cyvetra.engine.core.GameConfig;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class DownloadManager {
	/**
	 * Single shared instance, created lazily by getInstance without locking.
	 */
	private static DownloadManager instance;
	/**
	 * Guards the queues and the finishedFiles and finishedZips counters; the listener locks it too
	 * when it counts a success or handles a failure.
	 */
	final Object lock;
	LinkedList fileQueue;
	/**
	 * Holds the same task objects as fileQueue, but only those whose file name ends in .zip; its
	 * size becomes totalZips.
	 */
	private LinkedList zipQueue;
	private com.cyvetra.download.DownloadListener listener;
	private int totalFiles;
	int finishedFiles;
	int percent;
	String currentFileUrl;
	/**
	 * Localized prefixes for getStatusText, fetched on first use and cleared again by start.
	 */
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
		com.cyvetra.download.DownloadListener downloadListener = this.listener;
		synchronized (lock) {
			URL parsedUrl = null;
            try {
                parsedUrl = new URL(url);
            } catch (MalformedURLException e1) {
                // A malformed URL is only printed; parsedUrl stays null and nothing is queued, so
                // the totals don't count it.
                e1.printStackTrace();
            }
            String path = localPath(filename);
			if (parsedUrl != null) {
				com.cyvetra.download.DownloadTask task = new com.cyvetra.download.DownloadTask(
						parsedUrl, path, downloadListener);
				this.fileQueue.add(task);
				// Only .zip names count as packs: "res1.zip" goes into both queues, "icon.png"
				// only into fileQueue.
				if (!(Utils.isNullOrEmpty(filename))
						&& filename.endsWith(".zip")) {
					this.zipQueue.add(task);
				}
			}
		}
	}

	/** Where a download of filename is saved: in the save folder, or the app's own folder without an SD card. */
	public static String localPath(String filename) {
		return Utils.joinPath(
				GameConfig.sdCardAvailable ? GameConfig.saveDirectory
						: GameConfig.logDirectory, filename);
	}

	public final synchronized void reset() {
		this.totalFiles = 0;
		this.finishedFiles = 0;
		this.percent = 0;
		this.currentFileUrl = "";
		this.fileQueue.clear();
		this.zipQueue.clear();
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
			// Totals are fixed here; tasks added after start are not counted, so
			// isAllFilesFinished compares against this snapshot.
			this.totalFiles = fileQueue.size();
			this.totalZips = this.zipQueue.size();
			// The submitted task only passes each queued task on to the engine's download manager,
			// so the caller's thread does not wait.
			ExecutorHolder.ioPool.execute(new DownloadTask(this));
		}
	}

	public final boolean isAllFilesFinished() {
		// Also true before any batch is set up, when both counts are 0.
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
		// With 3 of 10 files done and the current one at 45, the text is the count prefix, "3/10",
		// the process prefix, then "45%".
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
		if (!(GameUtils.isEmptyString(this.currentFileUrl))) {
			// Keeps the text after the last slash; with no slash lastIndexOf gives -1 and the
			// whole string is returned.
			int separatorIndex = this.currentFileUrl.lastIndexOf("/");
			filePath = this.currentFileUrl.substring(separatorIndex + 1);
		}
		return filePath;
	}

	public final String getCurrentZipName() {
		String filePath = "";
		if (!(GameUtils.isEmptyString(this.currentZipUrl))) {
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

	/**
	 * Unpacks a downloaded zip pack into its own folder and removes it; the zip
	 * counters and progress follow. False when the pack can't be read.
	 */
	final boolean unzip(String path) {
		this.currentZipUrl = path;
		this.zipProgress = 0;
		File zip = new File(path);
		File folder = zip.getAbsoluteFile().getParentFile();
		byte[] buffer = new byte[8192];
		try {
			ZipFile zipFile = new ZipFile(zip);
			try {
				// The floor of 1 avoids dividing by zero for an empty archive.
				int count = Math.max(1, zipFile.size());
				int done = 0;
				// The trailing separator stops a sibling folder that shares the prefix, such as
				// res2 next to res, from passing the check below.
				String root = folder.getCanonicalPath() + File.separator;
				Enumeration entries = zipFile.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = (ZipEntry) entries.nextElement();
					File target = new File(folder, entry.getName());
					// An entry that resolves outside the zip's folder stops the whole unpack with
					// an IOException, so the method returns false and the zip is kept.
					if (!target.getCanonicalPath().startsWith(root)) {
						throw new IOException("zip entry outside its folder: " + entry.getName());
					}
					if (entry.isDirectory()) {
						target.mkdirs();
					} else {
						target.getParentFile().mkdirs();
						InputStream in = zipFile.getInputStream(entry);
						OutputStream out = new FileOutputStream(target);
						try {
							for (int n; (n = in.read(buffer)) != -1;) {
								out.write(buffer, 0, n);
							}
						} finally {
							out.close();
							in.close();
						}
					}
					// Progress is the whole percent of entries done: after the 3rd of 8 entries it
					// is 3*100/8 = 37.
					this.zipProgress = ++done * 100 / count;
				}
			} finally {
				zipFile.close();
			}
		} catch (IOException e) {
			AppLog.logException(this, e);
			return false;
		}
		// The zip is removed only after every entry was written; on failure it stays on disk and
		// the listener calls onFail.
		zip.delete();
		// Counted under the same lock the listener uses for finishedFiles.
		synchronized (lock) {
			this.finishedZips++;
		}
		return true;
	}
}

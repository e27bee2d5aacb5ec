package com.game.core;

import com.badlogic.gdx.files.FileHandle;
import com.cyvetra.download.DownloadListener;
import com.cyvetra.engine.core.GameConfig;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Utils;
import com.game.download.DownloadManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Brings the resources up to the versions the web service lists.
 * <p>
 * A version list (version.txt, mapversion/&lt;map&gt;.txt) has a line {@code name:version:sizeKB}
 * per file; blank lines and lines starting with {@code #} are skipped, and so is the APK's line
 * (its version is ChannelSdk's business). The versions in place are kept in {@code installed.txt};
 * a file is fetched when its version there differs from the list's or, unless it is a .zip pack
 * (unpacked and removed once downloaded), when it is missing. Files are fetched through
 * {@link DownloadManager} from {@link GameUrls#versionUrlFormat}, and count as in place once downloaded.
 */
public final class ResourceDownloader
{
	/** Folder, inside the download folder, the resources are saved in ("": the download folder itself, where ResourceCache looks first). */
	public static String basePath = "";

	/** Folder of the web service that holds the version lists and the resources. */
	public static String resourcePath = "res";

	/** The record of the versions in place. */
	static final String INSTALLED_FILE = "installed.txt";

	private static final int TIMEOUT_MS = 15000;

	/** The record as last read or written, and the file it belongs to. */
	private static Hashtable installed;
	private static String installedPath;

	/** Downloads under way: local path -> {name, version}. */
	private static final Hashtable pending = new Hashtable();

	/** Local lists whose web copies download() reads. */
	private final Vector lists = new Vector();

	/** name -> {version, sizeKB} of the lists read. */
	private final Hashtable entries = new Hashtable();

	private int totalKb;

	public ResourceDownloader()
	{
	}

	/** Adds a local version list; download() reads its copy on the web service (the local one when that can't be had). */
	public void add(FileHandle list)
	{
		if (list != null)
			lists.add(list);
	}

	/** Reads a version list that is already the web service's (a freshly downloaded one). */
	public void parseVersion(FileHandle list)
	{
		if (list != null && list.exists())
			read(list.readString("UTF-8"));
	}

	/**
	 * Finds the files whose versions are not in place; with run, queues them on DownloadManager
	 * (the caller starts it) and brings the local lists up to their web copies.
	 *
	 * @param listener told of each web copy of an added list (onStart, onSuccess or onFail), or null
	 */
	public void download(DownloadListener listener, boolean run)
	{
		for (int i = 0; i < lists.size(); i++)
		{
			FileHandle list = (FileHandle) lists.get(i);
			String name = relativeName(list);
			if (listener != null)
				listener.onStart(name);
			String text = fetch(name);
			if (text != null)
			{
				if (run)
					saveLocal(name, text);
				if (listener != null)
					listener.onSuccess(name);
			}
			else
			{
				AppLog.warn(this, "no web copy of " + name + "; the local list is used");
				text = list.exists() ? list.readString("UTF-8") : "";
				if (listener != null)
					listener.onFail(name);
			}
			read(text);
		}
		lists.clear();

		totalKb = 0;
		Hashtable have = installed();
		DownloadManager manager = DownloadManager.getInstance();
		for (Enumeration names = entries.keys(); names.hasMoreElements();)
		{
			String name = (String) names.nextElement();
			String[] entry = (String[]) entries.get(name);
			String file = Utils.joinPath(basePath, name);
			String path = DownloadManager.localPath(file);
			if (entry[0].equals(have.get(name)) && (name.endsWith(".zip") || new File(path).isFile()))
				continue;
			synchronized (pending)
			{
				if (pending.containsKey(path))
					continue;
				totalKb += parseInt(entry[1]);
				if (run)
					pending.put(path, new String[] { name, entry[0] });
			}
			if (run)
				manager.addDownload(url(name), file);
		}
	}

	/** Size of the files download() found missing, in tenths of a MB (rounded up), as LoginController.availableMb counts. */
	public int getTotalSize()
	{
		return (totalKb * 10 + 1023) / 1024;
	}

	/** DownloadManager's word that the file at path is saved (and unpacked): its version is in place. */
	public static void onDownloaded(String path)
	{
		String[] entry;
		synchronized (pending)
		{
			entry = (String[]) pending.remove(path);
		}
		if (entry == null)
			return;
		synchronized (ResourceDownloader.class)
		{
			Hashtable have = installed();
			have.put(entry[0], entry[1]);
			StringBuffer text = new StringBuffer();
			for (Enumeration names = have.keys(); names.hasMoreElements();)
			{
				String name = (String) names.nextElement();
				text.append(name).append(':').append(have.get(name)).append('\n');
			}
			saveLocal(INSTALLED_FILE, text.toString());
		}
	}

	/** The text of a file of the web service's resource folder, or null when it can't be had. */
	public static String fetch(String name)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(url(name)).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			return readAll(connection.getInputStream());
		}
		catch (IOException e)
		{
			AppLog.warn("ResourceDownloader", "can't read " + name + ": " + e);
			return null;
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	private static String url(String name)
	{
		return String.format(GameUrls.versionUrlFormat, name, resourcePath);
	}

	private void read(String text)
	{
		String[] lines = text.split("\n");
		for (int i = 0; i < lines.length; i++)
		{
			String line = lines[i].trim();
			if (line.length() == 0 || line.startsWith("#"))
				continue;
			String[] parts = line.split(":");
			if (parts.length < 2 || parts[0].endsWith(".apk"))
				continue;
			entries.put(parts[0].trim(), new String[] { parts[1].trim(), parts.length > 2 ? parts[2].trim() : "0" });
		}
	}

	private static synchronized Hashtable installed()
	{
		String path = DownloadManager.localPath(Utils.joinPath(basePath, INSTALLED_FILE));
		if (installed == null || !path.equals(installedPath))
		{
			installed = new Hashtable();
			installedPath = path;
			File file = new File(path);
			if (file.isFile())
			{
				try
				{
					String[] lines = readAll(new java.io.FileInputStream(file)).split("\n");
					for (int i = 0; i < lines.length; i++)
					{
						int colon = lines[i].indexOf(':');
						if (colon > 0)
							installed.put(lines[i].substring(0, colon), lines[i].substring(colon + 1).trim());
					}
				}
				catch (IOException e)
				{
					AppLog.logException("ResourceDownloader", e);
				}
			}
		}
		return installed;
	}

	/** The list's name in the download folder (mapversion/000001.txt), as the web service knows it. */
	private static String relativeName(FileHandle list)
	{
		String path = list.path().replace('\\', '/');
		String[] folders = { GameConfig.saveDirectory, GameConfig.logDirectory };
		for (int i = 0; i < folders.length; i++)
		{
			if (Utils.isNullOrEmpty(folders[i]))
				continue;
			String folder = Utils.joinPath(folders[i].replace('\\', '/'), basePath).replace('\\', '/');
			if (!folder.endsWith("/"))
				folder += "/";
			if (path.startsWith(folder))
				return path.substring(folder.length());
		}
		return path;
	}

	private static void saveLocal(String name, String text)
	{
		File file = new File(DownloadManager.localPath(Utils.joinPath(basePath, name)));
		try
		{
			file.getParentFile().mkdirs();
			Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			try
			{
				out.write(text);
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException e)
		{
			AppLog.logException("ResourceDownloader", e);
		}
	}

	private static String readAll(InputStream in) throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		try
		{
			StringBuffer text = new StringBuffer();
			for (String line; (line = reader.readLine()) != null;)
				text.append(line).append('\n');
			return text.toString();
		}
		finally
		{
			reader.close();
		}
	}

	private static int parseInt(String text)
	{
		try
		{
			return Integer.parseInt(text);
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}
}

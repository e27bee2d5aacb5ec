package com.game.core;

import android.content.Intent;
import android.net.Uri;

import com.cyvetra.engine.core.MainActivity;
import com.cyvetra.util.AppLog;
import com.game.download.DownloadManager;
import com.game.util.VersionUtil;

import java.io.File;

/**
 * The APK update: whether the web service's version.txt offers a newer APK (as
 * VersionUtil.checkUpdate read it), its download, and the hand-over to the installer.
 */
public final class ChannelSdk
{
	/** The APK's name in version.txt, on the web service and in the download folder. */
	public static final String APK_FILE = "shuangxiu.apk";

	/** No newer APK. */
	static final int UPDATE_NONE = 0;
	/** A newer major or minor version: the update is required. */
	static final int UPDATE_REQUIRED = 1;
	/** A newer patch: the update may be left for later. */
	static final int UPDATE_OPTIONAL = 2;

	private static ChannelSdk instance;

	public static synchronized ChannelSdk getInstance()
	{
		if (instance == null)
			instance = new ChannelSdk();
		return instance;
	}

	private ChannelSdk()
	{
	}

	/** 0: none, 1: required (a newer major or minor version), 2: optional (a newer patch). */
	public int getApkUpdateType()
	{
		Version server = VersionUtil.getServerVersion();
		Version local = VersionUtil.getLocalVersion(Strings.getActivity());
		if (server == null || local == null)
			return UPDATE_NONE;
		if (server.major != local.major)
			return server.major > local.major ? UPDATE_REQUIRED : UPDATE_NONE;
		if (server.minor != local.minor)
			return server.minor > local.minor ? UPDATE_REQUIRED : UPDATE_NONE;
		return server.patch > local.patch ? UPDATE_OPTIONAL : UPDATE_NONE;
	}

	/** The text of the apktip screen: this version and the one offered. */
	public String getApkUpdateTip()
	{
		return Strings.get("STR_SYSCFIG_CUR_VERSION") + VersionUtil.getLocalVersion(Strings.getActivity())
				+ "<br/>" + Strings.get("STR_SYSCFIG_MAY_UPGRADE") + " " + VersionUtil.getServerVersion();
	}

	/** Starts the APK's download on DownloadManager (progress as for the other downloads). */
	public void downloadApk()
	{
		DownloadManager manager = DownloadManager.getInstance();
		manager.reset();
		manager.addDownload(String.format(GameUrls.versionUrlFormat, APK_FILE, ResourceDownloader.resourcePath), APK_FILE);
		manager.start();
	}

	/** Leaves the game for the update: hands the downloaded APK to the package installer; the caller then exits. */
	public void exitGame()
	{
		File apk = new File(DownloadManager.localPath(APK_FILE));
		MainActivity activity = Strings.getActivity();
		if (activity == null || !apk.isFile())
		{
			AppLog.warn(this, "no downloaded APK to install: " + apk);
			return;
		}
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivity(intent);
			AppLog.info(this, "APK handed to the installer: " + apk);
		}
		catch (RuntimeException e)
		{
			AppLog.logException(this, e);
		}
	}
}

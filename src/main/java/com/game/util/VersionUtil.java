package com.game.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.game.core.ChannelSdk;
import com.game.core.ResourceDownloader;
import com.game.core.Version;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Utils;

@SuppressWarnings("ConstantConditions")
public final class VersionUtil
{
	/** 缓存的版本号 */
	static Version cachedVersion = null;
	/** 缓存的软件版本 */
	static String versionName = null;
	/** The APK's version on the web service, as checkUpdate read it from version.txt (null when it can't be told) */
	static Version serverVersion = null;

	/**
	 * 将版本号转换成{@link Version}对象
	 *
	 * @param stringVer
	 * @return 版本号对象
	 */
	public static Version parseVersion(String stringVer)
	{
		if (Utils.isNullOrEmpty(stringVer))
		{
			return null;
		}

		String[] lastVersionList = stringVer.split("\\.");
		if (lastVersionList.length != 3)
		{
			AppLog.logException("", new RuntimeException("toVer, VersionName Error, stringVer = " + stringVer));
		}
		Version result = new Version();
		try
		{
			result.major = Integer.parseInt(lastVersionList[0]);
			result.minor = Integer.parseInt(lastVersionList[1]);
			result.patch = Integer.parseInt(lastVersionList[2]);
		}
		catch (RuntimeException e)
		{
			AppLog.logException("", new RuntimeException("Local Ver VersionName Error"));
		}
		return result;
	}

	/**
	 * 获取本地版本号
	 *
	 * @param context Context对象
	 * @return 版本号
	 */
	public static Version getLocalVersion(Context context)
	{
		if (cachedVersion == null)
		{
			try
			{
				if (context != null)
					versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				AppLog.logException("", e);
			}
			if (versionName == null)
			{
				AppLog.logException("", new RuntimeException("Local Ver VersionName Not Exist"));
				versionName = "0.0.0";
			}
			String[] lastVersionList = versionName.split("\\.");
			if (lastVersionList.length != 3)
			{
				AppLog.logException("", new RuntimeException("Local Ver VersionName Error"));
			}
			cachedVersion = new Version();
			try
			{
				cachedVersion.major = Integer.parseInt(lastVersionList[0]);
				cachedVersion.minor = Integer.parseInt(lastVersionList[1]);
				cachedVersion.patch = Integer.parseInt(lastVersionList[2]);
			}
			catch (RuntimeException e)
			{
				AppLog.logException("", new RuntimeException("Local Ver VersionName Error"));
			}
			return cachedVersion;
		}
		return cachedVersion;
	}

	/**
	 * Reads the APK's version on the web service: the shuangxiu.apk line of its version.txt
	 * (name:version:sizeKB). Blocks for the request; without an answer there is no server version.
	 */
	public static void checkUpdate()
	{
		Version found = null;
		String text = ResourceDownloader.fetch("version.txt");
		if (text != null)
		{
			String[] lines = text.split("\n");
			for (int i = 0; i < lines.length; i++)
			{
				String[] parts = lines[i].trim().split(":");
				if (parts.length >= 2 && ChannelSdk.APK_FILE.equals(parts[0].trim()))
				{
					found = parseVersion(parts[1].trim());
				}
			}
		}
		serverVersion = found;
	}

	/** The APK's version on the web service as checkUpdate read it, or null. */
	public static Version getServerVersion()
	{
		return serverVersion;
	}
}

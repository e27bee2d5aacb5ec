package com.game.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.game.core.Version;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Utils;

@SuppressWarnings("ConstantConditions")
public final class VersionUtil
{
	/** 缓存的版本号 */
	static int[] cachedVersion = null;
	/** 缓存的软件版本 */
	static String versionName = null;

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
		catch (NumberFormatException e)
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
	public static int[] getLocalVersion(Context context)
	{
		if (cachedVersion == null)
		{
			try
			{
				versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				AppLog.logException("", e);
			}
			if (versionName == null)
			{
				AppLog.logException("", new RuntimeException("Local Ver VersionName Not Exist"));
			}
			String[] lastVersionList = versionName.split("\\.");
			if (lastVersionList.length != 3)
			{
				AppLog.logException("", new RuntimeException("Local Ver VersionName Error"));
			}
			cachedVersion = new int[3];
			try
			{
				cachedVersion[0] = Integer.parseInt(lastVersionList[0]);
				cachedVersion[1] = Integer.parseInt(lastVersionList[1]);
				cachedVersion[2] = Integer.parseInt(lastVersionList[2]);
			}
			catch (NumberFormatException e)
			{
				AppLog.logException("", new RuntimeException("Local Ver VersionName Error"));
			}
			return cachedVersion;
		}
		return cachedVersion;
	}
}

/*
 * Installs itself as the process-wide default uncaught-exception handler. When a thread dies, it
 * shows a toast, records the package version and every readable Build field, logs the stack trace,
 * and then ends the process. init must run first, because it stores the application context that
 * the toast and the package lookup use. The crash path flushes AppState both before and after
 * logging. It then waits three seconds before killing the process.
 */
package com.cyvetra.engine.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.cyvetra.util.AppLog;
import com.cyvetra.util.AppState;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.Properties;

public final class CrashHandler implements Thread.UncaughtExceptionHandler
{

	// 系统默认的UncaughtException的处理类
	private Thread.UncaughtExceptionHandler previousHandler;
	// 用来存储设备信息和崩溃信息
	private Properties crashInfo = new Properties();

	/**
	 * Package-private so CrashToastThread can read it for its Toast; null until init runs.
	 */
	Context appContext;

	private static CrashHandler instance;

	private CrashHandler()
	{
	}

	public static CrashHandler getInstance()
	{
		if (instance == null)
			instance = new CrashHandler();
		return instance;
	}

	public final void init(Context context)
	{
		appContext = context;
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	// 当有未处理的异常发生时，就会来到这里。
	@Override
	public final void uncaughtException(Thread t, Throwable ex)
	{
		ex.printStackTrace();
		AppState.getInstance().flush();

		if (ex != null)
		{
			String toastMsg = ex.getLocalizedMessage();
			// The toast gets its own thread that prepares a Looper, since the crashing thread
			// cannot be relied on to run one.
			CrashToastThread toastThread = new CrashToastThread(this, toastMsg);
			toastThread.start();
			Context ctx = appContext;
			try
			{
				PackageManager pm = ctx.getPackageManager();
				PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
						PackageManager.GET_ACTIVITIES);
				if (pi != null)
				{
					String versionName = pi.versionName == null ? "not set"
							: pi.versionName;
					crashInfo.put("versionName", versionName);
					crashInfo.put("versionCode", pi.versionCode);
				}
			}
			catch (PackageManager.NameNotFoundException e)
			{
				Log.e("CrashHandler", "Error while collect package info", e);
			}
			// 使用反射来收集设备信息.在Build类中包含各种设备信息,
			// 例如: 系统版本号,设备生产商 等帮助调试程序的有用信息
			Field[] fields = Build.class.getDeclaredFields();
			for (Field field : fields)
			{
				try
				{
					field.setAccessible(true);
					// Build's fields are static, so they are read with a null receiver; a field
					// that fails to read is logged and skipped, and the loop goes on.
					crashInfo.put(field.getName(), field.get(null));
					Log.d("CrashHandler", field.getName() + " : " + field.get(null));
				}
				catch (Exception e)
				{
					Log.e("CrashHandler", "Error while collect crash info", e);
				}
			}
			StringWriter writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			ex.printStackTrace(printWriter);
			AppLog.error(this, writer.toString());
			AppState.getInstance().flush();
		}

		try
		{
			// Gives the toast thread time to appear before the process is killed.
			Thread.sleep(3000);
		}
		catch (InterruptedException elast)
		{
			Log.e("CrashHandler", "Error : ", elast);
		}

		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(10);
	}
}

/*
 * Thread that prepares its own Looper and shows a long toast with the crash message, using the
 * owning CrashHandler's context.
 */
package com.cyvetra.engine.core;

import android.os.Looper;
import android.widget.Toast;

final class CrashToastThread extends Thread
{
	private final String message;
	final CrashHandler owner;
	
	CrashToastThread(CrashHandler owner, String message)
	{
		this.owner = owner;
		this.message = message;
	}
	
	@Override
	public final void run()
	{
		Looper.prepare();
		Toast.makeText(owner.appContext,
				"程序出错啦:" + message, Toast.LENGTH_LONG).show();

		Looper.loop();
	}
}

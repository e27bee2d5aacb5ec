/*
 * Abstract libGDX activity that boots the game. onCreate installs the crash handler; records the
 * instance, assets, memory info and display density; reuses or creates the ParkerGame; prepares
 * the save and log directories; and passes the game to initialize. Subclasses supply the three
 * abstract hooks. onDestroy stops downloads, HTTP and the connection, resets AppState, disposes
 * the game and kills the process.
 */
package com.cyvetra.engine.core;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.cyvetra.engine.widget.EditField;
import com.cyvetra.net.http.HttpDispatcher;
import com.cyvetra.download.DownloadManager;
import com.cyvetra.connection.ConnectionManager;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.AppState;
import com.cyvetra.util.Utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

public abstract class MainActivity extends AndroidApplication
{
	private static MainActivity instance;
	private AssetManager assets;
	private static float density;
	
	private ActivityManager activityManager;
	private ActivityManager.MemoryInfo memoryInfo;
	
	public MessageHandler delegate = new MessageHandler(this);
	
	public static MainActivity getInstance()
	{
		return instance;
	}
	
	/**
	 * Scans /proc/meminfo for the MemFree line and returns its value in kilobytes, converting a
	 * BYTE or MB unit. It returns 0 if the line is absent or the file can't be read. For example,
	 * "MemFree: 2 MB" splits into three tokens and gives 2 << 10 = 2048.
	 */
	public static long getFreeMemory()
	{
		long memSize = 0;
		
		try{
			FileReader fr = new FileReader("/proc/meminfo");
			BufferedReader br = new BufferedReader(fr, 8192);
			String line = null;
			while((line = br.readLine()) != null)
			{
				String[] memInfo = line.split("\\s+");
				if(memInfo != null && memInfo[0].equals("MemFree:"))
				{
					memSize = Long.parseLong(memInfo[1]);
					if(memInfo[2].equals("BYTE"))
						memSize >>= 10; //to k
					else if(memInfo[2].equals("MB"))
						memSize <<= 10; //to k
					break;
				}
			}
			br.close();
		}
		catch(IOException ex){
		}
		return memSize;
	}
	
	public abstract void onEngineMessage(Message msg, EditField editNode);
	public abstract void initGame();
	public abstract void initResources();

	
	/**
	 * Tests whether an asset exists by trying to open it, so an IOException means absent; any
	 * stream that opened is closed.
	 */
	public final boolean assetExists(String filename)
	{
		InputStream inStream = null;
		boolean exists = false;
		try
		{
			inStream = assets.open(filename);
			exists = inStream != null;
		}
		catch(IOException ex){
		}
		finally{
			if(inStream != null)
				try {
					inStream.close(); 
				}
				catch (IOException e) {
					e.printStackTrace();
				}
		}
		return exists;
	}
	
	@Override
	public final void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		
		//replace DefaultUncaughtExceptionHandler
		CrashHandler.getInstance().init(this.getApplicationContext());
		
		instance = this;
		assets = getAssets();
		activityManager = (ActivityManager)instance.getSystemService(Context.ACTIVITY_SERVICE);
		memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		
		getIntent().setFlags(4194304);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		density = dm.density;
		// Reuses a ParkerGame left from an earlier activity; the constructor registers a new one
		// as the singleton.
		ParkerGame game = ParkerGame.getInstance();
		if(game == null)
		{
			game = new ParkerGame(this);
		}
		// saveDirectory is set only when external storage is mounted and otherwise stays null; the
		// log directory always goes under internal storage.
		GameConfig.sdCardAvailable = Utils.isExternalStorageMounted();
		if(GameConfig.sdCardAvailable)
		{
			GameConfig.saveDirectory = Utils.externalPath(GameConfig.gameFolder);
			Utils.ensureDirectory(GameConfig.saveDirectory);
		}
		
		GameConfig.logDirectory = Utils.internalPath(GameConfig.gameFolder);
		Utils.ensureDirectory(GameConfig.logDirectory);
		
		initialize(game);
	}
	
	@Override
	protected void onDestroy()
    {
		super.onDestroy();
    	AppLog.verbose(MainActivity.this, "onDestroy");
    	DownloadManager.getInstance().shutdown();
		HttpDispatcher.getInstance().shutdown();
		ConnectionManager.getInstance().disconnect();

		AppState.reset();
		if(ParkerGame.getInstance() != null)
			ParkerGame.getInstance().dispose();
		instance = null;
		AppState.getInstance().flush();
		// Comes last, after AppState is flushed, so nothing written before is lost to the kill.
		android.os.Process.killProcess(android.os.Process.myPid());
    }
}

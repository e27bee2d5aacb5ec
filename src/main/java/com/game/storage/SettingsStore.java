/*
 * Keeps the sound and game settings in memory and persists them as two binary files, sound and
 * config, under Engine/sysconfig. The files go in the log directory or the save directory,
 * depending on whether external storage is mounted. Construction resets the defaults and then
 * loads each file, creating a missing file from the current values. Writers and readers share a
 * fixed field order, which saveSettings and loadSettings must keep in step.
 */
package com.game.storage;

import com.game.core.Strings;
import com.cyvetra.engine.core.GameConfig;
import com.cyvetra.util.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 游戏设置信息持久化
 */
public final class SettingsStore {
	
	/*
	 * 基本功能：
	 * 1.	从本地文件读取游戏核心设置选项
	 * 2.	保存游戏核心设置选项
	 * 3.	分组重置设置选项
	 */
	
	//  singleton instance
	private static SettingsStore m_instance;

	// 音乐和音效开关
	private boolean soundOn;
	private boolean musicOn;

	// 游戏设置选项 3 分组共10项
	private boolean option0;
	private boolean option1;
	private boolean option2;
	
	private boolean option3;
	private boolean option4;
	private boolean option5;
	private boolean option6;
	private boolean option7;
	
	private boolean option8;
	private boolean option9;

	/**
	 * An int setting written after the booleans; it defaults to 30.
	 */
	private int limit;

	private SettingsStore()
	{
		// Defaults are set first so that a missing config file is created with them. Sound and
		// music are not set by resetDefaults and start as false.
		resetDefaults();
		loadSettings(false);	// 读取游戏设置
		loadSettings(true);		// 读取音乐音效
	}

	/**
	 * Creates the single instance on first use, which loads both files.
	 */
	public static SettingsStore getInstance() {
		if (m_instance == null) {
			m_instance = new SettingsStore();
		}

		return m_instance;
	}

	public final void setLimit(int limit) {
		this.limit = limit;
	}

	// 持久化保存
	public final void saveSettings(boolean isSoundPrefs) {
		FileOutputStream fos = null;
		String path = null;

		if (!Utils.isExternalStorageMounted()) {
			// Without mounted external storage the log directory is used, otherwise the save
			// directory; loadSettings chooses the same way.
			path = GameConfig.logDirectory.concat(File.separator).concat("Engine/sysconfig");
		} else {
			path = String.valueOf(GameConfig.saveDirectory).concat(File.separator).concat("Engine/sysconfig");
		}

		if (path != null) {
			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			// isSoundPrefs chooses the file. The sound file holds two booleans; the config file
			// holds eleven booleans and one int, 15 bytes in total.
			File conf = new File(path.concat(File.separator).concat(isSoundPrefs?"sound":"config"));
			if (!conf.exists()) {
				try {
					conf.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			try {
				fos = new FileOutputStream(conf);
				DataOutputStream dos = new DataOutputStream(fos);
				
				if(isSoundPrefs){
					dos.writeBoolean(soundOn);
					dos.writeBoolean(musicOn);
				}else{
					dos.writeBoolean(this.option0);
					dos.writeBoolean(this.option1);
					dos.writeBoolean(this.option2);
					dos.writeBoolean(this.option3);
					dos.writeBoolean(this.option4);
					dos.writeBoolean(this.option5);
					dos.writeBoolean(this.option6);
					dos.writeBoolean(this.option7);
					
					// 保留项，固定写入 true
					dos.writeBoolean(true);
					dos.writeBoolean(this.option8);
					dos.writeBoolean(this.option9);
					
					dos.writeInt(this.limit);
					
					// Only a config save shows the STR_BCCG toast; a sound save shows nothing.
					Strings.showToast(Strings.get("STR_BCCG"), 1000);
				}

				dos.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				if(fos != null){
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public final void setGroupOption(boolean groupOpt, int flag) 
	{
		// Options 0 to 2 are mutually exclusive: all three are cleared and only the one at flag
		// takes groupOpt. A flag outside 0 to 2 leaves all three false.
		this.option0 = false;
		this.option1 = false;
		this.option2 = false;

		switch (flag) {
			case 0:
				this.option0 = groupOpt;
				break;
			case 1:
				this.option1 = groupOpt;
				break;
			case 2:
				this.option2 = groupOpt;
				break;
		}

		return;
	}

	// 重置到初始选项
	public final void resetDefaults() {
		option0 = true;
		option1 = false;
		option2 = false;
		
		option3 = true;
		option4 = true;
		option5 = true;
		option6 = true;
		option7 = true;
		
		option8 = false;
		option9 = true;
		
		// Sound and music flags are left as they are.
		limit = 30;
		
		return;
	}

	// 加载设置选项，若文件不存在则以当前值创建
	public final void loadSettings(boolean isSoundPrefs) {
		FileInputStream fis = null;
		String path = null;

		if (!Utils.isExternalStorageMounted()) {
			if(!Utils.isNullOrEmpty(GameConfig.logDirectory)){
				path = GameConfig.logDirectory.concat(File.separator).concat("Engine/sysconfig");
			}
		} else {
			if(!Utils.isNullOrEmpty(GameConfig.saveDirectory)){
				path = GameConfig.saveDirectory.concat(File.separator).concat("Engine/sysconfig");
			}
		}
		
		// With no usable directory, nothing is read or created and the in-memory values stay as
		// they are.
		if (path != null) {
			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			File conf = new File(path.concat(File.separator).concat(isSoundPrefs?"sound":"config"));
			if (!conf.exists()) {
				try {
					conf.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// The new file is filled in the same order saveSettings writes, so a later load
				// reads it back.
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(conf);
					DataOutputStream dos = new DataOutputStream(fos);
					
					if(isSoundPrefs){
						dos.writeBoolean(soundOn);
						dos.writeBoolean(musicOn);
					}else{
						dos.writeBoolean(option0);
						dos.writeBoolean(option1);
						dos.writeBoolean(option2);
						
						dos.writeBoolean(option3);
						dos.writeBoolean(option4);
						dos.writeBoolean(option5);
						dos.writeBoolean(option6);
						dos.writeBoolean(option7);
						
						// 保留项
						dos.writeBoolean(true);
						dos.writeBoolean(option8);
						dos.writeBoolean(option9);
						
						dos.writeInt(limit);
					}

					dos.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}finally{
					if(fos != null){
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}else{
				try {
					fis = new FileInputStream(conf);
					DataInputStream dis = new DataInputStream(fis);
					
					if(isSoundPrefs){
						// The sound file holds soundOn and then musicOn, in the same order as the
						// write.
						soundOn = dis.readBoolean();
						musicOn = dis.readBoolean();
					}else{
						// Fields are overwritten as they are read. If the file is shorter than
						// expected, the IOException leaves the fields already read updated and the
						// rest unchanged.
						option0 = dis.readBoolean();
						option1 = dis.readBoolean();
						option2 = dis.readBoolean();
						
						option3 = dis.readBoolean();
						option4 = dis.readBoolean();
						option5 = dis.readBoolean();
						option6 = dis.readBoolean();
						option7 = dis.readBoolean();
						
						// 跳过保留项
						dis.readBoolean();
						
						option8 = dis.readBoolean();
						option9 = dis.readBoolean();
						
						// limit is read last, after the reserved flag, matching its position in
						// the write.
						limit = dis.readInt();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}finally{
					if(fis != null){
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		return;
	}

	public final void setOptionAt(boolean opt, int flag) {
		// Flags 0 to 4 map to option3 through option7; any other flag changes nothing.
		switch (flag) {
			case 0:
				option3 = opt;
				break;
			case 1:
				option4 = opt;
				break;
			case 2:
				option5 = opt;
				break;
			case 3:
				option6 = opt;
				break;
			case 4:
				option7 = opt;
				break;
		}

		return;
	}
	
	public final void setSoundOn(boolean soundOn) {
		this.soundOn = soundOn;
	}

	public final boolean isSoundOn() {
		return soundOn;
	}

	public final void setMusicOn(boolean musicOn) {
		this.musicOn = musicOn;
	}

	public final boolean isMusicOn() {
		return musicOn;
	}

	public final void setOption8(boolean option8) {
		this.option8 = option8;
	}

	public final boolean isOption0() {
		return option0;
	}

	public final void setOption9(boolean option9) {
		this.option9 = option9;
	}

	public final boolean isOption1() {
		return option1;
	}

	public final boolean isOption2() {
		return option2;
	}

	public final boolean isOption3() {
		return option3;
	}

	public final boolean isOption4() {
		return option4;
	}

	public final boolean isOption5() {
		return option5;
	}

	public final boolean isOption6() {
		return option6;
	}

	public final boolean isOption7() {
		return option7;
	}

	public final boolean isOption8() {
		return option8;
	}

	public final boolean isOption9() {
		return option9;
	}

	public final int getLimit() {
		return limit;
	}

}

/*
 * Drives the startup and update sequence as a polling state machine. Every 2 ms while
 * owner.startupPending holds, it reads the current screen's listener as a TaskInfo progress model
 * and acts on owner.stage. Some stages wait on DownloadManager or state flags and copy progress
 * into TaskInfo. Others start work and set the next stage directly, and finished stages are passed
 * to owner.onRemoved. A stage with no case, such as 1041, idles until something else changes the
 * stage.
 */
package com.game.login;

import com.game.core.ChannelSdk;
import com.game.core.PacketHandler;
import com.game.core.ResourceDownloader;
import com.game.core.Strings;
import com.game.base.GameEntity;
import com.game.base.TaskInfo;
import com.game.download.DownloadManager;
import com.game.download.StateFlags;
import com.cyvetra.engine.cache.ResourceCache;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.ui.UiLoader;
import com.cyvetra.util.Command;
import com.cyvetra.util.Utils;

/** 更新循环 */
final class UpdateLoop implements Runnable {
    /** 登录控制器 */
    final LoginController owner;

    /**
     * 构造函数
     * @param controller 登录控制器
     */
	UpdateLoop(LoginController controller) {
		this.owner = controller;
	}

	@Override
	public final void run() {
		while (owner.startupPending) {
			try {
				// The short sleep keeps the loop from spinning; an interrupt is printed and
				// polling continues.
				Thread.sleep(2L);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			// Fetched on every pass, so progress is written to whichever screen is current at that
			// moment.
			TaskInfo taskInfo = (TaskInfo) UiLoader.getCurrentScreen().getListener();

			switch (owner.stage) {
			case 1025: {
				int count = taskInfo.getInt("curprocess");

				// Nothing happens until curprocess is positive. Then a working network passes the
				// stage on. A lost network ends startup, shows "ntshut" and returns; this is the
				// only way out of the loop besides startupPending turning false.
				if (count > 0) {
					if (Strings.isNetworkOk()) {
						owner.onRemoved(owner.stage);
					} else {
						owner.finishStartup();
						// 显示网络中断场景
						ParkerGame.showGroup("ntshut", null);
						// 结束更新循环
						return;
					}
				}
				break;
			}

			case 1040: {
				int flag = ChannelSdk.getInstance().getApkUpdateType();
				// Flag 2 shows the cancel and down1 buttons, and flag 1 shows only down2. Either
				// way, stage 1041 parks the loop. Any value other than 0, 1 or 2 leaves the stage
				// at 1040, so it is checked again on the next pass.
				switch (flag){
					case 1:
					case 2:{
						GameEntity taskData = new GameEntity();
						taskData.setProperty("txea",ChannelSdk.getInstance().getApkUpdateTip());
						taskData.setProperty("cancel", flag == 2? true : false);
						taskData.setProperty("down1", flag == 2? true : false);
						taskData.setProperty("down2", flag == 1? true : false);
						ParkerGame.showGroup("apktip", taskData);
						owner.stage = 1041;
						break;
					}

					case 0:

						// If a local version.txt exists, the loader is rebuilt around it and stage
						// 1088 hands off on the next pass. Otherwise progress is reset, the
						// version file is requested, and stage 1075 waits for that download.
						if (Strings.checkFile("version.txt", ResourceDownloader.basePath)) {
							// 获取本地版本号
							if ((owner.versionLoader) != null) {
								owner.versionLoader = null;
							}
							owner.versionLoader = new ResourceDownloader();

							owner.versionLoader.add(ResourceCache.findResourceStream("version.txt").getSource());

							owner.stage = 1088;
						} else {
							taskInfo = (TaskInfo) UiLoader.getCurrentScreen().getListener();
							taskInfo.setProperty("curprocess", 0);
							taskInfo.setProperty(
									"proinfo",
									Strings.get("STR_MAIN_DOWNLOAD_VERSION_FILE"));
							owner.loadVersionFile();
							owner.stage = 1075;
						}
						break;

					default:
						break;
				}
				break;
			}

			case 1042:
				// Once the new package has fully downloaded, the download state is reset and the
				// game exits; until then only the percentage is shown.
				if (DownloadManager.getInstance().isAllFilesFinished()) {
					DownloadManager.getInstance().reset();
					//退出游戏
					ChannelSdk.getInstance().exitGame();
					UiLoader.handleCommand(new Command("!exit"));
				} else {
					taskInfo.setProperty("curprocess", DownloadManager.getInstance().getPercent());
				}
				break;

			case 1075:
				if (DownloadManager.getInstance().isAllFilesFinished()) {
					DownloadManager.getInstance().reset();
					owner.onRemoved(owner.stage);
				} else {
					taskInfo.setProperty("curprocess", DownloadManager.getInstance().getPercent());
				}
				break;

			case 1076: {
				// Needs versionLoader to have been set up, as stage 1040 does when version.txt is
				// present.
				owner.versionLoader.download(null, true);
				owner.onRemoved(owner.stage);
				break;
			}

			case 1077: {
				taskInfo = (TaskInfo) UiLoader.getCurrentScreen().getListener();
				int step = taskInfo.getInt("process");
				// Loading is spread across passes, one step per pass, with "process" advanced 5,
				// 10, 20, 40, 50 and then 100. At 100 the stage waits until state flags 1 and 2
				// are both set, then clears them and hands off. Any other "process" value leaves
				// the stage idle.
				if (step == 5) {
					taskInfo.setProperty("proinfo", Strings.get("STR_MAIN_LOAD_TEMPLATE"));
					taskInfo.setProperty("process", 10);
					// 初始化模板
					StateFlags.getInstance().loadTemplates();
				} else if (step == 10) {
					taskInfo.setProperty("proinfo", Strings.get("STR_MAIN_LOAD_EVER_CACHE"));
					taskInfo.setProperty("process", 20);
					// 初始化缓冲区
					StateFlags.getInstance().preloadResources();
				} else if (step == 20) {
					taskInfo.setProperty("proinfo",
							Strings.get("STR_MAIN_LOAD_ANIMATION"));
					taskInfo.setProperty("process", 40);
					// 载入动画
					owner.loadNickAnim();
				} else if (step == 40) {
					taskInfo.setProperty("proinfo", Strings.get("STR_MAIN_LOAD_CG"));
					taskInfo.setProperty("process", 50);
					// the intro's pack and animations load in the ResourceLoadTask that
					// startMainLoad started with this phase; calling it again would restart the phase
				} else if (step == 50) {
					taskInfo.setProperty("proinfo", Strings.get("STR_MAIN_LOAD_UI"));
					taskInfo.setProperty("process", 100);
					owner.loadPage(owner.pageNames[0], owner.pageNames[1]);
				} else if (step == 100) {
					if (StateFlags.getInstance().hasFlags(1) && StateFlags.getInstance().hasFlags(2)) {
						StateFlags.getInstance().clearFlags();
						owner.onRemoved(owner.stage);
					}
				}
				break;
			}

			case 1088:
				owner.onRemoved(owner.stage);
				break;

			case 1090: {
				if (DownloadManager.getInstance().isAllFilesFinished()) {
					DownloadManager.getInstance().reset();
					// The version loader is dropped only once every file has finished.
					owner.versionLoader = null;
					owner.onRemoved(owner.stage);
				} else {
					// 更新资源进度信息
					DownloadManager dm = DownloadManager.getInstance();
					taskInfo = (TaskInfo) UiLoader.getCurrentScreen().getListener();
					String s = dm.getCurrentFileName();
					String pro = taskInfo.getText("curdowninfo");

					// curdowninfo is rewritten only when a non-empty file name differs from the
					// one shown; jprotx is set on every pass, even when the name is empty.
					if (!Utils.isNullOrEmpty(s) && !s.equals(pro)) {
						taskInfo.setProperty("curdowninfo", s);
					}
					taskInfo.setProperty("dtcprocess", dm.getFinishedFiles());
					taskInfo.setProperty("jprotx", s);
					taskInfo.setProperty("dtfcprocess", dm.getPercent());
				}
				break;
			}

			case 1091: {
				if (DownloadManager.getInstance().isAllZipsFinished()) {
					owner.onRemoved(owner.stage);
				}
				break;
			}

			case 1104: {
				com.badlogic.gdx.files.FileHandle[] mapFiles = ResourceCache.resolveFile("mapversion/").list();

				taskInfo = (TaskInfo) UiLoader.getCurrentScreen()
						.getListener();

				String downType = (String) LoginController.config.get("downtype");

				// "a" checks every map version file. "b" and "c" check only the files named
				// "<name>.txt" for the names in cGroupBNames or cGroupCNames. Any other downtype
				// downloads nothing but still hands off.
				if ("a".equals(downType)) {
					taskInfo.setProperty("dtprocess", mapFiles.length);
					taskInfo.setProperty("totalprotx",
							Strings.get("STR_MAIN_CHECK_MAP_VERSION_FILE"));
					for (int index = 0; index < mapFiles.length; index++) {
						taskInfo.setProperty("dtcprocess", index);
						// 初始化版本下载器
						ResourceDownloader downloader = new ResourceDownloader();
						// 添加下载资源
						downloader.add(mapFiles[index]);
						// 开始下载版本
						downloader.download(null, true);
					}
				} else if ("b".equals(downType)) {
					taskInfo.setProperty("dtprocess", LoginController.cGroupBNames.length);
					taskInfo.setProperty("totalprotx",
							Strings.get("STR_MAIN_CHECK_MAP_VERSION_FILE"));
					for (int i = 0; i < LoginController.cGroupBNames.length; i++) {
						String id = LoginController.cGroupBNames[i].concat(".txt");
						// Takes the first matching file. With names {"m1","m2"} and only m2.txt
						// present, m2.txt is downloaded with dtcprocess 1 and m1 is skipped.
						for (int j = 0; j < mapFiles.length; j++) {
							if (id.equals(mapFiles[j].file().getName())) {
								taskInfo.setProperty("dtcprocess", i);
								// 初始化版本下载器
								ResourceDownloader downloader = new ResourceDownloader();
								// 添加下载资源
								downloader.add(mapFiles[j]);
								// 开始下载版本
								downloader.download(null, true);
								break;
							}
						}
					}
				} else if ("c".equals(downType)) {
					taskInfo.setProperty("dtprocess", LoginController.cGroupCNames.length);
					taskInfo.setProperty("totalprotx",
							Strings.get("STR_MAIN_CHECK_MAP_VERSION_FILE"));
					for (int i = 0; i < LoginController.cGroupCNames.length; i++) {
						String id = LoginController.cGroupCNames[i].concat(".txt");
						for (int j = 0; j < mapFiles.length; j++) {
							if (id.equals(mapFiles[j].file().getName())) {
								taskInfo.setProperty("dtcprocess", i);
								// 初始化版本下载器
								ResourceDownloader downloader = new ResourceDownloader();
								// 添加下载资源
								downloader.add(mapFiles[j]);
								// 开始下载版本
								downloader.download(null, true);
								break;
							}
						}
					}
				}

				owner.onRemoved(owner.stage);
				break;
			}

			case 1105: {
				if (DownloadManager.getInstance().isAllFilesFinished()) {
					DownloadManager.getInstance().reset();
					owner.onRemoved(owner.stage);
				} else {
					// 更新资源进度信息
					DownloadManager dm = DownloadManager.getInstance();
					taskInfo = (TaskInfo) UiLoader.getCurrentScreen()
							.getListener();
					String s = dm.getCurrentFileName();
					String pro = taskInfo.getText("curdowninfo");

					if (!Utils.isNullOrEmpty(s) && !s.equals(pro)) {
						taskInfo.setProperty("curdowninfo", s);
					}
					taskInfo.setProperty("dtcprocess", dm.getFinishedFiles());
					taskInfo.setProperty("jprotx", s);
					taskInfo.setProperty("dtfcprocess", dm.getPercent());
				}
				break;
			}

			case 1106: {
				if (DownloadManager.getInstance().isAllZipsFinished()) {
					owner.onRemoved(owner.stage);
				}
				break;
			}

			case 1536: {
				com.badlogic.gdx.files.FileHandle[] mapFiles = ResourceCache.resolveFile("mapversion/").list();
				taskInfo = (TaskInfo) UiLoader.getCurrentScreen()
						.getListener();
				taskInfo.setProperty("dtprocess", mapFiles.length);
				taskInfo.setProperty("totalprotx",
						Strings.get("STR_MAIN_CHECK_MAP_VERSION_FILE"));
				// Same as downtype "a", but without checking the configuration.
				for (int index = 0; index < mapFiles.length; index++) {
					taskInfo.setProperty("dtcprocess", index);
					// 初始化版本下载器
					ResourceDownloader downloader = new ResourceDownloader();
					// 添加下载资源
					downloader.add(mapFiles[index]);
					// 开始下载版本
					downloader.download(null, true);
				}
				owner.onRemoved(owner.stage);
				break;
			}

			case 1537: {
				// 下载新安装包
				ChannelSdk.getInstance().downloadApk();
				taskInfo = (TaskInfo) UiLoader.getCurrentScreen().getListener();
				taskInfo.setProperty("curprocess", 0);
				taskInfo.setProperty("proinfo", Strings.get("STR_MAIN_DOWNLOAD_NEW_PACKET"));
				owner.stage = 1042;
				break;
			}

			default:
				break;
			}
		}
	}
}

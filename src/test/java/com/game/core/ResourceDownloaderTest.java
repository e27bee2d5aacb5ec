/*
 * Serves version lists from a local web stub and checks two rules. The first is which listed files
 * the downloader fetches, given what installed.txt and the save folder already hold. The second is
 * how the server's APK version is ranked against the local one. Before each test, serve() points
 * GameUrls at the stub and the save folder at a temp folder, and resets the DownloadManager
 * singleton.
 */
package com.game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.files.FileHandle;
import com.cyvetra.engine.core.GameConfig;
import com.game.download.DownloadManager;
import com.game.util.VersionUtil;
import com.game.web.GameWebStub;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the start tests (com.game.download) don't reach: what counts as in place on a later start, and which APKs are required. */
@RunWith(RobolectricTestRunner.class)
public class ResourceDownloaderTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	GameWebStub web;
	File root, save;

	@Before
	public void serve() throws Exception {
		root = tmp.newFolder("web");
		web = new GameWebStub(0, root);
		// %2$s and %1$s are positional format arguments, so the URL puts the second argument
		// before the first.
		GameUrls.versionUrlFormat = web.getBase() + "%2$s/%1$s";
		save = tmp.newFolder("save");
		GameConfig.sdCardAvailable = true;
		GameConfig.saveDirectory = save.getPath();
		// Clears state that an earlier test left in the shared singleton.
		DownloadManager.getInstance().reset();
	}

	@After
	public void stop() { web.stop(); }

	static File write(File dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	@Test
	public void fetchesOnlyWhatIsOutdatedOrMissing() throws Exception {
		write(root, "res/version.txt", "# list\nshuangxiu.apk:9.0.0:900\nui.tdpk:2:2048\nold.txt:1:1\ngone.txt:1:1024\npack.zip:1:4096\n");
		write(root, "res/ui.tdpk", "new ui");
		write(root, "res/gone.txt", "back");
		write(root, "res/m.tdpk", "map");
		// Against the list: ui.tdpk is installed at 1 but offered at 2, old.txt matches and its
		// file exists, gone.txt matches but its file is absent, and pack.zip matches.
		write(save, "installed.txt", "ui.tdpk:1\nold.txt:1\ngone.txt:1\npack.zip:1\n");
		write(save, "ui.tdpk", "old ui");
		write(save, "old.txt", "in place");
		ResourceDownloader downloader = new ResourceDownloader();
		downloader.add(new FileHandle(write(save, "version.txt", "")));
		// m.tdpk has no installed record, so it is fetched.
		downloader.add(new FileHandle(write(save, "mapversion/000009.txt", "m.tdpk:1:512\n"))); // no web copy: the local list counts
		downloader.download(null, true);
		// 2048 + 1024 + 512 = 3584 KB, which is 3.5 MB, reported as 35.
		assertEquals(35, downloader.getTotalSize()); // ui.tdpk, gone.txt and m.tdpk: 3584 KB in tenths of a MB (the unpacked pack is in place)

		DownloadManager dm = DownloadManager.getInstance();
		dm.start();
		// Polls every 20 ms for up to 10 s, because start returns before the files are done.
		for (long end = System.currentTimeMillis() + 10000; !dm.isAllFilesFinished() && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		assertEquals(3, dm.getFinishedFiles());
		assertEquals("new ui", new String(Files.readAllBytes(new File(save, "ui.tdpk").toPath())));
		// Each fetched file's new version is recorded in installed.txt.
		assertTrue(new String(Files.readAllBytes(new File(save, "installed.txt").toPath())).contains("ui.tdpk:2"));
	}

	@Test
	public void apkUpdateTypeFollowsTheServersVersion() throws Exception {
		Version local = VersionUtil.getLocalVersion(Strings.getActivity());
		String[] offered = { (local.major + 1) + ".0.0", local.major + "." + (local.minor + 1) + ".0",
				local.major + "." + local.minor + "." + (local.patch + 1), local.toString() };
		// A major or minor step up gives type 1, a patch step gives 2, and the same version gives
		// 0.
		int[] expected = { 1, 1, 2, 0 };
		for (int i = 0; i < offered.length; i++) {
			write(root, "res/version.txt", "ui.tdpk:1:1\nshuangxiu.apk:" + offered[i] + ":900\n");
			VersionUtil.checkUpdate();
			assertEquals(offered[i], expected[i], ChannelSdk.getInstance().getApkUpdateType());
		}
		// With no version list on the server, the type falls back to 0.
		new File(root, "res/version.txt").delete();
		VersionUtil.checkUpdate();
		assertEquals(0, ChannelSdk.getInstance().getApkUpdateType());
	}
}

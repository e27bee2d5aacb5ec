package com.game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.files.FileHandle;
import com.cyvetra.engine.core.GameConfig;
import com.game.download.DownloadManager;
import com.game.util.VersionUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2 and 3: the APK check against the web service's version.txt, and the resource update with its packs. */
@RunWith(RobolectricTestRunner.class)
public class ResourceDownloaderTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	final Map<String, byte[]> served = new HashMap<>();
	HttpServer server;

	@Before
	public void serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] body = served.get(ex.getRequestURI().getPath());
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
			ex.close();
		});
		server.start();
		GameUrls.versionUrlFormat = "http://127.0.0.1:" + server.getAddress().getPort() + "/%2$s/%1$s";
		GameConfig.sdCardAvailable = true;
		GameConfig.saveDirectory = tmp.getRoot().getPath();
		DownloadManager.getInstance().reset();
	}

	@After
	public void stop() { server.stop(0); }

	File local(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	@Test
	public void fetchesWhatIsOutdatedOrMissingAndUnpacksPacks() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(zip)) {
			z.putNextEntry(new ZipEntry("mapversion/000001.txt"));
			z.write("000001/m.tdpk:1:5\n".getBytes());
		}
		served.put("/res/version.txt", ("# list\nshuangxiu.apk:9.0.0:900\nui.tdpk:2:100\npack.zip:1:2048\nold.txt:1:1\n").getBytes());
		served.put("/res/ui.tdpk", "new ui".getBytes());
		served.put("/res/pack.zip", zip.toByteArray());
		local("installed.txt", "ui.tdpk:1\nold.txt:1\n");
		local("old.txt", "in place");
		ResourceDownloader downloader = new ResourceDownloader();
		downloader.add(new FileHandle(local("version.txt", "ui.tdpk:1:100\n")));
		downloader.download(null, true);
		assertEquals(21, downloader.getTotalSize()); // ui.tdpk and pack.zip: 2148 KB in tenths of a MB

		DownloadManager dm = DownloadManager.getInstance();
		dm.start();
		assertEquals(2, dm.getTotalFiles());
		for (long end = System.currentTimeMillis() + 10000; !dm.isAllFilesFinished() && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		assertTrue(dm.isAllFilesFinished() && dm.isAllZipsFinished());
		assertEquals("new ui", new String(Files.readAllBytes(new File(tmp.getRoot(), "ui.tdpk").toPath())));
		assertTrue(new File(tmp.getRoot(), "mapversion/000001.txt").isFile());
		assertFalse(new File(tmp.getRoot(), "pack.zip").exists());
		assertTrue(new String(Files.readAllBytes(new File(tmp.getRoot(), "version.txt").toPath())).contains("pack.zip"));

		// everything is in place now; a list the web service doesn't have falls back to the local copy
		dm.reset();
		ResourceDownloader again = new ResourceDownloader();
		again.add(new FileHandle(new File(tmp.getRoot(), "version.txt")));
		again.add(new FileHandle(new File(tmp.getRoot(), "mapversion/000001.txt")));
		again.download(null, false);
		assertEquals(1, again.getTotalSize()); // only the map's 5 KB
		assertFalse(dm.hasFiles());
	}

	@Test
	public void apkUpdateTypeFollowsTheServersVersion() {
		Version local = VersionUtil.getLocalVersion(Strings.getActivity());
		String[] offered = { (local.major + 1) + ".0.0", local.major + "." + (local.minor + 1) + ".0",
				local.major + "." + local.minor + "." + (local.patch + 1), local.toString() };
		int[] expected = { 1, 1, 2, 0 };
		for (int i = 0; i < offered.length; i++) {
			served.put("/res/version.txt", ("ui.tdpk:1:1\nshuangxiu.apk:" + offered[i] + ":900\n").getBytes());
			VersionUtil.checkUpdate();
			assertEquals(offered[i], expected[i], ChannelSdk.getInstance().getApkUpdateType());
		}
		served.clear();
		VersionUtil.checkUpdate();
		assertEquals(0, ChannelSdk.getInstance().getApkUpdateType());
	}
}

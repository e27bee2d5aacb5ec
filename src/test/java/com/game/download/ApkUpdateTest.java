/*
 * Uses the WebStart helpers to serve a version list that offers a newer APK and to wait for the
 * apktip popup. It then runs dlapk() and turns the main looper until the activity starts an
 * intent. That intent must view the downloaded APK file with the package-archive MIME type.
 */
package com.game.download;

import static com.game.download.WebStart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Job 2: a newer APK offers apktip; dlapk downloads it and hands it to the installer. */
@RunWith(RobolectricTestRunner.class)
public class ApkUpdateTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() { stop(); }

	@Test
	public void dlapkDownloadsAndHandsTheApkToTheInstaller() throws Exception {
		write(tmp.getRoot(), "res/version.txt", "shuangxiu.apk:2.0.0:1\n");
		write(tmp.getRoot(), "res/shuangxiu.apk", "PK-apk");
		start(tmp.getRoot());
		await("apktip");
		click("dlapk()");
		Intent intent = null;
		// Waits up to 20 s; each turn idles the main looper so posted work runs, including the
		// start of the installer activity.
		for (long end = System.currentTimeMillis() + 20000; intent == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
			ShadowLooper.idleMainLooper();
			intent = shadowOf(activity).getNextStartedActivity();
		}
		assertNotNull(intent);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		File apk = new File(intent.getData().getPath());
		assertEquals("PK-apk", new String(Files.readAllBytes(apk.toPath())));
		// The file handed over must be the one under DownloadManager's local path; canonical forms
		// make differently written paths compare equal.
		assertEquals(new File(DownloadManager.localPath("shuangxiu.apk")).getCanonicalFile(), apk.getCanonicalFile());
	}
}

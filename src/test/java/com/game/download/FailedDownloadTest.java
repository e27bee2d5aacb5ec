package com.game.download;

import static com.game.download.WebStart.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.core.ParkerGame;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2-3: an optional APK update turned down goes on to the resources; a pack the server lacks ends on ntshut. */
@RunWith(RobolectricTestRunner.class)
public class FailedDownloadTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() { stop(); }

	@Test
	public void cancelledApkThenFailedPackShowsNtshut() throws Exception {
		write(tmp.getRoot(), "res/version.txt", "shuangxiu.apk:1.0.1:1\ngone.zip:1:1\n");
		start(tmp.getRoot());
		await("apktip");
		click("canceldl()");
		await("fcheck");
		click("submit()");
		await("ntshut");
		assertNull(ParkerGame.findScene("main"));
	}
}

package com.game.download;

import static com.game.download.WebStart.*;
import static org.junit.Assert.*;

import com.cyvetra.engine.widget.SelectionGroup;
import com.game.login.LoginController;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3 with the shipped stand-in data: first start, package b, resources and maps downloaded and unzipped, then main. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
	@After
	public void tearDown() { stop(); }

	@Test
	public void downloadsAndUnzipsIntoTheSaveFolder() throws Exception {
		start(new File("stubs/web"));
		SelectionGroup list = (SelectionGroup) await("fcheck").findByName("list");
		while (list.getSelected() == null)
			Thread.sleep(20);
		Thread.sleep(200); // the game thread's preselection, selct(a), has run
		click("selct(b)");
		click("submit()");
		await("main");
		File save = new File(DownloadManager.localPath(""));
		assertTrue(new File(save, "respack/readme.txt").isFile()); // the resource pack, unzipped
		assertTrue(new File(save, "000001/readme.txt").isFile()); // the maps of package b, unzipped
		assertFalse(new File(save, "respack.zip").exists());
		assertTrue(new File(save, "mapversion/000000.txt").isFile());
		assertEquals("b", LoginController.config.get("downtype"));
		assertEquals("false", LoginController.config.get("firstStart"));
	}
}

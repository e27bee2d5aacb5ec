package com.game.download;

import static org.junit.Assert.fail;

import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.ui.UiLoader;
import com.cyvetra.engine.widget.Widget;
import com.game.core.GameUrls;
import com.game.shuangxiu.GameMainActivity;
import com.game.web.GameWebStub;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** The program (GameMainActivity under Robolectric) started against the game web stand-in; one start per JVM (test class). */
final class WebStart {
	static GameWebStub web;
	static GameMainActivity activity;

	/** Serves root/res and starts the program. */
	static void start(File root) throws Exception {
		web = new GameWebStub(0, root);
		GameUrls.versionUrlFormat = web.getBase() + "%2$s/%1$s";
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		activity = Robolectric.buildActivity(GameMainActivity.class).setup().get();
		Thread.setDefaultUncaughtExceptionHandler(handler); // CrashHandler would exit the JVM
	}

	/** Writes a file under root. */
	static File write(File root, String name, String text) throws Exception {
		File f = new File(root, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	/** Lets the program run until the screen or popup shows. */
	static Widget await(String name) throws Exception {
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end;) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Widget w = ParkerGame.findScene(name);
			if (w != null)
				return w;
			Thread.sleep(20);
		}
		fail("no " + name + ", the screen is " + UiLoader.getCurrentScreen().name);
		return null;
	}

	/** A click on a widget whose action is this script, e.g. selct(b). */
	static void click(String action) {
		UiLoader.handleCommand(UiLoader.parseAction(action, UiLoader.getCurrentScreen()));
	}

	static void stop() {
		if (web != null)
			web.stop();
	}
}

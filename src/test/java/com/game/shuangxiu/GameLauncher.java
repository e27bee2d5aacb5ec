package com.game.shuangxiu;

import com.badlogic.gdx.Gdx;
import com.cyvetra.engine.ui.UiLoader;
import com.cyvetra.util.AppLog;
import com.game.web.GameWebStub;
import com.talsaren.stub.AccountServiceStub;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the game under Robolectric, the Android host: the web/file and TalsaRen account stand-ins on 127.0.0.1,
 * then GameMainActivity, then turns the main looper so ParkerGame renders frame after frame, until stopped.
 * Run: mvn -B test -Dtest=GameLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {
	/** Starts the stand-ins and points the client at them (game.web; the account service as HTTP proxy). */
	static void startStandIns() throws Exception {
		GameWebStub web = new GameWebStub(0, new File("stubs/web"));
		AccountServiceStub accounts = new AccountServiceStub(0);
		System.setProperty("game.web", web.getBase());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(accounts.getPort()));
		System.out.println("web stand-in " + web.getBase() + ", account stand-in 127.0.0.1:" + accounts.getPort());
	}

	/** Creates, starts and resumes the launcher activity; the game logs info, warnings and errors to stdout. */
	static GameMainActivity startGame() {
		ShadowLog.stream = System.out;
		AppLog.consoleLevels = 4 | 8 | 16;
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		GameMainActivity activity = Robolectric.buildActivity(GameMainActivity.class).setup().get();
		Thread.setDefaultUncaughtExceptionHandler(handler); // CrashHandler would end the JVM
		return activity;
	}

	/** Turns the main looper for about ms milliseconds of real time, 16 ms a frame. */
	static void turn(long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
			Thread.sleep(16);
		}
	}

	@Test
	public void run() throws Exception {
		startStandIns();
		startGame();
		while (true) {
			turn(10000);
			System.out.println("frame " + Gdx.graphics.getFrameId() + ", screen " + UiLoader.getCurrentScreen().name);
		}
	}
}

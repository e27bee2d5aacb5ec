package com.game.shuangxiu;

import com.badlogic.gdx.Gdx;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.widget.ScrollPane;
import com.cyvetra.engine.widget.TextItem;
import com.cyvetra.engine.widget.Widget;
import com.cyvetra.engine.ui.UiLoader;
import com.cyvetra.util.AppLog;
import com.game.server.GameServerStub;
import com.game.web.GameWebStub;
import com.talsaren.stub.AccountServiceStub;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the game under Robolectric, the Android host: the web/file, TalsaRen account and game server stand-ins on 127.0.0.1,
 * then GameMainActivity, then turns the main looper so ParkerGame renders frame after frame, until stopped.
 * Run: mvn -B test -Dtest=GameLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {
	/** The game server stand-in of this run. */
	public static GameServerStub server;

	/**
	 * Starts the stand-ins and points the client at them (game.web; the account service as HTTPS proxy, its certificate trusted; the web's
	 * server list at the game server, game.server).
	 */
	public static void startStandIns() throws Exception {
		GameWebStub web = new GameWebStub(0, new File("stubs/web"));
		AccountServiceStub accounts = new AccountServiceStub(0);
		server = new GameServerStub(0);
		System.setProperty("game.web", web.getBase());
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(accounts.getPort()));
		System.setProperty("javax.net.ssl.trustStore", AccountServiceStub.KEY_STORE.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", AccountServiceStub.PASSWORD);
		System.setProperty("game.server", "127.0.0.1:" + server.getPort());
		System.out.println("web stand-in " + web.getBase() + ", account stand-in 127.0.0.1:" + accounts.getPort()
				+ ", game server stand-in 127.0.0.1:" + server.getPort());
	}

	/** Creates, starts and resumes the launcher activity; the game logs info, warnings and errors to stdout. */
	public static GameMainActivity startGame() {
		ShadowLog.stream = System.out;
		AppLog.consoleLevels = 4 | 8 | 16;
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		GameMainActivity activity = Robolectric.buildActivity(GameMainActivity.class).setup().get();
		Thread.setDefaultUncaughtExceptionHandler(handler); // CrashHandler would end the JVM
		return activity;
	}

	/** A returning player: the downloads are done and the account acct/pwd is the one saved (AccountStore). */
	public static void returningPlayer(String acct, String pwd) throws Exception {
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		new File(files, ".xianchendao").mkdirs();
		Files.write(new File(files, ".xianchendao/config.txt").toPath(), "firstStart:false\ndownfinish:true\ndowntype:a\n".getBytes());
		DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(files, "USER_COUNT0")));
		out.writeInt(1);
		out.writeInt(0);
		out.close();
		out = new DataOutputStream(new FileOutputStream(new File(files, "USER_INFO")));
		out.writeUTF(acct);
		out.writeUTF(pwd);
		out.writeUTF("");
		out.close();
	}

	/** Turns the looper until the screen or popup named shows (at most 60 s). */
	public static Widget await(String name) throws Exception {
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; turn(50)) {
			Widget w = ParkerGame.findScene(name);
			if (w != null)
				return w;
		}
		Assert.fail("no " + name + ", the screen is " + UiLoader.getCurrentScreen().name);
		return null;
	}

	/**
	 * A finger on the widget named on the screen or popup named: touchDown and tap at its middle, handed to ParkerGame
	 * as the Android backend hands a touch. Like a player, it waits (at most 35 s: the busy mark Strings.setLoading
	 * stays up to 30 s when a reply came before it was shown) while something else, a toast say, lies over that place,
	 * and fails when the widget is still not what the finger touches there.
	 */
	public static void tap(String screen, String widget) throws Exception {
		tap(await(screen).findByName(widget), screen + "/" + widget);
	}

	/** A finger on the widget (a row of a list): while it lies outside the ScrollPane that holds it, the pane is dragged. */
	public static void tap(Widget w) throws Exception {
		tap(w, w.name != null ? w.name : w.parent.name + "'s row");
	}

	private static void tap(Widget w, String what) throws Exception {
		Widget touched = null;
		int x = 0, y = 0;
		for (long end = System.currentTimeMillis() + 35000; System.currentTimeMillis() < end; turn(50)) {
			drag(w);
			x = w.getAbsoluteX() + w.getWidth() / 2;
			y = w.getAbsoluteY() + w.getHeight() / 2;
			touched = touched(x, y);
			if (touched == w || touched != null && touched.isDescendantOf(w)) {
				ParkerGame.getInstance().touchDown(x, y, 0, 0);
				turn(50); // the finger lifts a moment later: the engine's task thread takes the touch first
				ParkerGame.getInstance().tap(x, y, 1, 0);
				turn(100);
				return;
			}
		}
		Assert.fail("a finger at " + x + "," + y + " on " + what + " (" + w.getWidth() + "x" + w.getHeight()
				+ ") touches " + (touched == null ? "nothing" : touched.name + (touched.parent == null ? "" : " under " + touched.parent.name)));
	}

	/** A finger that swipes the ScrollPane holding the widget up or down, about as far as the widget lies outside it. */
	private static void drag(Widget w) throws Exception {
		ScrollPane pane = UiLoader.findAncestorRoot(w);
		if (pane == null)
			return;
		int x = pane.getAbsoluteX() + pane.getWidth() / 2, middle = pane.getAbsoluteY() + pane.getHeight() / 2;
		int dy = middle - (w.getAbsoluteY() + w.getHeight() / 2);
		if (Math.abs(dy) < pane.getHeight() / 2)
			return;
		ParkerGame.getInstance().touchDown(x, middle, 0, 0);
		turn(50);
		ParkerGame.getInstance().fling(0, (float) (Math.signum(dy) * 3 * Math.sqrt(30 * Math.abs(dy))), 0);
		turn(600);
	}

	/** The widget that a finger at x,y touches: ParkerGame hands the touch to the window there, else to the screen. */
	private static Widget touched(int x, int y) {
		Widget over = ParkerGame.getInstance().getStage().findAt(x, y);
		Widget layer = over == null ? null : over.findAncestor(30);
		Widget root = (layer != null ? layer.getHost() : ParkerGame.getInstance().getStage().getFocus()).getRoot();
		for (Widget p = root.parent; p != null; p = p.parent) {
			x -= p.getPosX();
			y -= p.getPosY();
		}
		return root.hitTest(x, y);
	}

	/** Text typed into the field named on the screen or popup named. */
	public static void type(String screen, String field, String text) throws Exception {
		((TextItem) await(screen).findByName(field)).setText(text);
	}

	/** Turns the main looper for about ms milliseconds of real time, 16 ms a frame. */
	public static void turn(long ms) throws InterruptedException {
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

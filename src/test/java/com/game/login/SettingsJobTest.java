package com.game.login;

import static com.game.shuangxiu.GameLauncher.*;
import static org.junit.Assert.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.cyvetra.engine.widget.TextItem;
import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.Widget;
import com.cyvetra.engine.core.ParkerGame;
import com.game.storage.SettingsStore;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 42: the system menu's sound and music switches play and pause the music (the device's audio); the settings
 * window xitsz saves (xtbc), cancels (xtqx) back to what was saved, and the next start reads the saved settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
	@Test
	public void settingsAreSavedAndReadOnTheNextStart() throws Exception {
		LoginSteps.startToServerList();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		LoginSteps.createRole("setter01");
		AndroidApplication.DeviceMusic music = ((AndroidApplication.DeviceAudio) Gdx.audio).musics.get(0);
		assertEquals("music/login.ogg", music.path); // music.ddf's map_000000, made on the main screen
		assertFalse(music.isPlaying()); // music off at the first start

		tap("risk", "sysmenu");
		assertFalse(selected("syszm", "yybt"));
		assertFalse(selected("syszm", "yxbt"));
		tap("syszm", "yxbt"); // music on
		tap("syszm", "yybt"); // sound on: the music plays
		assertTrue(music.isPlaying());
		tap("syszm", "yybt"); // sound off: paused
		assertFalse(music.isPlaying());
		tap("syszm", "yybt");
		assertTrue(music.isPlaying());

		tap("syszm", "xssz");
		assertNull(ParkerGame.findScene("syszm"));
		assertTrue(selected("xitsz", "wjbt0"));
		assertTrue(selected("xitsz", "qtbt2"));
		assertFalse(selected("xitsz", "zdjbt"));
		assertTrue(selected("xitsz", "jjbt"));
		assertEquals("30", ((TextLabel) await("xitsz").findByName("rebt").findByName("text")).getText());
		tap("xitsz", "wjbt1");
		assertFalse(selected("xitsz", "wjbt0"));
		tap("xitsz", "qtbt2");
		tap("xitsz", "zdjbt");
		tap("xitsz", "xtbc");
		assertEquals("Saved", LoginSteps.lastToast());
		tap("xitsz", "jjbt"); // not saved
		tap("xitsz", "xtqx");
		assertNull(ParkerGame.findScene("xitsz"));
		tap("risk", "sysmenu");
		tap("syszm", "gnsz");
		assertTrue(selected("xitsz", "jjbt")); // the cancelled change is gone
		assertTrue(selected("xitsz", "wjbt1"));
		assertFalse(selected("xitsz", "qtbt2"));
		tap("xitsz", "cloxt");
		assertNull(ParkerGame.findScene("xitsz"));

		tap("risk", "sysmenu");
		tap("syszm", "aboutbt");
		await("about");

		// back to the login screen; the settings as a new start finds them (none in memory): read from the files
		tap("about", "close");
		tap("syszm", "qhzh");
		await("main");
		Field settings = SettingsStore.class.getDeclaredField("m_instance");
		settings.setAccessible(true);
		settings.set(null, null);
		LoginSteps.guestLogin();
		LoginSteps.tapRow(LoginSteps.firstRow("svch", "svlt"));
		tap("slrl", "login");
		LoginSteps.awaitInGame("setter01");
		tap("risk", "sysmenu");
		assertTrue(selected("syszm", "yybt"));
		assertTrue(selected("syszm", "yxbt"));
		tap("syszm", "xssz");
		assertTrue(selected("xitsz", "wjbt1"));
		assertFalse(selected("xitsz", "qtbt2"));
		assertTrue(selected("xitsz", "zdjbt"));
		assertTrue(selected("xitsz", "jjbt"));
		tap("xitsz", "xttj"); // the defaults, saved
		assertTrue(selected("xitsz", "wjbt0"));
		assertFalse(selected("xitsz", "wjbt1"));
		assertTrue(selected("xitsz", "qtbt2"));
		assertFalse(selected("xitsz", "zdjbt"));
		settings.set(null, null);
		assertTrue(SettingsStore.getInstance().isOption0());
		assertFalse(SettingsStore.getInstance().isOption8());
	}

	private static boolean selected(String screen, String name) throws Exception {
		return ((TextItem) await(screen).findByName(name)).isSelected();
	}
}

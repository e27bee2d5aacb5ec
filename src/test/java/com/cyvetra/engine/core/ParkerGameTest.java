/*
 * Builds a MainActivity subclass under Robolectric and lets the main looper run for 100 ms. It
 * then checks that ParkerGame does its GL work on the main looper thread, sizes the screen and
 * stage to the display metrics, loads the font named in initResources, and paints the stage's
 * widget once per frame. The static fields carry data into and out of the activity, because
 * Robolectric creates the activity itself.
 */
package com.cyvetra.engine.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;

import com.badlogic.gdx.Gdx;
import com.cyvetra.engine.widget.EditField;
import com.cyvetra.engine.widget.Widget;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** ParkerGame on the AndroidApplication stand-in: created, resized to the display and rendering frames. */
@RunWith(RobolectricTestRunner.class)
public class ParkerGameTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	static File font;
	/**
	 * Counts paintSelf calls; after the run it is compared with the frame id.
	 */
	static int painted;

	public static class Game extends MainActivity {
		@Override public void onEngineMessage(Message msg, EditField editNode) {}
		/**
		 * Points the atlas at the temp font file, so the font must be written before the activity
		 * is built.
		 */
		@Override public void initResources() { GameConfig.atlasFile = font.getPath(); }
		@Override public void initGame() {
			ParkerGame.getInstance().getStage().addChild(new Widget(0) {
				@Override public void paintSelf(ClippedBatch batch) { painted++; batch.fillRect(0, 0, 4, 4); super.paintSelf(batch); }
			});
		}
	}

	@Test
	public void createsResizesAndRendersOnTheMainLooper() throws Exception {
		font = tmp.newFile("font.fnt");
		// A minimal font descriptor with no pages and no glyphs; its lineHeight of 18 is the value
		// the atlas check reads back.
		Files.write(font.toPath(), ("info face=t size=16 bold=0 italic=0 charset=x unicode=1 stretchH=100 smooth=1 aa=1"
				+ " padding=0,0,0,0 spacing=1,1\ncommon lineHeight=18 base=14 scaleW=8 scaleH=8 pages=0 packed=0\nchars count=0\n").getBytes());
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// setup drives the activity through create, start and resume.
		Game activity = Robolectric.buildActivity(Game.class).setup().get();
		Thread.setDefaultUncaughtExceptionHandler(handler); // CrashHandler would exit the JVM
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

		ParkerGame game = ParkerGame.getInstance();
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		assertSame(Looper.getMainLooper().getThread(), game.getGlThread());
		assertEquals(dm.widthPixels, game.getScreenWidth());
		assertEquals(dm.widthPixels, game.getStage().getWidth());
		assertEquals(dm.heightPixels, game.getStage().getHeight());
		assertEquals(18f, ParkerGame.getAtlas().getLineHeight(), 0f);
		// At least five paints show that rendering repeated during the idle period rather than
		// running once.
		assertTrue("painted " + painted, painted >= 5);
		assertEquals(Gdx.graphics.getFrameId() + 1, painted); // MockGraphics counts frames from -1
	}
}

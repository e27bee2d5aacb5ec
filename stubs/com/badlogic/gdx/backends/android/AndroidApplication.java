// Stand-in for libgdx's Android backend (gdx-backend-android): the device's EGL surface, GL thread and GPU.
// The real backend cannot run under Robolectric (its EGL is native), so this Activity runs the same lifecycle
// (create, resize, a render loop, pause/resume/dispose) on the main looper over the real gdx 1.12.1 core,
// with a no-op GL20, the headless mocks for graphics/input, and internal files read from the app's assets.
// Its audio (DeviceAudio) is the device's speaker: each music and sound keeps whether it plays, as a player would.
package com.badlogic.gdx.backends.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.ApplicationLogger;
import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Files.FileType;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.LifecycleListener;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.headless.HeadlessFiles;
import com.badlogic.gdx.backends.headless.HeadlessPreferences;
import com.badlogic.gdx.backends.headless.mock.audio.MockAudio;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.backends.headless.mock.input.MockInput;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.Clipboard;
import com.badlogic.gdx.utils.GdxNativesLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

public class AndroidApplication extends Activity implements Application {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ApplicationListener listener;
	private MockGraphics graphics;
	private boolean firstResume = true, running;
	private int logLevel = LOG_INFO;

	private final Runnable frame = new Runnable() {
		public void run() {
			if (!running) return;
			graphics.updateTime();
			graphics.incrementFrameId();
			listener.render();
			handler.postDelayed(this, 16);
		}
	};

	public void initialize(ApplicationListener listener) {
		GdxNativesLoader.load();
		this.listener = listener;
		final DisplayMetrics dm = getResources().getDisplayMetrics();
		graphics = new MockGraphics() {
			public int getWidth() { return dm.widthPixels; }
			public int getHeight() { return dm.heightPixels; }
			public int getBackBufferWidth() { return dm.widthPixels; }
			public int getBackBufferHeight() { return dm.heightPixels; }
		};
		Gdx.gl = Gdx.gl20 = noopGL20();
		graphics.setGL20(Gdx.gl20);
		Gdx.app = this;
		Gdx.graphics = graphics;
		Gdx.input = new MockInput();
		Gdx.audio = new DeviceAudio();
		Gdx.files = new AssetFiles();
		listener.create();
		listener.resize(graphics.getWidth(), graphics.getHeight());
		running = true;
		handler.post(frame);
	}

	/** GL20 that does nothing: handles come from a counter, shaders compile and link. */
	static GL20 noopGL20() {
		final int[] next = {1};
		return (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class[] {GL20.class}, (proxy, m, args) -> {
			String n = m.getName();
			if (n.equals("glCreateShader") || n.equals("glCreateProgram") || (n.startsWith("glGen") && args == null))
				return next[0]++;
			if (n.equals("glGetShaderiv") || n.equals("glGetProgramiv"))
				((IntBuffer) args[2]).put(0, (Integer) args[1] == GL20.GL_COMPILE_STATUS || (Integer) args[1] == GL20.GL_LINK_STATUS ? 1 : 0);
			if (n.equals("glGetIntegerv")) ((IntBuffer) args[1]).put(0, (Integer) args[0] == GL20.GL_MAX_TEXTURE_SIZE ? 4096 : 0);
			if (n.equals("glCheckFramebufferStatus")) return GL20.GL_FRAMEBUFFER_COMPLETE;
			if (n.equals("glGetString")) return "OpenGL ES 2.0 noop";
			Class<?> r = m.getReturnType();
			return r == String.class ? "" : r == int.class ? 0 : r == boolean.class ? false : r == float.class ? 0f : null;
		});
	}

	/** Internal files read the app's assets (then, like desktop, the working directory or classpath); others are headless files. */
	final class AssetFiles implements Files {
		private final HeadlessFiles files = new HeadlessFiles();
		public FileHandle getFileHandle(String path, FileType type) { return type == FileType.Internal ? internal(path) : files.getFileHandle(path, type); }
		public FileHandle classpath(String path) { return files.classpath(path); }
		public FileHandle internal(String path) { return new AssetFile(new File(path)); }
		public FileHandle external(String path) { return files.external(path); }
		public FileHandle absolute(String path) { return files.absolute(path); }
		public FileHandle local(String path) { return files.local(path); }
		public String getExternalStoragePath() { return files.getExternalStoragePath(); }
		public boolean isExternalStorageAvailable() { return files.isExternalStorageAvailable(); }
		public String getLocalStoragePath() { return files.getLocalStoragePath(); }
		public boolean isLocalStorageAvailable() { return files.isLocalStorageAvailable(); }
	}

	final class AssetFile extends FileHandle {
		AssetFile(File file) { super(file, FileType.Internal); }
		public InputStream read() {
			try { return getAssets().open(path()); } catch (IOException e) { return super.read(); }
		}
		public boolean exists() {
			try { getAssets().open(path()).close(); return true; } catch (IOException e) { return super.exists(); }
		}
		public FileHandle child(String name) { return new AssetFile(new File(file, name)); }
		public FileHandle parent() { return new AssetFile(file.getParentFile() == null ? new File("") : file.getParentFile()); }
	}

	@Override protected void onPause() {
		super.onPause();
		running = false;
		handler.removeCallbacks(frame);
		if (listener != null) listener.pause();
	}

	@Override protected void onResume() { // like the real backend, the first resume follows create and is not forwarded
		super.onResume();
		if (listener == null || firstResume) { firstResume = false; return; }
		listener.resume();
		running = true;
		handler.post(frame);
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		running = false;
		handler.removeCallbacks(frame);
		if (listener != null) listener.dispose();
	}

	/**
	 * Runs the runnable on the main looper here; the real backend queues it and runs it on its GL
	 * thread before the next render.
	 */
	public void postRunnable(Runnable runnable) { handler.post(runnable); }
	/**
	 * Preferences here are a headless file in the app's files folder; the real backend keeps them
	 * in Android SharedPreferences.
	 */
	public Preferences getPreferences(String name) { return new HeadlessPreferences(new FileHandle(new File(getFilesDir(), name))); }
	public ApplicationListener getApplicationListener() { return listener; }
	public Graphics getGraphics() { return graphics; }
	public Audio getAudio() { return Gdx.audio; }
	public Input getInput() { return Gdx.input; }
	public Files getFiles() { return Gdx.files; }
	/**
	 * Null here; the real backend returns its Android Net implementation.
	 */
	public Net getNet() { return null; }
	/**
	 * Logs whatever the log level is; the real backend drops info messages when the level is below
	 * LOG_INFO, and debug and error messages likewise at their levels.
	 */
	public void log(String tag, String message) { Log.i(tag, message); }
	public void log(String tag, String message, Throwable t) { Log.i(tag, message, t); }
	public void error(String tag, String message) { Log.e(tag, message); }
	public void error(String tag, String message, Throwable t) { Log.e(tag, message, t); }
	public void debug(String tag, String message) { Log.d(tag, message); }
	public void debug(String tag, String message, Throwable t) { Log.d(tag, message, t); }
	public void setLogLevel(int level) { logLevel = level; }
	public int getLogLevel() { return logLevel; }
	/**
	 * The logger passed in is ignored, and getApplicationLogger gives null; the real backend
	 * stores it and sends all log output through it.
	 */
	public void setApplicationLogger(ApplicationLogger logger) { }
	public ApplicationLogger getApplicationLogger() { return null; }
	public ApplicationType getType() { return ApplicationType.Android; }
	public int getVersion() { return android.os.Build.VERSION.SDK_INT; }
	public long getJavaHeap() { return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory(); }
	/**
	 * Always 0 here; the real backend reports the native heap currently allocated.
	 */
	public long getNativeHeap() { return 0; }
	/**
	 * Null here; the real backend returns an Android clipboard.
	 */
	public Clipboard getClipboard() { return null; }
	public void exit() { finish(); }
	/**
	 * Lifecycle listeners are dropped here; the real backend keeps them and calls their pause,
	 * resume and dispose along with the application's.
	 */
	public void addLifecycleListener(LifecycleListener l) { }
	public void removeLifecycleListener(LifecycleListener l) { }

	/** The device's audio: the musics (by file) and sounds made, each keeping what a player does with it. */
	public static class DeviceAudio extends MockAudio {
		public final java.util.List<DeviceMusic> musics = new java.util.ArrayList<DeviceMusic>();
		public final java.util.List<DeviceSound> sounds = new java.util.ArrayList<DeviceSound>();

		public com.badlogic.gdx.audio.Music newMusic(FileHandle file) {
			DeviceMusic music = new DeviceMusic(file.path());
			musics.add(music);
			return music;
		}

		public com.badlogic.gdx.audio.Sound newSound(FileHandle file) {
			DeviceSound sound = new DeviceSound(file.path());
			sounds.add(sound);
			return sound;
		}
	}

	/** A music: playing from play() until pause() or stop(). */
	public static class DeviceMusic extends com.badlogic.gdx.backends.headless.mock.audio.MockMusic {
		public final String path;
		private boolean playing, looping;

		DeviceMusic(String path) { this.path = path; }
		public void play() { playing = true; }
		public void pause() { playing = false; }
		public void stop() { playing = false; }
		public boolean isPlaying() { return playing; }
		public void setLooping(boolean looping) { this.looping = looping; }
		public boolean isLooping() { return looping; }
	}

	/** A sound: counts how often it was played. */
	public static class DeviceSound extends com.badlogic.gdx.backends.headless.mock.audio.MockSound {
		public final String path;
		public int plays;

		DeviceSound(String path) { this.path = path; }
		public long play() { return ++plays; }
	}
}

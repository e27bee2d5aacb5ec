/*
 * Runs the game loop and input pipeline, and offers static helpers that load and show screens,
 * windows and popups. libGDX calls create, resize and render as an ApplicationListener. Gesture
 * callbacks only store the latest event of each kind through queueEvent. execute, scheduled on
 * TaskWorker as a Task, drains those slots and routes each one to the current scene and target
 * widget, applies any deferred resize, and flushes the stage when a redraw was requested.
 * queueEvent drops events until initialize has finished.
 */
package com.cyvetra.engine.core;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.math.Vector2;
import com.cyvetra.engine.cache.ResourceCache;
import com.cyvetra.engine.callback.Invoker;
import com.cyvetra.engine.font.BitmapFont;
import com.cyvetra.engine.task.Task;
import com.cyvetra.engine.task.TaskWorker;
import com.cyvetra.engine.ui.FocusController;
import com.cyvetra.engine.ui.UiLoader;
import com.cyvetra.engine.ui.ViewNode;
import com.cyvetra.engine.widget.Layer;
import com.cyvetra.engine.widget.Scene;
import com.cyvetra.engine.widget.Screen;
import com.cyvetra.engine.widget.ScreenManager;
import com.cyvetra.engine.widget.Widget;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

public final class ParkerGame implements ApplicationListener, com.badlogic.gdx.input.GestureDetector.GestureListener, Task
{
	private static ParkerGame instance;
	private String deviceModel;
	private String sdkVersion;
	private String releaseVersion;
	private ScreenManager stage;
	private int screenWidth;
	private int screenHeight;
	private int initialWidth;
	private int initialHeight;
	private boolean initialized = false;
	private boolean created = false;
	/**
	 * False until resetViewport first runs; while false, resize applies a size at once and execute
	 * does nothing after its resize check.
	 */
	private boolean surfaceReady = false;
	//是否需要重新reset尺寸
	private boolean resizePending = false;
	/**
	 * Set by requestRender or a deferred resize; execute then calls flushStage, which clears it.
	 */
	private boolean renderPending = false;
	private int pendingWidth = -1;
	private int pendingHeight = -1;
	/**
	 * Maps a layer name to the comma-split parts from the scene index; loadSceneIndex refills it
	 * and releaseScreen reads it.
	 */
	private static Hashtable sceneFiles = new Hashtable();
	private ClippedBatch renderer;
	/**
	 * Last touch position, used as the position for a fling and for the release render
	 * synthesizes.
	 */
	private int touchX = 0;
	private int touchY = 0;
	// one slot per event kind: type, x, y, two arguments, pending flag
	private float[][] pointerEvents = new float[5][6];
	/**
	 * Indices into pointerEvents: the first five pick the slot for event codes 20 to 24, and
	 * slotSixth is the pending-flag column.
	 */
	private final byte slotFirst = 0;
	private final byte slotSecond = 1;
	private final byte slotThird = 2;
	private final byte slotFourth = 3;
	private final byte slotFifth = 4;
	private final byte slotSixth = 5;
	
	/**
	 * Set by a pan and cleared by touch down or fling; render uses it to queue a release when the
	 * finger lifts without a fling.
	 */
	private boolean dragging = false;
	private boolean handled;
	private String densityBucket = "hdpi";
	private final MainActivity activity;
	
	public final boolean isXhdpi()
	{
		return densityBucket.equals("xhdpi");
	}

	public final String getDensityBucket()
	{
		return densityBucket;
	}
	/**
	 * Routing state carried between events of one touch: touch down chooses the scene and target,
	 * and tap or release clears them.
	 */
	private FocusController currentScene = null;
	private Widget hoveredActor = null;
	private Widget targetActor = null;
	private Widget topActor = null;
	private Thread glThread;
	private com.badlogic.gdx.input.GestureDetector inputListener;
	public static BitmapFont getAtlas()
	{
		return assetBundle;
	}
	
	public static ParkerGame getInstance()
	{
		return instance;
	}
	
	/** Ends the current touch: no further gesture (pan, fling, release) reaches the stage from it */
	public static void cancelTouch()
	{
		if(instance == null)
			return;
		if(instance.inputListener != null)
			instance.inputListener.cancel();
		instance.dragging = false;
	}
	
	public final MainActivity getActivity()
	{
		return activity;
	}

	public final ScreenManager getStage()
	{
		return stage;
	}
	
	public final Thread getGlThread()
	{
		return glThread;
	}
	
	public final String getDeviceModel()
	{
		return deviceModel;
	}
	public final int getScreenWidth()
	{
		return screenWidth;
	}
	
	public final int getScreenHeight()
	{
		return screenHeight;
	}
	
	public final int getInitialWidth()
	{
		return initialWidth;
	}
	
	public final int getInitialHeight()
	{
		return initialHeight;
	}

	public final void requestRender()
	{
		renderPending = true;
	}

	/**
	 * Font built in initialize from GameConfig.atlasFile, returned by getAtlas and disposed in
	 * dispose.
	 */
	private static BitmapFont assetBundle;
	ParkerGame(MainActivity activity)
	{
		this.activity = activity;
		instance = this;
	}
	
	/**
	 * Reads device info and screen size, picks the font sizes and density bucket, and sizes the
	 * stage. It then calls the activity's initResources, loads the atlas font, calls initGame, and
	 * starts TaskWorker with this game scheduled. For example, a 1200-pixel-wide screen gets fonts
	 * 22/24/26 and xhdpi, while a 1080-pixel one keeps 16/18/20 and hdpi.
	 */
	public final void initialize()
	{
		deviceModel = android.os.Build.MODEL;
		sdkVersion = android.os.Build.VERSION.SDK;
		releaseVersion = android.os.Build.VERSION.RELEASE;

		renderer = new ClippedBatch();
		screenWidth = com.badlogic.gdx.Gdx.graphics.getWidth();
		screenHeight = com.badlogic.gdx.Gdx.graphics.getHeight();
		initialWidth = screenWidth;
		initialHeight = screenHeight;
		
		if(screenWidth >= 1100)
		{
			GameConfig.defaultFontSize = GameConfig.fontSizeXLarge;
			GameConfig.mediumFontSize = GameConfig.fontSizeHuge;
			GameConfig.largeFontSize = GameConfig.fontSizeMax;
		}
		GameConfig.textFontSize = GameConfig.defaultFontSize;
		
		if(screenWidth >= 1100)
		{
			densityBucket = "xhdpi";
		}
		else
		{
			densityBucket = "hdpi";
		}
		int bundleWidth = com.badlogic.gdx.Gdx.graphics.getWidth();
		int bundleHeight = com.badlogic.gdx.Gdx.graphics.getHeight();
		stage = new ScreenManager();
		stage.setBounds(0, 0, bundleWidth, bundleHeight);
		this.activity.initResources();
		assetBundle = new BitmapFont(ResourceCache.internalFile(GameConfig.atlasFile));
		this.activity.initGame();
		TaskWorker.instance.start();
	    ExecutorHolder.cpuPool.execute(TaskWorker.instance);
	    TaskWorker.instance.schedule(this, -4096);
		initialized = true;
	}

	/**
	 * Records the GL thread on every call, but clears the task queue, sets up UiLoader and
	 * installs the gesture detector only on the first.
	 */
	public final void create()
	{
		AppLog.info(this, "create");
		glThread = Thread.currentThread();
		if(!created)
		{
			created = true;
			TaskWorker.instance.clear();
			UiLoader.initialize(this);
			com.badlogic.gdx.Input input = com.badlogic.gdx.Gdx.input;
			if(inputListener == null)
			{
				inputListener = new GameInputListener(this, GameConfig.baseSpacing, GameConfig.scaleSmall,
						GameConfig.scaleLarge, GameConfig.scaleStep, this);
			}
			input.setInputProcessor(inputListener);
		}
	}

	/**
	 * Before the first viewport reset the size is applied at once. After that it is deferred: the
	 * next execute runs resetViewport with the stored size and then, because renderPending is set,
	 * flushes the stage.
	 */
	public final void resize(int width, int height)
	{
		AppLog.info(this, "resize width=" + width + " height=" + height);
		if(surfaceReady)
		{
			resizePending = true;
			pendingWidth = width;
			pendingHeight = height;
			renderPending = true;
		}
		else
		{
			resetViewport(width, height);
		}
	}

	/**
	 * Writes the event into the slot for its code, overwriting any unhandled event of the same
	 * kind, and marks it pending. Codes outside 20 to 24, and any call before initialize, are
	 * ignored. For example, touchDown at (100, 200) writes [20, 100, 200, pointer, 0, 1] into slot
	 * 0.
	 */
	private void queueEvent(byte operate, int deviceX, int deviceY, float x, float y)
	{
		if(initialized)
		{
			int index = -1;
			if(operate == 20)
			{
				index = slotFirst;
				dragging = false;
			}						
			else if(operate == 21)		
			{
				index = slotSecond;
			}
			else if(operate == 22)
			{
				index = slotThird;
				dragging = true;
			}
			else if(operate == 23)
			{
				index = slotFourth;
				dragging = false;
			}
			else if(operate == 24)
			{
				index = slotFifth;
			}
			if(index != -1)
			{
				pointerEvents[index][0] = operate;
				pointerEvents[index][1] = deviceX;
				pointerEvents[index][2] = deviceY;
				pointerEvents[index][3] = x;
				pointerEvents[index][4] = y;
				pointerEvents[index][5] = 1;
			}
		}
	}
	
	/**
	 * render can call this before initialize, when stage is still null, so the bounds are applied
	 * only if the stage exists.
	 */
	private void resetViewport(int bundleWidth, int bundleHeight)
	{
		resizePending = false;
		pendingWidth = -1;
		pendingHeight = -1;
		if(stage != null)
			stage.setBounds(0, 0, bundleWidth, bundleHeight);
		surfaceReady = true;
	}
	
	/**
	 * A fling is queued as code 23, the same code as a release, at the last touch position, with
	 * the gesture's two values as arguments.
	 */
	public final boolean fling(float x, float y, int button)
	{
		queueEvent((byte) 23, touchX, touchY, x, y);
		return true;
	}
	
	/**
	 * Applies a deferred resize and returns early until the surface is ready. It then handles each
	 * pending slot in index order (down, tap, pan, release, long press), clearing each flag even
	 * if handling threw. Finally it flushes the stage if a redraw is pending; it returns false on
	 * every path.
	 */
	public final boolean execute(int delta)
	{
		if(resizePending)
		{
			resetViewport(pendingWidth, pendingHeight);
		}
		if(!surfaceReady)
			return false;
		
		for(int i=0; i<pointerEvents.length; i++)
		{
			if(pointerEvents[i][slotSixth] != 1)
				continue;
			try
			{
				handled = false;
				// Touch down hit-tests the stage and looks for an ancestor of type 30 of the hit
				// widget; that ancestor's host becomes the current scene. Without such an
				// ancestor, the stage's focus scene gets the event instead.
				if(pointerEvents[i][0] == 20)
				{
					hoveredActor = stage.findAt((int)pointerEvents[i][1], (int)pointerEvents[i][2]);
					targetActor = null;
					if(hoveredActor != null)
					{
						targetActor = hoveredActor.findAncestor(30);
					}
					if(targetActor != null)
					{
						currentScene = targetActor.getHost();
						currentScene.setHover(hoveredActor);
						currentScene.dispatchInput((byte)pointerEvents[i][0], (int)pointerEvents[i][1], (int)pointerEvents[i][2], pointerEvents[i][3], pointerEvents[i][4]);
						targetActor.dispatchEvent((byte)pointerEvents[i][0], (int)pointerEvents[i][1], (int)pointerEvents[i][2], pointerEvents[i][3], pointerEvents[i][4]);
					}
					else
					{
						currentScene = stage.getFocus();
						if(currentScene != null)
						{
							currentScene.setHover(hoveredActor);
							currentScene.dispatchInput((byte)pointerEvents[i][0], (int)pointerEvents[i][1], (int)pointerEvents[i][2], pointerEvents[i][3], pointerEvents[i][4]);
						}
					}
				}
				else if(pointerEvents[i][0] == 23 || pointerEvents[i][0] == 21)
				{
					// Tap or release ends the touch: the scene gets the first chance, then the
					// target widget, and the focus taken at touch down is popped. All routing
					// state is then cleared, but events that arrive with no current scene are
					// dropped.
					if(currentScene != null)
					{
						if(targetActor != null)
						{
							handled = currentScene.dispatchInput((byte)pointerEvents[i][0], (int)pointerEvents[i][1], (int)pointerEvents[i][2], pointerEvents[i][3], pointerEvents[i][4]);
							if(!handled)
							{
								handled = targetActor.dispatchEvent((byte)pointerEvents[i][0], (int)pointerEvents[i][1], (int)pointerEvents[i][2], pointerEvents[i][3], pointerEvents[i][4]);
							}
							stage.getScreen().popFocus(currentScene);
						}
						else
						{
							if(stage.getScreen() != null)
								stage.getScreen().removeViewFocus();
						}
						// Without a target, the scene alone handles the event; if it declines and
						// the stage has a drag target, the stage refreshes its value.
						if(targetActor == null)
						{
							if(!currentScene.dispatchInput((byte)pointerEvents[i][0], (int)pointerEvents[i][1], (int)pointerEvents[i][2], pointerEvents[i][3], pointerEvents[i][4]))
							{
								if(stage.getDragTarget() != null)
								{
									stage.refreshValue(true);
								}
							}
						}
						currentScene.setFocus(null);
						currentScene.setHover(null);
						currentScene = null;
						targetActor = null;
						hoveredActor = null;
					}
				}
				else
				{
					//优先focus
					topActor = stage.getDragTarget();
					// For pan and long press, a drag target of type 30 replaces the target.
					// Otherwise the target from touch down is kept, and only when there is none is
					// one found by hit-testing the point.
					if(topActor != null && topActor.type == 30)
					{
						targetActor = topActor;
					}
					if(targetActor == null)
					{
						Widget found = stage.findAt((int)pointerEvents[i][1], (int)pointerEvents[i][2]);
						if(found != null)
						{
							targetActor = found.findAncestor(30);
						}
					}
					if(currentScene != null)
					{
						if(targetActor != null)
						{
							handled = currentScene.dispatchInput((byte)pointerEvents[i][0], (int)pointerEvents[i][1], (int)pointerEvents[i][2], pointerEvents[i][3], pointerEvents[i][4]);
							if(!handled)
							{
								handled = targetActor.dispatchEvent((byte)pointerEvents[i][0], (int)pointerEvents[i][1], (int)pointerEvents[i][2], pointerEvents[i][3], pointerEvents[i][4]);
							}
							if(pointerEvents[i][0] == 24) // no tap follows a long press (GestureDetector): the window gives back the focus its touch took
								stage.getScreen().popFocus(currentScene);
						}
						else
						{
							currentScene.dispatchInput((byte)pointerEvents[i][0], (int)pointerEvents[i][1], (int)pointerEvents[i][2], pointerEvents[i][3], pointerEvents[i][4]);
						}
					}
				}
			}
			catch(Exception ex)
			{
				AppLog.logException("ParkerGame run pointer", ex);
			}
			catch(Error er)
			{
				AppLog.logException(this, "Engine Error", er);
			}
			// Cleared after both catch blocks, so a slot that threw is not handled again on the
			// next run.
			pointerEvents[i][slotSixth] = 0;
		}
		if(renderPending)
		{
			flushStage();
		}
		return false;
	}

	/**
	 * Gesture callbacks convert the position to int pixels, remember it where relevant and queue
	 * the event; returning true tells the detector the gesture was consumed.
	 */
	public final boolean touchDown(float fx, float fy, int pointer, int button)
	{
		int x = (int) fx, y = (int) fy;
		touchX = x;
		touchY = y;
		queueEvent((byte) 20, x, y, pointer, 0);
		return true;
	}

	public final boolean pan(float fx, float fy, float pointer, float button)
	{
		int x = (int) fx, y = (int) fy;
		touchX = x;
		touchY = y;
		queueEvent((byte) 22, x, y, pointer, button);
		return true;
	}

	public final void onRemoved(int keycode) {
	}

	/**
	 * Leaves touchX/touchY unchanged, so a later synthesized release uses the last down, tap or
	 * pan position.
	 */
	public final boolean longPress(float fx, float fy)
	{
		int x = (int) fx, y = (int) fy;
		queueEvent((byte) 24, x, y, 0, 0);
		return true;
	}

	public final boolean tap(float fx, float fy, int pointer, int button)
	{
		int x = (int) fx, y = (int) fy;
		touchX = x;
		touchY = y;
		queueEvent((byte) 21, x, y, pointer, 0);
		return true;
	}

	public final boolean panStop(float x, float y, int pointer, int button)
	{
		return false;
	}

	public final boolean zoom(float initialDistance, float distance)
	{
		return false;
	}

	public final boolean pinch(Vector2 initialPointer1, Vector2 initialPointer2, Vector2 pointer1, Vector2 pointer2)
	{
		return false;
	}

	public final void pinchStop() {
	}

	/**
	 * While TaskWorker is paused, the frame is skipped after a 200 ms sleep. Otherwise it sets the
	 * viewport if needed and waits for initialize. It turns a lifted finger during a drag into a
	 * release event, then clears and paints the stage, adding an fps readout when showFps is set.
	 */
	public final void render() {
		if(TaskWorker.instance != null && TaskWorker.instance.isPaused())
		{
			try{Thread.sleep(200);} catch(Exception ex){ex.printStackTrace();}
			return;
		}
		if(!surfaceReady)
		{
			resetViewport(initialWidth, initialHeight);
		}
		if(!initialized)
			return;
		//用户放手
		if(!com.badlogic.gdx.Gdx.input.isTouched() && dragging)
		{
			// panStop queues nothing, so a drag that ends without a fling gets its release here,
			// at the last pan position.
			dragging = false;
			queueEvent((byte) 23, touchX, touchY, 0, 0);
		}
		// GL_COLOR_BUFFER_BIT
		com.badlogic.gdx.Gdx.gl.glClear(16384);
		// GL_BLEND
		com.badlogic.gdx.Gdx.gl.glEnable(3042);
		renderer.begin();
		renderer.resetOffset();
		renderer.resetClip();
		try
		{
			// Painting errors are logged rather than thrown, so renderer.end still runs.
			stage.paint(renderer);
		}
		catch(Exception ex)
		{
			AppLog.logException(this, ex);
		}
		if(GameConfig.showFps)
		{
			renderer.drawText(assetBundle, "fps:" + com.badlogic.gdx.Gdx.graphics.getFramesPerSecond(),
					0, screenHeight - assetBundle.getLineHeight(),
					GameConfig.textFontSize, com.badlogic.gdx.graphics.Color.RED);
		}
		renderer.end();
	}
	
	public final void pause()
	{
		AppLog.info(this, "pause");
		TaskWorker.instance.pause();
	}
	
	public final void resume()
	{
		AppLog.info(this, "resume");
		TaskWorker.instance.resume();
	}
	
	/**
	 * Stops the task worker and executors before releasing UI commands, the atlas font and unused
	 * cached resources.
	 */
	public final void dispose()
	{
		AppLog.info(this, "dispose");
		TaskWorker.instance.stop();
		ExecutorHolder.shutdownAll();
		UiLoader.resetCommands();
		if(assetBundle != null)
			assetBundle.dispose();
		ResourceCache.instance.releaseUnused();
	}
	
	public final void flushStage()
	{
		renderPending = false;
		stage.reset();
	}

	public static Screen loadScene(String fileName, ViewNode proto)
	{
		return loadSceneWithSuffix(fileName, proto);
	}

	/**
	 * Loads "<name>.scrn" through UiLoader, names the screen with the bare name and enables
	 * interaction; for example, "home" loads "home.scrn" named "home".
	 */
	private static Screen loadSceneWithSuffix(String sceneName, ViewNode proto)
	{
		AppLog.info("open screen " + sceneName);
		Screen screen = UiLoader.loadScreen(sceneName + ".scrn", proto);
		screen.name = sceneName;
		screen.enableInteraction();
		return screen;
	}
	
	public static Widget findScene(String name)
	{
		return UiLoader.getGameControl(name);
	}

	public static void releaseScene(Screen screen)
	{
		if (screen != null)
		{
			UiLoader.showScreen(screen);
		}
	}
	
	/**
	 * Chooses by runtime type; a null actor reaches releaseScene and is ignored, while a widget
	 * that is none of the three types throws ClassCastException in the cast.
	 */
	public static void releaseActor(Widget actor)
	{
		if(actor instanceof Layer)
		{
			releaseScreen((Layer)actor);
		}
		else if(actor instanceof Scene)
		{
			releaseGroup((Scene)actor);
		}
		else
			releaseScene((Screen)actor);
	}

	/**
	 * If a control with the layer's name already exists, it is detached. Otherwise the parts
	 * listed for that name in the scene index are removed from the current screen. In both cases
	 * the layer is then shown through UiLoader.showWindow.
	 */
	public static void releaseScreen(Layer layer)
	{
		if (layer != null)
		{
			Widget actor = UiLoader.getGameControl(layer.name);
			if(actor != null)
			{
				actor.removeFromParent();
			}
			else
			{
				if(!Utils.isNullOrEmpty(layer.name))
				{
					ResourceRow res = (ResourceRow)(sceneFiles.get(layer.name));
					if(res != null)
						UiLoader.getCurrentScreen().removeItems(res.parts, true);
				}
			}
			UiLoader.showWindow(layer);
		}
	}
	
	/**
	 * Load then show; showScreen and showGroup follow the same pattern for windows and popups.
	 */
	public static Screen loadAndRegister(String fileName, ViewNode proto)
	{
		Screen sceneInstance = loadSceneWithSuffix(fileName, proto);
		releaseScene(sceneInstance);
		return sceneInstance;
	}

	/**
	 * Rebuilds sceneFiles from a decoded index: a short row count, then that many UTF strings of
	 * the form key:value. Rows that don't split into exactly two fields on ':', or that have an
	 * empty key, are skipped, and a repeated key replaces the earlier row. A read error stops
	 * parsing but keeps the rows already read. For example, "shop:btnA,btnB" maps "shop" to [btnA,
	 * btnB].
	 */
	public static void loadSceneIndex(String fileName)
	{
		ByteArrayInputStream stream = null;
		DataInputStream bin = null;
		sceneFiles.clear();
		try
		{
			byte[] data = ResourceCache.readDecodedBytes(fileName);
			stream = new ByteArrayInputStream(data);
			bin = new DataInputStream(stream);
			short rows = bin.readShort();
			for (int rowIndex = 0; rowIndex < rows; rowIndex++)
			{
				String tempStr = bin.readUTF();
				String[] rowData = tempStr.split(":");
				if (rowData.length == 2 && rowData[0].length() != 0)
				{
					String key = rowData[0];
					String value = rowData[1];
					if (!Utils.isNullOrEmpty(key))
					{
						ResourceRow resRow = new ResourceRow(value);
						//替换
						sceneFiles.put(key, resRow);
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				if (bin != null)
					bin.close();
				if (stream != null)
					stream.close();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	public static Layer loadScreen(String fileName, ViewNode proto)
	{
		AppLog.info("open window " + fileName);
		Layer cell = UiLoader.loadWindow(fileName + ".scrn", proto);
		cell.name = fileName;
		return cell;
	}

	public static Layer showScreen(String fileName, ViewNode proto)
	{
		Layer window = loadScreen(fileName, proto);
		releaseScreen(window);
		return window;
	}

	public static Scene loadGroup(String fileName, ViewNode proto)
	{
		AppLog.info("open popup " + fileName);
		Scene pane = UiLoader.loadPopupBox(fileName + ".scrn", proto);
		pane.name = fileName;
		return pane;
	}
	
	public static Scene showGroup(String fileName, ViewNode proto)
	{
		Scene pane = loadGroup(fileName, proto);
		ParkerGame.releaseGroup(pane);
		return pane;
	}

	public static void releaseGroup(Scene pane)
	{
		if(pane != null)
		{
			UiLoader.showPopupBox(pane);
		}
	}
	
	/**
	 * Registers an Invoker with UiLoader's command handler; any other object, including null, is
	 * ignored.
	 */
	public static void disposeIfNeeded(Object target)
	{
		if (target instanceof Invoker)
		{
			UiLoader.getCommandHandler().addHandler((Invoker) target);
		}
	}
}

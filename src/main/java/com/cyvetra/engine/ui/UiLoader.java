/*
 * Builds widget trees from binary UI files in the cache directory and routes text commands.
 * loadControls fills static tables with image infos and control templates, and the lookup methods
 * read from them. loadScreen, loadPopupBox and loadWindow each skip a header, read a counted list
 * of controls, take the first control of the wanted type as root, and attach the later controls to
 * it, linking SlotLink controls to a target through the handler. initialize must run once before
 * getGame and everything that reaches the stage, and reset clears the stage and the tables.
 * parseAction turns expression text into a Command, and handleCommand dispatches it.
 */
package com.cyvetra.engine.ui;

import com.cyvetra.engine.core.GameConfig;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.cache.ResourceCache;
import com.cyvetra.engine.widget.Screen;
import com.cyvetra.engine.widget.ScrollPane;
import com.cyvetra.engine.widget.StyledBox;
import com.cyvetra.engine.widget.Widget;
import com.cyvetra.engine.widget.WidgetTable;
import com.cyvetra.engine.widget.Layer;
import com.cyvetra.engine.widget.TiledImage;
import com.cyvetra.engine.widget.ScreenManager;
import com.cyvetra.engine.widget.SlotLink;
import com.cyvetra.engine.widget.Page;
import com.cyvetra.engine.widget.Scene;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Command;
import com.cyvetra.util.Utils;
import com.cyvetra.text.Tokenizer;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class UiLoader {
	/**
	 * Set as the suffix of every TiledImage read by readInfos and marked for disposal by reset, so
	 * it must hold the right value before loadControls runs.
	 */
	public static String resourcePath;

	/** Control templates keyed by id. */
	protected static Hashtable controlsById = new Hashtable();

	/**
	 * TiledImage entries keyed by their widgetId, filled by readInfos and read by getControlInfo.
	 */
	protected static Hashtable infoById = new Hashtable();

	/**
	 * Only templates whose name is non-null are entered here.
	 */
	protected static Hashtable controlsByName = new Hashtable();

	/**
	 * handleCommand tries this dispatcher first, and resetCommands empties it.
	 */
	private final static MessageDispatcher commandHandler = new MessageDispatcher();

	public static boolean enabled = true;

	private static ParkerGame game;

	public static MessageDispatcher getCommandHandler() {
		return commandHandler;
	}

	/**
	 * The game is stored before game.initialize() runs, so getGame already works during that call.
	 * A second call throws, even when it passes the same instance.
	 */
	public static void initialize(ParkerGame game) {
		if (UiLoader.game == null) {
			UiLoader.game = game;
			game.initialize();
		} else
			throw new IllegalArgumentException("ParkerGame could be defined only once");
	}

	public static void showScreen(Screen screen) {
		Screen currentScreen = getCurrentScreen();
		if (currentScreen != null) {
			// Focus is cleared on the outgoing screen's top focus holder before the new screen is
			// shown.
			currentScreen.topFocus().clearFocus();
		}
		Page.updateDisplay();
		screen.show();
	}

	public static void showWindow(Layer win) {
		// Layout is computed against the stage before the stage is notified, so the window is
		// announced with its sizes already set.
		win.computeLayout(getGame().getStage());
		win.layout();
		getGame().getStage().notifyScreen(win);
	}

	public static void showTimedPopupBox(Scene popup) {
		// Unlike showPopupBox, no layout is computed here before the stage is notified.
		popup.setTrackId(30000);
		getGame().getStage().notifyScreen(popup);
	}

	public static void showPopupBox(Scene popup) {
		popup.computeLayout(getGame().getStage());
		popup.relayout();
		getGame().getStage().notifyScreen(popup);
	}

	private static void readControls(DataInputStream stream) {
		try {
			// The count is a signed short, so a negative value means the loop does not run.
			int total = stream.readShort();
			for (int i = 0; i < total; i++) {
				int controlId = stream.readUnsignedByte();
				Widget control = createControl(controlId);
				control.readTree(stream);
				// Templates are keyed by the widgetId read from the tree, not by the type tag. A
				// later template with the same id replaces the earlier one.
				controlsById.put(new Integer(control.widgetId), control);
				if (null != control.name)
					controlsByName.put(control.name, control);
			}
		} catch (Exception e) {
			// A failure stops the loop, but controls already stored stay in the tables. A null
			// from createControl fails at readTree and ends up here.
			AppLog.logException(UiLoader.class, "加载控件异常 ", e);
		}
	}

	/**
	 * The layout is a short name count, then UTF image names, then a short info count, with each
	 * info tree followed by a short index into the names.
	 */
	private static void readInfos(DataInputStream stream) throws IOException {
		int imageTotal = stream.readShort();
		String[] images = new String[imageTotal];
		for (int i = 0; i < images.length; i++) {
			images[i] = stream.readUTF();
		}
		int total = stream.readShort();
		for (int i = 0; i < total; i++) {
			TiledImage info = new TiledImage();
			info.readTree(stream);
			// An index outside the names array throws. loadControls logs that exception, and
			// readControls is then skipped.
			info.setImageName(images[stream.readShort()]);
			info.setImageSuffix(resourcePath);
			infoById.put(new Integer(info.widgetId), info);
		}
	}

	public static void loadControls(String fileName) {
		String file = Utils.joinPath(GameConfig.cacheDirectory, fileName);
		DataInputStream stream = new DataInputStream(ResourceCache.findResourceStream(file).getStream());
		try {
			// header
			stream.readInt();
			stream.readByte();
			stream.readByte();
			// The infos must be read before the controls because the stream is read in order.
			readInfos(stream);
			readControls(stream);
		} catch (Exception e) {
			AppLog.logException(UiLoader.class, "加载控件异常", e);
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}

	public static TiledImage getControlInfo(int id) {
		return (TiledImage) infoById.get(new Integer(id));
	}

	public static ScreenManager getGameState() {
		return getGame().getStage();
	}

	public static Scene loadPopupBox(String popupName, ViewNode handler) {
		String file = Utils.joinPath(GameConfig.cacheDirectory, popupName);
		DataInputStream stream = new DataInputStream(ResourceCache.findResourceStream(file).getStream());
		try {
			return readPopupBox(stream, handler);
		} catch (Exception e) {
			AppLog.logException(UiLoader.class, "loadPopupBox " + file, e);
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
		return null;
	}

	// On a read error the part built so far is returned.
	private static Scene readPopupBox(DataInputStream stream, ViewNode handler) {
		Scene popup = null;
		try {
			// header
			stream.readInt();
			stream.readInt();
			stream.readByte();
			stream.readByte();
			popup = null;
			// The count is an unsigned byte, so a file holds at most 255 controls.
			int total = stream.readUnsignedByte();
			for (int i = 0; i < total; i++) {
				int controlId = stream.readUnsignedByte();
				Widget control = createControl(controlId);
				control.readState(stream);
				// The root is the first Scene in the stream, and controls read before it are
				// dropped.
				if (null == popup) {
					if (control instanceof Scene) {
						popup = (Scene) control;
					}
				}
				if (null != popup) {
					if (control instanceof SlotLink) {
						// The SlotLink's group is looked up as an id inside the popup. The first
						// of Layer, Screen or Scene that the target matches decides how the link
						// is attached.
						Widget target = popup.findById(((SlotLink) control).group);
						if (null != target) {
							if (target instanceof Layer) {
								((Layer) target).attachLink((SlotLink) control, handler);
							} else if (target instanceof Screen) {
								((Screen) target).showPopup((SlotLink) control, handler);
							} else if (target instanceof Scene) {
								((Scene) target).attachTo((SlotLink) control, handler);
							}
						}
					} else
						popup.addChild2(control);
				}
			}
			if (null != handler)
				handler.addChild(popup, true);
			return popup;
		} catch (Exception e) {
			AppLog.logException(UiLoader.class, "loadPopupBox", e);
		}
		// Reached only after a caught exception, returning whatever root was set before the
		// failure.
		return popup;
	}

	public static Screen loadScreen(String screenName, ViewNode handler) {
		String file = Utils.joinPath(GameConfig.cacheDirectory, screenName);
		final DataInputStream stream = new DataInputStream(ResourceCache.findResourceStream(file).getStream());

		try {
			// The stream is closed in the finally block whatever readScreen returns.
			return readScreen(stream, handler);
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}

	// On a read error the part built so far is returned.
	private static Screen readScreen(DataInputStream stream, ViewNode handler) {
		Screen screen = null;
		try {
			// header
			stream.readInt();
			stream.readInt();
			stream.readByte();
			stream.readByte();
			screen = null;
			int total = stream.readUnsignedByte();
			for (int i = 0; i < total; i++) {
				int controlId = stream.readUnsignedByte();
				Widget control = createControl(controlId);
				control.readState(stream);
				if (null == screen) {
					if (control instanceof Screen) {
						screen = (Screen) control;
					}
				}
				if (null != screen) {
					if (control instanceof SlotLink) {
						// Targets are resolved with execute on the screen, whereas popups use
						// findById.
						Widget target = screen.execute(((SlotLink) control).group);
						if (null != target) {
							if (target instanceof Layer) {
								((Layer) target).attachLink((SlotLink) control, handler);
							} else if (target instanceof Screen) {
								((Screen) target).showPopup((SlotLink) control, handler);
							} else if (target instanceof Scene) {
								((Scene) target).attachTo((SlotLink) control, handler);
							}
						}
					}
					// Each control from the root onward is registered by id, including the root
					// itself and every SlotLink.
					screen.registerById(control);
				}
			}
			if (null != handler) {
				handler.addChild(screen, true);
			}
			return screen;
		} catch (Exception e) {
			AppLog.logException(UiLoader.class, "loadScreen", e);
		}
		return screen;
	}

	public static Layer loadWindow(String fileName, ViewNode handler) {
		String file = Utils.joinPath(GameConfig.cacheDirectory, fileName);
		DataInputStream stream = new DataInputStream(ResourceCache.findResourceStream(file).getStream());
		Layer window = null;
		try {
			window = readWindow(stream, handler);
		} catch (Exception e) {
			AppLog.logException(UiLoader.class, "loadWindow " + file, e);
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
		return window;
	}

	// On a read error the part built so far is returned.
	private static Layer readWindow(DataInputStream stream, ViewNode handler) {
		Layer window = null;
		try {
			// header
			stream.readInt();
			stream.readInt();
			stream.readByte();
			stream.readByte();
			window = null;
			int total = stream.readUnsignedByte();
			for (int i = 0; i < total; i++) {
				int controlId = stream.readUnsignedByte();
				Widget control = createControl(controlId);
				control.readState(stream);
				if (null == window) {
					if (control instanceof Layer) {
						window = (Layer) control;
					}
				}
				if (null != window) {
					if (control instanceof SlotLink) {
						Widget target = window.execute(((SlotLink) control).group);
						if (null != target) {
							if (target instanceof Layer) {
								((Layer) target).attachLink((SlotLink) control, handler);
							} else if (target instanceof Screen) {
								((Screen) target).showPopup((SlotLink) control, handler);
							} else if (target instanceof Scene) {
								((Scene) target).attachTo((SlotLink) control, handler);
							}
						}
						// SlotLinks are also added as children of the window, so both branches end
						// the same way.
						window.applyChildren(control);
					} else
						window.applyChildren(control);
				}
			}
			if (null != handler)
				handler.addChild(window, true);
			return window;
		} catch (Exception e) {
			AppLog.logException(UiLoader.class, "loadWindow", e);
		}
		return window;
	}

	/**
	 * Tags 13, 14 and 33 build a StyledBox that keeps its tag. Any other tag creates an instance
	 * of the class in WidgetTable.widgetClasses by its no-arg constructor. An unknown or
	 * out-of-range tag is logged and gives null, which the readers then dereference, so their own
	 * catch handles it.
	 */
	public static Widget createControl(int tag) {
		try {
			Widget widget;
			switch(tag) {
				case 13:
				case 14:
				case 33:
					widget = new StyledBox(tag);
					break;
				default:
					widget = (Widget) WidgetTable.widgetClasses[tag].newInstance();
			}
			return widget;
		} catch (Exception ex) {
			AppLog.logException(UiLoader.class, "无法识别的tag" + tag, ex);
		}
		return null;
	}

	/**
	 * Built-in names are checked only when the dispatcher reports the command unhandled. The
	 * method returns true for a handled command or a built-in, even "!exit" with no game, and
	 * false for null or unknown names.
	 */
	public static boolean handleCommand(Command message) {
		if (null == message)
			return false;
		if (!commandHandler.dispatch(message.getName(), message.getArgs())) {
			if ("!exit".equals(message.getName())) {
				if (null != game) {
					game.getActivity().exit();
				}
			} else {
				if ("!back".equals(message.getName())) {
					if (null != game) {
						final ScreenManager state = game.getStage();
						// "!back" makes the stage's top screen the current screen.
						state.setScreen(state.topScreen());
					}
				} else {
					return false;
				}
			}
		}
		return true;
	}

	public static Widget getControlById(int controlId) {
		return (Widget) controlsById.get(new Integer(controlId));
	}

	public static Widget getControlByName(String name) {
		return (Widget) controlsByName.get(name);
	}

	/**
	 * Searches the live stage by name, not the template tables.
	 */
	public static Widget getGameControl(String controlName) {
		return getGame().getStage().findByName(controlName);
	}

	/**
	 * Parses an expression like {@code command(arg, this.prop, #name.prop)} into a message.
	 * Arguments that resolve to no widget property are passed as their literal text.
	 */
	public static Command parseAction(String actionExpr, Widget source) {
		// Worked example: for move(5, this.x), the argument 5 matches no widget and stays the
		// literal text "5", while this.x starts at source and becomes source's property x.
		Command message = null;
		if (actionExpr.length() != 0) {
			final Tokenizer tokenizer = new Tokenizer(actionExpr, "(,)");
			String command = tokenizer.nextToken().trim();
			if (command != null) {
				message = new Command(command);
				// The args array is sized from the tokens left after the command name.
				Object[] args = new Object[tokenizer.countTokens()];
				int c = 0;
				while (tokenizer.hasMoreTokens()) {
					String token = tokenizer.nextToken().trim();
					Tokenizer argTokenizer = new Tokenizer(token, ".");
					Widget content = null;
					boolean isStatic = true;
					Object property = null;
					while (argTokenizer.hasMoreTokens()) {
						String field = argTokenizer.nextToken();
						if (content == null) {
							if ("this".equals(field)) {
								content = source;
								isStatic = false;
								property = null;
								continue;
							}
						}
						// A "#name" token is looked up on the stage when no widget is current, or
						// else inside the current widget. A missing name clears isStatic, so the
						// argument becomes null rather than its text.
						if (null != field && field.startsWith("#")) {
							Widget child;
							if (content == null) {
								if (null == game) {
									child = null;
								} else
									child = game.getStage().findByName(field.substring(1));
							} else {
								child = content.findByName(field.substring(1));
							}
							if (null != child) {
								content = child;
								isStatic = false;
								property = null;
								continue;
							} else {
								isStatic = false;
							}
						}
						if (content == null) {
							property = null;
							break;
						}
						// Property names are lowercased before lookup.
						Object p = content.getProperty(field.toLowerCase());
						if (p instanceof Widget) {
							content = (Widget) p;
							property = null;
							continue;
						} else if (p instanceof Command) {
							// When a property holds a Command, that Command is returned at once
							// and the message parsed so far is dropped.
							return (Command) p;
						} else {
							property = p;
							// Clearing content means a further field after a plain value ends the
							// chain. For example, in this.x.y with x a plain value, the y step
							// breaks and the argument becomes null.
							content = null;
						}
					}
					// When the chain ends on a widget, the widget itself is passed as the
					// argument.
					if (property == null) {
						if (isStatic) {
							property = token;
						} else if (content != null) {
							property = content;
						}
					}
					args[c++] = property;
				}
				message.setArgs(args);
			}
		}
		return message;
	}

	public static void resetCommands() {
		commandHandler.flushHandlers();
	}

	/**
	 * Only ancestors are checked, never the control itself, and the nearest ScrollPane is
	 * returned, or null at the top of the tree.
	 */
	public static ScrollPane findAncestorRoot(Widget control) {
		while (true) {
			final Widget parent = control.parent;
			if (null != parent) {
				if (parent instanceof ScrollPane) {
					return (ScrollPane) parent;
				} else {
					control = parent;
				}
			} else
				return null;
		}
	}

	public static ParkerGame getGame() {
		if (null == game)
			throw new IllegalArgumentException("ParkerGame not initialized");
		return game;
	}

	public static Screen getCurrentScreen() {
		return getGame().getStage().getScreen();
	}

	public static Scene getCurrentPopupBox() {
		// Throws through getGame if initialize has not run.
		return getCurrentScreen().findFirstDialog();
	}

	/**
	 * Command handlers survive this call; resetCommands clears them separately.
	 */
	public static void reset() {
		getGame().getStage().removeAll();
		infoById.clear();
		controlsById.clear();
		controlsByName.clear();
		ResourceCache.instance.markForDispose(resourcePath);
	}
}

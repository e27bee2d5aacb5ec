package com.game.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.badlogic.gdx.Gdx;
import com.cyvetra.engine.cache.ResourceCache;
import com.cyvetra.engine.core.GameConfig;
import com.cyvetra.engine.core.MainActivity;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.font.BitmapFont;
import com.cyvetra.engine.font.TextBounds;
import com.cyvetra.engine.widget.FlowContainer;
import com.cyvetra.engine.widget.Layer;
import com.cyvetra.engine.widget.Option;
import com.cyvetra.engine.widget.Scene;
import com.cyvetra.engine.widget.SelectionGroup;
import com.cyvetra.engine.widget.TabFolder;
import com.cyvetra.engine.widget.TabItem;
import com.cyvetra.engine.widget.TextItem;
import com.cyvetra.engine.widget.TextLabel;
import com.cyvetra.engine.widget.Widget;
import com.cyvetra.util.Alignment;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Utils;
import com.game.util.ShakeDetector;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The game's text table and the small UI helpers the managers share.
 * <p>
 * Texts: {@link #get(String)} looks a STR_ key up in {@code strings.txt} of the app's assets
 * (one {@code KEY=text} a line, UTF-8, {@code #} starts a comment); an unknown key comes back as itself.
 * UI: a busy mark, toasts, the "alert" dialog, the "szsr" number pad and tab panels, all on the
 * engine's own widgets; without a running {@link ParkerGame} they do nothing.
 */
public final class Strings
{
	/** The text file, read from the assets like the engine's other bundled files. */
	static final String TEXT_FILE = "strings.txt";
	/** Dialog scene with a "title" label, a "mess" text and a "meli" list of buttons. */
	private static final String DIALOG_SCENE = "alert";
	/** Number pad scene with a "number" label; its keys send numbt, clear, okbt and clsz. */
	private static final String NUMBER_SCENE = "szsr";
	private static final int TOAST_MILLIS = 2000;
	/** The busy mark takes itself down after this long if no reply clears it. */
	private static final int LOADING_MILLIS = 30000;
	private static final Alignment CENTER = Alignment.fromValue(3);

	private static Hashtable texts;
	private static Scene loadingMark;
	private static Scene toast;
	private static ShakeDetector shakeDetector;

	private Strings()
	{
	}

	/** The text for a STR_ key; the key itself when the table has no such line. */
	public static String get(String key)
	{
		if (key == null)
			return "";
		String text = (String) table().get(key);
		return text != null ? text : key;
	}

	private static synchronized Hashtable table()
	{
		if (texts != null)
			return texts;
		InputStream in = null;
		try
		{
			if (Gdx.files != null)
				in = ResourceCache.internalFile(TEXT_FILE).read();
			else if (MainActivity.getInstance() != null)
				in = MainActivity.getInstance().getAssets().open(TEXT_FILE);
			else
				return new Hashtable(); // nothing to read the assets with yet: try again on the next call
			texts = parse(in);
		}
		catch (Exception ex)
		{
			AppLog.logException(Strings.class, "read " + TEXT_FILE, ex);
			texts = new Hashtable();
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
			}
			catch (Exception ex)
			{
			}
		}
		return texts;
	}

	private static Hashtable parse(InputStream in) throws java.io.IOException
	{
		Hashtable table = new Hashtable();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		String line;
		while ((line = reader.readLine()) != null)
		{
			if (line.length() > 0 && line.charAt(0) == '\uFEFF')
				line = line.substring(1);
			int split = line.indexOf('=');
			if (line.startsWith("#") || split <= 0)
				continue;
			table.put(line.substring(0, split).trim(), line.substring(split + 1));
		}
		return table;
	}

	private static boolean uiReady()
	{
		ParkerGame game = ParkerGame.getInstance();
		return game != null && game.getStage() != null;
	}

	/** Shows or takes down the busy mark that covers the screen while a request is under way. */
	public static synchronized void setLoading(boolean loading)
	{
		if (loadingMark != null)
		{
			loadingMark.removeFromParent();
			loadingMark = null;
		}
		if (loading && uiReady())
		{
			loadingMark = textScene("loading", get("STR_LOADING"));
			loadingMark.setTrackId(LOADING_MILLIS);
			ParkerGame.releaseGroup(loadingMark);
		}
	}

	public static void showToast(String text)
	{
		showToast(text, TOAST_MILLIS);
	}

	/** Shows a line of text over the game for millis ms (the default time when millis is not positive). */
	public static synchronized void showToast(String text, int millis)
	{
		if (toast != null)
		{
			toast.removeFromParent();
			toast = null;
		}
		if (Utils.isNullOrEmpty(text) || !uiReady())
			return;
		toast = textScene("toast", text);
		toast.setTrackId(millis > 0 ? millis : TOAST_MILLIS);
		ParkerGame.releaseGroup(toast);
	}

	private static Scene textScene(String name, String text)
	{
		Scene scene = new Scene();
		scene.name = name;
		TextLabel label = new TextLabel();
		label.execute(GameConfig.largeFontSize);
		label.setText(text);
		label.horizontalMode = 0;
		label.verticalMode = 0;
		label.anchor = CENTER;
		BitmapFont font = ParkerGame.getAtlas();
		if (font != null)
		{
			TextBounds bounds = font.computeBounds(text, GameConfig.largeFontSize);
			label.right = (short) Math.ceil(bounds.width);
			label.bottom = (short) Math.ceil(bounds.height);
		}
		scene.addChild(label);
		return scene;
	}

	/**
	 * Opens the dialog: a title, a message and one button per label, each running the action of the same index.
	 * Callers bind their data to the returned scene; without a running game it is a bare scene that is not shown.
	 */
	public static Scene showDialog(String title, String message, String[] labels, String[] actions)
	{
		Scene dialog = null;
		if (uiReady())
		{
			try
			{
				dialog = ParkerGame.loadGroup(DIALOG_SCENE, null);
			}
			catch (RuntimeException ex)
			{
				AppLog.logException(Strings.class, "load " + DIALOG_SCENE, ex);
			}
		}
		if (dialog == null)
		{
			dialog = new Scene();
			dialog.name = DIALOG_SCENE;
			return dialog;
		}
		setText(dialog.findByName("title"), title);
		setText(dialog.findByName("mess"), message);
		Widget list = dialog.findByName("meli");
		if (list instanceof FlowContainer)
		{
			FlowContainer buttons = (FlowContainer) list;
			buttons.clearChildren();
			for (int i = 0; labels != null && i < labels.length; i++)
			{
				Widget cell = buttons.addEmptyChild();
				if (cell instanceof TextItem)
				{
					((TextItem) cell).setText(labels[i]);
					((TextItem) cell).setActivateScript(actions != null && i < actions.length && actions[i] != null ? actions[i] : "");
				}
			}
		}
		ParkerGame.releaseGroup(dialog);
		return dialog;
	}

	private static void setText(Widget widget, String text)
	{
		if (widget instanceof TextLabel)
			((TextLabel) widget).setText(text);
		else if (widget instanceof TextItem)
			((TextItem) widget).setText(text);
	}

	/** Opens the number pad showing value; the caller's invoke handles its keys. */
	public static void showNumberInput(int value)
	{
		if (!uiReady())
			return;
		Widget open = ParkerGame.findScene(NUMBER_SCENE);
		if (open != null)
			open.removeFromParent();
		Scene pad = ParkerGame.showGroup(NUMBER_SCENE, null);
		if (pad != null)
			setText(pad.findByName("number"), String.valueOf(value));
	}

	/**
	 * Opens a tabbed panel on its first page: folderName is the panel's TabFolder, pageNames its TabItems
	 * in order (blank names are skipped) and listName the list of tab buttons.
	 */
	public static void setupTabs(Layer panel, String folderName, String[] pageNames, String listName)
	{
		if (panel == null)
			return;
		Widget folder = Utils.isNullOrEmpty(folderName) ? null : panel.findByName(folderName);
		if (folder instanceof TabFolder)
		{
			TabItem first = null;
			for (int i = 0; pageNames != null && i < pageNames.length && first == null; i++)
			{
				Widget page = Utils.isNullOrEmpty(pageNames[i]) ? null : panel.findByName(pageNames[i]);
				if (page instanceof TabItem)
					first = (TabItem) page;
			}
			if (first != null)
				((TabFolder) folder).selectTab(first);
		}
		Widget list = Utils.isNullOrEmpty(listName) ? null : panel.findByName(listName);
		if (list instanceof SelectionGroup)
		{
			for (Widget child = list.getFirstChild(); child != null; child = child.next)
			{
				if (child instanceof Option)
				{
					((SelectionGroup) list).select((Option) child, false);
					break;
				}
			}
		}
	}

	/** The running activity; its delegate handler carries messages to onEngineMessage. */
	public static MainActivity getActivity()
	{
		return MainActivity.getInstance();
	}

	public static synchronized ShakeDetector getShakeDetector()
	{
		if (shakeDetector == null)
			shakeDetector = new ShakeDetector(getActivity());
		return shakeDetector;
	}

	/** The folder downloads are saved in, as com.game.download.DownloadManager picks it. */
	private static String downloadFolder()
	{
		return GameConfig.sdCardAvailable ? GameConfig.saveDirectory : GameConfig.logDirectory;
	}

	/** True when the download folder has less than kb KB free (false when that can't be told). */
	public static boolean hasFreeSpace(long kb)
	{
		String folder = downloadFolder();
		File dir = folder == null ? null : new File(folder);
		while (dir != null && !dir.exists())
			dir = dir.getParentFile();
		return dir != null && dir.getUsableSpace() / 1024L < kb;
	}

	/** True when the device has a connected network (assumed when there is no activity to ask). */
	public static boolean isNetworkOk()
	{
		MainActivity activity = getActivity();
		if (activity == null)
			return true;
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null)
			return true;
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * True when fileName is a non-empty file in dir; a blank or relative dir is taken in the download folder.
	 */
	public static boolean checkFile(String fileName, String dir)
	{
		String base = downloadFolder();
		File folder;
		if (Utils.isNullOrEmpty(dir))
			folder = base == null ? null : new File(base);
		else if (new File(dir).isAbsolute() || base == null)
			folder = new File(dir);
		else
			folder = new File(base, dir);
		File file = folder == null ? new File(fileName) : new File(folder, fileName);
		return file.isFile() && file.length() > 0;
	}
}

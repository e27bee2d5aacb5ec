/*
 * Root widget for one screen. readState builds its children from a stream and sets aside the
 * soft-key menu items and a command bar. Overlays go into an ItemContainer whose parent is this
 * screen. A focus stack falls back to rootFocus when it is empty. Two renderable lists are painted
 * over everything, and ScreenCallback retires their finished entries. show sizes the screen from
 * the game state, lays it out, and only then installs it.
 */
package com.cyvetra.engine.widget;

import com.cyvetra.engine.callback.Renderable;
import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.task.Task;
import com.cyvetra.engine.task.TaskWorker;
import com.cyvetra.engine.ui.FocusController;
import com.cyvetra.engine.ui.UiLoader;
import com.cyvetra.engine.ui.ViewNode;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Stack;

public class Screen extends Widget {
	public boolean layoutEnabled;
	
	/** Whether this screen is interactive */
	protected boolean interactive;

	/** The first soft-key menu item read with this screen */
	MenuItem leftMenu;
	/** The second soft-key menu item read with this screen */
	private MenuItem rightMenu;
	/** A menu bar to be displayed */
	private Page commandBar;
	/** The default first menu item, created on demand */
	MenuItem leftMenuDefault;
	/** The default second menu item, created on demand */
	private MenuItem rightMenuDefault;
	
	/**
	 * Holds -1 until readState stores the first byte of the stream here.
	 */
	private int stateCode;
	
	/**
	 * Each widget is stored under its widgetId and again under its name when it has one, so it can
	 * appear twice among the values.
	 */
	private final Hashtable componentsById;
	
	/** Scheduled task that retires finished renderables from both lists */
	protected Task taskListener;
	
	/** Renderables painted over this screen */
	protected final LinkedList tasks;
	
	/**
	 * addTask only ever appends here. It is painted after tasks, and ScreenCallback retires
	 * entries from both lists in the same pass.
	 */
	protected final LinkedList deferredTasks;
	/** A group of all items on this screen managed by this container */
	protected final ItemContainer container;
	/** Stack of focus controllers; the top one is current */
	private final Stack focusStack;
	/** A pointer back to the primary focus controller for this screen */
	private final FocusController rootFocus;
	
	private Screen(byte preLoad) {
		this();
	}

	public Screen() {
		layoutEnabled = true;
		interactive = true;
		stateCode = -1;
		componentsById = new Hashtable();
		taskListener = new ScreenCallback(this);
		container = new ItemContainer(this);
		tasks = new LinkedList();
		deferredTasks = new LinkedList();
		focusStack = new Stack();
		// The screen itself is the root of the fallback controller that topFocus returns when the
		// stack is empty.
		rootFocus = new ScreenFocus(this, this);
	}
	
	public final void addToContainer(Widget child) {
		container.addChild(child);
	}
	
	/**
	 * Registering a second widget with the same id or name replaces the earlier entry under that
	 * key.
	 */
	public final void registerById(Widget child) { 
		componentsById.put(child.widgetId, child); 
		if (child.name != null) componentsById.put(child.name, child); 
	}
	
	public final void refreshValue(boolean enabled) { layoutEnabled = enabled; }
	
	protected final void onDestroy() { 
		// layoutEnabled is switched through refreshValue, so that call decides whether destruction
		// reaches the listener.
		if (layoutEnabled) super.notifyListener();
	}
	
	public final boolean isInteractive() { return interactive; }
	
	public final void show() {
		// Bounds are copied from the game state before relayout runs, so layout uses the current
		// size. The screen is handed over only after that.
		computeLayout(UiLoader.getGameState());
		relayout();
		UiLoader.getGameState().setScreen(this);
	}
	
	/**
	 * Scans every stored value linearly and returns the first whose widgetId equals code, in
	 * Hashtable order. It returns null when none matches.
	 */
	public final Widget execute(int code) { 
		Enumeration components = componentsById.elements();
		while (components.hasMoreElements()) {
			Widget component = (Widget)components.nextElement();
			if (component.widgetId == code) return component;
		}
		return null;
	}
	
	public final void enableInteraction() { interactive = true; }
	
	public final void removeFromParent() {
		// The listener is taken off the worker before both lists are disposed, so no scheduled
		// pass sees entries that were already updated and cleared.
		TaskWorker.instance.removeTask(taskListener);
		disposeTasks(tasks);
		disposeTasks(deferredTasks);
		super.removeFromParent();
	}
	
	public final void addTask(Renderable task) {
		LinkedList taskList = deferredTasks;
		// A null task is ignored. The listener is scheduled with no delay only if it is not
		// already queued, so one pass serves every task added meanwhile.
		if (task != null) {
			taskList.addLast(task);
			if (taskList.size() > 0 && !TaskWorker.instance.hasTask(taskListener)) {
				TaskWorker.instance.schedule(taskListener, 0);
			}
		}
	}
	
	private static void disposeTasks(LinkedList tasks) {
        for (int i = 0; i < tasks.size(); i++) {
        	Renderable m = (Renderable)tasks.get(i);
            // Every non-null entry is updated, finished or not, and then the whole list is
            // emptied.
            if(m != null) m.update();
        }
        tasks.clear();
	}
	
	private static void renderAll(ClippedBatch g2d, LinkedList tasks) {
		for (int i = 0; i < tasks.size(); i++) {
			Renderable m = (Renderable)tasks.get(i);
			if (m != null) m.render(g2d);
		}
	}

	public final void showPopup(SlotLink link, ViewNode parent) {
		// The link is attached to this screen first. With a null parent it stays attached but is
		// added nowhere.
		link.attachSlot(this);
		if (parent != null) parent.addChild(link, true);
	}
	
	public final void setBounds(int x, int y, int width, int height) {
		// The container always sits at 0,0 and covers the full size, in coordinates local to the
		// screen.
		container.setBounds(0, 0, width, height);
		super.setBounds(x, y, width, height);
	}
	
	public final void setMenusVisible(boolean visible) {
		// ItemContainer calls this with false when its first item arrives and with true when its
		// last item leaves.
		if (leftMenu != null) leftMenu.setVisible(visible);
		if (rightMenu != null) rightMenu.setVisible(visible);
		if(commandBar != null) commandBar.setVisible(visible);
	}
	
	public final Widget findByName(String key) {
		// The screen's own tree is searched first, and the overlay container only if nothing was
		// found there.
		Widget found = super.findByName(key);
		return found == null ? container.findByName(key) : found;
	}
	
	public final void computeLayout(Widget probable) { setBounds(probable.posX, probable.posY, probable.width, probable.height); }
	
	public final void readState(DataInputStream input) throws IOException {
		stateCode = input.readByte();
		// Stream layout: state code, then the ids of the left menu, right menu and command bar,
		// then widgetId, a flag that precedes an optional UTF name, a child count, and for each
		// child a control type byte followed by that child's state.
		byte first = input.readByte(), second = input.readByte(), commands = input.readByte();
		this.widgetId = input.readUnsignedByte();
		if (input.readBoolean()) name = input.readUTF();
		int numChildren = input.readUnsignedByte();
		for (int i = 0; i < numChildren; i++) {
			Widget child = UiLoader.createControl(input.readUnsignedByte());
			child.readState(input);
			// A child matching a menu id is not added itself. Its properties are copied into a new
			// MenuItem, which takes the child's frame, so the child must be a Page. If ids
			// coincide, the earlier branch wins.
			if (first == child.widgetId) {
			    leftMenu = new MenuItem(this, "screenfirstmenu", true, false);
				leftMenu = (MenuItem)child.copyTo(leftMenu);
				leftMenu.attachFrame(((Page)child).frame);
				addChild(leftMenu);
			} else if (second == child.widgetId) {
			    rightMenu = new MenuItem(this, "screensecondmenu", false, false);
				rightMenu = (MenuItem)child.copyTo(rightMenu);
				rightMenu.attachFrame(((Page)child).frame);
				addChild(rightMenu);
			} else if (commands == child.widgetId) {
			    commandBar = (Page)child;
				addChild(child);
			} else addChild(child);
		}
	}
	
	protected final void paintChildren(ClippedBatch g2d) {
		// Order gives the stacking: own children, then overlays, then renderables. The renderables
		// are drawn shifted by the screen's position, and the shift is undone afterwards.
		super.paintChildren(g2d);
		container.paint(g2d);
		if (visible) {
			int tx = posX, ty = posY;
			g2d.translate(tx, ty);
			renderAll(g2d, tasks);
			renderAll(g2d, deferredTasks);
			g2d.translate(-tx, -ty);
		}
	}

	public final Widget findAt(int x, int y) {
		// Subtracts the position of the screen and of every ancestor above it, which makes the
		// point local to the container. Example: screen at 10,20 under a root at 0,0, touch at
		// 15,25 tests 5,5.
		Widget ref = container.parent;
		while (ref != null) {
			x -= ref.posX;
			y -= ref.posY;
			ref = ref.parent;
		}
		Widget touched = container.hitTest(x, y);
		if (touched == null) return null;
		return touched;
	}

	public final FocusController getHost() { return rootFocus; }

	public final FocusController topFocus() {
		return focusStack.isEmpty() ? rootFocus : (FocusController)focusStack.lastElement();
	}
	
	public final void pushFocus(FocusController focusContainer) {
		// A null controller is ignored. A controller already on the stack is moved to the top, so
		// it never appears twice.
		if (focusContainer != null) {
			if (focusStack.contains(focusContainer)) focusStack.removeElement(focusContainer);
			focusStack.push(focusContainer);
		}
	}
	
	public final void removeTransient() {
		Widget iter = container.getFirstChild();
		while (iter != null) {
			if (18 == iter.type) {
				// The successor is saved before removal, because removal unlinks the node and its
				// next would be lost. Only children of type 18 are removed.
				Widget next = iter.next;
				iter.removeFromParent();
				iter = next;
			} else iter = iter.next;
		}
	}
	
	public final void popFocus(FocusController focusContainer) {
		// The controller is removed wherever it sits in the stack, not only from the top. If it is
		// absent, nothing changes.
		focusStack.removeElement(focusContainer);
	}
	
	public final void removeViewFocus() {
		int index = focusStack.size();
		// Walks from the top down, so removeElementAt shifts only entries that have already been
		// visited.
		while (--index >= 0) {
			FocusController controller = (FocusController)focusStack.elementAt(index);
			if ((controller.getRoot()) instanceof Layer) focusStack.removeElementAt(index);
		}
	}
	
	/** Removes the container's children whose name is not in the specified names (all children if the
	 * names array is null). If includeViews is set, only children that are layers are removed. */
	public final void removeItems(String[] names, boolean includeViews) {
		Widget iter = container.getFirstChild();
		while (iter != null) {
			boolean matches = true;
			if (names != null) {
				for (int i = 0; i < names.length; i++) {
					// A name match keeps the child, and null entries match nothing. Example: with
					// names {"a"} and includeViews false, a child named "a" stays and every other
					// child is removed.
					if (names[i] != null && names[i].equals(iter.name)) { matches = false; break; }
				}
			}
			if (matches && includeViews && !(iter instanceof Layer)) matches = false;
			if (matches) {
				Widget next = iter.next;
				iter.removeFromParent();
				iter = next;
			} else iter = iter.next;
		}
	}
	
	public final boolean onInput(byte input, int x, int y, float darg, float darg2) {
		return false;
	}
	
	public final void updateMenus() {
	    // The on-demand defaults are deactivated and the menus read from the stream are activated,
	    // with depth called after each flag change.
	    if (leftMenuDefault != null) {
            leftMenuDefault.active3 = false;
            leftMenuDefault.depth();
        }
        if (rightMenuDefault != null) {
            rightMenuDefault.active3 = false;
            rightMenuDefault.depth();
        }
        if (leftMenu != null) {
            leftMenu.active3 = true;
            leftMenu.depth();
        }
        if (rightMenu != null) {
            rightMenu.active3 = true;
            rightMenu.depth();
        }
	}
	
	protected final boolean updateSoftKeys(Page item, boolean mainBar, boolean left) {
		// For the main bar, a left press clears the top controller's focus and a right press
		// refreshes the Page display. Either way the read menus are restored and true is returned.
		// Otherwise item must be non-null, and an item without a frame changes nothing.
		if (mainBar) {
			if(left) topFocus().clearFocus();
			else Page.updateDisplay();
			updateMenus();
			return true;
		}
		
		if (item.frame != null) {
		    if (leftMenu != null) { leftMenu.active3 = false; leftMenu.depth(); }
		    if (rightMenu != null) { rightMenu.active3 = false; rightMenu.depth(); }
		    
			// The default menus are built once, as copies of the read menus with their own text,
			// and reused on later calls.
			if (leftMenuDefault == null && leftMenu != null) {
			    leftMenuDefault = new MenuItem(this, "screenfirstmenu", true, true);
				leftMenuDefault = (MenuItem)leftMenu.copyTo(leftMenuDefault);
				leftMenuDefault.setText("选择");
				addChild(leftMenuDefault);
			}
			
			MenuItem last = leftMenuDefault;
			if (last != null) { last.active3 = true; last.depth(); }
			
			if (rightMenuDefault == null && rightMenu != null) {
			    rightMenuDefault = new MenuItem(this, "screensecondmenu", false, true);
				rightMenuDefault = (MenuItem)rightMenu.copyTo(rightMenuDefault);
				rightMenuDefault.setText("返回");
				addChild(rightMenuDefault);
			}
			
			last = rightMenuDefault;
			if (rightMenuDefault != null) { last.active3 = true; last.depth(); }
		}
		
		return false;
	}

	public final Scene findFirstDialog() {
		// Walks from the last child back. Children paint first to last, so this returns the
		// topmost type 7 item.
		Widget iter = container.getLastChild();
		while (iter != null) {
			if (7 == iter.type) {
				return (Scene)iter;
			}
			iter = iter.prev;
		}
		return null;
	}
	
	public final Widget findFirstOverlay() {
		Widget iter = container.getLastChild();
		while (iter != null) {
			// The same topmost-first walk, accepting type 7 or type 30.
			if (7 == iter.type || 30 == iter.type) { return iter; }
			iter = iter.prev;
		}
		return null;
	}
	
	public final void relayout() { 
		super.relayout();
		// The screen's own tree is laid out before the overlay container.
		container.relayout();
	}
	
}

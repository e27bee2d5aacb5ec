/*
 * Container widget that indexes its widgets by id and name, paints a second LayerRoot tree above
 * its own children, and draws Renderable overlays on top at its position. Pointer events 20 and 22
 * hand the layer to the ScreenManager's drag handler when draggable, and events 21 and 23 end the
 * drag. Focus controllers of LayerRoot children are kept on a handler stack. Leaving the parent
 * cancels the overlay task, then updates and clears every overlay.
 */
package com.cyvetra.engine.widget;

import com.cyvetra.engine.callback.Renderable;
import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.task.Task;
import com.cyvetra.engine.task.TaskWorker;
import com.cyvetra.engine.ui.FocusController;
import com.cyvetra.engine.ui.Observer;
import com.cyvetra.engine.ui.UiLoader;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Stack;

public class Layer extends TextItem {
	/**
	 * A named widget is stored twice, under its Integer id and under its name, so elements() may
	 * yield it twice.
	 */
	private final Hashtable widgetsById = new Hashtable();
	public boolean needsUpdate = false;
	private boolean draggable = true;
	private int index = -1;
	boolean initialized = false;
	protected Task updater = new LayerListener(this);
	protected final LayerRoot rootWidget = new LayerRoot(this);
	private final Stack handlers = new Stack();
	private final FocusController focus = new FocusController(this,
			false);
	protected final LinkedList overlays = new LinkedList();

	public Layer() {
		super(30);
	}

	private static void disposeAll(LinkedList list) {
		Renderable obj;

		for (int i = 0; i < list.size(); i++) {
			obj = (com.cyvetra.engine.callback.Renderable) list.get(i);
			if (obj != null) {
				obj.update();
			}
		}

		list.clear();
	}

	/**
	 * Linear scan of the index for a matching widgetId, returning the first hit or null.
	 */
	public final Widget execute(int id) {
		Widget control = null;

		Enumeration en = widgetsById.elements();

		while (en.hasMoreElements()) {
			control = (Widget) en.nextElement();
			if (control.widgetId == id) {
				return control;
			}
		}

		return null;
	}

	public final Widget getByKey(Object key) {
		return (Widget) widgetsById.get(key);
	}

	@Override
	public final void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		rootWidget.setBounds(0, 0, width, height);
	}

	@Override
	protected final void paintChildren(ClippedBatch batch) {
		int offsetx, offsety;

		super.paintChildren(batch);
		rootWidget.paint(batch);

		if (isShown()) {
			offsetx = posX;
			offsety = posY;
			// Overlays draw relative to the layer; the translate is undone afterwards so later
			// painting keeps its origin.
			batch.translate(offsetx, offsety);
			Renderable obj;

			for (int i = 0; i < overlays.size(); i++) {
				obj = (Renderable) overlays.get(i);
				if (obj != null) {
					obj.render(batch);
				}
			}
			batch.translate(-offsetx, -offsety);
		}
	}

	public final void attachLink(SlotLink link, Observer observer) {
		link.attachSlot(this);
		if (observer != null) {
			observer.onLinked(link, true);
		}
	}

	public final void pushHandler(FocusController h) {
		if (h == null) {
			return;
		}
		// Each controller appears on the stack at most once.
		if (handlers.contains(h)) {
			return;
		}
		handlers.push(h);
	}

	@Override
	public final boolean dispatchEvent(byte type, int x, int y, float vx,
			float vy) {

		boolean handled = true;

		switch (type) {
		case 20:
			if (draggable) {
				getRoot().dragWidget(this, type, x, y);
				clearDirty();
			}
			// The layer is raised among its siblings whether or not it is draggable.
			if (parent != null) {
				parent.bringToFront(this);
			}
			break;

		case 22:
			if (draggable) {
				ScreenManager mgr = getRoot();
				if (mgr != null) {
					mgr.dragWidget(this, type, x, y);
					clearDirty();
				}
			} else {
				// A non-draggable layer reports event 22 as unhandled.
				handled = false;
			}
			break;

		case 21:
		case 23:
			// A null target ends whatever drag the handler holds, not only this layer's.
			getRoot().dragWidget(null, type, x, y);
			break;

		default:
			handled = false;
			break;
		}

		return handled;
	}

	@Override
	public final Widget findByName(String id) {
		Widget res;

		res = super.findByName(id);
		if (res != null) {
			return res;
		} else {
			return rootWidget.findByName(id);
		}
	}

	public final void removeHandler(FocusController h) {
		handlers.removeElement(h);
	}

	@Override
	public final void readState(DataInputStream input) throws IOException {
		// Stream order: a skipped byte, enabled, draggable, the base state, an unsigned child
		// count, then for each child a type byte and that control's own state.
		input.readByte();
		enabled = input.readBoolean();
		draggable = input.readBoolean();
		super.readState(input);

		Widget control = null;
		byte type = 0;
		int index = input.readUnsignedByte();

		for (int i = 0; i < index; i++) {
			type = input.readByte();
			control = UiLoader.createControl(type);
			control.readState(input);
			addChild(control);
		}
	}

	@Override
	public final boolean isFocusable() {
		return false;
	}

	@Override
	public final void computeLayout(Widget parent) {
		// The full layout runs once; later calls only relayout.
		if (!initialized) {
			super.computeLayout(parent);
			initialized = true;
		} else {
			super.relayout();
		}
	}

	@Override
	public final void removeFromParent() {
		super.removeFromParent();
		TaskWorker.instance.removeTask(updater);
		disposeAll(overlays);
	}

	@Override
	public final void relayout() {
		super.relayout();
	}

	public final void applyChildren(Widget value) {
		widgetsById.put(new Integer(value.widgetId), value);
		if (value.name != null) {
			widgetsById.put(value.name, value);
		}
	}

	@Override
	public final FocusController getHost() {
		return focus;
	}

	@Override
	protected final void onDestroy() {
		// Listeners are notified on destroy only when needsUpdate is set.
		if (needsUpdate) {
			notifyListener();
		}
	}
}

/*
 * Root widget that shows one current Screen and stacks the screens set aside when an interactive
 * screen opens over them. setScreen revives a stacked screen, pushes the current one, or discards
 * the whole stack, then swaps the current screen under the replacing flag. onRemoved brings back
 * the top stacked screen when the current one is removed any other way. One DragHandler serves
 * every drag, and marking any widget dirty asks the game to render.
 */
package com.cyvetra.engine.widget;

import com.cyvetra.engine.callback.Marker;
import com.cyvetra.engine.ui.FocusController;
import com.cyvetra.engine.ui.UiLoader;
import com.cyvetra.util.AppLog;

import java.util.Vector;

public class ScreenManager extends Widget implements Marker {
	private Screen current;
	private final DragHandler pointer = new DragHandler(this);
	private Vector stack = new Vector();
	private boolean replacing; // setScreen takes the current screen off (not the game closing it)

	public ScreenManager() {
		super(10);
	}

	public final Widget refreshValue(boolean flag) {
		Widget control1 = pointer.getDragged();
		Widget control2 = pointer.getDragged();
		// With flag set, a held drag is released; otherwise the dragged widget is detached. The
		// widget is returned either way.
		if (flag && control2 != null) {
			dragWidget(null, 0, 0, 0);
		} else if (control1 != null) {
			control1.removeFromParent();
		}
		return control1;
	}

	@Override
	public final void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
	}

	public final void setScreen(Screen screen) {
		Screen s = null;
		AppLog.verbose(this, "screen '" + current + "' change to '" + screen);

		if (current != screen && screen != null) {
			// A stacked screen is taken off the stack, and the screens below it stay stacked.
			if (stack.contains(screen)) {
				stack.removeElement(screen);
			} else if (screen.isInteractive() && current != null) {
				this.stack.addElement(this.current);
				this.current.refreshValue(false);
			} else {
				// A non-interactive screen, or the first screen, discards the stack, releasing
				// each stacked screen's drag and detaching it.
				for (int i = 0, size = stack.size(); i < size; i++) {
					s = (Screen) stack.elementAt(i);
					s.refreshValue(true);
					s.removeFromParent();
				}
				stack.removeAllElements();
			}

			if (current != null) {
				// Without the flag, onRemoved would switch to topScreen in the middle of this
				// swap.
				replacing = true;
				current.removeFromParent();
				replacing = false;
			}
			this.current = screen;

			if (screen != null) {
				super.addChild(screen);
			}
			// Any drag in progress is dropped after every switch.
			dragWidget(null, 0, 0, 0);
		}
	}

	public final void dragWidget(Widget node, int operation, int x, int y) {
		this.pointer.drag(node, operation, x, y);
	}

	public final Widget findAt(int posX, int posY) {
		Widget result = null;

		if (current != null)
			result = current.findAt(posX, posY);

		return result;
	}

	@Override
	public final Widget findByName(String name) {
		return current.findByName(name);
	}

	public final void notifyScreen(Widget prop) {
		if (current != null) {
			current.addToContainer(prop);
		}
	}

	@Override
	public final void markDirty(Widget widget) {
		super.markDirty(widget);
		UiLoader.getGame().requestRender();
	}

	@Override
	public final boolean isShown() {
		return true;
	}

	@Override
	public final boolean hasVisibleAncestor() {
		return true;
	}

	public final Screen topScreen() {
		// Callers need a non-empty stack; elementAt(-1) throws ArrayIndexOutOfBoundsException.
		return (Screen) stack.elementAt(stack.size() - 1);
	}

	@Override
	public final ScreenManager getRoot() {
		return this;
	}

	public final void refreshScreen() {
		if (current != null) {
			current.removeTransient();
		}
	}

	public final Screen getScreen() {
		return current;
	}

	public final void reset() {
		relayout();
	}

	public final void clearStack() {
		stack.removeAllElements();
	}

	public final FocusController getFocus() {
		return current != null ? current.topFocus() : null;
	}

	public final Widget getDragTarget() {
		return this.pointer.getDragged();
	}

	@Override
	public final void removeAll() {
		stack.removeAllElements();
		setScreen((Screen) null);
	}

	/** The game closing the shown screen (removeFromParent, e.g. the auction hall auct) gives the stage back to the screen under it. */
	@Override
	protected final void onRemoved(Widget child) {
		if (child == current && !replacing && !stack.isEmpty())
			setScreen(topScreen());
	}
}

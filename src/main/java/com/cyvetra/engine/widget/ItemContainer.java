/*
 * Holds the overlay items of one Screen and keeps that screen's focus stack and soft-key menus in
 * step with them. Adding a non-Layer item pushes its focus host and hides the menus if it is the
 * first child. Raising an item re-pushes its host, and removing one pops it.
 */
package com.cyvetra.engine.widget;

import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.ui.FocusController;

final class ItemContainer extends Widget {
	final Screen screen;

	public ItemContainer(Screen screen) {
		this.screen = screen;
		parent = screen;
	}

	protected final void paintChildren(ClippedBatch g2d) {
		Widget iter = getFirstChild();
		while (iter != null) {
			iter.paint(g2d);
			// The clip is reset after every child, so clipping left by one child does not cut off
			// the next.
			g2d.resetClip();
			iter = iter.next;
		}
	}

	protected final void onChildAdded(Widget item) {
		if (!(item instanceof Layer)) {
			FocusController child = item.getHost();
			if (child != null) screen.pushFocus(child);
			if (getFirstChild() == item) screen.setMenusVisible(false);
		}
	}

	public final void bringToFront(Widget item) {
		super.bringToFront(item);
		screen.pushFocus(item.getHost());
	}

	protected final void onRemoved(Widget item) {
		FocusController child = item.getHost();
		if (child != null) screen.popFocus(child); // a window too: one a touch brought forward and code removed leaves the focus stack with it
		if (!(item instanceof Layer)) {
			// After the removal no child is left, so the menus hidden by the first addition are
			// shown again.
			if (getFirstChild() == null) screen.setMenusVisible(true);
		}
	}

}

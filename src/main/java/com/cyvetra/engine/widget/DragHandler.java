/*
 * Holds at most one dragged widget for a ScreenManager. The first non-null drag adopts the widget,
 * hands it to the current screen and records the pointer. Operations 22 and 23 move it by the
 * pointer delta, and a null drag or its removal clears it.
 */
package com.cyvetra.engine.widget;

final class DragHandler extends Widget {
	private Widget dragged;
	private int startX;
	private int startY;
	final ScreenManager manager;

	DragHandler(ScreenManager manager) {
		this.manager = manager;
	}

	protected final void drag(Widget widget, int operation, int x, int y) {
		if (widget == null) {
			this.dragged = null;
		} else {
			if (this.dragged == null && widget != null) {
				super.addChild(widget);
				this.dragged = widget;
				startX = x;
				startY = y;
			}

			if (widget != null && widget == this.dragged) {
				if (operation == 22
						|| operation == 23) {
					// Delta since the previous call: x going from 10 to 15 adds 5.
					widget.posX += x - startX;
					widget.posY += y - startY;
					startX = x;
					startY = y;
				}
			}
		}
	}

	@Override
	protected final void onChildAdded(Widget child) {
		manager.notifyScreen(child);
	}

	@Override
	public final Widget addChild(Widget child) {
		return this;
	}

	@Override
	protected final void onRemoved(Widget child) {
		this.dragged = null;
		removeFromParent();
	}

	public final Widget getDragged() {
		return dragged;
	}
}

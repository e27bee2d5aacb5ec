/*
 * Second child tree of a Layer, parented to it. Children paint in order, with the clip reset after
 * each one. As each child is added or removed, its focus controller, if it has one, is pushed onto
 * or removed from the layer's handler stack.
 */
package com.cyvetra.engine.widget;

import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.ui.FocusController;

final class LayerRoot extends Widget {
	final Layer layer;

	public LayerRoot(Layer layer) {
		this.layer = layer;
		this.parent = layer;
	}

	@Override
	protected final void paintChildren(ClippedBatch batch) {
		Widget child;

		child = getFirstChild();
		while (child != null) {
			child.paint(batch);
			batch.resetClip();
			child = child.next;
		}
	}

	@Override
	protected final void onChildAdded(Widget child) {
		FocusController ctrl;

		ctrl = child.getHost();
		if (ctrl != null) {
			layer.pushHandler(ctrl);
		}
	}

	@Override
	protected final void onRemoved(Widget child) {
		FocusController ctrl;

		ctrl = child.getHost();
		if (ctrl != null) {
			layer.removeHandler(ctrl);
		}
	}
}

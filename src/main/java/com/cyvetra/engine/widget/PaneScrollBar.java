/*
 * Maps the scroll bar's fixed-point offset onto the owning ScrollPane's scroll position along its
 * axis: the offset times how far the content extends past the view.
 */
package com.cyvetra.engine.widget;

import com.cyvetra.util.FixedMath;

final class PaneScrollBar extends ScrollBar {

	final ScrollPane pane;

	PaneScrollBar(ScrollPane pPane) {
		super();

		pane = pPane;
	}

	@Override
	protected final void onOffsetChanged() {
		if (pane.horizontal) {
			pane.setScrollX(FixedMath.mul(getOffset(), pane.contentWidth
					- pane.viewWidth));
		} else {
			pane.setScrollY(FixedMath.mul(getOffset(), pane.contentHeight
					- pane.viewHeight));
		}
	}

}

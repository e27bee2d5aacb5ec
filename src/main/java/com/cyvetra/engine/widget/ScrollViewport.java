/*
 * Viewport of a ScrollPane that draws and hit-tests its children shifted by the pane's scrollX and
 * scrollY. When the pane's overflowMode is 2 the content wraps: past either end a second copy is
 * drawn, and hit tests map points into that copy. relayout copies view and content sizes into the
 * pane, pulls the scroll position back when it lies past the end, sets overscrollLimit, and may
 * start the pane's auto-scroll task. getAbsoluteX and getAbsoluteY subtract the scroll.
 */
package com.cyvetra.engine.widget;

import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.task.TaskWorker;

final class ScrollViewport extends Widget {

	final ScrollPane pane;

	ScrollViewport(ScrollPane pPane, String pName) {
		super(pName);

		pane = pPane;
	}

	@Override
	protected final void paintChildren(ClippedBatch batch) {
		// Scroll values are truncated to whole units for drawing.
		int translateX = (int) pane.scrollX;
		int translateY = (int) pane.scrollY;

		batch.translate(-translateX, -translateY);

		super.paintChildren(batch);

		batch.translate(translateX, translateY);

		// Only one extra copy is drawn, before the start or after the end, never both.
		if (pane.overflowMode == 2) {
			if (pane.horizontal) {
				if (pane.scrollX < 0) {
					// wrapped copy of the content before the start
					translateX = (int) pane.scrollX + pane.contentWidth;
					translateY = (int) pane.scrollY;

					batch.translate(-translateX, -translateY);

					super.paintChildren(batch);

					batch.translate(translateX, translateY);
				} else if (pane.scrollX > pane.contentWidth - pane.viewWidth) {
					// With scrollX 450, contentWidth 500 and viewWidth 100 the copy is drawn 50
					// units in, right after the content's end.
					translateX = (int) pane.scrollX - pane.contentWidth;
					translateY = (int) pane.scrollY;

					batch.translate(-translateX, -translateY);

					super.paintChildren(batch);

					batch.translate(translateX, translateY);
				}
			} else {
				if (pane.scrollY < 0) {
					// wrapped copy of the content before the start
					translateX = (int) pane.scrollX;
					translateY = (int) pane.scrollY + pane.contentHeight;

					batch.translate(-translateX, -translateY);

					super.paintChildren(batch);

					batch.translate(translateX, translateY);
				} else if (pane.scrollY > pane.contentHeight - pane.viewHeight) {
					translateX = (int) pane.scrollX;
					translateY = (int) pane.scrollY - pane.contentHeight;

					batch.translate(-translateX, -translateY);

					super.paintChildren(batch);

					batch.translate(translateX, translateY);
				}
			}
		}
	}

	@Override
	public final Widget hitTest(int x, int y) {
		Widget controller = null;

		// Modes 0 and 1 have no wrapped copy, so the point is just shifted by the scroll.
		if (pane.overflowMode == 0 || pane.overflowMode == 1) {
			controller = findChildAt(x + (int) pane.scrollX, y + (int) pane.scrollY, posX, posY,
					pane.contentWidth, pane.contentHeight);
		} else if (pane.overflowMode == 2) {
			if (pane.horizontal) {
				// The point lies in the strip before the content start; with scrollX -30 and x 10
				// it maps to 480, near the content's end.
				if (pane.scrollX < 0 && -x > pane.scrollX) {
					x = (int) pane.scrollX + x;

					controller = findChildAt(x + pane.contentWidth, y + (int) pane.scrollY,
							posX, posY, pane.contentWidth, pane.contentHeight);
				} else if (pane.scrollX > 0 && x > (pane.contentWidth - pane.scrollX)
						&& pane.scrollX > (pane.contentWidth - pane.viewWidth)) {
					controller = findChildAt((int) pane.scrollX + x - pane.contentWidth, y
							+ (int) pane.scrollY, posX, posY, pane.contentWidth,
							pane.contentHeight);
				} else {
					x = x % pane.contentWidth;

					controller = findChildAt((int) pane.scrollX + x, y + (int) pane.scrollY,
							posX, posY, pane.contentWidth, pane.contentHeight);
				}
			} else {
				if (pane.scrollY < 0 && -y > pane.scrollY) {
					x = x + (int) pane.scrollX;
					y = (int) pane.scrollY + y;

					controller = findChildAt(x, y + pane.contentHeight, posX, posY,
							pane.contentWidth, pane.contentHeight);
				} else if (pane.scrollY > 0 && y > (pane.contentHeight - pane.scrollY)
						&& pane.scrollY > (pane.contentHeight - pane.viewHeight)) {
					controller = findChildAt(x + (int) pane.scrollX, (int) pane.scrollY + y
							- pane.contentHeight, posX, posY, pane.contentWidth,
							pane.contentHeight);
				} else {
					x = x + (int) pane.scrollX;
					y = y % pane.contentHeight;

					controller = findChildAt(x, (int) pane.scrollY + y, posX, posY,
							pane.contentWidth, pane.contentHeight);
				}
			}
		}

		return controller;
	}

	@Override
	public final void relayout() {
		super.relayout();

		// View size comes from the pane's content widget, while content length along the scroll
		// axis comes from its first visible child; without one, the previous length is kept.
		pane.viewHeight = pane.content.getHeight();
		pane.viewWidth = pane.content.getWidth();

		if (pane.horizontal) {
			if (pane.content.getFirstVisibleChild() != null) {
				pane.contentWidth = pane.content.getFirstVisibleChild().getWidth();
			}

			pane.contentHeight = pane.content.getHeight();
			// The overscroll limit is a quarter of the view: a 400-wide view allows 100.
			pane.overscrollLimit = pane.viewWidth / 4;

			// Only the upper end is clamped, so content that shrank does not leave the view past
			// its end.
			if (pane.scrollX > pane.contentWidth - pane.viewWidth) {
				pane.setScrollX(pane.contentWidth - pane.viewWidth);
			}
		} else {
			pane.contentWidth = pane.content.getWidth();

			if (pane.content.getFirstVisibleChild() != null) {
				pane.contentHeight = pane.content.getFirstVisibleChild().getHeight();
			}

			pane.overscrollLimit = pane.viewHeight / 4;

			if (pane.scrollY > pane.contentHeight - pane.viewHeight) {
				pane.setScrollY(pane.contentHeight - pane.viewHeight);
			}
		}

		// Auto-scroll starts only if the pane is not already scheduled, autoScroll is set and the
		// content is longer than the view.
		if (!TaskWorker.instance.hasTask(pane) && pane.autoScroll
				&& (pane.horizontal ? pane.contentWidth > pane.viewWidth
						: pane.contentHeight > pane.viewHeight)) {
			pane.direction = 1;

			TaskWorker.instance.scheduleWithDelay(pane, 0, 1000);
		}
	}

	@Override
	public final int getAbsoluteX() {
		// Subtracting the scroll gives children their on-screen position rather than their
		// position in the content.
		return super.getAbsoluteX() - (int) pane.scrollX;
	}

	@Override
	public final int getAbsoluteY() {
		return super.getAbsoluteY() - (int) pane.scrollY;
	}

}

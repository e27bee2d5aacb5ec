package com.cyvetra.engine.widget;

import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.task.Task;
import com.cyvetra.engine.task.TaskWorker;
import com.cyvetra.engine.ui.UiLoader;
import com.cyvetra.util.FixedMath;
import com.cyvetra.util.Utils;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.LinkedList;

/**
 * A ScrollPane field. The ScrollPane shows a scrollable content widget with an
 * optional ScrollBar.
 */
public class ScrollPane extends Widget implements Task {

	/** The content area of the pane. */
	protected Widget content;

	/** How scrolling past the ends is handled: 0 clamps, 1 dampens, 2 wraps. */
	byte overflowMode;
	private ContainerCell animation;
	private long pauseStart;
	private int prevX;
	private int prevY;
	private ScrollBar scrollBar;
	private ScrollIndicator firstIndicator;
	private ScrollIndicator lastIndicator;

	/** True if the scrolling is horizontal. */
	boolean horizontal;

	private boolean barAttached;
	private boolean indicatorsEnabled;

	/** The width of the viewport. */
	int viewWidth;

	/** The height of the viewport. */
	int viewHeight;

	/** The width of the content. */
	int contentWidth;

	/** The height of the content. */
	int contentHeight;

	/** The largest step taken by scrollIntoView when limited. */
	int overscrollLimit;

	private boolean centerOnFocus = true;

	private TextItem startMarker = null;

	private TextItem endMarker = null;

	/** True to auto-scroll. */
	boolean autoScroll = false;

	/** The auto-scroll direction. */
	int direction = 1;

	private int dragDelta = 1;
	private int bounceCount = 1;
	private LinkedList offsets = new LinkedList();

	/** The horizontal scroll position in pixels. */
	float scrollX = 0;

	/** The vertical scroll position in pixels. */
	float scrollY = 0;

	private int pressX = 0;
	private int pressY = 0;
	private int pressScrollX = 0;
	private int pressScrollY = 0;

	private int lastX = 0;
	private int lastY = 0;

	/**
	 * Creates a new ScrollPane.
	 */
	public ScrollPane() {
		this(26);
	}

	private ScrollPane(int pType) {
		this(WidgetTable.tagNames[pType], true);
	}

	/**
	 * Creates a new ScrollPane, specifying both the tag name and whether or not
	 * the ScrollPane should scroll widgets into the center when bringing them
	 * into view.
	 *
	 * @param pName the tag name.
	 * @param pCenterOnFocus
	 *            true to auto-center the ScrollPane on focus.
	 */
	public ScrollPane(String pName, boolean pCenterOnFocus) {
		super(pName);
		centerOnFocus = pCenterOnFocus;
	}

	/** The content and the bar of a pane made in code (a screen's pane gets them from its prototype). */
	final void createParts() {
		content = new ScrollViewport(this, "scrollpanecontainer");
		super.addChild(content);
		scrollBar = new ScrollBar();
	}

	private void syncScrollBar() {
		if ((horizontal ? contentWidth > viewWidth : contentHeight > viewHeight)
				&& scrollBar != null) {
			if (horizontal) {
				if (contentWidth != 0) {
					scrollBar.setOffset(FixedMath.div((int) scrollX, contentWidth
							- viewWidth));

					scrollBar.setThumbOffset(FixedMath
							.div(viewWidth, contentWidth));
				}

				if (indicatorsEnabled) {
					firstIndicator.setVisible(scrollX != 0);

					lastIndicator.setVisible(contentWidth > viewWidth
							&& scrollX < (contentWidth - viewWidth));
				}
			} else {
				if (contentHeight != 0) {
					scrollBar.setOffset(FixedMath.div((int) scrollY, contentHeight
							- viewHeight));

					scrollBar.setThumbOffset(FixedMath
							.div(viewHeight, contentHeight));
				}

				if (indicatorsEnabled) {
					firstIndicator.setVisible(scrollY != 0);

					lastIndicator.setVisible(contentHeight > viewHeight
							&& scrollY < (contentHeight - viewHeight));
				}
			}
		}
	}

	@Override
	public final void readTree(DataInputStream input) throws IOException {
		overflowMode = input.readByte();

		byte contentTag = input.readByte();
		byte barTag = input.readByte();
		byte orientationFlag = input.readByte();

		super.readTree(input);

		if (contentTag != -1) {
			content = UiLoader.createControl(input.readUnsignedByte());

			content.readProperties(input);
		}

		if (barTag != -1) {
			scrollBar = (ScrollBar) UiLoader.createControl(input.readUnsignedByte());
			scrollBar.readProperties(input);
		}

		refreshValue(orientationFlag == 0 ? true : false);
	}

	/**
	 * Updates the scrolling orientation. Requires the content to be set.
	 *
	 * @param horizontalFlag
	 * 		true for horizontal scrolling.
	 */
	public final void refreshValue(boolean horizontalFlag) {
		horizontal = horizontalFlag;
		scrollX = 0;
		scrollY = 0;

		if (scrollBar != null) {
			scrollBar.refreshValue(horizontal);
		}

		content.invalidate();
	}

	@Override
	public final boolean dispatchEvent(byte eventType, int x, int y, float deltaX,
			float deltaY) {
		boolean eventUsed = true;

		switch (eventType) {
		case 20: // touch down
			prevX = x;
			prevY = y;

			pressX = x;
			pressY = y;
			pressScrollX = (int) scrollX;
			pressScrollY = (int) scrollY;

			offsets.clear();

			syncScrollBar();

			TaskWorker.instance.removeJob(this, 1);
			break;
		case 21:
			if (horizontal) {
				if (contentWidth <= viewWidth) {
					return false;
				}

				dragDelta = prevX - x;

				if (prevX != x) {
					dragDelta = dragDelta != 0 ? dragDelta : 1;
				}

				if (!TaskWorker.instance.hasTask(this)) {
					TaskWorker.instance.schedule(this, 1);
				} else {
					syncScrollBar();
				}
			} else {
				if (contentHeight <= viewHeight) {
					return false;
				}

				dragDelta = prevY - y;

				if (prevY != y) {
					dragDelta = dragDelta != 0 ? dragDelta : 1;
				}

				if (!TaskWorker.instance.hasTask(this)) {
					TaskWorker.instance.schedule(this, 1);
				} else {
					syncScrollBar();
				}
			}
			break;
		case 22: // drag
			prevX = lastX;
			prevY = lastY;

			lastX = x;
			lastY = y;

			pauseStart = System.currentTimeMillis();

			if (horizontal) {
				if (contentWidth <= viewWidth) {
					return false;
				}

				if (setScrollX((int) pressScrollX - (int) ((x - pressX) * 1))) {
					syncScrollBar();
				}
			} else {
				if (contentHeight <= viewHeight) {
					return false;
				}

				if (setScrollY((int) pressScrollY - (int) ((y - pressY) * 1))) {
					syncScrollBar();
				}
			}
			break;
		case 23: // swipe
			if (horizontal) {
				if (contentWidth <= viewWidth) {
					return false;
				}

				float scrollVelocity = deltaX;

				scrollVelocity /= 3;

				scrollVelocity = scrollVelocity > 300 ? 300 : (scrollVelocity < -300 ? -300 : scrollVelocity);

				if (scrollVelocity != 0) {
					float step = (scrollVelocity * scrollVelocity) / 30;

					if (scrollVelocity > 0 && -step + scrollX < -viewWidth / 2) {
						step = viewWidth / 2 + scrollX;
					} else if (scrollVelocity < 0 && scrollX + step > contentWidth - viewWidth / 2) {
						step = contentWidth - viewWidth / 2 - scrollX;
					}

					Utils.bounceSteps(offsets, step, scrollVelocity > 0 ? -15 : 15);
				}
			} else {
				if (contentHeight <= viewHeight) {
					return false;
				}

				float scrollVelocity = deltaY;

				scrollVelocity /= 3;

				scrollVelocity = scrollVelocity > 300 ? 300 : (scrollVelocity < -300 ? -300 : scrollVelocity);

				if (scrollVelocity != 0) {
					float step = (scrollVelocity * scrollVelocity) / 30;

					if (scrollVelocity > 0 && -step + scrollY < -viewHeight / 2) {
						step = viewHeight / 2 + scrollY;
					} else if (scrollVelocity < 0 && scrollY + step > contentHeight - viewHeight / 2) {
						step = contentHeight - viewHeight / 2 - scrollY;
					}

					Utils.bounceSteps(offsets, step, scrollVelocity > 0 ? -15 : 15);
				}
			}

			if (!TaskWorker.instance.hasTask(this)) {
				TaskWorker.instance.schedule(this, 1);
			} else {
				syncScrollBar();
			}
			break;
		default:
			eventUsed = super.dispatchEvent(eventType, x, y, deltaX, deltaY);
		}

		return eventUsed;
	}

	@Override
	public final boolean execute(int loopCount) {
		boolean finished;

		if (isShown()) {
			switch (loopCount) {
			case 0: {
				if (pauseStart != -1) {
					if (System.currentTimeMillis() - pauseStart >= 1000) {
						pauseStart = -1;
					}

					break;
				}

				if (horizontal) {
					if (scrollX <= 0 || scrollX >= (contentWidth - viewWidth)) {
						pauseStart = System.currentTimeMillis();
						direction *= -1;
					}

					if (setScrollX((int) scrollX + direction)) {
						syncScrollBar();
					}
				} else {
					if (scrollY <= 0 || scrollY >= (contentHeight - viewHeight)) {
						pauseStart = System.currentTimeMillis();
						direction *= -1;
					}

					if (setScrollY((int) scrollY + direction)) {
						syncScrollBar();
					}
				}
				break;
			}
			case 1: {
				if (horizontal) {
					if (offsets.size() > 0) {
						float f = scrollX;

						scrollX = f + (Float) offsets.removeLast();

						syncScrollBar();
					}

					if (offsets.size() == 0) {
						if (setScrollX((int) scrollX)) {
							syncScrollBar();
						} else {
							return true;
						}
					}
				} else {
					if (offsets.size() > 0) {
						float f = scrollY;

						scrollY = f + (Float) offsets.removeLast();

						syncScrollBar();
					}

					if (offsets.size() == 0) {
						if (setScrollY((int) scrollY)) {
							syncScrollBar();
						} else {
							return true;
						}
					}
				}
				break;
			}
			case 2: {
				int step = bounceCount <= 0 ? -1 : 1;

				if (horizontal) {
					if (setScrollX((int) scrollX + step)) {
						syncScrollBar();
					}
				} else {
					if (setScrollY((int) scrollY + step)) {
						syncScrollBar();
					}
				}

				bounceCount += bounceCount <= 0 ? 1 : -1;

				if (bounceCount == 0) {
					if (animation != null) {
						(animation) = null;
					}

					return true;
				}
				break;
			}
			}
		}

		finished = !(hasVisibleAncestor());

		return finished;
	}

	/**
	 * Attempts to move the ScrollPane's scrollX/scrollY to bring the specified
	 * Widget into view.
	 *
	 * @param widget the Widget to target.
	 * @param overscrollAllowed
	 * 		true to move at most overscrollLimit pixels at once.
	 * @return false if the Widget is null or the scroll was limited.
	 */
	public final boolean scrollIntoView(Widget widget, boolean overscrollAllowed) {
		boolean success = true;

		if (widget != null) {
			if (horizontal) {
				final boolean allowOverscroll = overscrollAllowed & viewWidth > 0;

				// position of the widget within the content
				int widgetX;
				Widget ancestor;

				for (widgetX = widget.posX, ancestor = widget.parent; ancestor != null
						&& ancestor != content; ancestor = ancestor.parent) {
					widgetX += ancestor.posX;
				}

				if (ancestor == null) {
					return false;
				}

				if (widgetX < scrollX) {
					int delta = (int) scrollX - widgetX;

					if (allowOverscroll && delta > overscrollLimit) {
						setScrollX((int) scrollX - overscrollLimit);

						success = false;
					} else {
						setScrollX(widgetX);
					}
				} else if (scrollX + viewWidth < widgetX + widget.getWidth()) {
					int delta = (widgetX + widget.getWidth())
							- ((int) scrollX + viewWidth);

					if (allowOverscroll && delta > overscrollLimit) {
						setScrollX((int) scrollX + overscrollLimit);

						success = false;
					} else {
						setScrollX((widgetX + widget.getWidth()) - viewWidth);
					}
				}
			} else {
				final boolean allowOverscroll = overscrollAllowed & viewHeight > 0;

				// position of the widget within the content
				int widgetY;
				Widget ancestor;

				for (widgetY = widget.posY, ancestor = widget.parent; ancestor != null
						&& ancestor != content; ancestor = ancestor.parent) {
					widgetY += ancestor.posY;
				}

				if (ancestor == null) {
					return true;
				}

				if (widgetY < scrollY) {
					int delta = (int) scrollY - widgetY;

					if (allowOverscroll && delta > overscrollLimit) {
						setScrollY((int) scrollY - overscrollLimit);

						success = false;
					} else {
						setScrollY(widgetY);
					}
				} else if (scrollY + viewHeight < widgetY + widget.getHeight()) {
					int delta = (widgetY + widget.getHeight())
							- ((int) scrollY + viewHeight);

					if (allowOverscroll && delta > overscrollLimit) {
						setScrollY((int) scrollY + overscrollLimit);

						success = false;
					} else {
						setScrollY((widgetY + widget.getHeight()) - viewHeight);
					}
				}
			}

			syncScrollBar();

			return success;
		}

		return false;
	}

	@Override
	public final void onRemoved(int finalLoopCount) {
	}

	@Override
	public final void readState(DataInputStream input) throws IOException {
		Widget prototype = UiLoader.getControlById(input.readShort());

		if (prototype != null) {
			prototype.copyTo(this);
		}

		byte contentTag = input.readByte();

		autoScroll = input.readBoolean();

		super.readState(input);

		if (contentTag != -1) {
			Widget widget = UiLoader.createControl(input.readUnsignedByte());
			widget.readState(input);

			content.addChild(widget);
		}

		super.addChild(content);

		if (scrollBar != null) {
			setBarAttached(true);
		}
	}

	/**
	 * Attaches or detaches the ScrollBar. Requires the ScrollBar to be set.
	 *
	 * @param scrollBarAttached
	 * 		the new status.
	 */
	public final void setBarAttached(boolean scrollBarAttached) {
		barAttached = scrollBarAttached;

		if (barAttached) {
			if (scrollBar.parent != this) {
				super.addChild(scrollBar);
			}
		} else {
			if (scrollBar.parent == this) {
				scrollBar.removeFromParent();
			}
		}
	}

	@Override
	public final void paintSelf(ClippedBatch batch) {
		int clipWidth = batch.getClipWidth();
		int clipHeight = batch.getClipHeight();
		int clipX = batch.getClipX();
		int clipY = batch.getClipY();

		if (width > 0 && height > 0
				&& (clipX + clipWidth <= posX || clipX >= posX + width
				|| clipY + clipHeight <= posY || clipY >= posY + height)) {
			return;
		}

		batch.translate(posX, posY);

		batch.intersectClip(width, height);

		paintChildren(batch);

		batch.translate(-posX, -posY);

		batch.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	@Override
	public final void readProperties(DataInputStream input) throws IOException {
		Widget prototype = UiLoader.getControlById(input.readShort());

		if (prototype != null) {
			prototype.copyTo(this);
		}

		super.readProperties(input);
	}

	/**
	 * Attempts to scroll to the specified horizontal position in the
	 * ScrollPane.
	 *
	 * @param scrollX
	 * 		new horizontal position.
	 * @return true if this ScrollPane was actually scrolled.
	 */
	public final boolean setScrollX(int scrollX) {
		if (contentWidth <= viewWidth) {
			this.scrollX = 0;

			return false;
		}

		final int oldScrollX = (int) this.scrollX;

		this.scrollX = Math.max(0, Math
				.min(contentWidth - viewWidth, scrollX));

		return oldScrollX != this.scrollX;
	}

	@Override
	public final Widget copyTo(Widget dst) {
		ScrollPane copy = (ScrollPane) dst;

		if (copy == null) {
			copy = new ScrollPane(type);
		}

		super.copyTo(copy);

		copy.content = new ScrollViewport(copy, "scrollpanecontainer");
		copy.content = (content.copyTo(copy.content));

		if (scrollBar != null) {
			copy.scrollBar = new PaneScrollBar(copy);
			(copy.scrollBar) = (ScrollBar) scrollBar.copyTo(copy.scrollBar);
		}

		copy.overflowMode = overflowMode;
		copy.centerOnFocus = centerOnFocus;
		copy.horizontal = horizontal;
		copy.barAttached = barAttached;
		copy.indicatorsEnabled = indicatorsEnabled;
		copy.autoScroll = autoScroll;

		copy.scrollX = scrollX;
		copy.scrollY = scrollY;
		copy.viewWidth = viewWidth;
		copy.viewHeight = viewHeight;
		copy.contentWidth = contentWidth;
		copy.contentHeight = contentHeight;
		copy.overscrollLimit = overscrollLimit;

		return copy;
	}

	/**
	 * Attempts to scroll to the specified vertical position in the ScrollPane.
	 *
	 * @param scrollY
	 * 		new vertical position.
	 * @return true if this ScrollPane was actually scrolled.
	 */
	public final boolean setScrollY(int scrollY) {
		if (contentHeight <= viewHeight) {
			this.scrollY = 0;

			return false;
		}

		final int oldScrollY = (int) this.scrollY;

		if (overflowMode == 0) {
			this.scrollY = Math.max(0, Math.min(contentHeight
					- viewHeight, scrollY));
		} else if (overflowMode == 1) {
			if (scrollY >= 0) {
				if (scrollY > contentHeight - viewHeight) {
					scrollY = ((contentHeight - viewHeight) + scrollY) >> 1;
				}
			} else {
				scrollY >>= 1;
			}

			this.scrollY = scrollY;
		} else if (overflowMode == 2) {
			this.scrollY = scrollY % contentHeight;
		}

		return oldScrollY == this.scrollY ? false : true;
	}

	/**
	 * Centers the ScrollPane's vertical scrollY on the specified position.
	 *
	 * @param y position to center on.
	 */
	public final void centerOn(int y) {
		relayout();

		setScrollY(y - viewHeight / 2);
	}

	@Override
	public final void markDirty(Widget pController) {
		super.markDirty(pController);
	}

	/**
	 * Ask whether the specified Widget is the start or end marker.
	 *
	 * @param widget the Widget to probe.
	 * @return true if the specified widget is a marker.
	 */
	public final boolean isIndicator(Widget widget) {
		return (widget != null && (widget == startMarker || widget == endMarker));
	}

	/**
	 * Ask whether the specified Widget is currently visible within this
	 * ScrollPane.
	 *
	 * @param widget the Widget to probe.
	 * @return true if the specified Widget is on-screen.
	 */
	public final boolean isVisible(Widget widget) {
		if (widget != null) {
			if (horizontal) {
				int widgetX;
				Widget ancestor;

				for (widgetX = widget.posX, ancestor = widget.parent; ancestor != null
						&& ancestor != content; ancestor = ancestor.parent) {
					widgetX += ancestor.posX;
				}

				if (ancestor != null) {
					if (widgetX < scrollX) {
						if (widgetX + widget.getWidth() > scrollX) {
							return true;
						}
					} else {
						if (widgetX >= scrollX + viewWidth) {
							return false;
						} else {
							return true;
						}
					}
				}
			} else {
				int widgetY;
				Widget ancestor;

				for (widgetY = widget.posY, ancestor = widget.parent; ancestor != null
						&& ancestor != content; ancestor = ancestor.parent) {
					widgetY += ancestor.posY;
				}

				if (ancestor != null) {
					if (widgetY < scrollY) {
						if (widgetY + widget.getHeight() > scrollY) {
							return true;
						}
					} else {
						if (widgetY >= scrollY + viewHeight) {
							return false;
						} else {
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Adds the specified widget to the end of this ScrollPane's content.
	 *
	 * @param toBefront the Widget to display.
	 */
	public final void bringIntoView(Widget toBefront) {
		content.insertChild(toBefront, content.getLastChild(), !centerOnFocus);
	}

	/**
	 * Ensures that this ScrollPane has two indicators at either end, shown
	 * when there is more content past the visible area.
	 */
	public final void ensureIndicators() {
		indicatorsEnabled = true;

		if (firstIndicator == null) {
			firstIndicator = new ScrollIndicator(this, "scrollpanefirstindicator");
		}

		if (firstIndicator.parent != this) {
			super.addChild(firstIndicator);
		}

		if (lastIndicator == null) {
			lastIndicator = new ScrollIndicator(this, "scrollpanelastindicator");
		}

		if (lastIndicator.parent != this) {
			super.addChild(lastIndicator);
		}
	}

	/**
	 * Obtains an associated Widget housed by this ScrollPane.
	 *
	 * @return the content of this ScrollPane.
	 */
	public final Widget getContent() {
		return content;
	}

	/**
	 * Clears the associated content Widget.
	 */
	public final void refresh() {
		content.removeAll();
	}

	/**
	 * Scrolls to the end of the ScrollPane.
	 */
	public final void scrollToEnd() {
		int totalHeight = contentHeight;

		relayout();

		if (contentHeight - viewHeight > 0) {
			setScrollY(contentHeight - viewHeight);
		}
	}

}

/*
 * Scroll bar widget that draws a thumb (the content widget) and turns drags into a fixed-point
 * offset clamped between 0 and FixedMath.one. setThumbOffset scales the thumb along the bar's
 * axis, and paintChildren shifts it by the offset times the part of the bar the thumb does not
 * cover. Each setOffset shows the bar and pushes holdUntil 500 ms ahead, scheduling the bar as a
 * repeating task when none is pending. execute returns true once that time passes; onRemoved then
 * hides the bar and resets holdUntil. readState and readProperties copy a prototype's settings
 * before the superclass reads its own data.
 */
package com.cyvetra.engine.widget;

import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.task.Task;
import com.cyvetra.engine.task.TaskWorker;
import com.cyvetra.engine.ui.UiLoader;
import com.cyvetra.util.FixedMath;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * A ScrollBar field. The ScrollBar sizes and moves its content widget (the
 * thumb) according to its thumb size and offset.
 */
public class ScrollBar extends Widget implements Task {

	/**
	 * Thumb widget, read in readTree only when the stream's type code is not -1; setThumbOffset
	 * and copyTo dereference it.
	 */
	private Widget content;
	/**
	 * Fixed-point fraction of the bar length covered by the thumb, clamped to [0, FixedMath.one].
	 */
	private int thumbOffset;
	/**
	 * Fixed-point scroll position, clamped to [0, FixedMath.one] by setOffset.
	 */
	private int offset;
	/**
	 * Time in milliseconds until which the bar stays shown; 0 means no task is scheduled.
	 */
	private long holdUntil;
	private int pendingCode;

	private boolean horizontal = false;
	private int pressX = 0;
	private int pressY = 0;
	private int startOffset = 0;
	/**
	 * True when the thumb covers all of the bar or none of it, in which case nothing is drawn; it
	 * starts true until setThumbOffset picks an in-between size.
	 */
	private boolean atLimit = true;

	/**
	 * Creates a new ScrollBar.
	 */
	public ScrollBar() {
		this(20);
	}

	private ScrollBar(int type) {
		super(type);
	}

	@Override
	protected final void paintChildren(ClippedBatch batch) {
		if (!atLimit) {
			// The current clip is saved so it can be restored after the thumb is painted with its
			// own narrower clip.
			int clipWidth = batch.getClipWidth();
			int clipHeight = batch.getClipHeight();
			int clipX = batch.getClipX();
			int clipY = batch.getClipY();

			super.paintChildren(batch);

			// With the offset at one half and the thumb covering a quarter, the thumb moves half
			// of the remaining three quarters of the bar's length.
			int taskX = horizontal ? FixedMath.mul(offset, FixedMath.mul(
					getWidth(), FixedMath.one - thumbOffset)) : 0;
			int taskY = horizontal ? 0 : FixedMath.mul(offset, FixedMath.mul(
					getHeight(), FixedMath.one - thumbOffset));

			batch.translate(taskX, taskY);

			batch.setClip(content.posX, content.posY, content.width,
					content.height);

			content.paint(batch);

			// Undoing the translation keeps anything painted afterwards at its normal position.
			batch.translate(-taskX, -taskY);

			batch.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	@Override
	public final void readTree(DataInputStream input) throws IOException {
		// The type code comes before the superclass data in the stream; -1 marks a bar stored
		// without a thumb.
		short typeCode = input.readShort();

		super.readTree(input);

		if (typeCode != -1) {
			Widget value = UiLoader.createControl(input.readUnsignedByte());

			value.readProperties(input);
			this.content = value;
		}
	}

	/**
	 * Updates the orientation of the ScrollBar.
	 *
	 * @param horizontal
	 * 		true for a horizontal ScrollBar.
	 */
	public final void refreshValue(boolean horizontal) {
		this.horizontal = horizontal;
	}

	@Override
	public final boolean dispatchEvent(byte eventType, int x, int y, float deltaX,
			float deltaY) {
		switch (eventType) {
		// The press point and current offset become the baseline, so each drag moves relative to
		// where the touch began rather than accumulating.
		case 20: // touch down
			pressX = x;
			pressY = y;

			startOffset = offset;
			break;
		case 22: // drag
			if (horizontal) {
				int length = getWidth();

				// A zero length would make the divisor zero, so the drag is ignored until the bar
				// has a size.
				if (length != 0) {
					// Dividing the drag distance by the free travel length means dragging across
					// the whole uncovered length changes the offset by one; setOffset clamps the
					// result.
					setOffset(startOffset
							+ FixedMath.div(x - pressX, FixedMath.mul(length,
									FixedMath.one - thumbOffset)));

					// The hook runs after every drag step, even when clamping left the offset
					// unchanged.
					onOffsetChanged();
				}
			} else {
				int length = getHeight();

				if (length != 0) {
					setOffset(startOffset
							+ FixedMath.div(y - pressY, FixedMath.mul(length,
									FixedMath.one - thumbOffset)));

					onOffsetChanged();
				}
			}
			break;
		default:
			return super.dispatchEvent(eventType, x, y, deltaX, deltaY);
		}

		return true;
	}

	@Override
	public final boolean execute(int loopCount) {
		return System.currentTimeMillis() >= holdUntil;
	}

	@Override
	public final void onRemoved(int finalLoopCount) {
		// Resetting holdUntil to 0 makes the next setOffset schedule the task again.
		this.holdUntil = 0;
		visible = false;
	}

	@Override
	public final void paint(ClippedBatch batch) {
		if (visible) {
			paintSelf(batch);
		}
	}

	@Override
	public final void readState(DataInputStream input) throws IOException {
		Widget prototype = UiLoader.getControlById(input.readShort());

		if (prototype != null) {
			prototype.copyTo(this);
		}

		super.readState(input);
	}

	/**
	 * Sets the thumbOffset of the ScrollBar.
	 *
	 * @param percent
	 * 		new thumbOffset.
	 */
	public final void setThumbOffset(int percent) {
		int oldThumbOffset = thumbOffset;

		thumbOffset = Math.min(FixedMath.one, Math.max(0, percent));

		if (thumbOffset != oldThumbOffset) {
			// The thumb is laid out at its full size first, then scaled: a thumb 80 high with
			// thumbOffset at one quarter becomes 20 high.
			content.computeLayout(this);

			if (horizontal) {
				int contentWidth = FixedMath.toInt(FixedMath.mul(FixedMath
						.toFixed(content.getWidth()), thumbOffset));

				content.setSize(contentWidth, content.height);
			} else {
				int contentHeight = FixedMath.toInt(FixedMath.mul(FixedMath
						.toFixed(content.getHeight()), thumbOffset));

				content.setSize(content.width, contentHeight);
			}

			atLimit = thumbOffset == FixedMath.one || thumbOffset == 0;

			content.invalidate();
		}
	}

	@Override
	protected final void onDetached(Widget parent) {
		super.onDetached(parent);
	}

	@Override
	public final void readProperties(DataInputStream input) throws IOException {
		Widget prototype = UiLoader.getControlById(input.readShort());

		if (prototype != null) {
			prototype.copyTo(this);
		}

		super.readProperties(input);
	}

	@Override
	public final Widget copyTo(Widget dst) {
		// With no destination, a new bar of the same type is created.
		ScrollBar copy = (ScrollBar) dst;

		if (copy == null) {
			copy = new ScrollBar(type);
		}

		super.copyTo(copy);

		copy.content = content.copyTo(null);
		// holdUntil and pendingCode are not copied, so the copy starts with no scheduled task.
		copy.thumbOffset = thumbOffset;
		copy.offset = offset;
		copy.horizontal = horizontal;
		copy.pressX = pressX;
		copy.pressY = pressY;
		copy.startOffset = startOffset;
		copy.atLimit = atLimit;

		return copy;
	}

	/**
	 * Sets the offset of the ScrollBar.
	 *
	 * @param percent
	 * 		new offset.
	 */
	public final void setOffset(int percent) {
		int oldOffset = offset;

		offset = Math.min(FixedMath.one, Math.max(0, percent));

		// A repaint is requested only when clamping produced a different value.
		if (offset != oldOffset) {
			invalidate();
		}

		pendingCode = 355;

		// holdUntil of 0 means the bar is not currently scheduled, so only the first call in a
		// burst schedules it.
		if (holdUntil == 0) {
			TaskWorker.instance.scheduleWithRepeat(this, 0, 100, 500);

			visible = true;
		}

		// Each call extends the hold, so continuous dragging keeps the bar visible until 500 ms
		// after the last change.
		holdUntil = System.currentTimeMillis() + 500;
	}

	/**
	 * Returns the current offset.
	 *
	 * @return the ScrollBar's offset.
	 */
	public final int getOffset() {
		return offset;
	}

	/**
	 * An overrideable method for reacting to changes in offset.
	 */
	protected void onOffsetChanged() {
		// Do nothing by default.
	}

}

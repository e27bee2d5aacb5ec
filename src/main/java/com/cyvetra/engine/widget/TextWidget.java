/*
 * Widget that displays an AnimationModel built from text, falling back to the model's extents when
 * no explicit size is set. The first paint schedules a TextListener task to advance the animation.
 * relayout and notifyListener cancel that task, and notifyListener also releases the model. Every
 * access to the model is synchronized on the model object.
 */
package com.cyvetra.engine.widget;

import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.data.AnimationModel;
import com.cyvetra.engine.task.Task;
import com.cyvetra.engine.task.TaskWorker;
import com.cyvetra.util.Alignment;
import com.cyvetra.util.AppLog;

import java.io.DataInputStream;
import java.io.IOException;

public class TextWidget extends Widget {
	AnimationModel text;
	private int textWidth;
	private int textHeight;
	Task updater;
	private int align = 0;
	protected Alignment anchor = Alignment.DEFAULT;

	public TextWidget() {
		this(9);
	}

	private TextWidget(int type) {
		super(type);
	}

	/**
	 * Caches the model's extents for the size fallbacks; a null model sets both to zero.
	 */
	private TextWidget setData(AnimationModel model) {
		text = model;
		if (text != null) {
			synchronized (text) {
				this.textWidth = text.getHeight();
				this.textHeight = text.getWidth();
			}
		} else {
			textWidth = 0;
			textHeight = 0;
		}
		return this;
	}

	static void access$600(TextWidget pthis) {
		pthis.updater = null;
	}

	@Override
	public final int getWidth() {
		// A width of 0 means unset and falls back to the cached text width.
		return (super.getWidth() != 0) ? super.getWidth() : textWidth;
	}

	public final void setScale(float scale) {
		if (text != null) {
			synchronized (text) {
				text.setScale(scale);
			}
		}
	}

	public final void execute(int action) {
		if (text != null) {
			synchronized (text) {
				text.setAction(action, -1);
			}
		}
	}

	@Override
	protected final void paintChildren(ClippedBatch batch) {
		if (text != null) {
			// A task is created only when none is held, so this field schedules at most one task
			// at a time.
			if (updater == null) {
				updater = new TextListener(this);
				TaskWorker.instance.schedule(updater, 0);
			}
			text.draw(batch);
		}
	}

	@Override
	public final void readTree(DataInputStream dis) throws IOException {
		super.readTree(dis);
	}

	@Override
	public final boolean setProperty(String n, Object val) {
		boolean handled = true;
		// The value's type, not the name, decides: null clears, a String builds a new model, an
		// AnimationModel is used as is, and anything else goes to the superclass.
		if (val == null) {
			setData((AnimationModel) null);
		} else if (val instanceof String) {
			setText((String) val);
		} else if (val instanceof AnimationModel) {
			setData((AnimationModel) val);
		} else {
			handled = super.setProperty(n, val);
		}
		return handled;
	}

	@Override
	public final void readState(DataInputStream dis) throws IOException {
		// Stream order: unsigned align byte, UTF text, unsigned anchor byte, then the base state;
		// readProperties reads the same layout.
		align = dis.readUnsignedByte();
		setText(dis.readUTF());
		anchor = Alignment.fromValue(dis.readUnsignedByte());
		super.readState(dis);
	}

	public final TextWidget setText(String txt) {
		// Null or empty text leaves no model, so the sizes fall back to 0.
		if (txt != null && txt.length() != 0) {
			setData(new AnimationModel(txt));
		} else {
			setData((AnimationModel) null);
		}

		return this;
	}

	@Override
	public final void readProperties(DataInputStream dis) throws IOException {
		align = dis.readUnsignedByte();
		setText(dis.readUTF());
		anchor = Alignment.fromValue(dis.readUnsignedByte());
		super.readProperties(dis);
	}

	@Override
	public final int getHeight() {
		return (super.getHeight() != 0) ? super.getHeight() : textHeight;
	}

	@Override
	public final Widget copyTo(Widget temp) {
		TextWidget clone = (TextWidget) temp;
		if (clone == null) {
			clone = new TextWidget(type);
		}
		super.copyTo(clone);
		clone.align = align;
		clone.textWidth = textWidth;
		clone.textHeight = textHeight;
		if (text != null) {
			// The model is copied, not shared; when this widget has none, the target keeps its
			// own.
			clone.text = text.copy();
		}
		clone.anchor = anchor;
		return clone;
	}

	public final AnimationModel getData() {
		return text;
	}

	@Override
	public final Widget addChild(Widget child) {
		return null;
	}

	public final int getBaseline() {
		int value;

		if (text != null) {
			synchronized (text) {
				value = text.getActionIndex();
			}
		} else {
			value = 0;
		}

		return value;
	}

	@Override
	public final void relayout() {
		if (updater != null) {
			TaskWorker.instance.removeTask(updater);
			updater = null;
		}
		if (text != null) {
			synchronized (text) {
				try {
					if (text != null) {
						text.setDirection(align);
						Alignment align = anchor;
						int cx;
						int cy;
						// Offset from the anchor within the widget, then corrected by the
						// magnitude of the model's top and right values.
						cx = 0 + align.offsetX(getWidth(), textWidth);
						cy = 0 + align.offsetY(getHeight(), textHeight);
						cx = cx + Math.abs(text.getTop());
						cy = cy + (textHeight - Math.abs(text.getRight()));
						text.setOffset(cx, cy);
					}
				} catch (Exception e) {
					AppLog.logException(this, e);
				}
			}
		}
		clearDirty();
	}

	@Override
	public final int[] computeBounds() {
		// Returns the position with the size replaced by the model's extents when a model exists,
		// and applies that size.
		lockLayout();
		int data[] = { posX, posY, width, height };
		if (text != null) {
			synchronized (text) {
				data[2] = text.getHeight();
				data[3] = text.getWidth();
			}
		}
		setSize(data[2], data[3]);
		return data;
	}

	@Override
	public final void notifyListener() {
		if (updater != null) {
			TaskWorker.instance.removeTask(updater);
			updater = null;
		}
		if (text != null) {
			synchronized (text) {
				text.release();
				// With the model dropped, paint draws nothing until new text is set.
				text = null;
			}
		}
		super.notifyListener();
	}
}

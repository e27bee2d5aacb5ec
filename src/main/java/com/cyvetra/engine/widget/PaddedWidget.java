/*
 * TextItem, type 4 by default. For type 4, its stream readers first copy a template control found
 * by a short id, then read script and text fields, each preceded by a presence flag, and then
 * defer to the superclass. readState also reads a mode byte and four inset bytes and takes the
 * scripts as focus, select, activate; readProperties takes them as activate, select, focus.
 */
package com.cyvetra.engine.widget;

import com.cyvetra.engine.ui.UiLoader;

import java.io.DataInputStream;
import java.io.IOException;

public class PaddedWidget extends TextItem {

	protected byte mode = 0;
	protected byte insetLeft = -1;
	protected byte insetTop = -1;
	protected byte insetRight = -1;
	protected byte insetBottom = -1;

	public PaddedWidget() {
		this(4);
	}

	public PaddedWidget(int type) {
		super(type);
	}

	@Override
	public final Object getProperty(String n) {
		// Index 4 of attributeNames answers with the selection state as a Boolean; other names go
		// to the superclass.
		if (attributeNames[4].equals(n)) {
			return Boolean.valueOf(isSelected());
		} else {
			return super.getProperty(n);
		}
	}

	@Override
	public final void setSize(int width, int height) {
		super.setSize(width, height);
	}

	@Override
	protected void onChildRemoved(Widget child) {
		super.onChildRemoved(child);
	}

	@Override
	public void readTree(DataInputStream dis) throws IOException {
		// The four display shorts and the repeatable flag are present only when the leading
		// boolean is true.
		readEnabled = dis.readBoolean();
		if (readEnabled) {
			focusDisplay = dis.readShort();
			selectDisplay = dis.readShort();
			disabledDisplay = dis.readShort();
			focusSelectDisplay = dis.readShort();
			repeatable = dis.readBoolean();
		}
		super.readTree(dis);
	}

	@Override
	public void readState(DataInputStream dis) throws IOException {
		Widget template;
		if (type == 4) {
			template = UiLoader.getControlById(dis.readShort());
			if (template != null) {
				// Template values go in first, so the fields read afterwards override them.
				template.copyTo(this);
			}
			mode = dis.readByte();
			if (dis.readBoolean()) {
				setFocusScript(dis.readUTF());
			}
			if (dis.readBoolean()) {
				setSelectScript(dis.readUTF());
			}
			if (dis.readBoolean()) {
				setActivateScript(dis.readUTF());
			}
			if (dis.readBoolean()) {
				setText(dis.readUTF());
			}
			insetLeft = dis.readByte();
			insetTop = dis.readByte();
			insetRight = dis.readByte();
			insetBottom = dis.readByte();
		}
		super.readState(dis);
	}

	@Override
	public void readProperties(DataInputStream dis) throws IOException {
		Widget template;
		if (type == 4) {

			template = UiLoader.getControlById(dis.readShort());
			if (template != null) {
				template.copyTo(this);
			}

			if (dis.readBoolean()) {
				setActivateScript(dis.readUTF());
			}
			if (dis.readBoolean()) {
				setSelectScript(dis.readUTF());
			}
			if (dis.readBoolean()) {
				setFocusScript(dis.readUTF());
			}
			if (dis.readBoolean()) {
				setText(dis.readUTF());
			}
		}
		super.readProperties(dis);
	}

	@Override
	public Widget copyTo(Widget temp) {
		PaddedWidget widget = (PaddedWidget) temp;
		if (widget == null) {
			// With no target, a fresh instance of the same type is built; a target of another
			// class fails the cast.
			widget = new PaddedWidget(type);
		}
		super.copyTo(widget);
		widget.mode = mode;
		widget.insetLeft = insetLeft;
		widget.insetTop = insetTop;
		widget.insetRight = insetRight;
		widget.insetBottom = insetBottom;
		widget.text = text;
		return widget;
	}
}

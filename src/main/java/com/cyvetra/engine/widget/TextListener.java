/*
 * Task for a TextWidget: it updates the widget's animation while shown, finishes once no visible
 * ancestor remains, and clears the widget's updater when removed.
 */
package com.cyvetra.engine.widget;

import com.cyvetra.engine.task.Task;

final class TextListener implements Task {
	final TextWidget widget;

	TextListener(TextWidget widget) {
		this.widget = widget;
	}

	@Override
	public final boolean execute(int dt) {
		if (widget.isShown() && widget.text != null) {
			widget.text.update();
		}
		return !widget.hasVisibleAncestor();
	}

	@Override
	public final void onRemoved(int dt) {
		TextWidget.access$600(widget);
	}
}

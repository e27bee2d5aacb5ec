/*
 * Focus controller with a root widget, keeping a reference to its Screen.
 */
package com.cyvetra.engine.widget;

import com.cyvetra.engine.ui.FocusController;

final class ScreenFocus extends FocusController {
	final Screen screen;

	ScreenFocus(Screen screen, Widget root) {
		super(root, false);
		this.screen = screen;
	}
}

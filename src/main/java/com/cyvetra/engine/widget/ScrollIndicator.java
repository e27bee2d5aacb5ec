package com.cyvetra.engine.widget;

/**
 * A ScrollIndicator field. Housed by ScrollPane; these are widgets displayed on
 * either end of the ScrollPane to show whether there are more contents past
 * the visible areas.
 */
public final class ScrollIndicator extends Widget {

	final ScrollPane pane;

	/**
	 * Creates a new ScrollIndicator field.
	 *
	 * @param pPane the controlling ScrollPane.
	 * @param pName the tag name.
	 */
	public ScrollIndicator(ScrollPane pPane, String pName) {
		super(pName);

		pane = pPane;
	}

}

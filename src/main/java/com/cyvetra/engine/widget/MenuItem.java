package com.cyvetra.engine.widget;

//软按键项目
public final class MenuItem extends Page {
	/** The screen to which to menu item applies */
	final Screen owner;
	/** Whether this item is visible */
	private boolean visible2;
	/** Whether the item is active */
	boolean active3;
	/** Whether this is the first of the screen's two soft-key menu items */
	private boolean primary;
	/** Whether this item is one of the screen's default menu items */
	private boolean root;
	
	public MenuItem(Screen owner, String key, boolean primary, boolean root) { 
		super(key);
		visible2 = true;
		active3 = true;
		this.owner = owner;
		this.primary = primary;
		this.root = root;
	}
	
	public final boolean isScrollable() { 
		return !owner.updateSoftKeys(this, root, 
				root && this == owner.leftMenuDefault || !root && this == owner.leftMenu) ? 
				super.isScrollable() : true; 
	}

	public final void releaseFocus() {
		owner.updateMenus();
		super.releaseFocus();
	}

	public final void setVisible(boolean v) {
		visible2 = v;
		depth();
	}
	
	final void depth() { visible = visible2 && active3; }
}

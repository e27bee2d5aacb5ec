/*
 * Text widget that can be focused, selected and disabled. Its text is mirrored into an empty-text
 * TextLabel child. Each state combination can swap in a display sub-item copied from a template,
 * and that sub-item is painted instead of the children. Key actions and input events run stored
 * scripts through UiLoader. An InputListener, once set, takes over painting and, while active,
 * input.
 */
package com.cyvetra.engine.widget;

import com.cyvetra.engine.callback.InputListener;
import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.ui.FocusController;
import com.cyvetra.engine.ui.UiLoader;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class TextItem extends Widget {
	protected String text;
	/**
	 * enabled decides isFocusable, while active gates input handling and picks the disabled
	 * display. setEnabled sets both.
	 */
	protected boolean enabled = true, focused;
	
	/**
	 * When true, readTree reads an enabled flag ahead of the rest of the tree.
	 */
	protected boolean readEnabled = true;
	
	/**
	 * The setters keep these equal to the matching scripts, but copyTo copies them separately.
	 */
	protected String focusCommand, selectCommand; 
	private String focusScript, selectScript, activateScript;

	protected boolean active = true;
	/**
	 * Set when update finds no focus host. onDetached replays update and clears it.
	 */
	private boolean pendingFocus;
	protected TextLabel labelChild;
	
	protected boolean repeatable;
	
	/** @param focusDisplay alternate item to paint when this item has focus */
    protected short focusDisplay = -1;
    /** @param selectDisplay alternate item to paint when this item is selected */
    protected short selectDisplay = -1;
    /** @param focusSelectDisplay alternate item to paint when this item is focused and selected */
    protected short focusSelectDisplay = -1;
    /** @param disabledDisplay alternate item to paint when this item is disabled */
    protected short disabledDisplay = -1;
	
    /**
     * A template copy painted in place of this item's own children. Its parent is this item's
     * parent, but it is never added as a child.
     */
    protected TextItem subItem;
    private InputListener handler;
    private int handlerId;
    private boolean selected;
    private String enterScript;
	
	/**
	 * Type 12 makes readState and readProperties read a template id first.
	 */
	public TextItem() { super(12); }

	public TextItem(String display) { super(display); }
	
	public TextItem(int type) { super(type); }
	
	public final void setFocusScript(String script) { 
		focusScript = script;
		focusCommand = script;
	}
	
	public final void setSelectScript(String script) { 
		selectScript = script;
		selectCommand = script;
	}
	
	protected final boolean isReadEnabled() { return readEnabled; }
	
	public final boolean isActive() { return active; }
	
	public final boolean isHandled() { return handler != null && handler.isActive(handlerId); }

	public final String getText() { return text; }

	public final void setEnterScript(String script) { enterScript = script; }

	/** Gives this item focus, or defers it until a focus host is available */
	public void update() {
		if (isFocusable()) {
			FocusController focusContainer = getHost();
			// Without a host, focus is deferred through pendingFocus instead of being lost.
			if (focusContainer != null) focusContainer.setFocus(this);
			else pendingFocus = true;
		}
	}
	
	public final TextLabel getLabelChild() {
		// Caches the first direct TextLabel child whose text is empty. setText later fills that
		// label, and the cache is what keeps it found afterwards.
		if (labelChild == null) {
			Widget descendant = getFirstChild();
			while (descendant != null) {
				if (descendant != null && descendant instanceof TextLabel) {
					TextLabel desc = (TextLabel)descendant;
					if ("".equals(desc.text)) {
						labelChild = desc;
						break;
					}
				}
				descendant = descendant.next;
			}
		}
		return labelChild;
	}
	
	public final boolean isSelected() { return selected; }
	
	public final boolean refreshIfNamed(String key) {
		boolean value = super.refreshIfNamed(key);
		if (subItem != null) {
			// The current display sub-item picks up this item's child states again.
			subItem.applyChildren(this);
			subItem.invalidate();
		}
		return value;
	}
	
	public boolean isScrollable() {
		// When repeatable, selection is toggled first. True comes back only if an activate script
		// ran, so a toggle alone returns false.
		boolean launched = true;
		if (repeatable) setSelected(!selected);
		if (activateScript != null) runScript(activateScript, true);
		else launched = false;
		return launched;
	}
	
	protected void onAttached(Widget parent) {
		focused = false;
		updateDisplay();
	}
	
	protected void onDetached(Widget root) {
		super.onDetached(root);
		if (pendingFocus) {
			update();
			pendingFocus = false;
		}
	}
	
	private final void releaseFocus() {
		// Asks the host to move focus forward, then back, and clears focus only if it still rests
		// on this item after both moves. It does nothing unless this item is focused.
		if (focused) {
			FocusController focusContainer = getHost();
			if (focusContainer != null) {
				focusContainer.updateFocus(true);
				if (focusContainer.getFocus() == this) {
					focusContainer.updateFocus(false);
					if (focusContainer.getFocus() == this) focusContainer.setFocus(null);
				}
			}
		}
	}

	public boolean isFocusable() { return enabled; }
	
	public final boolean isBlocking() { return focused; }
	
	protected void onChildRemoved(Widget child) { 
		focused = true; 
		updateDisplay();
	}
	
	public final boolean onKey(byte action) {
		switch (action) {
		// Action 30 marks the item focused and runs the focus script. Action 31 clears focused and
		// runs the select script. Both notify the children, with opposite flags, and return true.
		// Any other action goes to the superclass.
		case 30:
			focused = true;
			if(focusScript != null) runScript(focusScript, false);
			notifyChildren(this, false);
			break;
			
		case 31:
			focused = false;
			if(selectScript != null) runScript(selectScript, false);
			notifyChildren(this, true);
			break;
			
		default:
			return super.onKey(action);
		}
		return true;
	}
	
	public boolean runEnterScript() {
		boolean success = false;
        if (enterScript != null) {
            runScript(enterScript, false);
            success = true;
        } else if (activateScript != null) { // a widget read from a screen file: its action is the script to run
            runScript(activateScript, true);
            success = true;
        }
        return success;
	}

	public final void setActivateScript(String script) { activateScript = script; }

	public boolean setProperty(String key, Object value) {
		boolean matched = true;
		// Any key is accepted. A null, String, Integer, Float or Double value becomes the text, so
		// setProperty with key x and value 5 sets text "5". Other types go to the superclass.
		if (value == null) setText((String)null);
		else if (value.getClass() == String.class) setText((String)value);
		else if (value.getClass() == Integer.class) setText(((Integer)value).toString());
		else if (value.getClass() == Float.class) setText(((Float)value).toString());
		else if (value.getClass() == Double.class) setText(((Double)value).toString());
		else matched = super.setProperty(key, value);
		return matched;
	}
	
	public Object getProperty(String key) {
		Object value = null;
		if (attributeNames[7].equals(key)) value = Boolean.valueOf(focused);
		else if (attributeNames[4].equals(key)) value = Boolean.valueOf(selected);
		else if (attributeNames[12].equals(key)) {
			if (activateScript == null) value = null;
			else {
			    String script = activateScript;
			    // Only one leading marker is dropped: "~abc" parses "abc", while "~^abc" parses
			    // "^abc".
			    if (script.startsWith("~") || script.startsWith("^")) script = script.substring(1);
				value = UiLoader.parseAction(script, this);
			}
		} else if (attributeNames[6].equals(key)) value = text;
		else value = super.getProperty(key);
		return value;
	}
	
	public final void refreshValue(boolean active) {
		this.active = active;
		updateDisplay();
	}
	
    private void updateDisplay() {
        // Precedence is inactive, then focused, then selected. Example: active, focused and
        // selected chooses focusSelectDisplay, named "displayFocusSelect". An index of -1 leaves
        // no sub-item.
        boolean y = !active;
        String display = y ? "displayDisenabled" : focused ? selected ? 
                "displayFocusSelect" : "displayFocus"
                : selected ? "displaySelect" : null;
        short index = y ? disabledDisplay : focused ? selected ? focusSelectDisplay :
                focusDisplay : selected ? selectDisplay : -1;

        // The old sub-item is unhooked before it is replaced or dropped.
        if (subItem != null) subItem.parent = null;
        if (index == -1) subItem = null;
        else {
            // The template must copy into a TextItem for this cast to hold.
            subItem = (TextItem)UiLoader.getControlById(index).copyTo(null);
            subItem.name = display;
            subItem.setText(text); // apply text data to new sub item
            subItem.applyChildren(this); // apply desired child states from this item
            subItem.parent = parent;
        }
    }
    
    private void applyChildren(Widget props) {
        // For each named child of props, the widget with the same name in this tree takes its
        // state. TextItems recurse, and other widgets restore visibility from the child's appended
        // state.
        Widget child = props.getFirstChild();
        while (child != null) {
            if (child.hasName()) {
                Widget item = findByName(child.name);
                if (item != null) {
                    if (item instanceof TextItem) ((TextItem)item).applyChildren(child);
                    else {
                        item.restoreVisible(child.appendState((Vector)null));
                    }
                }
            }
            child = child.next;
        }
    }
    
    public final void setHandler(int handlerId, InputListener handler) {
        this.handlerId = handlerId;
        this.handler = handler;
    }
	
	public Widget copyTo(Widget destination) {
		TextItem props = (TextItem)destination;
		// A null destination gets a new TextItem of the same type. The handler is shared by
		// reference. text, selected, subItem and enterScript are not set here.
		if (props == null) props = new TextItem(type);
		super.copyTo(props);
		props.focusDisplay = focusDisplay;
		props.selectDisplay = selectDisplay;
		props.focusSelectDisplay = focusSelectDisplay;
		props.disabledDisplay = disabledDisplay;
		props.enabled = enabled;
		props.focused = focused;
		props.focusScript = focusScript;
		props.selectScript = selectScript;
		props.focusCommand = focusCommand;
		props.selectCommand = selectCommand;
		props.active = active;
		props.pendingFocus = pendingFocus;
		props.activateScript = activateScript;
		props.handlerId = handlerId;
		props.handler = handler;
		props.repeatable = repeatable;
		return props;
	}
	
	public final void disable() {
		enabled = false;
		// Focus is released only if this item currently holds it.
		releaseFocus();
	}

	/** A button enabled takes a finger again (its focus and its action); a disabled one does nothing. */
	public final void setEnabled(boolean enabled) {
		// Disabling releases focus first. refreshValue then mirrors enabled into active and
		// rebuilds the display.
		if (!enabled) disable();
		this.enabled = enabled;
		refreshValue(enabled);
	}

	public void readTree(DataInputStream input) throws IOException {
		// This flag is read ahead of the tree only when readEnabled is set.
		if (readEnabled) enabled = input.readBoolean();
		super.readTree(input);
	}
    
	public void readState(DataInputStream input) throws IOException {
		if (type == 12) {
			// The short template id is always consumed. An unknown id just skips the copy, and the
			// template's values can be overwritten by the state read next.
			Widget template = UiLoader.getControlById(input.readShort());
			if (template != null) template.copyTo(this);
		}
		super.readState(input);
	}
	
	public void setText(String text) {
		this.text = text;
		TextLabel childLabel = getLabelChild();
		if (childLabel != null) childLabel.setText(text);
		invalidate();
		// The sub-item gets the text too, so the display being painted matches.
		if (subItem != null) subItem.setText(text);
	}
	
	public void setVisible(boolean v) {
		// Hiding releases focus before the superclass hides the item.
		if (!v) releaseFocus();
		super.setVisible(v);
	}
	
	public void removeFromParent() {
		releaseFocus();
		super.removeFromParent();
	}
	
	public void setSelected(boolean select) {
		// An unchanged value returns at once, without rebuilding the display.
		if (selected != select) {
			selected = select;
			updateDisplay();
			invalidate();
		}
	}
	
	public void readProperties(DataInputStream input) throws IOException {
		if (type == 12) {
			Widget template = UiLoader.getControlById(input.readShort());
			if (template != null) template.copyTo(this);
		}
		super.readProperties(input);
	}
	
	public String toString() { 
		return (new StringBuilder()).append(super.toString()).append("^txt=").append(text).toString(); 
	}

	protected void paintChildren(ClippedBatch g2d) {
		// The handler takes precedence over everything. Otherwise the sub-item is placed on this
		// item's bounds and only its children are painted. Its exceptions are printed and
		// swallowed.
		if (handler != null) handler.setLayer(handlerId, g2d);
		else if (subItem != null) {
			try {
				subItem.setBounds(posX, posY, width, height);
				subItem.paintChildren(g2d);
			} catch (Exception ex) { ex.printStackTrace(); }
		} else super.paintChildren(g2d);
	}
	
    public boolean dispatchEvent(byte input, int x, int y, float darg, float darg2) {
        if (isHandled()) {
            // Subtracts this item's position and every ancestor's. Example: an item at 5,5 inside
            // a parent at 10,0 under a root at 0,0 turns 20,8 into 5,3. darg2 is not passed on.
            Widget ancestor = this;
            while (ancestor != null) {
                x -= ancestor.posX;
                y -= ancestor.posY;
                ancestor = ancestor.parent;
            }
            return handler.onInput(handlerId, input, x, y, darg);
        }
        if (active) {
            // Input 21 tries the activate path before the superclass, and input 23 tries it after.
            // For input 24, runEnterScript is evaluated first and so always runs, whatever the
            // superclass returned. An inactive item sends these inputs to the last branch.
            if (input == 21) return isScrollable() ? true : super.dispatchEvent(input, x, y, darg, darg2);
            if (input == 23) return super.dispatchEvent(input, x, y, darg, darg2) ? true : isScrollable();
            if (input == 24) {
                boolean updated = super.dispatchEvent(input, x, y, darg, darg2);
                return runEnterScript() || updated;
            }
        }
        boolean updated;
        // Input 20 on a focusable item is forwarded to an enclosing ScrollPane if one exists. Then
        // focus is taken, and true is always returned.
        if (isFocusable() && input == 20) {
            ScrollPane scrollPane = UiLoader.findAncestorRoot(this);
            if (scrollPane != null) scrollPane.dispatchEvent(input, x, y, darg, darg2);
            update();
            updated = true;
        } else updated = super.dispatchEvent(input, x, y, darg, darg2);
        return updated;
    }

    private String runScript(String script, boolean updateMenu) {
        Widget target = null;
        // With updateMenu, "cmd" removes the type 7 ancestor after running, "~cmd" removes
        // nothing, and "^cmd" or "~^cmd" removes the type 30 ancestor. The markers are stripped
        // before parsing, and the stripped script is returned.
        if (updateMenu) {
            if (!script.startsWith("~")) target = findAncestor(7);
            else script = script.substring(1);
            if (script.startsWith("^")) {
                script = script.substring(1);
                target = findAncestor(30);
            }
        }
        UiLoader.handleCommand(UiLoader.parseAction(script, this));
        if (target != null) target.removeFromParent();
        return script;
    }
}

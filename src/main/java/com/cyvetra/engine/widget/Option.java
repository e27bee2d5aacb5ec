package com.cyvetra.engine.widget;

import com.cyvetra.engine.ui.UiLoader;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * this is used in forms in which a component that allows the user to make a selection by clicking.
 *
 */
public class Option extends PaddedWidget {

    // Constructor that calls super class for usable Option control type
    public Option() {
        this(27);
    }

    private Option(int type) {
        super(type);
        // allows repeatable focus traversal of nodes
        repeatable = true;
    }

    // index identifier on parent selection group
    protected byte index = -1;
    // indicates the status of the group button
    // whether selected or not
    protected boolean selected;

    /**
     * checks/unchecks selectable group button.
     */
    protected final void updateSelection(boolean enabled, boolean dispatchEvent) {
        // if the change should go through the parent group
        if (dispatchEvent) {
            SelectionGroup group = (parent instanceof SelectionGroup ? (SelectionGroup) parent : null);

            // lets the parent group handle the selection
            if (group != null) {
                group.select(this, true);
            }

            // no parent group, applies to option
            else {
                super.setSelected(enabled);
            }

        } else {
            // applies directly to this option
            super.setSelected(enabled);
        }
    }

    /**
     * reads from the data input stream, the data for this component.
     *
     */
    @Override
    public final void readState(DataInputStream in) throws IOException {
        // identifies and fetches from engine's valid set of widgets
        Widget model = UiLoader.getControlById(in.readShort());

        // if the returned control instance is not null
        if (model != null) {
            // copy all properties from widget to this widget
            model.copyTo(this);
        }

        // if the incoming stream boolean returns true
        if (in.readBoolean()) {
            // sets the string for the option
            setText(in.readUTF());
        }

        // if the incoming stream boolean returns true
        if (in.readBoolean()) {
            // sets the hint/focus script for the option
            setFocusScript(in.readUTF());
        }

        // if the incoming stream boolean returns true
        if (in.readBoolean()) {
            // sets the selection script for the option
            setSelectScript(in.readUTF());
        }

        // if the incoming stream boolean returns true
        if (in.readBoolean()) {
            // sets the activate/click script for the option
            setActivateScript(in.readUTF());
        }

        // reads the order of the option
        index = in.readByte();
        // retrieve the related properties from super class
        super.readState(in);
    }

    /**
     * reads the widget properties from the incoming stream data.
     */
    @Override
    public final void readProperties(DataInputStream in) throws IOException {
        // identifies and fetches from engine's valid set of widgets
        Widget model = UiLoader.getControlById(in.readShort());

        // if the returned control instance is not null
        if (model != null) {
            // copy all properties from widget to this widget
            model.copyTo(this);
        }
        super.readProperties(in);
    }

    /**
     * re-applies the selection through the group if this option is selected.
     */
    @Override
    protected final void onChildRemoved(Widget child) {
        super.onChildRemoved(child);
        // if the option is checked
        if (selected) {
            // updates the selection changes on group box
            updateSelection(true, true);
        }
    }

    @Override
    public final void readTree(DataInputStream in) throws IOException {
        super.readTree(in);
        // if the selection flag is present in the stream
        if (isReadEnabled()) {
            // reads the selection flag
            selected = in.readBoolean();
        }
    }

    /**
     * selects or deselects this option through its group.
     */
    @Override
    public final void setSelected(boolean enabled) {
        updateSelection(enabled, true);
    }

    /**
     * copies the properties of this option to the given option, creating one if none is given.
     */
    @Override
    public final Widget copyTo(Widget widget) {
        // option to copy properties to
        Option option = (Option) widget;

        // if there is no option available
        if (option == null) {
            // creates a new instance of option with its type
            option = new Option(type);
        }

        // copy the properties from super elements
        super.copyTo(option);
        // copies value property from the same class type
        option.value = value;
        // copies the order from the same class type
        option.index = index;
        // copies the selection flag from the same class type
        option.selected = selected;

        // returns the new option instance
        return option;
    }

    @Override
    public final void computeLayout(Widget layout) {
        if (index != -1) {
        }
        // an option that no group sizes takes its own place
        if (!FlowContainer.sizesItems(layout))
            super.computeLayout(layout);
    }

    /**
     * returns the value of the option.
     */
    public final String getValue() {
        return value;
    }

    /**
     * value string of this option.
     */
    private String value;

    @Override
    public final boolean isSelectable() {
        return true;
    }
}

package com.cyvetra.engine.widget;

import com.cyvetra.engine.ui.UiLoader;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * lets the user mark/unmark choice.
 *
 */
public class SelectionGroup extends FlowContainer {

    // Constructor that calls super class for usable SelectionGroup control type
    public SelectionGroup() {
        this(28);
    }

    private SelectionGroup(int type) {
        // calls the constructor in super class with specified group box identifier
        super(type);
    }

    /**
     * name passed to the loader when the selection changes.
     */
    private String groupName;

    /**
     * sets the selected button on a group box.
     */
    public final void select(Option option, boolean notify) {
        // only a null option or a child of this group
        if (option == null || option.parent == this) {
            // reset status by previous selection
            selectedValue = null;
            // only when the selection changes
            if (selected != option) {
                // unselects the previous selection
                if (selected != null)
                    selected.updateSelection(false, false);
                // updates the newly selected status
                selected = option;
                // selects the new option
                if (option != null)
                    option.updateSelection(true, false);

                // runs the group's script on a notified change
                if (notify && (groupName != null)) {
                    UiLoader.handleCommand(UiLoader.parseAction(groupName, this));
                }
            }
        }
    }

    @Override
    public final Widget addChild(Widget child) {
        super.addChild(child);

        // if the child is an option
        if (child instanceof Option) {
            // takes the child instance as the selected option
            Option option = (Option) child;
            // only for an option of this group
            if ((option != null) && (option.parent == this)) {
                // checks if the option is selected or matches the selected value
                if (option.isSelected() || (selectedValue != null && selectedValue.equals(option.getValue()))) {
                    // selects the option without firing
                    select(option, false);
                }
            }
        }

        return this;
    }

    /**
     * clears the selection if the selected option is removed.
     */
    @Override
    protected final void onRemoved(Widget child) {
        // not stores it in the group box as valid reference
        if (child == selected)
            select(null, false);
        super.onRemoved(child);
    }

    /**
     * clears the selection and notifies the listener.
     */
    @Override
    public final void notifyListener() {
        // previous selection is destroyed in case any selected or checked option
        selected = null;
        // the current selected text value is flushed
        selectedValue = null;
        super.notifyListener();
    }

    public final Option getSelected() {
        return selected;
    }

    private Option selected = null;
    /**
     * value of the option to select when it is added.
     */
    private String selectedValue;

    @Override
    public final Widget copyTo(Widget widget) {
        SelectionGroup other = (SelectionGroup) widget;

        // if there is no selection group available
        if (other == null) {
            // creates a new instance of selection group with its identifier
            other = new SelectionGroup(this.type);
        }

        // copy the properties from super elements
        super.copyTo(other);

        // copies the group name property from the same class type
        other.groupName = groupName;
        // copies the selected value property from the same class type
        other.selectedValue = selectedValue;

        // returns the new selection group instance
        return other;
    }
}

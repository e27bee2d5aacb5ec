/*
 * Holds named values for a group of widgets and keeps the registered widgets informed when a value
 * changes. addChild registers named widgets as children and makes this node their listener. Each
 * setValue stores the value and then passes the key to every child's refreshIfNamed. getValue
 * looks in the local properties, then in the overridable resolveValue, then in an EntryList
 * provider iterated with an optional ElementFilter. The typed getters and setters are built on
 * these two calls.
 */
package com.cyvetra.engine.ui;

import com.cyvetra.collect.ElementFilter;
import com.cyvetra.collect.EntryList;
import com.cyvetra.collect.ListNode;
import com.cyvetra.engine.widget.SlotLink;
import com.cyvetra.engine.widget.Widget;
import com.cyvetra.util.AppLog;

import java.util.Hashtable;
import java.util.Vector;

public class ViewNode implements ListNode, Observer {
    public Vector children;
    private ViewNode parent;
    private Hashtable properties;
    private Hashtable listeners;
    private Hashtable bindings;
    private ViewNode next;

    public ViewNode() {
    }

    /**
     * Exceptions from the lookup, such as a value that is not an EntryList, yield null.
     */
    private com.cyvetra.collect.EntryList findProvider(String s) {
        try {
            if (listeners != null)
                return (com.cyvetra.collect.EntryList) listeners.get(s);
        } catch (Exception exception) {
        }

        return null;
    }

    /**
     * Throws if the key is missing (null unboxing) or holds a non-Integer; e.g. after
     * setBoolean(k, true) the stored value is the String "true", so getInt(k) fails with
     * ClassCastException.
     */
    public final int getInt(String s) {
        Integer integer = (Integer) getValue(s);
        return integer.intValue();
    }

    protected final void notifyChanged(String s) {
        if (children != null) {
            // Walking from the last index down keeps the remaining indices valid if a child is
            // removed from the Vector during the walk.
            for (int i = children.size() - 1; i >= 0; i--)
                ((Widget) children.elementAt(i)).refreshIfNamed(s);

        }
    }

    public final ViewNode setBoolean(String s, boolean flag) {
        setValue(s, String.valueOf(flag));
        return this;
    }

    /**
     * Second lookup step in getValue, tried only when no local property exists; it returns null
     * here.
     */
    protected Object resolveValue(String s) {
        return null;
    }

    /**
     * The list's next link is kept in field parent and its previous link in field next.
     */
    @Override
    public final void setNext(ListNode listnode) {
        parent = (ViewNode) listnode;
    }

    /**
     * Does nothing while no child has been registered; otherwise it clears the widget's listener
     * before removing it.
     */
    public final void removeChild(Widget widget) {
        if (children != null) {
            widget.setListener(null);
            children.removeElement(widget);
        }
    }

    public final void addChild(Widget widget, boolean flag) {
        // Unnamed widgets are never registered themselves, but with flag set their children are
        // still walked.
        boolean flag1 = widget.hasName();
        if (widget != null && flag1) {
            if (children == null)
                children = new Vector();
            else if (children.contains(widget))
                children.removeElement(widget);
            // Re-adding an existing child moves it to the end instead of duplicating it; then this
            // node becomes its listener and reload is called.
            children.addElement(widget);
            widget.setListener(this);
            widget.reload();
        }
        if (flag) {
            // Named children bound to a nested node are registered there instead.
            for (Widget widget1 = widget.getFirstChild(); widget1 != null; widget1 = widget1.next) {
                // The lookup runs the full getValue chain, and any result that is not a ViewNode,
                // including null, keeps the child in this node.
                Object obj = null;
                if (widget1.hasName())
                    obj = getValue(widget1.name);
                if (obj != null && (obj instanceof ViewNode))
                    ((ViewNode) obj).addChild(widget1, flag);
                else
                    addChild(widget1, flag);
            }

        }
    }

    // A SlotLink attached by Layer.attachLink binds like any other widget (see Scene.attachTo).
    public final void onLinked(SlotLink link, boolean flag) {
        addChild(link, flag);
    }

    public final ViewNode setInt(String s, int i) {
        setValue(s, new Integer(i));
        return this;
    }

    /**
     * Stores first and then notifies, so children reached by notifyChanged see the new value; a
     * null obj makes Hashtable.put throw NullPointerException.
     */
    public final ViewNode setValue(String s, Object obj) {
        if (properties == null)
            properties = new Hashtable();
        properties.put(s, obj);
        notifyChanged(s);
        return this;
    }

    @Override
    public final void setPrev(ListNode listnode) {
        next = (ViewNode) listnode;
    }

    @Override
    public final ListNode getNext() {
        return parent;
    }

    @Override
    public final ListNode getPrev() {
        return next;
    }

    public final Object getValue(String s) {
        Object obj = null;
        ElementFilter obj1 = null;
        if (properties != null)
            obj = properties.get(s);
        try {
            // Lookup order is properties, then resolveValue, then a provider list, and a later
            // step runs only if every earlier one gave null.
            if (obj == null && (obj = resolveValue(s)) == null) {
                com.cyvetra.collect.EntryList entrylist = findProvider(s);
                if (entrylist != null) {
                    if (bindings != null)
                        obj1 = (ElementFilter) bindings.get(s);

                    // The provider's iterator is passed the ElementFilter bound to the same key,
                    // or null when there is none.
                    obj = entrylist.iterator(obj1);
                }
            }
        } catch (Exception exception) {
            // Errors are logged with the key, and whatever value was found so far is returned.
            AppLog.logException(this, (new StringBuilder(" getValue ")).append(s).toString(), exception);
        }
        return obj;
    }

    public final String getString(String s) {
        Object obj = null;
        String s1 = null;
        try {
            // Returns null for a missing key and the value's toString otherwise; e.g. setInt(k, 5)
            // makes getString(k) return "5".
            if ((obj = getValue(s)) != null)
                s1 = obj.toString();
        } catch (Exception exception) {
            AppLog.debug((new StringBuilder(String.valueOf(this)))
                    .append("DataProvider:getString ").append(exception.getMessage())
                    .toString());
        }
        return s1;
    }
}

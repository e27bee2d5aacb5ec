/*
 * Tracks which widget under a root has focus, moves focus to the next focusable widget while
 * taking scroll panes into account, and routes input events with coordinates to widgets.
 * updateFocus searches with Widget.findNextFocus and asks the enclosing ScrollPane, found by
 * UiLoader.findAncestorRoot, to scroll the candidate into view. It then commits the candidate
 * through setFocus, which notifies the old and new widgets. dispatchInput maps coordinates into
 * the root's space and picks a target from the touch target, the focused widget, the hover widget
 * set by setHover, or the widget under the point.
 */
package com.cyvetra.engine.ui;

import com.cyvetra.engine.widget.FlowContainer;
import com.cyvetra.engine.widget.ScrollPane;
import com.cyvetra.engine.widget.TextItem;
import com.cyvetra.engine.widget.Widget;

public class FocusController {
    protected Widget focused;
    protected Widget root;
    /**
     * Widget set by setHover, used as a fallback target for events 21 and 23.
     */
    private Widget hoverTarget;
    /**
     * When true, a focus search that finds nothing clears focus and starts again from root.
     */
    private boolean sticky;
    /**
     * Widget that receives event 22; it is kept across consecutive 22 events and cleared by any
     * other event.
     */
    private Widget touchTarget;

    public FocusController(Widget widget, boolean flag) {
        touchTarget = null;
        root = widget;
        sticky = flag;
    }

    public final Widget getFocus() {
        return focused;
    }

    public final void setHover(Widget widget) {
        hoverTarget = widget;
    }

    // At most two passes: a sticky controller wraps around once from the start.
    public final void updateFocus(boolean flag) {
        // widget is where the search starts, and null means start from root, as after a wrap.
        Widget widget = focused;
        int i = 0;
        do {
            // i is not reset, so a continue in the first pass goes straight to the second pass
            // with widget null, and the return after the loop leaves the outer loop.
            for (; i <= 1; i++) {
                Widget widget1 = widget == null ? root : widget;
                widget1 = widget1.findNextFocus(root, widget, null, flag, null, true, true, true);
                if (widget1 != null) {
                    ScrollPane scrollpane = UiLoader.findAncestorRoot(widget1);
                    if (scrollpane != null) {
                        boolean flag2 = widget != null;
                        // If the pane will not bring the candidate into view, focus stays
                        // unchanged; flag2 is true only when the search started from a focused
                        // widget.
                        if (!scrollpane.scrollIntoView(widget1, flag2))
                            return;
                        // An indicator of the pane is skipped for the next candidate, which is
                        // kept only if it lies outside this pane or is visible in it and not an
                        // indicator; otherwise the indicator itself gets focus.
                        if (scrollpane.isIndicator(widget1)) {
                            Widget widget2 = widget1.findNextFocus(root, widget1, null, flag, null, false, true, true);
                            // With nothing after the indicator, a non-sticky controller leaves
                            // focus unchanged and a sticky one wraps.
                            if (widget2 == null) {
                                if (!sticky)
                                    return;
                                setFocus(null);
                                widget = null;
                                continue;
                            }
                            if (UiLoader.findAncestorRoot(widget2) != scrollpane
                                    || scrollpane.isVisible(widget2) && !scrollpane.isIndicator(widget2))
                                widget1 = widget2;
                        }
                    }
                    setFocus(widget1);
                    return;
                }
                // Nothing was found: a sticky controller wraps, a non-sticky one with no focus
                // stops, and a non-sticky one with focus keeps it and scrolls it back into view.
                if (sticky || focused == null) {
                    if (!sticky)
                        return;
                    setFocus(null);
                    widget = null;
                    continue;
                }
                ScrollPane scrollpane1 = UiLoader.findAncestorRoot(focused);
                if (scrollpane1 != null)
                    scrollpane1.scrollIntoView(focused, true);
                return;
            }

            return;
        } while (true);
    }

    public boolean dispatchInput(byte byte0, int i, int j, float f, float f1) {
        boolean flag = false;
        // Converts i and j into root coordinates by subtracting the position of every ancestor
        // above root; e.g. with parents at x 100 and x 20, an i of 150 becomes 30.
        for (Widget widget = root.parent; widget != null; widget = widget.parent) {
            i -= widget.getPosX();
            j -= widget.getPosY();
        }

        // Event 22 goes to the widget hit by the first 22 event in a row, even if later points
        // fall outside it.
        if (byte0 == 22) {
            if (touchTarget == null) {
                touchTarget = root.hitTest(i, j);
            }

            if (touchTarget != null) {
                flag = touchTarget.dispatchEvent(byte0, i, j, f, f1);
            }
        } else {
            touchTarget = null;
            Widget widget1 = root.hitTest(i, j);
            // For events 21 and 23, the widget under the point gets the event directly only if it
            // is the focused widget or inside it, or through the shared-ancestor rules below; any
            // other event code goes to whatever widget is under the point.
            if (byte0 == 21 || byte0 == 23) {
                if (focused != null) {
                    if (widget1 != null) {
                        // Outside the focus, the targets are tried in this order: the ScrollPane
                        // around the focused widget, a hover target that is itself a ScrollPane,
                        // the ScrollPane around the hover target, and finally the hit widget if it
                        // and the hover target share a non-focusable findAncestor(5) result whose
                        // parent is a FlowContainer.
                        if (!widget1.isDescendantOf(focused) && focused != widget1) {
                            Object obj = UiLoader.findAncestorRoot(focused);
                            if (obj != null)
                                flag = ((Widget) (obj)).dispatchEvent(byte0, i, j, f, f1);
                            else if (hoverTarget != null)
                                if (hoverTarget instanceof ScrollPane) {
                                    flag = hoverTarget.dispatchEvent(byte0, i, j, f, f1);
                                } else {
                                    obj = UiLoader.findAncestorRoot(hoverTarget);
                                    if (obj != null)
                                        flag = ((Widget) (obj)).dispatchEvent(byte0, i, j, f, f1);
                                    else {
                                        Widget widget2 = widget1.findAncestor(5);
                                        Widget widget4 = hoverTarget.findAncestor(5);
                                        if (widget2 != null && widget4 != null && widget2 == widget4
                                                && !widget2.isFocusable() && (widget4.parent instanceof FlowContainer)) {
                                            flag = widget1.dispatchEvent(byte0, i, j, f, f1);
                                        }
                                    }
                                }
                        } else {
                            flag = widget1.dispatchEvent(byte0, i, j, f, f1);
                        }
                    } else {
                        // With nothing under the point, only the focus's ScrollPane or the hover
                        // target's ScrollPane may take the event.
                        Object obj1 = UiLoader.findAncestorRoot(focused);
                        if (obj1 != null)
                            flag = ((Widget) (obj1)).dispatchEvent(byte0, i, j, f, f1);
                        else if (hoverTarget != null)
                            if (hoverTarget instanceof ScrollPane) {
                                flag = hoverTarget.dispatchEvent(byte0, i, j, f, f1);
                            } else {
                                obj1 = UiLoader.findAncestorRoot(hoverTarget);
                                if (obj1 != null) {
                                    flag = ((Widget) (obj1)).dispatchEvent(byte0, i, j, f, f1);
                                }
                            }
                    }
                } else if (hoverTarget != null) {
                    // With no focus the hover rules apply, and in addition a hit TextItem whose
                    // isHandled is true receives the event directly.
                    if (hoverTarget instanceof ScrollPane) {
                        flag = hoverTarget.dispatchEvent(byte0, i, j, f, f1);
                    } else {
                        Widget widget3 = UiLoader.findAncestorRoot(hoverTarget);
                        if (widget3 != null) {
                            flag = widget3.dispatchEvent(byte0, i, j, f, f1);
                        } else if (widget1 != null) {
                            Widget widget5 = widget1.findAncestor(5);
                            Widget widget6 = hoverTarget.findAncestor(5);
                            if (widget5 != null && widget6 != null && widget5 == widget6 && !widget5.isFocusable()
                                    && (widget6.parent instanceof FlowContainer)) {
                                flag = widget1.dispatchEvent(byte0, i, j, f, f1);
                            } else if (widget1 instanceof TextItem && ((TextItem) widget1).isHandled()) {
                                flag = widget1.dispatchEvent(byte0, i, j, f, f1);
                            }
                        }
                    }
                }
            } else if (widget1 != null) {
                flag = widget1.dispatchEvent(byte0, i, j, f, f1);
            }
        }
        // true only when the chosen widget's dispatchEvent returned true; false when no target was
        // found.
        return flag;
    }

    public final void clearFocus() {
        setFocus(null);
    }

    /**
     * Does nothing when the widget is already focused; otherwise focused is updated before onKey
     * 31 goes to the old widget and onKey 30 to the new one, so both callbacks already see the new
     * focus.
     */
    public final void setFocus(Widget widget) {
        if (focused != widget) {
            Widget widget1 = focused;
            focused = widget;
            if (widget1 != null)
                widget1.onKey((byte) 31);
            if (focused != null)
                focused.onKey((byte) 30);
        }
    }

    /**
     * Clears focus first so that updateFocus starts its search from root.
     */
    public final void resetFocus() {
        setFocus(null);
        updateFocus(true);
    }

    public final Widget getRoot() {
        return root;
    }
}

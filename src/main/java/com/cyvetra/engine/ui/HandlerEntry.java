/*
 * List node holding one Invoker for MessageDispatcher, with a removed mark that lets a dispatch in
 * progress defer unlinking.
 */
package com.cyvetra.engine.ui;

import com.cyvetra.collect.ListNode;
import com.cyvetra.engine.callback.Invoker;

final class HandlerEntry implements ListNode {
    Invoker handler;
    HandlerEntry next;
    HandlerEntry prev;
    boolean removed;

    public HandlerEntry(Invoker invoker) {
        handler = invoker;
        removed = false;
    }

    /**
     * The list's next link is kept in field prev and its previous link in field next, and
     * MessageDispatcher walks these fields directly.
     */
    @Override
    public final void setNext(ListNode listnode) {
        prev = (HandlerEntry) listnode;
    }

    @Override
    public final void setPrev(ListNode listnode) {
        next = (HandlerEntry) listnode;
    }

    @Override
    public final ListNode getNext() {
        return prev;
    }

    @Override
    public final ListNode getPrev() {
        return next;
    }
}

/*
 * Delivers a message and its arguments to a list of Invoker handlers until one reports it handled.
 * Each handler is added once with addHandler, and flushHandlers drops all entries. A handler may
 * call flushHandlers or start a nested dispatch while the list is being walked. In that case
 * entries are only marked removed, and they are unlinked after the outermost dispatch returns.
 */
package com.cyvetra.engine.ui;

import com.cyvetra.collect.EntryList;
import com.cyvetra.engine.callback.Invoker;
import com.cyvetra.text.StringUtils;
import com.cyvetra.util.AppLog;

public final class MessageDispatcher {
    private final EntryList handlers = new EntryList();
    /**
     * Number of dispatch calls currently running, nested ones included; removals are deferred
     * while it is above zero.
     */
    private int dispatchDepth;
    private int pendingRemovals;

    public MessageDispatcher() {
        dispatchDepth = 0;
        pendingRemovals = 0;
    }

    // While a dispatch is running, entries are only marked and removed once it ends.
    public final void flushHandlers() {
        for (HandlerEntry handlerentry = (HandlerEntry) handlers
                .getTail(); handlerentry != null; ) {
            HandlerEntry handlerentry1 = handlerentry;
            // The next link is read before the entry may be unlinked, so the walk can continue.
            handlerentry = handlerentry.next;
            if (dispatchDepth == 0) {
                handlers.remove(handlerentry1);
            } else {
                handlerentry1.removed = true;
                pendingRemovals++;
            }
        }
    }

    public final boolean dispatch(Object obj, Object aobj[]) {
        HandlerEntry handlerentry = null;
        AppLog.verbose(this, (new StringBuilder("onMessage ")).append(obj)
                .append(StringUtils.formatArray(aobj)).toString());
        dispatchDepth++;
        // Walks from the tail through each entry's next field and skips entries already marked
        // removed; a handler returning true stops the walk, and one that throws is logged while
        // the walk goes on.
        for (handlerentry = (HandlerEntry) handlers.getTail(); handlerentry != null; handlerentry = handlerentry.next)
            if (!handlerentry.removed) {
                try {
                    if (handlerentry.handler.invoke(obj, aobj))
                        break;
                } catch (Exception exception) {
                    exception.printStackTrace();
                    AppLog.logException(this, exception);
                }
            }

        // handlerentry is non-null only after a break, so the result is true exactly when some
        // handler returned true.
        boolean flag = handlerentry != null;
        dispatchDepth--;
        // Only the outermost dispatch sweeps marked entries, walking from the head through prev
        // and saving the link before each removal.
        if (dispatchDepth == 0 && pendingRemovals != 0) {
            for (HandlerEntry handlerentry1 = (HandlerEntry) handlers
                    .getHead(); handlerentry1 != null; ) {
                HandlerEntry handlerentry2;
                if (handlerentry1.removed) {
                    handlerentry2 = handlerentry1.prev;
                    handlers.remove(handlerentry1);
                    handlerentry1 = handlerentry2;
                } else {
                    handlerentry1 = handlerentry1.prev;
                }
            }

            pendingRemovals = 0;
        }
        return flag;
    }

    public final boolean addHandler(Invoker invoker) {
        HandlerEntry handlerentry = null;
        // Marked entries don't count as present, so a handler flushed during a dispatch can be
        // added again at once; a live duplicate makes the method return false.
        for (handlerentry = (HandlerEntry) handlers.getHead(); handlerentry != null; handlerentry = handlerentry.prev) {
            if (handlerentry.handler != invoker || handlerentry.removed)
                continue;
            break;
        }

        if (handlerentry == null) {
            handlerentry = new HandlerEntry(invoker);
            handlers.append(handlerentry);
            return true;
        }
        return false;
    }

    @Override
    public final String toString() {
        StringBuffer stringbuffer = new StringBuffer("framesHandler :");
        for (HandlerEntry handlerentry = (HandlerEntry) handlers
                .getTail(); handlerentry != null; handlerentry = handlerentry.next) {
            // Lists handlers by simple class name in dispatch order, including entries marked
            // removed.
            String s = handlerentry.handler.getClass().getName();
            stringbuffer.append("\n > ").append(s.substring(s.lastIndexOf('.') + 1));
        }

        return stringbuffer.toString();
    }
}

/*
 * Binds a named script to a carrier object and resolves the calls the script makes. A few built-in
 * names are answered here, and every other name is forwarded to the ScriptHandler set with
 * setHandler. run and runScript call the inherited b method and log any a.a.a.a.b exception
 * together with the carrier.
 */
package com.cyvetra.engine.script;

import a.a.a.a.c;
import com.cyvetra.util.AppLog;

import java.util.Random;
import java.util.Vector;

public final class ScriptRunner extends c implements Runnable {
    private ScriptHandler handler;
    private String name;
    private Object carrier;
    private Object trigger;
    private final Object lock = new Object();

    /**
     * The second argument goes only to the inherited a(String); name only prefixes error logs, and
     * carrier is what _carrier returns.
     */
    public ScriptRunner(String s, String s1, Object obj) {
        name = s;
        carrier = obj;
        a(s1);
    }

    // Names starting with '_' are built-in queries, print/println log their argument,
    // everything else goes to the handler.
    @Override
    public final Object a(String s, Vector vector) {
        try {
            Object obj = null;
            boolean isSys = false;
            if (s.startsWith("_")) {
                isSys = true;
                // _random takes an Integer bound n and yields 0..n-1, because masking with
                // 0x7fffffff clears the sign bit so the remainder is never negative; e.g. a raw -7
                // masks to 2147483641, and % 6 gives 1. A bound of 0 throws ArithmeticException,
                // which is caught below and gives null.
                if ("_random".equals(s)) {
                    Random r = new Random();
                    obj = new Integer((r.nextInt() & 0x7fffffff)
                            % ((Integer) vector.elementAt(0)).intValue());
                } else if ("_carrier".equals(s)) {
                    obj = carrier;
                } else if ("_trigger".equals(s)) {
                    obj = trigger;
                }
            } else if ("print".equals(s)) {
                isSys = true;
                AppLog.verbose((vector.elementAt(0)).toString());
            } else if ("println".equals(s)) {
                isSys = true;
                AppLog.verbose((vector.elementAt(0)).toString());
            }
            // Built-in names, including unknown ones starting with '_', never reach the handler;
            // print and println both just log and return null.
            if (isSys) {
                return obj;
            }

            // Without a handler, every other name yields null.
            if (handler == null) {
                return obj;
            }

            // The arguments are copied from the Vector into an array for the handler; any
            // exception from the handler or from a bad built-in argument is logged as
            // name.function and turns into null.
            Object object[] = new Object[vector.size()];
            vector.copyInto(object);
            return handler.handle(s, object);
        } catch (Exception exception) {
            AppLog.logException((new StringBuilder(String.valueOf(name)))
                    .append(".").append(s).toString(), exception);
            return null;
        }
    }

    public final void runScript() {
        run();
    }

    public final void setHandler(ScriptHandler scripthandler) {
        handler = scripthandler;
    }

    @Override
    public final void run() {
        try {
            b();
        } catch (a.a.a.a.b b1) {
            AppLog
                    .logException(
                            (new StringBuilder(
                                    "执行脚本出错 "))
                                    .append(carrier)
                                    .toString(), b1);
        }
    }
}

/*
 * Callback that ScriptRunner forwards non-built-in script calls to, by name and arguments.
 */
package com.cyvetra.engine.script;

public interface ScriptHandler {
    public abstract Object handle(Object obj, Object aobj[]);
}

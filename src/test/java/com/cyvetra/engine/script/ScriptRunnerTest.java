/*
 * Runs a small script through ScriptRunner and records every call the runner hands to
 * ScriptHandler. The while loop should make two step calls, with n counting down. The if branch
 * should take teleport because ask returns 7, and _carrier() should resolve to the carrier object
 * "gate". The second test checks that a script that fails to parse is logged rather than thrown,
 * and that it never reaches the handler.
 */
package com.cyvetra.engine.script;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ScriptRunnerTest {
    @Test
    public void runsStatementsAndHandsCallsToHandler() {
        final List<String> calls = new ArrayList<String>();
        Object carrier = "gate";
        ScriptRunner runner = new ScriptRunner("DData",
                "int n = 2 # two\nwhile n > 0\n  step(n, \"to_\" + n, this.x)\n  n = n - 1\nendwhile\n"
                        + "if ask() == 7\n  teleport(_carrier(), 'map_01')\nelse\n  fail()\nendif", carrier);
        runner.setHandler(new ScriptHandler() {
            public Object handle(Object name, Object[] args) {
                calls.add(name + Arrays.asList(args).toString());
                // Only ask gets a value back; 7 makes the condition true, so fail() is never
                // called.
                return "ask".equals(name) ? Integer.valueOf(7) : null;
            }
        });
        runner.runScript();
        assertEquals(Arrays.asList("step[2, to_2, this.x]", "step[1, to_1, this.x]", "ask[]",
                "teleport[gate, map_01]"), calls);
    }

    @Test
    public void badScriptIsLoggedNotThrown() {
        ScriptRunner runner = new ScriptRunner("DData", "go(1,", null);
        runner.setHandler(new ScriptHandler() {
            public Object handle(Object name, Object[] args) {
                fail("nothing runs");
                return null;
            }
        });
        // Passes as long as runScript returns without throwing.
        runner.runScript();
    }
}

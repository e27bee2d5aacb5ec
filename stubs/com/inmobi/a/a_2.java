/* Stand-in for the InMobi AdTracker SDK (obfuscated jar, not available): log level setter, does nothing. */
package com.inmobi.a;

public class a_2 {
    public static void a(b_2 level) {
    }
}

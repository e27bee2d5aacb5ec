/* Stand-in for the InMobi AdTracker SDK (obfuscated jar, not available): its log level. */
package com.inmobi.a;

public enum b_2 {
    DEBUG
}

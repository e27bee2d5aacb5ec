/* Stand-in for the InMobi AdTracker SDK (obfuscated jar, not available): init and report calls, which do nothing. */
package com.inmobi.adtracker.androidsdk;

import android.app.Activity;

public class a_2 {
    public static void a() {
    }

    public static void a(Activity activity, String appId) {
    }

    public static void b() {
    }

    public static void a(String goal) {
    }
}

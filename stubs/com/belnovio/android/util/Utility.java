// Stand-in for the player app's Utility, which the plug-in imports and which can't be had:
// only the member the plug-in calls.
package com.belnovio.android.util;

public final class Utility {

    private Utility() {
    }

    public static boolean stringIsEmpty(String s) {
        return s == null || s.length() == 0;
    }
}

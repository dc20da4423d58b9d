package com.belnenex.util;

public class ClickGuard {
    private static long lastClickTime;

    /**
     * True when called again within 500 ms of the last call that returned false.
     */
    public static boolean isFastClick() {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < 500) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}

package com.belnenex.util;

/**
 * Drops repeated taps: a click within 500 ms of the last one let through counts as too fast.
 */
public final class ClickGuard {
    private static long lastClickTime;

    public static synchronized boolean isFastClick() {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < 500) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}

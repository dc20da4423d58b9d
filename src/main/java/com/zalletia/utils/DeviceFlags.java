package com.zalletia.utils;

/**
 * Build-time switches for editions that hide tiles on the home screen; this edition hides none.
 */
public final class DeviceFlags {
    public static final boolean hideMirrorAndShare = false;
    public static final boolean hideFileShare = false;
}

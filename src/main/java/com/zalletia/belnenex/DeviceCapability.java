package com.zalletia.belnenex;

/**
 * What this phone has, read by ContextApp at start, and what the receiver supports, read from its
 * feature word.
 */
public class DeviceCapability {
    private static boolean hasCamera;
    private static boolean hasAutofocus;
    private static boolean arcDevice;
    private static boolean hasMicrophone;
    private static boolean hasFlash;
    private static boolean extendedFeature;

    public static void setHasCamera(boolean value) {
        hasCamera = value;
    }

    public static void setHasAutofocus(boolean value) {
        hasAutofocus = value;
    }

    public static void setArcDevice(boolean value) {
        arcDevice = value;
    }

    public static void setHasMicrophone(boolean value) {
        hasMicrophone = value;
    }

    public static void setHasFlash(boolean value) {
        hasFlash = value;
    }

    public static void setExtendedFeature(boolean value) {
        extendedFeature = value;
    }

    public static boolean isCameraAvailable() {
        return hasCamera;
    }

    public static boolean isCameraAutoFocusAvailable() {
        return hasAutofocus;
    }

    public static boolean isChromeOS() {
        return arcDevice;
    }

    /**
     * Bit 21 of the receiver's feature word: it can send its screen in high resolution.
     */
    public static boolean supportsHighRes() {
        return extendedFeature;
    }
}

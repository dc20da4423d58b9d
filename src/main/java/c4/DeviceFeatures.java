/*
 * Build edition switches: the one constant FULL_EDITION answers every query, either as it is or
 * negated, so changing it flips all five answers together.
 */
package c4;

/**
 * What this build edition shows. This is the full edition.
 */
public class DeviceFeatures {
    private static final boolean FULL_EDITION = true;

    public static boolean isFullEdition() {
        return FULL_EDITION;
    }

    public static boolean isLiteEdition() {
        return !FULL_EDITION;
    }

    public static boolean showsLegalLinks() {
        return FULL_EDITION;
    }

    public static boolean hidesCopyName() {
        return !FULL_EDITION;
    }

    public static boolean usesAccentLinkColor() {
        return FULL_EDITION;
    }
}

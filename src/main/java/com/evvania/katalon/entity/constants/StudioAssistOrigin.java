package com.evvania.katalon.entity.constants;

/**
 * Helper for StudioAssist-origin detection.
 */
public final class StudioAssistOrigin {

    /** Origin value that marks StudioAssist. */
    public static final String VALUE = "STUDIOASSIST";

    private StudioAssistOrigin() {
        // Utility class — do not instantiate.
    }

    /**
     * @param origin raw origin value. Case-sensitive. {@code null} is handled.
     * @return {@code true} iff {@code origin} equals {@link #VALUE}.
     */
    public static boolean isStudioAssist(String origin) {
        // Calling equals on the constant makes a null origin return false instead of throwing
        // NullPointerException.
        return VALUE.equals(origin);
    }
}

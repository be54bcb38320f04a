package de.branotor.progressionnpc.util;

import java.util.UUID;

/**
 * Converts between UUIDs and the 32 hex digits without dashes that Mojang's API uses.
 */
public final class UuidUtil {
    private UuidUtil() {}

    /**
     * Throws IllegalArgumentException when the text is no UUID.
     */
    public static UUID fromUndashed(String undashed) {
        return UUID.fromString(undashed.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5"));
    }

    public static String toUndashed(UUID uuid) {
        return uuid.toString().replace("-", "");
    }
}

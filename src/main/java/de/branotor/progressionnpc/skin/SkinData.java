/*
 * Immutable pairing of a skin id with signed textures, their source player and an update time.
 */
package de.branotor.progressionnpc.skin;

import java.util.UUID;

public record SkinData(
        String skinId,
        String value,
        String signature,
        String sourceName,
        UUID sourceUuid,
        long updatedAtEpochSeconds
) {}

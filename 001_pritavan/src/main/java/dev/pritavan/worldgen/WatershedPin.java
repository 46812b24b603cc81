package dev.pritavan.worldgen;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Pins the watershed (plate) scale of a world: the first time a dimension of a world is planned,
 * the scale in force is written next to its plans, and later loads keep that scale even when the
 * setting has changed since, so an existing world is never reshaped.
 */
public final class WatershedPin {
    private static final String FILE = "watershed.txt";

    private WatershedPin() {
    }

    /**
     * The scale recorded for this dimension and seed, recording {@code configuredScale} when
     * there is none yet (or it was made for another seed). Throws an unchecked exception when the
     * pin can be neither read nor written.
     */
    public static int pinnedScale(Path dimensionDir, long seed, int configuredScale) {
        Path file = dimensionDir.resolve(FILE);
        try {
            if (Files.isRegularFile(file)) {
                // The file holds "seed scale".
                String[] parts = Files.readString(file).trim().split("\\s+");
                if (parts.length == 2 && Long.parseLong(parts[0]) == seed) {
                    return Integer.parseInt(parts[1]);
                }
            }
            Files.createDirectories(dimensionDir);
            Files.writeString(file, seed + " " + configuredScale + "\n");
            return configuredScale;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

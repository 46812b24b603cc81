package dev.pritavan.platform;

import dev.pritavan.Constants;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Overrides for the numbers the quality preset sets. A key named like the getter
 * ({@code gridSpacing=12}, {@code gradeWindowBelow=4.0}, ...) in the settings file, or in the optional
 * {@code pritavan-preset-overrides.properties} beside it (which wins), replaces the preset's value;
 * a missing, unreadable or negative value leaves the preset's value in force.
 */
public final class PresetOverrides {
    static final String FILE_NAME = "pritavan-preset-overrides.properties";

    private static volatile Properties values = new Properties();

    private PresetOverrides() {}

    /** Re-reads the overrides; called while the settings load, after the preset is known. */
    public static void reload(Path configDir, Properties master) {
        Properties next = new Properties();
        if (master != null) next.putAll(master);
        Path file = configDir.resolve(FILE_NAME);
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                next.load(in);
            } catch (Exception e) {
                Constants.LOG.warn("Failed to read {} -- preset values stay", FILE_NAME, e);
            }
        }
        values = next;
    }

    public static int gridSpacing(int presetValue) { return intOr("gridSpacing", presetValue); }
    public static int terrainSampleSpacing(int presetValue) { return intOr("terrainSampleSpacing", presetValue); }
    public static int valleySnapRadius(int presetValue) { return intOr("valleySnapRadius", presetValue); }
    public static int lakeSampleSpacing(int presetValue) { return intOr("lakeSampleSpacing", presetValue); }
    public static int prefetchRadius(int presetValue) { return intOr("prefetchRadius", presetValue); }
    public static double gradeWindowAbove(double presetValue) { return doubleOr("gradeWindowAbove", presetValue); }
    public static double gradeWindowBelow(double presetValue) { return doubleOr("gradeWindowBelow", presetValue); }

    private static int intOr(String key, int presetValue) {
        return (int) doubleOr(key, presetValue);
    }

    private static double doubleOr(String key, double presetValue) {
        String v = values.getProperty(key);
        if (v == null) return presetValue;
        try {
            double d = Double.parseDouble(v.trim());
            return d >= 0 ? d : presetValue;
        } catch (NumberFormatException e) {
            return presetValue;
        }
    }
}

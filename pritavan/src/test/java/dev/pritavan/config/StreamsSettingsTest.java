/*
 * Exercises StreamsSettings loading and saving against properties files in the test config
 * directory. It covers the defaults written on first load, edits that setValues saves in place,
 * clamping on reload, the move of the legacy qualityPreset and plateSize keys to their new names,
 * and the preset-overrides file.
 */
package dev.pritavan.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pritavan.core.config.QualityPreset;
import dev.pritavan.platform.TestPlatform;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StreamsSettingsTest {
    private Path dir;

    @BeforeEach
    void freshFiles() throws Exception {
        // StreamsSettings holds static state, so each test removes all three files and then calls
        // load itself.
        dir = TestPlatform.configDirectory();
        Files.deleteIfExists(dir.resolve("pritavan.properties"));
        Files.deleteIfExists(dir.resolve("pritavan-client.properties"));
        Files.deleteIfExists(dir.resolve("pritavan-preset-overrides.properties"));
    }

    @Test
    void loadsSavesAndReloadsFromTheFile() throws Exception {
        StreamsSettings.load();
        Path file = dir.resolve("pritavan.properties");
        // The first load writes a full file of defaults, minStreamLength 75 among them.
        assertTrue(Files.readString(file).contains("minStreamLength=75"));
        assertEquals(75, StreamsSettings.minStreamLength());

        // The first map carries minStreamLength and the second particleSize; the call applies both
        // at once and writes the file.
        StreamsSettings.setValues(Map.of("minStreamLength", "120"), Map.of("particleSize", "2.0"));
        assertEquals(120, StreamsSettings.minStreamLength());
        assertEquals(2.0, StreamsSettings.particleSize());
        String saved = Files.readString(file);
        // A "# " line still present shows the file was edited, not rewritten bare.
        assertTrue(saved.contains("minStreamLength=120") && saved.contains("# "), "edited in place, comments kept");

        // An edit on disk is read back on the next load, clamped to the allowed range.
        Files.writeString(file, saved.replace("minStreamLength=120", "minStreamLength=5000"));
        StreamsSettings.load();
        // 5000 is above the range, so the load clamps it to 2000.
        assertEquals(2000, StreamsSettings.minStreamLength());
    }

    @Test
    void legacyPresetKeyMigratesAndOverridesApply() throws Exception {
        StreamsSettings.load();
        Path file = dir.resolve("pritavan.properties");
        // The default line terrainAccuracyLevel=MEDIUM is swapped for the legacy key, and an
        // explicit gridSpacing is appended.
        Files.writeString(file, Files.readString(file).replace("terrainAccuracyLevel=MEDIUM", "qualityPreset=HIGH")
                + "gridSpacing=10\n");
        StreamsSettings.load();
        assertEquals(QualityPreset.HIGH, StreamsSettings.qualityPreset());
        assertEquals(10, StreamsSettings.gridSpacing());
        String migrated = Files.readString(file);
        assertTrue(migrated.contains("terrainAccuracyLevel=HIGH"));
        assertFalse(migrated.contains("qualityPreset="));

        // -3 is a negative override, so the assertion expects the HIGH preset's own gridSpacing.
        Files.writeString(dir.resolve("pritavan-preset-overrides.properties"), "gridSpacing=-3\n");
        StreamsSettings.load();
        assertEquals(QualityPreset.HIGH.gridSpacing, StreamsSettings.gridSpacing(), "a negative override leaves the preset's value");
    }

    @Test
    void anOldLayoutFileKeepsItsLegacyPresetAndPlateSize() throws Exception {
        Path file = dir.resolve("pritavan.properties");
        // A file with only three bare keys and no comments, the old layout.
        Files.writeString(file, "qualityPreset=HIGH\nplateSize=2048\nminStreamLength=120\n");
        StreamsSettings.load();
        assertEquals(QualityPreset.HIGH, StreamsSettings.qualityPreset());
        assertEquals(2048, StreamsSettings.plateScale());
        assertEquals(120, StreamsSettings.minStreamLength());
        String rewritten = Files.readString(file);
        // plateSize 2048 comes back as watershedSize=BLOCKS_2048; the file text is the failure
        // message.
        assertTrue(rewritten.contains("# layout:") && rewritten.contains("terrainAccuracyLevel=HIGH") && rewritten.contains("watershedSize=BLOCKS_2048"), rewritten);
        assertFalse(rewritten.contains("qualityPreset=") || rewritten.contains("plateSize="));
    }
}

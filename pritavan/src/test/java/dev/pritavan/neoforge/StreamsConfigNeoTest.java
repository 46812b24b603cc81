/*
 * Points the NeoForge game directory at a temporary folder and loads the common TOML twice. The
 * first load has no file, so it writes the defaults, including a [water] section. The second load
 * reads hand-written values: generateStreams must be off while generateRivers stays on. An
 * uppercase FALSE must read as false, and an out-of-range physicsModWater of 7 must fall back to
 * 1.
 */
package dev.pritavan.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The NeoForge settings come from config/pritavan-common.toml, as the loader reads it. */
class StreamsConfigNeoTest {

    @Test
    void settingsFollowTheCommonTomlAndOutOfRangeValuesKeepTheirDefault(@TempDir Path game) throws Exception {
        // This is set before the first config read, so the TOML path resolves inside the temporary
        // folder.
        System.setProperty("neoforge.gameDir", game.toString());
        Path file = game.resolve("config/pritavan-common.toml");
        // Without a file the spray scan answers the default; loading writes the defaults out.
        assertTrue(StreamsConfigNeo.serverStreamParticlesFromFile());
        StreamsConfigNeo.SPEC.load(file);
        assertTrue(Files.readString(file).contains("[water]"));

        // Only generateStreams is turned off, while the lake settings keep their defaults, which
        // is what keeps generateRivers true below.
        Files.writeString(file, String.join("\n", "generateStreams = false", "[water]", "serverStreamParticles = FALSE", "physicsModWater = 7", ""));
        StreamsConfigNeo.SPEC.load(file);
        StreamsConfigNeo.refreshHotFlags();
        assertFalse(StreamsConfigNeo.generateStreams());
        assertTrue(StreamsConfigNeo.generateRivers(), "lakes stay on, so rivers are still generated");
        assertFalse(StreamsConfigNeo.serverStreamParticlesFromFile());
        // A value of 7 is outside the allowed range, so the setting keeps its default of 1.
        assertEquals(1, StreamsConfigNeo.physicsModWater());
    }
}

/*
 * Checks the Fabric properties settings and their config screen in a game of their own, as their
 * values are static. The test configures the loader for a client in the temp directory and loads
 * the settings, which writes both properties files. It then changes one value through setValues,
 * edits the file by hand and reloads. Finally it builds the screen and reads its cycle-button
 * labels.
 */
package dev.pritavan.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.pritavan.fabric.client.StreamsConfigScreen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.impl.StandInLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.CycleButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 002's older Fabric settings and their screen, in a game of their own as their values are static. */
class StreamsConfigFabricTest {
    @Test
    void theOlderSettingsLoadSaveAndReloadTheirFilesAndTheirScreenShowsWhatTheFileSays(@TempDir Path game) throws Exception {
        // The 5000 written by hand reads back as 2000; each row label ends cut short, as shown.
        assertEquals(List.of("written with its own keys true", "minStreamLength 50", "saved 120 true",
                "read back clamped 2000", "rows [generateStreams: ON, generateLakes: OFF, rebiomeStreams: rebiome as river (def..., "
                + "rebiomeLakes: rebiome as river (def..., welcomeMessage: ON]"), FabricGame.run(Inside.class, game));
    }

    public static final class Inside {
        public static List<String> run(Path game) throws Exception {
            // Configured first, so the settings resolve their files under the temp directory's
            // config folder.
            StandInLoader.INSTANCE.configure(EnvType.CLIENT, game);
            Path file = game.resolve("config/pritavan.properties");
            List<String> seen = new ArrayList<>();
            StreamsConfigFabric.load();
            seen.add("written with its own keys " + (Files.readString(file).contains("legacyStreamFluid=false")
                    && Files.exists(game.resolve("config/pritavan-client.properties"))));
            seen.add("minStreamLength " + StreamsConfigFabric.minStreamLength());
            // setValues updates the static value and saves it; the next line checks both the
            // getter and the file.
            StreamsConfigFabric.setValues(Map.of("minStreamLength", "120"), Map.of());
            seen.add("saved " + StreamsConfigFabric.minStreamLength() + " " + Files.readString(file).contains("minStreamLength=120"));
            Files.writeString(file, Files.readString(file).replace("minStreamLength=120", "minStreamLength=5000"));
            StreamsConfigFabric.load();
            seen.add("read back clamped " + StreamsConfigFabric.minStreamLength());
            // The screen seeds its rows from the file as it is on disk.
            Files.writeString(file, Files.readString(file).replace("generateLakes=true", "generateLakes=false"));
            StreamsConfigScreen screen = new StreamsConfigScreen(null);
            screen.init(new Minecraft(), 420, 1000);
            seen.add("rows " + screen.children().stream().filter(w -> w instanceof CycleButton<?>)
                    .map(w -> ((CycleButton<?>) w).getMessage().getString()).toList());
            return seen;
        }
    }
}

package dev.pritavan.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pritavan.client.StreamsConfigScreen;
import dev.pritavan.fabric.client.StreamsModMenu;
import dev.pritavan.fabric.fluid.StreamFluids;
import dev.pritavan.platform.TestPlatform;
import dev.pritavan.platform.services.IPlatformHelper;
import dev.pritavan.worldgen.StreamsWorldgen;
import dev.pritavan.worldgen.bank.BankStyle;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.render.fluid.v1.FluidRenderingRegistry;
import net.fabricmc.loader.impl.StandInHost;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.FluidTags;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.GenerationStep;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Fabric start: the host reads fabric.mod.json, runs the mod's entrypoints, and the server it
 * starts carries the mod. It runs in a class loader of its own, as a separate game would, so its
 * registrations meet no other test's.
 */
class FabricStartTest {

    @Test
    @SuppressWarnings("unchecked")
    void fabricClientStartRunsTheModItsFeaturesAndCommands(@TempDir Path game) throws Exception {
        List<String> seen = (List<String>) FabricGame.run(Inside.class, game);
        assertEquals(List.of("platform Fabric", "river in plains at LAKES true", "bank styles loaded true",
                "stream fluid renders as water true", "stream fluids are water true", "stopped true"), seen.subList(0, 6));
        assertTrue(seen.get(6).contains("Integer must not be less than 8, found 5"));
    }

    /** What the run shows, gathered inside the game's own class loader. */
    public static final class Inside {
        public static List<String> run(Path game) throws Exception {
            ByteArrayOutputStream console = new ByteArrayOutputStream();
            MinecraftServer server = StandInHost.start(7L, true, game, 0, new PrintStream(console, true, StandardCharsets.UTF_8));
            List<String> seen = new ArrayList<>();
            seen.add("platform " + java.util.ServiceLoader.load(IPlatformHelper.class).findFirst().orElseThrow().getPlatformName());
            var plains = server.registryAccess().lookupOrThrow(Registries.BIOME).getValueOrThrow(Biomes.PLAINS);
            var lakes = plains.getGenerationSettings().features().get(GenerationStep.Decoration.LAKES.ordinal());
            seen.add("river in plains at LAKES " + lakes.stream().anyMatch(h -> h.is(StreamsWorldgen.RIVER_PLACED)));
            seen.add("bank styles loaded " + (server.registryAccess().lookupOrThrow(BankStyle.REGISTRY_KEY).size() > 0));
            seen.add("stream fluid renders as water " + (FluidRenderingRegistry.get(StreamFluids.SOURCE) != null));
            seen.add("stream fluids are water " + (StreamFluids.SOURCE.is(FluidTags.WATER) && StreamFluids.FLOWING.is(FluidTags.WATER)));
            StandInHost.command("streams map 5");
            StandInHost.run(server, new StringReader("stop\n"));
            seen.add("stopped " + server.isStopped());
            seen.add(console.toString(StandardCharsets.UTF_8));
            return seen;
        }
    }

    @Test
    void modMenuOpensTheSettingsScreen() throws Exception {
        TestPlatform.configDirectory();
        assertTrue(new StreamsModMenu().getModConfigScreenFactory().create(null) instanceof StreamsConfigScreen);
    }
}

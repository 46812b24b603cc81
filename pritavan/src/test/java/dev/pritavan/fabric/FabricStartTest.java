package dev.pritavan.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pritavan.fabric.fluid.StreamFluids;
import dev.pritavan.platform.services.IPlatformHelper;
import dev.pritavan.worldgen.StreamsWorldgen;
import dev.pritavan.worldgen.bank.BankStyle;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.render.fluid.v1.FluidRenderingRegistry;
import net.fabricmc.loader.impl.StandInHost;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.FluidTags;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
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
                "stream fluid renders as water true", "stream fluids are water true", "player at 1000.5 -1000.5", "its chunk arrived true", "welcomed true",
                "stopped true"), seen.subList(0, 9));
        assertTrue(seen.get(9).contains("Integer must not be less than 8, found 5"));
        assertTrue(seen.get(9).contains("Full column trace for (1000, -1001)"), "the console traces where it was teleported");
        // The world saved the welcome at stop: the next start of the same world does not show it again.
        assertEquals("welcomed false", FabricGame.run(Rejoin.class, game));
    }

    /** Whether the first-join welcome reached the client's chat (which prints to standard output) while {@code run} ran. */
    static String welcomed(Runnable run) {
        PrintStream stdout = System.out;
        ByteArrayOutputStream chat = new ByteArrayOutputStream();
        System.setOut(new PrintStream(chat, true, StandardCharsets.UTF_8));
        try {
            run.run();
        } finally {
            System.setOut(stdout);
        }
        return "welcomed " + chat.toString(StandardCharsets.UTF_8).contains("Rivers and streams are now weaving");
    }

    /** What the run shows, gathered inside the game's own class loader. */
    public static final class Inside {
        public static List<String> run(Path game) throws Exception {
            ByteArrayOutputStream console = new ByteArrayOutputStream();
            List<String> seen = new ArrayList<>();
            Set<ChunkPos> arrived = new HashSet<>();
            String welcomed = welcomed(() -> {
                MinecraftServer server = StandInHost.start(7L, true, game, 0, new PrintStream(console, true, StandardCharsets.UTF_8));
                seen.add("platform " + java.util.ServiceLoader.load(IPlatformHelper.class).findFirst().orElseThrow().getPlatformName());
                var plains = server.registryAccess().lookupOrThrow(Registries.BIOME).getValueOrThrow(Biomes.PLAINS);
                var lakes = plains.getGenerationSettings().features().get(GenerationStep.Decoration.LAKES.ordinal());
                seen.add("river in plains at LAKES " + lakes.stream().anyMatch(h -> h.is(StreamsWorldgen.RIVER_PLACED)));
                seen.add("bank styles loaded " + (server.registryAccess().lookupOrThrow(BankStyle.REGISTRY_KEY).size() > 0));
                seen.add("stream fluid renders as water " + (FluidRenderingRegistry.get(StreamFluids.SOURCE) != null));
                seen.add("stream fluids are water " + (StreamFluids.SOURCE.is(FluidTags.WATER) && StreamFluids.FLOWING.is(FluidTags.WATER)));
                // The console teleports itself and the player far from spawn; a tick later the client is there with its chunk.
                ClientChunkEvents.CHUNK_LOAD.register((level, chunk) -> arrived.add(chunk.getPos()));
                StandInHost.command("tp 1000.5 90 -1000.5");
                StandInHost.command("streams trace");
                StandInHost.command("streams map 5");
                StandInHost.run(server, new StringReader("stop\n"));
                seen.add("player at " + Minecraft.getInstance().player.getX() + " " + Minecraft.getInstance().player.getZ());
                seen.add("its chunk arrived " + arrived.contains(new ChunkPos(62, -63)));
                seen.add("stopped " + server.isStopped());
            });
            seen.add(seen.size() - 1, welcomed);
            seen.add(console.toString(StandardCharsets.UTF_8));
            return seen;
        }
    }

    /** A second start of the same world. */
    public static final class Rejoin {
        public static String run(Path game) {
            return welcomed(() -> StandInHost.run(StandInHost.start(7L, true, game, 0, new PrintStream(OutputStream.nullOutputStream())),
                    new StringReader("stop\n")));
        }
    }
}

package dev.pritavan.neoforge;

import static dev.pritavan.client.StreamsConfigScreenTest.click;
import static dev.pritavan.client.StreamsConfigScreenTest.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pritavan.client.StreamsConfigScreen;
import dev.pritavan.flow.ClientFlowGrids;
import dev.pritavan.neoforge.client.StreamParticleScanner;
import dev.pritavan.neoforge.fluid.StreamFluids;
import dev.pritavan.neoforge.particle.StreamParticles;
import dev.pritavan.platform.MixinJobs;
import dev.pritavan.worldgen.StreamsWorldgen;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.StandInHost;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The NeoForge start as the README's exec:java start runs it: Mixin applies the mixin config neoforge.mods.toml names, then the
 * host constructs the @Mod class in the class loader that applies them, and its registrations and mixins reach the game.
 */
class NeoForgeStartTest {

    @Test
    void neoForgeClientStartRegistersTheModsFluidsParticlesFeaturesAndConfigAndAppliesItsMixins(@TempDir Path game) throws Throwable {
        MixinJobs.launched("neoforge", "META-INF/neoforge.mods.toml", Inside.class, game);
    }

    /** Runs inside the launch's class loader, where the game classes carry the mixins. */
    public static final class Inside {
        public static void run(Path game) throws Exception {
            ByteArrayOutputStream console = new ByteArrayOutputStream();
            // A regen marked in an earlier run, and a client TOML that turns the water sound off.
            Path regen = Files.createDirectories(game.resolve("world/pritavan")).resolve("regen_pending.txt");
            Files.writeString(regen, "chunk 0 0\n");
            Files.writeString(Files.createDirectories(game.resolve("config")).resolve("pritavan-client.toml"), "waterAmbience = 0.0\n");
            StandInHost host = new StandInHost(7L, true, game, 0, new PrintStream(console, true, StandardCharsets.UTF_8));
            MixinJobs.printing(console, host::start);
            // While the spawn's network was built, the loading screen showed the mod's progress line.
            assertTrue(console.toString(StandardCharsets.UTF_8).contains("[Screen] Streams Reflowing is weaving your waterways... [0%]"));
            assertFalse(Files.exists(regen), "the regen was applied as the server started");

            // Fluids register before blocks, so the stream block holds the registered source fluid.
            assertEquals(Identifier.fromNamespaceAndPath("pritavan", "stream"), BuiltInRegistries.FLUID.getKey(StreamFluids.SOURCE.get()));
            assertSame(StreamFluids.SOURCE.get(), StreamFluids.STREAM_BLOCK.get().defaultBlockState().getFluidState().getType());
            assertEquals(Identifier.fromNamespaceAndPath("pritavan", "stream_stick"), BuiltInRegistries.PARTICLE_TYPE.getKey(StreamParticles.STREAM_STICK.get()));
            assertTrue(BuiltInRegistries.FEATURE.containsKey(Identifier.fromNamespaceAndPath("pritavan", "river_carver")));
            assertTrue(BuiltInRegistries.FEATURE.containsKey(Identifier.fromNamespaceAndPath("pritavan", "fallen_log")));
            // The config was read from (and first written to) config/pritavan-common.toml.
            assertTrue(StreamsConfigNeo.SPEC.isLoaded());
            assertTrue(Files.readString(game.resolve("config/pritavan-common.toml")).contains("serverStreamParticles = true"));
            // The biome modifier put the river into the plains at the LAKES step.
            var plains = host.server().registryAccess().lookupOrThrow(Registries.BIOME).getValueOrThrow(Biomes.PLAINS);
            assertTrue(plains.getGenerationSettings().features().get(GenerationStep.Decoration.LAKES.ordinal())
                    .stream().anyMatch(h -> h.is(StreamsWorldgen.RIVER_PLACED)));
            // The client setup ran: the splash provider handed its sprites to the scanner, the fluid model is in.
            assertNotNull(StreamParticleScanner.splashSprites);
            assertNotNull(host.fluidModels().getModels().get(StreamFluids.FLOWING.get()));
            // The client scan reads the client TOML: the water sound is off.
            host.tick();
            host.command("streams client");
            assertTrue(console.toString(StandardCharsets.UTF_8).contains("ambience volume: 0.00"));
            // The mods list's config button opens the settings screen the client setup registered,
            // over the TOML settings: the welcome toggle pressed and Done are saved to the TOML and read at once.
            StreamsConfigScreen screen = (StreamsConfigScreen) ModList.get().getModContainerById("pritavan").orElseThrow()
                    .getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(null, null);
            host.minecraft().setScreen(screen);
            click(screen, widget(screen, Button.class, "Other"));
            click(screen, widget(screen, CycleButton.class, "ON"));
            click(screen, widget(screen, Button.class, "Done"));
            assertFalse(StreamsConfigNeo.welcomeMessage());
            assertTrue(Files.readString(game.resolve("config/pritavan-common.toml")).contains("welcomeMessage = false"));

            // The mixins: stream water freezes like water in a snowy biome, and the shared jobs.
            ServerLevel level = host.server().overworld();
            BlockPos pos = new BlockPos(0, 200, 0);
            level.setBlock(pos, StreamFluids.STREAM_BLOCK.get().defaultBlockState(), 3);
            assertTrue(host.server().registryAccess().lookupOrThrow(Registries.BIOME).getValueOrThrow(Biomes.SNOWY_PLAINS).shouldFreeze(level, pos, false));
            assertEquals(List.of("item drifts at the cap true", "boat rises 0.15", "tree in the stream false", "tree on dry land true",
                    "spills over the stream's pool true", "spills over a still pool false"), MixinJobs.seen(level, StreamsConfigNeo.itemDriftSpeed()));

            // A far teleport takes the player's chunk out of view: it unloads at the client, and its flow grid goes with it.
            ChunkPos at = new ChunkPos(host.minecraft().player.blockPosition());
            ClientFlowGrids.put(at.x, at.z, new byte[] {1});
            host.command("tp 3000 100 3000");
            host.tick();
            assertNull(ClientFlowGrids.gridAt(at.x, at.z));

            host.command("streams map 5");
            host.run(new StringReader("stop\n"));
            assertTrue(console.toString(StandardCharsets.UTF_8).contains("Integer must not be less than 8, found 5"));
            assertTrue(host.server().isStopped());
        }
    }
}

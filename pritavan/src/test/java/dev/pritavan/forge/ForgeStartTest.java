package dev.pritavan.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pritavan.forge.client.StreamParticleScanner;
import dev.pritavan.flow.ClientFlowGrids;
import dev.pritavan.forge.fluid.StreamFluids;
import dev.pritavan.forge.particle.StreamParticles;
import dev.pritavan.platform.MixinJobs;
import dev.pritavan.worldgen.StreamsWorldgen;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraftforge.fml.loading.StandInHost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Forge start as the README's exec:java start runs it: Mixin applies the mixin config mods.toml names, then the host
 * constructs the @Mod class in the class loader that applies them, and its registrations and mixins reach the game.
 */
class ForgeStartTest {

    @Test
    void forgeClientStartRegistersTheModsFluidsParticlesFeaturesAndConfigAndAppliesItsMixins(@TempDir Path game) throws Throwable {
        MixinJobs.launched("forge", "META-INF/mods.toml", Inside.class, game);
    }

    /** Runs inside the launch's class loader, where the game classes carry the mixins. */
    public static final class Inside {
        public static void run(Path game) throws Exception {
            ByteArrayOutputStream console = new ByteArrayOutputStream();
            StandInHost host = new StandInHost(7L, true, game, 0, new PrintStream(console, true, StandardCharsets.UTF_8));
            MixinJobs.printing(console, host::start);
            // While the spawn's network was built, the loading screen showed the mod's progress line.
            assertTrue(console.toString(StandardCharsets.UTF_8).contains("[Screen] Streams Reflowing is weaving your waterways... [0%]"));

            // Fluids register before blocks, so the stream block holds the registered source fluid.
            assertEquals(Identifier.fromNamespaceAndPath("pritavan", "stream"), BuiltInRegistries.FLUID.getKey(StreamFluids.SOURCE.get()));
            assertSame(StreamFluids.SOURCE.get(), StreamFluids.STREAM_BLOCK.get().defaultBlockState().getFluidState().getType());
            assertEquals(Identifier.fromNamespaceAndPath("pritavan", "stream_stick"), BuiltInRegistries.PARTICLE_TYPE.getKey(StreamParticles.STREAM_STICK.get()));
            assertTrue(BuiltInRegistries.FEATURE.containsKey(Identifier.fromNamespaceAndPath("pritavan", "river_carver")));
            // The config was read from (and first written to) config/pritavan-common.toml.
            assertTrue(StreamsConfigForge.SPEC.isLoaded());
            assertTrue(Files.readString(game.resolve("config/pritavan-common.toml")).contains("serverStreamParticles = true"));
            // The biome modifier put the river into the plains at the LAKES step.
            var plains = host.server().registryAccess().lookupOrThrow(Registries.BIOME).getValueOrThrow(Biomes.PLAINS);
            assertTrue(plains.getGenerationSettings().features().get(GenerationStep.Decoration.LAKES.ordinal())
                    .stream().anyMatch(h -> h.is(StreamsWorldgen.RIVER_PLACED)));
            // The client setup ran: the splash provider handed its sprites to the scanner.
            assertNotNull(StreamParticleScanner.splashSprites);
            // The mixins do their jobs in the game.
            assertEquals(List.of("item drifts at the cap true", "boat rises 0.15", "tree in the stream false", "tree on dry land true",
                    "spills over the stream's pool true", "spills over a still pool false"), MixinJobs.seen(host.server().overworld(), StreamsConfigForge.itemDriftSpeed()));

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

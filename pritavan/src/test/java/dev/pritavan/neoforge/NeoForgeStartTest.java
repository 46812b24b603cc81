package dev.pritavan.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pritavan.client.StreamsConfigScreen;
import dev.pritavan.neoforge.client.StreamParticleScanner;
import dev.pritavan.neoforge.fluid.StreamFluids;
import dev.pritavan.neoforge.particle.StreamParticles;
import dev.pritavan.platform.TestPlatform;
import dev.pritavan.worldgen.StreamsWorldgen;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.StandInHost;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The NeoForge start: the host reads neoforge.mods.toml, constructs the @Mod class, and its registrations reach the game. */
class NeoForgeStartTest {

    @Test
    void neoForgeClientStartRegistersTheModsFluidsParticlesFeaturesAndConfig(@TempDir Path game) throws Exception {
        Path resources = Files.isDirectory(Path.of("src/neoforge/resources")) ? Path.of("src/neoforge/resources") : Path.of("pritavan/src/neoforge/resources");
        Thread thread = Thread.currentThread();
        ClassLoader before = thread.getContextClassLoader();
        TestPlatform.configDirectory();
        thread.setContextClassLoader(new URLClassLoader(new URL[] {resources.toUri().toURL()}, thread.getContextClassLoader()));
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        try {
            StandInHost host = new StandInHost(7L, true, game, 0, new PrintStream(console, true, StandardCharsets.UTF_8));
            host.start();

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
            // The mods list's config button opens the settings screen the client setup registered.
            assertTrue(ModList.get().getModContainerById("pritavan").orElseThrow().getCustomExtension(IConfigScreenFactory.class)
                    .orElseThrow().createScreen(null, null) instanceof StreamsConfigScreen);

            host.command("streams map 5");
            host.run(new StringReader("stop\n"));
            assertTrue(console.toString(StandardCharsets.UTF_8).contains("Integer must not be less than 8, found 5"));
            assertTrue(host.server().isStopped());
        } finally {
            thread.setContextClassLoader(before);
        }
    }
}

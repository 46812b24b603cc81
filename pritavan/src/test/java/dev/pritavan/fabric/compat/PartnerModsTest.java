/*
 * Starts games through FabricGame, with and without the mod ids "flowing_fluids" and "sable"
 * declared, and checks which compat paths switch on. Inside starts a server with standard error
 * captured. It reads the carving block state, the log line and tag-loading problems, and only in
 * the partners game asks DynamicTreesCompat about a lake and a dry column. Cascades registers an
 * effective:cascade particle type before starting, then tests CascadeBridge against a stream block
 * and then plain water at one position. Every game is stopped in a finally block.
 */
package dev.pritavan.fabric.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.pritavan.compat.CascadeBridge;
import dev.pritavan.compat.DynamicTreesCompat;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.fabric.FabricGame;
import dev.pritavan.fabric.fluid.StreamFluids;
import dev.pritavan.platform.Services;
import dev.pritavan.worldgen.StreamsWorldgen;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.particle.v1.FabricParticleTypes;
import net.fabricmc.loader.impl.StandInHost;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the Fabric start does when the loader reports a partner mod (declared only; its code is absent): Flowing
 * Fluids (I1) makes a dedicated server carve streams with the mod's own stream fluid, Sable (I10) gets its drift
 * hook; Dynamic Trees' ground finder is refused the mod's lakes (I7, the check its mixin asks); Effective's cascade
 * pours at stream falls.
 */
class PartnerModsTest {
    @Test
    void declaredPartnersSwitchTheirCompatOn(@TempDir Path game) throws Exception {
        // With both ids declared, carving uses the stream block, the log shows the hook line, and
        // the lake and dry checks run.
        assertEquals(List.of("streams carved as stream fluid true", "sable hook registered true", "water tag loads true",
                "tree refused in a lake true", "tree refused on dry land false"),
                FabricGame.run(Inside.class, game.resolve("partners"), "flowing_fluids", "sable"));
        // Without the ids, Inside returns right after the tag check, so only three entries come
        // back.
        assertEquals(List.of("streams carved as stream fluid false", "sable hook registered false", "water tag loads true"),
                FabricGame.run(Inside.class, game.resolve("alone")));
    }

    @Test
    void effectivesCascadePoursAtAStreamFallAndPartnersHoldTheirOwnOff(@TempDir Path game) throws Exception {
        // The plain-water line is measured last but inserted at index 1, so it sits second.
        assertEquals(List.of("held off at stream water true", "held off at plain water false", "effective cascades poured 4"),
                FabricGame.run(Cascades.class, game));
    }

    /** A client game where Effective's cascade particle is registered (I3; the hold-off is also Subtle Effects' check, I4). */
    public static final class Cascades {
        public static List<String> run(Path game) {
            // Registered before the host starts, so the type is in the particle registry for the
            // whole game.
            Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.fromNamespaceAndPath("effective", "cascade"), FabricParticleTypes.simple());
            MinecraftServer server = StandInHost.start(7L, true, game, 0, new PrintStream(OutputStream.nullOutputStream()));
            try {
                Minecraft client = Minecraft.getInstance();
                // Three blocks above the client player's block; it is set on the server, while
                // CascadeBridge is asked through the client level at the same position.
                BlockPos fall = client.player.blockPosition().above(3);
                List<String> seen = new ArrayList<>();
                server.overworld().setBlock(fall, StreamFluids.STREAM_BLOCK.defaultBlockState(), 2);
                seen.add("held off at stream water " + CascadeBridge.holdsTheirsOff(client.level, fall));
                // fireAt gets the position and 3; the expected number poured is 4.
                seen.add("effective cascades poured " + CascadeBridge.fireAt(client.level, fall.getX(), fall.getY(), fall.getZ(), 3));
                server.overworld().setBlock(fall, Blocks.WATER.defaultBlockState(), 2);
                // The plain-water result is inserted at index 1, so the list reads stream, plain,
                // poured.
                seen.add(1, "held off at plain water " + CascadeBridge.holdsTheirsOff(client.level, fall));
                return seen;
            } finally {
                StandInHost.run(server, new StringReader("stop\n"));
            }
        }
    }

    public static final class Inside {
        public static List<String> run(Path game) throws Exception {
            ByteArrayOutputStream log = new ByteArrayOutputStream();
            PrintStream err = System.err;
            // Standard error is captured only during start, where the hook's registration line is
            // expected.
            System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
            MinecraftServer server;
            try {
                server = StandInHost.start(7L, false, game, 0, new PrintStream(OutputStream.nullOutputStream()));
            } finally {
                System.setErr(err);
            }
            try {
                List<String> seen = new ArrayList<>();
                // Passes 3 as is; is(STREAM_BLOCK) tells whether the state used for carving is the
                // mod's own block.
                seen.add("streams carved as stream fluid " + Services.PLATFORM.streamWaterState(3).is(StreamFluids.STREAM_BLOCK));
                seen.add("sable hook registered " + log.toString(StandardCharsets.UTF_8).contains("[SR-SABLE] compat registered"));
                // The game refuses a whole tag that names a missing required entry.
                seen.add("water tag loads " + TagLoader.loadTagsForExistingRegistries(server.getResourceManager(), server.registryAccess())
                        .stream().noneMatch(problem -> problem.endsWith("in tag minecraft:water")));
                // The directory name chooses the branch: the alone game ends here.
                if (!game.endsWith("partners")) return seen;
                ServerLevel level = server.overworld();
                RiverEngine engine = StreamsWorldgen.engine(level);
                BlockPos lake = null, dry = null;
                // Scans every 8 blocks from -1600 to 1600 on both axes, stopping once both a lake
                // column and a dry column (outside the corridor, no lake) are found; both use y
                // 64.
                for (int x = -1600; x <= 1600 && (lake == null || dry == null); x += 8)
                    for (int z = -1600; z <= 1600 && (lake == null || dry == null); z += 8) {
                        if (lake == null && engine.lakeAt(x, z) != null) lake = new BlockPos(x, 64, z);
                        if (dry == null && !engine.inCorridor(x, z) && engine.lakeAt(x, z) == null) dry = new BlockPos(x, 64, z);
                    }
                if (lake == null) throw new AssertionError("no lake near spawn");
                for (BlockPos at : List.of(lake, dry)) {
                    // Each chunk is generated to SURFACE and wrapped in a WorldGenRegion, the
                    // region handed to the tree check.
                    WorldGenRegion region = new WorldGenRegion(level, level.getChunkSource().getChunk(at.getX() >> 4, at.getZ() >> 4, ChunkStatus.SURFACE, true), 0);
                    seen.add("tree refused " + (at == lake ? "in a lake " : "on dry land ") + DynamicTreesCompat.refuse(region, at));
                }
                return seen;
            } finally {
                // The stop runs even when a search or check throws.
                StandInHost.run(server, new StringReader("stop\n"));
            }
        }
    }
}

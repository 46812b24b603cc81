/*
 * Each test starts a Fabric game of its own through FabricGame.run, with the named system
 * properties set for that run only and the named mods reported as present. Inside.run brings a
 * chunk far from spawn to SURFACE and offers three of its generation steps to
 * ChunkStepDefer.defer. It then records whether plates became ready, whether the chunk reached
 * FEATURES, and which watcher threads this game started. The two tests compare those outcomes with
 * C2ME present against a plain game and a game with the kill switches set.
 */
package dev.pritavan.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.pritavan.core.RiverEngine;
import dev.pritavan.fabric.FabricGame;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.impl.StandInHost;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The chunk steps ChunkStepDefer holds back (A12, with C2ME, I9), its kill switches and the diagnostics that watch
 * it (G3, G9, G11), each in a Fabric game of its own since the switches are read when their classes load.
 */
class ChunkStepDeferTest {
    /**
     * Each property is set to "true" before the game loads its classes and is cleared in finally.
     * A later game in the same JVM therefore starts without it, even when this run throws.
     */
    private static List<String> game(Path game, String[] properties, String... presentMods) throws Exception {
        for (String p : properties) System.setProperty(p, "true");
        try {
            @SuppressWarnings("unchecked")
            List<String> seen = (List<String>) FabricGame.run(Inside.class, game, presentMods);
            return seen;
        } finally {
            for (String p : properties) System.clearProperty(p);
        }
    }

    @Test
    void underC2meAFeatureStepWaitsForItsPlatesWhileOtherStepsRunAsUsual(@TempDir Path game) throws Exception {
        // With c2me present and caldiag on, only the FEATURES step comes back held. Its future
        // completes once the plates are planned, and the chunk is decorated by then.
        assertEquals(List.of("surface step runs as usual true", "structure step with nothing to start runs as usual true",
                "features deferred true", "plates ready after true", "chunk decorated true", "stall watch armed true",
                "defer watchdog started true"), game(game, new String[] {"pritavan.caldiag"}, "c2me"));
    }

    @Test
    void withoutC2meOrWithTheKillSwitchesTheStepRunsAtOnce(@TempDir Path game) throws Exception {
        // With no mods and no properties nothing is deferred, yet the stall watch thread is still
        // expected while the defer watchdog is not.
        assertEquals(List.of("surface step runs as usual true", "structure step with nothing to start runs as usual true",
                "features deferred false", "plates ready after false", "chunk decorated false", "stall watch armed true",
                "defer watchdog started false"), game(game.resolve("plain"), new String[0]));
        // Here c2me is present, but the expected results show no deferral and neither watcher
        // thread once the switches are set.
        assertEquals(List.of("surface step runs as usual true", "structure step with nothing to start runs as usual true",
                "features deferred false", "plates ready after false", "chunk decorated false", "stall watch armed false",
                "defer watchdog started false"), game(game.resolve("switched"), new String[] {"pritavan.nochunkdefer", "pritavan.nostalldump", "pritavan.caldiag"}, "c2me"));
    }

    /** Runs in the game's class loader: offers the steps of a chunk far from spawn, whose plates nobody planned yet. */
    public static final class Inside {
        /**
         * Several games run in one JVM, so a name alone could match a thread another game left
         * behind. Requiring this game's class loader as the thread's context loader ties the match
         * to the current game.
         */
        private static boolean threadOfThisGame(String name) {
            return Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.getName().equals(name) && t.getContextClassLoader() == Inside.class.getClassLoader());
        }

        public static List<String> run(Path game) throws Exception {
            MinecraftServer server = StandInHost.start(7L, false, game, 0, new PrintStream(OutputStream.nullOutputStream()));
            try {
                ServerLevel level = server.overworld();
                RiverEngine engine = StreamsWorldgen.engine(level);
                // These are chunk coordinates, so the chunk's centre column used below is block
                // 3000 * 16 + 8 = 48008 on each axis.
                int x = 3000, z = 3000;
                ChunkAccess chunk = level.getChunkSource().getChunk(x, z, ChunkStatus.SURFACE, true);
                WorldGenContext context = new WorldGenContext(level, level.getChunkSource().getGenerator());
                // A radius of 1 gives the 3 by 3 block of chunks centred on the tested one, each
                // brought to SURFACE, as the step's neighbourhood.
                StaticCache2D<GenerationChunkHolder> around = StaticCache2D.create(x, z, 1, (a, b) ->
                        new GenerationChunkHolder(new ChunkPos(a, b), level.getChunkSource().getChunk(a, b, ChunkStatus.SURFACE, true)));
                // If plates near the chunk were already planned, FEATURES would have nothing to
                // wait for and the results would prove nothing, so the test stops here.
                if (engine.platesReadyNear(x * 16 + 8, z * 16 + 8, 48)) throw new AssertionError("plates already planned");
                List<String> seen = new ArrayList<>();
                // A null result means the step is not held and runs the usual way.
                seen.add("surface step runs as usual " + (ChunkStepDefer.defer(ChunkStep.SURFACE, context, around, chunk) == null));
                seen.add("structure step with nothing to start runs as usual "
                        + (ChunkStepDefer.defer(new ChunkStep(ChunkStatus.STRUCTURE_STARTS), context, around, chunk) == null));
                CompletableFuture<ChunkAccess> deferred = ChunkStepDefer.defer(ChunkStep.FEATURES, context, around, chunk);
                seen.add("features deferred " + (deferred != null));
                // The wait is capped at 30 seconds and happens only when a future was returned.
                if (deferred != null) deferred.get(30, TimeUnit.SECONDS);
                seen.add("plates ready after " + engine.platesReadyNear(x * 16 + 8, z * 16 + 8, 48));
                seen.add("chunk decorated " + chunk.getPersistedStatus().isOrAfter(ChunkStatus.FEATURES));
                seen.add("stall watch armed " + threadOfThisGame("pritavan-stallwatch"));
                seen.add("defer watchdog started " + threadOfThisGame("pritavan-defer-watchdog"));
                return seen;
            } finally {
                // Stopping in finally shuts the server down even when an assertion inside the run
                // fails.
                StandInHost.run(server, new StringReader("stop\n"));
            }
        }
    }
}

/*
 * One Fabric game runs with the benchmark and carve-trace properties set, and stderr is gathered
 * while it runs. Inside.run scans near spawn for the first stream column and generates its chunk
 * to FULL. It returns that column's "x,z" together with everything logged. The test then looks for
 * the warm benchmark pass and a CHANNEL trace line for that column in the log.
 */
package dev.pritavan.worldgen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.compose.ColumnPlan;
import dev.pritavan.fabric.FabricGame;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.fabricmc.loader.impl.StandInHost;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Diagnostics switched on by properties read when their classes load: the call-cost benchmark at engine build
 * (benchcalls, G9) and the carver's per-column trace around a point (carvetrace, G10).
 */
class DiagnosticTracesTest {
    @Test
    void theBenchmarkAndTheCarveTraceLogWhatTheyMeasure(@TempDir Path game) throws Exception {
        // Both properties must be set before the game starts, because they are read when their
        // classes load. Both are cleared in finally.
        System.setProperty("pritavan.benchcalls", "1");
        System.setProperty("pritavan.carvetrace", "0,0,800");
        String[] seen;
        try {
            seen = (String[]) FabricGame.run(Inside.class, game);
        } finally {
            System.clearProperty("pritavan.benchcalls");
            System.clearProperty("pritavan.carvetrace");
        }
        // seen[0] holds the column as "x,z" and seen[1] holds all of stderr up to that point.
        assertTrue(seen[1].contains("[SR-BENCH] pass 2 (warm), 1000 calls each"), "benchmark logged");
        assertTrue(seen[1].contains("[SR-CARVETRACE] (" + seen[0] + ") CHANNEL surface="), "stream column " + seen[0] + " traced");
    }

    /** Runs a server game with stderr gathered; generates the chunk of a stream column near spawn. */
    public static final class Inside {
        public static String[] run(Path game) throws Exception {
            ByteArrayOutputStream log = new ByteArrayOutputStream();
            PrintStream err = System.err;
            // stderr is swapped before the server starts, so output logged while the engine is
            // built is caught too. The old stream is put back only after the server has stopped.
            System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
            MinecraftServer server = null;
            try {
                server = StandInHost.start(7L, false, game, 0, new PrintStream(OutputStream.nullOutputStream()));
                ServerLevel level = server.overworld();
                RiverEngine engine = StreamsWorldgen.engine(level);
                // The scan covers a 4-block lattice from -800 to 800 on each axis, 401 by 401
                // columns, and takes the first channel column whose water surface is above 63 and
                // that is not in a lake.
                for (int x = -800; x <= 800; x += 4)
                    for (int z = -800; z <= 800; z += 4) {
                        ColumnPlan plan = engine.plan(x, z);
                        if (plan.inChannel() && plan.waterSurfaceY() > 63 && engine.lakeAt(x, z) == null) {
                            // The arithmetic shift floors, so x = -12 gives chunk -1, not 0.
                            level.getChunkSource().getChunk(x >> 4, z >> 4, ChunkStatus.FULL, true);
                            // The log is read right after the chunk is generated, while the server
                            // is still running; finally then stops the server.
                            return new String[] {x + "," + z, log.toString(StandardCharsets.UTF_8)};
                        }
                    }
                throw new AssertionError("no stream near spawn");
            } finally {
                // server stays null when start throws, and then there is nothing to stop.
                if (server != null) StandInHost.run(server, new StringReader("stop\n"));
                System.setErr(err);
            }
        }
    }
}

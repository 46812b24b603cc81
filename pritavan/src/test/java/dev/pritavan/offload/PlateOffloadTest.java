package dev.pritavan.offload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pritavan.core.RiverEngine;
import dev.pritavan.fabric.FabricGame;
import dev.pritavan.core.plate.PlateKey;
import dev.pritavan.worldgen.FileNetworkStore;
import dev.pritavan.worldgen.StreamPrefetcher;
import dev.pritavan.worldgen.StreamsWorldgen;

import java.io.OutputStream;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.impl.StandInHost;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Offload on the Fabric start with its client: the player's game is offered the work, gets a copy of
 * the world, prepares a region the server hands it, and the server adopts the checked answer; the
 * self-test rebuilds a region from a copy and compares it with the server's own; a flow grid that needs a region
 * handed out takes it back.
 */
class PlateOffloadTest {

    @Test
    @SuppressWarnings("unchecked")
    void aPlayersGamePreparesARegionTheServerAdopts(@TempDir Path game) throws Exception {
        Files.createDirectories(game.resolve("config"));
        // Default settings: the host reads terrain on its 4-block lattice, and the copy must read the same.
        Files.writeString(game.resolve("config/pritavan.properties"), "offloadRegionBuilds=true\n");
        List<String> seen = (List<String>) FabricGame.run(Inside.class, game);
        assertEquals(List.of("handed out true", "adopted true"), seen.subList(0, 2));
        assertTrue(seen.get(2).contains("Terrain: 0 of 64 columns differ") && seen.get(2).endsWith("identical."), seen.get(2));
        assertEquals("taken back true", seen.get(3));
    }

    /** Runs in the game's own class loader while the host ticks the server and client. */
    public static final class Inside {
        public static List<String> run(Path game) throws Exception {
            MinecraftServer server = StandInHost.start(7L, true, game, 0, new PrintStream(OutputStream.nullOutputStream()));
            RiverEngine engine = StreamsWorldgen.engine(server.overworld());
            PlateKey far = engine.plateAt(6000, 6000);
            PipedWriter console = new PipedWriter();
            PipedReader input = new PipedReader(console);
            CompletableFuture<Void> back = new CompletableFuture<>();
            CompletableFuture<String> selfTest = new CompletableFuture<>();
            List<String> seen = new ArrayList<>();
            Thread driver = new Thread(() -> {
                try {
                    // The first offers wait for the player's answer, then send the world copy; a later one hands the region out.
                    long until = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
                    boolean handed = false;
                    while (!handed && System.nanoTime() < until) {
                        handed = PlateOffload.offer(engine, far, () -> back.complete(null));
                        if (!handed) Thread.sleep(100);
                    }
                    seen.add("handed out " + handed);
                    back.get(120, TimeUnit.SECONDS);
                    seen.add("adopted " + Files.exists(((FileNetworkStore) engine.networkStore()).fileOf(far)));
                    PlateOffload.selfTest(server.overworld(), 6000, -6000, selfTest::complete);
                    seen.add(selfTest.get(120, TimeUnit.SECONDS));
                    // A flow grid that needs a region handed out takes it back: the server builds it, the player's answer is not awaited.
                    PlateKey next = engine.plateAt(-5992, 6008);
                    // Handed out once the prefetch pool is idle, so the grid's build starts before the player can answer.
                    for (int i = 0; i < 600 && !StreamPrefetcher.laneDiag().matches("prefetch 0/\\d+ threads busy, 0 queued.*"); i++) Thread.sleep(50);
                    CompletableFuture<Void> answered = new CompletableFuture<>(), built = new CompletableFuture<>();
                    boolean handedNext = PlateOffload.offer(engine, next, () -> answered.complete(null));
                    StreamPrefetcher.submitGridBuild(server.overworld(), engine, (x, z) -> 0, null, false, -375, 375, true, () -> built.complete(null));
                    built.get(120, TimeUnit.SECONDS);
                    Thread.sleep(3000);
                    seen.add("taken back " + (handedNext && engine.isPlateReady(next) && !answered.isDone()));
                } catch (Exception e) {
                    seen.add(e.toString());
                } finally {
                    try {
                        console.write("stop\n");
                        console.close();
                    } catch (java.io.IOException ignored) {
                        // the host ends at the end of its input either way
                    }
                }
            });
            driver.start();
            StandInHost.run(server, input);
            driver.join();
            return seen;
        }
    }
}

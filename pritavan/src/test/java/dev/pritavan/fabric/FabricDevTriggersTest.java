package dev.pritavan.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import net.fabricmc.loader.impl.StandInHost;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Fabric client start with the dev triggers set: each system property starts what it names, and the
 * first player in the world is welcomed once. The rain diagnostic's commands set the weather, which reaches the
 * client, and its spectator mode lets the harness pilot fly.
 */
class FabricDevTriggersTest {
    private static final Map<String, String> TRIGGERS = Map.of("pritavan.autotrace", "0,0", "pritavan.stalltrace", "",
            "pritavan.memreport", "10", "pritavan.raindiag", "true", "pritavan.raindiag.warmup", "3", "pritavan.raindiag.phase", "2",
            "pritavan.harness", "fly", "pritavan.harnessclimb", "1");

    @Test
    void triggersStartTheirDiagnosticsAndTheFirstPlayerIsWelcomedOnce(@TempDir Path game) throws Exception {
        TRIGGERS.forEach(System::setProperty);
        String log;
        try {
            log = (String) FabricGame.run(Inside.class, game);
        } finally {
            TRIGGERS.keySet().forEach(System::clearProperty);
        }
        assertTrue(log.contains("[SR-DIAG] (0,0)"), "autotrace traces its column");
        assertTrue(log.contains("[SR-STALL] watch armed"), "stalltrace arms the watch");
        assertTrue(log.contains("[SR-MEM] heap used after a full GC"), "memreport reports");
        assertTrue(log.contains("[SR-RC] --- phase 1 start: RAIN"), "raindiag runs its schedule from the client tick");
        assertTrue(log.contains("rain on the client true"), "raindiag's weather rain reaches the client level");
        assertTrue(log.contains("[SR-HARNESS] takeoff"), "the harness pilot takes off after its 200 settling ticks");
        assertTrue(log.contains("cruised east true"), "in raindiag's spectator mode the pilot flies and cruises east");
        assertTrue(log.matches("(?s).*\\[SR-HARNESS\\] t=\\d+ x=-?\\d+ carves=[1-9].*"), "the pilot reports the chunks carved");
        assertEquals(1, log.split("Rivers and streams are now weaving", -1).length - 1, "one welcome");
    }

    /** Runs the game until the harness pilot cruises east (at most 45 s), with the console's and the log's output gathered. */
    public static final class Inside {
        public static String run(Path game) throws Exception {
            ByteArrayOutputStream seen = new ByteArrayOutputStream();
            PrintStream out = System.out, err = System.err;
            PrintStream both = new PrintStream(seen, true, StandardCharsets.UTF_8);
            System.setOut(both);
            System.setErr(both);
            try {
                MinecraftServer server = StandInHost.start(7L, true, game, 1, new PrintStream(OutputStream.nullOutputStream()));
                PipedWriter console = new PipedWriter();
                PipedReader input = new PipedReader(console);
                Minecraft client = Minecraft.getInstance();
                double startX = client.player.getX();
                Thread stop = new Thread(() -> {
                    try {
                        // The harness takes off after 200 client ticks, the last of the diagnostics to speak; the rain
                        // phases start at tick 101.
                        boolean rained = false;
                        for (int i = 0; i < 900 && !(rained && client.player.getX() > startX + 5); i++) {
                            rained |= client.level.getRainLevel(1.0F) > 0.5F;
                            Thread.sleep(50);
                        }
                        System.out.println("rain on the client " + rained + ", cruised east " + (client.player.getX() > startX + 5));
                        console.write("stop\n");
                        console.close();
                    } catch (Exception ignored) {
                        // the host ends at the end of its input either way
                    }
                });
                stop.start();
                StandInHost.run(server, input);
                stop.join();
            } finally {
                System.setOut(out);
                System.setErr(err);
            }
            return seen.toString(StandardCharsets.UTF_8);
        }
    }
}

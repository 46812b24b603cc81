package dev.pritavan.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pritavan.fabric.fluid.StreamFluids;
import dev.pritavan.flow.ClientFlowGrids;
import dev.pritavan.flow.StreamFlowGrid;

import java.io.OutputStream;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.loader.impl.StandInHost;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Fabric client: what it shows of the streams around its player, and the flow grids it keeps. */
class FabricClientTest {

    @Test
    void aStreamCascadeBesideThePlayerSplashes(@TempDir Path game) throws Exception {
        int near = (Integer) FabricGame.run(Cascade.class, game);
        assertTrue(near > 0, "particles at the foot of the cascade: " + near);
    }

    /** Runs the client in its own game: a stream falls four blocks beside the player, and the client ticks. */
    public static final class Cascade {
        public static int run(Path game) {
            MinecraftServer server = StandInHost.start(7L, true, game, 0, new PrintStream(OutputStream.nullOutputStream()));
            Minecraft client = Minecraft.getInstance();
            BlockPos foot = client.player.blockPosition().above(3);
            server.overworld().setBlock(foot, StreamFluids.STREAM_BLOCK.defaultBlockState(), 2);
            for (int dy = 1; dy <= 4; dy++)
                server.overworld().setBlock(foot.above(dy), StreamFluids.STREAM_BLOCK.defaultBlockState().setValue(BlockStateProperties.LEVEL, 8), 2);
            int near = 0;
            for (int tick = 0; tick < 60 && near == 0; tick++) {
                client.tick();
                for (Particle p : client.particleEngine.particles()) {
                    String[] at = p.toString().replaceAll(".*Pos \\((.*)\\).*", "$1").split(",");
                    if (Math.abs(Double.parseDouble(at[0]) - foot.getX() - 0.5) < 3 && Math.abs(Double.parseDouble(at[1]) - foot.getY()) < 3
                            && Math.abs(Double.parseDouble(at[2]) - foot.getZ() - 0.5) < 3) near++;
                }
            }
            StandInHost.run(server, new StringReader("stop\n"));
            return near;
        }
    }

    @Test
    void flowGridsGoWithTheirChunkAndAtDisconnect(@TempDir Path game) throws Exception {
        assertEquals(List.of("unloaded chunk's grid false", "other chunk's grid true", "after disconnect false"),
                FabricGame.run(Housekeeping.class, game));
    }

    /** Runs the client in its own game: grids held for two chunks, a far teleport takes one out of view, then the player leaves. */
    public static final class Housekeeping {
        public static List<String> run(Path game) throws Exception {
            MinecraftServer server = StandInHost.start(7L, true, game, 0, new PrintStream(OutputStream.nullOutputStream()));
            Minecraft client = Minecraft.getInstance();
            int cx = client.player.getBlockX() >> 4, cz = client.player.getBlockZ() >> 4;
            List<String> seen = new ArrayList<>();
            PipedWriter console = new PipedWriter();
            PipedReader input = new PipedReader(console);
            Thread away = new Thread(() -> {
                try {
                    // The grids arrive after the client's first tick, which clears those of an earlier level.
                    Thread.sleep(500);
                    // One layer where no stream flows.
                    byte[] grid = new byte[1536];
                    Arrays.fill(grid, StreamFlowGrid.NONE);
                    ClientFlowGrids.put(cx, cz, grid);
                    ClientFlowGrids.put(3000 >> 4, 3000 >> 4, grid);
                    console.write("tp 3000 100 3000\n");
                    console.flush();
                    for (int i = 0; i < 100 && ClientFlowGrids.gridAt(cx, cz) != null; i++) Thread.sleep(50);
                    seen.add("unloaded chunk's grid " + (ClientFlowGrids.gridAt(cx, cz) != null));
                    seen.add("other chunk's grid " + (ClientFlowGrids.gridAt(3000 >> 4, 3000 >> 4) != null));
                    console.write("stop\n");
                    console.close();
                } catch (Exception ignored) {
                    // the host ends at the end of its input either way
                }
            });
            away.start();
            StandInHost.run(server, input);
            away.join();
            seen.add("after disconnect " + (ClientFlowGrids.gridAt(3000 >> 4, 3000 >> 4) != null));
            return seen;
        }
    }
}

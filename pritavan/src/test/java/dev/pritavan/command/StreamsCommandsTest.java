/*
 * Runs each /streams subcommand through the server's dispatcher and checks the chat text it
 * returns, using a source at block column (8, 8) with permission level 4. Messages reach the sink,
 * which collects them in said; run clears said before every command. The second test builds a
 * region file by hand, marks one chunk for regen and checks that the next boot zeroes only that
 * chunk's header entry and removes the pending file.
 */
package dev.pritavan.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pritavan.platform.TestPlatform;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamsCommandsTest {
    private final List<String> said = new ArrayList<>();
    /**
     * Accepts both success and failure feedback, so an error message is captured as well.
     */
    private final CommandSource sink = new CommandSource() {
        @Override public void sendSystemMessage(Component message) { said.add(message.getString()); }
        @Override public boolean acceptsSuccess() { return true; }
        @Override public boolean acceptsFailure() { return true; }
    };

    /**
     * Clearing first makes the returned text belong to this command alone, with lines joined by
     * newlines.
     */
    private String run(MinecraftServer server, CommandSourceStack src, String command) {
        said.clear();
        server.getCommands().performPrefixedCommand(src, command);
        return String.join("\n", said);
    }

    @Test
    void eachStreamsCommandAnswers(@TempDir Path world) throws Exception {
        TestPlatform.configDirectory();
        MinecraftServer server = new MinecraftServer(42L, world);
        // The commands must be registered on this server's own dispatcher before any run call.
        StreamsCommands.register(server.getCommands().getDispatcher());
        // x 8.5 and z 8.5 floor to column (8, 8), the column that the trace and regen replies
        // name.
        CommandSourceStack src = new CommandSourceStack(sink, new Vec3(8.5, 80, 8.5), Vec2.ZERO, server.overworld(),
                4, "tester", Component.literal("tester"), server, null);

        assertTrue(run(server, src, "streams trace").contains("Full column trace for (8, 8)"));
        assertTrue(run(server, src, "streams map 16").contains("radius 16 written to the server log"));
        assertTrue(run(server, src, "streams census 16").contains("Perch census started"));
        String client = run(server, src, "streams client");
        // Either reply is accepted, since the result depends on whether an integrated client is
        // present; the reply is the failure message.
        assertTrue(client.contains("Client tint map") || client.contains("need the integrated client"), client);
        // The first regen only warns; the same command again does the marking, which the next
        // assertion checks.
        assertTrue(run(server, src, "streams regen").contains("PERMANENTLY"));
        assertTrue(run(server, src, "streams regen").contains("Marked the 3x3 chunks around (8, 8)"));
        // The 3x3 around chunk (0, 0) runs from -1 to 1 on each axis, so its corner chunk (-1, -1)
        // must be listed.
        assertTrue(Files.readString(world.resolve("pritavan/regen_pending.txt")).contains("chunk -1 -1"));
        // Permission 0 is below the op level 2 that trace requires, so its output is absent.
        assertFalse(run(server, src.withPermission(0), "streams trace").contains("Full column trace"), "needs op level 2");
    }

    @Test
    void regenWipesTheMarkedChunksAtTheNextOpen(@TempDir Path world) throws Exception {
        TestPlatform.configDirectory();
        MinecraftServer server = new MinecraftServer(42L, world);
        // Region (-1, 0) holds chunks x -32..-1 and z 0..31.
        Path mca = world.resolve("region/r.-1.0.mca");
        Files.createDirectories(mca.getParent());
        // Two 4096-byte sectors: the 1024-entry location table and the timestamp table of the
        // region format.
        Files.write(mca, new byte[8192]);
        try (RandomAccessFile raf = new RandomAccessFile(mca.toFile(), "rw")) {
            // Every location entry gets the same nonzero value, so a wiped entry shows up as 0.
            for (int i = 0; i < 1024; i++) raf.writeInt(0x0201);
        }
        // Block x -20 is chunk -2 and z 5 is chunk 0; a radius of 0 marks that chunk alone.
        RegenPending.mark(server.overworld(), -20, 5, 0);
        RegenPending.applyAtBoot(server);

        try (RandomAccessFile raf = new RandomAccessFile(mca.toFile(), "r")) {
            // (-2 & 31) is 30, so the entry sits at byte 120.
            int idx = (-2 & 31) + (0 & 31) * 32; // chunk (-2, 0) of region (-1, 0)
            raf.seek(idx * 4L);
            assertEquals(0, raf.readInt());
            // Entry 31 is chunk (-1, 0), outside radius 0, so it must keep its value.
            raf.seek((idx + 1) * 4L);
            assertEquals(0x0201, raf.readInt(), "a neighbour outside the radius stays");
        }
        assertFalse(Files.exists(world.resolve("pritavan/regen_pending.txt")), "the intent is used once");
    }
}

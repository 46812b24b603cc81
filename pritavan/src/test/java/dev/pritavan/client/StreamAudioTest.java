/*
 * Builds a test server, a client level and a local player at (0.5, 100, 0.5), then drives
 * StreamAudio with a single waterfall entry four blocks away. The test first runs twenty ticks
 * with the boolean set to true and checks that a waterfall sound is active, at the fall, and
 * louder than its start. It then runs forty ticks with the boolean set to false and expects that
 * sound to have stopped.
 */
package dev.pritavan.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pritavan.platform.TestPlatform;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamAudioTest {

    @Test
    void aNearbyWaterfallIsHeardAndFadesOutWhenAmbienceIsOff(@TempDir Path world) throws Exception {
        TestPlatform.configDirectory();
        MinecraftServer server = new MinecraftServer(42L, world);
        Minecraft mc = new Minecraft();
        ClientPacketListener listener = new ClientPacketListener(mc, new Connection(), server.registryAccess());
        ClientLevel level = new ClientLevel(mc, listener, server.overworld());
        mc.setLevel(level);
        LocalPlayer player = new LocalPlayer(mc, level, listener, "Player", UUID.randomUUID());
        player.setPos(new Vec3(0.5, 100, 0.5));
        // The key is the packed block position (4, 100, 0); its long array is passed through to
        // StreamAudio unchanged.
        Map<Long, long[]> feet = Map.of(BlockPos.asLong(4, 100, 0), new long[] {12, 0, 2});

        for (int t = 0; t < 20; t++) {
            // Each StreamAudio tick is paired with a sound manager tick, so the sounds it queues
            // or adjusts actually start and update.
            StreamAudio.tick(level, player, feet, true, 1.0);
            mc.getSoundManager().tick(false);
        }
        SoundInstance fall = mc.getSoundManager().playedSounds().stream()
                .filter(s -> s.getIdentifier().getPath().startsWith("waterfall")).findFirst().orElseThrow();
        assertTrue(mc.getSoundManager().isActive(fall));
        // 4.5 is the centre of block x=4, the position of the entry in the feet map.
        assertEquals(4.5, fall.getX(), 0.01, "the voice sits at the fall");
        assertTrue(fall.getVolume() > 0.012f, "and swells from its quiet start");

        for (int t = 0; t < 40; t++) {
            StreamAudio.tick(level, player, feet, false, 1.0);
            mc.getSoundManager().tick(false);
        }
        // Forty ticks with the boolean false must be enough for the sound to fade out and stop.
        assertFalse(mc.getSoundManager().isActive(fall));
    }
}

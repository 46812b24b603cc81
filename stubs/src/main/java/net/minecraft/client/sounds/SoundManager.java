// Stand-in for Minecraft: net.minecraft.client.sounds.SoundManager, plays (records) and ticks the client's sounds.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

public class SoundManager {
    private final List<SoundInstance> active = new ArrayList<>();
    private final List<SoundInstance> played = new ArrayList<>();

    /** Starts the sound: it is recorded and stays active until it ends, stops itself or is stopped. */
    public void play(SoundInstance sound) {
        played.add(sound);
        if (sound instanceof TickableSoundInstance t && t.isStopped()) return;
        active.add(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return active.contains(sound);
    }

    public void stop(SoundInstance sound) {
        active.remove(sound);
    }

    public void stop() {
        active.clear();
    }

    /** Ticks the tickable sounds; stopped ones and one-shot sounds end. */
    public void tick(boolean paused) {
        if (paused) return;
        for (SoundInstance s : List.copyOf(active)) {
            if (s instanceof TickableSoundInstance t) {
                t.tick();
                if (t.isStopped()) active.remove(s);
            } else if (!s.isLooping()) {
                active.remove(s);
            }
        }
    }

    /** Stand-in reader: every sound played so far, in order. */
    public List<SoundInstance> playedSounds() { return played; }
}

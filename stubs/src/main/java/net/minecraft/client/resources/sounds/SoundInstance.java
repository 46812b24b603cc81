// Stand-in for Minecraft: net.minecraft.client.resources.sounds.SoundInstance, one sound being played.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

public interface SoundInstance {
    Identifier getIdentifier();

    boolean isLooping();

    float getVolume();

    double getX();

    enum Attenuation {
        NONE, LINEAR
    }
}

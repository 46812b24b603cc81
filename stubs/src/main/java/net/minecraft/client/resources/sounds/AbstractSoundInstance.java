// Stand-in for Minecraft: net.minecraft.client.resources.sounds.AbstractSoundInstance, a sound with position, volume and pitch.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected final Identifier identifier;
    protected final RandomSource random;
    protected float volume = 1.0F;
    protected float pitch = 1.0F;
    protected double x;
    protected double y;
    protected double z;
    protected boolean looping;
    protected int delay;
    protected Attenuation attenuation = Attenuation.LINEAR;

    /**
     * This stub ignores the source argument, unlike Minecraft, which keeps it as the sound's
     * category.
     */
    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        this.identifier = sound.location();
        this.random = random;
    }

    @Override public Identifier getIdentifier() { return identifier; }
    @Override public boolean isLooping() { return looping; }
    @Override public float getVolume() { return volume; }
    @Override public double getX() { return x; }
}

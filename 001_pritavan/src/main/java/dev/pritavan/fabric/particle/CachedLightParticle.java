package dev.pritavan.fabric.particle;

import dev.pritavan.client.ParticleLight;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** Shared light cache for the stream particles. Resamples only when the particle has moved to another light key or the cached value is 8+ ticks old. */
public abstract class CachedLightParticle extends SingleQuadParticle {

    /**
     * Sentinels make the first call resample: litAge -1024 forces the age test to pass even if the
     * key happens to match.
     */
    private long litKey = Long.MIN_VALUE;
    private int litAge = -1024;
    private int litVal;

    protected CachedLightParticle(ClientLevel level, double x, double y, double z,
                                  TextureAtlasSprite sprite) {
        super(level, x, y, z, sprite);
    }

    @Override
    protected int getLightCoords(float partialTick) {
        // Skip resampling a fresh, barely-moved light value.
        if (!ParticleLight.ENABLED || stale()) litVal = super.getLightCoords(partialTick);
        return litVal;
    }

    /**
     * Updates litKey and litAge as a side effect, so call it only where a resample follows. With
     * ENABLED false it is short-circuited and the cache is left untouched. Example: a resample at
     * age 10 means the next one comes by age 18 at the latest.
     */
    private boolean stale() {
        long key = ParticleLight.key(x, y, z);
        if (key != litKey || age - litAge >= 8) {
            litKey = key;
            litAge = age;
            return true;
        }
        return false;
    }
}

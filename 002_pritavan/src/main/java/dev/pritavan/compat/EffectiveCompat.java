package dev.pritavan.compat;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Read-only adapter for Effective's cascade particle, the counterpart of {@link ParticularCompat}:
 * resolved from the registry if the mod is installed, nothing otherwise.
 */
public final class EffectiveCompat {

    /** Effective's cascade registry ID. */
    private static final Identifier CASCADE_ID = Identifier.fromNamespaceAndPath("effective", "cascade");

    /** The flag, not a null check, marks resolution, so an absent mod is looked up only once. */
    private static boolean resolved = false;
    private static ParticleOptions cascade = null;

    private EffectiveCompat() {}

    /** The Effective cascade as an emittable particle, or {@code null} if the mod isn't installed. */
    public static ParticleOptions cascade() {
        if (!resolved) {
            ParticleType<?> type = BuiltInRegistries.PARTICLE_TYPE.get(CASCADE_ID).map(h -> h.value()).orElse(null);
            cascade = type instanceof ParticleOptions o ? o : null;
            resolved = true;
        }
        return cascade;
    }
}

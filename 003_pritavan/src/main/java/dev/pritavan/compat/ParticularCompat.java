package dev.pritavan.compat;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Optional bridge to the Particular mod's cascade particle, looked up by
 * registry ID so the mod is not a hard dependency.
 */
public final class ParticularCompat {

    private static final ResourceLocation CASCADE_ID =
        new ResourceLocation("particular", "cascade");

    /**
     * Null alone cannot mark an absent particle, hence this flag. A call made before the particle
     * registry is filled caches null for the rest of the session.
     */
    private static boolean resolved = false;
    private static ParticleOptions cascade = null;

    private ParticularCompat() {}

    /** The {@code particular:cascade} particle, or {@code null} when
     *  it isn't registered. Resolved once. */
    public static ParticleOptions cascade() {
        if (!resolved) {
            ParticleType<?> parsed = BuiltInRegistries.f_257034_.m_7745_(CASCADE_ID);
            // A type that needs parameters, and so is not itself a ParticleOptions, counts as
            // missing.
            cascade = parsed instanceof ParticleOptions p ? p : null;
            resolved = true;
        }
        return cascade;
    }

}

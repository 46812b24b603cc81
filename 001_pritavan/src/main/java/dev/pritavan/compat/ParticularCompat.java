package dev.pritavan.compat;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Read-only adapter for Particular's cascade particle.
 *
 * <p>Its {@link ParticleType} is resolved from the registry if the mod happens to be
 * installed, and nothing is done otherwise: an optional enhancement, never required.
 */
public final class ParticularCompat {

    /** Particular's cascade registry ID. */
    private static final Identifier CASCADE_ID =
        Identifier.fromNamespaceAndPath("particular", "cascade");

    /**
     * The flag, not a null check, marks resolution, so an absent mod is looked up only once.
     */
    private static boolean resolved = false;
    private static ParticleOptions cascade = null;

    /** Stream positions (packed) whose cascade Particular was kept from updating; cleared when it reaches 4096. */
    private static final Set<Long> HELD_OFF = ConcurrentHashMap.newKeySet();

    private ParticularCompat() {}

    /** Particular's cascade update at stream position {@code pos} was held off; the position is noted here instead. */
    public static void heldOff(BlockPos pos) {
        if (HELD_OFF.size() >= 4096) HELD_OFF.clear();
        HELD_OFF.add(pos.asLong());
    }

    /** The Particular cascade as an emittable particle, or {@code null} if the mod
     *  isn't installed. Resolved once and cached. */
    public static ParticleOptions cascade() {
        // A null result is cached as well and never retried.
        if (!resolved) {
            var holder = BuiltInRegistries.PARTICLE_TYPE.get(CASCADE_ID);
            // Only a particle type that is itself its options can be emitted directly.
            ParticleType<?> type = holder.map(h -> h.value()).orElse(null);
            cascade = type instanceof ParticleOptions o ? o : null;
            resolved = true;
        }
        return cascade;
    }
}

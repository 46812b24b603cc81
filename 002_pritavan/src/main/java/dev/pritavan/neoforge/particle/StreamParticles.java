package dev.pritavan.neoforge.particle;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Particle types for stream visual effects, registered under the {@code pritavan}
 * namespace via a {@code DeferredRegister}.
 */
public final class StreamParticles {

    private StreamParticles() {}

    /**
     * Entries are added while the class initializes, which always happens before register passes
     * this to the bus. Each path needs a matching particles/&lt;path&gt;.json in the mod's assets.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES =
            DeferredRegister.create(BuiltInRegistries.PARTICLE_TYPE, "pritavan");

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> STREAM_BUBBLE =
            PARTICLE_TYPES.register("stream_bubble", () -> new SimpleParticleType(false) {});

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> STREAM_SPLASH =
            PARTICLE_TYPES.register("stream_splash", () -> new SimpleParticleType(false) {});

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> STREAM_FOAM =
            PARTICLE_TYPES.register("stream_foam", () -> new SimpleParticleType(false) {});

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> STREAM_LEAF =
            PARTICLE_TYPES.register("stream_leaf", () -> new SimpleParticleType(false) {});

    /** Drifting stick particle. */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> STREAM_STICK =
            PARTICLE_TYPES.register("stream_stick", () -> new SimpleParticleType(false) {});

    /**
     * Pass the mod event bus, and call this once during mod setup so the types exist before the
     * particle registry is frozen.
     */
    public static void register(IEventBus modEventBus) {
        PARTICLE_TYPES.register(modEventBus);
    }
}

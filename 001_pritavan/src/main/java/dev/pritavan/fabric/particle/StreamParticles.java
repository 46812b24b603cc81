/*
 * Creates five simple particle types for the stream effects and binds each one to an id in the
 * pritavan namespace in the built-in particle registry. The type objects exist as soon as the
 * class loads, but they can only be looked up by id after register has run.
 */
package dev.pritavan.fabric.particle;

import net.fabricmc.fabric.api.particle.v1.FabricParticleTypes;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** Custom particle types registered via {@link FabricParticleTypes}. */
public final class StreamParticles {

    /**
     * Each field is the single instance that gets registered, so any spawning code must pass these
     * exact objects.
     */
    public static final net.minecraft.core.particles.SimpleParticleType STREAM_BUBBLE
            = FabricParticleTypes.simple();

    public static final net.minecraft.core.particles.SimpleParticleType STREAM_SPLASH
            = FabricParticleTypes.simple();

    public static final net.minecraft.core.particles.SimpleParticleType STREAM_FOAM
            = FabricParticleTypes.simple();

    public static final net.minecraft.core.particles.SimpleParticleType STREAM_LEAF
            = FabricParticleTypes.simple();

    public static final net.minecraft.core.particles.SimpleParticleType STREAM_STICK
            = FabricParticleTypes.simple();

    /**
     * The id paths stream_bubble, stream_splash, stream_foam, stream_leaf and stream_stick are the
     * names resource files use to give each particle its sprites.
     */
    public static void register() {
        Registry.register(BuiltInRegistries.PARTICLE_TYPE,
                Identifier.fromNamespaceAndPath("pritavan", "stream_bubble"), STREAM_BUBBLE);
        Registry.register(BuiltInRegistries.PARTICLE_TYPE,
                Identifier.fromNamespaceAndPath("pritavan", "stream_splash"), STREAM_SPLASH);
        Registry.register(BuiltInRegistries.PARTICLE_TYPE,
                Identifier.fromNamespaceAndPath("pritavan", "stream_foam"), STREAM_FOAM);
        Registry.register(BuiltInRegistries.PARTICLE_TYPE,
                Identifier.fromNamespaceAndPath("pritavan", "stream_leaf"), STREAM_LEAF);
        Registry.register(BuiltInRegistries.PARTICLE_TYPE,
                Identifier.fromNamespaceAndPath("pritavan", "stream_stick"), STREAM_STICK);
    }

    /**
     * The class only holds the particle types and is never instantiated.
     */
    private StreamParticles() {}
}

// Stand-in for Minecraft: net.minecraft.core.particles.ParticleOptions, what a particle spawn asks for.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}

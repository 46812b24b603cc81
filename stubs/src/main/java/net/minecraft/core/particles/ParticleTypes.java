// Stand-in for Minecraft: net.minecraft.core.particles.ParticleTypes, the vanilla particle kinds the code spawns.
package net.minecraft.core.particles;

public class ParticleTypes {
    public static final SimpleParticleType CLOUD = new SimpleParticleType(false);
    public static final SimpleParticleType SPLASH = new SimpleParticleType(false);

    private ParticleTypes() {
    }
}

// Stand-in for Minecraft: net.minecraft.core.particles.ParticleTypes, the vanilla particle kinds the code spawns.
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Only cloud and splash exist here; the game registers every vanilla particle kind.
 */
public class ParticleTypes {
    public static final SimpleParticleType CLOUD = register("cloud");
    public static final SimpleParticleType SPLASH = register("splash");

    private ParticleTypes() {
    }

    private static SimpleParticleType register(String name) {
        SimpleParticleType type = new SimpleParticleType(false);
        BuiltInRegistries.PARTICLE_TYPE.register(ResourceKey.create(Registries.PARTICLE_TYPE, Identifier.withDefaultNamespace(name)), type);
        return type;
    }
}

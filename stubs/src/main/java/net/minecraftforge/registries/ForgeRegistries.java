// Stand-in for Forge: ForgeRegistries, Forge's handles on the vanilla registries.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.material.Fluid;

/**
 * Each handle carries only its vanilla registry's key, whereas Forge's IForgeRegistry also looks
 * up and holds entries.
 */
public class ForgeRegistries {
    public static final IForgeRegistry<Block> BLOCKS = of(BuiltInRegistries.BLOCK);
    public static final IForgeRegistry<Fluid> FLUIDS = of(BuiltInRegistries.FLUID);
    public static final IForgeRegistry<ParticleType<?>> PARTICLE_TYPES = of(BuiltInRegistries.PARTICLE_TYPE);
    public static final IForgeRegistry<Feature<?>> FEATURES = of(BuiltInRegistries.FEATURE);

    @SuppressWarnings("unchecked")
    private static <V> IForgeRegistry<V> of(Registry<V> registry) {
        ResourceKey<Registry<V>> key = (ResourceKey<Registry<V>>) registry.key();
        return () -> key;
    }
}

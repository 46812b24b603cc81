// Stand-in for Minecraft: BuiltInRegistries, the registries filled by code (blocks, fluids, features, ...).
package net.minecraft.core.registries;

import com.mojang.serialization.MapCodec;
import java.util.List;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {
    public static final MappedRegistry<Block> BLOCK = new MappedRegistry<>(Registries.BLOCK);
    public static final MappedRegistry<Fluid> FLUID = new MappedRegistry<>(Registries.FLUID);
    public static final MappedRegistry<Item> ITEM = new MappedRegistry<>(Registries.ITEM);
    public static final MappedRegistry<EntityType<?>> ENTITY_TYPE = new MappedRegistry<>(Registries.ENTITY_TYPE);
    public static final MappedRegistry<ParticleType<?>> PARTICLE_TYPE = new MappedRegistry<>(Registries.PARTICLE_TYPE);
    public static final MappedRegistry<SoundEvent> SOUND_EVENT = new MappedRegistry<>(Registries.SOUND_EVENT);
    public static final MappedRegistry<Feature<?>> FEATURE = new MappedRegistry<>(Registries.FEATURE);
    public static final MappedRegistry<MapCodec<? extends DensityFunction>> DENSITY_FUNCTION_TYPE = new MappedRegistry<>(Registries.DENSITY_FUNCTION_TYPE);

    private BuiltInRegistries() {}

    /** Every built-in registry, with its vanilla content loaded. */
    public static List<Registry<?>> all() {
        bootstrap();
        return List.of(BLOCK, FLUID, ITEM, ENTITY_TYPE, PARTICLE_TYPE, SOUND_EVENT, FEATURE);
    }

    /** Loads the vanilla content of the built-in registries (class initialisation of the content holders). */
    public static void bootstrap() {
        // Only forces class loading of the listed holders. Unlike Minecraft's bootstrap, it does
        // not freeze or validate the registries afterwards, and it silently skips any holder it
        // cannot find.
        for (String holder : new String[] {"net.minecraft.world.level.block.Blocks", "net.minecraft.world.level.material.Fluids",
                "net.minecraft.world.level.levelgen.feature.Feature", "net.minecraft.world.item.Items",
                "net.minecraft.world.entity.EntityType", "net.minecraft.core.particles.ParticleTypes"}) {
            try {
                Class.forName(holder, true, BuiltInRegistries.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                // A content holder the stand-in does not have yet: nothing to load.
            }
        }
    }
}

// Stand-in for Minecraft: Fluids, the vanilla fluids (registered in BuiltInRegistries.FLUID).
package net.minecraft.world.level.material;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.FluidTags;

public final class Fluids {
    /**
     * Only empty and water are registered here; vanilla also registers lava and flowing lava.
     */
    public static final Fluid EMPTY = Registry.register(BuiltInRegistries.FLUID, "empty", new EmptyFluid());
    public static final FlowingFluid FLOWING_WATER = Registry.register(BuiltInRegistries.FLUID, "flowing_water", new WaterFluid.Flowing());
    public static final FlowingFluid WATER = Registry.register(BuiltInRegistries.FLUID, "water", new WaterFluid.Source());

    static {
        BuiltInRegistries.FLUID.bindTag(FluidTags.WATER, List.<Holder<Fluid>>of(WATER.builtInRegistryHolder(), FLOWING_WATER.builtInRegistryHolder()));
    }

    private Fluids() {}
}

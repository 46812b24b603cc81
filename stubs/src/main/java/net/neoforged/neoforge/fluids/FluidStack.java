// Stand-in for NeoForge: FluidStack, an amount of one fluid held by its registry holder.
package net.neoforged.neoforge.fluids;

import net.minecraft.core.Holder;
import net.minecraft.core.component.PatchedDataComponentMap;
import net.minecraft.world.level.material.Fluid;

public class FluidStack {
    private final Holder<Fluid> fluid;

    public FluidStack(Holder<Fluid> fluid, int amount) {
        this(fluid, amount, new PatchedDataComponentMap());
    }

    public FluidStack(Holder<Fluid> fluid, int amount, PatchedDataComponentMap components) {
        this.fluid = fluid;
    }
}

// Stand-in for NeoForge: FluidStack, an amount of one fluid held by its registry holder.
package net.neoforged.neoforge.fluids;

import net.minecraft.core.Holder;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public class FluidStack {
    private final Holder<Fluid> fluid;
    private final int amount;

    public FluidStack(Holder<Fluid> fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }
}

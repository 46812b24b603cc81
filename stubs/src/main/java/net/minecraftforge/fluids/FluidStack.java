// Stand-in for Forge: FluidStack, an amount of one fluid.
package net.minecraftforge.fluids;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public class FluidStack {
    private final Fluid fluid;
    private final int amount;

    public FluidStack(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    /**
     * Unlike Forge, empty stacks still return their fluid.
     */
    public Fluid getFluid() { return fluid; }

    public int getAmount() { return amount; }

    public boolean isEmpty() { return amount <= 0 || fluid == Fluids.EMPTY; }
}

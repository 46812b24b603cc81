// Stand-in for Minecraft: Aquifer, what fills a position the density leaves open: the stand-in has one fluid
// level per picker (sea water above lava), no local aquifers.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

public interface Aquifer {
    /** The substance at a position: null where the density is solid (the default block), else fluid or air. */
    BlockState computeSubstance(int x, int y, int z, float density);

    static Aquifer createDisabled(FluidPicker picker) {
        return (x, y, z, density) -> {
            if (density > 0.0F) return null;
            FluidStatus status = picker.computeFluid(x, y, z);
            return status.at(y);
        };
    }

    @FunctionalInterface
    interface FluidPicker {
        FluidStatus computeFluid(int x, int y, int z);
    }

    record FluidStatus(int fluidLevel, BlockState fluidType) {
        public BlockState at(int y) { return y < fluidLevel ? fluidType : Blocks.AIR.defaultBlockState(); }
    }

    record Config(DensityFunction surfaceLevel) {
    }
}

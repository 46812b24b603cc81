// Stand-in for Minecraft: InterpolatedFunction, a function interpolated over noise cells (the stand-in's
// generator makes none; the type is there for the code that looks for one).
package net.minecraft.world.level.levelgen.densityfunction.op;

import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;

public record InterpolatedFunction(DensityFunction input, int cellSizeXz, int cellSizeY) implements DensityFunction {
    @Override public DensitySampler compile(RandomState randomState) { return input.compile(randomState); }
}

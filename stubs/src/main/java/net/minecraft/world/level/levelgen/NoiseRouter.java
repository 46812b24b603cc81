// Stand-in for Minecraft: NoiseRouter, the density functions a noise generator samples. The stand-in's router
// describes its height-function terrain (see RandomState).
package net.minecraft.world.level.levelgen;

import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

public record NoiseRouter(DensityFunction temperature, DensityFunction vegetation, DensityFunction continents,
                          DensityFunction erosion, DensityFunction depth, DensityFunction ridges,
                          DensityFunction preliminarySurfaceLevel, DensityFunction chunkSurfaceLevel, DensityFunction finalDensity) {
    /** The stand-in overworld's router: climate noises, the surface height and a density positive below it. */
    public static NoiseRouter overworld() {
        DensityFunction surface = DensityFunction.of("surface", rs -> (ctx, x, y, z) -> rs.surfaceHeight(x, z));
        return new NoiseRouter(
                DensityFunction.of("temperature", rs -> (ctx, x, y, z) -> rs.temperature(x, z)),
                DensityFunction.of("vegetation", rs -> (ctx, x, y, z) -> rs.vegetation(x, z)),
                DensityFunction.of("continents", rs -> (ctx, x, y, z) -> rs.continentalness(x, z)),
                DensityFunction.of("erosion", rs -> (ctx, x, y, z) -> rs.erosion(x, z)),
                DensityFunction.of("depth", rs -> (ctx, x, y, z) -> (rs.surfaceHeight(x, z) - y) / 128.0),
                DensityFunction.of("ridges", rs -> (ctx, x, y, z) -> rs.ridges(x, z)),
                surface, surface,
                DensityFunction.of("final_density", rs -> (ctx, x, y, z) -> Mth.clamp((rs.surfaceHeight(x, z) + 0.5 - y) / 16.0, -1.0, 1.0)));
    }
}

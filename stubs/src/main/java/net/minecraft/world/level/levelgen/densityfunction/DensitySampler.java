// Stand-in for Minecraft: DensitySampler, a compiled density function; Bound pairs it with a context.
package net.minecraft.world.level.levelgen.densityfunction;

@FunctionalInterface
public interface DensitySampler {
    double sampleValue(SamplerContext context, int x, int y, int z);

    record Bound(DensitySampler sampler, SamplerContext context) {
        public double sampleValue(int x, int y, int z) { return sampler.sampleValue(context, x, y, z); }

        /** Samples every block of the volume into a buffer indexed by the volume. */
        public ScopedDensityBuffer sampleVolume(DensityVolume volume) {
            float[] values = new float[volume.size()];
            for (int y = 0; y < volume.sizeY(); y++) {
                for (int z = 0; z < volume.sizeZ(); z++) {
                    for (int x = 0; x < volume.sizeX(); x++) {
                        values[volume.indexUnchecked(x, y, z)] = (float) sampler.sampleValue(context, volume.blockX(x), volume.blockY(y), volume.blockZ(z));
                    }
                }
            }
            return new ScopedDensityBuffer(values);
        }
    }
}

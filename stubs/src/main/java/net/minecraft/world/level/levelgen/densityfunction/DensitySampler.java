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
            for (int i = 0; i < values.length; i++) {
                values[i] = (float) sampler.sampleValue(context, volume.blockX(volume.xOf(i)), volume.blockY(volume.yOf(i)), volume.blockZ(volume.zOf(i)));
            }
            return new ScopedDensityBuffer(values);
        }
    }
}

package dev.pritavan.client;

/**
 * Light-sample cache policy for the stream particles: a particle resamples its light only when it
 * enters another block (its {@link #key}) or its sample grows old. {@code -Dpritavan.particlelight=false}
 * turns the cache off so every frame samples.
 */
public final class ParticleLight {
    public static final boolean ENABLED =
            Boolean.parseBoolean(System.getProperty("pritavan.particlelight", "true"));

    private ParticleLight() {}

    /** The block holding (x, y, z), packed like a block position: 26 bits x, 26 bits z, 12 bits y. */
    public static long key(double x, double y, double z) {
        long bx = (long) Math.floor(x), by = (long) Math.floor(y), bz = (long) Math.floor(z);
        return (bx & 0x3FFFFFFL) << 38 | (bz & 0x3FFFFFFL) << 12 | (by & 0xFFFL);
    }
}

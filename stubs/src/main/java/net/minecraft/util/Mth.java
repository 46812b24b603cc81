// Stand-in for Minecraft: Mth, small math helpers.
package net.minecraft.util;

public final class Mth {

    private Mth() {}

    public static int floor(double v) { return (int) Math.floor(v); }
    public static int floor(float v) { return (int) Math.floor(v); }
    public static int ceil(double v) { return (int) Math.ceil(v); }
    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }
    public static double lerp(double t, double a, double b) { return a + t * (b - a); }
    public static double length(double x, double y) { return Math.sqrt(x * x + y * y); }
    public static double length(double x, double y, double z) { return Math.sqrt(x * x + y * y + z * z); }
    public static double smoothstep(double t) { return t * t * t * (t * (t * 6.0 - 15.0) + 10.0); }
    public static int nextInt(RandomSource random, int min, int max) { return min >= max ? min : random.nextInt(max - min + 1) + min; }
    public static long getSeed(int x, int y, int z) {
        // Multiplies x as a long, unlike Minecraft, which multiplies in int first, so the seeds
        // differ once the absolute value of x passes 686.
        long seed = (x * 3129871L) ^ (long) z * 116129781L ^ (long) y;
        return seed * seed * 42317861L + seed * 11L >> 16;
    }
}

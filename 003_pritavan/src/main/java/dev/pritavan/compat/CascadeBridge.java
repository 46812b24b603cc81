package dev.pritavan.compat;

import dev.pritavan.flow.StreamFlowGrid;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

/**
 * Optional compat with <b>Effective</b> and <b>Particular</b>: spawns their
 * cascade particles at stream walls. All references are namespaced resource
 * IDs / vanilla types, so neither mod is a hard dependency.
 */
public final class CascadeBridge {
    private CascadeBridge() {}

    /**
     * True when the position lies in a stream cell of the flow grid, or holds
     * a fluid registered under our namespace.
     */
    public static boolean ours(BlockGetter level, BlockPos pos) {
        // Only x and z reach the grid, so a -1 result means no stream cell anywhere in that
        // column, and any height inside a stream column counts as ours.
        if (StreamFlowGrid.angleForPhysics(level, pos.m_123341_(), pos.m_123343_()) != -1) return true;
        var fs = level.m_6425_(pos);
        return !fs.m_76178_() && "pritavan".equals(
            BuiltInRegistries.f_257020_.m_7981_(fs.m_76152_()).m_135827_());
    }

    /**
     * Spawns a low burst of cascade particles off the open edges of the cell,
     * scaled by the fall height above. Returns false when neither Effective's
     * nor Particular's cascade particle is available.
     */
    public static boolean fireAt(Level level, int x, int y, int z, int fallHeight) {
        var cascade = effectiveCascade();
        var title = ParticularCompat.cascade();
        // Nothing is spawned, and false is returned, only when both particles are missing; either
        // one alone is enough.
        if (cascade == null && title == null) return false;
        int sides = openSides(level, x, y, z);
        if (sides == 0) sides = 15; // no open side found: full ring
        RandomSource random = level.m_213780_();
        // Each block of fall adds 0.3, capped at four: height 0 gives 0.8, 2 gives 1.4, and 4 or
        // more gives 2.0. A negative height is not clamped, so -1 gives 0.5.
        double strength = 0.8 + 0.3 * Math.min(fallHeight, 4);
        for (int d = 0; d < 4; d++) {
            // Bit d matches index d of EDGE_DX and EDGE_DZ, so 15 selects all four edges.
            if ((sides & (1 << d)) == 0) continue;
            int dx = EDGE_DX[d];
            int dz = EDGE_DZ[d];
            // Out at the edge, spread along the wall, at the splash plane.
            double along = (random.m_188500_() - 0.5) * 0.7;
            // The 0.55 offset puts the point 0.05 past the cell face. The spread of plus or minus
            // 0.35 is applied only on the axis that runs along that face.
            double px = x + 0.5 + dx * 0.55 + (dx == 0 ? along : 0.0);
            double pz = z + 0.5 + dz * 0.55 + (dz == 0 ? along : 0.0);
            double py = y + 0.9 + random.m_188500_() * 0.15;
            // The outward speed is 0.04 to 0.1 times strength. At strength 2.0 that gives 0.08 to
            // 0.2.
            double out = (0.4 + random.m_188500_() * 0.6) * strength / 10.0;
            double lift = random.m_188500_() * strength / 10.0;
            // Effective's cascade particle at full strength.
            if (cascade != null)
                level.m_7106_(cascade, px, py, pz, dx * out, lift, dz * out);
            // Particular's cascade particle at half strength.
            if (title != null)
                level.m_7106_(title, px, py, pz, dx * out * 0.5, lift * 0.5, dz * out * 0.5);
        }
        return true;
    }

    /** East, West, South, North. */
    private static final int[] EDGE_DX = {1, -1, 0, 0};
    /**
     * The order must stay in step with the bit positions used by openSides and fireAt.
     */
    private static final int[] EDGE_DZ = {0, 0, 1, -1};

    /** Bitmask of the cardinal neighbours that hold fluid which is not fed
     *  by falling fluid directly above it. */
    private static int openSides(Level level, int x, int y, int z) {
        int sides = 0;
        var pos = new BlockPos.MutableBlockPos();
        for (int d = 0; d < 4; d++) {
            int nx = x + EDGE_DX[d];
            int nz = z + EDGE_DZ[d];
            // A neighbour with no fluid is never an open side, so a fully dry ring yields 0, and
            // fireAt then falls back to all four edges.
            if (level.m_6425_(pos.m_122178_(nx, y, nz)).m_76178_()) continue;
            FluidState above = level.m_6425_(pos.m_122178_(nx, y + 1, nz));
            boolean fallAbove = above.m_61138_(FlowingFluid.f_75947_)
                && above.m_61143_(FlowingFluid.f_75947_);
            if (!fallAbove) sides |= 1 << d;
        }
        return sides;
    }

    private static final ResourceLocation EFFECTIVE_CASCADE_ID =
        new ResourceLocation("effective", "cascade");
    /**
     * This flag is kept apart from the cached value so that an absent particle is stored as null
     * and looked up only once.
     */
    private static boolean effectiveParticleResolved;
    private static ParticleOptions effectiveCascadeParticle;

    /** Effective's cascade particle, resolved once; null when absent. */
    private static ParticleOptions effectiveCascade() {
        if (!effectiveParticleResolved) {
            ParticleType<?> parsed = BuiltInRegistries.f_257034_.m_7745_(EFFECTIVE_CASCADE_ID);
            // A registered type that is not itself a ParticleOptions is treated as absent.
            effectiveCascadeParticle = parsed instanceof ParticleOptions p ? p : null;
            effectiveParticleResolved = true;
        }
        return effectiveCascadeParticle;
    }
}

package dev.pritavan.compat;

import dev.pritavan.flow.StreamFlowGrid;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

/**
 * Spawns cascade particles for our streams, using Effective's cascade particle (looked up by registry id) and
 * Particular's cascade particle when either is available.
 */
public final class CascadeBridge {

    /**
     * Static entry points only, so the class is never instantiated.
     */
    private CascadeBridge() {
    }

    /** True when {@code pos} lies in a stream channel or holds one of this mod's own fluids. */
    public static boolean ours(BlockGetter level, BlockPos pos) {
        // A channel angle other than -1 means the stream field covers this column.
        if (StreamFlowGrid.angleForPhysics(level, pos.getX(), pos.getZ()) != -1) return true;
        // Otherwise: any fluid registered under our namespace.
        FluidState fs = level.getFluidState(pos);
        // An empty fluid state is rejected before the registry lookup, so only real fluids are
        // tested against this mod's namespace.
        return !fs.isEmpty() && "pritavan".equals(BuiltInRegistries.FLUID.getKey(fs.getType()).getNamespace());
    }

    /**
     * Spawns the cascade at this cell: a spray particle off each open edge side, stronger for taller falls.
     * Returns false when neither Effective's nor Particular's cascade particle is available.
     */
    public static boolean fireAt(Level level, int x, int y, int z, int fallHeight) {
        ParticleOptions effective = effectiveCascade();
        ParticleOptions particular = ParticularCompat.cascade();
        // Returns before any neighbour lookups when there is no particle to spawn.
        if (effective == null && particular == null) return false;
        int sides = openSides(level, x, y, z);
        // Side bit s pairs with EDGE_DX/EDGE_DZ index s, so 15 sets all four bits.
        if (sides == 0) sides = 15; // no open side found: spray off all four edges
        RandomSource r = level.getRandom();
        // Worked values: a fall of 0 gives 0.8, 2 gives 1.4, and 4 or more gives 2.0.
        double force = 0.8 + 0.3 * Math.min(fallHeight, 4); // taller fall ⇒ harder plunge, capped at 4 blocks
        for (int side = 0; side < 4; side++) {
            if ((sides & (1 << side)) == 0) continue;
            int dx = EDGE_DX[side], dz = EDGE_DZ[side];
            double along = (r.nextDouble() - 0.5) * 0.7; // spread along the edge
            // The 0.55 offset puts the spawn just past the cell edge, and the jitter applies only
            // along the edge. For side 0 (+X): px = x + 1.05, pz = z + 0.5 ± 0.35.
            double px = x + 0.5 + dx * 0.55 + (dx == 0 ? along : 0.0);
            double pz = z + 0.5 + dz * 0.55 + (dz == 0 ? along : 0.0);
            double py = y + 0.9 + r.nextDouble() * 0.15;
            // Outward push along the side's axis plus a small upward component; Particular gets half the speed.
            double fwd = (0.4 + r.nextDouble() * 0.6) * force / 10.0;
            double up = r.nextDouble() * force / 10.0;
            if (effective != null) level.addParticle(effective, px, py, pz, dx * fwd, up, dz * fwd);
            if (particular != null) level.addParticle(particular, px, py, pz, dx * fwd * 0.5, up * 0.5, dz * fwd * 0.5);
        }
        return true;
    }

    /**
     * Index order is +X, -X, +Z, -Z. openSides and fireAt both rely on this order for their bit
     * positions.
     */
    private static final int[] EDGE_DX = {1, -1, 0, 0};
    private static final int[] EDGE_DZ = {0, 0, 1, -1};

    /** Bitmask of the four edge sides whose same-level neighbour holds fluid that is not falling from above. */
    private static int openSides(Level level, int x, int y, int z) {
        int mask = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int s = 0; s < 4; s++) {
            int nx = x + EDGE_DX[s], nz = z + EDGE_DZ[s];
            if (!level.getFluidState(p.set(nx, y, nz)).isEmpty()) {
                FluidState above = level.getFluidState(p.set(nx, y + 1, nz));
                // The hasProperty guard means a state without FALLING, including an empty one,
                // counts as not falling.
                boolean falling = above.hasProperty((Property) FlowingFluid.FALLING) && (Boolean) above.getValue((Property) FlowingFluid.FALLING);
                if (!falling) mask |= 1 << s;
            }
        }
        return mask;
    }

    // Effective's cascade particle, resolved lazily by registry id so this class never references Effective's types.
    private static final Identifier EFFECTIVE_CASCADE_ID = Identifier.fromNamespaceAndPath("effective", "cascade");
    private static boolean effectiveParticleResolved;
    private static ParticleOptions effectiveCascadeParticle;

    /**
     * A missing registry entry, or a type that is not itself ParticleOptions, is cached as null.
     * The registry is therefore queried only once, even when Effective is absent.
     */
    private static ParticleOptions effectiveCascade() {
        if (!effectiveParticleResolved) {
            ParticleType<?> t = BuiltInRegistries.PARTICLE_TYPE.get(EFFECTIVE_CASCADE_ID)
                    .map(Holder::value).orElse(null);
            effectiveCascadeParticle = (t instanceof ParticleOptions po) ? po : null;
            effectiveParticleResolved = true; // resolve once
        }
        return effectiveCascadeParticle;
    }
}

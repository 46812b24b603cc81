package dev.pritavan.compat;

import dev.pritavan.RainCount;
import dev.pritavan.client.CascadeBudget;
import dev.pritavan.client.FoamSize;
import dev.pritavan.config.StreamsSettings;
import dev.pritavan.flow.StreamFlowGrid;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

/**
 * The one door the flow engine walks through to pour waterfall foam through a partner
 * mod's cascade particle.
 *
 * <p>When partner particles are enabled, the {@code effective:cascade} particle pours if
 * it is registered, and {@code particular:cascade} joins it when present. The
 * {@code waterfallFoam} setting decides whether the partner pours at all. With the
 * toggle off, or no partner particle, or the budget spent, nothing is poured and the
 * caller carries on.
 */
public final class CascadeBridge {

    /** Values of {@code StreamsSettings.waterfallFoam()}. */
    private static final int FOAM_NONE = 0, FOAM_OURS = 2, FOAM_BOTH = 3;
    /**
     * Holds no state; only static entry points.
     */
    private CascadeBridge() {}

    /** True when partner particles are enabled and the water at {@code pos} is ours. */
    public static boolean holdsTheirsOff(BlockGetter level, BlockPos pos) {
        // With partner particles off, our water never holds the partner's own effects back.
        if (!StreamsSettings.partnerParticles()) return false;
        return ours(level, pos);
    }

    /** True when {@code pos} lies on our flow grid or holds one of this mod's fluids. */
    public static boolean ours(BlockGetter level, BlockPos pos) {
        // -1 from angleForPhysics means the column is off our grid; any other angle counts as
        // ours.
        if (StreamFlowGrid.angleForPhysics(level, pos.getX(), pos.getZ()) != -1) return true;
        FluidState fs = level.getFluidState(pos);
        // Only fluids registered under this mod's namespace count; vanilla water on the same spot
        // does not.
        return !fs.isEmpty()
            && "pritavan".equals(BuiltInRegistries.FLUID.getKey(fs.getType()).getNamespace());
    }

    /** True when our own foam should still be spawned after a bridge call that returned
     *  {@code fired}: the partner poured nothing, or the foam setting asks for both. */
    public static boolean oursAfter(int fired) {
        // A refused call (-1) pours nothing from the partner, yet still suppresses our own foam
        // unless the setting is FOAM_BOTH.
        if (fired == 0) return true;
        return StreamsSettings.partnerParticles() && StreamsSettings.waterfallFoam() == FOAM_BOTH;
    }

    /** Callers with no LOD scale pour at full size. */
    public static int fireAt(Level level, int x, int y, int z, int fallHeight) {
        return fireAt(level, x, y, z, fallHeight, false);
    }

    /** No LOD scale: 1:1. */
    public static int fireAt(Level level, int x, int y, int z, int fallHeight, boolean fromScan) {
        return fireAt(level, x, y, z, fallHeight, fromScan, 1f);
    }

    /**
     * Pour partner foam around the open edges of water cell {@code (x,y,z)}.
     *
     * @param fallHeight how far the water falls; sets the foam's size and strength
     *        (capped at 4).
     * @param lodScale the foam's LOD size, applied to both partner particles.
     *
     * @return {@code -1} when the foam setting is {@code 0} or the per-tick budget
     *   refuses the cell, else the number of particles placed.
     */
    public static int fireAt(Level level, int x, int y, int z, int fallHeight,
                             boolean fromScan, float lodScale) {
        if (RainCount.bridgeOff) return 0;
        if (!StreamsSettings.partnerParticles()) return 0;    // nothing of theirs to assume
        ParticleOptions theirs = effectiveCascade();
        ParticleOptions also = ParticularCompat.cascade();
        if (theirs == null && also == null) return 0;
        int route = StreamsSettings.waterfallFoam();
        // Any setting other than FOAM_NONE or FOAM_OURS, FOAM_BOTH included, falls through and
        // pours partner foam.
        if (route == FOAM_NONE) return -1;
        if (route == FOAM_OURS) return 0;
        // The budget is claimed per cell before any work, so a refused cell costs no neighbour
        // lookups.
        if (!CascadeBudget.claim(level, x, y, z)) return -1;
        int emitted = 0;
        int sides = openSides(level, x, y, z);
        // No open edge found: pour on all four sides.
        if (sides == 0) sides = 0x0F;
        RandomSource rng = level.getRandom();
        // Strength grows 0.3 per block of fall and stops at 4 blocks: a 2-block fall gives 1.4,
        // and 4 or more gives 2.0.
        double strength = 0.8 + 0.3 * Math.min(fallHeight, 4);
        for (int dir = 0; dir < 4; dir++) {
            if ((sides & 1 << dir) == 0) continue;
            int dx = EDGE_DX[dir], dz = EDGE_DZ[dir];
            // Jitter lies within ±0.35 and moves the particle only along the edge, never out from
            // the block.
            double jitter = (rng.nextDouble() - 0.5) * 0.7;
            // 0.55 puts the particle just past the block face; for dir 0 this gives px = x + 1.05
            // and pz = z + 0.5 ± 0.35.
            double px = x + 0.5 + dx * 0.55 + (dx == 0 ? jitter : 0.0);
            double pz = z + 0.5 + dz * 0.55 + (dz == 0 ? jitter : 0.0);
            float size = 0.67F * lodScale * FoamSize.of(rng.nextFloat(), fallHeight);
            double py = y + 1.1 + 0.3 * size + rng.nextDouble() * 0.15;
            // The outward speed is 0.04 to 0.1 times strength, so 0.08 to 0.2 for a fall of 4 or
            // more.
            double out = (0.4 + rng.nextDouble() * 0.6) * strength / 10.0;
            double vy = rng.nextDouble() * strength / 10.0;
            if (theirs != null) {
                FoamSize.place(level, theirs, px, py, pz,
                    dx * out, vy, dz * out, size, fromScan);
                emitted++;
            }
            if (also != null) {
                // The second particle rides at half speed.
                FoamSize.place(level, also, px, py, pz,
                    dx * out * 0.5, vy * 0.5, dz * out * 0.5, size, fromScan);
                emitted++;
            }
        }
        // Only the particles actually placed are charged. Past the claim, at least one side and
        // one particle type exist, so the count is at least 1.
        CascadeBudget.spend(emitted);
        RainCount.bridge(fromScan, emitted);
        return emitted;
    }

    /** Horizontal offsets for each bit of {@link #openSides}'s mask. */
    private static final int[] EDGE_DX = {1, -1, 0, 0};
    private static final int[] EDGE_DZ = {0, 0, 1, -1};

    /** Bits 0-3 set for each horizontal neighbour at the same height that holds fluid
     *  and is not topped by a falling sheet. */
    private static int openSides(Level level, int x, int y, int z) {
        int mask = 0;
        // One mutable position is reused for both lookups on each side to avoid allocating.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dir = 0; dir < 4; dir++) {
            int nx = x + EDGE_DX[dir], nz = z + EDGE_DZ[dir];
            FluidState side = level.getFluidState(p.set(nx, y, nz));
            if (side.isEmpty()) continue;
            FluidState above = level.getFluidState(p.set(nx, y + 1, nz));
            // A falling sheet already blocks the lip; any other neighbour is a real edge.
            boolean falling = above.hasProperty(FlowingFluid.FALLING)
                && above.getValue(FlowingFluid.FALLING);
            // Bit order follows EDGE_DX/EDGE_DZ: 0 is +x, 1 is -x, 2 is +z, 3 is -z.
            if (!falling) mask |= 1 << dir;
        }
        return mask;
    }

    /** The Effective mod's cascade particle id. */
    private static final Identifier EFFECTIVE_CASCADE_ID =
        Identifier.fromNamespaceAndPath("effective", "cascade");
    private static boolean effectiveParticleResolved;
    private static ParticleOptions effectiveCascadeParticle;

    /** The Effective mod's cascade as an emittable particle, or {@code null} if it is
     *  not registered. Resolved once and cached, like {@code ParticularCompat}. */
    private static ParticleOptions effectiveCascade() {
        // The lookup runs once. A missing type is cached as null too, so a type registered after
        // the first call is never seen.
        if (!effectiveParticleResolved) {
            var holder = BuiltInRegistries.PARTICLE_TYPE.get(EFFECTIVE_CASCADE_ID);
            ParticleType<?> type = holder.map(h -> h.value()).orElse(null);
            // Only a type that is itself a ParticleOptions can be emitted without parameters; any
            // other type is treated as absent.
            effectiveCascadeParticle = type instanceof ParticleOptions o ? o : null;
            effectiveParticleResolved = true;
        }
        return effectiveCascadeParticle;
    }
}

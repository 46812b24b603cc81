package dev.pritavan.fabric.mixin;

import dev.pritavan.config.StreamsSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Boats on flowing water: they no longer count as under flowing water, and they are lifted toward
 * the live water surface found by {@link #pritavan$streamSurface}.
 */
@Mixin(AbstractBoat.class)
public abstract class BoatMixin {

    /**
     * Null replaces only UNDER_FLOWING_WATER, so the caller goes on to its other status checks.
     * Other statuses pass through.
     */
    @Inject(method = "isUnderwater", at = @At("RETURN"), cancellable = true)
    private void pritavan$floatOnFlowingWater(CallbackInfoReturnable<AbstractBoat.Status> cir) {
        if (StreamsSettings.boatsFloatOnFlowingWater()
                && cir.getReturnValue() == AbstractBoat.Status.UNDER_FLOWING_WATER) {
            cir.setReturnValue(null);
        }
    }

    /**
     * Ride the live stream surface. Runs after floatBoat: pulls the boat up when it is below the
     * surface level and stops vertical motion once it has reached it.
     */
    @Inject(method = "floatBoat", at = @At("TAIL"))
    private void pritavan$rideTheSurface(CallbackInfo ci) {
        if (!StreamsSettings.boatsFloatOnFlowingWater()) return;
        AbstractBoat self = (AbstractBoat) (Object) this;

        // No flowing water under the boat: leave vanilla's motion alone.
        double surface = pritavan$streamSurface(self);
        if (Double.isInfinite(surface)) return;
        // The boat's bottom sits 0.1 into the water. For example, surface 64.9 and height 0.6 give
        // target 64.4.
        double target = surface - self.getBbHeight() + 0.1;

        double y = self.getY();
        Vec3 v = self.getDeltaMovement();
        // The band of ±0.05 around the target avoids jitter. Rise speed is 0.4 of the gap, so a
        // 0.2 gap gives 0.08, and gaps over 0.375 hit 0.15.
        if (y < target - 0.05) {
            // Below the level: rise, capped at 0.15 per tick.
            self.setDeltaMovement(v.x, Math.min(0.15, (target - y) * 0.4), v.z);
        } else if (y <= target + 0.05) {
            // At the level: stop vertical motion.
            self.setDeltaMovement(v.x, 0.0, v.z);
        }
        // Slightly above the level: leave vanilla's settling alone so the boat drops back in.
    }

    /**
     * The water surface under the boat: the highest column top within
     * {@code PRITAVAN$MAX_FLOAT_STEP} of the lowest one, or negative infinity when no
     * flowing water is found.
     */
    private static double pritavan$streamSurface(AbstractBoat self) {
        AABB bb = self.getBoundingBox();
        // The columns the box covers, with inclusive loops.
        int x0 = Mth.floor(bb.minX);
        int x1 = Mth.ceil(bb.maxX) - 1;
        int z0 = Mth.floor(bb.minZ);
        int z1 = Mth.ceil(bb.maxZ) - 1;
        int yTop = Mth.ceil(bb.maxY) + 1; // one block beyond the box on both ends
        int yBot = Mth.floor(bb.minY) - 1;
        boolean flowingPresent = false;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Surface height of the topmost water block in each column.
        double[] columns = new double[(x1 - x0 + 1) * (z1 - z0 + 1)];
        int nCols = 0;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                // Scans top-down and keeps only the first water block per column.
                for (int y = yTop; y >= yBot; y--) {
                    FluidState fs = self.level().getFluidState(p.set(x, y, z));
                    // Only water counts.
                    if (fs.isEmpty() || !fs.is(FluidTags.WATER)) continue;
                    // One non-source column anywhere is enough. An all-source area returns
                    // negative infinity and leaves vanilla alone.
                    if (!fs.isSource()) flowingPresent = true;
                    columns[nCols++] = y + fs.getHeight(self.level(), p);
                    break;
                }
            }
        }
        if (!flowingPresent || nCols == 0) return Double.NEGATIVE_INFINITY;
        double lowest = Double.POSITIVE_INFINITY;
        for (int i = 0; i < nCols; i++) lowest = Math.min(lowest, columns[i]);
        double surface = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < nCols; i++) {
            // For column tops 63.5, 64.2 and 65.9, the band reaches 64.75, so the surface is 64.2
            // and the 65.9 column is ignored.
            if (columns[i] <= lowest + PRITAVAN$MAX_FLOAT_STEP) {
                surface = Math.max(surface, columns[i]);
            }
        }
        return surface;
    }

    /**
     * Height band above the lowest column top within which the boat rides the highest top.
     */
    private static final double PRITAVAN$MAX_FLOAT_STEP = 1.25;
}

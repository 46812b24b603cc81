package dev.pritavan.forge.mixin;

import dev.pritavan.forge.StreamsConfigForge;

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

@Mixin(AbstractBoat.class)
public abstract class BoatMixin {

    /** Water columns more than this above the lowest sampled column are ignored when picking the surface. */
    private static final double PRITAVAN$MAX_FLOAT_STEP = 1.25;

    /**
     * When enabled, a boat under flowing water is no longer reported as such, so it is not
     * held down by it.
     */
    @Inject(method = "isUnderwater", at = @At("RETURN"), cancellable = true)
    private void pritavan$floatOnFlowingWater(CallbackInfoReturnable<AbstractBoat.Status> cir) {
        if (!StreamsConfigForge.boatsFloatOnFlowingWater()) return;
        // A null result is the "not underwater" answer, so the boat's status is then decided by
        // the ordinary in-water checks instead of holding it down.
        if (cir.getReturnValue() == AbstractBoat.Status.UNDER_FLOWING_WATER) cir.setReturnValue(null);
    }

    /**
     * Lifts the boat towards the surface of nearby flowing water and stops its vertical
     * motion once it sits close to that surface.
     */
    @Inject(method = "floatBoat", at = @At("TAIL"))
    private void pritavan$rideTheSurface(CallbackInfo ci) {
        if (!StreamsConfigForge.boatsFloatOnFlowingWater()) return;
        AbstractBoat self = (AbstractBoat) (Object) this;
        double surface = pritavan$streamSurface(self);
        // Negative infinity means no flowing water was found under the boat, so the boat keeps
        // vanilla's vertical motion.
        if (Double.isInfinite(surface)) return;
        // Puts the top of the box 0.1 above the surface; e.g. surface 64.9 and box height 0.5625
        // give a target of 64.4375.
        double target = surface - self.getBbHeight() + 0.1;
        double y = self.getY();
        Vec3 v = self.getDeltaMovement();
        // Below the target the boat rises at 40% of the gap, capped at 0.15 per tick. Within 0.05
        // of the target vertical motion is zeroed. Above that, vanilla motion is left as is.
        if (y < target - 0.05) self.setDeltaMovement(v.x, Math.min(0.15, (target - y) * 0.4), v.z);
        else if (y <= target + 0.05) self.setDeltaMovement(v.x, 0.0, v.z);
    }

    /**
     * Highest water surface under the boat's footprint, or negative infinity when no flowing
     * water is found there.
     */
    private static double pritavan$streamSurface(AbstractBoat self) {
        AABB bb = self.getBoundingBox();
        int x0 = Mth.floor(bb.minX), x1 = Mth.ceil(bb.maxX) - 1;
        int z0 = Mth.floor(bb.minZ), z1 = Mth.ceil(bb.maxZ) - 1;
        // Scans one block beyond the box at both ends so a surface just above or below it still
        // counts.
        int yTop = Mth.ceil(bb.maxY) + 1;
        int yBot = Mth.floor(bb.minY) - 1;
        boolean flowingPresent = false;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // One slot per column is enough because the break below records at most one value per
        // column.
        double[] columns = new double[(x1 - x0 + 1) * (z1 - z0 + 1)];
        int nCols = 0;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                // Scans top down, so the first water met is the highest water block in this column
                // within range.
                for (int y = yTop; y >= yBot; y--) {
                    FluidState fs = self.level().getFluidState(p.set(x, y, z));
                    if (fs.isEmpty() || !fs.is(FluidTags.WATER)) continue;
                    // Still columns still feed the surface, but a result is returned only if at
                    // least one flowing block was seen.
                    if (!fs.isSource()) flowingPresent = true;
                    // The block's Y plus its own fluid height; e.g. water at y 63 with height
                    // 0.889 gives 63.889.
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
            // Example: columns 63.9, 64.9 and 66.0 give a lowest of 63.9 and a limit of 65.15, so
            // the surface is 64.9 and 66.0 is ignored.
            if (columns[i] <= lowest + PRITAVAN$MAX_FLOAT_STEP)
                surface = Math.max(surface, columns[i]);
        }
        return surface;
    }
}

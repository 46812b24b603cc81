package dev.pritavan.forge.mixin;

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

import pritavan.proprietary.SourceGivenToAuthorizedOnly_003;

@Mixin(AbstractBoat.class)
public abstract class BoatMixin {
    private static final double pritavan$MAX_FLOAT_STEP = 1.25D;

    /**
     * While j() is true, an UNDER_FLOWING_WATER result becomes null. Every other status passes
     * through unchanged.
     */
    @Inject(method = "isUnderwater", at = @At("RETURN"), cancellable = true)
    private void pritavan$floatOnFlowingWater(CallbackInfoReturnable<AbstractBoat.Status> cir) {
        if (SourceGivenToAuthorizedOnly_003.j() && cir.getReturnValue() == AbstractBoat.Status.UNDER_FLOWING_WATER) {
            cir.setReturnValue(null);
        }
    }

    /**
     * Runs after vanilla floating. The target is the surface minus getBbHeight() plus 0.1. More than
     * 0.05 below it, vertical speed becomes 40% of the gap, capped at 0.15; 0.2 below gives 0.08.
     * Within 0.05, vertical speed is zeroed. Above that band it is left alone.
     */
    @Inject(method = "floatBoat", at = @At("TAIL"))
    private void pritavan$rideTheSurface(CallbackInfo ci) {
        if (!SourceGivenToAuthorizedOnly_003.j()) return;
        AbstractBoat boat = (AbstractBoat) (Object) this;
        double surface = pritavan$streamSurface(boat);
        // The scan returns negative infinity when it finds no stream, and isInfinite catches that.
        if (Double.isInfinite(surface)) return;
        double target = surface - boat.getBbHeight() + 0.1D;
        double y = boat.getY();
        Vec3 v = boat.getDeltaMovement();
        if (y < target - 0.05D) {
            boat.setDeltaMovement(v.x, Math.min(0.15D, (target - y) * 0.4D), v.z);
        } else if (y <= target + 0.05D) {
            boat.setDeltaMovement(v.x, 0.0D, v.z);
        }
    }

    /**
     * Scans each column under the box, from one block above its top to one below its bottom, and
     * keeps the first tagged fluid's height. The result is negative infinity unless some hit fails
     * isSource(). Otherwise it is the highest surface within MAX_FLOAT_STEP of the lowest: 63.9,
     * 64.5 and 66.0 give 64.5.
     */
    private static double pritavan$streamSurface(AbstractBoat boat) {
        AABB box = boat.getBoundingBox();
        int minX = Mth.floor(box.minX);
        int maxX = Mth.ceil(box.maxX) - 1;
        int minZ = Mth.floor(box.minZ);
        int maxZ = Mth.ceil(box.maxZ) - 1;
        int topY = Mth.ceil(box.maxY) + 1;
        int bottomY = Mth.floor(box.minY) - 1;
        boolean stream = false;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // There is one slot per column. The break adds at most one entry per column, so count
        // never exceeds the length.
        double[] surfaces = new double[(maxX - minX + 1) * (maxZ - minZ + 1)];
        int count = 0;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = topY; y >= bottomY; y--) {
                    FluidState fluid = boat.level().getFluidState(pos.set(x, y, z));
                    if (!fluid.isEmpty() && fluid.is(FluidTags.WATER)) {
                        if (!fluid.isSource()) stream = true;
                        surfaces[count++] = y + fluid.getHeight(boat.level(), pos);
                        break;
                    }
                }
            }
        }
        if (!stream || count == 0) return Double.NEGATIVE_INFINITY;
        double minimum = Double.POSITIVE_INFINITY;
        for (int i = 0; i < count; i++) minimum = Math.min(minimum, surfaces[i]);
        double bestHydraulic = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < count; i++) {
            if (surfaces[i] <= minimum + pritavan$MAX_FLOAT_STEP) bestHydraulic = Math.max(bestHydraulic, surfaces[i]);
        }
        return bestHydraulic;
    }
}

package dev.pritavan.neoforge.mixin;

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

import dev.pritavan.neoforge.StreamsConfigNeo;

/**
 * Smoother boat riding on flowing water:
 *
 * <ul>
 *   <li>An {@code isUnderwater} result of {@code UNDER_FLOWING_WATER} is replaced with
 *       {@code null}, so the boat is not treated as submerged under flowing water.</li>
 *   <li>After {@code floatBoat}, the boat is eased toward the flowing-water surface under its
 *       hull. Surface samples more than {@code MAX_FLOAT_STEP} above the lowest one are ignored,
 *       so a high lip does not lift the boat over a drop.</li>
 * </ul>
 */
@Mixin(AbstractBoat.class)
public abstract class BoatMixin {

	/**
	 * Example: samples 63.9, 64.5 and 65.3 give a limit of 65.15, so 65.3 is dropped and the
	 * target is 64.5.
	 */
	private static final double PRITAVAN$MAX_FLOAT_STEP = 1.25D;

	@Inject(method = "isUnderwater", at = @At("RETURN"), cancellable = true)
	private void pritavan$floatOnFlowingWater(CallbackInfoReturnable<AbstractBoat.Status> cir) {
		// When j() returns false, the vanilla status stands.
		if (StreamsConfigNeo.boatsFloatOnFlowingWater()
				&& cir.getReturnValue() == AbstractBoat.Status.UNDER_FLOWING_WATER) {
			// Not submerged: leave the status to the remaining checks.
			cir.setReturnValue(null);
		}
	}

	@Inject(method = "floatBoat", at = @At("TAIL"))
	private void pritavan$rideTheSurface(CallbackInfo ci) {
		if (!StreamsConfigNeo.boatsFloatOnFlowingWater()) return;
		AbstractBoat boat = (AbstractBoat) (Object) this;
		double targetHeight = pritavan$streamSurface(boat);
		// No flowing water under the hull: vanilla floating alone applies.
		if (Double.isInfinite(targetHeight)) return;

		// boat.y ends each tick roughly where its bottom meets the surface; correct toward target.
		double target = targetHeight - boat.getBbHeight() + 0.1D;
		double y = boat.getY();
		Vec3 motion = boat.getDeltaMovement();
		// Example: y 63.6 below target 64.1 asks for a rise of 0.5 * 0.4 = 0.2, which is capped to
		// 0.15.
		if (y < target - 0.05D) {
			// Sunk: lift toward the surface, but cap the per-tick rise.
			boat.setDeltaMovement(motion.x, Math.min(0.15D, (target - y) * 0.4D), motion.z);
		} else if (y <= target + 0.05D) {
			// Resting in the dead band: cancel residual vertical motion so it doesn't oscillate.
			boat.setDeltaMovement(motion.x, 0D, motion.z);
		}
		// Above the band (y > target + 0.05): leave vanilla's gravity/drag untouched so the boat
		// settles back down naturally instead of being shoved.
	}

	// Highest water surface under the hull within MAX_FLOAT_STEP of the lowest sample, measured
	// as fluid top; negative infinity unless some flowing water is under the hull.
	private static double pritavan$streamSurface(AbstractBoat boat) {
		AABB bounds = boat.getBoundingBox();
		int minX = Mth.floor(bounds.minX);
		int maxX = Mth.ceil(bounds.maxX) - 1;
		int minZ = Mth.floor(bounds.minZ);
		int maxZ = Mth.ceil(bounds.maxZ) - 1;
		// The scan reaches one block above and one below the box.
		int maxY = Mth.ceil(bounds.maxY) + 1;
		int minY = Mth.floor(bounds.minY) - 1;
		boolean foundFlowing = false;
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		// One slot per footprint column, and at most one sample per column, so sampleCount never
		// exceeds the array.
		double[] samples = new double[(maxX - minX + 1) * (maxZ - minZ + 1)];
		int sampleCount = 0;
		for (int x = minX; x <= maxX; x++) {
			for (int z = minZ; z <= maxZ; z++) {
				// The top water-filled block in the column is the surface at this footprint sample.
				for (int y = maxY; y >= minY; y--) {
					FluidState fluid = boat.level().getFluidState(pos.set(x, y, z));
					// Non-water fluids are skipped, and the search continues down that column.
					if (fluid.isEmpty() || !fluid.is(FluidTags.WATER)) continue;
					// One flowing sample is enough. A hull over source water only returns negative
					// infinity.
					if (!fluid.isSource()) foundFlowing = true;
					// y plus the fluid height is the water top within that block.
					samples[sampleCount++] = y + fluid.getHeight(boat.level(), pos);
					break;
				}
			}
		}
		if (!foundFlowing || sampleCount == 0) {
			return Double.NEGATIVE_INFINITY;
		}

		double lowest = Double.POSITIVE_INFINITY;
		for (int i = 0; i < sampleCount; i++) {
			lowest = Math.min(lowest, samples[i]);
		}
		double cluster = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < sampleCount; i++) {
			if (samples[i] <= lowest + PRITAVAN$MAX_FLOAT_STEP) {
				cluster = Math.max(cluster, samples[i]);
			}
		}
		return cluster;
	}
}

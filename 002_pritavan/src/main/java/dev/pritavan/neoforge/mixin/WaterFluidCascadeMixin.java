package dev.pritavan.neoforge.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.WaterFluid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import dev.pritavan.compat.EffectiveCompat;
import dev.pritavan.compat.ParticularCompat;
import dev.pritavan.compat.CascadeBridge;
import dev.pritavan.neoforge.StreamsConfigNeo;

/**
 * Cascade effect at the foot of falls: when enabled, a flowing-water block on a stream position
 * with falling water above and none below counts the falling column above it (up to
 * {@code MAX_FALL_SCAN} blocks) and reports that length for its position.
 */
@Mixin(WaterFluid.class)
public class WaterFluidCascadeMixin {

    /**
     * Caps the column scan at 16 blocks above, bounding the lookups made per animation tick.
     */
    private static final int MAX_FALL_SCAN = 16;

    @Inject(method = "animateTick", at = @At("TAIL"))
    private void pritavan$particularCascade(final Level level, final BlockPos pos, final FluidState state,
                                             final RandomSource random, final CallbackInfo ci) {
        // Any of the three settings at zero, or L at zero or below, turns the effect off before
        // any world lookup.
        if (StreamsConfigNeo.streamBubbles() == 0 || StreamsConfigNeo.particleRate() <= 0.0 || StreamsConfigNeo.maxStreamParticles() <= 0) return;
        // nothing to do unless at least one of the two handlers is available
        if (ParticularCompat.cascade() == null && EffectiveCompat.cascade() == null) return;
        // Only flowing water qualifies; water sources are skipped.
        if (state.getType() != Fluids.FLOWING_WATER) return;
        // stream position check before the column scan
        if (!CascadeBridge.ours(level, pos)) return;
        final FluidState above = level.getFluidState(pos.above());
        final FluidState below = level.getFluidState(pos.below());
        // hasProperty comes first because getValue throws on a state without FALLING, such as
        // empty fluid.
        final boolean aboundCascade = above.hasProperty(FlowingFluid.FALLING)
            && above.getValue(FlowingFluid.FALLING);
        final boolean belowCascade = below.hasProperty(FlowingFluid.FALLING)
            && below.getValue(FlowingFluid.FALLING);
        // Only the foot of a fall qualifies: falling water above it and no falling water below.
        if (!aboundCascade || belowCascade) return;
        final boolean isFalling = state.hasProperty(FlowingFluid.FALLING)
            && state.getValue(FlowingFluid.FALLING);
        int length = 0;
        // A falling block counts itself from dy = 0; otherwise the count starts at dy = 1.
        // Example: a still foot under 3 falling blocks gives 3. The most is 17 when falling, 16
        // otherwise.
        for (int dy = isFalling ? 0 : 1; dy <= MAX_FALL_SCAN; dy++) {
            final FluidState s = level.getFluidState(pos.above(dy));
            if (s.hasProperty(FlowingFluid.FALLING)
                && s.getValue(FlowingFluid.FALLING)) {
                length++;
            } else {
                break;
            }
        }
        if (length < 1) return;
        // Reports the fall length for this block's coordinates.
        CascadeBridge.fireAt(level, pos.getX(), pos.getY(), pos.getZ(), length);
    }
}

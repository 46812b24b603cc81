package dev.pritavan.neoforge.mixin;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import dev.pritavan.neoforge.fluid.StreamFluids;
import dev.pritavan.compat.PhysicsModCompat;

/**
 * Physics Mod's ocean simulation converts block states to bytes in
 * {@code BlockToByte.convert(BlockState)}. When enabled, our two stream fluids are vetoed there
 * and convert to {@code 0}, so the ocean simulation does not take them in.
 *
 * <p>{@code require = 0}: without Physics Mod the target class is absent and mixin skips this.
 */
@Mixin(targets = "net.diebuddies.physics.ocean.BlockToByte", remap = false)
public abstract class PhysicsOceanIngestMixin {

    /**
     * A HEAD hook with cancel: for stream fluids the original conversion never runs at all.
     */
    @Inject(method = "convert",
        at = @At("HEAD"), cancellable = true, require = 0, expect = 0, remap = false)
    private static void pritavan$streamsAreNotOcean(
            final BlockState state,
            final CallbackInfoReturnable<Byte> cir) {
        // LinkageError is caught as well, so a class that fails to link at call time falls back to
        // the original conversion.
        try {
            // While disabled, every state goes to the original conversion.
            if (!PhysicsModCompat.keepOceanOffStreams()) return;
            final Fluid fluid = state.getFluidState().getType();
            // Identity test against both stream fluids, fetched again on every call.
            if (fluid == StreamFluids.SOURCE.get()
                || fluid == StreamFluids.FLOWING.get()) {
                cir.setReturnValue((byte) 0);
            }
        } catch (final RuntimeException | LinkageError ignored) {
            // a veto we can't apply is not allowed to crash the caller
        }
    }
}

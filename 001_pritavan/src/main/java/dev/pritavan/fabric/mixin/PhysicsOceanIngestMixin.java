package dev.pritavan.fabric.mixin;

import dev.pritavan.compat.PhysicsModCompat;
import dev.pritavan.fabric.fluid.StreamFluids;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps stream water off PhysicsMod's ocean layer.
 * <p>
 * While {@link PhysicsModCompat#keepOceanOffStreams()} allows it, {@code BlockToByte.convert} answers 0 for stream
 * source and flowing fluid, so a stream block is never read as ocean.
 *
 * @see dev.pritavan.compat.PhysicsModCompat
 */
@Mixin(targets = "net.diebuddies.physics.ocean.BlockToByte", remap = false)
public abstract class PhysicsOceanIngestMixin {

    /**
     * At HEAD, a set return value makes convert skip its own body.
     */
    @Inject(method = "convert", at = @At("HEAD"), cancellable = true, require = 0, expect = 0, remap = false)
    private static void pritavan$streamsAreNotOcean(BlockState state, CallbackInfoReturnable<Byte> cir) {
        try {
            // When the compat is off, every block goes through PhysicsMod's own conversion.
            if (!PhysicsModCompat.keepOceanOffStreams()) {
                return;
            }
            Fluid fluid = state.getFluidState().getType();
            // Fluids are compared by identity, and only the two stream fluids are affected.
            if (fluid == StreamFluids.SOURCE || fluid == StreamFluids.FLOWING) {
                // LinkageError is caught as well as RuntimeException, so missing or mismatched
                // classes also leave the original answer in place.
                cir.setReturnValue((byte) 0);
            }
        } catch (RuntimeException | LinkageError ignored) {
            // never let a compat bug break the mod it hooks into
        }
    }
}

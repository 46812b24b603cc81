package dev.pritavan.fabric.mixin;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pritavan.proprietary.SeeAiNoticeConstant_003;
import pritavan.proprietary.SourceGivenToAuthorizedOnly_005;

/**
 * Makes Physics Mod's ocean block conversion return 0 for the stream fluid and
 * its flowing twin, so streams are not taken as ocean.
 *
 * <p>Targeted by name with require=0/expect=0, so nothing happens when the mod
 * is absent.
 */
@Mixin(targets = "net.diebuddies.physics.ocean.BlockToByte", remap = false)
public abstract class PhysicsOceanIngestMixin {

    /**
     * Runs at HEAD, so the original conversion is skipped only for the two matched fluids. Every
     * other state converts as before.
     */
    @Inject(method = "convert", at = @At("HEAD"), cancellable = true, require = 0, expect = 0, remap = false)
    private static void pritavan$streamsAreNotOcean(BlockState state,
                                                            CallbackInfoReturnable<Byte> cir) {
        // LinkageError is caught as well as runtime errors. Classes that cannot be linked then
        // leave the conversion as it was.
        try {
            // When niceJohn1() is false, nothing is changed.
            if (!SeeAiNoticeConstant_003.niceJohn1()) return;
            Fluid fluid = state.getFluidState().getType();
            if (fluid == SourceGivenToAuthorizedOnly_005.proprietary1
                    || fluid == SourceGivenToAuthorizedOnly_005.seeAiNotice1) {
                cir.setReturnValue((byte) 0);
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}

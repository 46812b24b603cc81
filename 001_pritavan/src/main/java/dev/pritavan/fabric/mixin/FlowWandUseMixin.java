package dev.pritavan.fabric.mixin;

import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_8162;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pritavan.proprietary.SourceGivenToAuthorizedOnly_008;

/** Right-clicking with the Flow wand in hand starts using it. */
@Mixin(class_1792.class)
public abstract class FlowWandUseMixin {

    /**
     * The hook is in class_1792's own use body. It never runs for class_8162 if that class
     * overrides use without calling super.
     */
    @Inject(method = "use", at = @At("HEAD"), cancellable = true, require = 0)
    private void pritavan$wandUse(class_1937 level, class_1657 player, class_1268 hand,
                                           CallbackInfoReturnable<class_1271<class_1799>> cir) {
        // Every item reaching class_1792.use passes through here. Anything that is not class_8162
        // returns early, leaving vanilla untouched.
        if (!((Object) this instanceof class_8162)) return;
        class_1799 stack = player.method_5998(hand);
        if (!SourceGivenToAuthorizedOnly_008.proprietary1(player, stack)) return;
        // The use starts before the return value is set. setReturnValue then cancels the rest of
        // vanilla use and hands back the same stack.
        player.method_6019(hand);
        cir.setReturnValue(class_1271.method_22428(stack));
    }
}

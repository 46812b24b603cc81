/*
 * Wraps the Optional.map call in ReplaceDisk.apply that runs the disc's block predicate. A
 * rejection triggers a second evaluation, bracketed by two static calls on
 * LicensedCodeNotForAnalysis_002, whose answer replaces the first.
 */
package dev.pritavan.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.world.item.enchantment.effects.ReplaceDisk;
import net.minecraft.world.level.levelgen.blockpredicates.BlockPredicate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import pritavan.proprietary.LicensedCodeNotForAnalysis_002;

/**
 * When the disc's block predicate rejects a position, evaluates it once more
 * between {@code LicensedCodeNotForAnalysis_002.proprietary1()} and
 * {@code seeAiNotice1()}, and uses that second answer.
 */
@Mixin(ReplaceDisk.class)
public abstract class ReplaceDiskMixin {

    @WrapOperation(
            method = "apply",
            at = @At(value = "INVOKE", target = "Ljava/util/Optional;map(Ljava/util/function/Function;)Ljava/util/Optional;"),
            require = 0, expect = 0)
    private Optional<Boolean> pritavan$streamTakesIce(
            Optional<BlockPredicate> predicate, Function<BlockPredicate, Boolean> function,
            Operation<Optional<Boolean>> original) {
        Optional<Boolean> result = original.call(predicate, function);
        // An empty Optional or a TRUE result is returned as is; only an explicit FALSE leads to
        // the second evaluation.
        if (!Boolean.FALSE.equals(result.orElse(null))) return result;
        LicensedCodeNotForAnalysis_002.proprietary1();
        try {
            // The predicate function runs a second time here, so it runs twice for every position
            // first rejected.
            return original.call(predicate, function);
        } finally {
            // In finally, so seeAiNotice1 still pairs with proprietary1 when the second evaluation
            // throws.
            LicensedCodeNotForAnalysis_002.seeAiNotice1();
        }
    }
}

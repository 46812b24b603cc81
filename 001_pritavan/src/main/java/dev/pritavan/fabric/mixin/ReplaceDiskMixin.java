package dev.pritavan.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.pritavan.compat.FrostWalkerWater;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.world.item.enchantment.effects.ReplaceDisk;
import net.minecraft.world.level.levelgen.blockpredicates.BlockPredicate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Makes Frost Walker and the like treat stream water as the water it wears.
 * <p>
 * When the vanilla {@code replaceWhen} test in {@code ReplaceDisk.apply} answers false, it is run once more inside a
 * {@link FrostWalkerWater} scope, and that second answer is used.
 */
@Mixin(ReplaceDisk.class)
public abstract class ReplaceDiskMixin {

    @WrapOperation(
            method = "apply",
            at = @At(value = "INVOKE", target = "Ljava/util/Optional;map(Ljava/util/function/Function;)Ljava/util/Optional;"),
            require = 0,
            expect = 0
    )
    private Optional<Boolean> pritavan$streamTakesIce(
            Optional<BlockPredicate> predicate, Function<BlockPredicate, Boolean> test, Operation<Optional<Boolean>> original) {
        // The first call is always the vanilla test, run outside any scope.
        Optional<Boolean> vanilla = original.call(predicate, test);
        // Only an explicit false triggers a retry. An empty Optional, where there is no predicate,
        // and true are returned as they are.
        if (!Boolean.FALSE.equals(vanilla.orElse(null))) {
            return vanilla;
        }
        // The scope is opened only for the retry and closed in finally, so a throwing predicate
        // cannot leave it open.
        FrostWalkerWater.open();
        try {
            return original.call(predicate, test);
        } finally {
            FrostWalkerWater.close();
        }
    }
}

package dev.pritavan.neoforge.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.world.item.enchantment.effects.ReplaceDisk;
import net.minecraft.world.level.levelgen.blockpredicates.BlockPredicate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import dev.pritavan.compat.FrostWalkerWater;

/**
 * {@code ReplaceDisk} checks its block predicate through {@code Optional.map}. When that check
 * answers {@code false}, it is evaluated once more between
 * {@code FrostWalkerWater.open()} and {@code close()}, and that
 * second answer is used.
 */
@Mixin(ReplaceDisk.class)
public abstract class ReplaceDiskMixin {

    /**
     * require = 0: if the Optional.map call is not found, apply runs unchanged.
     */
    @WrapOperation(
        method = "apply",
        at = @At(value = "INVOKE", target = "Ljava/util/Optional;map(Ljava/util/function/Function;)Ljava/util/Optional;"),
        require = 0, expect = 0
    )
    private Optional<Boolean> pritavan$streamTakesIce(
        final Optional<BlockPredicate> optional,
        final Function<BlockPredicate, Boolean> mapper,
        final Operation<Optional<Boolean>> original) {
        // The first check runs normally; any answer other than false, including an empty Optional,
        // is returned as it is.
        final Optional<Boolean> vanilla = original.call(optional, mapper);
        if (!Boolean.FALSE.equals(vanilla.orElse(null))) return vanilla;
        // The second check runs between these two calls; finally makes sure close() runs even
        // when the predicate throws.
        FrostWalkerWater.open();
        try {
            return original.call(optional, mapper);
        } finally {
            FrostWalkerWater.close();
        }
    }
}

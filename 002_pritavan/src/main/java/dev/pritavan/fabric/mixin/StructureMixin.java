/*
 * Hooks the start of the structure generate method so that no structure begins inside a river
 * corridor. When river generation is enabled and an active RiverEngine reports the chunk as inside
 * a corridor, the hook sets the return value to class_3449.field_16713, and the normal generation
 * body is skipped. In every other case it returns without setting anything, and generation runs as
 * usual.
 */
package dev.pritavan.fabric.mixin;

import dev.pritavan.core.RiverEngine;
import dev.pritavan.fabric.StreamsConfigFabric;
import dev.pritavan.worldgen.StreamsWorldgen;

import java.util.function.Predicate;

import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_1966;
import net.minecraft.class_2794;
import net.minecraft.class_3195;
import net.minecraft.class_3449;
import net.minecraft.class_3485;
import net.minecraft.class_5321;
import net.minecraft.class_5455;
import net.minecraft.class_5539;
import net.minecraft.class_6880;
import net.minecraft.class_7138;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_3195.class)
public abstract class StructureMixin {
    @Inject(method = "generate", at = @At("HEAD"), cancellable = true)
    private void pritavan$avoidRivers(
            class_6880<class_3195> structure,
            class_5321<class_1937> dimension,
            class_5455 registryAccess,
            class_2794 generator,
            class_1966 biomeSource,
            class_7138 randomState,
            class_3485 templateManager,
            long seed,
            class_1923 chunkPos,
            int references,
            class_5539 heightAccessor,
            Predicate<class_6880<class_1959>> biomePredicate,
            CallbackInfoReturnable<class_3449> cir) {
        // With rivers turned off in the config, the method leaves cir untouched, so structures
        // generate unchanged.
        if (!StreamsConfigFabric.generateRivers()) return;
        // active() can yield null, for example before an engine is set, and that case also falls
        // through to normal generation.
        RiverEngine engine = StreamsWorldgen.active();
        if (engine != null && engine.inCorridor(chunkPos.method_33940(), chunkPos.method_33942())) {
            // Setting a return value on this cancellable HEAD injection ends the call before the
            // original method body runs.
            cir.setReturnValue(class_3449.field_16713);
        }
    }
}

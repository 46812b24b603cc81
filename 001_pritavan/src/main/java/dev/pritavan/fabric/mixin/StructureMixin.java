package dev.pritavan.fabric.mixin;

import dev.pritavan.config.StreamsSettings;
import dev.pritavan.worldgen.StreamsWorldgen;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps structures whose footprint or generation point surveys as water from spawning.
 */
@Mixin(Structure.class)
public abstract class StructureMixin {

    /** Whether {@code Structure.generate} is running on this thread. */
    @Unique private static final ThreadLocal<Boolean> pritavan$generating =
            ThreadLocal.withInitial(() -> Boolean.FALSE);

    @Inject(method = "generate", at = @At("HEAD"))
    private void pritavan$markGenerating(CallbackInfoReturnable<StructureStart> cir) {
        // The flag makes findValidGenerationPoint, called during generate on this thread, pass a
        // null promise id.
        pritavan$generating.set(Boolean.TRUE);
    }

    /**
     * Replaces the generated start with the verdict of {@link StreamsWorldgen#keepOffWater} when that differs.
     */
    @Inject(method = "generate", at = @At("RETURN"), cancellable = true)
    private void pritavan$keepFootprintOffRivers(CallbackInfoReturnable<StructureStart> cir) {
        // With rivers off, the start is returned as generated.
        if (!StreamsSettings.generateRivers()) return;
        pritavan$generating.set(Boolean.FALSE);
        StructureStart start = cir.getReturnValue();
        // Comparing by identity means setReturnValue is called only when the verdict is a
        // different object.
        StructureStart judged = StreamsWorldgen.keepOffWater((Structure) (Object) this, start);
        if (judged != start) cir.setReturnValue(judged);
    }

    /**
     * Drops an accepted generation point that lies on water, unless the structure always generates. Fires after
     * the vanilla search approved the point.
     */
    @Inject(method = "findValidGenerationPoint", at = @At("RETURN"), cancellable = true)
    private void pritavan$keepGenerationPointOffRivers(Structure.GenerationContext context,
                                                               CallbackInfoReturnable<Optional<Structure.GenerationStub>> cir) {
        if (!StreamsSettings.generateRivers()) return;
        Optional<Structure.GenerationStub> stub = cir.getReturnValue();
        // An empty or null result means vanilla already refused the point, and nothing more is
        // checked.
        if (stub == null || stub.isEmpty()) return;
        BlockPos p = stub.get().position();
        // Outside generate the structure id is passed along; inside generate it is left null.
        String promiseId = pritavan$generating.get() ? null
                : StreamsWorldgen.structureId((Structure) (Object) this);
        boolean laidOutInPieces = StreamsWorldgen.laidOutInPieces((Structure) (Object) this);
        // A point that is not on water keeps the vanilla answer.
        if (!StreamsWorldgen.generationPointOnWater(p.getX(), p.getY(), p.getZ(), promiseId, laidOutInPieces)) return;
        // Skip refusal for always-run structures.
        if (!StreamsWorldgen.structureAlwaysGenerates((Structure) (Object) this)) cir.setReturnValue(Optional.empty());
    }
}

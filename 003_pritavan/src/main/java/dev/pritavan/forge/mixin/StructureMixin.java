/*
 * Filters structure placement against river channels. Both checks run only when river generation
 * is on. A per-thread flag is set at the head of generate and cleared at its return.
 * findValidGenerationPoint reads that flag to decide whether to pass the structure id to the water
 * check. The return hook of generate checks the finished start's footprint and can swap the result
 * for the StructureStart constant.
 */
package dev.pritavan.forge.mixin;

import dev.pritavan.forge.StreamsConfigForge;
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
 * Keeps generated structures out of river channels when rivers are generated.
 *
 * <ul>
 *   <li>{@code generate} - drops a valid start whose footprint lies on a stream, unless the
 *       structure always generates or was promised at its start chunk.</li>
 *   <li>{@code findValidGenerationPoint} - drops a generation point that lies on water, unless
 *       the structure always generates.</li>
 * </ul>
 */
@Mixin(Structure.class)
public abstract class StructureMixin {

    /** Whether this thread is inside {@code generate}. */
    @Unique
    private static final ThreadLocal<Boolean> pritavan$generating = ThreadLocal.withInitial(() -> false);

    /**
     * Runs before any generation point lookup inside generate, so findValidGenerationPoint sees
     * the flag as set.
     */
    @Inject(method = "generate", at = @At("HEAD"))
    private void pritavan$markGenerating(CallbackInfoReturnable<StructureStart> cir) {
        pritavan$generating.set(true);
    }

    @Inject(method = "generate", at = @At("RETURN"), cancellable = true)
    private void pritavan$keepFootprintOffRivers(CallbackInfoReturnable<StructureStart> cir) {
        if (!StreamsConfigForge.generateRivers()) {
            return;
        }
        // Cleared before the footprint check, so later findValidGenerationPoint calls on this
        // thread outside generate pass the structure id again.
        pritavan$generating.set(false);
        StructureStart start = cir.getReturnValue();
        // A null start, or one that fails the start's own check, is left as returned.
        if (start == null || !start.isValid()) {
            return; // no valid start to check
        }
        if (StreamsWorldgen.structureFootprintOnStream(start)) {
            // Structures that always generate keep a start even when it overlaps a stream.
            if (StreamsWorldgen.structureAlwaysGenerates((Structure) (Object) this)) {
                return;
            }
            String id = StreamsWorldgen.structureId((Structure) (Object) this);
            // Block coordinates become chunk coordinates with an arithmetic shift. For example,
            // block x = -33 gives chunk -3, because >> 4 floors toward negative infinity.
            if (id != null && StreamsWorldgen.structurePromisedAt(id,
                    start.getChunkPos().getMinBlockX() >> 4, start.getChunkPos().getMinBlockZ() >> 4)) {
                return;
            }
            // The valid start is replaced by the StructureStart constant, so the footprint on the
            // stream is discarded.
            cir.setReturnValue(StructureStart.INVALID_START);
        }
    }

    /**
     * Runs on the method's result, so the original search always completes and only a found point
     * can be vetoed.
     */
    @Inject(method = "findValidGenerationPoint", at = @At("RETURN"), cancellable = true)
    private void pritavan$keepGenerationPointOffRivers(Structure.GenerationContext context,
            CallbackInfoReturnable<Optional<Structure.GenerationStub>> cir) {
        if (!StreamsConfigForge.generateRivers()) {
            return;
        }
        Optional<Structure.GenerationStub> stub = cir.getReturnValue();
        // An empty result means nothing was found, and there is nothing to veto.
        if (stub == null || stub.isEmpty()) {
            return;
        }
        BlockPos p = stub.get().position();
        // Inside generate no structure id is passed to the water check.
        String promiseId = pritavan$generating.get() ? null
                : StreamsWorldgen.structureId((Structure) (Object) this);
        // The water check takes the point's three coordinates and, outside generate, the structure
        // id. If the point is on water and the structure does not always generate, the search
        // result becomes empty.
        if (StreamsWorldgen.generationPointOnWater(p.getX(), p.getY(), p.getZ(), promiseId)
                && !StreamsWorldgen.structureAlwaysGenerates((Structure) (Object) this)) {
            cir.setReturnValue(Optional.empty());
        }
    }
}

package dev.pritavan.neoforge.mixin;

import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Mixin;

/** Empty mixin on {@link ChunkAccess}; it adds no behavior. */
@Mixin(value = ChunkAccess.class)
public abstract class ChunkStepMixin {
}

package dev.pritavan.fabric.mixin;

import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Empty mixin; adds nothing to {@link ChunkAccess}.
 */
@Mixin(ChunkAccess.class)
public abstract class PlayerChunkSenderMixin {
}

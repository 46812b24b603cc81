package dev.pritavan.fabric.mixin;

import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Mixin;

/**
 * This class declares no members, so applying it changes nothing in ChunkAccess.
 */
@Mixin(ChunkAccess.class)
public abstract class FrostWalkerMixin {
}

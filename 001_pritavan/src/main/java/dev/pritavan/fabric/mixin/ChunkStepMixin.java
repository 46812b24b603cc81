/*
 * Empty mixin on ChunkAccess; it adds and changes nothing.
 */
package dev.pritavan.fabric.mixin;

import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ChunkAccess.class)
public abstract class ChunkStepMixin {}

package dev.pritavan.fabric.mixin;

import net.minecraft.class_2791;

import org.spongepowered.asm.mixin.Mixin;

/**
 * This class declares no members, so applying it changes nothing in class_2791.
 */
@Mixin(class_2791.class)
public abstract class FrostWalkerMixin {
}

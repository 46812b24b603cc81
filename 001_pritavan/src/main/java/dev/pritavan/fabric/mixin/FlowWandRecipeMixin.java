package dev.pritavan.fabric.mixin;

import net.minecraft.class_1869;

import org.spongepowered.asm.mixin.Mixin;

/**
 * This class declares no members, so applying it changes nothing in class_1869.
 */
@Mixin(class_1869.class)
public abstract class FlowWandRecipeMixin {
}

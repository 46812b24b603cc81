package dev.pritavan.neoforge;

/**
 * Added to every {@code Entity} by {@code EntityFlowMixin}: whether the current must not push the
 * entity where NeoForge applies it ({@code EntityFluidInteraction.applyCurrentTo}).
 */
public interface FluidPushExempt {
    boolean pritavan$fluidPushExempt();
}

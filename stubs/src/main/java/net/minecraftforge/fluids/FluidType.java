// Stand-in for Forge: FluidType, the shared behaviour of a fluid (here only its push on entities).
package net.minecraftforge.fluids;

import net.minecraft.world.entity.Entity;

public class FluidType {
    private final double motionScale;

    public FluidType(double motionScale) { this.motionScale = motionScale; }

    /** How strongly the fluid's flow pushes an entity in it. */
    public double motionScale(Entity entity) { return motionScale; }
}

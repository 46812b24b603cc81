// Stand-in for Minecraft: net.minecraft.world.entity.EntityFluidInteraction, an entity's water contact and the current's push.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class EntityFluidInteraction {
    /** Push per tick of a full-strength current (vanilla water). */
    private static final double WATER_PUSH = 0.014;

    private boolean touchingWater;
    private final CurrentAccumulator water = new CurrentAccumulator();

    /** Finds the water the entity's box reaches into and sums the flow of those cells. */
    public void update(Entity entity) {
        water.reset();
        AABB bb = entity.getBoundingBox();
        Level level = entity.level();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = Mth.floor(bb.minX + 0.001); x <= Mth.floor(bb.maxX - 0.001); x++) {
            for (int y = Mth.floor(bb.minY + 0.001); y <= Mth.floor(bb.maxY - 0.001); y++) {
                for (int z = Mth.floor(bb.minZ + 0.001); z <= Mth.floor(bb.maxZ - 0.001); z++) {
                    p.set(x, y, z);
                    FluidState fs = level.getFluidState(p);
                    if (fs.isEmpty() || !fs.is(FluidTags.WATER)) continue;
                    if (y + fs.getHeight(level, p) < bb.minY) continue;
                    water.add(fs.getFlow(level, p));
                }
            }
        }
        touchingWater = water.count > 0;
    }

    public boolean isInWater() { return touchingWater; }

    /**
     * Pushes the entity along the summed current of the water it touches, as NeoForge and Forge patch it: asking by
     * water's fluid type, at that type's motion scale. One stand-in serves every loader, so both types are asked; each
     * gives the vanilla strength unless its own loader's mod scales it.
     */
    public void applyCurrentTo(Entity entity) {
        var type = net.neoforged.neoforge.common.NeoForgeMod.WATER_TYPE.value();
        if (entity.isPushedByFluid(type)) water.applyTo(entity,
                type.motionScale(entity) * net.minecraftforge.common.ForgeMod.WATER_TYPE.get().motionScale(entity) / WATER_PUSH);
    }

    /** The summed flow of the water cells an entity touches. */
    static class CurrentAccumulator {
        private Vec3 flow = Vec3.ZERO;
        private int count;

        void reset() {
            flow = Vec3.ZERO;
            count = 0;
        }

        void add(Vec3 cellFlow) {
            flow = flow.add(cellFlow);
            count++;
        }

        void applyTo(Entity entity, double scale) {
            if (count == 0 || flow.lengthSqr() == 0.0) return;
            Vec3 push = flow.scale(1.0 / count);
            // Players keep the averaged strength; everything else is pushed at unit strength.
            if (!(entity instanceof net.minecraft.world.entity.player.Player)) push = push.normalize();
            entity.setDeltaMovement(entity.getDeltaMovement().add(push.scale(scale)));
        }
    }
}

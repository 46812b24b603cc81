// Stand-in for Minecraft: net.minecraft.world.entity.vehicle.boat.AbstractBoat, a boat that floats on water.
package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class AbstractBoat extends Entity {
    private Status status;

    public AbstractBoat(EntityType<? extends AbstractBoat> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        Status under = isUnderwater();
        status = under != null ? under : isInWater() ? Status.IN_WATER : onGround() ? Status.ON_LAND : Status.IN_AIR;
        floatBoat();
        move(MoverType.SELF, getDeltaMovement());
    }

    /** Buoyancy and drag for this tick's status. */
    private void floatBoat() {
        Vec3 v = getDeltaMovement();
        switch (status) {
            // Flowing water over the boat is handled like still water here; the game gives it 0.9
            // friction and a small sink of 7.0E-4 per tick instead.
            case UNDER_WATER, UNDER_FLOWING_WATER -> setDeltaMovement(v.x * 0.45, v.y + 0.01, v.z * 0.45);
            case IN_WATER -> setDeltaMovement(v.x * 0.9, v.y * 0.9 + (getY() < waterLevel() - 0.1 ? 0.04 : -0.04) * 0.5, v.z * 0.9);
            // Land friction is fixed at 0.45 here; the game derives it from the blocks under the
            // boat.
            case ON_LAND -> setDeltaMovement(v.x * 0.45, v.y - 0.04, v.z * 0.45);
            default -> setDeltaMovement(v.x * 0.9, v.y - 0.04, v.z * 0.9);
        }
    }

    /** Top of the water the boat sits in, or its own y when there is none. */
    private double waterLevel() {
        AABB bb = getBoundingBox();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        double top = getY();
        for (int y = Mth.floor(bb.minY); y <= Mth.ceil(bb.maxY); y++) {
            FluidState fs = level().getFluidState(p.set(getBlockX(), y, getBlockZ()));
            if (fs.is(FluidTags.WATER)) top = Math.max(top, y + fs.getHeight(level(), p));
        }
        return top;
    }

    /** Whether water covers the top of the boat: source water or flowing water; null when not underwater. */
    private Status isUnderwater() {
        AABB bb = getBoundingBox();
        double top = bb.maxY + 0.001;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        boolean under = false;
        for (int x = Mth.floor(bb.minX); x < Mth.ceil(bb.maxX); x++) {
            for (int z = Mth.floor(bb.minZ); z < Mth.ceil(bb.maxZ); z++) {
                FluidState fs = level().getFluidState(p.set(x, Mth.floor(top), z));
                if (fs.is(FluidTags.WATER) && top < p.getY() + fs.getHeight(level(), p)) {
                    if (!fs.isSource()) return Status.UNDER_FLOWING_WATER;
                    under = true;
                }
            }
        }
        return under ? Status.UNDER_WATER : null;
    }

    public enum Status {
        IN_WATER, UNDER_WATER, UNDER_FLOWING_WATER, ON_LAND, IN_AIR
    }
}

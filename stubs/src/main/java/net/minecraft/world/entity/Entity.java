// Stand-in for Minecraft: net.minecraft.world.entity.Entity, a thing in a level with position, motion and water contact.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static int nextId;
    private static final EntityDataAccessor<Byte> DATA_SHARED_FLAGS_ID = new EntityDataAccessor<>(0);

    private final EntityType<?> type;
    private Level level;
    private final int id = ++nextId;
    protected UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private boolean onGround;
    private float yRot;
    private float xRot;
    private boolean removed;
    protected final EntityFluidInteraction fluidInteraction = new EntityFluidInteraction();
    public int tickCount;
    public double fallDistance;
    public boolean noPhysics;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        setPos(0.0, 0.0, 0.0);
    }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public UUID getUUID() { return uuid; }
    public String getStringUUID() { return uuid.toString(); }
    public Component getName() { return Component.literal(type.toShortString()); }
    public String getScoreboardName() { return getStringUUID(); }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return Mth.floor(x); }
    public int getBlockY() { return Mth.floor(y); }
    public int getBlockZ() { return Mth.floor(z); }
    public BlockPos blockPosition() { return new BlockPos(getBlockX(), getBlockY(), getBlockZ()); }
    public Vec3 position() { return new Vec3(x, y, z); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        float w = type.getWidth() / 2.0F;
        this.bb = new AABB(x - w, y, z - w, x + w, y + type.getHeight(), z + w);
    }

    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    public void teleportTo(double x, double y, double z) { setPos(x, y, z); }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }
    public void setDeltaMovement(double dx, double dy, double dz) { setDeltaMovement(new Vec3(dx, dy, dz)); }

    public AABB getBoundingBox() { return bb; }
    public float getBbHeight() { return type.getHeight(); }
    public boolean onGround() { return onGround; }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    /** Unit look direction from the pitch (xRot) and yaw (yRot), in degrees. */
    public Vec3 getViewVector(float partialTick) {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public boolean isInWater() { return fluidInteraction.isInWater(); }
    public boolean isPushedByFluid() { return true; }
    /** NeoForge's patch: whether the flow of a fluid of that type pushes the entity (by default as isPushedByFluid()). */
    public boolean isPushedByFluid(net.neoforged.neoforge.fluids.FluidType type) { return isPushedByFluid(); }

    /** Refreshes the water contact and lets the current push the entity. */
    protected void updateFluidInteraction() {
        fluidInteraction.update(this);
        if (isPushedByFluid()) fluidInteraction.applyCurrentTo(this);
    }

    public void tick() {
        baseTick();
    }

    public void baseTick() {
        tickCount++;
        updateFluidInteraction();
        if (isInWater()) fallDistance = 0.0;
    }

    /**
     * Moves by the given amount, axis by axis, stopping at blocks that block motion (full cubes in
     * the stand-in) ahead of the box. A move stopped downwards puts the entity on the ground.
     */
    public void move(MoverType mover, Vec3 by) {
        if (noPhysics) {
            setPos(x + by.x, y + by.y, z + by.z);
            return;
        }
        double dy = clip(0, by.y, 0);
        setPos(x, y + dy, z);
        double dx = clip(by.x, 0, 0);
        setPos(x + dx, y, z);
        double dz = clip(0, 0, by.z);
        setPos(x, y, z + dz);
        onGround = by.y < 0.0 && dy != by.y;
        if (dx != by.x || dy != by.y || dz != by.z) {
            setDeltaMovement(dx != by.x ? 0.0 : deltaMovement.x, dy != by.y ? 0.0 : deltaMovement.y,
                    dz != by.z ? 0.0 : deltaMovement.z);
        }
        if (onGround || dy >= 0.0) fallDistance = 0.0; else fallDistance -= dy;
    }

    /** How far along one axis the box can go before it touches a block (the whole way when nothing is hit). */
    private double clip(double dx, double dy, double dz) {
        if (!collide(dx, dy, dz)) return dx + dy + dz;
        double lo = 0.0, hi = 1.0;
        for (int i = 0; i < 12; i++) {
            double mid = (lo + hi) / 2;
            if (collide(dx * mid, dy * mid, dz * mid)) hi = mid; else lo = mid;
        }
        return (dx + dy + dz) * lo;
    }

    private boolean collide(double dx, double dy, double dz) {
        if (dx == 0.0 && dy == 0.0 && dz == 0.0) return false;
        AABB box = bb.move(dx, dy, dz);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int bx = Mth.floor(box.minX + 1.0E-7); bx <= Mth.floor(box.maxX - 1.0E-7); bx++) {
            for (int by = Mth.floor(box.minY + 1.0E-7); by <= Mth.floor(box.maxY - 1.0E-7); by++) {
                for (int bz = Mth.floor(box.minZ + 1.0E-7); bz <= Mth.floor(box.maxZ - 1.0E-7); bz++) {
                    // A block the box already reaches into does not hold it, as in the game: only blocks ahead of it do.
                    if (bb.intersects(bx, by, bz, bx + 1, by + 1, bz + 1)) continue;
                    if (level.getBlockState(p.set(bx, by, bz)).blocksMotion()) return true;
                }
            }
        }
        return false;
    }

    /** The entity's data as NBT, as commands read it: its position and motion. */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.put("Pos", doubles(x, y, z));
        tag.put("Motion", doubles(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        return tag;
    }

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(DoubleTag.valueOf(v));
        return list;
    }

    /** Reads the entity's data from NBT (as summon gives it): its motion, then what its kind adds. */
    public void load(CompoundTag tag) {
        ListTag motion = tag.getListOrEmpty("Motion");
        if (motion.size() == 3 && motion.stream().allMatch(t -> t instanceof DoubleTag)) {
            setDeltaMovement(((DoubleTag) motion.get(0)).value(), ((DoubleTag) motion.get(1)).value(), ((DoubleTag) motion.get(2)).value());
        }
        readAdditionalSaveData(tag);
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    public void discard() { removed = true; }
    public boolean isRemoved() { return removed; }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + type.toShortString() + "'/" + id + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }
}

// Stand-in for Minecraft: net.minecraft.client.particle.Particle, a short-lived moving point in the client level.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

public abstract class Particle {
    protected final ClientLevel level;
    protected double xo;
    protected double yo;
    protected double zo;
    protected double x;
    protected double y;
    protected double z;
    protected double xd;
    protected double yd;
    protected double zd;
    protected boolean onGround;
    protected boolean hasPhysics = true;
    protected boolean removed;
    protected int age;
    protected int lifetime;
    protected float gravity;
    protected float friction = 0.98F;
    protected final RandomSource random = RandomSource.create();

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        setPos(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
        this.lifetime = (int) (4.0F / (random.nextFloat() * 0.9F + 0.1F));
    }

    /** Ages the particle, then gravity, the move and friction. */
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) {
            remove();
            return;
        }
        yd -= 0.04 * gravity;
        move(xd, yd, zd);
        xd *= friction;
        yd *= friction;
        zd *= friction;
        if (onGround) {
            xd *= 0.7;
            zd *= 0.7;
        }
    }

    /** Moves by the amount; with physics on, a move into a block that blocks motion is stopped on that axis. */
    public void move(double dx, double dy, double dz) {
        if (hasPhysics) {
            if (blocked(x, y + dy, z)) dy = 0.0;
            if (blocked(x + dx, y + dy, z)) dx = 0.0;
            if (blocked(x + dx, y + dy, z + dz)) dz = 0.0;
        }
        onGround = hasPhysics && dy == 0.0 && yd < 0.0;
        if (dx == 0.0) xd = 0.0;
        if (dz == 0.0) zd = 0.0;
        setPos(x + dx, y + dy, z + dz);
    }

    private boolean blocked(double px, double py, double pz) {
        return level.getBlockState(new BlockPos(Mth.floor(px), Mth.floor(py), Mth.floor(pz))).blocksMotion();
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Particle scale(float factor) { return this; }
    public void remove() { removed = true; }
    public boolean isAlive() { return !removed; }

    /** Packed block and sky light at the particle; the stand-in's levels are always fully lit. */
    protected int getLightCoords(float partialTick) {
        return 0xF000F0;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", Pos (" + x + "," + y + "," + z + "), Age " + age + "/" + lifetime;
    }
}

package dev.pritavan.compat;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.pritavan.Constants;
import dev.pritavan.platform.Services;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Per-tick hook that drifts physics bodies along flowing water. Each body gets at most one
 * velocity top-up per game tick, capped so it never pushes past the drift target.
 */
public final class SableFlowCore {

    /** Target drift speed: the configured vessel drift speed divided by 20. */
    private static double targetSpeed() {
        return Services.PLATFORM.vesselDriftSpeed() / 20.0;
    }

    /** Largest velocity added to a body in a single nudge. */
    private static double driftAccel() {
        // With a target of 0.2 the cap is 0.025 per nudge, so a body at rest needs at least 8
        // nudges to reach the target.
        return targetSpeed() / 8.0;
    }

    /**
     * Last game tick each body was nudged, keyed by the level's dimension
     * hash in the upper 32 bits combined with the body's runtime id.
     */
    private static final ConcurrentHashMap<Long, java.util.concurrent.atomic.AtomicLong> lastNudgeTick =
        new ConcurrentHashMap<>();

    private static long lastLog = -1L;

    private static final boolean DIAG =
        Boolean.getBoolean("pritavan.sablediag");

    private SableFlowCore() { }

    /**
     * Pre-physics hook: pushes bodies resting on flowing water along the
     * averaged flow direction, at most once per body per game tick.
     */
    public static void onPrePhysics(final SubLevelPhysicsSystem system) {
        // A zero or negative configured speed turns the hook off entirely.
        if (targetSpeed() <= 0.0) {
            return;
        }

        final ServerLevel level = system.getLevel();
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }
        final long gt = level.getGameTime();
        // Prefix runtime ids with the dimension so bodies in different levels get distinct keys.
        final long levelKey = ((long) level.dimension().identifier().hashCode()) << 32;

        // Diagnostic logging (enabled with -Dstreamsreflowing.sablediag=true), at most one line per tick.
        final java.util.List<ServerSubLevel> bodies = container.getAllSubLevels();
        final boolean log = DIAG
            && gt != lastLog
            && !bodies.isEmpty();

        final BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (final ServerSubLevel body : bodies) {
            if (body.isRemoved()) {
                continue;
            }
            // Only the caller that claims this tick for the body proceeds.
            final java.util.concurrent.atomic.AtomicLong slot = lastNudgeTick.computeIfAbsent(
                levelKey ^ (body.getRuntimeId() & 0xffffffffL),
                k -> new java.util.concurrent.atomic.AtomicLong(Long.MIN_VALUE));
            final long prev = slot.get();
            // A failed compareAndSet means another caller claimed this tick for the body between
            // the read and the swap.
            if (prev == gt || !slot.compareAndSet(prev, gt)) {
                continue;
            }

            final BoundingBox3i box = body.lastNetworkedBoundingBox();
            if (box == null) {
                continue;
            }
            final Pose3d pose = body.logicalPose();
            double wMinX = Double.MAX_VALUE, wMinY = Double.MAX_VALUE, wMinZ = Double.MAX_VALUE;
            double wMaxX = -Double.MAX_VALUE, wMaxY = -Double.MAX_VALUE, wMaxZ = -Double.MAX_VALUE;
            // Bits 0, 1 and 2 of ci choose the min or max corner on x, y and z. Maxima get +1 so
            // the far face of the last block is included: a box with minX 0 and maxX 2 spans 0 to
            // 3.
            for (int ci = 0; ci < 8; ci++) {
                // World-space extent of the eight corners of the body's block box.
                final Vec3 w = pose.transformPosition(new Vec3(
                    (ci & 1) == 0 ? box.minX() : box.maxX() + 1,
                    (ci & 2) == 0 ? box.minY() : box.maxY() + 1,
                    (ci & 4) == 0 ? box.minZ() : box.maxZ() + 1));
                wMinX = Math.min(wMinX, w.x);  wMinY = Math.min(wMinY, w.y);  wMinZ = Math.min(wMinZ, w.z);
                wMaxX = Math.max(wMaxX, w.x);  wMaxY = Math.max(wMaxY, w.y);  wMaxZ = Math.max(wMaxZ, w.z);
            }
            // Skip bodies whose transformed box centre lies far from the pose anchor.
            final Vector3dc a = pose.position();
            final double reach = 0.5 * Math.sqrt(
                (wMaxX - wMinX) * (wMaxX - wMinX) + (wMaxZ - wMinZ) * (wMaxZ - wMinZ));
            final double cx = (wMinX + wMaxX) * 0.5;
            final double cz = (wMinZ + wMaxZ) * 0.5;
            // Reach is half the horizontal diagonal of the world box, plus a 32-block margin. The
            // negated test also skips a NaN centre.
            if (!(Math.abs(cx - a.x()) <= reach + 32.0 && Math.abs(cz - a.z()) <= reach + 32.0)) {
                continue;
            }

            // Sample the fluid flow over the body's horizontal footprint, with a stride
            // that keeps it to roughly 32 samples per axis. Each column is scanned
            // downward from the top of the box to just below its bottom.
            final int x0 = (int) Math.floor(wMinX - 0.5),
                x1 = (int) Math.floor(wMaxX + 0.5),
                z0 = (int) Math.floor(wMinZ - 0.5),
                z1 = (int) Math.floor(wMaxZ + 0.5);
            final int yTop = (int) Math.floor(wMaxY);
            // Scanning half a block below the bottom finds water the body sits on.
            final int yLow = (int) Math.floor(wMinY - 0.5);
            // Integer division keeps stride at 1 below a width of 64. A width of 100 gives a
            // stride of 3, which is 34 samples per axis.
            final int stride = Math.max(1, Math.max(x1 - x0, z1 - z0) / 32);
            double fx = 0.0, fz = 0.0;
            int wet = 0;
            for (int x = x0; x <= x1; x += stride) {
                for (int z = z0; z <= z1; z += stride) {
                    // Columns in chunks that are not loaded contribute nothing.
                    if (!level.getChunkSource().hasChunk(x >> 4, z >> 4)) {
                        continue;
                    }
                    for (int y = yTop; y >= yLow; y--) {
                        // p must still hold this position, because getHeight and getFlow read it.
                        final FluidState fs = level.getFluidState(p.set(x, y, z));
                        if (!fs.isEmpty() && fs.is(FluidTags.WATER)) {
                            // The first water found counts only if its surface reaches the body's bottom.
                            if (y + fs.getHeight(level, p) >= wMinY - 0.1) {
                                final Vec3 flow = fs.getFlow(level, p);
                                if (flow.x != 0.0 || flow.z != 0.0) {
                                    // Standing water (no horizontal flow) does not count as wet.
                                    fx += flow.x;
                                    fz += flow.z;
                                    wet++;
                                }
                            }
                            // Any water ends the column whether or not it counted, so only the
                            // topmost water is sampled.
                            break;
                        }
                        if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) {
                            // A solid block ends the column scan.
                            break;
                        }
                    }
                }
            }
            if (wet == 0) {
                continue;
            }
            final double len = Math.sqrt(fx * fx + fz * fz);
            // Opposing flows can cancel out even when wet is nonzero.
            if (len < 1.0e-4) {
                continue;
            }
            final double nx = fx / len, nz = fz / len;

            final RigidBodyHandle handle = RigidBodyHandle.of(body);
            if (handle == null || !handle.isValid()) {
                continue;
            }
            final Vector3dc v = handle.getLinearVelocity();
            // Top up to the steady drift target, never add on top of it.
            final double target = targetSpeed();
            // Velocity along the flow may be negative. A body moving upstream still gets only the
            // capped amount.
            final double along = v.x() * nx + v.z() * nz;
            if (along >= target) {
                continue;
            }
            // With a target of 0.2, along 0.19 adds 0.01, while along -0.5 adds the full 0.025.
            final double add = Math.min(driftAccel(), target - along);
            // Wake the physics objects at the anchor, then re-check the handle before using it.
            system.wakeUpObjectsAt((int) Math.floor(a.x()), (int) Math.floor(a.y()), (int) Math.floor(a.z()));
            if (!handle.isValid()) {
                continue;
            }
            // The push is horizontal only and adds no spin.
            handle.addLinearAndAngularVelocity(new Vector3d(nx * add, 0, nz * add), new Vector3d());

            if (log && lastLog != gt) {
                lastLog = gt;
                Constants.LOG.info("[SR-SABLE] nudged body {} at ({},{},{}) wet={} along={} +{} -> flow({},{})",
                    body.getRuntimeId(), String.format("%.1f", a.x()), String.format("%.1f", a.y()), String.format("%.1f", a.z()),
                    wet, String.format("%.3f", along), String.format("%.3f", add),
                    String.format("%.2f", nx), String.format("%.2f", nz));
            }
        }
    }
}

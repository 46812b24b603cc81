package dev.pritavan.compat;

import dev.pritavan.Constants;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.worldgen.RiverCarverFeature;
import dev.pritavan.worldgen.StreamsWorldgen;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.WorldGenLevel;

/**
 * Keeps Dynamic Trees from planting its trees inside this mod's lakes.
 */
public final class DynamicTreesCompat {

    /**
     * Set through the system property {@code pritavan.dtnoprevent} to stop refusing trees.
     */
    private static final boolean STAND_DOWN = Boolean.getBoolean("pritavan.dtnoprevent");

    /**
     * Dynamic Trees' ground finder class, under its newer and its older package.
     */
    private static final String[] GROUND_FINDERS = {
            "com.dtteam.dynamictrees.worldgen.OverworldGroundFinder",
            "com.ferreusveritas.dynamictrees.worldgen.OverworldGroundFinder"};

    /**
     * Set by the hooks and read by reportOnce, possibly on other threads.
     */
    private static volatile boolean present;
    private static volatile boolean armed;
    private static volatile boolean attached;
    private static final AtomicBoolean REPORTED = new AtomicBoolean();

    private DynamicTreesCompat() {
    }

    /**
     * Records whether Dynamic Trees is installed.
     */
    public static void present(final boolean value) {
        present = value;
    }

    public static void armed() {
        armed = true;
    }

    /**
     * Records that the hook keeping trees out of the lakes is in place.
     */
    public static void attached() {
        attached = true;
    }

    /**
     * Logs once whether Dynamic Trees' trees are kept out of this mod's lakes.
     */
    public static void reportOnce() {
        if (!present) return;
        // Placed after the presence check, so calls made before presence is recorded do not use up
        // the single report.
        if (!REPORTED.compareAndSet(false, true)) return;
        // Loads each finder without running its static initialisers; a finder that fails to load
        // is passed over.
        if (armed) for (final String sector : GROUND_FINDERS) {
            try {
                Class.forName(sector, false, DynamicTreesCompat.class.getClassLoader());
            } catch (final Throwable ignored) {
                // A missing class does not stop the report.
            }
        }
        if (attached) {
            Constants.LOG.info("Streams Reflowing: Dynamic Trees is installed; its trees will not be planted inside this mod's lakes.");
        } else {
            Constants.LOG.warn("Streams Reflowing: Dynamic Trees is installed, but this build could not keep its trees out of this mod's lakes -- trees may generate standing in the water. Please report this together with the Dynamic Trees version you are using.");
        }
    }

    /**
     * True where a tree at {@code pos} would stand in the water of one of this mod's lakes.
     */
    public static boolean refuse(final LevelAccessor accessor, final BlockPos pos) {
        // With the property set, this never refuses a tree.
        if (STAND_DOWN || accessor == null || pos == null) return false;
        // Only world-generation accessors can reach a server level and its river engine; any other
        // accessor never refuses.
        if (!(accessor instanceof final WorldGenLevel worldGen)) return false;
        final ServerLevel level = worldGen.getLevel();
        final RiverEngine engine = StreamsWorldgen.engineIfPresent(level);
        if (engine == null) return false;
        // Only x and z are checked; the height of pos plays no part.
        return RiverCarverFeature.inLakeWater(engine, pos.getX(), pos.getZ());
    }

}

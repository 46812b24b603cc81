package dev.pritavan.compat;

import dev.pritavan.Constants;
import dev.pritavan.platform.Services;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.tags.BiomeTags;

/**
 * Adjusts Physics Mod settings by reflection: turns off its liquid-physics water effect, and keeps its ocean-physics
 * flag on only while the player is in an ocean biome (restoring the user's value when no level is loaded).
 * Every step is inert when the mod is absent.
 */
public final class PhysicsModCompat {

    /** Sticky: the water effect is switched off at most once per process. */
    private static volatile boolean silenced;

    private PhysicsModCompat() {}

    /** Physics Mod present; looked up once. */
    private static volatile Boolean installed;

    public static boolean physicsModInstalled() {
        if (installed == null) {
            try {
                Class.forName("net.diebuddies.config.ConfigClient", false, PhysicsModCompat.class.getClassLoader());
                installed = true;
            } catch (ReflectiveOperationException | LinkageError | SecurityException e) { installed = false; }
        }
        return installed;
    }

    /** Setting 1 ("Physics Mod's"): render-time lookups keep the fluid's own flow, leaving streams to the Physics Mod. */
    public static boolean noImposedRenderFlow() {
        return Services.PLATFORM.physicsModWater() == 1 && physicsModInstalled();
    }

    /** Setting 2 or 3 ("This mod's"): the Physics Mod's ocean layer never takes stream water, so only the current shows. */
    public static boolean keepOceanOffStreams() {
        return Services.PLATFORM.physicsModWater() >= 2 && physicsModInstalled();
    }

    /**
     * Runs each client tick: mirrors the ocean-physics flag onto the player's biome (on in oceans, off elsewhere,
     * and never on if the user had it off), debounced over two consecutive reads.
     */
    public static void clientTick() {
        // A setting of 0 leaves both the ocean flag and the stored original untouched.
        if (Services.PLATFORM.physicsModWater() == 0) return; // compat disabled by setting
        Field f = oceanField();
        if (f == null) return; // not installed, or its config field moved
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            // Restoring on leaving a world clears oceanHeld, so the next world re-reads the user's
            // current value.
            restoreOcean(f);
            return;
        }
        // ticks advances only while a level and player exist, so the check runs on every tenth
        // in-world tick.
        if (++ticks % 10 != 0) return; // check every 10 ticks only
        boolean inOcean = mc.level.getBiome(mc.player.blockPosition()).is(BiomeTags.IS_OCEAN);
        try {
            // First run only: remember the user's own setting so it can be restored.
            if (!oceanHeld) { oceanOriginal = f.getBoolean(null); oceanHeld = true; oceanWanted = oceanOriginal; }
            boolean want = oceanOriginal && inOcean; // only ever enable on top of the user's choice
            // agree counts consecutive checks whose target differs from the last applied one, and
            // any matching check resets it. With checks 10 ticks apart, a change lands on the
            // second differing check, about 20 ticks.
            agree = (want == oceanWanted) ? 0 : agree + 1;
            if (agree < 2) return; // need 2 consecutive differing reads before flipping (debounce)
            agree = 0;
            oceanWanted = want;
            // Writes only when the live value differs from the target.
            if (f.getBoolean(null) != want) f.setBoolean(null, want);
        } catch (ReflectiveOperationException | LinkageError | SecurityException e) {
            // oceanLookedUp stays true, so the field is never looked up again and later ticks
            // return early. The restore path is skipped as well.
            oceanField = null; // stop touching the flag from now on
        }
    }

    /** Restores the user's {@code oceanPhysics} setting if we had taken it over. */
    private static void restoreOcean(Field f) {
        if (!oceanHeld) return;
        try { f.setBoolean(null, oceanOriginal); } catch (ReflectiveOperationException | LinkageError | SecurityException ignored) { /* leave as is */ }
        // agree is reset even if the restore write failed.
        oceanHeld = false; agree = 0;
    }

    /** The cached ocean-physics flag, or null when the reflective lookup failed. */
    private static Field oceanField() {
        // The lookup runs at most once per process, and a failure is cached as null.
        if (!oceanLookedUp) {
            oceanLookedUp = true;
            try {
                Field f = Class.forName("net.diebuddies.config.ConfigClient").getField("oceanPhysics");
                f.setAccessible(true);
                oceanField = f;
            } catch (ReflectiveOperationException | LinkageError | SecurityException e) { oceanField = null; }
        }
        return oceanField;
    }

    private static Field oceanField;
    private static boolean oceanLookedUp;
    // The user's original value, whether we hold the flag, and the last debounced target value.
    private static boolean oceanOriginal, oceanHeld, oceanWanted;
    private static int agree, ticks;

    /**
     * Turns off Physics Mod's {@code liquidPhysics} effect once, if it's on. No-op when the mod is absent or its
     * config field moved.
     */
    public static void silenceWaterEffect() {
        if (silenced) return;
        // Set before the attempt, so a failed lookup is not retried either.
        silenced = true;
        try {
            Field f = Class.forName("net.diebuddies.config.ConfigClient").getField("liquidPhysics");
            f.setAccessible(true);
            // The effect is only ever switched off, never back on.
            if (f.getBoolean(null)) {
                f.setBoolean(null, false);
                Constants.LOG.info("Streams Reflowing: turned off the Physics Mod's flowing-water effect so stream currents animate cleanly (setting 'physicsModWater').");
            }
        } catch (ReflectiveOperationException | LinkageError | SecurityException e) {
            Constants.LOG.debug("Streams Reflowing: no Physics Mod water compat ({}).", e.toString());
        }
    }
}

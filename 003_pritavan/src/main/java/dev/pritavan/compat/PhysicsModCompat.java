package dev.pritavan.compat;

import dev.pritavan.Constants;
import dev.pritavan.platform.Services;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.tags.BiomeTags;

/**
 * Optional compat with the <b>Physics Mod</b>, through reflection on its
 * {@code ConfigClient}: keeps its {@code oceanPhysics} flag on only while the
 * player is in an ocean biome, and can switch off its {@code liquidPhysics}
 * flag once per session.
 */
public final class PhysicsModCompat {
    /** Set once {@link #silenceWaterEffect} has run, so it runs once per
     *  session. */
    private static volatile boolean silenced;

    // Client-tick state for the ocean toggle. A sample is taken every 10
    // ticks; a change is applied only after two consecutive samples have
    // disagreed with the current target, to avoid flicker at biome edges.
    private static Field oceanField;
    private static boolean oceanLookedUp;
    /** The value the flag had before we touched it; restored on exit. */
    private static boolean oceanOriginal;
    /** Whether we hold the flag this session. */
    private static boolean oceanHeld;
    /** The target we last applied. */
    private static boolean oceanWanted;
    /** Consecutive samples that disagree with {@link #oceanWanted}. */
    private static int agree;
    private static int ticks;

    private PhysicsModCompat() {}

    /** Steers the Physics Mod's {@code oceanPhysics} by whether the player is
     *  in an ocean biome, restoring it when no world is loaded. */
    public static void clientTick() {
        // Any value other than 0 turns on the ocean toggle.
        if (Services.PLATFORM.physicsModWater() == 0) return;
        Field f = oceanField();
        if (f == null) return;
        Minecraft mc = Minecraft.m_91087_();
        // This is checked on every tick, not only on sample ticks, so the flag is restored on the
        // first tick spent outside a world.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            // Out of a world: put the user's setting back.
            restoreOcean(f);
            return;
        }
        // The counter advances only while in a world, so samples fall on every tenth tick in a
        // world.
        if (++ticks % 10 != 0) return;
        boolean inOcean = mc.f_91073_.m_204166_(mc.f_91074_.m_20183_())
            .m_203656_(BiomeTags.f_207603_);
        try {
            // The user's value is captured on the first sample after entering a world. oceanWanted
            // starts equal to it, so nothing changes until samples disagree.
            if (!oceanHeld) {                      // first contact this session
                oceanOriginal = f.getBoolean(null);
                oceanHeld = true;
                oceanWanted = oceanOriginal;
            }
            // If the user's flag was off, want is always false, and the flag is never switched on.
            boolean want = oceanOriginal && inOcean;
            // A biome change is applied on the second consecutive disagreeing sample, about 10 to
            // 20 ticks after it happens. A single agreeing sample resets the count.
            agree = (want == oceanWanted) ? 0 : agree + 1;
            // Not yet sustained disagreement: keep the current value.
            if (agree < 2) return;
            agree = 0;
            oceanWanted = want;
            if (f.getBoolean(null) != want) f.setBoolean(null, want);
        } catch (ReflectiveOperationException | LinkageError | SecurityException e) {
            // oceanLookedUp stays true, so the field is never looked up again. Later ticks then
            // return early and skip restoring the flag.
            oceanField = null; // incompatible Physics Mod build: stop trying
        }
    }

    private static void restoreOcean(Field f) {
        // Clearing oceanHeld makes the next world capture the user's value afresh. oceanHeld is
        // cleared even if the write fails.
        if (!oceanHeld) return;
        try { f.setBoolean(null, oceanOriginal); }
        catch (ReflectiveOperationException | LinkageError | SecurityException ignored) { }
        oceanHeld = false;
        agree = 0;
    }

    private static Field oceanField() {
        if (!oceanLookedUp) {
            oceanLookedUp = true;
            try {
                Field f = Class.forName("net.diebuddies.config.ConfigClient").getField("oceanPhysics");
                f.setAccessible(true);
                oceanField = f;
            } catch (ReflectiveOperationException | LinkageError | SecurityException ignored) {
                oceanField = null;
            }
        }
        return oceanField;
    }

    /** One-shot: if the Physics Mod's {@code liquidPhysics} is on, turn it
     *  off and log it. */
    public static void silenceWaterEffect() {
        if (silenced) return;
        // Mark done up front so the lookup is attempted only once per session.
        silenced = true;
        try {
            Field f = Class.forName("net.diebuddies.config.ConfigClient")
                .getField("liquidPhysics");
            f.setAccessible(true);
            // The flag is only ever turned off here and is not restored on exit.
            if (f.getBoolean(null)) {
                f.setBoolean(null, false);
                Constants.LOG.info("Streams Reflowing: turned off the Physics Mod's flowing-water effect so stream currents animate cleanly (setting 'physicsModWater').");
            }
        } catch (ReflectiveOperationException | LinkageError | SecurityException e) {
            Constants.LOG.debug("Streams Reflowing: no Physics Mod water compat ({}).", e.toString());
        }
    }
}

/*
 * Checks that MixinTargetProbe answers from class names alone: whether a method exists, matched by
 * name, parameter count and static-ness, with void assumed unless a return descriptor is given. It
 * also checks whether a class is present and whether a name belongs to the game or loader
 * packages.
 */
package dev.pritavan.compat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MixinTargetProbeTest {
    /**
     * An internal name with slashes, the form that hasMethod takes, unlike the dotted names given
     * to classPresent.
     */
    private static final String SETTINGS = "dev/pritavan/config/StreamsSettings";

    @Test
    void probesTargetsWithoutLoadingThem() {
        assertTrue(MixinTargetProbe.hasMethod(SETTINGS, "load", 0, true));
        assertTrue(MixinTargetProbe.hasMethod(SETTINGS, "snapshotOrdered", 1, true, "Ljava/util/List;"));
        assertFalse(MixinTargetProbe.hasMethod(SETTINGS, "snapshotOrdered", 1, true), "not a void method");
        assertFalse(MixinTargetProbe.hasMethod(SETTINGS, "load", 0, false), "static-ness must match");
        assertFalse(MixinTargetProbe.hasMethod("no/such/Target", "load", 0, true));

        assertTrue(MixinTargetProbe.classPresent("dev.pritavan.compat.FrostWalkerWater"));
        assertFalse(MixinTargetProbe.classPresent("traben.flowing_fluids.api.FlowingFluidsAPI"));
        assertTrue(MixinTargetProbe.isGameOrLoaderClass("net.minecraft.world.level.material.FlowingFluid"));
        assertFalse(MixinTargetProbe.isGameOrLoaderClass("net.diebuddies.physics.ocean.BlockToByte"));
    }
}

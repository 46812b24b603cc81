/*
 * Creates five simple particle types when the class loads: bubble, splash and foam first, then
 * leaf and stick as a separate group. register() ties each field to a matching pritavan id, and
 * each field's id is only known to the game once that call has run.
 */
package dev.pritavan.fabric.particle;

import net.fabricmc.fabric.api.particle.v1.FabricParticleTypes;
import net.minecraft.class_2378;
import net.minecraft.class_2400;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/**
 * Simple particle types used for river effects.
 */
public final class StreamParticles {
    public static final class_2400 STREAM_BUBBLE = FabricParticleTypes.simple();
    public static final class_2400 STREAM_SPLASH = FabricParticleTypes.simple();
    public static final class_2400 STREAM_FOAM = FabricParticleTypes.simple();

    /**
     * The leaf and stick types are kept apart from the first three in the source, but are built
     * and registered in exactly the same way.
     */
    public static final class_2400 STREAM_LEAF = FabricParticleTypes.simple();
    public static final class_2400 STREAM_STICK = FabricParticleTypes.simple();

    private StreamParticles() {}

    /**
     * Each id is registered once in the particle-type registry; ids stay lowercase under the
     * pritavan namespace.
     */
    public static void register() {
        // Each call pairs one field with an id made from its field name in lowercase, so adding a
        // type means adding both a field and a line here.
        class_2378.method_10230(class_7923.field_41180, class_2960.method_60655("pritavan", "stream_bubble"), STREAM_BUBBLE);
        class_2378.method_10230(class_7923.field_41180, class_2960.method_60655("pritavan", "stream_splash"), STREAM_SPLASH);
        class_2378.method_10230(class_7923.field_41180, class_2960.method_60655("pritavan", "stream_foam"), STREAM_FOAM);
        class_2378.method_10230(class_7923.field_41180, class_2960.method_60655("pritavan", "stream_leaf"), STREAM_LEAF);
        class_2378.method_10230(class_7923.field_41180, class_2960.method_60655("pritavan", "stream_stick"), STREAM_STICK);
    }
}

// Stand-in for Minecraft: EnvironmentAttributes, the attributes the code names.
package net.minecraft.world.attribute;

public final class EnvironmentAttributes {
    /** Whether mobs spawn naturally here. */
    public static final EnvironmentAttribute<Boolean> NATURAL_MOB_SPAWNS = new EnvironmentAttribute<>("natural_mob_spawns", Boolean.TRUE);

    private EnvironmentAttributes() {}
}

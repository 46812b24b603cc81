// Stand-in for Minecraft: EnvironmentAttribute, a named value a biome (or dimension) gives its environment.
package net.minecraft.world.attribute;

public final class EnvironmentAttribute<V> {
    private final String name;

    public EnvironmentAttribute(String name, V defaultValue) {
        this.name = name;
    }

    public String name() { return name; }
    @Override public String toString() { return "EnvironmentAttribute[" + name + "]"; }
}

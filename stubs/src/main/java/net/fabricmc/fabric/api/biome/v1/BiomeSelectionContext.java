// Stand-in for Fabric API: net.fabricmc.fabric.api.biome.v1.BiomeSelectionContext, the biome a
// biome modification is asked about.
package net.fabricmc.fabric.api.biome.v1;

import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

public final class BiomeSelectionContext {
    private final Holder.Reference<Biome> biome;
    private final boolean inOverworld;

    /** {@code inOverworld}: whether the overworld's biome source can place this biome. */
    public BiomeSelectionContext(Holder.Reference<Biome> biome, boolean inOverworld) {
        this.biome = biome;
        this.inOverworld = inOverworld;
    }

    public boolean hasTag(TagKey<Biome> tag) {
        return biome.is(tag);
    }

    boolean inOverworld() {
        return inOverworld;
    }
}

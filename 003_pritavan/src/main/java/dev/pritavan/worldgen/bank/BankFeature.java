package dev.pritavan.worldgen.bank;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

/**
 * Data-driven entry that lists features and the biomes (by id or tag) they apply to,
 * with optional exclusions and a percentage chance.
 */
public record BankFeature(
    List<ResourceLocation> features,
    List<ResourceLocation> biomes,
    List<TagKey<Biome>> tags,
    List<ResourceLocation> excludeBiomes,
    List<TagKey<Biome>> excludeTags,
    int chance
) {
    public static final ResourceKey<Registry<BankFeature>> REGISTRY_KEY =
        ResourceKey.m_135788_(new ResourceLocation("pritavan", "bank_feature"));

    /**
     * Chance is a percentage, 0..100, defaulting to 100. All biome lists default to empty.
     */
    public static final Codec<BankFeature> CODEC = RecordCodecBuilder.create(i -> i.group(
        ResourceLocation.f_135803_.listOf().fieldOf("features").forGetter(BankFeature::features),
        ResourceLocation.f_135803_.listOf().optionalFieldOf("biomes", List.of()).forGetter(BankFeature::biomes),
        TagKey.m_203877_(Registries.f_256952_).listOf().optionalFieldOf("tags", List.of()).forGetter(BankFeature::tags),
        ResourceLocation.f_135803_.listOf().optionalFieldOf("exclude_biomes", List.of()).forGetter(BankFeature::excludeBiomes),
        TagKey.m_203877_(Registries.f_256952_).listOf().optionalFieldOf("exclude_tags", List.of()).forGetter(BankFeature::excludeTags),
        Codec.intRange(0, 100).optionalFieldOf("chance", 100).forGetter(BankFeature::chance)
    ).apply(i, BankFeature::new));

    /**
     * True if the biome is not excluded and either no biomes or tags are given, the biome is
     * listed in biomes, or it is in every one of the tags.
     */
    public boolean matches(Holder<Biome> biome, ResourceKey<Biome> key) {
        // Exclusions are checked first, so they win over any biome or tag inclusion.
        if (key != null && this.excludeBiomes.contains(key.m_135782_())) return false;
        for (TagKey<Biome> excludeTag : this.excludeTags) {
            if (biome.m_203656_(excludeTag)) return false;
        }
        // With no biomes and no tags, every biome not excluded matches.
        if (this.biomes.isEmpty() && this.tags.isEmpty()) return true;
        // A null key can only match through tags, since biome ids need the key.
        if (key != null && this.biomes.contains(key.m_135782_())) return true;
        // Biomes were listed and this one is not among them. Without tags there is nothing else to
        // match.
        if (this.tags.isEmpty()) return false;
        for (TagKey<Biome> tag : this.tags) {
            // Tags are combined with AND: a single missing tag rejects the biome.
            if (!biome.m_203656_(tag)) return false;
        }
        return true;
    }
}

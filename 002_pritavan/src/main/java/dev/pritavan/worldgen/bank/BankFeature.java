package dev.pritavan.worldgen.bank;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

/**
 * Datapack-driven river-bank feature entry.
 * <p>
 * Each entry names configured features (by id), biome match criteria and an optional chance.
 *
 * @param features      configured-feature ids to place on the bank
 * @param biomes        biome ids this applies in
 * @param tags          biome tags that must all be present for a match
 * @param excludeBiomes biome ids that veto the entry
 * @param excludeTags   biome tags whose presence vetoes the entry
 * @param chance        0–100 percent chance
 */
public record BankFeature(List<Identifier> features, List<Identifier> biomes, List<TagKey<Biome>> tags, List<Identifier> excludeBiomes, List<TagKey<Biome>> excludeTags, int chance) {
    public static final ResourceKey<Registry<BankFeature>> REGISTRY_KEY =
            ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("pritavan", "bank_feature"));

    public static final Codec<BankFeature> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.listOf().fieldOf("features").forGetter(BankFeature::features),
            Identifier.CODEC.listOf().optionalFieldOf("biomes", List.of()).forGetter(BankFeature::biomes),
            TagKey.codec(Registries.BIOME).listOf().optionalFieldOf("tags", List.of()).forGetter(BankFeature::tags),
            Identifier.CODEC.listOf().optionalFieldOf("exclude_biomes", List.of()).forGetter(BankFeature::excludeBiomes),
            TagKey.codec(Registries.BIOME).listOf().optionalFieldOf("exclude_tags", List.of()).forGetter(BankFeature::excludeTags),
            Codec.intRange(0, 100).optionalFieldOf("chance", 100).forGetter(BankFeature::chance)
    ).apply(i, BankFeature::new));

    /**
     * True when {@code biome} qualifies this entry. Exclusions win and are checked first. With no biome ids and no tags every
     * biome matches; otherwise a listed biome id matches, or else all listed tags must be present.
     */
    public boolean matches(Holder<Biome> biome, ResourceKey<Biome> key) {
        // A null key skips both id checks, so only tags can veto or match.
        if (key != null && excludeBiomes.contains(key.identifier())) return false;
        for (TagKey<Biome> t : excludeTags) if (biome.is(t)) return false;
        // Listing neither biomes nor tags makes the entry match every non-excluded biome.
        if (biomes.isEmpty() && tags.isEmpty()) return true;
        // An id match alone is enough, even when the listed tags are absent.
        if (key != null && biomes.contains(key.identifier())) return true;
        // Biomes were listed but none matched, and there are no tags to fall back on.
        if (tags.isEmpty()) return false;
        // Every listed tag is required.
        for (TagKey<Biome> t : tags) if (!biome.is(t)) return false;
        return true;
    }
}

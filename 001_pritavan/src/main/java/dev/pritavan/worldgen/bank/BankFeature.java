/*
 * Rule read through CODEC that lists feature ids together with the biomes they apply to. Biomes
 * are selected by ids and tags, with exclusion lists on top. standalone tells whether the rule
 * names any biome of its own, and matches tests one biome against all four lists.
 */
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

public record BankFeature(
		List<Identifier> features,
		List<Identifier> biomes,
		List<TagKey<Biome>> tags,
		List<Identifier> excludeBiomes,
		List<TagKey<Biome>> excludeTags,
		int chance
) {

	public static final ResourceKey<Registry<BankFeature>> REGISTRY_KEY = ResourceKey.createRegistryKey(
			Identifier.fromNamespaceAndPath("pritavan", "bank_feature")
	);

	/**
	 * Only features is required; the other lists default to empty. chance is a percentage from 0
	 * to 100 and defaults to 100.
	 */
	public static final Codec<BankFeature> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Identifier.CODEC.listOf()
					.fieldOf("features")
					.forGetter(BankFeature::features),
			Identifier.CODEC.listOf()
					.optionalFieldOf("biomes", List.of())
					.forGetter(BankFeature::biomes),
			TagKey.codec(Registries.BIOME)
					.listOf()
					.optionalFieldOf("tags", List.of())
					.forGetter(BankFeature::tags),
			Identifier.CODEC.listOf()
					.optionalFieldOf("exclude_biomes", List.of())
					.forGetter(BankFeature::excludeBiomes),
			TagKey.codec(Registries.BIOME)
					.listOf()
					.optionalFieldOf("exclude_tags", List.of())
					.forGetter(BankFeature::excludeTags),
			Codec.intRange(0, 100)
					.optionalFieldOf("chance", 100)
					.forGetter(BankFeature::chance)
	).apply(instance, BankFeature::new));

	/**
	 * True when either include list is non-empty. A rule that only has excludes is not standalone
	 * and matches no biome.
	 */
	public boolean standalone() {
		return !this.biomes.isEmpty() || !this.tags.isEmpty();
	}

	/**
	 * Exclusions are checked first: a biome excluded by id, or belonging to any exclude tag,
	 * fails. After that, a listed id is enough on its own. Otherwise the biome must belong to
	 * every include tag, not just one; with tags [a, b], a biome only in a fails. A null key skips
	 * both id checks and leaves the decision to tags.
	 */
	public boolean matches(Holder<Biome> biomeHolder, ResourceKey<Biome> biomeKey) {
		if (biomeKey != null && this.excludeBiomes.contains(biomeKey.identifier())) {
			return false;
		}
		for (TagKey<Biome> excludeTag : this.excludeTags) {
			if (biomeHolder.is(excludeTag)) {
				return false;
			}
		}
		if (this.biomes.isEmpty() && this.tags.isEmpty()) {
			return false;
		}
		if (biomeKey != null && this.biomes.contains(biomeKey.identifier())) {
			return true;
		}
		if (this.tags.isEmpty()) {
			return false;
		}
		for (TagKey<Biome> tag : this.tags) {
			if (!biomeHolder.is(tag)) {
				return false;
			}
		}
		return true;
	}
}

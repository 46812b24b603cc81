/*
 * Defines a data-driven bank style: palettes for the bed, waterline and bank zones, the biomes it
 * matches or excludes, and a cohesion value, with REGISTRY_KEY naming the registry that holds
 * these styles. Decoding goes through CODEC, which wraps SKIN_CODEC and adds cohesion and
 * point_bar. The matching methods let a caller choose a style with matchesExact or matchesTags,
 * rule it out with excluded, and check zoneEnabled. zoneBlock then returns a state for a zone
 * index and a fraction alpha. cohesionOr returns the style's own cohesion, or falls back to a
 * tag-based estimate from cohesionOf.
 */
package dev.pritavan.worldgen.bank;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block palettes for the three zones of a stream bank - bed, waterline and
 * bank - together with the biomes and biome tags the style applies to or
 * excludes. Every field is optional in the codec.
 *
 * <p>Each zone palette is a list; a single block is accepted as well. The
 * special "chameleon" id maps to a structure void marker state.
 *
 * @param cohesion -1 defers to the tag heuristic (cohesionOf); otherwise the
 *      value is used directly.
 */
public record BankStyle(
		List<Identifier> biomes,
		List<TagKey<Biome>> tags,
		boolean enabled,
		List<BlockState> bed,
		List<BlockState> waterline,
		List<BlockState> bank,
		boolean bedEnabled,
		boolean waterlineEnabled,
		boolean bankEnabled,
		int waterlineBelow,
		int waterlineAbove,
		float underwaterNoise,
		float aboveWaterNoise,
		List<Identifier> excludeBiomes,
		List<TagKey<Biome>> excludeTags,
		float cohesion,
		List<BlockState> pointBar
) {
	public static final ResourceKey<Registry<BankStyle>> REGISTRY_KEY =
			ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("pritavan", "bank_style"));
	/**
	 * Zone indices accepted by zoneEnabled and zoneBlock; both treat any other value as BANK.
	 */
	public static final int BED = 0;
	public static final int WATERLINE = 1;
	public static final int BANK = 2;

	/**
	 * A palette entry with this id decodes to the structure void marker state, and any structure
	 * void state encodes back to this id.
	 */
	public static final Identifier CHAMELEON_ID = Identifier.fromNamespaceAndPath("pritavan", "chameleon");
	public static final BlockState CHAMELEON = Blocks.STRUCTURE_VOID.defaultBlockState();

	/**
	 * Tests only the block, so any structure void state counts whatever its properties; null gives
	 * false.
	 */
	public static boolean isChameleon(BlockState s) {
		return s != null && s.is(Blocks.STRUCTURE_VOID);
	}

	// Block ids; the chameleon id maps to the structure void marker state
	private static final Codec<BlockState> BLOCK = Identifier.CODEC.comapFlatMap(id -> {
		if (CHAMELEON_ID.equals(id)) {
			return DataResult.success(CHAMELEON);
		} else {
			// An unknown id fails decoding instead of yielding air, and a known id always gives
			// the block's default state, so block properties cannot be set in a palette.
			Block b = BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
			return b == null
					? DataResult.error(() -> "Unknown block: " + id)
					: DataResult.success(b.defaultBlockState());
		}
	}, s ->
			isChameleon(s)
					? CHAMELEON_ID
					: BuiltInRegistries.BLOCK.getKey(s.getBlock()));

	// Zone fields allow a list of blocks or a single block
	private static final Codec<List<BlockState>> BLOCK_LIST =
			Codec.either(BLOCK, BLOCK.listOf()).xmap(
					e -> e.map(
							s -> List.of(s),
							l -> l
					),
					list -> list.size() == 1
							? Either.left(list.get(0))
							: Either.right(list));

	/**
	 * A RecordCodecBuilder group takes at most 16 fields, so the first fifteen live here, with
	 * cohesion set to -1 and point_bar left empty until CODEC replaces them.
	 */
	private static final MapCodec<BankStyle> SKIN_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			Identifier.CODEC.listOf().optionalFieldOf("biomes", List.of()).forGetter(BankStyle::biomes),
			TagKey.codec(Registries.BIOME).listOf().optionalFieldOf("tags", List.of()).forGetter(BankStyle::tags),
			Codec.BOOL.optionalFieldOf("enabled", true).forGetter(BankStyle::enabled),
			BLOCK_LIST.optionalFieldOf("bed", List.of(Blocks.GRAVEL.defaultBlockState())).forGetter(BankStyle::bed),
			BLOCK_LIST.optionalFieldOf("waterline", List.of(Blocks.COARSE_DIRT.defaultBlockState())).forGetter(BankStyle::waterline),
			BLOCK_LIST.optionalFieldOf("bank", List.of(CHAMELEON)).forGetter(BankStyle::bank),
			Codec.BOOL.optionalFieldOf("bed_enabled", true).forGetter(BankStyle::bedEnabled),
			Codec.BOOL.optionalFieldOf("waterline_enabled", true).forGetter(BankStyle::waterlineEnabled),
			Codec.BOOL.optionalFieldOf("bank_enabled", true).forGetter(BankStyle::bankEnabled),
			Codec.INT.optionalFieldOf("waterline_below", 1).forGetter(BankStyle::waterlineBelow),
			Codec.INT.optionalFieldOf("waterline_above", 1).forGetter(BankStyle::waterlineAbove),
			Codec.floatRange(0.0F, 1.0F).optionalFieldOf("underwater_noise", 0.18F).forGetter(BankStyle::underwaterNoise),
			Codec.floatRange(0.0F, 1.0F).optionalFieldOf("above_water_noise", 0.18F).forGetter(BankStyle::aboveWaterNoise),
			Identifier.CODEC.listOf().optionalFieldOf("exclude_biomes", List.of()).forGetter(BankStyle::excludeBiomes),
			TagKey.codec(Registries.BIOME).listOf().optionalFieldOf("exclude_tags", List.of()).forGetter(BankStyle::excludeTags)
	).apply(i, (biomes, tags, enabled, bed, waterline, bank, bedEnabled, waterlineEnabled, bankEnabled,
			waterlineBelow, waterlineAbove, underwaterNoise, aboveWaterNoise, excludeBiomes, excludeTags) ->
			new BankStyle(biomes, tags, enabled, bed, waterline, bank, bedEnabled, waterlineEnabled, bankEnabled,
					waterlineBelow, waterlineAbove, underwaterNoise, aboveWaterNoise, excludeBiomes, excludeTags,
					-1.0F, List.of())));

	/**
	 * Using SKIN_CODEC as a map codec with an identity getter keeps all seventeen keys in one flat
	 * object; when encoding, the outer fields write the real cohesion and point bar.
	 */
	public static final Codec<BankStyle> CODEC = RecordCodecBuilder.create(i -> i.group(
			SKIN_CODEC.forGetter(s -> s),
			// -1 defers to the tag heuristic; see cohesionOr
			Codec.floatRange(-1.0F, 1.0F).optionalFieldOf("cohesion", -1.0F).forGetter(BankStyle::cohesion),
			BLOCK_LIST.optionalFieldOf("point_bar", List.of()).forGetter(BankStyle::pointBar)
	).apply(i, (skin, cohesion, pointBar) -> new BankStyle(skin.biomes(), skin.tags(), skin.enabled(), skin.bed(), skin.waterline(), skin.bank(),
			skin.bedEnabled(), skin.waterlineEnabled(), skin.bankEnabled(), skin.waterlineBelow(), skin.waterlineAbove(),
			skin.underwaterNoise(), skin.aboveWaterNoise(), skin.excludeBiomes(), skin.excludeTags(), cohesion, pointBar)));

	// ── Cohesion heuristic ───────────────────────────────────────────────────

	private static final List<TagKey<Biome>> LOOSE_TAGS = List.of(
			tag("minecraft:is_beach"), tag("minecraft:is_badlands"), tag("minecraft:is_savanna"),
			tag("c:is_sandy"), tag("c:is_desert"), tag("c:is_beach"), tag("c:is_badlands"),
			tag("c:is_savanna"),
			tag("forge:is_sandy"), tag("forge:is_desert"), tag("forge:is_beach"),
			tag("forge:is_savanna"));

	private static final List<TagKey<Biome>> GRAVEL_TAGS = List.of(tag("c:is_stony_shores"),
			tag("forge:is_stony_shores"));

	private static final List<TagKey<Biome>> COHESIVE_TAGS = List.of(
			tag("minecraft:is_forest"), tag("minecraft:is_taiga"), tag("minecraft:is_jungle"),
			tag("c:is_swamp"), tag("c:is_jungle"), tag("c:is_wet"), tag("c:is_mangrove"),
			tag("c:is_lush"),
			tag("forge:is_swamp"), tag("forge:is_wet"));

	private static final List<TagKey<Biome>> DRY_TAGS = List.of(tag("c:is_dry"), tag("forge:is_dry"));

	private static final List<TagKey<Biome>> RIVER_TAGS = List.of(tag("minecraft:is_river"), tag("c:is_river"),
			tag("forge:is_river"));

	private static final List<TagKey<Biome>> MOUNTAIN_TAGS = List.of(tag("minecraft:is_mountain"), tag("minecraft:is_hill"),
			tag("c:is_mountain"), tag("forge:is_mountain"));

	/**
	 * Any negative cohesion defers, not only -1: a style with cohesion -0.2 also uses cohesionOf,
	 * while 0.0 is kept as it is.
	 */
	public double cohesionOr(Holder<Biome> biome) {
		return cohesion >= 0.0F ? cohesion : cohesionOf(biome);
	}

	/**
	 * The checks run in a fixed order and the first matching group wins, so a biome tagged both
	 * is_river and is_forest gets 0.3, and a sandy beach never reaches the cohesive check.
	 */
	public static double cohesionOf(Holder<Biome> biome) {
		double neutral = 0.6; // Default for biomes matching none of the tag groups
		if (anyTag(biome, LOOSE_TAGS)) return 0.0;
		if (anyTag(biome, GRAVEL_TAGS)) return 0.3;
		if (anyTag(biome, RIVER_TAGS)) return 0.3;
		if (anyTag(biome, COHESIVE_TAGS)) return 1.0;
		if (anyTag(biome, DRY_TAGS)) return 0.15;
		if (anyTag(biome, MOUNTAIN_TAGS)) return 0.8;
		return neutral;
	}

	// ── Resolution ───────────────────────────────────────────────────────────

	private static boolean anyTag(Holder<Biome> biome, List<TagKey<Biome>> keys) {
		// Returns true as soon as one tag matches; an empty list gives false.
		for (TagKey<Biome> tag : keys) if (biome.is(tag)) return true;
		return false;
	}

	private static TagKey<Biome> tag(String namespacedId) {
		// Splits at the first colon into namespace and path; every id passed in this class
		// contains one.
		int colon = namespacedId.indexOf(':');
		return TagKey.create(Registries.BIOME,
				Identifier.fromNamespaceAndPath(namespacedId.substring(0, colon), namespacedId.substring(colon + 1)));
	}

	public boolean zoneEnabled(int zone) {
		return zone == BED ? bedEnabled : zone == WATERLINE ? waterlineEnabled : bankEnabled;
	}

	public BlockState zoneBlock(int zone, double alpha) {
		return zoneBlock(zone, alpha, false);
	}

	/**
	 * @param pointBar use the point_bar palette instead of bed, if it is not empty
	 */
	public BlockState zoneBlock(int zone, double alpha, boolean pointBar) {
		// The point-bar palette replaces bed only for the BED zone and only when it has entries;
		// otherwise bed is used even when pointBar is true.
		List<BlockState> column = zone == BED ? (pointBar && !this.pointBar.isEmpty() ? this.pointBar : bed)
				: zone == WATERLINE ? waterline : bank;
		// An empty palette yields null, so the caller gets no block instead of an index exception.
		if (column.isEmpty()) return null;
		// Alpha picks a slot in proportion and is clamped to the last slot: with three entries,
		// alpha 0.5 gives (int) 1.5 = index 1, and alpha 1.0 gives 3, which is clamped to 2.
		return column.get(Math.min(column.size() - 1, (int) (alpha * column.size())));
	}

	/**
	 * Compares only the biome's identifier against the listed ids; a null key never matches.
	 */
	public boolean matchesExact(ResourceKey<Biome> biome) {
		return biome != null && biomes.contains(biome.identifier());
	}

	public boolean matchesTags(Holder<Biome> biome) {
		// Every listed tag must hold for a match, and an empty tag list never matches, unlike
		// exclusion, where a single tag is enough.
		if (tags.isEmpty()) return false;
		for (TagKey<Biome> tag : tags) {
			if (!biome.is(tag)) return false;
		}
		return true;
	}

	public boolean excluded(Holder<Biome> biome) {
		// A holder with no resource key skips the id check but can still be excluded by its tags.
		ResourceKey<Biome> key = biome.unwrapKey().orElse(null);
		if (key != null && excludeBiomes.contains(key.identifier())) return true;
		for (TagKey<Biome> tag : excludeTags) if (biome.is(tag)) return true;
		return false;
	}
}

/*
 * Describes one riverbank style: which biomes it matches or excludes, and which blocks fill the
 * bed, waterline and bank zones. It is decoded from a flat JSON object by CODEC, which embeds
 * SKIN_CODEC for the common keys and adds cohesion and point_bar on top. Callers select a style
 * with matchesExact, matchesTags and excluded, test a zone with zoneEnabled, then draw blocks with
 * zoneBlock using a 0..1 fraction. cohesionOr returns the configured cohesion, or a default
 * derived from the biome's tags when none is set.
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
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public record BankStyle(
        List<ResourceLocation> biomes,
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
        List<ResourceLocation> excludeBiomes,
        List<TagKey<Biome>> excludeTags,
        float cohesion,
        List<BlockState> pointBar) {

    public static final ResourceKey<Registry<BankStyle>> REGISTRY_KEY =
            ResourceKey.m_135788_(new ResourceLocation("pritavan", "bank_style"));

    /**
     * Zone indices for zoneEnabled and zoneBlock. Any value other than BED or WATERLINE is treated
     * as BANK, so 7 reads bankEnabled and the bank list.
     */
    public static final int BED = 0;
    public static final int WATERLINE = 1;
    public static final int BANK = 2;

    /**
     * Block lists may use this id in place of a real block id; BLOCK decodes it to CHAMELEON and
     * encodes any chameleon state back to it rather than to the block's registry id.
     */
    public static final ResourceLocation CHAMELEON_ID = new ResourceLocation("pritavan", "chameleon");
    public static final BlockState CHAMELEON = Blocks.f_50454_.m_49966_();

    /**
     * Returns false for null. Otherwise the check runs on the block, so any state of that block
     * counts as chameleon, not only its default state.
     */
    public static boolean isChameleon(BlockState state) {
        return state != null && state.m_60713_(Blocks.f_50454_);
    }

    /**
     * A negative cohesion means "unset". Any value from -1 up to just below 0 defers to
     * cohesionOf, while 0 itself is used as is. With cohesion 0.0 the result is 0.0 even for a
     * biome that cohesionOf would score 1.0.
     */
    public double cohesionOr(Holder<Biome> biome) {
        return cohesion >= 0F ? (double) cohesion : cohesionOf(biome);
    }

    /** A single block id; the chameleon id maps to the chameleon state. */
    private static final Codec<BlockState> BLOCK = ResourceLocation.f_135803_.comapFlatMap(id -> {
        // The chameleon id is checked before the registry lookup, so it never produces an
        // unknown-block error.
        if (CHAMELEON_ID.equals(id)) return DataResult.success(CHAMELEON);
        Block block = BuiltInRegistries.f_256975_.m_6612_(id).orElse(null);
        // An id missing from the block registry yields an error result naming the id, and the
        // surrounding decode fails with it.
        return block == null ? DataResult.error(() -> "Unknown block: " + id) : DataResult.success(block.m_49966_());
    }, state -> isChameleon(state) ? CHAMELEON_ID : BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()));

    /** A single block id, or a list of them, under one key. */
    private static final Codec<List<BlockState>> BLOCK_LIST = Codec.either(BLOCK, BLOCK.listOf()).xmap(
            either -> either.map(List::of, list -> list),
            list -> list.size() == 1 ? Either.left(list.get(0)) : Either.right(list));

    /** The skin keys, all flat on one object; cohesion stays unset (-1) and point_bar empty. */
    private static final MapCodec<BankStyle> SKIN_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            ResourceLocation.f_135803_.listOf().optionalFieldOf("biomes", List.of()).forGetter(BankStyle::biomes),
            TagKey.m_203877_(Registries.f_256952_).listOf().optionalFieldOf("tags", List.of()).forGetter(BankStyle::tags),
            Codec.BOOL.optionalFieldOf("enabled", true).forGetter(BankStyle::enabled),
            BLOCK_LIST.optionalFieldOf("bed", List.of(Blocks.f_49994_.m_49966_())).forGetter(BankStyle::bed),
            BLOCK_LIST.optionalFieldOf("waterline", List.of(Blocks.f_50546_.m_49966_())).forGetter(BankStyle::waterline),
            BLOCK_LIST.optionalFieldOf("bank", List.of(CHAMELEON)).forGetter(BankStyle::bank),
            Codec.BOOL.optionalFieldOf("bed_enabled", true).forGetter(BankStyle::bedEnabled),
            Codec.BOOL.optionalFieldOf("waterline_enabled", true).forGetter(BankStyle::waterlineEnabled),
            Codec.BOOL.optionalFieldOf("bank_enabled", true).forGetter(BankStyle::bankEnabled),
            Codec.INT.optionalFieldOf("waterline_below", 1).forGetter(BankStyle::waterlineBelow),
            Codec.INT.optionalFieldOf("waterline_above", 1).forGetter(BankStyle::waterlineAbove),
            Codec.floatRange(0F, 1F).optionalFieldOf("underwater_noise", 0.18F).forGetter(BankStyle::underwaterNoise),
            Codec.floatRange(0F, 1F).optionalFieldOf("above_water_noise", 0.18F).forGetter(BankStyle::aboveWaterNoise),
            ResourceLocation.f_135803_.listOf().optionalFieldOf("exclude_biomes", List.of()).forGetter(BankStyle::excludeBiomes),
            TagKey.m_203877_(Registries.f_256952_).listOf().optionalFieldOf("exclude_tags", List.of()).forGetter(BankStyle::excludeTags))
            .apply(i, (biomes, tags, enabled, bed, waterline, bank, bedEnabled, waterlineEnabled, bankEnabled,
                    waterlineBelow, waterlineAbove, underwaterNoise, aboveWaterNoise, excludeBiomes, excludeTags) ->
                    new BankStyle(biomes, tags, enabled, bed, waterline, bank, bedEnabled, waterlineEnabled,
                            bankEnabled, waterlineBelow, waterlineAbove, underwaterNoise, aboveWaterNoise,
                            excludeBiomes, excludeTags, -1.0F, List.of())));

    /** The full codec: the skin keys plus {@code cohesion} and {@code point_bar}. */
    public static final Codec<BankStyle> CODEC = RecordCodecBuilder.create(i -> i.group(
            SKIN_CODEC.forGetter(s -> s),
            Codec.floatRange(-1F, 1F).optionalFieldOf("cohesion", -1F).forGetter(BankStyle::cohesion),
            BLOCK_LIST.optionalFieldOf("point_bar", List.of()).forGetter(BankStyle::pointBar))
            .apply(i, (s, c, p) -> new BankStyle(s.biomes(), s.tags(), s.enabled(), s.bed(), s.waterline(), s.bank(),
                    s.bedEnabled(), s.waterlineEnabled(), s.bankEnabled(), s.waterlineBelow(), s.waterlineAbove(),
                    s.underwaterNoise(), s.aboveWaterNoise(), s.excludeBiomes(), s.excludeTags(), c, p)));

    /**
     * The order of the tag groups matters only in cohesionOf, where each group is tested in a
     * fixed sequence.
     */
    private static final List<TagKey<Biome>> LOOSE_TAGS = List.of(
            tag("minecraft:is_beach"),
            tag("minecraft:is_badlands"), tag("minecraft:is_savanna"),
            tag("c:is_sandy"), tag("c:is_desert"), tag("c:is_beach"), tag("c:is_badlands"), tag("c:is_savanna"),
            tag("forge:is_sandy"), tag("forge:is_desert"), tag("forge:is_beach"), tag("forge:is_savanna"));

    private static final List<TagKey<Biome>> GRAVEL_TAGS = List.of(
            tag("c:is_stony_shores"), tag("forge:is_stony_shores"));

    private static final List<TagKey<Biome>> COHESIVE_TAGS = List.of(
            tag("minecraft:is_forest"), tag("minecraft:is_taiga"), tag("minecraft:is_jungle"),
            tag("c:is_swamp"), tag("c:is_jungle"), tag("c:is_wet"), tag("c:is_mangrove"), tag("c:is_lush"),
            tag("forge:is_swamp"), tag("forge:is_wet"));

    private static final List<TagKey<Biome>> RIVER_TAGS = List.of(
            tag("minecraft:is_river"),
            tag("c:is_river"), tag("forge:is_river"));

    private static final List<TagKey<Biome>> DRY_TAGS = List.of(tag("c:is_dry"), tag("forge:is_dry"));
    private static final List<TagKey<Biome>> MOUNTAIN_TAGS = List.of(
            tag("minecraft:is_mountain"), tag("minecraft:is_hill"),
            tag("c:is_mountain"), tag("forge:is_mountain"));

    /** Default cohesion from the biome's tags, first matching group wins: loose sandy biomes 0,
     *  forests and wetlands 1, anything unmatched 0.6. */
    public static double cohesionOf(Holder<Biome> biome) {
        // Gravel and river groups are tested before the cohesive group. A biome tagged both
        // minecraft:is_river and minecraft:is_forest therefore gets 0.30, not 1.0. A sandy river
        // gets 0.0, because the loose group is tested first.
        double c = 0.6D;
        if (anyTag(biome, LOOSE_TAGS)) return 0.0D;
        if (anyTag(biome, GRAVEL_TAGS)) return 0.30D;
        if (anyTag(biome, RIVER_TAGS)) return 0.30D;
        if (anyTag(biome, COHESIVE_TAGS)) return 1.0D;
        if (anyTag(biome, DRY_TAGS)) return 0.15D;
        if (anyTag(biome, MOUNTAIN_TAGS)) return 0.80D;
        return c;
    }

    private static boolean anyTag(Holder<Biome> biome, List<TagKey<Biome>> tags) {
        // Any single tag in the group is enough to match.
        for (TagKey<Biome> tag : tags) {
            if (biome.m_203656_(tag)) return true;
        }
        return false;
    }

    private static TagKey<Biome> tag(String id) {
        // Splits at the first colon into namespace and path, so "c:is_dry" becomes namespace "c"
        // and path "is_dry". Every id passed here must contain a colon; with none, indexOf returns
        // -1 and substring throws.
        int colon = id.indexOf(':');
        return TagKey.m_203882_(Registries.f_256952_,
                new ResourceLocation(id.substring(0, colon), id.substring(colon + 1)));
    }

    public boolean zoneEnabled(int zone) {
        // A nested ternary: 0 reads bedEnabled, 1 reads waterlineEnabled, and every other value
        // reads bankEnabled.
        return zone == BED ? bedEnabled : zone == WATERLINE ? waterlineEnabled : bankEnabled;
    }

    /** Picks the zone's block at a fraction of its list; null if the list is empty. */
    public BlockState zoneBlock(int zone, double fraction) {
        // Delegates with belowWaterline false, so point_bar is never used from this overload.
        return zoneBlock(zone, fraction, false);
    }

    /**
     * Like {@link #zoneBlock(int, double)}, but when {@code belowWaterline} is true a
     * non-empty {@code point_bar} list replaces the bed list. Only the bed zone is
     * affected; an empty {@code point_bar} falls back to the ordinary bed list.
     */
    public BlockState zoneBlock(int zone, double fraction, boolean belowWaterline) {
        // Bed lookups switch to point_bar only when both conditions hold. The waterline and bank
        // zones ignore belowWaterline.
        List<BlockState> stacks = zone == BED ? ((belowWaterline && !pointBar.isEmpty()) ? pointBar : bed)
                : zone == WATERLINE ? waterline : bank;
        if (stacks.isEmpty()) return null;
        // Index is floor(fraction * size), capped at the last entry so that a fraction of exactly
        // 1 stays in range. For 3 blocks, 0.5 gives index 1 and 1.0 gives 3, capped to 2. The
        // fraction is expected to lie in 0..1.
        return stacks.get(Math.min(stacks.size() - 1, (int) (fraction * stacks.size())));
    }

    /** True if the biome's id is listed in {@code biomes}. */
    public boolean matchesExact(ResourceKey<Biome> biome) {
        // Only an exact id match counts here; tags are checked separately by matchesTags.
        return biome != null && biomes.contains(biome.m_135782_());
    }

    /** True only if {@code tags} is non-empty and the biome has every one of them. */
    public boolean matchesTags(Holder<Biome> biome) {
        // An empty tag list never matches, so a style with no tags can be selected only by biome
        // id.
        if (tags.isEmpty()) return false;
        for (TagKey<Biome> tag : tags) {
            if (!biome.m_203656_(tag)) return false;
        }
        return true;
    }

    /** True if the biome's id is in {@code exclude_biomes} or it has any of {@code exclude_tags}. */
    public boolean excluded(Holder<Biome> biome) {
        // A holder without a key skips the id check and is judged by exclude_tags alone.
        ResourceKey<Biome> key = biome.m_203543_().orElse(null);
        if (key != null && excludeBiomes.contains(key.m_135782_())) return true;
        // Exclusion is an OR over the tags, unlike matchesTags, which requires every tag.
        for (TagKey<Biome> tag : excludeTags) {
            if (biome.m_203656_(tag)) return true;
        }
        return false;
    }
}

package dev.pritavan.worldgen.bank;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Block;
import net.minecraft.core.Registry;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;

public record BankStyle(
        List<Identifier> biomes,
        List<TagKey<Biome>> tags,
        List<Identifier> excludeBiomes,
        List<TagKey<Biome>> excludeTags,
        boolean star,
        boolean enabled,
        float cohesion,
        List<BankRing> rings
) {
    public static final ResourceKey<Registry<BankStyle>> REGISTRY_KEY = ResourceKey.createRegistryKey(
            Identifier.fromNamespaceAndPath("pritavan", "bank_style"));

    // —— well-known blocks ——

    public static final Identifier CHAMELEON_ID = Identifier.fromNamespaceAndPath("pritavan", "chameleon");

    public static final BlockState CHAMELEON = Blocks.STRUCTURE_VOID.defaultBlockState();

    // true once any assembled style has a ring that uses bends
    private static volatile boolean anyStyleUsesBend;

    /**
     * null is never the chameleon
     */
    public static boolean isChameleon(BlockState state) {
        return state != null && state.is(Blocks.STRUCTURE_VOID);
    }

    public static boolean anyStyleUsesBend() {
        return anyStyleUsesBend;
    }

    // —— codec ——
    //
    // block ids are validated against the registry at parse time so typos fail
    // when the style loads

    static final Codec<BlockState> BLOCK = Identifier.CODEC.comapFlatMap(
            id -> {
                // checked before the registry so the chameleon id decodes to CHAMELEON
                if (CHAMELEON_ID.equals(id)) {
                    return DataResult.success(CHAMELEON);
                }
                Block block = BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
                return block == null
                        ? DataResult.<BlockState>error(() -> "Unknown block: " + id)
                        : DataResult.success(block.defaultBlockState());
            },
            state -> isChameleon(state)
                    ? CHAMELEON_ID
                    : BuiltInRegistries.BLOCK.getKey(state.getBlock()));

    // a single block id is read as a one-block palette, a list stays a list;
    // one-entry lists are written back as a single id
    static final Codec<List<BlockState>> BLOCK_LIST = Codec.either(BLOCK, BLOCK.listOf())
            .xmap(
                    either -> either.map(block -> (List<BlockState>) List.of(block), list -> list),
                    list -> list.size() == 1 ? Either.left(list.get(0)) : Either.right(list));

    // the structured format: the core rings (bed, waterline, bank, top bank)
    // each have their own optional field, and extra rings go in the ordered
    // `rings` list. the legacy flat fields are parsed alongside and folded in
    // by assemble
    private record Main(
            List<Identifier> biomes,
            List<TagKey<Biome>> tags,
            List<Identifier> excludeBiomes,
            List<TagKey<Biome>> excludeTags,
            boolean star,
            boolean enabled,
            float cohesion,
            Optional<BankRing.Spec> bed,
            Optional<BankRing.Spec> waterline,
            Optional<BankRing.Spec> bank,
            Optional<BankRing.Spec> topBank,
            List<BankRing.Spec> rings
    ) {}

    private record Legacy(
            Optional<Boolean> bedEnabled,
            Optional<Boolean> waterlineEnabled,
            Optional<Boolean> bankEnabled,
            Optional<Integer> waterlineBelow,
            Optional<Integer> waterlineAbove,
            Optional<Float> underwaterNoise,
            Optional<Float> aboveWaterNoise,
            List<BlockState> pointBar
    ) {
        static final Legacy NONE = new Legacy(
                Optional.empty(), Optional.empty(), Optional.empty(),
                Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
                List.of());
    }

    private static final MapCodec<Main> MAIN_CODEC = RecordCodecBuilder.<Main>mapCodec(instance -> instance.group(
            Identifier.CODEC.listOf().optionalFieldOf("biomes", List.of()).forGetter(Main::biomes),
            TagKey.codec(Registries.BIOME).listOf().optionalFieldOf("tags", List.of()).forGetter(Main::tags),
            Identifier.CODEC.listOf().optionalFieldOf("exclude_biomes", List.of()).forGetter(Main::excludeBiomes),
            TagKey.codec(Registries.BIOME).listOf().optionalFieldOf("exclude_tags", List.of()).forGetter(Main::excludeTags),
            Codec.BOOL.optionalFieldOf("star", false).forGetter(Main::star),
            Codec.BOOL.optionalFieldOf("enabled", true).forGetter(Main::enabled),
            Codec.floatRange(-1f, 1f).optionalFieldOf("cohesion", -1f).forGetter(Main::cohesion),
            BankRing.SPEC_CODEC.optionalFieldOf("bed").forGetter(Main::bed),
            BankRing.SPEC_CODEC.optionalFieldOf("waterline").forGetter(Main::waterline),
            BankRing.SPEC_CODEC.optionalFieldOf("bank").forGetter(Main::bank),
            BankRing.SPEC_CODEC.optionalFieldOf("top_bank").forGetter(Main::topBank),
            BankRing.SPEC_CODEC.listOf().optionalFieldOf("rings", List.of()).forGetter(Main::rings)
    ).apply(instance, Main::new));

    private static final MapCodec<Legacy> LEGACY_CODEC = RecordCodecBuilder.<Legacy>mapCodec(instance -> instance.group(
            Codec.BOOL.optionalFieldOf("bed_enabled").forGetter(Legacy::bedEnabled),
            Codec.BOOL.optionalFieldOf("waterline_enabled").forGetter(Legacy::waterlineEnabled),
            Codec.BOOL.optionalFieldOf("bank_enabled").forGetter(Legacy::bankEnabled),
            Codec.INT.optionalFieldOf("waterline_below").forGetter(Legacy::waterlineBelow),
            Codec.INT.optionalFieldOf("waterline_above").forGetter(Legacy::waterlineAbove),
            Codec.floatRange(0f, 1f).optionalFieldOf("underwater_noise").forGetter(Legacy::underwaterNoise),
            Codec.floatRange(0f, 1f).optionalFieldOf("above_water_noise").forGetter(Legacy::aboveWaterNoise),
            BLOCK_LIST.optionalFieldOf("point_bar", List.of()).forGetter(Legacy::pointBar)
    ).apply(instance, Legacy::new));

    /**
     * both map codecs read from the same object, so legacy and structured keys can sit side by
     * side in one style. Legacy.NONE holds only empty values
     */
    public static final Codec<BankStyle> CODEC = RecordCodecBuilder.<BankStyle>create(instance -> instance.group(
            MAIN_CODEC.forGetter(BankStyle::toMain),
            LEGACY_CODEC.forGetter(style -> Legacy.NONE)
    ).apply(instance, BankStyle::assemble));

    // default palettes for core rings a style omits
    private static final List<BlockState> DEFAULT_BED = List.of(Blocks.GRAVEL.defaultBlockState());
    private static final List<BlockState> DEFAULT_WATERLINE = List.of(Blocks.COARSE_DIRT.defaultBlockState());
    // the bank defaults to chameleon
    private static final List<BlockState> DEFAULT_BANK = List.of(CHAMELEON);
    private static final List<BlockState> AIR = List.of(Blocks.AIR.defaultBlockState());

    // assemble the canonical ring list: the core rings resolve from their own
    // fields (or fall back to the legacy fields when bare), then the ordered
    // `rings` accents follow. a legacy on/off switch set to off replaces that
    // ring's palette with air
    private static BankStyle assemble(Main main, Legacy legacy) {
        // the ring order built here is an invariant: bed(), waterline(), bank() and lateralRings()
        // read fixed indices 0, 1, 2 and 2.., so the three core rings must always be added first
        // and in this order
        List<BankRing> rings = new ArrayList<>();
        BankRing.Spec bedSpec = main.bed().orElseGet(() -> BankRing.Spec.bare(DEFAULT_BED));
        // legacy switches only apply to a bare (omitted) spec; an authored bed ignores bed_enabled
        boolean bedOff = bedSpec.bare()
                && legacy.bedEnabled().map(b -> !b).orElse(false);
        // bare specs take the legacy noise or 0.18, authored specs their own edge noise or 0.3
        double bedNoise = bedSpec.bare()
                ? legacy.underwaterNoise().map(f -> (double) f).orElse(0.18)
                : bedSpec.edgeNoise().orElse(0.3);
        List<BankRing.RingOverride> bedOverrides = bedSpec.overrides();
        // this replaces the spec's overrides rather than adding to them
        if (bedSpec.bare() && !legacy.pointBar().isEmpty()) {
            // legacy point bars become a condition-scoped override on the bed
            bedOverrides = List.of(new BankRing.RingOverride(
                    List.of(BankRing.Condition.legacyPointBar()), 0.0, legacy.pointBar(),
                    null, 0.0));
        }
        rings.add(ring(BankRing.Kind.BED,
                bedOff ? AIR : bedSpec.blocks(),
                BankRing.Size.NONE, BankRing.Size.NONE, BankRing.Size.NONE, bedSpec,
                bedNoise, bedOverrides));
        BankRing.Spec waterSpec = main.waterline().orElseGet(() -> BankRing.Spec.bare(DEFAULT_WATERLINE));
        boolean waterlineOff = waterSpec.bare()
                && legacy.waterlineEnabled().map(b -> !b).orElse(false);
        BankRing.Size above, below;
        double waterlineNoise;
        if (waterSpec.bare()) {
            // legacy shim: fixed block counts, one block each way by default
            below = BankRing.Size.blocks(legacy.waterlineBelow().orElse(1));
            above = BankRing.Size.blocks(legacy.waterlineAbove().orElse(1));
            // the bare waterline's noise comes from above_water_noise, the bed's from
            // underwater_noise
            waterlineNoise = legacy.aboveWaterNoise().map(f -> (double) f).orElse(0.18);
        } else {
            below = BankRing.Size.percent(waterSpec.below().orElse(10.0));
            above = BankRing.Size.percent(waterSpec.above().orElse(0.0));
            waterlineNoise = waterSpec.edgeNoise().orElse(0.3);
        }
        rings.add(ring(BankRing.Kind.WATERLINE,
                waterlineOff ? AIR : waterSpec.blocks(),
                above, below, BankRing.Size.NONE, waterSpec,
                waterlineNoise, waterSpec.overrides()));
        BankRing.Spec bankSpec = main.bank().orElseGet(() -> BankRing.Spec.bare(DEFAULT_BANK));
        boolean bankOff = bankSpec.bare()
                && legacy.bankEnabled().map(b -> !b).orElse(false);
        // reach only counts for authored specs; a bare bank, top bank or accent gets Size.NONE
        BankRing.Size reach = !bankSpec.bare() && bankSpec.reach().isPresent()
                ? BankRing.Size.percent(bankSpec.reach().get()) : BankRing.Size.NONE;
        double bankNoise = bankSpec.bare() ? 0.18 : bankSpec.edgeNoise().orElse(0.3);
        rings.add(ring(BankRing.Kind.BANK,
                bankOff ? AIR : bankSpec.blocks(),
                BankRing.Size.NONE, BankRing.Size.NONE, reach, bankSpec,
                bankNoise, bankSpec.overrides()));
        // top bank: optional, only added when the style declares it
        main.topBank().ifPresent(spec -> {
            BankRing.Size topReach = !spec.bare() && spec.reach().isPresent()
                    ? BankRing.Size.percent(spec.reach().get()) : BankRing.Size.NONE;
            double topNoise = spec.bare() ? 0.18 : spec.edgeNoise().orElse(0.3);
            rings.add(ring(BankRing.Kind.TOP_BANK, spec.blocks(),
                    BankRing.Size.NONE, BankRing.Size.NONE, topReach, spec, topNoise,
                    spec.overrides()));
        });
        // accent rings: authored only, in order
        for (BankRing.Spec accent : main.rings()) {
            BankRing.Size accentReach = !accent.bare() && accent.reach().isPresent()
                    ? BankRing.Size.percent(accent.reach().get()) : BankRing.Size.NONE;
            double accentNoise = accent.bare() ? 0.18 : accent.edgeNoise().orElse(0.3);
            rings.add(ring(BankRing.Kind.OUTER, accent.blocks(),
                    BankRing.Size.NONE, BankRing.Size.NONE, accentReach, accent, accentNoise,
                    accent.overrides()));
        }
        // the ring list is copied so the record's list cannot change after assembly
        BankStyle style = new BankStyle(main.biomes(), main.tags(), main.excludeBiomes(),
                main.excludeTags(), main.star(), main.enabled(), main.cohesion(), List.copyOf(rings));
        for (BankRing ring : rings) {
            // this only ever sets the flag to true, and only assemble writes it, so once any
            // decoded style uses bends it stays set for the rest of the run
            if (ring.usesBend()) {
                anyStyleUsesBend = true;
            }
        }
        return style;
    }

    private static BankRing ring(BankRing.Kind kind, List<BlockState> blocks,
            BankRing.Size above, BankRing.Size below, BankRing.Size reach,
            BankRing.Spec spec, double edgeNoise, List<BankRing.RingOverride> overrides) {
        // bare specs always speckle; authored specs default to blobs. both default to a 30% scale
        BankRing.Pattern pattern = spec.bare()
                ? BankRing.Pattern.SPECKLE
                : spec.pattern().orElse(BankRing.Pattern.BLOBS);
        double scale = spec.scalePercent().orElse(30.0);
        return new BankRing(kind, blocks, above, below, reach, pattern, scale, edgeNoise,
                overrides, spec.features(), spec.bare());
    }

    // styles always serialize in the structured format with explicit core
    // specs; the legacy fields are never written back
    private Main toMain() {
        // top bank and accents are found by kind; accents keep their list order. bed, waterline
        // and bank are always written explicitly, even when the style omitted them
        Optional<BankRing.Spec> topBank = Optional.empty();
        List<BankRing.Spec> accents = new ArrayList<>();
        for (BankRing ring : rings) {
            if (ring.kind() == BankRing.Kind.TOP_BANK) topBank = Optional.of(ring.toSpec());
            else if (ring.kind() == BankRing.Kind.OUTER) accents.add(ring.toSpec());
        }
        return new Main(
                biomes, tags, excludeBiomes, excludeTags, star, enabled, cohesion,
                Optional.of(bed().toSpec()), Optional.of(waterline().toSpec()),
                Optional.of(bank().toSpec()), topBank, accents);
    }

    // —— ring access ——

    public BankRing bed() {
        return rings.get(0);
    }

    public BankRing waterline() {
        return rings.get(1);
    }

    public BankRing bank() {
        return rings.get(2);
    }

    // rings placed by lateral position: the bank and everything after it
    public List<BankRing> lateralRings() {
        // this is a view of the immutable ring list starting at the bank, so it always holds at
        // least one ring
        return rings.subList(2, rings.size());
    }

    // the bed palette, or empty when the bed ring is unpainted
    public List<BlockState> bedBlocks() {
        return bed().unpainted() ? List.of() : bed().blocks();
    }

    // —— zone view for the carver's bank skin: 0 bed (under water), 1 waterline, 2 bank ——

    // the stream width a width-relative waterline is measured against where no width is at hand
    private static final double SKIN_WIDTH = 8.0;

    public float underwaterNoise() {
        return (float) bed().edgeNoise();
    }

    public float aboveWaterNoise() {
        return (float) waterline().edgeNoise();
    }

    public int waterlineBelow() {
        return waterline().below().blocksFor(SKIN_WIDTH);
    }

    public int waterlineAbove() {
        return waterline().above().blocksFor(SKIN_WIDTH);
    }

    public boolean zoneEnabled(int zone) {
        return !rings.get(Math.min(zone, 2)).unpainted();
    }

    // alpha in [0, 1) picks a palette slot; null for an empty palette
    public BlockState zoneBlock(int zone, double alpha) {
        List<BlockState> palette = rings.get(Math.min(zone, 2)).blocks();
        return palette.isEmpty() ? null : palette.get(Math.min(palette.size() - 1, (int) (alpha * palette.size())));
    }

    // which ring a blob cell takes, decided by where it sits: bed-only cells
    // are always bed; otherwise the above/below waterline edges dither across
    // their edge bands, and everything else picks a lateral ring by reach
    public int ringIndexAt(int y, double reach, double scale, double length,
            boolean bedOnly, double roll, double lateralRoll) {
        // ring indices follow the order assemble builds: 0 bed, 1 waterline, 2 bank, then top
        // bank, then accents. the edges are offsets from the waterline sizes; with one block each
        // way eMin = -1 and eMax = 1
        if (bedOnly) return 0;
        BankRing bed = bed();
        BankRing waterline = waterline();
        int eMin = -waterline.below().blocksFor(scale);
        int eMax = waterline.above().blocksFor(scale);
        double bedBand = bed.edgeBand(scale);
        double waterlineBand = waterline.edgeBand(scale);
        // the upper waterline edge is checked first and wins ties with the
        // lower edge; inside its band, cells that lose the roll fall through
        // to the lateral rings
        double dAbove = y - eMax;
        double dBelow = y - eMin;
        if (waterlineBand > 0 && Math.abs(dAbove) <= Math.abs(dBelow)
                && Math.abs(dAbove) < waterlineBand) {
            // the threshold is 0.5 right at the upper edge and climbs to 1 at +band, e.g. band 2
            // and dAbove 1 needs roll >= 0.75 to stay waterline. the band > 0 guard keeps the
            // division defined
            if (roll >= (0.5 + 0.5 * dAbove / waterlineBand)) return 1;
        } else {
            if (bedBand > 0 && Math.abs(dBelow) < bedBand) {
                // the threshold runs from 1 at dBelow = -band to 0 at dBelow = +band, so the
                // bed/waterline split shifts across the band instead of being a hard line
                return roll < (0.5 - 0.5 * dBelow / bedBand) ? 0 : 1;
            }
            // outside both bands the edges are hard: below eMin is bed, eMin..eMax is waterline
            if (y <= eMax) return y < eMin ? 0 : 1;
        }
        // lateral bands: unless there is exactly one lateral ring, their reach
        // fields split the bank width by blocks, and the boundary between two
        // adjacent rings dithers across the ring's edge band. a single lateral
        // ring is a solid bank
        List<BankRing> lateral = lateralRings();
        // a NaN reach has no lateral position, so it falls back to the bank ring
        if (lateral.size() == 1 || Double.isNaN(reach)) return 2;
        double start = 0.0;
        double center = Math.max(0.0, reach);
        for (int i = 0; i < lateral.size(); i++) {
            BankRing ring = lateral.get(i);
            double width;
            if (ring.reach().isSet()) {
                width = ring.reach().blocksFor(scale);
            } else if (i == 0) {
                // unset first ring: half the scale, at least one block
                width = Math.max(1L, Math.round(0.5 * scale));
            } else {
                // an unset ring after the first takes whatever width is left up to length
                width = Math.max(0.0, length - start);
            }
            double end = Math.min(length, start + width);
            // the last ring, or any ring that already reaches length, takes every remaining cell,
            // so later rings are never picked
            boolean last = i == lateral.size() - 1 || end >= length;
            if (last) return 2 + i;
            double band = ring.edgeBand(scale);
            // signed distance of the cell from this ring's outer boundary; negative means inside
            // the ring
            double ringCenter = center - end;
            if (band > 0 && Math.abs(ringCenter) < band) {
                if (lateralRoll >= (0.5 + 0.5 * ringCenter / band)) return 2 + i;
            } else if (center < end) {
                return 2 + i;
            }
            start = end;
        }
        return 2 + lateral.size() - 1;
    }

    // the pinned cohesion when >= 0, else the biome-tag default
    public double cohesionOr(Holder<Biome> biome) {
        // 0 counts as pinned; only negative values fall back to the biome tags
        return cohesion >= 0f ? cohesion : cohesionOf(biome);
    }

    // biome-tag -> cohesion defaults: granular/loose terrain lowest,
    // cohesive terrain highest
    public static double cohesionOf(Holder<Biome> biome) {
        double cohesion = 0.6;
        // the first matching group wins, in this order: a biome tagged both is_forest and is_river
        // gets 0.3, one tagged is_forest and is_mountain gets 1.0. a biome with none of these tags
        // gets 0.6
        if (anyTag(biome, LOOSE_TAGS)) return 0.0;
        if (anyTag(biome, GRAVEL_TAGS)) return 0.3;
        if (anyTag(biome, RIVER_TAGS)) return 0.3;
        if (anyTag(biome, COHESIVE_TAGS)) return 1.0;
        if (anyTag(biome, DRY_TAGS)) return 0.15;
        if (anyTag(biome, MOUNTAIN_TAGS)) return 0.8;
        return cohesion;
    }

    private static boolean anyTag(Holder<Biome> biome, List<TagKey<Biome>> tags) {
        for (TagKey<Biome> tag : tags) {
            if (biome.is(tag)) return true;
        }
        return false;
    }

    private static final List<TagKey<Biome>> LOOSE_TAGS = List.of(
            tag("minecraft:is_beach"),
            tag("minecraft:is_badlands"),
            tag("minecraft:is_savanna"),
            // common and forge tag namespaces
            tag("c:is_sandy"),
            tag("c:is_desert"),
            tag("c:is_beach"),
            tag("c:is_badlands"),
            tag("c:is_savanna"),
            tag("forge:is_sandy"),
            tag("forge:is_desert"),
            tag("forge:is_beach"),
            tag("forge:is_savanna")
    );

    private static final List<TagKey<Biome>> GRAVEL_TAGS = List.of(
            tag("c:is_stony_shores"),
            tag("forge:is_stony_shores")
    );

    private static final List<TagKey<Biome>> COHESIVE_TAGS = List.of(
            tag("minecraft:is_forest"),
            tag("minecraft:is_taiga"),
            tag("minecraft:is_jungle"),
            tag("c:is_swamp"),
            tag("c:is_jungle"),
            tag("c:is_wet"),
            tag("c:is_mangrove"),
            tag("c:is_lush"),
            tag("forge:is_swamp"),
            tag("forge:is_wet")
    );

    private static final List<TagKey<Biome>> DRY_TAGS = List.of(
            tag("c:is_dry"),
            tag("forge:is_dry")
    );

    private static final List<TagKey<Biome>> RIVER_TAGS = List.of(
            tag("minecraft:is_river"),
            tag("c:is_river"),
            tag("forge:is_river")
    );

    private static final List<TagKey<Biome>> MOUNTAIN_TAGS = List.of(
            tag("minecraft:is_mountain"),
            tag("minecraft:is_hill"),
            tag("c:is_mountain"),
            tag("forge:is_mountain")
    );

    private static TagKey<Biome> tag(String id) {
        // the id must contain a colon; without one indexOf is -1 and substring throws
        int colon = id.indexOf(':');
        return TagKey.create(Registries.BIOME,
                Identifier.fromNamespaceAndPath(id.substring(0, colon), id.substring(colon + 1)));
    }

    // —— matching ——

    public boolean matchesExact(ResourceKey<Biome> key) {
        // a null key never matches
        return key != null && biomes.contains(key.identifier());
    }

    // a style's tags are all-of: every one must be present on the biome.
    // no tags = no tag match, exact ids only
    public boolean matchesTags(Holder<Biome> biome) {
        // an empty tag list never matches, not even vacuously
        if (tags.isEmpty()) return false;
        for (TagKey<Biome> tag : tags) {
            if (!biome.is(tag)) return false;
        }
        return true;
    }

    // exclusions: excluded ids first, then excluded tags any-of
    public boolean excluded(Holder<Biome> biome) {
        // a biome holder with no key skips the id check and is tested against the excluded tags
        // only
        ResourceKey<Biome> key = biome.unwrapKey().orElse(null);
        if (key != null && excludeBiomes.contains(key.identifier())) return true;
        for (TagKey<Biome> tag : excludeTags) {
            if (biome.is(tag)) return true;
        }
        return false;
    }
}

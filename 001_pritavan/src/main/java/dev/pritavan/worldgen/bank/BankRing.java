package dev.pritavan.worldgen.bank;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.world.level.block.state.BlockState;

/**
 * One ring (zone) of a bank style: the bed, the waterline band, the bank, the top bank or an
 * outer accent. A ring paints its palette in a pattern, reaches a size (in blocks or in percent
 * of the stream width), dithers its edges over a band, may swap its palette where conditions hold,
 * and hosts bank-feature markers.
 */
public record BankRing(Kind kind, List<BlockState> blocks, Size above, Size below, Size reach, Pattern pattern,
        double scale, double edgeNoise, List<RingOverride> overrides, List<Feature> features, boolean bare) {

    public enum Kind { BED, WATERLINE, BANK, TOP_BANK, OUTER }

    /** How the palette is laid out: single blocks at random, or blobs of one block. */
    public enum Pattern {
        SPECKLE, BLOBS;

        static final Codec<Pattern> CODEC = Codec.STRING.comapFlatMap(Pattern::parse,
                p -> p.name().toLowerCase(Locale.ROOT));

        private static DataResult<Pattern> parse(String s) {
            try {
                return DataResult.success(valueOf(s.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                return DataResult.error(() -> "Unknown pattern: " + s);
            }
        }
    }

    /** A ring extent: a fixed number of blocks, a percentage of the stream width, or unset. */
    public static final class Size {
        public static final Size NONE = new Size(0, Double.NaN, false);

        private final int blocks;
        private final double percent;
        private final boolean set;

        private Size(int blocks, double percent, boolean set) {
            this.blocks = blocks;
            this.percent = percent;
            this.set = set;
        }

        public static Size blocks(int blocks) {
            return new Size(blocks, Double.NaN, true);
        }

        public static Size percent(double percent) {
            return new Size(0, percent, true);
        }

        public boolean isSet() {
            return set;
        }

        /** The extent in blocks for a stream {@code scale} blocks wide (0 when unset). */
        public int blocksFor(double scale) {
            return !set ? 0 : Double.isNaN(percent) ? blocks : (int) Math.round(percent / 100.0 * scale);
        }

        Optional<Double> percentValue() {
            return set && !Double.isNaN(percent) ? Optional.of(percent) : Optional.empty();
        }
    }

    /** Where an override applies; the bend conditions need the stream's bend at the column. */
    public record Condition(String when) {
        public static final String POINT_BAR = "point_bar";
        public static final String CUT_BANK = "cut_bank";
        static final Codec<Condition> CODEC = Codec.STRING.xmap(Condition::new, Condition::when);

        /** The old point-bar rule: the inside of a bend. */
        public static Condition legacyPointBar() {
            return new Condition(POINT_BAR);
        }

        boolean bend() {
            return POINT_BAR.equals(when) || CUT_BANK.equals(when);
        }
    }

    /**
     * A palette that replaces the ring's own where all conditions hold, from {@code minStrength}
     * of the condition on; a null pattern keeps the ring's.
     */
    public record RingOverride(List<Condition> when, double minStrength, List<BlockState> blocks, Pattern pattern,
            double edgeNoise) {
        static final Codec<RingOverride> CODEC = RecordCodecBuilder.create(i -> i.group(
                Condition.CODEC.listOf().fieldOf("when").forGetter(RingOverride::when),
                Codec.DOUBLE.optionalFieldOf("min_strength", 0.0).forGetter(RingOverride::minStrength),
                BankStyle.BLOCK_LIST.fieldOf("blocks").forGetter(RingOverride::blocks),
                Pattern.CODEC.optionalFieldOf("pattern").forGetter(o -> Optional.ofNullable(o.pattern())),
                Codec.DOUBLE.optionalFieldOf("edge_noise", 0.0).forGetter(RingOverride::edgeNoise)
        ).apply(i, (when, strength, blocks, pattern, noise) -> new RingOverride(when, strength, blocks,
                pattern.orElse(null), noise)));
    }

    /** A bank-feature marker: the feature id and its chance in percent per site. */
    public record Feature(String id, double chance) {
        static final Codec<Feature> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(Feature::id),
                Codec.DOUBLE.optionalFieldOf("chance", 100.0).forGetter(Feature::chance)
        ).apply(i, Feature::new));
    }

    /**
     * A ring as written in a style file. {@code bare} marks a spec made from a palette alone (a
     * core ring the style omitted), which takes the legacy fields and defaults.
     */
    public record Spec(List<BlockState> blocks, Optional<Double> reach, Optional<Double> above, Optional<Double> below,
            Optional<Double> edgeNoise, Optional<Double> scalePercent, Optional<Pattern> pattern,
            List<RingOverride> overrides, List<Feature> features, boolean bare) {

        public static Spec bare(List<BlockState> blocks) {
            return new Spec(blocks, Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
                    Optional.empty(), Optional.empty(), List.of(), List.of(), true);
        }
    }

    /** A ring as an object with its fields, or as a bare palette (one block id or a list). */
    public static final Codec<Spec> SPEC_CODEC = Codec.either(BankStyle.BLOCK_LIST, RecordCodecBuilder.<Spec>create(i -> i.group(
            BankStyle.BLOCK_LIST.fieldOf("blocks").forGetter(Spec::blocks),
            Codec.DOUBLE.optionalFieldOf("reach").forGetter(Spec::reach),
            Codec.DOUBLE.optionalFieldOf("above").forGetter(Spec::above),
            Codec.DOUBLE.optionalFieldOf("below").forGetter(Spec::below),
            Codec.DOUBLE.optionalFieldOf("edge_noise").forGetter(Spec::edgeNoise),
            Codec.DOUBLE.optionalFieldOf("scale").forGetter(Spec::scalePercent),
            Pattern.CODEC.optionalFieldOf("pattern").forGetter(Spec::pattern),
            RingOverride.CODEC.listOf().optionalFieldOf("overrides", List.of()).forGetter(Spec::overrides),
            Feature.CODEC.listOf().optionalFieldOf("features", List.of()).forGetter(Spec::features)
    ).apply(i, (blocks, reach, above, below, edgeNoise, scale, pattern, overrides, features) ->
            new Spec(blocks, reach, above, below, edgeNoise, scale, pattern, overrides, features, false))))
            .xmap(either -> either.map(blocks -> Spec.bare(blocks), spec -> spec),
                    spec -> spec.bare() ? Either.left(spec.blocks()) : Either.right(spec));

    /** The ring written back as an authored spec. */
    public Spec toSpec() {
        return new Spec(blocks, reach.percentValue(), above.percentValue(), below.percentValue(),
                Optional.of(edgeNoise), Optional.of(scale), Optional.of(pattern), overrides, features, false);
    }

    /** The width, in blocks, over which this ring's edge dithers into its neighbour. */
    public double edgeBand(double streamWidth) {
        return edgeNoise * streamWidth * scale / 100.0;
    }

    /** True when the ring paints nothing: an empty palette or air only (a ring switched off). */
    public boolean unpainted() {
        return blocks.stream().allMatch(BlockState::isAir);
    }

    /** True when one of the overrides depends on the stream's bends. */
    public boolean usesBend() {
        return overrides.stream().anyMatch(o -> o.when().stream().anyMatch(Condition::bend));
    }

    /** A stable hash of seed and position in [0, 1). */
    public static double hash01(long seed, int x, int y, int z) {
        long h = seed ^ (x * 0x9E3779B97F4A7C15L) ^ (y * 0xC2B2AE3D27D4EB4FL) ^ (z * 0x165667B19E3779F9L);
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        h ^= h >>> 31;
        return (h >>> 11) * 0x1.0p-53;
    }
}

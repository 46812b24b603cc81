/*
 * Places a fixed block template at the feature origin. Per call, rotation, mirror and one variant
 * map of block-id swaps are chosen at random. Every cell is checked against the block already
 * there first; the template is abandoned if nothing can be written, if too many cells at or above
 * the origin are cut, or if no lowest kept cell rests on a sturdy top face. Only then are all kept
 * cells written, and the placement is appended to a bounded shared journal tagged with the calling
 * thread's branch label. fitFractionAt applies the same cut rule ahead of time, without rotation,
 * so callers can score candidate origins before placing.
 */
package dev.pritavan.worldgen.bank;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public class BankTemplateFeature extends Feature<BankTemplateFeature.Config> {
    public BankTemplateFeature(Codec<Config> codec) {
        super(codec);
    }

    /** Branch label of the placement in progress; stored in each journal record. */
    public static final ThreadLocal<String> PLACING_BRANCH = ThreadLocal.withInitial(() -> "?");
    /** Recent placements; the oldest are dropped past the capacity. */
    public static final ConcurrentLinkedDeque<PlacedRecord> JOURNAL = new ConcurrentLinkedDeque<>();
    /**
     * recordPlacement trims from the front until the journal holds at most this many records.
     */
    private static final int JOURNAL_CAPACITY = 2048;

    /** One placement: its origin, the cells and states written, the cut count and the branch. */
    public record PlacedRecord(BlockPos origin, List<BlockPos> cells, List<BlockState> states,
                               int cutCells, String branch) {}

    @Override
    public boolean m_142674_(FeaturePlaceContext<Config> context) {
        WorldGenLevel level = context.m_159774_();
        RandomSource random = context.m_225041_();
        Config config = context.m_159778_();
        BlockPos origin = context.m_159777_();
        // An empty template returns false before any randomness is drawn or any block is read.
        if (config.blocks().isEmpty()) return false;

        // Mirroring requires both the config flag and a random boolean, so roughly half of
        // placements with mirror enabled are mirrored. The same settings are applied to both
        // positions and states.
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .m_74379_(config.rotate() ? Rotation.m_221990_(random) : Rotation.NONE)
                .m_74377_(config.mirror() && random.m_188499_() ? Mirror.FRONT_BACK : Mirror.NONE);
        // One variant map is drawn per placement and shared by every cell. With no variants, an
        // empty map passes every block through unchanged.
        Map<ResourceLocation, ResourceLocation> variant = config.variants().isEmpty() ? Map.of()
                : config.variants().get(random.m_188503_(config.variants().size()));

        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        // Resolve every cell first; cells that can't be written are cut, and cut cells at or above the origin are counted.
        List<BlockPos> cells = new ArrayList<>(config.blocks().size());
        List<BlockState> cellStates = new ArrayList<>(config.blocks().size());
        int cutWater = 0;
        int totalAboveWater = 0;
        for (Placed placed : config.blocks()) {
            // The offset is mapped through the chosen rotation and mirror before being added to
            // the origin, so the tested cell is the one that would actually be written.
            BlockPos cellPos = origin.m_121955_(StructureTemplate.m_74563_(settings, placed.offset()));
            BlockState here = level.m_8055_(cellPos);
            boolean water = !here.m_60819_().m_76178_();
            // Counts every template cell at or above origin height, whether or not it is kept.
            // This total is the denominator of the half-cut test.
            if (placed.offset().m_123342_() >= 0) totalAboveWater++;

            // A water cell is cut unless placeInWater is set. A dry cell is kept only if it passes
            // one of the two state tests.
            if (water ? !config.placeInWater() : (!here.m_60795_() && !here.m_247087_())) {
                // Cut cells below origin height count on neither side of the half-cut test.
                if (placed.offset().m_123342_() >= 0) cutWater++;
                continue;
            }

            cells.add(cellPos.m_7949_());
            // cells and cellStates stay index-aligned; the write loop and the journal both rely on
            // that pairing.
            BlockState cellState = applyVariant(placed.state(), variant, settings);
            if (cellState.m_61138_(BlockStateProperties.f_61447_)) {
                cellState = cellState.m_61124_(BlockStateProperties.f_61447_, water);
            }
            cellStates.add(cellState);
        }
        // Give up if nothing is left or more than half the cells at or above the origin were cut.
        if (cells.isEmpty() || cutWater * 2 > totalAboveWater) return false;
        int dirtCut = cutWater;

        // At least one lowest cell must rest on a block with a sturdy top face.
        int lowest = cells.stream().mapToInt(p -> p.m_123342_()).min().orElse(0);
        boolean grounded = false;
        for (BlockPos cellPos : cells) {
            if (cellPos.m_123342_() != lowest) continue;
            probe.m_122178_(cellPos.m_123341_(), cellPos.m_123342_() - 1, cellPos.m_123343_());
            // One supported cell at the lowest level is enough; the others may overhang.
            if (level.m_8055_(probe).m_60783_(level, probe, Direction.UP)) { grounded = true; break; }
        }

        if (!grounded) return false;

        for (int i = 0; i < cells.size(); i++) {
            // Writes happen only after every check has passed, so an abandoned placement leaves
            // the level untouched. Flag 2 is passed on each write.
            level.m_7731_(cells.get(i), cellStates.get(i), 2);
        }
        recordPlacement(origin, cells, cellStates, dirtCut);
        return true;
    }

    private static void recordPlacement(BlockPos origin, java.util.List<BlockPos> cells, java.util.List<BlockState> states, int cutCells) {
        // Copies of the lists are stored, so a journal record does not share the lists built
        // during placement.
        JOURNAL.addLast(new PlacedRecord(origin, java.util.List.copyOf(cells), java.util.List.copyOf(states),
            cutCells, PLACING_BRANCH.get()));
        while (JOURNAL.size() > JOURNAL_CAPACITY) JOURNAL.pollFirst();
    }

    /** Share of the template's cells at or above the origin that could be written at
     *  {@code origin}, unrotated, read before anything is written. Same rule as the place call. */
    public static double fitFractionAt(WorldGenLevel level, BlockPos origin, Config config) {
        int total = 0, fit = 0;
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        for (Placed placed : config.blocks()) {
            // Cells below the origin are skipped, matching the place call, where only cells at or
            // above the origin feed the half-cut test.
            if (placed.offset().m_123342_() < 0) continue;
            total++;
            // Offsets are added raw, without rotation or mirror. A rotated placement can therefore
            // test different cells than this score did. Grounding is not checked here.
            probe.m_122178_(origin.m_123341_() + placed.offset().m_123341_(),
                origin.m_123342_() + placed.offset().m_123342_(),
                origin.m_123343_() + placed.offset().m_123343_());
            BlockState here = level.m_8055_(probe);
            boolean water = !here.m_60819_().m_76178_();
            if (water ? !config.placeInWater() : (!here.m_60795_() && !here.m_247087_())) continue;
            fit++;
        }
        // Example: 5 fitting cells out of 8 gives 0.625. A template with no cells at or above the
        // origin scores 0 rather than dividing by zero.
        return total == 0 ? 0.0D : (double) fit / total;
    }

    /** Source block id -> target block id. Unlisted sources pass through; unknown targets also pass through.
     *  Waterloggable results are waterlogged, then the placement's mirror and rotation are applied. */
    private static BlockState applyVariant(BlockState state, Map<ResourceLocation, ResourceLocation> variant, StructurePlaceSettings settings) {
        ResourceLocation source = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        ResourceLocation target = variant.get(source);
        // Unlisted sources and targets missing from the registry both leave the original state in
        // place.
        if (target != null) {
            Block replacement = BuiltInRegistries.f_256975_.m_6612_(target).orElse(null);
            if (replacement != null) {
                BlockState swapped = replacement.m_49966_();
                // Copy every property the replacement also has.
                for (Property<?> property : state.m_61147_()) {
                    if (swapped.m_61138_(property)) {
                        swapped = copyProperty(swapped, state, property);
                    }
                }
                state = swapped;
            }
        }
        if (state.m_61138_(BlockStateProperties.f_61447_)) {
            state = state.m_61124_(BlockStateProperties.f_61447_, true);
        }
        // Runs after the swap, so the mirror and rotation act on properties already copied onto
        // the replacement.
        return state.m_60715_(settings.m_74401_()).m_60717_(settings.m_74404_());
    }

    /**
     * The type parameter ties the value type to the property's type; a wildcard Property<?> could
     * not be passed straight into the setter.
     */
    private static <T extends Comparable<T>> BlockState copyProperty(BlockState target, BlockState source, Property<T> property) {
        return target.m_61124_(property, source.m_61143_(property));
    }

    /**
     * Both "pos" and "state" are required keys, and the offset is relative to the feature origin.
     */
    public record Placed(BlockPos offset, BlockState state) {
        static final Codec<Placed> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockPos.f_121852_.fieldOf("pos").forGetter(Placed::offset),
                BlockState.f_61039_.fieldOf("state").forGetter(Placed::state)
        ).apply(i, Placed::new));
    }

    public record Config(List<Placed> blocks, boolean rotate, boolean mirror, List<Map<ResourceLocation, ResourceLocation>> variants, boolean placeInWater) implements FeatureConfiguration {
        /**
         * Defaults placeInWater to false, the same default the codec gives when "place_in_water"
         * is absent.
         */
        public Config(List<Placed> blocks, boolean rotate, boolean mirror,
                      List<Map<ResourceLocation, ResourceLocation>> variants) {
            this(blocks, rotate, mirror, variants, false);
        }

        /**
         * Only "blocks" is required. rotate and mirror default to true, and an absent variants
         * list turns block swapping off.
         */
        public static final Codec<Config> CODEC = RecordCodecBuilder.create(i -> i.group(
                Placed.CODEC.listOf().fieldOf("blocks").forGetter(Config::blocks),
                Codec.BOOL.optionalFieldOf("rotate", true).forGetter(Config::rotate),
                Codec.BOOL.optionalFieldOf("mirror", true).forGetter(Config::mirror),
                Codec.unboundedMap(ResourceLocation.f_135803_, ResourceLocation.f_135803_).listOf().optionalFieldOf("variants", List.of()).forGetter(Config::variants),
                Codec.BOOL.optionalFieldOf("place_in_water", false).forGetter(Config::placeInWater)
        ).apply(i, Config::new));
    }
}

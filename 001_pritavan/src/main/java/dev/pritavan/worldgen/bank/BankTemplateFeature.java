package dev.pritavan.worldgen.bank;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pritavan.worldgen.compat.CompatFeature;
import dev.pritavan.worldgen.compat.FeatureConfiguration;
import dev.pritavan.worldgen.compat.FeaturePlaceContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Places a shoreline soil bank from a template: each block is placed at its
 * captured offset from the feature origin, after a random rotation/mirror.
 *
 * <ul>
 *   <li>blocks that land in a <b>fluid</b> are placed only when the config
 *       allows it;</li>
 *   <li>block-state <b>variants</b> swap blocks before rotation/mirror,
 *       preserving the properties both blocks share.</li>
 * </ul>
 */
public class BankTemplateFeature extends CompatFeature<BankTemplateFeature.Config> {
    // Diagnostics: the branch currently placing a bank pass, recorded in JOURNAL
    public static final ThreadLocal<String> PLACING_BRANCH = ThreadLocal.withInitial(() -> "?");
    /**
     * Written once per successful placement. Cells and states are parallel lists, and cutCells is
     * the number of cells at or above the origin that were skipped.
     */
    public record PlacedRecord(net.minecraft.core.BlockPos origin, java.util.List<net.minecraft.core.BlockPos> cells, java.util.List<BlockState> states, int cutCells, String branch) {}
    public static final java.util.concurrent.ConcurrentLinkedDeque<PlacedRecord> JOURNAL = new java.util.concurrent.ConcurrentLinkedDeque<>();
    /**
     * Upper bound on journal entries. Once the size passes this, recordPlacement drops the oldest
     * entries.
     */
    private static final int JOURNAL_LIMIT = 2048;

    public BankTemplateFeature(Codec<Config> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<Config> context) {
        WorldGenLevel level = context.level();
        RandomSource random = context.random();
        Config config = context.config();
        BlockPos origin = context.origin();

        // An empty template places nothing and reports failure.
        if (config.blocks().isEmpty()) return false;

        // One structure-space settings object drives rotation/mirror and the
        // matching corner-offset calculation, so blocks and offsets agree.
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .setRotation(config.rotate() ? Rotation.getRandom(random) : Rotation.NONE)
                .setMirror(config.mirror() && random.nextBoolean() ? Mirror.FRONT_BACK : Mirror.NONE);

        // Pick one variant per placement so a bank is internally consistent.
        Map<Identifier, Identifier> variant = config.variants().isEmpty()
                ? Map.of()
                : config.variants().get(random.nextInt(config.variants().size()));

        BlockPos.MutableBlockPos check = new BlockPos.MutableBlockPos();
        List<BlockPos> placedCells = new ArrayList<>(config.blocks().size());
        List<BlockState> placedStates = new ArrayList<>(config.blocks().size());
        // Despite the names, below counts template cells with offset y >= 0, and belowPlaced
        // counts the ones among them that could not be placed.
        int below = 0;
        int belowPlaced = 0;

        for (Placed block : config.blocks()) {
            // The offset goes through the same rotation/mirror as the block state, so position and
            // facing turn together.
            BlockPos target = origin.offset(StructureTemplate.calculateRelativePosition(settings, block.offset()));
            BlockState existing = level.getBlockState(target);
            boolean inWater = !existing.getFluidState().isEmpty();
            // True for offsets at or above the origin row.
            boolean belowWater = block.offset().getY() >= 0;
            if (belowWater) below++;

            boolean canPlace;
            if (inWater) {
                // Cell holding a fluid: only place when submersion is allowed.
                canPlace = config.placeInWater();
            } else {
                // Land cell: leave solid terrain alone, replace air/replaceable blocks only.
                canPlace = existing.isAir() || existing.canBeReplaced();
            }
            if (!canPlace) {
                // A blocked cell is skipped rather than failing the bank. Only cells at or above
                // the origin count toward the rejection threshold.
                if (belowWater) belowPlaced++;
                continue;
            }

            // Cells and states are appended in step, so index i pairs them when writing.
            placedCells.add(target.immutable());
            placedStates.add(applyVariant(block.state(), variant, settings));
        }

        // Require at most half of the cells at or above the origin to be blocked.
        if (placedCells.isEmpty() || belowPlaced * 2 > below) return false;

        // Reaching here means at most half were blocked. For example, with 6 cells at or above the
        // origin, 3 blocked passes and 4 blocked returns false.
        int cutCells = belowPlaced;

        // Require real solid support directly under at least one block of the
        // lowest row of what will actually be placed.
        int minY = placedCells.stream().mapToInt(BlockPos::getY).min().orElse(0);
        // Only the lowest placed row is checked, and one sturdy upward face under any of its cells
        // is enough.
        boolean solidApron = false;
        for (BlockPos cell : placedCells) {
            if (cell.getY() != minY) continue;
            check.set(cell.getX(), cell.getY() - 1, cell.getZ());
            BlockState beneath = level.getBlockState(check);
            if (beneath.isFaceSturdy(level, check, Direction.UP)) { solidApron = true; break; }
        }
        if (!solidApron) return false;

        // No block is written until every check has passed, so a rejected bank leaves the level
        // unchanged.
        for (int i = 0; i < placedCells.size(); i++) {
            level.setBlock(placedCells.get(i), placedStates.get(i), 2);
        }
        recordPlacement(origin, placedCells, placedStates, cutCells);
        return true;
    }

    /**
     * Appends first, then trims from the oldest end so at most JOURNAL_LIMIT entries remain.
     */
    private static void recordPlacement(net.minecraft.core.BlockPos origin, List<net.minecraft.core.BlockPos> cells, List<BlockState> states, int cutCells) {
        // The branch comes from the current thread, and the lists are copied into the record.
        JOURNAL.addLast(new PlacedRecord(origin, List.copyOf(cells), List.copyOf(states), cutCells, PLACING_BRANCH.get()));
        while (JOURNAL.size() > JOURNAL_LIMIT) JOURNAL.pollFirst();
    }

    /**
     * Read-only check: the fraction (0..1) of the template cells at or above
     * {@code origin} that fit there, using {@link #place}'s fit rule on the
     * unrotated offsets WITHOUT writing a single block.
     */
    public static double fitFractionAt(WorldGenLevel level, BlockPos origin, Config config) {
        // Here belowPlaced counts cells that fit. Offsets are used unrotated, so a rotated
        // placement can fit differently.
        int belowPlaced = 0;
        int below = 0;
        BlockPos.MutableBlockPos check = new BlockPos.MutableBlockPos();
        for (Placed block : config.blocks()) {
            // Cells below the origin row are ignored, the same as in place's threshold.
            if (block.offset().getY() < 0) continue;
            below++;
            check.set(origin.getX() + block.offset().getX(), origin.getY() + block.offset().getY(),
                    origin.getZ() + block.offset().getZ());
            BlockState existing = level.getBlockState(check);
            boolean inWater = !existing.getFluidState().isEmpty();
            boolean canPlace = inWater ? config.placeInWater() : (existing.isAir() || existing.canBeReplaced());
            if (canPlace) belowPlaced++;
        }
        // A template with no cells at or above the origin yields 0.0 instead of dividing by zero.
        // For example, 5 of 8 fitting gives 0.625.
        return below == 0 ? 0.0 : (double) belowPlaced / (double) below;
    }

    /**
     * Apply the block-state variant: if the structure block has a variant
     * mapping, swap to the target block and carry the original's shared
     * properties across, then set any {@code persistent} flag so placed
     * leaves do not decay.
     */
    private static BlockState applyVariant(BlockState state, Map<Identifier, Identifier> variant,
                                           StructurePlaceSettings settings) {
        Identifier sourceId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        Identifier targetId = variant.get(sourceId);
        // An unmapped block, or a target id missing from the registry, keeps the original state.
        if (targetId != null) {
            Block target = BuiltInRegistries.BLOCK.getOptional(targetId).orElse(null);
            if (target != null) {
                BlockState swapped = target.defaultBlockState();
                // Only properties both blocks have are copied; any others keep the target's
                // defaults.
                for (Property<?> property : state.getProperties()) {
                    if (swapped.hasProperty(property)) {
                        swapped = copyProperty(swapped, state, property);
                    }
                }
                state = swapped;
            }
        }
        // Set after the swap, so a swapped-in block also gets the flag.
        if (state.hasProperty(BlockStateProperties.PERSISTENT)) {
            state = state.setValue(BlockStateProperties.PERSISTENT, true);
        }
        return state.mirror(settings.getMirror()).rotate(settings.getRotation());
    }

    /**
     * The type parameter ties getValue and setValue to the same T, which a wildcard Property could
     * not do.
     */
    private static <T extends Comparable<T>> BlockState copyProperty(BlockState target, BlockState source,
                                                                     Property<T> property) {
        return target.setValue(property, source.getValue(property));
    }

    public record Placed(BlockPos offset, BlockState state) {
        static final Codec<Placed> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                BlockPos.CODEC.fieldOf("pos").forGetter(Placed::offset),
                BlockState.CODEC.fieldOf("state").forGetter(Placed::state)
        ).apply(instance, Placed::new));
    }

    /**
     * When fields are absent, rotate and mirror default to true, variants to empty, and
     * place_in_water to false.
     */
    public record Config(List<Placed> blocks, boolean rotate, boolean mirror,
                          List<Map<Identifier, Identifier>> variants,
                          boolean placeInWater) implements FeatureConfiguration {
        public static final Codec<Config> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Placed.CODEC.listOf().fieldOf("blocks").forGetter(Config::blocks),
                Codec.BOOL.optionalFieldOf("rotate", true).forGetter(Config::rotate),
                Codec.BOOL.optionalFieldOf("mirror", true).forGetter(Config::mirror),
                Codec.unboundedMap(Identifier.CODEC, Identifier.CODEC)
                        .listOf()
                        .optionalFieldOf("variants", List.of())
                        .forGetter(Config::variants),
                Codec.BOOL.optionalFieldOf("place_in_water", false).forGetter(Config::placeInWater)
        ).apply(instance, Config::new));

        /** Convenience constructor with underwater placement disabled. */
        public Config(List<Placed> blocks, boolean rotate, boolean mirror,
                      List<Map<Identifier, Identifier>> variants) {
            this(blocks, rotate, mirror, variants, false);
        }
    }
}

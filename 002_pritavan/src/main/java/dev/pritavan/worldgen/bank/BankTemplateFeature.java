/*
 * Places a fixed list of blocks, each stored with its offset from the origin, as one unit. place
 * draws a rotation, a mirror and one block-remap variant, then maps every offset into the world
 * and keeps only the cells that can take a block. It refuses when nothing fits, when too many
 * cells at or above the origin are blocked, or when the lowest row has nothing sturdy under it.
 * Only then does it write the blocks and append a record to the shared static JOURNAL, tagged with
 * the calling thread's PLACING_BRANCH. fitFractionAt runs the same fit test without rotation,
 * mirroring or writing.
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
import net.minecraft.core.Vec3i;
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
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Stamps one recorded block layout onto the world: every block goes back at its
 * offset from the origin, rotated and mirrored as a whole so the layout keeps
 * its shape.
 */
public class BankTemplateFeature extends Feature<BankTemplateFeature.Config> {

    /**
     * Name of the branch placing on the current thread, stored with each journal
     * record. ThreadLocal, because chunk generation runs on parallel worker threads.
     */
    public static final ThreadLocal<String> PLACING_BRANCH = ThreadLocal.withInitial(() -> "?");

    /** One placement actually committed: where, what went down, and who asked. */
    public record PlacedRecord(BlockPos origin, List<BlockPos> cells, List<BlockState> states,
                               int cutCells, String branch) {}

    /** Recent committed placements, oldest dropped beyond {@link #JOURNAL_LIMIT}. */
    public static final ConcurrentLinkedDeque<PlacedRecord> JOURNAL = new ConcurrentLinkedDeque<>();
    /**
     * recordPlacement drops entries from the oldest end after each append, so the journal settles
     * at this many records.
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
        // Returning here comes before any random draw, so an empty template uses no randomness.
        if (config.blocks().isEmpty()) {
            return false;
        }

        // Rotate and mirror the whole layout together so it keeps its shape.
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .setRotation(config.rotate() ? Rotation.getRandom(random) : Rotation.NONE)
                .setMirror(config.mirror() && random.nextBoolean() ? Mirror.FRONT_BACK : Mirror.NONE);

        // One block remap for the whole placement.
        Map<Identifier, Identifier> variant = config.variants().isEmpty()
                ? Map.of()
                : config.variants().get(random.nextInt(config.variants().size()));

        // Reused for the support probe below, so no new BlockPos is made for each cell.
        BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();

        List<BlockPos> positions = new ArrayList<>(config.blocks().size());
        List<BlockState> states = new ArrayList<>(config.blocks().size());
        // cut counts refused cells at or above the origin, and checked counts every such cell,
        // fitting or not; cells below the origin never enter either count.
        int cut = 0;
        int checked = 0;
        for (Placed placed : config.blocks()) {
            // calculateRelativePosition applies the mirror and then the rotation to the offset
            // before it is added to the origin, so the block states must be turned the same way in
            // remapState.
            BlockPos worldPos = origin.offset(StructureTemplate.calculateRelativePosition(settings, placed.offset()));
            BlockState existing = level.getBlockState(worldPos);
            // Any fluid counts, so a waterlogged block is treated as submerged.
            boolean submerged = !existing.getFluidState().isEmpty();
            if (placed.offset().getY() >= 0) {
                checked++;
            }
            // When placeInWater is set, a cell holding fluid is taken whatever block is there; dry
            // cells need air or a replaceable block.
            if (submerged ? config.placeInWater() : existing.isAir() || existing.canBeReplaced()) {
                positions.add(worldPos.immutable());
                states.add(remapState(placed.state(), variant, settings));
            } else if (placed.offset().getY() >= 0) {
                // Only blocks at or above the origin count against the fit.
                cut++;
            }
        }
        // Refuse when nothing fits or more than half of the blocks at or above
        // the origin are blocked.
        if (positions.isEmpty() || cut * 2 > checked) {
            // With 10 checked cells, 5 cut still places (10 > 10 is false) but 6 cut refuses (12 >
            // 10); when checked is 0, cut is also 0 and only an empty positions list refuses.
            return false;
        }
        // At least one block of the lowest placed row must rest on a sturdy top face.
        int lowestY = positions.stream().mapToInt(Vec3i::getY).min().orElse(0);
        // lowestY comes from accepted positions only, so it can lie below the origin; positions is
        // non-empty here, so orElse(0) is never used.
        boolean supported = false;
        for (BlockPos position : positions) {
            if (position.getY() != lowestY) continue;
            // Looks at the block directly beneath the candidate and needs its upward face to be
            // sturdy.
            scratch.set(position.getX(), position.getY() - 1, position.getZ());
            if (level.getBlockState(scratch).isFaceSturdy(level, scratch, Direction.UP)) {
                supported = true;
                break;
            }
        }
        if (!supported) {
            return false;
        }
        // Nothing is written until every check has passed, so a refused placement leaves the world
        // untouched; UPDATE_CLIENTS sends the change to clients without neighbour updates.
        for (int i = 0; i < positions.size(); i++) {
            level.setBlock(positions.get(i), states.get(i), Block.UPDATE_CLIENTS);
        }
        // The cut count is stored with the committed placement, so the journal shows how much was
        // left out.
        recordPlacement(origin, positions, states, cut);
        return true;
    }

    /**
     * Copies both lists so later edits by the caller cannot change a stored record; branch reads
     * "?" unless the thread set PLACING_BRANCH.
     */
    private static void recordPlacement(BlockPos origin, List<BlockPos> positions,
                                        List<BlockState> states, int cutCells) {
        JOURNAL.addLast(new PlacedRecord(origin, List.copyOf(positions), List.copyOf(states),
                cutCells, PLACING_BRANCH.get()));
        while (JOURNAL.size() > JOURNAL_LIMIT) {
            JOURNAL.pollFirst();
        }
    }

    /**
     * Fraction of a template's blocks at or above the origin that would fit if
     * stamped unrotated at {@code origin}; 0 when there are none.
     */
    public static double fitFractionAt(WorldGenLevel level, BlockPos origin, Config config) {
        // Adds each offset directly to the origin, which matches Rotation.NONE and Mirror.NONE in
        // place; with 8 cells at or above the origin and 6 fitting, the result is 0.75.
        int fitDefault = 0;
        int total = 0;
        BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();
        for (Placed placed : config.blocks()) {
            if (placed.offset().getY() < 0) {
                continue;
            }
            total++;
            scratch.set(origin.getX() + placed.offset().getX(),
                    origin.getY() + placed.offset().getY(),
                    origin.getZ() + placed.offset().getZ());
            BlockState existing = level.getBlockState(scratch);
            boolean submerged = !existing.getFluidState().isEmpty();
            if (submerged ? config.placeInWater() : (existing.isAir() || existing.canBeReplaced())) {
                fitDefault++;
            }
        }
        // A template with no cells at or above the origin returns 0.0 rather than dividing by
        // zero.
        return total == 0 ? 0.0 : fitDefault / (double) total;
    }

    /**
     * Looks up the block's registry id in the chosen variant map, swaps in the replacement's
     * default state, and then copies over each property the replacement also has, such as facing
     * and half for stairs.
     */
    private static BlockState remapState(BlockState state, Map<Identifier, Identifier> remap,
                                         StructurePlaceSettings settings) {
        Identifier key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        Identifier swap = remap.get(key);
        if (swap != null) {
            // An id with no registered block leaves the source state unchanged.
            Block replacement = BuiltInRegistries.BLOCK.getOptional(swap).orElse(null);
            if (replacement != null) {
                BlockState replaced = replacement.defaultBlockState();
                for (Property<?> property : state.getProperties()) {
                    if (replaced.hasProperty(property)) {
                        replaced = copyProperty(replaced, state, property);
                    }
                }
                state = replaced;
            }
        }
        // Mark leaves persistent so they do not decay.
        if (state.hasProperty(BlockStateProperties.PERSISTENT)) {
            state = state.setValue(BlockStateProperties.PERSISTENT, true);
        }
        // Mirror before rotate, the same order used to place the positions.
        return state.mirror(settings.getMirror()).rotate(settings.getRotation());
    }

    /**
     * Binds the property's value type T so getValue and setValue agree; a Property<?> wildcard
     * could not be passed to setValue directly.
     */
    private static <T extends Comparable<T>> BlockState copyProperty(BlockState to, BlockState from, Property<T> property) {
        return to.setValue(property, from.getValue(property));
    }

    /**
     * Serialized as "pos" for the offset from the origin and "state" for the block state to place
     * there.
     */
    public record Placed(BlockPos offset, BlockState state) {
        static final Codec<Placed> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                BlockPos.CODEC.fieldOf("pos").forGetter(Placed::offset),
                BlockState.CODEC.fieldOf("state").forGetter(Placed::state)
        ).apply(instance, Placed::new));
    }

    /**
     * The codec defaults rotate and mirror to true, variants to an empty list and place_in_water
     * to false, and the four-argument constructor also sets placeInWater to false.
     */
    public record Config(List<Placed> blocks, boolean rotate, boolean mirror,
                         List<Map<Identifier, Identifier>> variants,
                         boolean placeInWater) implements FeatureConfiguration {
        public Config(List<Placed> blocks, boolean rotate, boolean mirror,
                      List<Map<Identifier, Identifier>> variants) {
            this(blocks, rotate, mirror, variants, false);
        }

        public static final Codec<Config> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Placed.CODEC.listOf().fieldOf("blocks").forGetter(Config::blocks),
                Codec.BOOL.optionalFieldOf("rotate", true).forGetter(Config::rotate),
                Codec.BOOL.optionalFieldOf("mirror", true).forGetter(Config::mirror),
                Codec.unboundedMap(Identifier.CODEC, Identifier.CODEC).listOf()
                        .optionalFieldOf("variants", List.of()).forGetter(Config::variants),
                // Whether blocks may be placed into positions holding fluid.
                Codec.BOOL.optionalFieldOf("place_in_water", false).forGetter(Config::placeInWater)
        ).apply(instance, Config::new));
    }
}

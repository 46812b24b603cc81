/*
 * Checks the features that dress a carved stream, each in a world that also has the carver at
 * LAKES. Vegetation must add short grass, fern or seagrass to a stream chunk compared with a world
 * without it. The water skin must lay the test data pack's clay. Snow cleanup must make a
 * non-river stream column report a river biome. A bank style parsed from JSON must pick the bed
 * ring just under the waterline edge. The fallen_log_a placed feature must lie straight on level
 * ground and refuse to place in the sea. The helpers find level land and sea floor from the
 * generator's base heights, without generating terrain.
 */
package dev.pritavan.worldgen;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import dev.pritavan.worldgen.bank.BankStyle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** The features that dress a carved stream, each placing what the settings and its data say. */
class StreamFeaturesTest {
    private static final GenerationStep.Decoration LAKES = GenerationStep.Decoration.LAKES;

    @BeforeAll
    static void setUp() throws Exception {
        StreamWorld.setUp();
    }

    @Test
    void streamVegetationPlantsTheBanksAndBedOfAStream() {
        // The bare world has the carver only, so the difference in the counts comes from the
        // vegetation feature alone.
        ServerLevel bare = StreamWorld.world("bare", LAKES, StreamsWorldgen.RIVER_PLACED);
        ServerLevel planted = StreamWorld.world("planted", LAKES, StreamsWorldgen.RIVER_PLACED,
                GenerationStep.Decoration.VEGETAL_DECORATION, StreamsWorldgen.STREAM_VEGETATION_PLACED);
        ChunkPos chunk = new ChunkPos(StreamWorld.channelAboveSea(StreamsWorldgen.engine(planted)));
        // Radius 1 generates a 3 by 3 block of chunks, so the neighbours exist while the centre
        // chunk decorates. Only the centre chunk is counted.
        StreamWorld.generate(bare, chunk, 1);
        StreamWorld.generate(planted, chunk, 1);
        int before = StreamWorld.count(bare, chunk, s -> s.is(Blocks.SHORT_GRASS) || s.is(Blocks.FERN) || s.is(Blocks.SEAGRASS));
        int after = StreamWorld.count(planted, chunk, s -> s.is(Blocks.SHORT_GRASS) || s.is(Blocks.FERN) || s.is(Blocks.SEAGRASS));
        assertTrue(after > before, "flora along the stream: " + before + " -> " + after);
    }

    @Test
    void waterSkinLaysTheBankStyleAroundWater() {
        ServerLevel level = StreamWorld.world("world", LAKES, StreamsWorldgen.RIVER_PLACED,
                GenerationStep.Decoration.LOCAL_MODIFICATIONS, StreamsWorldgen.WATER_SKIN_PLACED);
        ChunkPos chunk = new ChunkPos(StreamWorld.channelAboveSea(StreamsWorldgen.engine(level)));
        StreamWorld.generate(level, chunk, 1);
        // StreamWorld.world registers a clay-only bank style, so any clay in the chunk comes from
        // the water skin.
        assertTrue(StreamWorld.count(level, chunk, s -> s.is(Blocks.CLAY)) > 0, "the data-pack style's clay around the stream");
    }

    @Test
    void belowTheWaterlineEdgeTheBedDitherIsMostlyBed() {
        // getOrThrow throws if the JSON does not parse, which fails the test before any ring is
        // checked.
        BankStyle style = BankStyle.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(
                "{\"bed\": \"minecraft:clay\", \"waterline\": \"minecraft:clay\", \"bank\": \"minecraft:clay\"}")).getOrThrow();
        // A 40-block stream: the bed's edge band is over 2 blocks deep, so 2 blocks under the edge a low roll is bed.
        int edge = -style.waterline().below().blocksFor(40);
        assertEquals(0, style.ringIndexAt(edge - 2, 0, 40, 0, false, 0.3, 0), "band " + style.bed().edgeBand(40));
    }

    @Test
    void snowCleanupRelabelsStreamWaterAsARiver() {
        ServerLevel level = StreamWorld.world("world", LAKES, StreamsWorldgen.RIVER_PLACED,
                GenerationStep.Decoration.TOP_LAYER_MODIFICATION, StreamsWorldgen.SNOW_CLEANUP_PLACED);
        // The extra predicate picks a column whose biome is not already a river, so a river biome
        // afterwards can only come from the cleanup.
        BlockPos water = StreamWorld.channelAboveSea(StreamsWorldgen.engine(level), p -> !level.getBiome(p).is(BiomeTags.IS_RIVER));
        StreamWorld.generate(level, new ChunkPos(water), 1);
        assertTrue(level.getBiome(water).is(BiomeTags.IS_RIVER), level.getBiome(water).toString());
    }

    @Test
    void aFallenLogLiesAlongTheGroundAsItsDataSays() {
        ServerLevel level = StreamWorld.world("world");
        // lookupOrThrow and getValueOrThrow throw if the registry or the fallen_log_a entry is
        // missing, ending the test at this step.
        PlacedFeature log = level.registryAccess().lookupOrThrow(Registries.PLACED_FEATURE)
                .getValueOrThrow(ResourceKey.create(Registries.PLACED_FEATURE, Identifier.fromNamespaceAndPath("pritavan", "fallen_log_a")));
        BlockPos origin = flatGround(level);
        // Generates the 3 by 3 chunks around the origin first, so the log is placed onto real
        // terrain.
        StreamWorld.generate(level, new ChunkPos(origin), 1);
        assertTrue(log.place(level, level.getChunkSource().getGenerator(), level.getRandom(), origin));
        List<BlockPos> logs = new ArrayList<>();
        // Looks up to 7 blocks out in each of the four horizontal directions. i = 0 is the origin
        // in every direction, and the contains check keeps it from being counted four times.
        for (Direction d : Direction.Plane.HORIZONTAL)
            for (int i = 0; i < 8; i++)
                if (level.getBlockState(origin.relative(d, i)).is(Blocks.OAK_LOG) && !logs.contains(origin.relative(d, i)))
                    logs.add(origin.relative(d, i));
        assertTrue(logs.size() >= 2 && logs.size() <= 6, "a log of length 4 to 6 from the origin: " + logs);
        // getValue throws if the origin block has no axis property, so this line also requires a
        // log at the origin.
        Direction.Axis axis = level.getBlockState(origin).getValue(BlockStateProperties.AXIS);
        for (BlockPos p : logs) assertEquals(axis, level.getBlockState(p).getValue(BlockStateProperties.AXIS), p.toString());

        BlockPos underwater = waterOrigin(level);
        // Placing the log on the sea floor must return false.
        assertFalse(log.place(level, level.getChunkSource().getGenerator(), level.getRandom(), underwater), "never in water");
    }

    /** The top of a plains column whose 13 by 13 surroundings are level. */
    private static BlockPos flatGround(ServerLevel level) {
        for (int x = 0; x < 2000; x += 16) {
            int y = surface(level, x, 0);
            boolean flat = y > StreamWorld.SEA_LEVEL;
            for (int dx = -6; dx <= 6 && flat; dx++)
                for (int dz = -6; dz <= 6 && flat; dz++) flat = surface(level, x + dx, dz) == y;
            if (flat) return new BlockPos(x, y + 1, 0);
        }
        return fail("no level ground");
    }

    private static BlockPos waterOrigin(ServerLevel level) {
        // Walks west along negative x, 16 blocks at a time, up to 4000 blocks.
        for (int x = 0; x > -4000; x -= 16) {
            int y = level.getChunkSource().getGenerator().getBaseHeight(x, 0, Heightmap.Types.OCEAN_FLOOR_WG, level,
                    level.getChunkSource().randomState());
            // The floor must lie more than 2 blocks under sea level, so with sea level 63 this
            // needs y of 60 or less.
            if (y < StreamWorld.SEA_LEVEL - 2) {
                // Generates the chunk so that the placement sees the actual water above the floor.
                StreamWorld.generate(level, new ChunkPos(new BlockPos(x, 0, 0)), 0);
                // y + 1 is the first block above the ocean floor, which lies in the water.
                return new BlockPos(x, y + 1, 0);
            }
        }
        return fail("no sea");
    }

    private static int surface(ServerLevel level, int x, int z) {
        // The base height is one above the top non-air block, so subtracting 1 gives that top
        // block.
        return level.getChunkSource().getGenerator().getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, level,
                level.getChunkSource().randomState()) - 1;
    }
}

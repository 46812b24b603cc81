// Stand-in for Minecraft: Blocks, the vanilla blocks the code names (registered in BuiltInRegistries.BLOCK).
package net.minecraft.world.level.block;

import java.util.List;
import java.util.function.Function;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    public static final Block AIR = register("air", AirBlock::new, Properties.of().air().noCollision().replaceable());
    public static final Block CAVE_AIR = register("cave_air", AirBlock::new, Properties.of().air().noCollision().replaceable());
    public static final Block VOID_AIR = register("void_air", AirBlock::new, Properties.of().air().noCollision().replaceable());
    public static final Block STONE = solid("stone", MapColor.STONE);
    public static final Block DEEPSLATE = register("deepslate", RotatedPillarBlock::new, Properties.of().mapColor(MapColor.DEEPSLATE));
    public static final Block BEDROCK = solid("bedrock", MapColor.STONE);
    public static final Block DIRT = solid("dirt", MapColor.DIRT);
    public static final Block COARSE_DIRT = solid("coarse_dirt", MapColor.DIRT);
    public static final Block PODZOL = solid("podzol", MapColor.DIRT);
    public static final Block ROOTED_DIRT = solid("rooted_dirt", MapColor.DIRT);
    public static final Block MYCELIUM = solid("mycelium", MapColor.DIRT);
    public static final Block TERRACOTTA = solid("terracotta", MapColor.DIRT);
    /**
     * GRASS_BLOCK is a plain Block here, with no SNOWY property, while Minecraft makes it a
     * GrassBlock.
     */
    public static final Block GRASS_BLOCK = solid("grass_block", MapColor.GRASS);
    public static final Block MUD = solid("mud", MapColor.DIRT);
    public static final Block CLAY = solid("clay", MapColor.CLAY);
    public static final Block SAND = register("sand", FallingBlock::new, Properties.of().mapColor(MapColor.SAND));
    public static final Block RED_SAND = register("red_sand", FallingBlock::new, Properties.of().mapColor(MapColor.SAND));
    public static final Block GRAVEL = register("gravel", FallingBlock::new, Properties.of().mapColor(MapColor.STONE));
    public static final Block SANDSTONE = solid("sandstone", MapColor.SAND);
    public static final Block CUT_SANDSTONE = solid("cut_sandstone", MapColor.SAND);
    public static final Block SMOOTH_SANDSTONE = solid("smooth_sandstone", MapColor.SAND);
    public static final Block MAGMA_BLOCK = solid("magma_block", MapColor.NETHER);
    public static final Block BARRIER = solid("barrier", MapColor.NONE);
    public static final Block STRUCTURE_VOID = register("structure_void", Block::new, Properties.of().noCollision().replaceable());
    public static final Block WATER = register("water", p -> new LiquidBlock(Fluids.WATER, p),
            Properties.of().mapColor(MapColor.WATER).noCollision().replaceable().liquid().forceSolidOff());
    /**
     * LAVA is a plain Block here, with no LEVEL property and no lava fluid state, while Minecraft
     * makes it a LiquidBlock of Fluids.LAVA, as WATER is above.
     */
    public static final Block LAVA = register("lava", Block::new,
            Properties.of().mapColor(MapColor.FIRE).noCollision().replaceable().liquid().forceSolidOff());
    /**
     * ICE, FROSTED_ICE and POWDER_SNOW are plain Block instances here, not Minecraft's IceBlock,
     * FrostedIceBlock and PowderSnowBlock.
     */
    public static final Block ICE = register("ice", Block::new, Properties.of().mapColor(MapColor.ICE).randomTicks());
    public static final Block PACKED_ICE = solid("packed_ice", MapColor.ICE);
    public static final Block BLUE_ICE = solid("blue_ice", MapColor.ICE);
    public static final Block FROSTED_ICE = register("frosted_ice", Block::new, Properties.of().mapColor(MapColor.ICE).randomTicks());
    public static final Block SNOW = register("snow", SnowLayerBlock::new, Properties.of().mapColor(MapColor.SNOW).replaceable().forceSolidOff());
    public static final Block SNOW_BLOCK = solid("snow_block", MapColor.SNOW);
    public static final Block POWDER_SNOW = register("powder_snow", Block::new, Properties.of().mapColor(MapColor.SNOW).noCollision());
    public static final Block SHORT_GRASS = plant("short_grass", VegetationBlock::new);
    public static final Block FERN = plant("fern", VegetationBlock::new);
    public static final Block TALL_GRASS = plant("tall_grass", DoublePlantBlock::new);
    public static final Block LARGE_FERN = plant("large_fern", DoublePlantBlock::new);
    public static final Block SEAGRASS = plant("seagrass", SeagrassBlock::new);
    public static final Block TALL_SEAGRASS = plant("tall_seagrass", TallSeagrassBlock::new);
    public static final Block OAK_LOG = log("oak_log");
    public static final Block SPRUCE_LOG = log("spruce_log");
    public static final Block BIRCH_LOG = log("birch_log");
    public static final Block JUNGLE_LOG = log("jungle_log");
    public static final Block ACACIA_LOG = log("acacia_log");
    public static final Block DARK_OAK_LOG = log("dark_oak_log");
    public static final Block MANGROVE_LOG = log("mangrove_log");
    public static final Block CHERRY_LOG = log("cherry_log");
    public static final Block OAK_PLANKS = solid("oak_planks", MapColor.WOOD);
    public static final Block SPRUCE_PLANKS = solid("spruce_planks", MapColor.WOOD);
    public static final Block BIRCH_PLANKS = solid("birch_planks", MapColor.WOOD);
    public static final Block JUNGLE_PLANKS = solid("jungle_planks", MapColor.WOOD);
    public static final Block ACACIA_PLANKS = solid("acacia_planks", MapColor.WOOD);
    public static final Block DARK_OAK_PLANKS = solid("dark_oak_planks", MapColor.WOOD);
    public static final Block MANGROVE_PLANKS = solid("mangrove_planks", MapColor.WOOD);
    public static final Block CHERRY_PLANKS = solid("cherry_planks", MapColor.WOOD);
    public static final Block STRIPPED_OAK_LOG = log("stripped_oak_log");
    public static final Block STRIPPED_SPRUCE_LOG = log("stripped_spruce_log");
    public static final Block STRIPPED_BIRCH_LOG = log("stripped_birch_log");
    public static final Block STRIPPED_JUNGLE_LOG = log("stripped_jungle_log");
    public static final Block STRIPPED_ACACIA_LOG = log("stripped_acacia_log");
    public static final Block STRIPPED_DARK_OAK_LOG = log("stripped_dark_oak_log");
    public static final Block OAK_LEAVES = leaves("oak_leaves");
    public static final Block SPRUCE_LEAVES = leaves("spruce_leaves");
    public static final Block BIRCH_LEAVES = leaves("birch_leaves");
    public static final Block JUNGLE_LEAVES = leaves("jungle_leaves");
    public static final Block ACACIA_LEAVES = leaves("acacia_leaves");
    public static final Block DARK_OAK_LEAVES = leaves("dark_oak_leaves");

    static {
        // Tags are bound here in code to fixed lists, while Minecraft loads block tags from data
        // packs.
        tag(BlockTags.LOGS, OAK_LOG, SPRUCE_LOG, BIRCH_LOG, JUNGLE_LOG, ACACIA_LOG, DARK_OAK_LOG, MANGROVE_LOG, CHERRY_LOG,
                STRIPPED_OAK_LOG, STRIPPED_SPRUCE_LOG, STRIPPED_BIRCH_LOG, STRIPPED_JUNGLE_LOG, STRIPPED_ACACIA_LOG, STRIPPED_DARK_OAK_LOG);
        tag(BlockTags.PLANKS, OAK_PLANKS, SPRUCE_PLANKS, BIRCH_PLANKS, JUNGLE_PLANKS, ACACIA_PLANKS, DARK_OAK_PLANKS, MANGROVE_PLANKS, CHERRY_PLANKS);
        tag(BlockTags.LEAVES, OAK_LEAVES, SPRUCE_LEAVES, BIRCH_LEAVES, JUNGLE_LEAVES, ACACIA_LEAVES, DARK_OAK_LEAVES);
        // DIRT leaves out PODZOL, MYCELIUM and ROOTED_DIRT, and SAND leaves out RED_SAND, though
        // vanilla's dirt and sand tags contain them.
        tag(BlockTags.DIRT, DIRT, COARSE_DIRT, GRASS_BLOCK, MUD);
        tag(BlockTags.SAND, SAND);
        tag(BlockTags.ICE, ICE, PACKED_ICE, BLUE_ICE, FROSTED_ICE);
        tag(BlockTags.SNOW, SNOW, SNOW_BLOCK, POWDER_SNOW);
        tag(BlockTags.BASE_STONE_OVERWORLD, STONE, DEEPSLATE);
        tag(BlockTags.REPLACEABLE, AIR, CAVE_AIR, VOID_AIR, WATER, LAVA, SHORT_GRASS, FERN, TALL_GRASS, LARGE_FERN, SEAGRASS, TALL_SEAGRASS, SNOW, STRUCTURE_VOID);
        tag(BlockTags.REPLACEABLE_BY_TREES, SHORT_GRASS, FERN, TALL_GRASS, LARGE_FERN, SEAGRASS, TALL_SEAGRASS, SNOW, OAK_LEAVES, SPRUCE_LEAVES, BIRCH_LEAVES,
                JUNGLE_LEAVES, ACACIA_LEAVES, DARK_OAK_LEAVES);
        tag(BlockTags.FEATURES_CANNOT_REPLACE, BEDROCK, BARRIER);
    }

    private Blocks() {}

    private static Block register(String name, Function<Properties, Block> factory, Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties.setId(key)));
    }

    private static Block solid(String name, MapColor color) { return register(name, Block::new, Properties.of().mapColor(color)); }
    private static Block log(String name) { return register(name, RotatedPillarBlock::new, Properties.of().mapColor(MapColor.WOOD)); }
    private static Block leaves(String name) {
        return register(name, LeavesBlock::new, Properties.of().mapColor(MapColor.PLANT).noOcclusion().randomTicks());
    }
    private static Block plant(String name, Function<Properties, Block> factory) {
        return register(name, factory, Properties.of().mapColor(MapColor.PLANT).noCollision().replaceable().instabreak());
    }

    private static void tag(TagKey<Block> tag, Block... blocks) {
        BuiltInRegistries.BLOCK.bindTag(tag, List.<Holder<Block>>of(java.util.Arrays.stream(blocks).map(Block::builtInRegistryHolder).toArray(Holder[]::new)));
    }
}

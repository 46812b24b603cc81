package dev.pritavan.worldgen;

import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.compose.ColumnPlan;
import dev.pritavan.platform.TestPlatform;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import dev.pritavan.worldgen.bank.BankStyle;
import dev.pritavan.worldgen.compat.CompatFeature;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.fail;

/** Test worlds on the stand-in server with the mod's features registered and added at the steps the loaders use. */
final class StreamWorld {
    static final long SEED = 7L;
    static final int SEA_LEVEL = 63;
    /** The worlds' folders: the mod keeps planning in the background after a test, so they are removed at exit. */
    private static Path worlds;
    private static final AtomicInteger worldCount = new AtomicInteger();

    private StreamWorld() {
    }

    /** Registers the features as the Fabric start does, and the data-pack registry of bank styles. */
    static synchronized void setUp() throws Exception {
        TestPlatform.configDirectory();
        if (worlds == null) {
            worlds = Files.createTempDirectory("pritavan-worlds");
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try (Stream<Path> all = Files.walk(worlds)) {
                    all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                } catch (IOException ignored) {
                    // left for the system's temp cleanup
                }
            }));
        }
        if (!VanillaRegistries.ADDED_REGISTRIES.contains(BankStyle.REGISTRY_KEY)) VanillaRegistries.ADDED_REGISTRIES.add(BankStyle.REGISTRY_KEY);
        register(StreamsWorldgen.RIVER_CARVER_ID, StreamsWorldgen.RIVER_CARVER);
        register(StreamsWorldgen.STREAM_VEGETATION_ID, StreamsWorldgen.STREAM_VEGETATION);
        register(StreamsWorldgen.SNOW_CLEANUP_ID, StreamsWorldgen.SNOW_CLEANUP);
        register(StreamsWorldgen.RIVER_FLOW_ID, StreamsWorldgen.RIVER_FLOW);
        register(StreamsWorldgen.WATER_SKIN_ID, StreamsWorldgen.WATER_SKIN);
        register(StreamsWorldgen.BANK_ROCK_ID, StreamsWorldgen.BANK_ROCK);
        register(StreamsWorldgen.FALLEN_LOG_ID, StreamsWorldgen.FALLEN_LOG);
        register(StreamsWorldgen.BANK_TEMPLATE_ID, StreamsWorldgen.BANK_TEMPLATE);
    }

    private static void register(Identifier id, CompatFeature<?> feature) {
        if (!BuiltInRegistries.FEATURE.containsKey(id)) CompatFeature.register(id, feature);
    }

    /**
     * A fresh world whose biomes run these placed features (each paired with its step), with one data-pack bank
     * style for every biome: clay on the bed, the waterline and the bank.
     */
    static ServerLevel world(String name, Object... stepsAndFeatures) {
        MinecraftServer server = new MinecraftServer(SEED, worlds.resolve(name + worldCount.incrementAndGet()));
        server.registryAccess().lookupOrThrow(BankStyle.REGISTRY_KEY).register(
                ResourceKey.create(BankStyle.REGISTRY_KEY, Identifier.fromNamespaceAndPath("test", "clay")),
                BankStyle.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(
                        "{\"bed\": \"minecraft:clay\", \"waterline\": \"minecraft:clay\", \"bank\": \"minecraft:clay\"}")).getOrThrow());
        for (int i = 0; i < stepsAndFeatures.length; i += 2) {
            GenerationStep.Decoration step = (GenerationStep.Decoration) stepsAndFeatures[i];
            @SuppressWarnings("unchecked")
            Holder<PlacedFeature> feature = server.registryAccess().lookupOrThrow(Registries.PLACED_FEATURE)
                    .getOrThrow((ResourceKey<PlacedFeature>) stepsAndFeatures[i + 1]);
            server.registryAccess().lookupOrThrow(Registries.BIOME).listElements()
                    .forEach(biome -> biome.value().getGenerationSettings().addFeature(step, feature));
        }
        return server.overworld();
    }

    /** A channel column planned above sea level (so not the terrain's own water), at its water surface. */
    static BlockPos channelAboveSea(RiverEngine engine) {
        return channelAboveSea(engine, pos -> true);
    }

    static BlockPos channelAboveSea(RiverEngine engine, Predicate<BlockPos> also) {
        for (int x = -800; x <= 800; x += 4)
            for (int z = -800; z <= 800; z += 4) {
                ColumnPlan plan = engine.plan(x, z);
                BlockPos pos = new BlockPos(x, plan.waterSurfaceY(), z);
                if (plan.inChannel() && plan.waterSurfaceY() > SEA_LEVEL && engine.lakeAt(x, z) == null && also.test(pos))
                    return pos;
            }
        return fail("no stream planned above sea level near the origin");
    }

    static void generate(ServerLevel level, ChunkPos chunk, int radius) {
        for (int x = -radius; x <= radius; x++)
            for (int z = -radius; z <= radius; z++)
                level.getChunkSource().getChunk(chunk.x + x, chunk.z + z, ChunkStatus.FULL, true);
    }

    /** How many blocks of the chunk (all heights) match. */
    static int count(ServerLevel level, ChunkPos chunk, Predicate<BlockState> what) {
        int n = 0;
        for (int x = chunk.getMinBlockX(); x < chunk.getMinBlockX() + 16; x++)
            for (int z = chunk.getMinBlockZ(); z < chunk.getMinBlockZ() + 16; z++)
                for (int y = level.getMinY(); y <= level.getMaxY(); y++)
                    if (what.test(level.getBlockState(new BlockPos(x, y, z)))) n++;
        return n;
    }
}

package dev.pritavan.platform;

import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.compose.ColumnPlan;
import dev.pritavan.flow.StreamFlowGrid;
import dev.pritavan.worldgen.StreamsWorldgen;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.placement.FeaturePlacer;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.StandInHostBase;

/** The jobs the mod's mixins do in the game of a started loader, seen from inside its class loader (the three loaders' mixin tests). */
public final class MixinJobs {
    private MixinJobs() {
    }

    /**
     * Starts a NeoForge or Forge host as the README's exec:java start does (the class path in the launcher's own class
     * loader, which is the thread's): Mixin applies the configs its mods toml names; then calls {@code inside.run(game)}
     * in the class loader that applies them.
     */
    public static void launched(String loader, String toml, Class<?> inside, Path game) throws Throwable {
        Path resources = Files.isDirectory(Path.of("src/" + loader + "/resources")) ? Path.of("src/" + loader + "/resources")
                : Path.of("pritavan/src/" + loader + "/resources");
        List<URL> urls = new ArrayList<>();
        for (ClassLoader l = MixinJobs.class.getClassLoader(); l != null; l = l.getParent()) {
            if (l instanceof URLClassLoader u) urls.addAll(List.of(u.getURLs()));
        }
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) urls.add(Path.of(entry).toUri().toURL());
        urls.add(resources.toUri().toURL());
        Thread thread = Thread.currentThread();
        ClassLoader before = thread.getContextClassLoader();
        try {
            ClassLoader exec = new URLClassLoader(urls.toArray(URL[]::new), ClassLoader.getPlatformClassLoader());
            thread.setContextClassLoader(exec);
            ClassLoader applying = (ClassLoader) exec.loadClass(StandInHostBase.class.getName()).getMethod("launch", String.class, boolean.class)
                    .invoke(null, toml, true);
            applying.loadClass(inside.getName()).getMethod("run", Path.class).invoke(null, game);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } finally {
            thread.setContextClassLoader(before);
        }
    }

    /** Runs {@code start} with what the client prints (the loading screen's lines) going to {@code console} too. */
    public static void printing(ByteArrayOutputStream console, Runnable start) {
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(console, true, StandardCharsets.UTF_8));
        try {
            start.run();
        } finally {
            System.setOut(stdout);
        }
    }

    /**
     * An item on a planned stream drifts at the cap (the loader's item drift setting, blocks a second), a boat
     * rises in flowing water, features keep off the stream and water spills over its pool.
     */
    public static List<String> seen(ServerLevel level, double itemDriftSpeed) {
        RiverEngine engine = StreamsWorldgen.engine(level);
        BlockPos water = null;
        for (int x = -800; x <= 800 && water == null; x += 4)
            for (int z = -800; z <= 800 && water == null; z += 4) {
                ColumnPlan plan = engine.plan(x, z);
                if (plan.inChannel() && plan.waterSurfaceY() > 63 && engine.lakeAt(x, z) == null) {
                    level.getChunkSource().getChunk(x >> 4, z >> 4, ChunkStatus.FULL, true);
                    BlockPos pos = new BlockPos(x, plan.waterSurfaceY(), z);
                    if (level.getFluidState(pos).is(FluidTags.WATER)) water = pos;
                }
            }
        if (water == null) throw new AssertionError("no stream near spawn");
        ChunkAccess chunk = level.getChunk(water.getX() >> 4, water.getZ() >> 4);
        BlockPos dry = null;
        for (int x = chunk.getPos().getMinBlockX(); x < chunk.getPos().getMinBlockX() + 16 && dry == null; x++)
            for (int z = chunk.getPos().getMinBlockZ(); z < chunk.getPos().getMinBlockZ() + 16 && dry == null; z++)
                if (!engine.inCorridor(x, z) && (int) engine.vetoProbeAt(x, z) == Integer.MIN_VALUE && engine.lakeAt(x, z) == null)
                    dry = new BlockPos(x, 230, z);
        if (dry == null) throw new AssertionError("the stream's chunk has no dry column");
        List<String> seen = new ArrayList<>();
        // An item on the stream, thrown fast (but not out of its water cell), is held to the stream's drift speed.
        var item = EntityType.ITEM.create(level);
        item.setPos(water.getX() + 0.2, water.getY() + 0.2, water.getZ() + 0.5);
        item.setDeltaMovement(0.5, 0.0, 0.0);
        item.tick();
        double cap = itemDriftSpeed * StreamFlowGrid.speedForPhysics(level, water.getX(), water.getY(), water.getZ()) / 20.0;
        Vec3 v = item.getDeltaMovement();
        seen.add("item drifts at the cap " + (cap > 0 && Math.abs(Math.hypot(v.x, v.z) - cap) < 1e-9));
        // A boat under two layers of flowing water rises toward the surface instead of sinking in it.
        BlockPos pool = new BlockPos(1000, 200, 1000);
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++) {
                level.setBlock(pool.offset(dx, -1, dz), Blocks.STONE.defaultBlockState(), 2);
                for (int dy = 0; dy < 2; dy++)
                    level.setBlock(pool.offset(dx, dy, dz), Fluids.WATER.getFlowing(7, false).createLegacyBlock(), 2);
            }
        var boat = EntityType.OAK_BOAT.create(level);
        boat.setPos(pool.getX() + 0.5, pool.getY(), pool.getZ() + 0.5);
        boat.tick();
        seen.add("boat rises " + Math.round(boat.getDeltaMovement().y * 1000) / 1000.0);
        // A tree (a feature not the mod's) on dirt over the stream is vetoed; on dirt on dry land it grows.
        PlacedFeature tree = new PlacedFeature(level.registryAccess().lookupOrThrow(Registries.CONFIGURED_FEATURE)
                .getOrThrow(ResourceKey.create(Registries.CONFIGURED_FEATURE, Identifier.withDefaultNamespace("oak"))), List.of());
        FeaturePlacer placer = new FeaturePlacer(level, level.getChunkSource().getGenerator());
        for (BlockPos at : List.of(water.above(), dry)) {
            level.setBlock(at.below(), Blocks.DIRT.defaultBlockState(), 3);
            seen.add((at == dry ? "tree on dry land " : "tree in the stream ") + placer.place(tree, RandomSource.create(1), at, false));
        }
        // Falling water over a source pool spreads sideways on a stream (and falls into the pool elsewhere).
        for (BlockPos at : List.of(water.above(), pool.offset(0, 10, 0))) {
            level.setBlock(at.below(), Blocks.WATER.defaultBlockState(), 2);
            level.setBlock(at.above(), Blocks.WATER.defaultBlockState(), 2);
            level.setBlock(at, Fluids.WATER.getFlowing(8, true).createLegacyBlock(), 2);
            for (Direction d : Direction.Plane.HORIZONTAL) level.setBlock(at.relative(d), Blocks.AIR.defaultBlockState(), 2);
            level.getFluidState(at).tick(level, at, level.getBlockState(at));
            seen.add((at.getX() == water.getX() ? "spills over the stream's pool " : "spills over a still pool ")
                    + !level.getFluidState(at.relative(Direction.EAST)).isEmpty());
        }
        return seen;
    }
}

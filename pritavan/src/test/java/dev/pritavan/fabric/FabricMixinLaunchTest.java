/*
 * Runs the mod inside a Fabric launch with Mixin and checks, through labelled string lists, that
 * the game's classes behave as the mixins change them. On the first call, inside builds one class
 * loader through StandInLaunch.start. It then reflectively calls the same-named static method of
 * Inside in that loader, passing the shared temp directory, so every test shares one launch and
 * one server. Inside starts that server lazily with rebiomeStreams=2 and collects console and
 * standard output in one buffer. The @AfterAll method sends the server a stop command through the
 * same path.
 */
package dev.pritavan.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.pritavan.FlowWand;
import dev.pritavan.client.StreamTint;
import dev.pritavan.config.StreamsSettings;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.compose.ColumnPlan;
import dev.pritavan.fabric.fluid.StreamFluids;
import dev.pritavan.flow.StreamFlowGrid;
import dev.pritavan.platform.MixinJobs;
import dev.pritavan.worldgen.StreamsWorldgen;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.impl.StandInHost;
import net.fabricmc.loader.impl.launch.StandInLaunch;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.HashMapPalette;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LinearPalette;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.material.Fluids;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Fabric launch with Mixin, started as the README's exec:java start does: the mod's mixin config is applied to the stand-in game as it loads (one launch and
 * one game per run, as Mixin starts once per process), and the game behaves as the mixins say.
 */
class FabricMixinLaunchTest {
    /**
     * Static, so the directory lives for the whole class, as the single launch and its one server
     * need; JUnit fills it before the first test runs.
     */
    @TempDir
    static Path game;
    /**
     * Null until the first inside call, then reused, so the launch is started at most once per
     * run.
     */
    private static ClassLoader loader;

    /** Calls {@code Inside.<method>(game)} in the launch's class loader, starting the launch on first use. */
    private static Object inside(String method) throws Exception {
        // The context loader is switched to the launch's loader for the call and restored in
        // finally, so game code that resolves classes through the context loader finds the
        // mixed-in classes and later test code is unaffected.
        Thread thread = Thread.currentThread();
        ClassLoader before = thread.getContextClassLoader();
        try {
            if (loader == null) {
                // Works whether the build runs from the module directory or the repository root;
                // the Fabric resources are appended after every class path entry.
                Path fabric = Files.isDirectory(Path.of("src/fabric/resources")) ? Path.of("src/fabric/resources") : Path.of("pritavan/src/fabric/resources");
                List<URL> urls = new ArrayList<>();
                // Walks from this class's loader up to the top (getParent returns null there),
                // taking the URLs of each URLClassLoader on the way.
                for (ClassLoader l = FabricMixinLaunchTest.class.getClassLoader(); l != null; l = l.getParent()) {
                    if (l instanceof URLClassLoader u) urls.addAll(List.of(u.getURLs()));
                }
                // The java.class.path entries are added as well, so both ways of starting the test
                // give a full list; URLs found twice are kept twice.
                for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) urls.add(Path.of(entry).toUri().toURL());
                urls.add(fabric.toUri().toURL());
                // As exec:java does: the class path sits in the launcher's own class loader, not in java.class.path.
                Class<?> launch = new URLClassLoader(urls.toArray(URL[]::new), ClassLoader.getPlatformClassLoader())
                        .loadClass(StandInLaunch.class.getName());
                // StandInLaunch is loaded in a fresh loader whose parent is the platform loader,
                // so it shares none of the test's loaded classes; start gets its own classPath()
                // result and true, and the loader it returns becomes the game's.
                loader = (ClassLoader) launch.getMethod("start", URL[].class, boolean.class).invoke(null, launch.getMethod("classPath").invoke(null), true);
            }
            thread.setContextClassLoader(loader);
            // Inside is looked up by name in the launch loader so the game's copy runs, with the
            // mixins applied. Each called method must be public, static and take one Path; its
            // result comes back as an Object that the tests compare by equals.
            return loader.loadClass(Inside.class.getName()).getMethod(method, Path.class).invoke(null, game);
        } finally {
            thread.setContextClassLoader(before);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // Stops only if some test actually started the launch; stop itself goes through inside, so
        // it runs in the game's loader.
        if (loader != null) inside("stop");
    }

    @Test
    void mixinsApplyToTheGameTheModRunsIn() throws Exception {
        // The first two values are the brush's use duration when named as the wand and when plain;
        // the last two show snowy plains freezing both the stream block and plain water.
        assertEquals(List.of("wand use 72000", "brush use 200", "stream freezes true", "water freezes true"), inside("run"));
    }

    @Test
    void carversKeepOutOfAStream() throws Exception {
        // Of the two carving-mask positions set at y 40, the one under the stream stays stone and
        // the one under dry land is carved.
        assertEquals(List.of("corridor carved false", "outside carved true"), inside("worldgen"));
    }

    @Test
    void structuresKeepOffAStream() throws Exception {
        // Order follows the loop in structures: first the water surface position, then the same
        // column at y -40.
        assertEquals(List.of("point on the stream kept false", "start on the stream made false",
                "point deep under the stream kept true", "start deep under the stream made true"), inside("structures"));
    }

    @Test
    void itemsBoatsFeaturesAndWaterFollowTheStream() throws Exception {
        // The four middle entries come from MixinJobs.seen, so their order is fixed there, not
        // here.
        assertEquals(List.of("summoned item drifts at the cap true", "item drifts at the cap true", "boat rises 0.15",
                "tree in the stream false", "tree on dry land true", "spills over the stream's pool true",
                "spills over a still pool false", "edge source flows true"), inside("water"));
    }

    @Test
    void paletteLoopsStopAndTheLoadingScreenShowsProgress() throws Exception {
        // Each palette type stops after eight nested resizes; the loading line is the first
        // console line containing "waterways".
        assertEquals(List.of("linear resizes 8", "hash map resizes 8",
                "loading line [Screen] Streams Reflowing is weaving your waterways... [0%]"), inside("screenAndPalettes"));
    }

    @Test
    void theClientTintsStreamWaterLikeItsLandAndReportsAStalledFrame() throws Exception {
        // The frozen stream's biome is the mod's stream biome, yet the averaged foliage colour
        // there differs from that biome's own colour.
        assertEquals(List.of("retried section re-rendered true", "stream biome true", "tinted like the stream biome false", "stalled frame reported true"), inside("client"));
    }

    /** Runs inside the launch's class loader, where the game classes carry the mixins. */
    public static final class Inside {
        /**
         * Started once by level and shared by every Inside method; stop does nothing while it is
         * null.
         */
        private static MinecraftServer server;
        /**
         * Holds server output, and standard output during start; water resets it before its
         * summon, and screenAndPalettes searches it for the loading line.
         */
        private static final ByteArrayOutputStream console = new ByteArrayOutputStream();

        /** The game, started on first use: its streams are relabelled with the mod's stream biome (mode 2). */
        private static ServerLevel level(Path game) throws Exception {
            // The properties file is written before the host starts, so the setting is in place
            // when the mod loads; later calls reuse the server and skip all of this.
            if (server == null) {
                Files.createDirectories(game.resolve("config"));
                Files.writeString(game.resolve("config/pritavan.properties"), "rebiomeStreams=2\n");
                // What the client prints (the loading screen's lines) goes to the console too.
                PrintStream stdout = System.out;
                // Standard output is redirected only around start, so lines the client prints
                // while starting land in console; the finally block restores it even if start
                // throws.
                System.setOut(new PrintStream(console, true, StandardCharsets.UTF_8));
                try {
                    // The host's own output goes to the same buffer, so replies to later console
                    // commands can be read back from it.
                    server = StandInHost.start(7L, true, game, 0, new PrintStream(console, true, StandardCharsets.UTF_8));
                } finally {
                    System.setOut(stdout);
                }
            }
            return server.overworld();
        }

        public static void stop(Path game) {
            // The stop command is fed to the host as console input.
            if (server != null) StandInHost.run(server, new StringReader("stop\n"));
        }

        public static List<String> run(Path game) throws Exception {
            ServerLevel level = level(game);
            // Takes the first connected player; get(0) throws if the list is empty.
            var player = server.getPlayerList().getPlayers().get(0);
            ItemStack wand = new ItemStack(Items.BRUSH);
            // Only the custom name differs between this stack and the plain brush below, so the
            // two durations show the name's effect.
            wand.set(DataComponents.CUSTOM_NAME, Component.literal(FlowWand.NAME));
            List<String> seen = new ArrayList<>();
            seen.add("wand use " + Items.BRUSH.getUseDuration(wand, player));
            seen.add("brush use " + Items.BRUSH.getUseDuration(new ItemStack(Items.BRUSH), player));
            Biome snowy = server.registryAccess().lookupOrThrow(Registries.BIOME).getValueOrThrow(Biomes.SNOWY_PLAINS);
            BlockPos pos = new BlockPos(0, 200, 0);
            // The stream block and then plain water are placed at the same spot high above the
            // ground, and snowy plains is asked each time whether it would freeze there; flag 3
            // updates neighbours and sends the change to clients.
            level.setBlock(pos, StreamFluids.STREAM_BLOCK.defaultBlockState(), 3);
            seen.add("stream freezes " + snowy.shouldFreeze(level, pos, false));
            level.setBlock(pos, Blocks.WATER.defaultBlockState(), 3);
            seen.add("water freezes " + snowy.shouldFreeze(level, pos, false));
            return seen;
        }

        /** A planned stream column above sea level near spawn, its chunk generated, at its open water surface (or as asked). */
        private static BlockPos stream(ServerLevel level) {
            // Default test: the surface position must hold a fluid in the water tag.
            return stream(level, pos -> level.getFluidState(pos).is(FluidTags.WATER));
        }

        private static BlockPos stream(ServerLevel level, Predicate<BlockPos> also) {
            RiverEngine engine = StreamsWorldgen.engine(level);
            // Scans a 401 by 401 grid, every 4 blocks from -800 to 800 on each axis with x outer.
            // It returns the first column that the engine plans as in the channel, with its water
            // surface above 63 and no lake, and whose surface position passes also. If none
            // passes, it throws AssertionError.
            for (int x = -800; x <= 800; x += 4)
                for (int z = -800; z <= 800; z += 4) {
                    ColumnPlan plan = engine.plan(x, z);
                    if (plan.inChannel() && plan.waterSurfaceY() > 63 && engine.lakeAt(x, z) == null) {
                        // The chunk is generated to FULL before the predicate runs, so the
                        // predicate sees the placed water or ice; only columns that already passed
                        // the plan test cost a chunk generation.
                        level.getChunkSource().getChunk(x >> 4, z >> 4, ChunkStatus.FULL, true);
                        BlockPos pos = new BlockPos(x, plan.waterSurfaceY(), z);
                        if (also.test(pos)) return pos;
                    }
                }
            throw new AssertionError("no stream near spawn");
        }

        public static List<String> worldgen(Path game) throws Exception {
            ServerLevel level = level(game);
            RiverEngine engine = StreamsWorldgen.engine(level);
            BlockPos water = stream(level);
            ChunkAccess chunk = level.getChunk(water.getX() >> 4, water.getZ() >> 4);
            BlockPos dry = null;
            // Searches the stream's own chunk, x then z, for the first column outside the
            // corridor, whose vetoProbeAt cast to int equals Integer.MIN_VALUE and that has no
            // lake; both loop conditions stop once one is found.
            for (int x = chunk.getPos().getMinBlockX(); x < chunk.getPos().getMinBlockX() + 16 && dry == null; x++)
                for (int z = chunk.getPos().getMinBlockZ(); z < chunk.getPos().getMinBlockZ() + 16 && dry == null; z++)
                    if (!engine.inCorridor(x, z) && (int) engine.vetoProbeAt(x, z) == Integer.MIN_VALUE && engine.lakeAt(x, z) == null)
                        dry = new BlockPos(x, 40, z);
            if (dry == null) throw new AssertionError("the stream's chunk has no dry column");
            List<String> seen = new ArrayList<>();
            // Carved positions marked deep in the stone under the stream and under dry land: only the dry one is carved.
            BlockPos under = new BlockPos(water.getX(), 40, water.getZ());
            // Both positions get the same mask bit before the carvers run, so any difference in
            // the result comes from where they are.
            chunk.getOrCreateCarvingMask().set(under.getX(), 40, under.getZ());
            chunk.getOrCreateCarvingMask().set(dry.getX(), 40, dry.getZ());
            ((NoiseBasedChunkGenerator) level.getChunkSource().getGenerator()).generateCarvers(
                    new WorldGenRegion(level, chunk, 0), level.getSeed(), level.getChunkSource().randomState(), chunk);
            // Carved is read as no longer being stone at y 40, which relies on both positions
            // having been stone before.
            seen.add("corridor carved " + !level.getBlockState(under).is(Blocks.STONE));
            seen.add("outside carved " + !level.getBlockState(dry).is(Blocks.STONE));
            return seen;
        }

        public static List<String> structures(Path game) throws Exception {
            BlockPos water = stream(level(game));
            List<String> seen = new ArrayList<>();
            // A structure (not in the always-generates tag) whose own choice of start lies on the stream is refused
            // there; the same column deep under the bed, where no water is, keeps the vanilla answer.
            for (BlockPos at : List.of(water, new BlockPos(water.getX(), -40, water.getZ()))) {
                // An anonymous structure whose generation point is always the position under test,
                // so the validity check sees exactly that start.
                Structure kind = new Structure() {
                    @Override
                    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
                        return Optional.of(new GenerationStub(at));
                    }
                };
                // The context uses 7 and the chunk that holds the position; x >> 4 floors for
                // negatives, e.g. x -1 gives chunk -1 and x 17 gives chunk 1.
                Structure.GenerationContext context = new Structure.GenerationContext(7L, new ChunkPos(at.getX() >> 4, at.getZ() >> 4));
                // A reference comparison is enough, as the list's first element is the water
                // object itself.
                String where = at == water ? " on the stream " : " deep under the stream ";
                // The first line checks only whether the point survives; the second runs generate,
                // which returns INVALID_START when refused, so both paths are covered.
                seen.add("point" + where + "kept " + kind.findValidGenerationPoint(context).isPresent());
                seen.add("start" + where + "made " + (kind.generate(context) != StructureStart.INVALID_START));
            }
            return seen;
        }

        public static List<String> water(Path game) throws Exception {
            ServerLevel level = level(game);
            BlockPos water = stream(level);
            List<String> seen = new ArrayList<>();
            // An item thrown fast into the stream from the console drifts, a tick later, no faster than the item drift cap
            // of the stream's speed: its motion, read back, says so.
            console.reset();
            // The item is summoned half a block in on x and z and 0.2 above the surface, moving 2
            // blocks per tick along x, so it starts faster than any cap can let it drift.
            StandInHost.command("summon item " + (water.getX() + 0.5) + " " + (water.getY() + 0.2) + " " + (water.getZ() + 0.5)
                    + " {Item:{id:\"minecraft:brush\"},Motion:[2.0d,0.0d,0.0d]}");
            // One server tick lets the item's motion be adjusted before it is read back.
            server.tickServer(() -> true);
            StandInHost.command("data get entity @e[type=item,limit=1] Motion");
            // Keeps the text between the last [ and the last ] after it, drops the d suffixes and
            // splits on comma-space; a reply ending [0.3d, 0.0d, 0.4d] gives 0.3, 0.0 and 0.4.
            String[] v = console.toString(StandardCharsets.UTF_8).replaceAll("(?s).*\\[(.*)].*", "$1").replace("d", "").split(", ");
            // Drift setting times the stream's physics speed at the position, divided by 20; e.g.
            // 1.0 and 3.0 give 0.15.
            double cap = StreamsSettings.itemDriftSpeed() * StreamFlowGrid.speedForPhysics(level, water.getX(), water.getY(), water.getZ()) / 20.0;
            // The horizontal speed, hypot of x and z, must equal the cap to within 1e-9; the cap
            // must also be positive, so a stream of speed zero cannot pass. The vertical part v[1]
            // is ignored.
            seen.add("summoned item drifts at the cap " + (cap > 0 && Math.abs(Math.hypot(Double.parseDouble(v[0]), Double.parseDouble(v[2])) - cap) < 1e-9));
            // The jobs the mixins do on every loader: item drift cap, boat, features, spill.
            seen.addAll(MixinJobs.seen(level, StreamsSettings.itemDriftSpeed()));
            // A source formed between two sources next to air flows instead.
            BlockPos edge = new BlockPos(1000, 220, 1000);
            // At x and z 1000, away from the stream, water of level 7 is placed on stone between
            // water sources to the east and west; flag 2 sends each change to clients without
            // neighbour updates.
            level.setBlock(edge.below(), Blocks.STONE.defaultBlockState(), 2);
            level.setBlock(edge.relative(Direction.EAST), Blocks.WATER.defaultBlockState(), 2);
            level.setBlock(edge.relative(Direction.WEST), Blocks.WATER.defaultBlockState(), 2);
            level.setBlock(edge, Fluids.WATER.getFlowing(7, false).createLegacyBlock(), 2);
            // One fluid tick is run directly on the placed state, so the result shows what that
            // single tick did.
            level.getFluidState(edge).tick(level, edge, level.getBlockState(edge));
            seen.add("edge source flows " + !level.getFluidState(edge).isSource());
            return seen;
        }

        public static List<String> screenAndPalettes(Path game) throws Exception {
            ServerLevel level = level(game);
            List<String> seen = new ArrayList<>();
            // A resize that only asks the full palette again stops after eight nested resizes.
            int[] resizes = new int[2];
            LinearPalette<Object>[] linear = new LinearPalette[1];
            // Built with 0 and a resize callback that counts and then calls idFor on the same
            // palette again, so each resize can start another nested one.
            linear[0] = new LinearPalette<>(0, (bits, value) -> { resizes[0]++; return linear[0].idFor(value); });
            linear[0].idFor("stone");
            // The second distinct value is the one expected to start the chain of resizes; the
            // count read below shows where it stopped.
            linear[0].idFor("dirt");
            HashMapPalette<Object>[] map = new HashMapPalette[1];
            map[0] = new HashMapPalette<>(0, (bits, value) -> { resizes[1]++; return map[0].idFor(value); });
            map[0].idFor("stone");
            map[0].idFor("dirt");
            seen.add("linear resizes " + resizes[0]);
            seen.add("hash map resizes " + resizes[1]);
            // While the engine built the spawn's network, the loading screen showed the progress line.
            seen.add("loading line " + console.toString(StandardCharsets.UTF_8).lines().filter(l -> l.contains("waterways")).findFirst().orElse(null));
            return seen;
        }

        public static List<String> client(Path game) throws Exception {
            ServerLevel level = level(game);
            Minecraft client = Minecraft.getInstance();
            List<String> seen = new ArrayList<>();
            // A frozen stream, once the chunks around it reach the client, takes the foliage colour of the snowy land nearby.
            BlockPos water = stream(level, pos -> level.getBlockState(pos).is(Blocks.ICE));
            // Coloured when its chunk arrives before the land around it, the stream's section waits for a retry, which re-renders it.
            client.level.getChunkSource().replaceWithPacketData(water.getX() >> 4, water.getZ() >> 4);
            BiomeColors.getAverageFoliageColor(client.level, water);
            // Then the 5 by 5 chunks around it, centre included, are generated on the server,
            // replaced on the client and announced through the chunk-load event.
            for (int dx = -2; dx <= 2; dx++)
                for (int dz = -2; dz <= 2; dz++) {
                    LevelChunk chunk = (LevelChunk) level.getChunkSource().getChunk((water.getX() >> 4) + dx, (water.getZ() >> 4) + dz, ChunkStatus.FULL, true);
                    client.level.getChunkSource().replaceWithPacketData(chunk.getPos().x(), chunk.getPos().z());
                    ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(client.level, chunk);
                }
            // Drained once, so the later read holds only sections marked dirty during the ticks
            // that follow.
            client.levelRenderer.takeDirtySections();
            // Forty end-of-tick events give the retry time to mark the section for re-rendering.
            for (int tick = 0; tick < 40; tick++) ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
            // Matches any dirty section in the stream's chunk column; the section's y is not
            // checked.
            seen.add("retried section re-rendered " + client.levelRenderer.takeDirtySections().stream()
                    .anyMatch(s -> SectionPos.x(s) == water.getX() >> 4 && SectionPos.z(s) == water.getZ() >> 4));
            var biome = client.level.getBiome(water);
            seen.add("stream biome " + biome.is(StreamTint.STREAM_BIOME));
            // Compares the averaged foliage colour with the biome's own colour at that position;
            // false means the average differs from it.
            seen.add("tinted like the stream biome " + (BiomeColors.getAverageFoliageColor(client.level, water) == biome.value().getFoliageColor()));
            // A frame that comes 300 ms after the one before is reported at the end of the second's ticks.
            PrintStream err = System.err;
            ByteArrayOutputStream log = new ByteArrayOutputStream();
            // Standard error is captured only around the two ticks and the 20 end-tick events, and
            // the report is found by its "[SR-FD] " prefix.
            System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
            try {
                client.runTick(false);
                // The sleep makes the gap between the two client ticks at least 300 ms.
                Thread.sleep(300);
                client.runTick(false);
                for (int tick = 0; tick < 20; tick++) ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
            } finally {
                System.setErr(err);
            }
            seen.add("stalled frame reported " + log.toString(StandardCharsets.UTF_8).contains("[SR-FD] "));
            return seen;
        }
    }
}

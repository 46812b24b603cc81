/*
 * Packs the inputs a server world needs for river generation into one compressed NBT blob, and
 * rebuilds from such a blob a detached world that can prepare river regions without the server.
 * capture writes the seed, height range, read lattice cell, optional fast-path spec, encoded chunk
 * generator, four worldgen registries, engine config bytes and per-biome wetness, cohesion and
 * barred sets. restore reads the same keys back, lays the sent registries over the local ones,
 * decodes the generator against them and builds a river engine whose regions go to a temporary
 * folder. The returned World answers height queries, builds region bytes, and must be closed to
 * remove that folder.
 */
package dev.pritavan.offload;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import dev.pritavan.Constants;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.config.StreamsConfig;
import dev.pritavan.core.plate.PlateKey;
import dev.pritavan.core.river.RiverNetwork;
import dev.pritavan.core.terrain.ReadLattice;
import dev.pritavan.core.terrain.WetnessSampler;
import dev.pritavan.platform.Services;
import dev.pritavan.worldgen.FileNetworkStore;
import dev.pritavan.worldgen.RiverCarverFeature;
import dev.pritavan.worldgen.RiverFlowFields;
import dev.pritavan.worldgen.StreamBiomeBlacklist;
import dev.pritavan.worldgen.StreamsWorldgen;
import dev.pritavan.worldgen.compat.WorldgenCompat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

public final class WorldSnapshot {

    /**
     * Both capture and restore filter the worldgen registry list through this set, so changing it
     * changes what is sent and what is loaded together.
     */
    private static final Set<ResourceKey<? extends Registry<?>>> REGISTRIES = Set.of(
            Registries.NOISE, Registries.DENSITY_FUNCTION, Registries.NOISE_SETTINGS,
            Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST);

    private WorldSnapshot() {}

    /**
     * Runs on the host; the engine passed in supplies the heights mode, fast spec, cost verdict,
     * config and biome-bar flag, so it should be the one generating this level.
     */
    public static byte[] capture(ServerLevel level, RiverEngine engine) throws IOException {
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        RegistryAccess access = level.registryAccess();
        // Registry-aware ops let the generator and registry element codecs write registered values
        // as references to their keys rather than inlining them.
        RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, access);

        CompoundTag root = new CompoundTag();
        root.putLong("seed", level.getSeed());
        root.putString("dim", level.dimension().identifier().toString());
        root.putInt("minY", level.getMinY());
        root.putInt("height", level.getHeight());
        root.putBoolean("oceanSkip", Services.PLATFORM.fastOceanSkip());
        // The host snaps its terrain reads to this lattice; the copy reads through the same one.
        root.putInt("cell", ReadLattice.cell());
        // restore accepts only mode 0; any other value makes its heights hook throw when that hook
        // is applied.
        root.putInt("heights", StreamsWorldgen.heightsOf(engine));
        StreamsWorldgen.FastSpec fast = StreamsWorldgen.fastOf(engine);
        // With no fast spec there is no "fast" tag, and restore then leaves the spec null and
        // never sets a cost verdict.
        if (fast != null) {
            CompoundTag fastTag = new CompoundTag();
            fastTag.putInt("policy", fast.gradePolicy());
            fastTag.putBoolean("baked", fast.baked());
            // Doubles travel as raw IEEE bits so they return bit-for-bit identical; 1.0, for
            // example, is stored as 0x3FF0000000000000.
            fastTag.putLongArray("centers", bits(fast.centers()));
            fastTag.putLongArray("bias", bits(fast.bias()));
            // One byte per flag, 1 for true and 0 for false; restore reads any nonzero byte as
            // true.
            byte[] safe = new byte[fast.safe().length];
            for (int i = 0; i < safe.length; i++) safe[i] = (byte) (fast.safe()[i] ? 1 : 0);
            fastTag.putByteArray("safe", safe);
            // The verdict is stored inside the fast tag, so it is only sent, and only applied,
            // when a fast spec exists.
            fastTag.putInt("verdict", engine.estCostVerdict());
            root.put("fast", fastTag);
        }
        root.put("gen", Mc.orThrow(ChunkGenerator.CODEC.encodeStart(ops, generator)));

        // Only a noise-based generator whose settings are a registered entry yields an id here; a
        // direct holder or another generator type gives null, which makes pack send every noise
        // settings entry.
        Identifier ownSettings = generator instanceof NoiseBasedChunkGenerator noise
                ? noise.generatorSettings().unwrapKey().map(ResourceKey::identifier).orElse(null) : null;
        CompoundTag regs = new CompoundTag();
        // Each chosen registry is stored under its registry identifier string, the same key
        // restore looks the list up by.
        for (RegistryDataLoader.RegistryData<?> data : Mc.worldgenRegistries()) {
            if (REGISTRIES.contains(data.key())) {
                regs.put(data.key().identifier().toString(),
                        pack(data, access, ops,
                                data.key().equals(Registries.NOISE_SETTINGS) ? ownSettings : null,
                                level.getServer().getResourceManager()));
            }
        }
        root.put("regs", regs);

        ByteArrayOutputStream cfg = new ByteArrayOutputStream();
        engine.config().write(new DataOutputStream(cfg));
        root.putByteArray("cfg", cfg.toByteArray());

        // Wetness and cohesion are recorded for every biome, keyed by biome id, so the detached
        // copy can answer them without the server.
        CompoundTag wet = new CompoundTag();
        CompoundTag hold = new CompoundTag();
        boolean barPlanned = engine.biomeBarAtPlanning();
        ListTag barred = new ListTag();
        Mc.holders(Mc.registry(access, Registries.BIOME).orElseThrow())
                .forEach(biome -> {
                    String id = biome.key().identifier().toString();
                    wet.putDouble(id, Services.PLATFORM.biomeWetness(biome));
                    hold.putDouble(id, RiverCarverFeature.bankCohesion(level, biome));
                    // Biomes are listed as barred only when the engine applies the bar at planning
                    // time, so otherwise the list is empty and restore's sampler reports that it
                    // bars nothing.
                    if (barPlanned && StreamBiomeBlacklist.isBlocked(biome)) {
                        barred.add(StringTag.valueOf(id));
                    }
                });
        root.put("wet", wet);
        root.put("hold", hold);
        root.put("barred", barred);
        root.putBoolean("barPlanned", barPlanned);

        // 64 KiB is only the starting buffer size; the stream grows as the compressed output
        // needs.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(64 * 1024);
        NbtIo.writeCompressed(root, bytes);
        return bytes.toByteArray();
    }

    /**
     * Writes each registry entry as a compound with "id" and data "d", or only the entry equal to
     * `only` when that is non-null; a registry missing from the access yields an empty list.
     */
    private static <T> ListTag pack(RegistryDataLoader.RegistryData<T> data, RegistryAccess access,
                                    RegistryOps<Tag> ops, Identifier only, ResourceManager files) {
        ListTag out = new ListTag();
        Optional<Registry<T>> registry = Mc.registry(access, data.key());
        if (registry.isEmpty()) return out;
        for (Map.Entry<ResourceKey<T>, T> e : registry.get().entrySet()) {
            Identifier id = e.getKey().identifier();
            if (only != null && !only.equals(id)) continue;
            CompoundTag entry = new CompoundTag();
            entry.putString("id", id.toString());

            Tag written = null;
            boolean faithful = false;
            try {
                written = Mc.orThrow(data.elementCodec().encodeStart(ops, e.getValue()));
                // An encoding counts as faithful only if parsing it back gives a value equal to
                // the original; an element type whose equals does not compare contents therefore
                // always takes the data-file path below.
                faithful = data.elementCodec().parse(ops, written)
                        .result().map(back -> back.equals(e.getValue())).orElse(false);
            } catch (RuntimeException ignored) {
                // a shape this codec cannot write comes from the resources instead
            }
            Tag live = faithful ? written : null;
            if (live == null) {
                // Not written back faithfully: send the element's data file instead
                Identifier file = Identifier.fromNamespaceAndPath(id.getNamespace(),
                        Mc.folderOf(data.key()) + "/" + id.getPath() + ".json");
                try (Reader reader = files.openAsReader(file)) {
                    live = JsonOps.INSTANCE.convertTo(NbtOps.INSTANCE, JsonParser.parseReader(reader));
                } catch (IOException | RuntimeException missing) {
                    // If the file is missing or unreadable, the encoding is sent even though it
                    // did not round-trip; it is null only when encoding itself threw, which leads
                    // to the exception below.
                    live = written;
                }
                if (live == null) throw new IllegalStateException(id + " can be neither written nor found as data");
            }
            entry.put("d", live);
            out.add(entry);
        }
        // Diagnostics run only when the system property is set to "true"; they log the packed
        // count and every key whose path starts with "__", marked bound or unbound.
        if (Boolean.getBoolean("pritavan.offloaddiag")) {
            StringBuilder odd = new StringBuilder();
            Mc.holders(registry.get()).forEach(h -> {
                if (h.key().identifier().getPath().startsWith("__")) {
                    odd.append(' ').append(h.key().identifier()).append(h.isBound() ? "(bound)" : "(UNBOUND)");
                }
            });
            Constants.LOG.info("[SR-OFFLOAD] packed {} of {} ({} keys){}", out.size(),
                    data.key().identifier(), registry.get().keySet().size(), odd);
        }
        return out;
    }

    /**
     * Holds the decoded generator, its random state and height range, and the engine and store
     * writing under a temporary folder that this object owns until close.
     */
    public static final class World {
        private final ChunkGenerator generator;
        private final RandomState randomState;
        private final LevelHeightAccessor heights;
        private final RiverEngine engine;
        private final FileNetworkStore store;
        private final Path dir;

        private World(ChunkGenerator generator, RandomState randomState, LevelHeightAccessor heights,
                      RiverEngine engine, FileNetworkStore store, Path dir) {
            this.generator = generator;
            this.randomState = randomState;
            this.heights = heights;
            this.engine = engine;
            this.store = store;
            this.dir = dir;
        }

        /**
         * Reads the ocean-floor worldgen heightmap from the decoded generator, so no chunk has to
         * exist for the answer.
         */
        public int groundAt(int x, int z) {
            return generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, heights, randomState);
        }

        public String fieldsAt(int x, int z) {
            return fields(randomState, x, z);
        }

        /**
         * Builds the region's network, writes it through the store, and returns the file's bytes,
         * deleting the file afterwards.
         */
        public byte[] build(PlateKey key) throws IOException {
            // The network is computed even when the file already exists; an existing file is
            // reused rather than saved again.
            RiverNetwork net = engine.baseFor(key);
            java.nio.file.Path file = store.fileOf(key);
            if (!java.nio.file.Files.isRegularFile(file)) store.save(key, net);
            // Checked again because save is not relied on to have produced the file; without a
            // file there is nothing to return.
            if (!java.nio.file.Files.isRegularFile(file)) {
                throw new IOException("the region was prepared but could not be written");
            }
            byte[] bytes = java.nio.file.Files.readAllBytes(file);
            // Deleting after reading keeps the folder from filling up, and a later build for the
            // same key writes the file afresh.
            java.nio.file.Files.deleteIfExists(file);
            return bytes;
        }

        public RiverEngine engine() {
            return engine;
        }

        /**
         * Deletes the files directly inside the folder and then the folder; all failures are
         * swallowed, so close never throws and a second call only fails quietly on listing.
         */
        public void close() {
            try (Stream<Path> files = Files.list(dir)) {
                for (Path f : (Iterable<Path>) files::iterator) Files.deleteIfExists(f);
                Files.deleteIfExists(dir);
            } catch (IOException | RuntimeException ignored) {}
        }
    }

    /**
     * Rebuilds a detached world from a captured snapshot: the sent worldgen registries are loaded
     * over the local ones, the generator is decoded against them, and a river engine is set up
     * writing its regions under a temporary folder.
     */
    public static World restore(byte[] packed, RegistryAccess local) throws IOException {
        CompoundTag root = Mc.readCompressed(new ByteArrayInputStream(packed));
        long seed = Mc.getLong(root, "seed");

        // Collects, for each chosen registry, the sent id and data pairs in the order they were
        // packed.
        Map<ResourceKey<? extends Registry<?>>, List<Mc.Sent>> elements = new HashMap<>();
        List<RegistryDataLoader.RegistryData<?>> wanted = new ArrayList<>();
        CompoundTag regs = Mc.getCompound(root, "regs");
        for (RegistryDataLoader.RegistryData<?> data : Mc.worldgenRegistries()) {
            if (!REGISTRIES.contains(data.key())) continue;
            wanted.add(data);
            List<Mc.Sent> entries = new ArrayList<>();
            ListTag list = Mc.getList(regs, data.key().identifier().toString(), false);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = Mc.compoundAt(list, i);
                entries.add(new Mc.Sent(
                        Mc.id(Mc.getString(entry, "id")), entry.get("d")));
            }
            elements.put(data.key(), entries);
        }
        RegistryAccess.Frozen sent = Mc.load(elements, local, wanted);

        // Worldgen registries from the sender; everything else from this world.
        Set<ResourceKey<? extends Registry<?>>> sentKeys = new HashSet<>();
        // Registries that came from the sender are recorded so that their local copies are left
        // out below and each key occurs once in the combined access.
        sent.registries().forEach(r -> sentKeys.add(r.key()));
        RegistryAccess both = new RegistryAccess.ImmutableRegistryAccess(Stream.concat(sent.registries(),
                        local.registries().filter(r -> !sentKeys.contains(r.key()))))
                .freeze();

        // The generator is decoded against the combined access, so its references resolve to the
        // sent worldgen entries.
        ChunkGenerator generator = Mc.orThrow(ChunkGenerator.CODEC.parse(
                RegistryOps.create(NbtOps.INSTANCE, both), root.get("gen")));
        // This check runs before the temporary folder is created, so rejecting an unsupported
        // generator leaves nothing on disk.
        if (!(generator instanceof NoiseBasedChunkGenerator noise)) {
            throw new IOException("this world's generator is not one a region can be prepared for here");
        }
        RandomState randomState = Mc.randomState(noise.generatorSettings().value(), both, seed);
        LevelHeightAccessor heights = LevelHeightAccessor.create(
                Mc.getInt(root, "minY"), Mc.getInt(root, "height"));

        StreamsConfig cfg = StreamsConfig.read(OffloadWire.reader(Mc.getByteArray(root, "cfg")));

        BiomeSource biomeSource = generator.getBiomeSource();
        Climate.Sampler climate = WorldgenCompat.climate(randomState);
        // Captured into the heights hook below: mode 0 passes the vanilla reader through
        // unchanged, any other mode throws when the hook runs.
        int heightsMode = Mc.getInt(root, "heights");
        StreamsWorldgen.FastSpec fast = null;
        int verdict = 0;
        // Without a fast tag the spec stays null and the verdict stays 0, and that 0 is never
        // applied.
        if (Mc.hasCompound(root, "fast")) {
            CompoundTag fastTag = Mc.getCompound(root, "fast");
            byte[] safeBytes = Mc.getByteArray(fastTag, "safe");
            boolean[] safe = new boolean[safeBytes.length];
            for (int i = 0; i < safe.length; i++) safe[i] = safeBytes[i] != 0;
            fast = new StreamsWorldgen.FastSpec(
                    Mc.getInt(fastTag, "policy"),
                    Mc.getBoolean(fastTag, "baked"),
                    doubles(Mc.getLongArray(fastTag, "centers")),
                    doubles(Mc.getLongArray(fastTag, "bias")), safe);
            verdict = Mc.getInt(fastTag, "verdict");
        }

        StreamsWorldgen.SamplerParts parts = StreamsWorldgen.SamplerParts.plain(generator, heights,
                randomState, RiverFlowFields.newClassifier(biomeSource, climate, generator.getSeaLevel()),
                cfg.outletBiomes(), Mc.getBoolean(root, "oceanSkip"), vanilla -> {
                    if (heightsMode == 0) return vanilla;
                    throw new IllegalStateException(
                            "this world's heights are read a way this version does not have");
                }, fast, Mc.getInt(root, "cell"));

        // Biome id to value maps; ids not present fall back to 0.5 in the sampler.
        Map<String, Double> wet = doubles(Mc.getCompound(root, "wet"));
        Map<String, Double> hold = doubles(Mc.getCompound(root, "hold"));
        Set<String> barred = new HashSet<>();
        ListTag barredList = Mc.getList(root, "barred", true);
        for (int i = 0; i < barredList.size(); i++) {
            barred.add(Mc.stringAt(barredList, i));
        }
        // Each query resolves the biome at the block by converting to quarter positions, so blocks
        // 0 to 3 on an axis share quart 0 and block -1 maps to quart -1.
        WetnessSampler wetness = new WetnessSampler() {
            @Override public double wetness(int x, int y, int z) {
                return lookup(wet, at(x, y, z), 0.5);
            }

            @Override public double cohesion(int x, int y, int z) {
                return lookup(hold, at(x, y, z), 0.5);
            }

            @Override public boolean barsAnything() {
                return !barred.isEmpty();
            }

            @Override public boolean barred(int x, int y, int z) {
                // An empty set answers false before any biome is sampled, saving the lookup.
                return !barred.isEmpty() && at(x, y, z).unwrapKey()
                        .map(k -> barred.contains(k.identifier().toString())).orElse(false);
            }

            private net.minecraft.core.Holder<Biome> at(int x, int y, int z) {
                return WorldgenCompat.noiseBiome(biomeSource,
                        QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z), climate);
            }
        };

        // The folder is owned by the returned World and removed by its close.
        java.nio.file.Path dir = Files.createTempDirectory("pritavan-regions");
        FileNetworkStore store = new FileNetworkStore(dir, seed, cfg);
        RiverEngine engine = StreamsWorldgen.detachedEngine(seed, cfg, parts, wetness, store);
        // Copied from the sender so the detached engine applies the biome bar at the same stage as
        // the host.
        engine.setBiomeBarAtPlanning(Mc.getBoolean(root, "barPlanned"));
        // The cost verdict comes from the sender rather than being measured here
        if (fast != null) engine.setEstCostVerdict(verdict);
        return new World(generator, randomState, heights, engine, store, dir);
    }

    /**
     * Describes the noise fields at a position; not read on this version.
     */
    public static String fields(RandomState rs, int x, int z) {
        return "(not read on this version)";
    }

    /**
     * Inverse of doubles(long[]); raw bits keep every value, including NaN payloads, exactly.
     */
    private static long[] bits(double[] values) {
        long[] out = new long[values.length];
        for (int i = 0; i < out.length; i++) out[i] = Double.doubleToRawLongBits(values[i]);
        return out;
    }

    private static double[] doubles(long[] bits) {
        double[] out = new double[bits.length];
        for (int i = 0; i < out.length; i++) out[i] = Double.longBitsToDouble(bits[i]);
        return out;
    }

    /**
     * Reads every key of the compound as a double into a new map.
     */
    private static Map<String, Double> doubles(CompoundTag tag) {
        Map<String, Double> out = new HashMap<>();
        for (String key : Mc.keys(tag)) out.put(key, Mc.getDouble(tag, key));
        return out;
    }

    /**
     * A holder with no registry key or an id missing from the map both give the fallback value.
     */
    private static double lookup(Map<String, Double> byBiome, net.minecraft.core.Holder<Biome> biome, double otherwise) {
        Double v = biome.unwrapKey().map(k -> byBiome.get(k.identifier().toString())).orElse(null);
        return v == null ? otherwise : v;
    }
}

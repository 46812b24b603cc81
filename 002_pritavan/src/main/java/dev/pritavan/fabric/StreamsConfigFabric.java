/*
 * Holds every Fabric setting for stream and lake generation as static volatile fields, filled from
 * two key=value files in the loader's config folder: a common file and a client file. load()
 * creates each file from a built-in commented template when it is absent, lays an older-layout
 * file onto the template while keeping its values, and parses and range-checks each key with a
 * fallback default. It then writes the parsed canonical values back line by line. The config
 * screen reads the file layout through snapshotOrdered and sends edits through setValues, which
 * patches lines in place and reloads. An optional daemon watcher compares content digests of both
 * files and calls load() again when one changes, while the rest of the mod reads settings only
 * through the static getters, several of which clamp values or fall back to the quality preset.
 */
package dev.pritavan.fabric;

import dev.pritavan.Constants;
import dev.pritavan.compat.PhysicsModCompat;
import dev.pritavan.core.config.QualityPreset;
import dev.pritavan.flow.MobFlowOverrides;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Fabric configuration: reads {@code config/pritavan.properties} and the client file
 * {@code config/pritavan-client.properties} into live values, writes edits from the config screen back into
 * the files in place, and can watch the config folder to reload on changes.
 */
public final class StreamsConfigFabric {

    /**
     * Static holder only: the private constructor means no instance is ever made, and every member
     * is reached through the class.
     */
    private StreamsConfigFabric() {
    }

    /**
     * Both names are resolved against FabricLoader's config directory each time they are used, so
     * every read and write looks up the folder again instead of holding a cached path.
     */
    private static final String FILE_NAME = "pritavan.properties";
    /**
     * Client-side settings live in this second file. load() reads it after the common file, so an
     * exception while handling the common file leaves every client value at its previous setting.
     */
    private static final String FILE_NAME_CLIENT = "pritavan-client.properties";

    // Keys.
    private static final String K_GENERATE_STREAMS = "generateStreams";
    private static final String K_GENERATE_LAKES = "generateLakes";
    /**
     * The file key for the preset differs from the field name: the preset is stored under
     * terrainAccuracyLevel, and migrateFile writes the canonical value under this key even when
     * only the older key was present.
     */
    private static final String K_QUALITY_PRESET = "terrainAccuracyLevel";
    // Older key name; still read as a fallback so an existing config keeps working.
    private static final String K_QUALITY_PRESET_LEGACY = "qualityPreset";
    /**
     * Read through parsePlateSize rather than parseInt, because the file may hold the word auto.
     * migrateFile writes auto back for any negative result.
     */
    private static final String K_PLATE_SIZE = "plateSize";
    private static final String K_WETNESS_MULTIPLIER = "wetnessMultiplier";
    private static final String K_WETNESS_DRY_FLOOR = "wetnessDryFloor";
    private static final String K_GROW_DENSITY = "growDensity";
    /**
     * This key and minLengthScope are clamped while loading (0..2000 and 1..3), so an out-of-range
     * entry is rewritten by migrateFile. For example, minLengthScope=7 is stored back as 3.
     */
    private static final String K_MIN_STREAM_LENGTH = "minStreamLength";
    private static final String K_MIN_LENGTH_SCOPE = "minLengthScope";
    private static final String K_RIVER_DRAINAGE_SIZE = "riverDrainageSize";
    private static final String K_LAKE_MIN_AREA = "lakeMinArea";
    private static final String K_LAKE_MAX_AREA = "lakeMaxArea";
    private static final String K_WIDTH_SCALE = "widthScale";
    private static final String K_BASE_WIDTH = "baseWidth";
    private static final String K_MAX_WIDTH = "maxWidth";
    private static final String K_MEANDER_STRENGTH = "meanderStrength";
    private static final String K_STREAM_DEPTH = "streamDepth";
    private static final String K_WIDTH_FOLLOWS_SLOPE = "widthFollowsSlope";
    private static final String K_WIDTH_FOLLOWS_CLIMATE = "widthFollowsClimate";
    private static final String K_WIDTH_VARIATION = "widthVariation";
    private static final String K_DEPTH_FOLLOWS_TERRAIN = "depthFollowsTerrain";
    private static final String K_BEND_ASYMMETRY = "bendAsymmetry";
    private static final String K_CHANNEL_BARS = "channelBars";
    private static final String K_DELTA_MOUTHS = "deltaMouths";
    private static final String K_CONTAINMENT_BERM = "containmentBerm";
    private static final String K_CUSTOM_BANKS = "customBanks";
    private static final String K_VEGETATION = "vegetation";
    private static final String K_ALL_WATER_FLORA = "allWaterFlora";
    private static final String K_ALL_WATER_BANKS = "allWaterBanks";
    private static final String K_BANK_FEATURES = "bankFeatures";
    private static final String K_FLORA_RADIUS = "floraRadius";
    private static final String K_BIOME_BOOST_PERCENT = "biomeBoostPercent";
    /**
     * Free-text list keys like this one are kept as raw strings with no parsing here. Unlike the
     * numeric and boolean keys, they are never rewritten once they exist in the file.
     */
    private static final String K_BIOME_BOOST_BLACKLIST = "biomeBoostBlacklist";
    private static final String K_STREAM_BIOME_BLACKLIST = "streamBiomeBlacklist";
    /**
     * Both mob lists are handed to MobFlowOverrides.set on every load, so that copy follows each
     * reload.
     */
    private static final String K_MOBS_HOLD_IN_CURRENT = "mobsHoldInCurrent";
    private static final String K_MOBS_DRIFT_IN_CURRENT = "mobsDriftInCurrent";
    private static final String K_BANK_GRASS_PERCENT = "bankGrassPercent";
    private static final String K_UNDERWATER_FLORA = "underwaterFlora";
    private static final String K_UNDERWATER_FLORA_PERCENT = "underwaterFloraPercent";
    private static final String K_UNDERWATER_FLORA_BIOME_BLACKLIST = "underwaterFloraBiomeBlacklist";
    private static final String K_SPILL_OVER_WATER = "spillOverWater";
    private static final String K_SPILL_STREAMS_ONLY = "spillOnStreamsOnly";
    private static final String K_FAST_CHUNK_LOADING = "fastChunkLoading";
    private static final String K_BOATS_FLOAT = "boatsFloatOnFlowingWater";
    private static final String K_WATER_MOBS_IGNORE_FLOW = "waterMobsIgnoreFlow";
    private static final String K_ITEM_DRIFT_SPEED = "itemDriftSpeed";
    private static final String K_VESSEL_DRIFT_SPEED = "vesselDriftSpeed";
    private static final String K_VANILLA_WATER_FLOW = "vanillaWaterFlow";
    private static final String K_LEGACY_STREAM_FLUID = "legacyStreamFluid";
    private static final String K_FLOW_VANILLA_RIVERS = "flowVanillaRivers";
    private static final String K_RIVER_SEAM_AGREEMENT = "riverSeamAgreement";
    private static final String K_RETERRAFORGED_COMPAT = "reterraforgedCompat";
    private static final String K_BAKED_FLUID_WFF = "bakedFluidWhenFlowingFluids";
    private static final String K_OUTLET_BIOMES = "outletBiomes";
    /**
     * Read as a 0..1 mode through parseMode, so the file may also hold true or false for it.
     */
    private static final String K_PHYSICS_MOD_WATER = "physicsModWater";
    private static final String K_FORCE_BAKED_FLUID = "forceBakedFluid";
    private static final String K_STREAM_BUBBLES = "streamBubbles";
    private static final String K_WATER_AMBIENCE = "waterAmbience";
    private static final String K_MAX_STREAM_PARTICLES = "maxStreamParticlesPerTick";
    private static final String K_STREAM_PARTICLE_SCAN_RADIUS = "streamParticleScanRadius";
    private static final String K_PARTICLES_ON_VANILLA_WATER = "particlesOnVanillaWater";
    private static final String K_STREAM_DEBRIS = "streamDebris";
    private static final String K_PARTICLE_SIZE = "particleSize";
    /**
     * The field is particleRate but the key in the client file is particleDensity. Any edit map
     * passed to setValues must use the file key, because editProperties matches lines by key text.
     */
    private static final String K_PARTICLE_RATE = "particleDensity";
    private static final String K_LOADING_NOTICE = "loadingNotice";
    private static final String K_CONNECT_NEARBY_WATER = "connectNearbyWater";
    private static final String K_CONNECT_RADIUS = "connectRadius";
    /**
     * Both rebiome keys are 0..2 modes read with parseMode, so true in the file means 2 and false
     * means 0.
     */
    private static final String K_REBIOME_STREAMS = "rebiomeStreams";
    private static final String K_REBIOME_LAKES = "rebiomeLakes";
    private static final String K_WELCOME_MESSAGE = "welcomeMessage";

    // Defaults.
    private static final boolean D_GENERATE_STREAMS = true;
    private static final boolean D_GENERATE_LAKES = true;
    /**
     * Also the fallback when the preset is missing under both its current and legacy key, or names
     * no enum constant.
     */
    private static final QualityPreset D_QUALITY_PRESET = QualityPreset.MEDIUM;
    /**
     * Kept as a string because it is appended verbatim into the template. On the first load,
     * parsePlateSize turns it into -1 and migrateFile rewrites the line to plateSize=auto.
     */
    private static final String D_PLATE_SIZE = "-1";
    /**
     * Bounds for a non-negative plate size. parsePlateSize clamps into them, so 100 becomes 256
     * and 10000 becomes 8192, while any negative number means follow the preset.
     */
    private static final int PLATE_SIZE_MIN = 256;
    private static final int PLATE_SIZE_MAX = 8192;
    private static final double D_WETNESS_MULTIPLIER = 1.0;
    private static final double D_WETNESS_DRY_FLOOR = 0.02;
    private static final double D_GROW_DENSITY = 0.75;
    private static final int D_MIN_STREAM_LENGTH = 50;
    /**
     * riverDrainageSize is clamped to 1..3 on load, so this default is the low end of the allowed
     * range.
     */
    private static final int D_RIVER_DRAINAGE_SIZE = 1;
    private static final double D_LAKE_MIN_AREA = 1024.0;
    /**
     * Passed through unchanged by this class. No clamp applies to either lake area.
     */
    private static final double D_LAKE_MAX_AREA = 0.0;
    private static final double D_WIDTH_SCALE = 1.0;
    private static final double D_BASE_WIDTH = 0.4;
    private static final double D_MAX_WIDTH = 16.0;
    private static final double D_MEANDER_STRENGTH = 1.2;
    private static final double D_STREAM_DEPTH = 0.24;
    /**
     * The seven shape factors from here through D_DELTA_MOUTHS are all clamped to 0..1 on load. A
     * file value such as 1.5 is therefore read and written back as 1.0.
     */
    private static final double D_WIDTH_FOLLOWS_SLOPE = 0.5;
    private static final double D_WIDTH_FOLLOWS_CLIMATE = 0.5;
    private static final double D_WIDTH_VARIATION = 0.5;
    private static final double D_DEPTH_FOLLOWS_TERRAIN = 0.5;
    private static final double D_BEND_ASYMMETRY = 0.5;
    private static final double D_CHANNEL_BARS = 0.5;
    private static final double D_DELTA_MOUTHS = 0.5;
    private static final boolean D_CONTAINMENT_BERM = true;
    private static final boolean D_CUSTOM_BANKS = true;
    /**
     * -1 in these three int dials means auto. The getters substitute the matching quality-preset
     * field for any negative value, while the raw -1 is what gets written back to the file.
     */
    private static final int D_VEGETATION = -1;
    private static final int D_ALL_WATER_FLORA = -1;
    private static final int D_ALL_WATER_BANKS = -1;
    private static final int D_FLORA_RADIUS = 5;
    /**
     * biomeBoostPercent() clamps this to 0..100 on read. The file keeps whatever number was
     * written, because migrateFile writes back the unclamped field.
     */
    private static final int D_BIOME_BOOST_PERCENT = 4;
    private static final String D_BIOME_BOOST_BLACKLIST = "";
    /**
     * A comma-separated list. This class stores the string as-is and interprets none of its
     * entries.
     */
    private static final String D_STREAM_BIOME_BLACKLIST = "terralith:yellowstone,terrestria:caldera,biomeswevegone:crag_gardens";
    private static final int D_BANK_GRASS_PERCENT = 20;
    /**
     * Negative means follow the preset. underwaterFlora() caps explicit values at 3.
     */
    private static final int D_UNDERWATER_FLORA = -1;
    private static final int D_UNDERWATER_FLORA_PERCENT = 15;
    private static final String D_UNDERWATER_FLORA_BIOME_BLACKLIST = "";
    private static final boolean D_SPILL_OVER_WATER = true;
    private static final boolean D_SPILL_STREAMS_ONLY = true;
    private static final boolean D_FAST_CHUNK_LOADING = true;
    private static final boolean D_BOATS_FLOAT = true;
    private static final boolean D_WATER_MOBS_IGNORE_FLOW = true;
    private static final double D_ITEM_DRIFT_SPEED = 1.5;
    private static final double D_VESSEL_DRIFT_SPEED = 30.0;
    private static final boolean D_VANILLA_WATER_FLOW = true;
    private static final boolean D_LEGACY_STREAM_FLUID = false;
    private static final boolean D_FLOW_VANILLA_RIVERS = true;
    private static final boolean D_RIVER_SEAM_AGREEMENT = true;
    private static final boolean D_RETERRAFORGED_COMPAT = true;
    /**
     * With mode 1, load() calls PhysicsModCompat.silenceWaterEffect() every time the common file
     * is read.
     */
    private static final int D_PHYSICS_MOD_WATER = 1;
    /**
     * Entries that start with # are written as tag names. This class only stores and returns the
     * string.
     */
    private static final String D_OUTLET_BIOMES = "#minecraft:is_river,#minecraft:is_ocean,#c:is_swamp,#c:is_wet";
    private static final boolean D_BAKED_FLUID_WFF = true;
    private static final boolean D_FORCE_BAKED_FLUID = false;
    /**
     * Bubbles mode. streamBubbles() clamps the stored value into 0..2, so 2 is the top of the
     * range.
     */
    private static final int D_STREAM_BUBBLES = 2;
    private static final double D_WATER_AMBIENCE = 1.0;
    /**
     * maxStreamParticles() floors this at 0 but sets no upper limit.
     */
    private static final int D_MAX_STREAM_PARTICLES = 1000;
    /**
     * streamParticleScanRadius() clamps the stored value to 0..512 on read.
     */
    private static final int D_STREAM_PARTICLE_SCAN_RADIUS = 256;
    private static final boolean D_PARTICLES_ON_VANILLA_WATER = true;
    private static final boolean D_STREAM_DEBRIS = true;
    private static final double D_PARTICLE_SIZE = 1.0;
    /**
     * Stored under the key particleDensity and clamped to 0..8 on load.
     */
    private static final double D_PARTICLE_RATE = 1.0;
    private static final boolean D_LOADING_NOTICE = true;
    private static final boolean D_CONNECT_NEARBY_WATER = false;
    /**
     * Any value below 8, this default included, makes connectRadius() return 24.
     */
    private static final int D_CONNECT_RADIUS = -1;
    /**
     * Read with parseMode and max 2, so only 0, 1 and 2 are kept from the file; any other number
     * falls back to this default.
     */
    private static final int D_REBIOME_STREAMS = 1;
    private static final int D_REBIOME_LAKES = 1;
    private static final boolean D_WELCOME_MESSAGE = true;

    // Live values (written by load() / setValues(), read by getters).
    private static volatile boolean generateStreams = D_GENERATE_STREAMS;
    /**
     * Each live field is volatile on its own, so other threads see every single write. However,
     * load() assigns the fields one at a time, so a reader during a load may see some settings new
     * and others still old.
     */
    private static volatile boolean generateLakes = D_GENERATE_LAKES;
    private static volatile QualityPreset qualityPreset = D_QUALITY_PRESET;
    /**
     * -1 means no override. parsePlateSize only ever yields -1 or a value in 256..8192, and
     * plateScale() tests >= 0 to choose between this and the preset's own scale.
     */
    private static volatile int plateSizeOverride = -1;
    private static volatile double wetnessMultiplier = D_WETNESS_MULTIPLIER;
    private static volatile double wetnessDryFloor = D_WETNESS_DRY_FLOOR;
    private static volatile double growDensity = D_GROW_DENSITY;
    private static volatile int minStreamLength = D_MIN_STREAM_LENGTH;
    /**
     * Starts at 2, the same literal load() uses as its fallback and the template writes as the
     * default.
     */
    private static volatile int minLengthScope = 2;
    private static volatile int riverDrainageSize = D_RIVER_DRAINAGE_SIZE;
    private static volatile double lakeMinArea = D_LAKE_MIN_AREA;
    private static volatile double lakeMaxArea = D_LAKE_MAX_AREA;
    private static volatile double widthScale = D_WIDTH_SCALE;
    private static volatile double baseWidth = D_BASE_WIDTH;
    private static volatile double maxWidth = D_MAX_WIDTH;
    private static volatile double meanderStrength = D_MEANDER_STRENGTH;
    private static volatile double streamDepth = D_STREAM_DEPTH;
    private static volatile double widthFollowsSlope = D_WIDTH_FOLLOWS_SLOPE;
    private static volatile double widthFollowsClimate = D_WIDTH_FOLLOWS_CLIMATE;
    private static volatile double widthVariation = D_WIDTH_VARIATION;
    private static volatile double depthFollowsTerrain = D_DEPTH_FOLLOWS_TERRAIN;
    private static volatile double bendAsymmetry = D_BEND_ASYMMETRY;
    private static volatile double channelBars = D_CHANNEL_BARS;
    private static volatile double deltaMouths = D_DELTA_MOUTHS;
    private static volatile boolean containmentBerm = D_CONTAINMENT_BERM;
    private static volatile boolean customBanks = D_CUSTOM_BANKS;
    /**
     * Kept negative for auto. Only the getters resolve it, so migrateFile writes -1 back rather
     * than the preset's number.
     */
    private static volatile int vegetation = D_VEGETATION;
    private static volatile int allWaterFlora = D_ALL_WATER_FLORA;
    private static volatile int allWaterBanks = D_ALL_WATER_BANKS;
    /**
     * Starts at 3, the same literal load() falls back to and the template writes.
     */
    private static volatile int bankFeatures = 3;

    private static volatile int floraRadius = D_FLORA_RADIUS;
    private static volatile int biomeBoostPercent = D_BIOME_BOOST_PERCENT;
    private static volatile String biomeBoostBlacklist = D_BIOME_BOOST_BLACKLIST;
    private static volatile String streamBiomeBlacklist = D_STREAM_BIOME_BLACKLIST;
    /**
     * Starts as an empty list. load() passes both lists to MobFlowOverrides.set after each read,
     * keeping that copy in step with these fields.
     */
    private static volatile String mobsHoldInCurrent = "";
    private static volatile String mobsDriftInCurrent = "";
    private static volatile int bankGrassPercent = D_BANK_GRASS_PERCENT;
    private static volatile int underwaterFlora = D_UNDERWATER_FLORA;
    private static volatile int underwaterFloraPercent = D_UNDERWATER_FLORA_PERCENT;
    private static volatile String underwaterFloraBiomeBlacklist = D_UNDERWATER_FLORA_BIOME_BLACKLIST;
    private static volatile boolean spillOverWater = D_SPILL_OVER_WATER;
    private static volatile boolean spillOnStreamsOnly = D_SPILL_STREAMS_ONLY;
    private static volatile boolean fastChunkLoading = D_FAST_CHUNK_LOADING;
    private static volatile boolean boatsFloatOnFlowingWater = D_BOATS_FLOAT;
    private static volatile boolean waterMobsIgnoreFlow = D_WATER_MOBS_IGNORE_FLOW;
    private static volatile double itemDriftSpeed = D_ITEM_DRIFT_SPEED;
    private static volatile double vesselDriftSpeed = D_VESSEL_DRIFT_SPEED;
    private static volatile boolean vanillaWaterFlow = D_VANILLA_WATER_FLOW;
    private static volatile boolean legacyStreamFluid = D_LEGACY_STREAM_FLUID;
    private static volatile boolean flowVanillaRivers = D_FLOW_VANILLA_RIVERS;
    private static volatile boolean riverSeamAgreement = D_RIVER_SEAM_AGREEMENT;
    private static volatile boolean reterraforgedCompat = D_RETERRAFORGED_COMPAT;
    private static volatile boolean bakedFluidWhenFlowingFluids = D_BAKED_FLUID_WFF;
    private static volatile String outletBiomes = D_OUTLET_BIOMES;
    private static volatile int physicsModWater = D_PHYSICS_MOD_WATER;
    private static volatile boolean forceBakedFluid = D_FORCE_BAKED_FLUID;
    private static volatile int streamBubbles = D_STREAM_BUBBLES;
    /**
     * Stored unclamped. waterAmbience() clamps each read into 0..2.
     */
    private static volatile double waterAmbience = D_WATER_AMBIENCE;
    private static volatile int maxStreamParticles = D_MAX_STREAM_PARTICLES;
    private static volatile int streamParticleScanRadius = D_STREAM_PARTICLE_SCAN_RADIUS;
    private static volatile boolean particlesOnVanillaWater = D_PARTICLES_ON_VANILLA_WATER;
    private static volatile boolean streamDebris = D_STREAM_DEBRIS;
    private static volatile double particleSize = D_PARTICLE_SIZE;
    private static volatile double particleRate = D_PARTICLE_RATE;
    private static volatile boolean loadingNotice = D_LOADING_NOTICE;
    private static volatile boolean connectNearbyWater = D_CONNECT_NEARBY_WATER;
    private static volatile int connectRadius = D_CONNECT_RADIUS;
    private static volatile int rebiomeStreams = D_REBIOME_STREAMS;
    private static volatile int rebiomeLakes = D_REBIOME_LAKES;
    private static volatile boolean welcomeMessage = D_WELCOME_MESSAGE;

    /**
     * Read both Fabric config files into the live values (creating each from its defaults on first run). On any
     * failure the values read so far stay and the rest keep their previous values.
     */
    public static void load() {
        // The whole body shares one catch, so the first exception stops everything after it. If
        // the common file cannot be created or read, the client file is not touched and all client
        // values keep their earlier settings.
        try {
            Path path = FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
            // A new file gets the full template. The template contains the marker refreshComments
            // looks for, so the next step returns at once.
            if (!Files.exists(path)) writeDefaults(path, defaultFileContents());
            // Runs on every load, not only the first, so a file with an older layout is upgraded
            // before its values are parsed.
            refreshComments(path, defaultFileContents());
            Properties p = new Properties();
            try (InputStream in = Files.newInputStream(path)) {
                // Every later lookup reads this table rather than the file, so the values come
                // from the file as it stood after refreshComments.
                p.load(in);
            }

            // Booleans accept only true or false, in any case. A typo such as yes keeps the
            // default, and migrateFile then writes the default back over it.
            generateStreams = parseBool(p, K_GENERATE_STREAMS, D_GENERATE_STREAMS);
            generateLakes = parseBool(p, K_GENERATE_LAKES, D_GENERATE_LAKES);
            // The current key wins. The legacy qualityPreset key is consulted only when the
            // current one is missing.
            String presetRaw = p.getProperty(K_QUALITY_PRESET);
            if (presetRaw == null) presetRaw = p.getProperty(K_QUALITY_PRESET_LEGACY);
            // Matching ignores case: medium becomes MEDIUM, and migrateFile then writes the
            // upper-case name back.
            qualityPreset = parsePreset(presetRaw);
            // The raw string goes to parsePlateSize because the value may be auto rather than a
            // number.
            plateSizeOverride = parsePlateSize(p.getProperty(K_PLATE_SIZE));

            wetnessMultiplier = parseDouble(p, K_WETNESS_MULTIPLIER, D_WETNESS_MULTIPLIER);
            wetnessDryFloor = parseDouble(p, K_WETNESS_DRY_FLOOR, D_WETNESS_DRY_FLOOR);
            // Clamped into 0.1..2.0, so 5 becomes 2.0 and 0 becomes 0.1. An unparseable entry
            // gives the default 0.75 before clamping.
            growDensity = Math.max(0.1D, Math.min(2.0D, parseDouble(p, K_GROW_DENSITY, D_GROW_DENSITY)));
            // Clamped to 0..2000, so a negative length becomes 0 and 5000 becomes 2000.
            minStreamLength = Math.max(0, Math.min(2000, parseInt(p, K_MIN_STREAM_LENGTH, D_MIN_STREAM_LENGTH)));
            // Both this and riverDrainageSize are 1..3 dials: 0 becomes 1 and 9 becomes 3.
            minLengthScope = Math.max(1, Math.min(3, parseInt(p, K_MIN_LENGTH_SCOPE, 2)));
            riverDrainageSize = Math.max(1, Math.min(3, parseInt(p, K_RIVER_DRAINAGE_SIZE, D_RIVER_DRAINAGE_SIZE)));
            // The lake areas and the width, meander and depth knobs are stored as parsed, with no
            // clamp in this class.
            lakeMinArea = parseDouble(p, K_LAKE_MIN_AREA, D_LAKE_MIN_AREA);
            lakeMaxArea = parseDouble(p, K_LAKE_MAX_AREA, D_LAKE_MAX_AREA);
            widthScale = parseDouble(p, K_WIDTH_SCALE, D_WIDTH_SCALE);
            baseWidth = parseDouble(p, K_BASE_WIDTH, D_BASE_WIDTH);
            maxWidth = parseDouble(p, K_MAX_WIDTH, D_MAX_WIDTH);
            meanderStrength = parseDouble(p, K_MEANDER_STRENGTH, D_MEANDER_STRENGTH);
            streamDepth = parseDouble(p, K_STREAM_DEPTH, D_STREAM_DEPTH);
            // Each factor is clamped to 0..1, so -0.3 becomes 0.0.
            widthFollowsSlope = Math.max(0.0, Math.min(1.0, parseDouble(p, K_WIDTH_FOLLOWS_SLOPE, D_WIDTH_FOLLOWS_SLOPE)));
            widthFollowsClimate = Math.max(0.0, Math.min(1.0, parseDouble(p, K_WIDTH_FOLLOWS_CLIMATE, D_WIDTH_FOLLOWS_CLIMATE)));
            widthVariation = Math.max(0.0, Math.min(1.0, parseDouble(p, K_WIDTH_VARIATION, D_WIDTH_VARIATION)));
            depthFollowsTerrain = Math.max(0.0, Math.min(1.0, parseDouble(p, K_DEPTH_FOLLOWS_TERRAIN, D_DEPTH_FOLLOWS_TERRAIN)));
            bendAsymmetry = Math.max(0.0, Math.min(1.0, parseDouble(p, K_BEND_ASYMMETRY, D_BEND_ASYMMETRY)));
            channelBars = Math.max(0.0, Math.min(1.0, parseDouble(p, K_CHANNEL_BARS, D_CHANNEL_BARS)));
            deltaMouths = Math.max(0.0, Math.min(1.0, parseDouble(p, K_DELTA_MOUTHS, D_DELTA_MOUTHS)));
            containmentBerm = parseBool(p, K_CONTAINMENT_BERM, D_CONTAINMENT_BERM);
            customBanks = parseBool(p, K_CUSTOM_BANKS, D_CUSTOM_BANKS);
            // The -1 auto values are kept raw. vegetation(), allWaterFlora() and allWaterBanks()
            // resolve them against the preset at read time.
            vegetation = parseInt(p, K_VEGETATION, D_VEGETATION);
            allWaterFlora = parseInt(p, K_ALL_WATER_FLORA, D_ALL_WATER_FLORA);
            allWaterBanks = parseInt(p, K_ALL_WATER_BANKS, D_ALL_WATER_BANKS);
            // No clamp applies here, and bankFeatures() returns the value exactly as read.
            bankFeatures = parseInt(p, K_BANK_FEATURES, 3);

            // Stored raw. floraRadius() raises anything below 1 to 1, and the percentage getters
            // clamp to 0..100.
            floraRadius = parseInt(p, K_FLORA_RADIUS, D_FLORA_RADIUS);
            biomeBoostPercent = parseInt(p, K_BIOME_BOOST_PERCENT, D_BIOME_BOOST_PERCENT);
            // A free-text list keeps its raw string. An absent key gives the built-in default,
            // while a present but empty key gives an empty string.
            biomeBoostBlacklist = p.getProperty(K_BIOME_BOOST_BLACKLIST, D_BIOME_BOOST_BLACKLIST);
            streamBiomeBlacklist = p.getProperty(K_STREAM_BIOME_BLACKLIST, D_STREAM_BIOME_BLACKLIST);
            mobsHoldInCurrent = p.getProperty(K_MOBS_HOLD_IN_CURRENT, "");
            mobsDriftInCurrent = p.getProperty(K_MOBS_DRIFT_IN_CURRENT, "");
            // Pushes the two raw lists into MobFlowOverrides on every load, including reloads
            // triggered by the watcher or the screen.
            MobFlowOverrides.set(mobsHoldInCurrent, mobsDriftInCurrent);
            bankGrassPercent = parseInt(p, K_BANK_GRASS_PERCENT, D_BANK_GRASS_PERCENT);
            underwaterFlora = parseInt(p, K_UNDERWATER_FLORA, D_UNDERWATER_FLORA);
            underwaterFloraPercent = parseInt(p, K_UNDERWATER_FLORA_PERCENT, D_UNDERWATER_FLORA_PERCENT);
            underwaterFloraBiomeBlacklist = p.getProperty(K_UNDERWATER_FLORA_BIOME_BLACKLIST,
                    D_UNDERWATER_FLORA_BIOME_BLACKLIST);
            spillOverWater = parseBool(p, K_SPILL_OVER_WATER, D_SPILL_OVER_WATER);
            spillOnStreamsOnly = parseBool(p, K_SPILL_STREAMS_ONLY, D_SPILL_STREAMS_ONLY);
            fastChunkLoading = parseBool(p, K_FAST_CHUNK_LOADING, D_FAST_CHUNK_LOADING);
            boatsFloatOnFlowingWater = parseBool(p, K_BOATS_FLOAT, D_BOATS_FLOAT);
            waterMobsIgnoreFlow = parseBool(p, K_WATER_MOBS_IGNORE_FLOW, D_WATER_MOBS_IGNORE_FLOW);
            itemDriftSpeed = parseDouble(p, K_ITEM_DRIFT_SPEED, D_ITEM_DRIFT_SPEED);
            vesselDriftSpeed = parseDouble(p, K_VESSEL_DRIFT_SPEED, D_VESSEL_DRIFT_SPEED);
            vanillaWaterFlow = parseBool(p, K_VANILLA_WATER_FLOW, D_VANILLA_WATER_FLOW);
            legacyStreamFluid = parseBool(p, K_LEGACY_STREAM_FLUID, D_LEGACY_STREAM_FLUID);
            flowVanillaRivers = parseBool(p, K_FLOW_VANILLA_RIVERS, D_FLOW_VANILLA_RIVERS);
            riverSeamAgreement = parseBool(p, K_RIVER_SEAM_AGREEMENT, D_RIVER_SEAM_AGREEMENT);
            reterraforgedCompat = parseBool(p, K_RETERRAFORGED_COMPAT, D_RETERRAFORGED_COMPAT);
            bakedFluidWhenFlowingFluids = parseBool(p, K_BAKED_FLUID_WFF, D_BAKED_FLUID_WFF);
            // Read with getProperty, so an outletBiomes line with an empty value stays empty
            // instead of falling back to the default list.
            outletBiomes = p.getProperty(K_OUTLET_BIOMES, D_OUTLET_BIOMES);
            // With max 1, the file accepts "0", "1", "true" or "false". "2" falls back to the default 1,
            // and "true" gives 1 (see parseMode).
            physicsModWater = parseMode(p, K_PHYSICS_MOD_WATER, D_PHYSICS_MOD_WATER, 1);
            // Called only for mode 1; nothing here runs for mode 0.
            if (physicsModWater == 1) PhysicsModCompat.silenceWaterEffect();
            forceBakedFluid = parseBool(p, K_FORCE_BAKED_FLUID, D_FORCE_BAKED_FLUID);
            connectNearbyWater = parseBool(p, K_CONNECT_NEARBY_WATER, D_CONNECT_NEARBY_WATER);
            // Stored raw. connectRadius() maps anything below 8 to 24.
            connectRadius = parseInt(p, K_CONNECT_RADIUS, D_CONNECT_RADIUS);
            // Both rebiome modes accept 0..2 or true/false. true maps to 2, and an out-of-range
            // number such as 5 keeps the default 1.
            rebiomeStreams = parseMode(p, K_REBIOME_STREAMS, D_REBIOME_STREAMS, 2);
            rebiomeLakes = parseMode(p, K_REBIOME_LAKES, D_REBIOME_LAKES, 2);
            welcomeMessage = parseBool(p, K_WELCOME_MESSAGE, D_WELCOME_MESSAGE);

            // Client file.
            Path clientPath = FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME_CLIENT);
            // The client file goes through the same sequence as the common file (create if absent,
            // refresh layout, read) using its own template.
            if (!Files.exists(clientPath)) writeDefaults(clientPath, defaultClientFileContents());
            refreshComments(clientPath, defaultClientFileContents());
            Properties cp = new Properties();
            try (InputStream in = Files.newInputStream(clientPath)) {
                cp.load(in);
            }
            // Not clamped here. streamBubbles() clamps each read to 0..2, so a file value of 7
            // stays 7 on disk but reads as 2.
            streamBubbles = parseInt(cp, K_STREAM_BUBBLES, D_STREAM_BUBBLES);
            waterAmbience = parseDouble(cp, K_WATER_AMBIENCE, D_WATER_AMBIENCE);
            maxStreamParticles = parseInt(cp, K_MAX_STREAM_PARTICLES, D_MAX_STREAM_PARTICLES);
            streamParticleScanRadius = parseInt(cp, K_STREAM_PARTICLE_SCAN_RADIUS, D_STREAM_PARTICLE_SCAN_RADIUS);
            particlesOnVanillaWater = parseBool(cp, K_PARTICLES_ON_VANILLA_WATER, D_PARTICLES_ON_VANILLA_WATER);
            streamDebris = parseBool(cp, K_STREAM_DEBRIS, D_STREAM_DEBRIS);
            // Particle size is clamped to 0.05..8.0 and density to 0.0..8.0 as they are read.
            // These two are therefore written back clamped, for example particleSize=20 becomes
            // 8.0.
            particleSize = Math.max(0.05D, Math.min(8.0D, parseDouble(cp, K_PARTICLE_SIZE, D_PARTICLE_SIZE)));
            particleRate = Math.max(0.0D, Math.min(8.0D, parseDouble(cp, K_PARTICLE_RATE, D_PARTICLE_RATE)));
            loadingNotice = parseBool(cp, K_LOADING_NOTICE, D_LOADING_NOTICE);

            // Rewrite both files in place so every key holds its canonical value and missing keys are added.
            migrateFile(path, p, clientPath, cp);
        } catch (Exception e) {
            // The exception is passed as the last argument so its stack trace is logged. The
            // method then returns normally, so setValues and the watcher carry on after a failed
            // load.
            Constants.LOG.warn("Failed to load {} -- using defaults", FILE_NAME, e);
        }
    }

    /**
     * The current on-disk settings in file order, for the screen to seed from. Each entry is
     * {@code {key, value, comment, section}}; {@code clientFile} selects the client file. Empty if the file is
     * missing or cannot be read.
     */
    public static List<String[]> snapshotOrdered(boolean clientFile) {
        // Filled only by the loop below. On an exception, the rows collected before it are what is
        // returned.
        List<String[]> out = new ArrayList<>();
        try {
            Path path = FabricLoader.getInstance().getConfigDir()
                    .resolve(clientFile ? FILE_NAME_CLIENT : FILE_NAME);
            // An absent file is not created here; only load() creates files.
            if (Files.exists(path)) {
                StringBuilder comment = new StringBuilder();
                // Keys above the first divider get this section name: GENERAL for the common file,
                // PARTICLES & SOUND for the client file.
                String section = clientFile ? "PARTICLES & SOUND" : "GENERAL";
                // Walks the lines top to bottom, so rows come out in file order. For example, a
                // divider, its description, a blank line, three comment lines and
                // terrainAccuracyLevel=MEDIUM yield one row: the key, MEDIUM, the three lines
                // joined by newlines, and the section PERFORMANCE.
                for (String line : Files.readAllLines(path)) {
                    String t = line.trim();
                    // A blank line cuts the pending comment. Text separated from a key by an empty
                    // line, such as the file header or a section description, is never attached to
                    // it.
                    if (t.isEmpty()) { comment.setLength(0); continue; }
                    if (t.startsWith("#")) {
                        String body = t.substring(1).trim();
                        // A divider is a comment whose body starts with five equals signs.
                        // Removing every = and trimming leaves the section title, so =====
                        // PERFORMANCE ===== gives PERFORMANCE.
                        if (body.startsWith("=====")) {
                            section = body.replace("=", "").trim();
                            comment.setLength(0); // a section header does not hang off the next key
                        } else {
                            // Consecutive comment lines are joined with newlines. Each keeps its
                            // text after the # with surrounding spaces trimmed.
                            if (comment.length() > 0) comment.append('\n');
                            comment.append(body);
                        }
                        continue;
                    }
                    // The split is at the first =, so a value may itself contain = characters.
                    int eq = t.indexOf('=');
                    // eq > 0 skips lines that start with = and lines with no = at all. Both still
                    // clear the pending comment below.
                    if (eq > 0) {
                        // An empty value such as mobsHoldInCurrent= gives an empty string in the
                        // value slot.
                        out.add(new String[]{t.substring(0, eq).trim(), t.substring(eq + 1).trim(),
                                comment.toString(), section});
                    }
                    comment.setLength(0); // a comment only describes the key directly beneath it
                }
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * Sync config edits in from the config screen: patch the given keys into each file IN PLACE (order, dividers
     * and comments preserved), then reload. Keys not passed are left untouched.
     */
    public static void setValues(Map<String, String> common, Map<String, String> client) {
        // Failures while patching are logged, and the reload below still runs, so the live values
        // reflect whatever actually reached the disk.
        try {
            // A null or empty map skips that file entirely, leaving its text and timestamp
            // unchanged.
            if (common != null && !common.isEmpty()) {
                editProperties(FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME), common);
            }
            if (client != null && !client.isEmpty()) {
                editProperties(FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME_CLIENT), client);
            }
        } catch (Exception e) {
            Constants.LOG.warn("Failed to update config from screen", e);
        }
        // Reloading re-reads both files and may rewrite lines through migrateFile. For example, an
        // edited growDensity=3 ends up stored as 2.0.
        load();
        // The digests are taken after load(), so they include any lines migrateFile rewrote. Taken
        // earlier, that rewrite would look like an outside edit.
        recordDigests(); // the screen just wrote the files: don't make the watcher reload its own save.
    }

    /** Replay the commented template over a file that lacks the current layout marker, keeping every value the
     * user already set. */
    private static void refreshComments(Path path, String template) throws IOException {
        // Decoded as UTF-8, the same encoding every write in this class uses.
        String current = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        // Every entry in both templates includes a # Perf: line, so any file written from a
        // current template passes this test and is left alone.
        if (current.contains("# Perf:")) return; // already the new layout
        // A LinkedHashMap keeps keys in file order. editProperties appends any key the template
        // lacks in that same order.
        Map<String, String> existing = new LinkedHashMap<>();
        // Re-reads the file as lines. Only plain key=value lines are kept; comments, blanks and
        // lines starting with = are skipped.
        for (String line : Files.readAllLines(path)) {
            String t = line.trim();
            int eq = t.indexOf('=');
            if (t.isEmpty() || t.startsWith("#") || eq <= 0) continue;
            // Split at the first = with both sides trimmed. A key repeated further down overwrites
            // its earlier value in the map.
            existing.put(t.substring(0, eq).trim(), t.substring(eq + 1).trim());
        }
        // After this write the file holds only template defaults, so the restore on the next line
        // is what keeps the user's settings.
        writeDefaults(path, template); // overwrite with the new commented layout
        // Each saved key is patched onto its template line in place. A key the template does not
        // contain is appended at the end of the file.
        if (!existing.isEmpty()) editProperties(path, existing); // restore the values the user had set
    }

    // --- in-place file migration ---------------------------------------------------------------------------------

    /** Bring both files to the canonical form: each key is rewritten to the value just loaded where it differs,
     * the free-text lists are added only when missing, and the legacy preset key is removed. Only the affected
     * lines change, so dividers and comments survive. */
    private static void migrateFile(Path path, Properties p, Path clientPath, Properties cp) throws IOException {
        // Collects only the lines that differ, so a file already in canonical form is not
        // rewritten unless the legacy key is present.
        Map<String, String> fix = new LinkedHashMap<>();
        // Each canonical string is built the same way the template prints its default
        // (Boolean.toString, Integer.toString or Double.toString form), so a fresh file at
        // defaults produces almost no entries.
        canon(p, fix, K_GENERATE_STREAMS, Boolean.toString(generateStreams));
        canon(p, fix, K_GENERATE_LAKES, Boolean.toString(generateLakes));
        canon(p, fix, K_QUALITY_PRESET, qualityPreset.name());
        // A negative plate size is written as auto. The template's -1 therefore becomes
        // plateSize=auto on the first load.
        canon(p, fix, K_PLATE_SIZE, plateSizeOverride < 0 ? "auto" : Integer.toString(plateSizeOverride));
        // Double.toString gives 1.0 for a file value of 1, so a hand-written whole number is
        // rewritten once into decimal form and then matches from then on.
        canon(p, fix, K_WETNESS_MULTIPLIER, Double.toString(wetnessMultiplier));
        canon(p, fix, K_WETNESS_DRY_FLOOR, Double.toString(wetnessDryFloor));
        canon(p, fix, K_GROW_DENSITY, Double.toString(growDensity));
        canon(p, fix, K_MIN_STREAM_LENGTH, Integer.toString(minStreamLength));
        canon(p, fix, K_MIN_LENGTH_SCOPE, Integer.toString(minLengthScope));
        canon(p, fix, K_RIVER_DRAINAGE_SIZE, Integer.toString(riverDrainageSize));
        canon(p, fix, K_LAKE_MIN_AREA, Double.toString(lakeMinArea));
        canon(p, fix, K_LAKE_MAX_AREA, Double.toString(lakeMaxArea));
        canon(p, fix, K_WIDTH_SCALE, Double.toString(widthScale));
        canon(p, fix, K_BASE_WIDTH, Double.toString(baseWidth));
        canon(p, fix, K_MAX_WIDTH, Double.toString(maxWidth));
        canon(p, fix, K_MEANDER_STRENGTH, Double.toString(meanderStrength));
        canon(p, fix, K_STREAM_DEPTH, Double.toString(streamDepth));
        canon(p, fix, K_WIDTH_FOLLOWS_SLOPE, Double.toString(widthFollowsSlope));
        canon(p, fix, K_WIDTH_FOLLOWS_CLIMATE, Double.toString(widthFollowsClimate));
        canon(p, fix, K_WIDTH_VARIATION, Double.toString(widthVariation));
        canon(p, fix, K_DEPTH_FOLLOWS_TERRAIN, Double.toString(depthFollowsTerrain));
        canon(p, fix, K_BEND_ASYMMETRY, Double.toString(bendAsymmetry));
        canon(p, fix, K_CHANNEL_BARS, Double.toString(channelBars));
        canon(p, fix, K_DELTA_MOUTHS, Double.toString(deltaMouths));
        canon(p, fix, K_CONTAINMENT_BERM, Boolean.toString(containmentBerm));
        canon(p, fix, K_CUSTOM_BANKS, Boolean.toString(customBanks));
        // The raw -1 auto values are written back, not the preset's resolved number, so auto
        // survives the rewrite.
        canon(p, fix, K_VEGETATION, Integer.toString(vegetation));
        canon(p, fix, K_ALL_WATER_FLORA, Integer.toString(allWaterFlora));
        canon(p, fix, K_ALL_WATER_BANKS, Integer.toString(allWaterBanks));
        canon(p, fix, K_BANK_FEATURES, Integer.toString(bankFeatures));
        canon(p, fix, K_FLORA_RADIUS, Integer.toString(floraRadius));
        canon(p, fix, K_BIOME_BOOST_PERCENT, Integer.toString(biomeBoostPercent));
        canon(p, fix, K_BANK_GRASS_PERCENT, Integer.toString(bankGrassPercent));
        canon(p, fix, K_UNDERWATER_FLORA, Integer.toString(underwaterFlora));
        canon(p, fix, K_UNDERWATER_FLORA_PERCENT, Integer.toString(underwaterFloraPercent));
        canon(p, fix, K_SPILL_OVER_WATER, Boolean.toString(spillOverWater));
        canon(p, fix, K_SPILL_STREAMS_ONLY, Boolean.toString(spillOnStreamsOnly));
        canon(p, fix, K_FAST_CHUNK_LOADING, Boolean.toString(fastChunkLoading));
        canon(p, fix, K_BOATS_FLOAT, Boolean.toString(boatsFloatOnFlowingWater));
        canon(p, fix, K_WATER_MOBS_IGNORE_FLOW, Boolean.toString(waterMobsIgnoreFlow));
        canon(p, fix, K_ITEM_DRIFT_SPEED, Double.toString(itemDriftSpeed));
        canon(p, fix, K_VESSEL_DRIFT_SPEED, Double.toString(vesselDriftSpeed));
        canon(p, fix, K_VANILLA_WATER_FLOW, Boolean.toString(vanillaWaterFlow));
        canon(p, fix, K_LEGACY_STREAM_FLUID, Boolean.toString(legacyStreamFluid));
        canon(p, fix, K_FLOW_VANILLA_RIVERS, Boolean.toString(flowVanillaRivers));
        canon(p, fix, K_RIVER_SEAM_AGREEMENT, Boolean.toString(riverSeamAgreement));
        canon(p, fix, K_RETERRAFORGED_COMPAT, Boolean.toString(reterraforgedCompat));
        // outletBiomes is handled like the free-text lists: added when missing, never rewritten.
        appendIfMissing(p, fix, K_OUTLET_BIOMES, outletBiomes);
        canon(p, fix, K_PHYSICS_MOD_WATER, Integer.toString(physicsModWater));
        canon(p, fix, K_BAKED_FLUID_WFF, Boolean.toString(bakedFluidWhenFlowingFluids));
        canon(p, fix, K_FORCE_BAKED_FLUID, Boolean.toString(forceBakedFluid));
        canon(p, fix, K_CONNECT_NEARBY_WATER, Boolean.toString(connectNearbyWater));
        canon(p, fix, K_CONNECT_RADIUS, Integer.toString(connectRadius));
        canon(p, fix, K_REBIOME_STREAMS, Integer.toString(rebiomeStreams));
        canon(p, fix, K_REBIOME_LAKES, Integer.toString(rebiomeLakes));
        canon(p, fix, K_WELCOME_MESSAGE, Boolean.toString(welcomeMessage));
        // Free-text lists: only added when absent, never rewritten.
        appendIfMissing(p, fix, K_BIOME_BOOST_BLACKLIST, biomeBoostBlacklist);
        appendIfMissing(p, fix, K_STREAM_BIOME_BLACKLIST, streamBiomeBlacklist);
        appendIfMissing(p, fix, K_MOBS_HOLD_IN_CURRENT, mobsHoldInCurrent);
        appendIfMissing(p, fix, K_MOBS_DRIFT_IN_CURRENT, mobsDriftInCurrent);
        appendIfMissing(p, fix, K_UNDERWATER_FLORA_BIOME_BLACKLIST, underwaterFloraBiomeBlacklist);

        // Drop the legacy preset key; its value now lives under the current key.
        boolean dropLegacy = p.getProperty("qualityPreset") != null;
        // editProperties runs first so the current preset key is in place before the legacy line
        // goes. canon has already queued that key because the file lacked it.
        if (!fix.isEmpty() || dropLegacy) {
            editProperties(path, fix);
            // removeKeyLine deletes every line that starts with qualityPreset=, leaving the value
            // under the current key as the only one.
            if (dropLegacy) removeKeyLine(path, "qualityPreset");
        }

        // The client file gets its own fix map and its own write; the legacy key only applies to
        // the common file.
        Map<String, String> cfix = new LinkedHashMap<>();
        canon(cp, cfix, K_STREAM_BUBBLES, Integer.toString(streamBubbles));
        canon(cp, cfix, K_WATER_AMBIENCE, Double.toString(waterAmbience));
        canon(cp, cfix, K_MAX_STREAM_PARTICLES, Integer.toString(maxStreamParticles));
        canon(cp, cfix, K_STREAM_PARTICLE_SCAN_RADIUS, Integer.toString(streamParticleScanRadius));
        canon(cp, cfix, K_PARTICLES_ON_VANILLA_WATER, Boolean.toString(particlesOnVanillaWater));
        canon(cp, cfix, K_STREAM_DEBRIS, Boolean.toString(streamDebris));
        canon(cp, cfix, K_PARTICLE_SIZE, Double.toString(particleSize));
        canon(cp, cfix, K_PARTICLE_RATE, Double.toString(particleRate));
        canon(cp, cfix, K_LOADING_NOTICE, Boolean.toString(loadingNotice));
        // Written only when something differs. A client file already at canonical values is not
        // rewritten, so it raises no modify event for the watcher.
        if (!cfix.isEmpty()) editProperties(clientPath, cfix);
    }

    /** Record {@code fix.put(key, want)} only when the loaded value differs from (or is absent from) the file. */
    private static void canon(Properties p, Map<String, String> fix, String key, String want) {
        // got is the text from the file before any clamping, and trimming means surrounding spaces
        // alone cause no rewrite. For example, growDensity=0.75 matches, but growDensity=.75
        // parses to the same number yet differs as text, so 0.75 is queued.
        String got = p.getProperty(key);
        if (got == null || !got.trim().equals(want)) fix.put(key, want);
    }

    /** Record {@code key=value} only when the key is absent from the file, so an existing value is never
     * overwritten. */
    private static void appendIfMissing(Properties p, Map<String, String> fix, String key, String value) {
        // Presence is what counts: a key with an empty value is present and is kept as it is.
        if (p.getProperty(key) == null) {
            fix.put(key, value);
        }
    }

    /** Remove every {@code key=} line from a properties file in place (no-op when absent). */
    private static void removeKeyLine(Path path, String key) throws IOException {
        // Reads the whole file as one UTF-8 string so the multiline pattern can run over it.
        String text = Files.readString(path, StandardCharsets.UTF_8);
        // Anchored to a line start in multiline mode, the pattern also consumes the line break
        // through \R?, so the line disappears instead of leaving a blank. An indented or
        // commented-out occurrence does not match, and Pattern.quote keeps the key's characters
        // literal.
        String out = text.replaceAll("(?m)^" + Pattern.quote(key) + "\\s*=.*\\R?", "");
        // Skips the write when nothing matched, so an absent key leaves the file and its timestamp
        // alone.
        if (!out.equals(text)) Files.writeString(path, out, StandardCharsets.UTF_8);
    }

    /** Patch {@code key=value} lines into the file IN PLACE: a key already present is rewritten where it stands,
     * a new key is appended at the end -- so dividers/comments/order are preserved. Keys absent from
     * {@code values} are untouched. Creates the file if missing. */
    private static void editProperties(Path path, Map<String, String> values) throws IOException {
        // An absent file is treated as empty text, so every key ends up appended in map order.
        String text = Files.exists(path) ? Files.readString(path, StandardCharsets.UTF_8) : "";
        // Each entry is applied to the text produced by the previous one, so a later entry can
        // match a line that an earlier entry appended.
        for (Map.Entry<String, String> e : values.entrySet()) {
            // The value is written verbatim, with no properties escaping applied.
            String line = e.getKey() + "=" + e.getValue();
            // Matches a line that starts with the key followed directly by optional spaces and =.
            // A longer key sharing the prefix, such as growDensityX=, does not match, nor does a
            // line that starts with #.
            Pattern keyLine = Pattern.compile(
                    "(?m)^" + Pattern.quote(e.getKey()) + "\\s*=.*$");
            // One matcher tests and a fresh matcher does the replacement. replaceFirst changes
            // only the first matching line, so a later duplicate of the key stays as it was.
            if (keyLine.matcher(text).find()) {
                // quoteReplacement stops a $ or backslash in the value from being read as a group
                // reference or escape.
                text = keyLine.matcher(text).replaceFirst(Matcher.quoteReplacement(line));
            } else {
                // Adds a separating newline only when the text is non-empty and lacks a trailing
                // one. For example, text a=1 plus key b with value 2 gives a=1, newline, b=2,
                // newline.
                text = text + (text.endsWith("\n") || text.isEmpty() ? "" : "\n") + line + "\n";
            }
        }
        // Creates the config folder if needed, since this may be called for a path whose folder
        // does not exist yet.
        if (path.getParent() != null) Files.createDirectories(path.getParent());
        // One write of the whole patched text replaces the previous contents.
        Files.writeString(path, text, StandardCharsets.UTF_8);
    }

    /**
     * Overwrites any existing file with the given text, creating parent folders first. An I/O
     * failure is rethrown unchecked so it reaches load()'s catch or the caller of refreshComments.
     */
    private static void writeDefaults(Path path, String contents) {
        try {
            if (path.getParent() != null) Files.createDirectories(path.getParent());
            // newOutputStream with no options creates the file or truncates an existing one before
            // writing.
            try (OutputStream out = Files.newOutputStream(path)) {
                out.write(contents.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Builds the common-file template. Each entry is comment lines, then key=default, then a blank
     * line: the blank line ends the entry for snapshotOrdered, and each entry's # Perf: line is
     * the marker refreshComments checks for. Values go through StringBuilder.append, so doubles
     * print in Double.toString form and match canon's strings.
     */
    private static String defaultFileContents() {
        StringBuilder sb = new StringBuilder();
        // These header lines are followed by a blank line, so snapshotOrdered attaches them to no
        // key.
        sb.append("# Streams Reflowing -- Fabric configuration\n");
        sb.append("# Plain key=value properties. Edit and restart to apply (no hot reload on Fabric).\n");
        sb.append("# Mirrors the NeoForge config (config/pritavan-common.toml).\n\n");

        sb.append("# GENERATE STREAMS -- carve this mod's streams and rivers into newly generated land.\n");
        sb.append("#   true  = streams are carved (the normal mod).\n");
        sb.append("#   false = no streams anywhere; lakes below can still form on their own.\n");
        sb.append("# With BOTH this and generateLakes off, the mod does no terrain work at all -- no height sampling, no\n");
        sb.append("# watershed building -- and world generation costs exactly what it would without the mod installed.\n");
        sb.append("# Perf: THE BIGGEST DIAL, together with generateLakes.\n");
        sb.append("# World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.\n");
        // Appending the boolean prints true or false, the same text canon compares against.
        sb.append(K_GENERATE_STREAMS).append('=').append(D_GENERATE_STREAMS).append("\n\n");

        sb.append("# GENERATE LAKES -- fill the basins this mod finds with lakes, in newly generated land.\n");
        sb.append("#   true  = lakes form (the normal mod).\n");
        sb.append("#   false = no lakes; streams above route to the sea and to rivers instead.\n");
        sb.append("# With BOTH this and generateStreams off, the mod does no terrain work at all.\n");
        sb.append("# Perf: THE BIGGEST DIAL, together with generateStreams.\n");
        sb.append("# World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.\n");
        sb.append(K_GENERATE_LAKES).append('=').append(D_GENERATE_LAKES).append("\n\n");

        sb.append("# Mark carved streams as a river biome after they are placed, so a stream reads as a river for fish and\n");
        sb.append("# mob spawns, ambience and water colour. Runs AFTER every other feature, so it never changes what the\n");
        sb.append("# surrounding biome placed.\n");
        sb.append("#   0 = off: streams keep the biome they run through.\n");
        sb.append("#   1 = rebiome as river (default): the best matching river biome for your world -- vanilla's river, or a\n");
        sb.append("#       terrain mod's own river variant where one fits the surrounding land.\n");
        sb.append("#   2 = chameleon river: this mod's own river biome, which takes its water colour from the land around it,\n");
        sb.append("#       so a stream through a swamp keeps swamp-coloured water instead of turning river-blue.\n");
        sb.append("# Perf: light. One extra pass over each new chunk at generation.\n");
        sb.append("# World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.\n");
        // The rebiome and welcome keys come before the first divider, so snapshotOrdered files
        // them under GENERAL.
        sb.append(K_REBIOME_STREAMS).append('=').append(D_REBIOME_STREAMS).append("\n\n");

        sb.append("# The same for the LAKES this mod fills, and independent of the stream setting -- either can run on its own.\n");
        sb.append("#   0 = off: lakes keep the biome they sit in.\n");
        sb.append("#   1 = rebiome as river (default): the best matching river biome for your world.\n");
        sb.append("#   2 = chameleon river: this mod's own river biome, tinted from the land around it.\n");
        sb.append("# Perf: light. One extra pass over each new chunk at generation.\n");
        sb.append("# World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.\n");
        sb.append(K_REBIOME_LAKES).append('=').append(D_REBIOME_LAKES).append("\n\n");

        sb.append("# Show the one-time Streams Reflowing notice in chat the first time this world is opened.\n");
        sb.append("#   true = show it once per world (default).  false = never show it.\n");
        sb.append("# Perf: none.\n");
        sb.append("# World: safe on an existing world -- applies the moment you save, everywhere.\n");
        sb.append(K_WELCOME_MESSAGE).append('=').append(D_WELCOME_MESSAGE).append("\n\n");

        // A divider line: snapshotOrdered turns it into the section name PERFORMANCE for every key
        // below it until the next divider.
        sb.append("# ===================== PERFORMANCE =====================\n");
        sb.append("# How FAST vs. how GOOD generation is. CPU at world-gen time only; each region builds once and is\n");
        // The blank line after the section description keeps it from becoming the first key's
        // comment.
        sb.append("# saved to disk forever, so the cost is one-time per area.\n\n");

        sb.append("# The one dial that sets the advanced knobs together. Higher = finer, more accurate rivers but a\n");
        sb.append("# longer one-time build per region; lower = coarser, near-instant.\n");
        sb.append("#   POTATO ~3s/region | LOW ~8s | MEDIUM ~15s (default) | HIGH ~45s | EXTREME ~4min | MAX ~45min\n");
        sb.append("# (Rough, per region, on heavy Tectonic; vanilla is far cheaper.)\n");
        sb.append("# Allowed: POTATO, LOW, MEDIUM, HIGH, EXTREME, MAX.\n");
        sb.append("# Perf: THE MAIN SPEED DIAL (see the per-level timings above). One-time per region.\n");
        sb.append("# World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.\n");
        // Writes the enum constant's name, MEDIUM by default, which is exactly the form canon
        // expects.
        sb.append(K_QUALITY_PRESET).append('=').append(D_QUALITY_PRESET.name()).append("\n\n");

        sb.append("# Watershed (region) size in blocks -- how large one continuous stream system is before it hands off\n");
        sb.append("# to the next. -1 = auto (follow the quality preset; recommended). Otherwise 256 to 8192.\n");
        sb.append("#   RECOMMENDED: leave at auto for live gameplay. Raising it can cause worldgen pauses when you\n");
        sb.append("#   cross a watershed border (each build covers more ground at once).\n");
        sb.append("#   For PRE-GENERATED worlds, larger watersheds produce stream systems that reach much further\n");
        sb.append("#   inland, at overall similar total generation time. New chunks only.\n");
        sb.append("#   NOTE: while pre-generating, the generation status can appear FROZEN/paused as a stream region\n");
        sb.append("#   builds -- chunk generation waits for that watershed to finish, then resumes. This is normal;\n");
        sb.append("#   larger sizes make each pause longer but less frequent.\n");
        sb.append("# Perf: major. Larger = longer pauses when crossing a border, but fewer of them.\n");
        sb.append("# World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.\n");
        // Writes -1 here. The first load reads it as auto and rewrites the line to plateSize=auto.
        sb.append(K_PLATE_SIZE).append('=').append(D_PLATE_SIZE).append("\n\n");

        sb.append("# ===================== APPEARANCE =====================\n");
        sb.append("# How streams LOOK. No meaningful speed cost. Network-changing knobs apply to NEW chunks only.\n\n");

        sb.append("# WETNESS -- how much water flows through the land overall, like turning up the rainfall. Scales the\n");
        sb.append("# drainage every cell sheds, so it does two things at once the way real discharge does:\n");
        sb.append("#   HIGHER = more streams AND wider, deeper rivers everywhere. LOWER = a drier, sparser, thinner land.\n");
        sb.append("# The master 'how wet is the continent' dial. For branch fineness use growDensity; width alone, widthScale.\n");
        sb.append("#   Default 1.0.\n");
        sb.append("# Perf: moderate at generation. More water = more channels to route and carve.\n");
        sb.append("# World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.\n");
        // A double prints as 1.0, matching canon's Double.toString form, so no rewrite follows on
        // a fresh file.
        sb.append(K_WETNESS_MULTIPLIER).append('=').append(D_WETNESS_MULTIPLIER).append("\n\n");

        sb.append("# DRY-BIOME STREAM FLOOR -- the minimum share of streams (and humidity-scaled lake fill) that still\n");
        sb.append("# form in the very driest biomes (deserts, badlands). 0.0 = fully-dry biomes get NO streams at all;\n");
        sb.append("#   0.02 keeps ~2%, so a desert still has the occasional wash or oasis pond. Default 0.02.\n");
        sb.append("# Perf: negligible.\n");
        sb.append("# World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.\n");
        sb.append(K_WETNESS_DRY_FLOOR).append('=').append(D_WETNESS_DRY_FLOOR).append("\n\n");

        sb.append("# How finely streams BRANCH -- how much upstream drainage a cell needs to become a stream.\n");
        sb.append("#   LOWER = more, finer tributaries (denser, more fractal).\n");
        sb.append("#   ABOVE 1.0 = sparser than the classic network: only the better-fed channels form, so a\n");
        sb.append("#   valley carries a single stream instead of a branching set. 2.0 is the sparsest.\n");
        sb.append("#   Range 0.1 to 2.0. Default 0.75.\n");
        sb.append("# Perf: moderate at generation. Lower values mean many more channels to carve.\n");
        sb.append("# World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.\n");
        sb.append(K_GROW_DENSITY).append('=').append(D_GROW_DENSITY).append("\n\n");

        sb.append("# SHORTEST STREAM -- the shortest stream, in BLOCKS, allowed to run from its own source\n");
        sb.append("# straight into the sea. Anything shorter is dropped, which clears the short nubs that\n");
        sb.append("# otherwise dot a coastline. Streams joining another stream are never affected;\n");
        sb.append("# which shorelines it guards is the setting below. 0 = keep every stream.\n");
        sb.append("# Dry biomes are always exempt.\n");
        sb.append("# Default 50. New chunks only.\n");
        sb.append("# Perf: negligible (it only removes streams).\n");
        sb.append("# World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.\n");
        sb.append(K_MIN_STREAM_LENGTH).append('=').append(D_MIN_STREAM_LENGTH).append("\n\n");

        sb.append("# WHICH WATER the shortest-stream rule guards. The setting above clears short stubs; this says\n");
        sb.append("# which shorelines it clears them from.\n");
        sb.append("#   1 = the ocean only.  2 = the ocean and rivers (default).  3 = those and lakes too.\n");
        sb.append("# Streams that join another stream are never affected, and dry biomes stay exempt, whatever this says.\n");
        sb.append("# Perf: negligible. World: CHANGES THE STREAM NETWORK -- takes effect after a reload, in new chunks only.\n");
        // The literal 2 matches the minLengthScope field's start value and load()'s fallback.
        sb.append(K_MIN_LENGTH_SCOPE).append('=').append(2).append("\n\n");

        sb.append("# VANILLA-RIVER DRAINAGE AREA -- how large an area each river flow computation covers, as a\n");
        sb.append("# factor of the watershed size. Larger areas let long rivers find their real ocean outlet, so\n");
        sb.append("# their current runs the right way for their whole length.\n");
        sb.append("#   1 = watershed-sized.  2 = twice the watershed (default).  3 = four times.\n");
        sb.append("# Each area is computed once in the background and saved with the world; larger areas take\n");
        sb.append("# proportionally longer before distant river water starts moving. New chunks only.\n");
        sb.append("# Perf: moderate background work. Each step up covers four times the area.\n");
        sb.append("# World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.\n");
        sb.append(K_RIVER_DRAINAGE_SIZE).append('=').append(D_RIVER_DRAINAGE_SIZE).append("\n\n");

        sb.append("# SMALLEST LAKE -- the smallest basin (in blocks of water surface area) that fills as a lake.\n");
        sb.append("#   1024 is roughly a 32x32 pond. Lower = more small ponds; higher = only sizable lakes.\n");
        sb.append("#   Default 1024. New chunks only.\n");
        sb.append("# Perf: light. Lower values leave many more small basins to evaluate.\n");
        sb.append("# World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.\n");
        sb.append(K_LAKE_MIN_AREA).append('=').append(D_LAKE_MIN_AREA).append("\n\n");

        sb.append("# LARGEST LAKE -- the largest lake (in blocks of water surface area) allowed to form.\n");
        sb.append("#   0 = automatic. New chunks only.\n");
        sb.append("# Perf: negligible.\n");
        sb.append("# World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.\n");
        sb.append(K_LAKE_MAX_AREA).append('=').append(D_LAKE_MAX_AREA).append("\n\n");

        sb.append("# How WIDE rivers get for a given drainage area.\n");
        sb.append("#   HIGHER = broader rivers. LOWER = narrow, creek-like. maxWidth still caps the main stem. Default 1.0.\n");
        sb.append("# Perf: negligible. Shape only.\n");
        sb.append("# World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.\n");
        sb.append(K_WIDTH_SCALE).append('=').append(D_WIDTH_SCALE).append("\n\n");

        sb.append("# Headwater thinness -- the minimum half-width a stream starts at (it tapers to a point above this).\n");
        sb.append("#   HIGHER = chunkier sources. LOWER = finer, threadier headwaters. Default 0.4.\n");
        sb.append("# Perf: negligible. Shape only.\n");
        sb.append("# World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.\n");
        sb.append(K_BASE_WIDTH).append('=').append(D_BASE_WIDTH).append("\n\n");

        sb.append("# The widest a river can reach -- the half-width cap on the biggest main stem (near the ocean).\n");
        sb.append("#   HIGHER = broad rivers. LOWER = everything stays creek-sized. Default 16.0.\n");
        sb.append("# Perf: negligible. Shape only.\n");
        sb.append("# World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.\n");
        sb.append(K_MAX_WIDTH).append('=').append(D_MAX_WIDTH).append("\n\n");

        sb.append("# How much streams WIND (steep reaches straighten automatically).\n");
        sb.append("#   HIGHER = lazier, more meandering. LOWER = straighter, more direct. Default 1.2.\n");
        sb.append("# Perf: negligible. Shape only.\n");
        sb.append("# World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.\n");
        sb.append(K_MEANDER_STRENGTH).append('=').append(D_MEANDER_STRENGTH).append("\n\n");

        sb.append("# How DEEP streams carve in, as a fraction of their width (smooth bowl, deepest at the center).\n");
        sb.append("#   HIGHER = deeper, more incised. LOWER = shallow, flatter beds. Default 0.24 (~1/4 of width). Carve-only.\n");
        sb.append("# Perf: negligible. Shape only.\n");
        sb.append("# World: safe on an existing world, but takes effect only after the world is RELOADED (quit to title and reopen, or restart the server) -- and then only in newly generated chunks.\n");
        sb.append(K_STREAM_DEPTH).append('=').append(D_STREAM_DEPTH).append("\n\n");

        sb.append("# Stream width follows the ground: STEEP reaches run narrower, FLAT reaches spread wider -- and a flat reach over\n");
        sb.append("# loose sandy or gravelly ground opens out very wide and shallow, as a river does over fine sediment or in a delta.\n");
        sb.append("#   0 = off (width depends on drainage alone).  1 = full effect.\n");
        sb.append("# Default 0.5.\n");
        sb.append("# Perf: negligible. Shape only.\n");
        sb.append("# World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.\n");
        sb.append(K_WIDTH_FOLLOWS_SLOPE).append('=').append(D_WIDTH_FOLLOWS_SLOPE).append("\n\n");

        sb.append("# Stream width follows the climate: for the same drainage, streams in WET biomes run wider and in DRY biomes\n");
        sb.append("# narrower.\n");
        sb.append("#   0 = off.  1 = full effect.\n");
        sb.append("# Default 0.5.\n");
        sb.append("# Perf: negligible. Shape only.\n");
        sb.append("# World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.\n");
        sb.append(K_WIDTH_FOLLOWS_CLIMATE).append('=').append(D_WIDTH_FOLLOWS_CLIMATE).append("\n\n");

        sb.append("# Natural wander in stream width along its course -- a reach pinches and broadens instead of growing evenly.\n");
        sb.append("#   0 = off (even growth).  1 = full wander.\n");
        sb.append("# Default 0.5.\n");
        sb.append("# Perf: negligible. Shape only.\n");
        sb.append("# World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.\n");
        sb.append(K_WIDTH_VARIATION).append('=').append(D_WIDTH_VARIATION).append("\n\n");

        sb.append("# Stream depth follows the ground and banks: steep reaches and firm, rooted banks cut DEEPER; flat reaches and\n");
        sb.append("# loose sandy banks run SHALLOWER.\n");
        sb.append("#   0 = off (depth follows width alone).  1 = full effect.\n");
        sb.append("# Default 0.5. Carve-only: applies to new chunks without rebuilding networks.\n");
        sb.append("# Perf: negligible. Shape only.\n");
        sb.append("# World: safe on an existing world, but takes effect only after the world is RELOADED (quit to title and reopen, or restart the server) -- and then only in newly generated chunks.\n");
        sb.append(K_DEPTH_FOLLOWS_TERRAIN).append('=').append(D_DEPTH_FOLLOWS_TERRAIN).append("\n\n");

        sb.append("# Bends run DEEP against their outer bank and SHALLOW across the inner one, with a coarse gravel/sand shelf on\n");
        sb.append("# the inside of each turn -- the deepest water swings from side to side as the stream winds.\n");
        sb.append("#   0 = off (symmetric channel).  1 = full effect.\n");
        sb.append("# Default 0.5. Carve-only: applies to new chunks without rebuilding networks.\n");
        sb.append("# Perf: negligible. Shape only.\n");
        sb.append("# World: safe on an existing world, but takes effect only after the world is RELOADED (quit to title and reopen, or restart the server) -- and then only in newly generated chunks.\n");
        sb.append(K_BEND_ASYMMETRY).append('=').append(D_BEND_ASYMMETRY).append("\n\n");

        sb.append("# Flat, long-settled reaches with loose sandy or gravelly banks run SHALLOW and BRAIDED: the bed wavers, so the\n");
        sb.append("# water weaves between bars and small islands it builds itself -- more in dry or cold country (beach fans,\n");
        sb.append("# gravel valleys). The GROUND ITSELF decides: any bed and banks a shovel digs -- sand, gravel, dirt, mud --\n");
        sb.append("# can braid, the quicker-dug the looser, whatever the biome is called; stone and other pick-mined ground\n");
        sb.append("# never does. Never on steep reaches, and the water\n");
        sb.append("# always keeps open lanes through.\n");
        sb.append("#   0 = off.  1 = strongest.\n");
        sb.append("# Default 0.5. Carve-only: applies to new chunks without rebuilding networks.\n");
        sb.append("# Perf: negligible. Shape only.\n");
        sb.append("# World: safe on an existing world, but takes effect only after the world is RELOADED (quit to title and reopen, or restart the server) -- and then only in newly generated chunks.\n");
        sb.append(K_CHANNEL_BARS).append('=').append(D_CHANNEL_BARS).append("\n\n");

        sb.append("# Flat, loose-banked streams FAN OUT as they reach the sea or a lake, broadening toward the mouth with bars\n");
        sb.append("# inside the fan (a small delta).\n");
        sb.append("#   0 = off.  1 = full effect.\n");
        sb.append("# Default 0.5.\n");
        sb.append("# Perf: negligible. Shape only.\n");
        sb.append("# World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.\n");
        sb.append(K_DELTA_MOUTHS).append('=').append(D_DELTA_MOUTHS).append("\n\n");

        sb.append("# Where a stream crosses a slope and water would sheet off the downhill side, wall it in with a\n");
        sb.append("# terrain-matching berm and floor the bed (held only up to surrounding ground, never on a pillar).\n");
        sb.append("#   true = on (default). false = off. Carve-only: shapes new chunks; toggling never regenerates terrain.\n");
        sb.append("# Perf: negligible.\n");
        sb.append("# World: safe on an existing world, but takes effect only after the world is RELOADED (quit to title and reopen, or restart the server) -- and then only in newly generated chunks.\n");
        sb.append(K_CONTAINMENT_BERM).append('=').append(D_CONTAINMENT_BERM).append("\n\n");

        sb.append("# Skin the carved stream channel with the bank styles in config/pritavan/bank_styles/\n");
        sb.append("# (bed / waterline / bank blocks per biome) instead of leaving whatever the cut exposed.\n");
        sb.append("#   true = on (default). false = off (raw cut banks). Carve-only: applies to new chunks.\n");
        sb.append("# Perf: light at generation (per-column surface skinning).\n");
        sb.append("# World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.\n");
        sb.append(K_CUSTOM_BANKS).append('=').append(D_CUSTOM_BANKS).append("\n\n");

        sb.append("# Extra plant life near water (decoration only -- never changes terrain or the network).\n");
        sb.append("#   0 = none.\n");
        sb.append("#   1 = simple: extra grass, tall grass, ferns and a few flowers near the water, thinning out.\n");
        sb.append("#   2 = biome-boost: as 1, plus the BIOME'S OWN plants and rocks (flowers, cacti, dead bushes,\n");
        sb.append("#       boulders, etc.) at higher density near the water, so banks match their biome and terrain\n");
        sb.append("#       mods. (Trees are never re-placed.)\n");
        sb.append("#  -1 = auto: simple on every accuracy level except the lowest, which places none.\n");
        sb.append("#       Biome-boost is never automatic -- set 2 here to turn it on.\n");
        sb.append("# Applies to NEW chunks only.\n");
        sb.append("# Perf: light at generation.\n");
        sb.append("# World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.\n");
        sb.append(K_VEGETATION).append('=').append(D_VEGETATION).append("\n\n");

        sb.append("# Extra flora around ALL water sources -- vanilla rivers, lakes and oceans -- not just this mod's\n");
        sb.append("# streams. Costs a little extra world-gen scanning in every water-adjacent chunk.\n");
        sb.append("#   0 = off (only this mod's streams, at the vegetation level above).\n");
        sb.append("#   1 = extra grass/ferns/flowers around all water.  2 = biome-boost + extra grass around all water.\n");
        sb.append("#  -1 = auto: off on the lowest accuracy level, level 1 above it. Biome-boost is never\n");
        sb.append("#       automatic -- set 2 here to turn it on.\n");
        sb.append("# Perf: light to moderate. Scans ALL water in a chunk, not just streams.\n");
        sb.append("# World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.\n");
        sb.append(K_ALL_WATER_FLORA).append('=').append(D_ALL_WATER_FLORA).append("\n\n");

        sb.append("# Bank materials (bed/waterline/bank) on ALL water bodies -- vanilla rivers, lakes, oceans -- not just\n");
        sb.append("# this mod's streams/lakes, using the same per-biome bank styles. Requires customBanks = true.\n");
        sb.append("#   0 = off (only this mod's generated streams/lakes get banks).\n");
        sb.append("#   1 = also skin vanilla rivers + lakes/ponds (oceans excluded).\n");
        sb.append("#   2 = also skin oceans (shipped styles touch only the shallow shoreline; deep floor stays raw).\n");
        sb.append("#  -1 = auto (follow preset: level 1 on every preset).\n");
        sb.append("# Perf: light to moderate. Scans ALL water in a chunk, not just streams.\n");
        sb.append("# World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.\n");
        sb.append(K_ALL_WATER_BANKS).append('=').append(D_ALL_WATER_BANKS).append("\n\n");

        sb.append("# Where this mod's bank features (the pieces in config/pritavan/bank_features/) may appear:\n");
        sb.append("#   0 = nowhere.  1 = this mod's streams.  2 = streams and their lakes.\n");
        sb.append("#   3 = every water edge -- streams, lakes, rivers and oceans (default).\n");
        sb.append("# Along rivers and oceans the pieces keep the same spacing per stretch of shore as on a stream,\n");
        sb.append("# and pieces that stand in the water keep to real stream channels.\n");
        sb.append("# Perf: light. World: safe on an existing world; applies to newly generated chunks.\n");
        // The literal 3 matches bankFeatures' start value and load()'s fallback.
        sb.append(K_BANK_FEATURES).append('=').append(3).append("\n\n");

        sb.append("# How far (blocks) from the water's edge the extra flora reaches; density fades out to this edge.\n");
        sb.append("#   HIGHER = a wider planted band. LOWER = hugs the shoreline. Default 5.\n");
        sb.append("# Perf: light. A larger radius scans more columns per chunk.\n");
        sb.append("# World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.\n");
        sb.append(K_FLORA_RADIUS).append('=').append(D_FLORA_RADIUS).append("\n\n");

        sb.append("# Biome-boost density (PERCENT): at the water's edge, the chance a near-water column also re-runs one\n");
        sb.append("# of the BIOME'S OWN plant/rock features (only when vegetation/allWaterFlora = 2); fades to 0 at\n");
        sb.append("# floraRadius. Runs BEFORE the simple grass, so grass never blocks a biome feature. 0 = grass only.\n");
        sb.append("#   HIGHER = denser biome plants/rocks by the water. Default 7.\n");
        sb.append("# Perf: negligible.\n");
        sb.append("# World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.\n");
        // Prints D_BIOME_BOOST_PERCENT, so a fresh file holds 4.
        sb.append(K_BIOME_BOOST_PERCENT).append('=').append(D_BIOME_BOOST_PERCENT).append("\n\n");

        sb.append("# Biome-boost blacklist: comma-separated placed-feature ids the biome-boost must NOT re-run near\n");
        sb.append("# water (e.g. \"terralith:cave_pumpkin_patch, minecraft:trees_birch\"). Also honoured: the datapack\n");
        sb.append("# tag #pritavan:biome_boost_excluded. Default empty.\n");
        sb.append("# Perf: none.\n");
        sb.append("# World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.\n");
        sb.append(K_BIOME_BOOST_BLACKLIST).append('=').append(D_BIOME_BOOST_BLACKLIST).append("\n\n");

        sb.append("# Stream biome blacklist: biomes where streams and lakes are NOT carved at all. Comma-separated\n");
        sb.append("# biome ids (\"minecraft:mushroom_fields\"), biome tags (\"#c:is_dead\"), and whole-mod wildcards\n");
        sb.append("# (\"somemod:*\" or just \"somemod\"). Also honoured: the datapack tag #pritavan:no_streams.\n");
        sb.append("# Carve-only: applies to NEW chunks. Default empty.\n");
        sb.append("# Perf: none (it only skips work).\n");
        sb.append("# World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.\n");
        // The default list is written in full. Because free-text lists are only added when
        // missing, migrateFile never changes this line afterward.
        sb.append(K_STREAM_BIOME_BLACKLIST).append('=').append(D_STREAM_BIOME_BLACKLIST).append("\n\n");

        sb.append("# Bank-grass density (PERCENT): at the water's edge, the chance a near-water column gets a simple\n");
        sb.append("# grass / fern / flower; fades to 0 at floraRadius. (Independent of the biome-boost above.)\n");
        sb.append("#   HIGHER = lusher, grassier banks. 0 = bare banks (biome-boost only). Default 20.\n");
        sb.append("# Perf: negligible.\n");
        sb.append("# World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.\n");
        sb.append(K_BANK_GRASS_PERCENT).append('=').append(D_BANK_GRASS_PERCENT).append("\n\n");

        sb.append("# Underwater flora SCOPE -- entirely separate from vegetation/allWaterFlora/biomeBoostPercent above:\n");
        sb.append("# plants the vanilla RIVER biome's own underwater plants (seagrass and the like) onto submerged\n");
        sb.append("# floors, regardless of the water body's surrounding biome (a lake dug into a mountain has no water\n");
        sb.append("# plants of its own to copy). Only ever plants on a natural, water-plantable floor (see the datapack\n");
        sb.append("# tag #pritavan:underwater_vegetation_floor) -- never on stone/ore.\n");
        sb.append("#   0 = off. 1 = our LAKES only. 2 = lakes AND our stream channels.\n");
        sb.append("#   3 = ALL bodies of water -- vanilla rivers, lakes, ponds and oceans too, not just ours.\n");
        sb.append("#  -1 = auto (follow preset: POTATO/LOW 2, MEDIUM/HIGH/EXTREME/MAX 3). Default -1 (auto).\n");
        sb.append("# Perf: light at generation.\n");
        sb.append("# World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.\n");
        sb.append(K_UNDERWATER_FLORA).append('=').append(D_UNDERWATER_FLORA).append("\n\n");

        sb.append("# Underwater flora density (PERCENT): the chance a valid submerged floor column (within whatever\n");
        sb.append("# scope underwaterFlora selects) gets a plant.\n");
        sb.append("#   HIGHER = denser underwater growth. 0 = bare floors (same as underwaterFlora=0). Default 15.\n");
        sb.append("# Perf: negligible.\n");
        sb.append("# World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.\n");
        sb.append(K_UNDERWATER_FLORA_PERCENT).append('=').append(D_UNDERWATER_FLORA_PERCENT).append("\n\n");

        sb.append("# Underwater-flora biome blacklist: biomes where the underwaterFlora pass plants NO seagrass.\n");
        sb.append("# Comma-separated biome ids (\"minecraft:desert\"), biome tags (\"#c:is_snowy\"), and whole-mod\n");
        sb.append("# wildcards (\"somemod:*\" or just \"somemod\"). Merged with the datapack tag\n");
        sb.append("# #pritavan:no_underwater_flora, which SHIPS with snowy + desert biomes. New chunks only.\n");
        sb.append("# Perf: none.\n");
        sb.append("# World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.\n");
        sb.append(K_UNDERWATER_FLORA_BIOME_BLACKLIST).append('=').append(D_UNDERWATER_FLORA_BIOME_BLACKLIST).append("\n\n");

        sb.append("# Load chunks faster on packs that generate chunks in parallel. Has no effect otherwise.\n");
        sb.append("# Turn this OFF if world generation crashes, or if chunks stop loading around you.\n");
        sb.append("#  true = faster loading where supported (default).  false = always use the safe path.\n");
        sb.append("# Perf: IMPROVES chunk loading. Leave on unless diagnosing a problem.\n");
        sb.append("# World: safe on an existing world -- applies the moment you save, everywhere.\n");
        sb.append(K_FAST_CHUNK_LOADING).append('=').append(D_FAST_CHUNK_LOADING).append("\n\n");

        sb.append("# ===================== WATER & BOATS =====================\n");
        sb.append("# Runtime behaviour of water itself. Affects ALL water in the world, not just this mod's streams.\n\n");

        sb.append("# Let water spread across SOURCE-water surfaces so streams flow continuously over their own pools\n");
        sb.append("# instead of stalling -- smoother, more natural flow.\n");
        sb.append("#   true = on (default). false = fully vanilla water spreading.\n");
        sb.append("# Perf: light while playing. Affects how often water re-spreads.\n");
        sb.append("# World: safe on an existing world -- applies the moment you save, everywhere.\n");
        sb.append(K_SPILL_OVER_WATER).append('=').append(D_SPILL_OVER_WATER).append("\n\n");

        sb.append("# Limit 'water spills over water' to water this mod gives a current to.\n");
        sb.append("#   true  = only this mod's streams spread across a pool surface; all other water keeps vanilla\n");
        sb.append("#           spreading exactly as it is (default).\n");
        sb.append("#   false = every water block in the world spills over water (the classic behaviour).\n");
        sb.append("# Leave this on if you want the stream look without changing how water behaves anywhere else.\n");
        sb.append("# Perf: negligible either way.\n");
        sb.append("# World: safe on an existing world -- applies the moment you save, everywhere.\n");
        sb.append(K_SPILL_STREAMS_ONLY).append('=').append(D_SPILL_STREAMS_ONLY).append("\n\n");

        sb.append("# Let boats float on flowing stream water instead of sinking when spilled water tops them (the current\n");
        sb.append("# still carries you downstream; SOURCE water can still submerge a boat).\n");
        sb.append("#   true = on (default). false = vanilla boat behaviour.\n");
        sb.append("# Perf: negligible.\n");
        sb.append("# World: safe on an existing world -- applies the moment you save, everywhere.\n");
        sb.append(K_BOATS_FLOAT).append('=').append(D_BOATS_FLOAT).append("\n\n");

        sb.append("# Exempt water-dwelling mobs (fish, squid, dolphins, axolotls, glow squid, tadpoles, and\n");
        sb.append("# water-breathing mobs that spawn in water like drowned and guardians) from being pushed by stream\n");
        sb.append("# currents, so they hold their position in a stream instead of being swept downstream.\n");
        sb.append("#   true = water mobs ignore the current (default). false = the current carries them like anything else.\n");
        sb.append("# Perf: negligible.\n");
        sb.append("# World: safe on an existing world -- applies the moment you save, everywhere.\n");
        sb.append(K_WATER_MOBS_IGNORE_FLOW).append('=').append(D_WATER_MOBS_IGNORE_FLOW).append("\n\n");

        sb.append("# How fast the current may carry dropped items (blocks per second). Streams run deeper than a thin\n");
        sb.append("# vanilla spill, so items would otherwise race downstream; 3 matches the vanilla spilled-water pace.\n");
        sb.append("#   HIGHER = faster drift. Default 3.\n");
        sb.append("# Perf: negligible.\n");
        sb.append("# World: safe on an existing world -- applies the moment you save, everywhere.\n");
        // The literal 1.5 prints the same text as D_ITEM_DRIFT_SPEED, so canon finds no difference
        // on a fresh file.
        sb.append(K_ITEM_DRIFT_SPEED).append('=').append(1.5).append("\n\n");

        sb.append("# How fast the current may carry Sable physics vessels (blocks per second). Only matters with the\n");
        sb.append("# Sable mod installed.\n");
        sb.append("#   0 = off: we neither carry vessels nor hold back any other mod's water push, so vessels behave\n");
        sb.append("#       exactly as the rest of your mods want them to. Default 30.\n");
        sb.append("# Perf: negligible.\n");
        sb.append("# World: safe on an existing world -- applies the moment you save, everywhere.\n");
        // 30.0 prints as 30.0, matching Double.toString of D_VESSEL_DRIFT_SPEED.
        sb.append(K_VESSEL_DRIFT_SPEED).append('=').append(30.0).append("\n\n");

        sb.append("# Give streams (and, with flowVanillaRivers, vanilla rivers) a downstream current while keeping the\n");
        sb.append("# water as plain minecraft:water -- the flow direction is sent to the client per chunk and imposed at\n");
        sb.append("# render time, so nothing is a custom fluid. Because the block stays real water, shaders, particle mods,\n");
        sb.append("# texture packs, water sounds and gameplay mods (seasons/freezing, Create) all just work.\n");
        sb.append("#   true = impose flow on vanilla water (default). false = streams stay still water.\n");
        sb.append("# Perf: light. Builds a small current grid per chunk in the background.\n");
        sb.append("# World: safe on an existing world -- applies the moment you save, everywhere.\n");
        sb.append(K_VANILLA_WATER_FLOW).append('=').append(D_VANILLA_WATER_FLOW).append("\n\n");

        sb.append("# OLD-WORLD STREAM FLUID (dedicated servers only). Worlds generated on 2.3-2.4 era versions can\n");
        sb.append("# contain the mod's dedicated stream fluid; turn this ON so those blocks keep resolving. While\n");
        sb.append("# it is on, players WITHOUT the mod cannot join. Off (default), a server whose streams are plain\n");
        sb.append("# water accepts players who do not have the mod installed.\n");
        sb.append("# Perf: none.\n");
        sb.append("# World: takes effect after you restart the game (this one is set up as the game starts).\n");
        sb.append(K_LEGACY_STREAM_FLUID).append('=').append(D_LEGACY_STREAM_FLUID).append("\n\n");

        sb.append("# Give flat vanilla / terrain-mod rivers one coherent downstream current toward the sea via an\n");
        sb.append("# ocean-seeded biome flood, through the same per-chunk flow grid as our own streams. Rivers not\n");
        sb.append("# connected to an ocean within range stay still. New chunks only.\n");
        sb.append("#   true = flow vanilla rivers (default). false = leave still.\n");
        sb.append("# Perf: moderate background work when new areas load; nothing once built.\n");
        sb.append("# World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.\n");
        sb.append(K_FLOW_VANILLA_RIVERS).append('=').append(D_FLOW_VANILLA_RIVERS).append("\n\n");

        sb.append("# Keep a river flowing ONE way where it crosses between two areas of the map. Each area works\n");
        sb.append("# out its currents on its own, and a long river can be judged differently at each end, which\n");
        sb.append("# shows up as the current meeting itself head-on somewhere along it. With this on, an area\n");
        sb.append("# being worked out takes the direction from any neighbouring area already done.\n");
        sb.append("#   true = rivers agree across the join (default).  false = each area decides alone.\n");
        sb.append("# Note: with this on, a river's direction can depend on which part of the map you explored\n");
        sb.append("# first, so the same seed may give a long river the opposite current on a fresh playthrough.\n");
        sb.append("# Only the current is affected -- the land, the rivers and everything in the world are identical\n");
        sb.append("# either way, and once an area has been worked out its currents never change again.\n");
        sb.append("# Perf: none. Reads what is already there.\n");
        sb.append("# World: safe on an existing world -- applies to areas worked out from now on.\n");
        sb.append(K_RIVER_SEAM_AGREEMENT).append('=').append(D_RIVER_SEAM_AGREEMENT).append("\n\n");

        sb.append("# Deep ReTerraForged integration, only when that mod is installed: streams follow its terrain and\n");
        sb.append("# connect into its rivers at any elevation, and its rivers gain a flowing current plus spill-over.\n");
        sb.append("#   true = integrate with ReTerraForged (default).  false = treat it like any other terrain mod.\n");
        sb.append("# Perf: faster stream generation on ReTerraForged worlds. No effect at all without ReTerraForged.\n");
        sb.append("# World: safe on an existing world; turning it off fully applies after leaving and re-entering.\n");
        sb.append(K_RETERRAFORGED_COMPAT).append('=').append(D_RETERRAFORGED_COMPAT).append("\n\n");

        sb.append("# Which biomes a stream is allowed to open its mouth into: a comma-separated list of biome TAGS (written\n");
        sb.append("# with a leading #) and plain biome ids. A stream's mouth must END in a listed biome, standing in real\n");
        sb.append("# water at least a block below sea level: from where its route reaches sea-level ground it keeps walking,\n");
        sb.append("# over ground no higher than the sea, until it does -- then a little further into deeper water so it does\n");
        sb.append("# not stop in the shallows. Leave it EMPTY to accept any body of water at all.\n");
        sb.append("# This mod's own lakes are never subject to it and end a stream whatever the list says.\n");
        sb.append("# A stream that cannot reach water it may join is not generated, so a shorter list means fewer streams.\n");
        sb.append("# Perf: none directly; a shorter list means fewer streams to build.\n");
        sb.append("# World: RESHAPES THE STREAM NETWORK -- new land will not line up with land already generated.\n");
        // Written in full as the default list. migrateFile only adds this key when it is missing,
        // so later edits to the list stay as written.
        sb.append(K_OUTLET_BIOMES).append('=').append(D_OUTLET_BIOMES).append("\n\n");

        sb.append("# The Physics Mod draws its own effect over water that is flowing, so on a stream it lays a second,\n");
        sb.append("# shimmering animation over this mod's current.\n");
        sb.append("#   0 = leave it alone, and see both.\n");
        sb.append("#   1 = switch the Physics Mod's water effect off, leaving only the stream current (default). Its ocean\n");
        sb.append("#       waves are untouched.\n");
        sb.append("# This mod's own animation is never the one turned off: suppressing it would leave the water still, since\n");
        sb.append("# a stream is source water with no current of its own to fall back to.\n");
        sb.append("# Perf: none.\n");
        sb.append("# World: safe on an existing world -- applies the moment you save.\n");
        // Appending the string = rather than a char gives the same line.
        sb.append(K_PHYSICS_MOD_WATER).append("=").append(D_PHYSICS_MOD_WATER).append("\n\n");

        sb.append("# Mobs that must HOLD position in a stream current, whatever the automatic rules decide: a\n");
        sb.append("# comma-separated list of entity ids (minecraft:cow, alexsmobs:crocodile). Use it for a modded\n");
        sb.append("# swimmer the game does not class as aquatic, or anything you would rather was not washed away.\n");
        sb.append("# Perf: none.\n");
        sb.append("# World: safe on an existing world -- applies the moment you save.\n");
        // An empty value: load() reads it as an empty string, and snapshotOrdered returns an empty
        // value for it.
        sb.append(K_MOBS_HOLD_IN_CURRENT).append("=\n\n");

        sb.append("# Mobs that must DRIFT with a stream current, whatever the automatic rules decide -- same format.\n");
        sb.append("# Use it for anything exempted by default that you would rather the water carried. A mob named in\n");
        sb.append("# both lists drifts.\n");
        sb.append("# Perf: none.\n");
        sb.append("# World: safe on an existing world -- applies the moment you save.\n");
        sb.append(K_MOBS_DRIFT_IN_CURRENT).append("=\n\n");

        sb.append("# When the Flowing Fluids mod is installed, fill stream channels with our own dedicated stream fluid\n");
        sb.append("# instead of plain water. Flowing Fluids makes vanilla water finite and lets it drain away, which\n");
        sb.append("# empties water-based streams; our stream fluid stays put and keeps its downstream current. Has no\n");
        sb.append("# effect unless Flowing Fluids is present. New chunks only.\n");
        sb.append("#   true = use the stream fluid under Flowing Fluids (default). false = always plain water.\n");
        sb.append("# Perf: negligible.\n");
        sb.append("# World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.\n");
        sb.append(K_BAKED_FLUID_WFF).append('=').append(D_BAKED_FLUID_WFF).append("\n\n");

        sb.append("# ALWAYS fill stream channels with the mod's own dedicated stream water instead of plain water,\n");
        sb.append("# whatever other mods are present. For setups where something interferes with plain-water\n");
        sb.append("# streams -- water physics or finite-water mods draining them, or structures whose own water\n");
        sb.append("# spills into a channel: the stream fluid stays put, keeps its downstream current, and cannot\n");
        sb.append("# be displaced. While this is on, the 'water spills over water' behaviour applies ONLY to the\n");
        sb.append("# stream fluid: plain vanilla water everywhere keeps untouched vanilla spreading.\n");
        sb.append("# New chunks only. Players joining a server with this on need the mod installed.\n");
        sb.append("#   false = automatic (default): plain water; the stream fluid only under Flowing Fluids.\n");
        sb.append("# Perf: negligible.\n");
        sb.append("# World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.\n");
        sb.append(K_FORCE_BAKED_FLUID).append('=').append(D_FORCE_BAKED_FLUID).append("\n\n");

        // A note between blank lines, so it belongs to no key in snapshotOrdered.
        sb.append("# (Client-only particle settings are in the separate pritavan-client.properties file.)\n\n");

        // Starts the last section; connectNearbyWater and connectRadius are grouped under
        // EXPERIMENTAL.
        sb.append("# ===================== EXPERIMENTAL =====================\n");
        sb.append("# Off by default, rough edges. Most change the network (NEW chunks only).\n\n");

        sb.append("# Join a stream that peters out near ANOTHER stream (even in a neighbouring region) into it, so\n");
        sb.append("# cross-region streams that just miss each other link up. Only routes downhill/forward.\n");
        sb.append("#   MODERATE COST: a region must also build its neighbours. Sea/lake-bound streams already connect.\n");
        sb.append("#   true = on. false = off (default).\n");
        sb.append("# Perf: light at generation.\n");
        sb.append("# World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.\n");
        sb.append(K_CONNECT_NEARBY_WATER).append('=').append(D_CONNECT_NEARBY_WATER).append("\n\n");

        sb.append("# How far (blocks) a dead-end looks for another stream to join, when connectNearbyWater is on.\n");
        sb.append("#   HIGHER = bridges bigger gaps (less natural). LOWER = only near-touching streams. -1 = auto (24).\n");
        sb.append("# Perf: light at generation. Larger radius searches further for water.\n");
        sb.append("# World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.\n");
        sb.append(K_CONNECT_RADIUS).append('=').append(D_CONNECT_RADIUS).append("\n\n");

        // The text ends with a blank line, so editProperties can append a new key without first
        // adding a separating newline.
        return sb.toString();
    }

    /**
     * Builds the client-file template in the same entry layout. It has no divider lines, so
     * snapshotOrdered files every client key under PARTICLES & SOUND.
     */
    private static String defaultClientFileContents() {
        StringBuilder sb = new StringBuilder();
        sb.append("# Streams Reflowing -- Fabric CLIENT configuration (particles / rendering)\n");
        sb.append("# These render on your client only; they have no effect on world generation and are read-but-unused\n");
        sb.append("# on a dedicated server. (On NeoForge/Forge these live in pritavan-client.toml.)\n\n");

        sb.append("# Ambient particles on the stream fluid: bubbles riding the current + whitewater foam/spray at drops.\n");
        sb.append("#   0 = off.  1 = static (bubbles fade in place; cheapest).  2 = pathed (bubbles flow downstream and\n");
        sb.append("#   follow waterfalls down; default, priciest -- samples the world each tick).\n");
        sb.append("# Perf: CLIENT FPS. Turn down first if streams cost you frames.\n");
        sb.append("# World: safe on an existing world -- applies the moment you save, everywhere.\n");
        // The default 2 is the top of the range streamBubbles() clamps to.
        sb.append(K_STREAM_BUBBLES).append('=').append(D_STREAM_BUBBLES).append("\n\n");

        sb.append("# How loud running water sounds. Streams murmur when you are beside them, and waterfalls carry --\n");
        sb.append("# a big fall can be heard from a long way off, growing from a distant roar into its full sound as\n");
        sb.append("# you approach. Rides the Ambient volume slider in your sound settings.\n");
        sb.append("#   0 = silent.  1 = normal (default).  Above 1 is louder.\n");
        sb.append("# Perf: client, light.\n");
        sb.append("# World: safe on an existing world -- applies the moment you save, everywhere.\n");
        sb.append(K_WATER_AMBIENCE).append('=').append(D_WATER_AMBIENCE).append("\n\n");

        sb.append("# Hard cap on stream particles spawned PER TICK across all nearby stream water -- a safety valve so\n");
        sb.append("# heavy rivers/waterfalls can't flood the particle engine on weaker machines. Default high enough that\n");
        sb.append("# normal play never hits it; lower it if you're chasing frames.\n");
        sb.append("# Perf: CLIENT FPS -- the main particle cost dial. Lower = cheaper.\n");
        sb.append("# World: safe on an existing world -- applies the moment you save, everywhere.\n");
        sb.append(K_MAX_STREAM_PARTICLES).append('=').append(D_MAX_STREAM_PARTICLES).append("\n\n");

        sb.append("# How far out (blocks) a client-side scanner hunts for waterfalls to spray, BEYOND vanilla's ~16-block\n");
        sb.append("# ambient-particle range (distant waterfalls are otherwise silent/dry). Distance LOD keeps it cheap:\n");
        sb.append("# the further a waterfall, the FEWER but LARGER particles it fires.   0 = off. Higher = farther (pricier).\n");
        sb.append("# Perf: CLIENT FPS. A larger radius searches more blocks every tick.\n");
        sb.append("# World: safe on an existing world -- applies the moment you save, everywhere.\n");
        sb.append(K_STREAM_PARTICLE_SCAN_RADIUS).append('=').append(D_STREAM_PARTICLE_SCAN_RADIUS).append("\n\n");

        sb.append("# Apply the mod's waterfall whitewater (the distant LOD scanner's spray + foam) to VANILLA water as\n");
        sb.append("# well -- rivers, lakes, vanilla waterfalls -- not just this mod's own streams.\n");
        sb.append("#   true = on (default).  false = only this mod's streams get the whitewater.\n");
        sb.append("# Perf: CLIENT FPS. Extends particle work to all water, not just streams.\n");
        sb.append("# World: safe on an existing world -- applies the moment you save, everywhere.\n");
        sb.append(K_PARTICLES_ON_VANILLA_WATER).append('=').append(D_PARTICLES_ON_VANILLA_WATER).append("\n\n");

        sb.append("# Floating debris on the stream surface: sticks and (on 1.21.4+) leaves drifting downstream with the\n");
        sb.append("# current. Purely visual and client-side.\n");
        sb.append("#   true = on (default).  false = no sticks or leaves (bubbles and whitewater are unaffected).\n");
        sb.append("# Perf: client, light.\n");
        sb.append("# World: safe on an existing world -- applies the moment you save, everywhere.\n");
        sb.append(K_STREAM_DEBRIS).append('=').append(D_STREAM_DEBRIS).append("\n\n");

        sb.append("# PARTICLE SIZE -- how big each droplet of spray is, as a multiplier.\n");
        sb.append("#   1.0 = normal. 2.0 = twice the size. 0.5 = fine mist.\n");
        sb.append("# Spray DENSITY follows size automatically, in inverse square: bigger droplets means proportionally\n");
        sb.append("# fewer of them, so a waterfall throws the same total amount of spray whatever you set here -- the\n");
        sb.append("# same rule the distance detail already uses, so far falls keep matching near ones.\n");
        sb.append("# Perf: CLIENT FPS, but only mildly -- bigger particles are also rarer, so the count stays about the same.\n");
        sb.append("# World: safe on an existing world -- applies the moment you save, everywhere.\n");
        // Prints 1.0. load() clamps this key to 0.05..8.0 and writes a clamped value back.
        sb.append(K_PARTICLE_SIZE).append('=').append(D_PARTICLE_SIZE).append("\n\n");

        sb.append("# PARTICLE DENSITY -- how much spray is thrown, as a multiplier.\n");
        sb.append("#   1.0 = normal. 2.0 = twice as much water in the air. 0.0 = none.\n");
        sb.append("# This is the dial to turn DOWN for frames, and it is independent of size: the size setting keeps the\n");
        sb.append("# total amount of spray constant, this setting is what changes it.\n");
        sb.append("# Perf: CLIENT FPS -- the most direct particle cost dial there is.\n");
        sb.append("# World: safe on an existing world -- applies the moment you save, everywhere.\n");
        sb.append(K_PARTICLE_RATE).append('=').append(D_PARTICLE_RATE).append("\n\n");

        sb.append("# Show the Streams Reflowing progress line on the world-loading screen while your waterways are\n");
        sb.append("# prepared during world creation. Purely visual and client-side.\n");
        sb.append("#   true = show (default).  false = hide it.\n");
        sb.append("# Perf: none.\n");
        sb.append("# World: safe on an existing world -- applies the moment you save, everywhere.\n");
        sb.append(K_LOADING_NOTICE).append('=').append(D_LOADING_NOTICE).append("\n\n");
        // Like the common template, this ends with a blank line so appended keys start on a fresh
        // line.
        return sb.toString();
    }

    /** Lenient boolean: an unset or unrecognised value keeps the default. */
    private static boolean parseBool(Properties p, String key, boolean def) {
        // Only the words true or false are accepted, in any case, after trimming. TRUE gives true,
        // while yes, 1 or an empty value all keep def.
        String v = p.getProperty(key);
        if (v == null) return def;
        v = v.trim();
        if (v.equalsIgnoreCase("true")) return true;
        if (v.equalsIgnoreCase("false")) return false;
        return def;
    }

    /** A 0..max dial that also reads the true/false form: true -> 2 (or max when lower), false -> 0. Numbers outside 0..max and
     *  anything unparseable keep the default. */
    private static int parseMode(Properties p, String key, int def, int max) {
        // The words are checked before any number parsing, so false always gives 0 whatever the
        // default is.
        String v = p.getProperty(key);
        if (v == null) return def;
        v = v.trim();
        if (v.equalsIgnoreCase("false")) return 0;
        // "true" returns 2, or max for a dial whose max is below 2.
        if (v.equalsIgnoreCase("true")) return Math.min(2, max);
        // Parses after trimming. For a dial with max 2: 2 is kept, 3 and -1 give def, and 1.5
        // fails to parse and gives def.
        try { int n = Integer.parseInt(v); return n >= 0 && n <= max ? n : def; } catch (NumberFormatException e) { return def; }
    }

    /**
     * Trims, then parses a plain decimal integer. A decimal point, an empty string or a number
     * beyond int range makes parseInt throw, and def is returned. No range check happens here;
     * callers clamp where they need to.
     */
    private static int parseInt(Properties p, String key, int def) {
        String v = p.getProperty(key);
        if (v == null) return def;
        try { return Integer.parseInt(v.trim()); } catch (NumberFormatException e) { return def; }
    }

    /**
     * Same fallback rule for doubles. Double.parseDouble also accepts forms such as .5 or 1e3, and
     * the result is returned unclamped.
     */
    private static double parseDouble(Properties p, String key, double def) {
        String v = p.getProperty(key);
        if (v == null) return def;
        try { return Double.parseDouble(v.trim()); } catch (NumberFormatException e) { return def; }
    }

    /**
     * Trims and upper-cases with the root locale, so the match does not depend on the system
     * language. A name that is not a constant gives MEDIUM.
     */
    private static QualityPreset parsePreset(String v) {
        if (v == null) return D_QUALITY_PRESET;
        try {
            return QualityPreset.valueOf(v.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return D_QUALITY_PRESET;
        }
    }

    /** "auto", empty, or negative -> auto; otherwise clamped to the safe range. Garbage -> auto. */
    private static int parsePlateSize(String v) {
        // Null is tested first, so the trim calls never see null.
        if (v == null || v.trim().equalsIgnoreCase("auto") || v.trim().isEmpty()) return -1;
        try {
            int n = Integer.parseInt(v.trim());
            // For example, -5 gives -1, 100 gives 256, 4096 stays 4096, and 10000 gives 8192.
            return n < 0 ? -1 : Math.max(PLATE_SIZE_MIN, Math.min(PLATE_SIZE_MAX, n));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // --- getters (read the live volatiles) ------------------------------------------------------------------

    public static boolean generateStreams() { return generateStreams; }
    public static boolean generateLakes() { return generateLakes; }
    /** True when this mod carves streams or fills lakes at all. */
    public static boolean generateRivers() { return generateStreams || generateLakes; }
    public static int minStreamLength() { return minStreamLength; }
    public static int minLengthScope() { return minLengthScope; }
    public static int riverDrainageSize() { return riverDrainageSize; }
    /**
     * Returns the parsed preset. The preset-tuned getters below read fields of this same object,
     * so a reload that changes the preset changes all of them together.
     */
    public static QualityPreset qualityPreset() { return qualityPreset; }
    public static boolean reterraforgedCompat() { return reterraforgedCompat; }
    public static int physicsModWater() { return physicsModWater; }
    public static String outletBiomes() { return outletBiomes; }

    /**
     * Always true; no config key backs it.
     */
    public static boolean fastOceanSkip() { return true; }

    // Preset-tuned knobs (from the quality preset).
    public static int gridSpacing() { return qualityPreset.gridSpacing; }
    /**
     * The override wins whenever one is set. Because the field is either -1 or in 256..8192, the
     * >= 0 test separates an explicit size from auto.
     */
    public static int plateScale() { return plateSizeOverride >= 0 ? plateSizeOverride : qualityPreset.plateScale; }
    public static int terrainSampleSpacing() { return qualityPreset.terrainSampleSpacing; }
    public static int valleySnapRadius() { return qualityPreset.valleySnapRadius; }
    public static int prefetchRadius() { return qualityPreset.prefetchRadius; }
    public static boolean clearFloatingSnow() { return qualityPreset.clearFloatingSnow; }

    // File-driven knobs; the -1 "auto" ones fall back to the quality preset.
    public static double wetnessMultiplier() { return wetnessMultiplier; }
    public static double wetnessDryFloor() { return wetnessDryFloor; }
    public static double growDensity() { return growDensity; }
    public static double lakeMinArea() { return lakeMinArea; }
    public static double lakeMaxArea() { return lakeMaxArea; }
    public static double widthScale() { return widthScale; }
    public static double baseWidth() { return baseWidth; }
    public static double maxWidth() { return maxWidth; }
    public static double meanderStrength() { return meanderStrength; }
    public static double streamDepth() { return streamDepth; }
    public static double widthFollowsSlope() { return widthFollowsSlope; }
    public static double widthFollowsClimate() { return widthFollowsClimate; }
    public static double widthVariation() { return widthVariation; }
    public static double depthFollowsTerrain() { return depthFollowsTerrain; }
    public static double bendAsymmetry() { return bendAsymmetry; }
    public static double channelBars() { return channelBars; }
    public static double deltaMouths() { return deltaMouths; }
    public static boolean containmentBerm() { return containmentBerm; }
    /**
     * Any negative value, not only -1, defers to the preset, so vegetation=-3 also means auto.
     */
    public static int vegetation() { return vegetation >= 0 ? vegetation : qualityPreset.vegetation; }
    public static int allWaterFlora() { return allWaterFlora >= 0 ? allWaterFlora : qualityPreset.allWaterFlora; }
    public static int bankFeatures() { return bankFeatures; }
    public static int allWaterBanks() { return allWaterBanks >= 0 ? allWaterBanks : qualityPreset.allWaterBanks; }
    public static boolean customBanks() { return customBanks; }
    /**
     * Always true; no config key backs it.
     */
    public static boolean fastTerrainEstimate() { return true; }
    public static int terrainSamplingMode() { return qualityPreset.terrainSamplingMode; }

    /**
     * Raised to at least 1, so a radius of 0 or below reads as 1.
     */
    public static int floraRadius() { return Math.max(1, floraRadius); }
    /**
     * Clamped here rather than at load, so the file keeps the number as written; 150 reads as 100.
     */
    public static int biomeBoostPercent() { return Math.max(0, Math.min(100, biomeBoostPercent)); }
    public static String biomeBoostBlacklist() { return biomeBoostBlacklist; }
    public static String mobsHoldInCurrent() { return mobsHoldInCurrent; }
    public static String mobsDriftInCurrent() { return mobsDriftInCurrent; }
    public static String streamBiomeBlacklist() { return streamBiomeBlacklist; }
    public static int bankGrassPercent() { return Math.max(0, Math.min(100, bankGrassPercent)); }
    /**
     * A negative value defers to the preset's own level. Explicit values are capped at 3, so 5
     * reads as 3; negatives never reach that branch.
     */
    public static int underwaterFlora() { return underwaterFlora >= 0 ? Math.min(3, underwaterFlora) : qualityPreset().underwaterFlora; }
    public static int underwaterFloraPercent() { return Math.max(0, Math.min(100, underwaterFloraPercent)); }
    public static String underwaterFloraBiomeBlacklist() { return underwaterFloraBiomeBlacklist; }
    public static boolean fastChunkLoading() { return fastChunkLoading; }
    public static boolean spillOverWater() { return spillOverWater; }
    public static boolean spillOnStreamsOnly() { return spillOnStreamsOnly; }
    public static boolean boatsFloatOnFlowingWater() { return boatsFloatOnFlowingWater; }
    public static boolean waterMobsIgnoreFlow() { return waterMobsIgnoreFlow; }
    public static double itemDriftSpeed() { return itemDriftSpeed; }
    public static double vesselDriftSpeed() { return vesselDriftSpeed; }
    public static boolean vanillaWaterFlow() { return vanillaWaterFlow; }
    /**
     * Boxed so that null means not yet checked. It is filled on the first call to
     * flowingFluidsLoaded() and never reset, so a reload does not query the loader again.
     */
    private static Boolean flowingFluidsLoaded;

    private static boolean flowingFluidsLoaded() {
        // Looks up the mod id flowing_fluids in the loader's mod list. Any Throwable, such as the
        // loader being unavailable, is taken to mean not loaded.
        if (flowingFluidsLoaded == null) {
            try {
                flowingFluidsLoaded = FabricLoader.getInstance().isModLoaded("flowing_fluids");
            } catch (Throwable t) {
                flowingFluidsLoaded = false;
            }
        }
        return flowingFluidsLoaded;
    }

    /** True when the mod's dedicated stream fluid should be used: always with {@code forceBakedFluid}, otherwise
     *  only when {@code bakedFluidWhenFlowingFluids} is on and Flowing Fluids is installed. */
    public static boolean bakedStreamFluid() {
        // forceBakedFluid short-circuits, so the mod-list check only runs when forcing is off and
        // bakedFluidWhenFlowingFluids is on.
        return forceBakedFluid || (bakedFluidWhenFlowingFluids && flowingFluidsLoaded());
    }

    /** The raw force flag. */
    public static boolean forceBakedFluid() { return forceBakedFluid; }

    public static boolean legacyStreamFluid() { return legacyStreamFluid; }
    public static boolean riverSeamAgreement() { return riverSeamAgreement; }
    public static boolean flowVanillaRivers() { return flowVanillaRivers; }
    /**
     * Clamped on read, so a file value of 3.5 stays 3.5 on disk but reads as 2.0.
     */
    public static double waterAmbience() { return Math.max(0.0D, Math.min(2.0D, waterAmbience)); }
    public static int streamBubbles() { return Math.max(0, Math.min(2, streamBubbles)); }
    public static int maxStreamParticles() { return Math.max(0, maxStreamParticles); }
    /**
     * Clamped to 0..512 on read; a negative radius reads as 0.
     */
    public static int streamParticleScanRadius() { return Math.max(0, Math.min(512, streamParticleScanRadius)); }
    public static boolean particlesOnVanillaWater() { return particlesOnVanillaWater; }
    public static boolean streamDebris() { return streamDebris; }
    public static double particleSize() { return particleSize; }
    public static double particleRate() { return particleRate; }
    public static boolean loadingNotice() { return loadingNotice; }

    /**
     * Always false; no config key backs it.
     */
    public static boolean confineToBanks() { return false; }
    public static boolean connectNearbyWater() { return connectNearbyWater; }
    /** The connectNearbyWater reach (blocks); values below 8 (including -1) fall back to 24. */
    public static int connectRadius() { return connectRadius >= 8 ? connectRadius : 24; }
    /**
     * Always false; no config key backs it.
     */
    public static boolean sinkRooted() { return false; }
    public static int rebiomeStreams() { return rebiomeStreams; }
    public static int rebiomeLakes() { return rebiomeLakes; }
    public static boolean welcomeMessage() { return welcomeMessage; }

    // --- Live config reload -----------------------------------------------------------------------------------
    // Watches the config folder and re-runs load() when either file's content changes.

    private static final Map<String, String> LOADED_DIGEST = new ConcurrentHashMap<>();
    /**
     * Holds the watch thread once started. startWatching tests it for null under the class lock,
     * so at most one watcher is ever created.
     */
    private static volatile Thread watchThread;

    /**
     * Fingerprints a file's bytes with MD5 and encodes the digest as Base64 text. LOADED_DIGEST
     * maps each file name to the last fingerprint loaded. Any failure, such as a missing file,
     * returns an empty string instead of throwing.
     */
    private static String digestOf(Path path) {
        try {
            byte[] bytes = Files.readAllBytes(path);
            // A new MessageDigest is made on each call, so the watch thread and the screen thread
            // share no digest state.
            MessageDigest md = MessageDigest.getInstance("MD5");
            return Base64.getEncoder().encodeToString(md.digest(bytes));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Stores the current fingerprint of both files as the baseline. It runs before the watcher
     * starts and after each reload, so later changes are measured against what was last loaded.
     */
    private static void recordDigests() {
        Path dir = FabricLoader.getInstance().getConfigDir();
        LOADED_DIGEST.put(FILE_NAME, digestOf(dir.resolve(FILE_NAME)));
        LOADED_DIGEST.put(FILE_NAME_CLIENT, digestOf(dir.resolve(FILE_NAME_CLIENT)));
    }

    /**
     * A file whose digest cannot be computed counts as unchanged. Any other digest that differs
     * from the stored one, or a name with no stored digest yet, counts as changed.
     */
    private static boolean changedOnDisk() {
        Path dir = FabricLoader.getInstance().getConfigDir();
        for (String name : new String[]{FILE_NAME, FILE_NAME_CLIENT}) {
            String now = digestOf(dir.resolve(name));
            if (!now.isEmpty() && !now.equals(LOADED_DIGEST.get(name))) return true;
        }
        return false;
    }

    /**
     * Watch the config folder for edits and re-read on a change. Idempotent. One content hash per file gates the
     * reload, so a save with unchanged text does not reload; if the OS watch cannot start, it only logs at debug.
     */
    public static synchronized void startWatching() {
        // Returns at once if a thread already exists. A watcher that has since stopped still
        // counts, so it is never restarted.
        if (watchThread != null) return;
        // The baseline is taken before the thread starts, so the first event is compared against
        // the contents as they are now.
        recordDigests();
        Thread t = new Thread(() -> {
            // The folder is watched rather than the files, because a watch service registers
            // directories. Events for other files in it are filtered out below.
            Path dir = FabricLoader.getInstance().getConfigDir();
            try (WatchService ws = dir.getFileSystem().newWatchService()) {
                // Only modify and create events are registered, so deleting a config file triggers
                // nothing.
                dir.register(ws, StandardWatchEventKinds.ENTRY_MODIFY,
                        StandardWatchEventKinds.ENTRY_CREATE);
                while (!Thread.currentThread().isInterrupted()) {
                    // take() blocks until the folder reports events, or throws
                    // InterruptedException if the thread is interrupted.
                    WatchKey key = ws.take();
                    boolean mine = false;
                    for (WatchEvent<?> ev : key.pollEvents()) {
                        Object ctx = ev.context();
                        // Event contexts are file names relative to the watched folder; only the
                        // two config names set mine.
                        if (ctx instanceof Path name) {
                            String n = name.getFileName().toString();
                            mine |= FILE_NAME.equals(n) || FILE_NAME_CLIENT.equals(n);
                        }
                    }
                    // reset() must be called before this key delivers more events. A false result
                    // means the folder can no longer be watched, so the loop ends.
                    if (!key.reset()) break;
                    // Events for unrelated files are drained and ignored without touching the
                    // config.
                    if (!mine) continue;
                    // An editor writes through several rapid modifies; let it finish, then reload ONCE.
                    Thread.sleep(300L);
                    // The digest test skips a reload when a save leaves the text unchanged, and
                    // when the event came from a write whose digest was already recorded.
                    if (changedOnDisk()) {
                        // load() may rewrite both files through migrateFile. Those writes queue
                        // new events, and recording the digests right after means they compare
                        // equal on the next pass instead of causing a second reload.
                        load();
                        recordDigests();
                        Constants.LOG.info("Streams Reflowing: config reloaded from disk.");
                    }
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag before the thread ends.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                // Any other failure, such as a file system without watch support, ends the thread
                // after a debug log. watchThread stays set, so startWatching will not try again.
                Constants.LOG.debug("Streams Reflowing: config file watching unavailable ({}).", e.toString());
            }
        }, "pritavan-config-watch");
        // A daemon thread, so it never keeps the JVM running at shutdown.
        t.setDaemon(true);
        t.start();
        // Assigned after start(). The method is synchronized, so a second caller waits for the
        // lock and then sees this thread.
        watchThread = t;
    }
}

/*
 * Reads two key=value settings files from the platform's config directory into static volatile
 * fields, which the rest of the mod reads through static accessors, several of which bound or
 * derive the value as it is read. load() first creates a missing file from the built-in default
 * text. It then rewrites a file whose layout marker differs from that text while keeping the
 * user's values, parses and bounds each setting, and writes the effective values back so the files
 * show what is in force. setValues edits lines in place, reloads and records each file's content
 * digest; the watcher thread from startWatching compares those digests and reloads only on changes
 * made by something else. ensureLoaded imports the older .toml files before its first load,
 * because a load creates the new files and the import skips any file that already exists.
 */
package dev.pritavan.config;

import dev.pritavan.Constants;
import dev.pritavan.compat.PhysicsModCompat;
import dev.pritavan.core.config.QualityPreset;
import dev.pritavan.core.config.WatershedSize;
import dev.pritavan.flow.MobFlowOverrides;
import dev.pritavan.platform.PresetOverrides;
import dev.pritavan.platform.Services;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All Streams Reflowing settings.
 *
 * One world-side file, {@code pritavan.properties} (streams, lakes, water
 * and planning), plus {@code pritavan-client.properties} (particles
 * and sounds). Values are read into static fields; the rest of the mod reads
 * them only through the accessors below. The files are reloaded when the
 * in-game editor saves them or, once watching has started, when they change on disk.
 */
public final class StreamsSettings {

    /**
     * Both names are resolved against Services.PLATFORM.configDir() each time they are used, and
     * the watcher compares event file names with exactly these strings. Renaming either one means
     * a file already on disk under the old name is no longer read, watched or migrated, and load()
     * creates a fresh default file under the new name instead.
     */
    private static final String FILE_NAME = "pritavan.properties";
    private static final String FILE_NAME_CLIENT = "pritavan-client.properties";

    // --- keys ---
    private static final String K_GENERATE_STREAMS = "generateStreams";
    /**
     * Each key appears in three places that must agree: the parse call in load(), the canon or
     * appendIfMissing call in migrateFile, and the key line in the default text. A key that has no
     * line in the default text is still appended by migrateFile, but after every section and with
     * no comment, and defaultValues() does not list it.
     */
    private static final String K_GENERATE_LAKES = "generateLakes";
    private static final String K_OFFLOAD_REGION_BUILDS = "offloadRegionBuilds";
    private static final String K_HELP_PREPARE_REGIONS = "helpPrepareRegions";
    private static final String K_HELP_REGIONS_AT_ONCE = "helpRegionsAtOnce";

    /**
     * terrainAccuracyLevel is the key written today. load() reads the legacy qualityPreset key
     * only when this one is absent, so a file holding both uses this key, and migrateFile then
     * deletes the legacy line.
     */
    private static final String K_QUALITY_PRESET = "terrainAccuracyLevel";
    private static final String K_QUALITY_PRESET_LEGACY = "qualityPreset";
    private static final String K_WATERSHED_SIZE = "watershedSize";
    /**
     * plateSize is only ever a migration source. load() uses it when watershedSize is absent, and
     * migrateFile then deletes its line. It never appears in the default text, so defaultValues()
     * never lists it and snapshotOrdered() shows it only in a file that has not been migrated yet.
     */
    private static final String K_PLATE_SIZE = "plateSize";

    private static final String K_TERRAIN_FIT = "terrainFit";
    private static final String K_LEGACY_STREAM_SHAPING = "legacyStreamShaping";
    private static final String K_ADAPTIVE_GRID_READ = "adaptiveGridRead";
    private static final String K_FAST_TERRAIN_ESTIMATE = "fastTerrainEstimate";
    private static final String K_ALIGN_READ_POINTS = "alignReadPoints";

    private static final String K_WETNESS_MULTIPLIER = "wetnessMultiplier";
    private static final String K_WETNESS_DRY_FLOOR = "wetnessDryFloor";
    private static final String K_GROW_DENSITY = "growDensity";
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
    private static final String K_BIOME_BOOST_BLACKLIST = "biomeBoostBlacklist";
    private static final String K_STREAM_BIOME_BLACKLIST = "streamBiomeBlacklist";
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
    private static final String K_PLAYER_PUSH = "playerPush";
    private static final String K_BOAT_PUSH = "boatPush";
    private static final String K_MOB_PUSH = "mobPush";
    private static final String K_BANK_NOISE = "bankNoise";
    private static final String K_SERVER_STREAM_PARTICLES = "serverStreamParticles";
    private static final String K_VESSEL_DRIFT_SPEED = "vesselDriftSpeed";
    private static final String K_VANILLA_WATER_FLOW = "vanillaWaterFlow";
    private static final String K_FLOW_VANILLA_RIVERS = "flowVanillaRivers";
    private static final String K_RIVER_SEAM_AGREEMENT = "riverSeamAgreement";
    private static final String K_RETERRAFORGED_COMPAT = "reterraforgedCompat";
    private static final String K_BAKED_FLUID_WFF = "bakedFluidWhenFlowingFluids";
    private static final String K_OUTLET_BIOMES = "outletBiomes";
    private static final String K_PHYSICS_MOD_WATER = "physicsModWater";

    private static final String K_FORCE_BAKED_FLUID = "forceBakedFluid";

    private static final String K_STREAM_BUBBLES = "streamBubbles";

    private static final String K_PARTNER_PARTICLES = "partnerParticles";
    private static final String K_WATERFALL_FOAM = "waterfallFoam";

    private static final String K_WATER_AMBIENCE = "waterAmbience";
    private static final String K_MAX_STREAM_PARTICLES = "maxStreamParticlesPerTick";
    private static final String K_STREAM_PARTICLE_SCAN_RADIUS = "streamParticleScanRadius";
    private static final String K_PARTICLES_ON_VANILLA_WATER = "particlesOnVanillaWater";
    private static final String K_STREAM_DEBRIS = "streamDebris";
    private static final String K_PARTICLE_SIZE = "particleSize";
    /**
     * The field is named particleRate but its file key is particleDensity; the maps passed to
     * setValues and the entries from snapshotOrdered use this key string, not the field name.
     */
    private static final String K_PARTICLE_RATE = "particleDensity";
    private static final String K_LOADING_NOTICE = "loadingNotice";

    private static final String K_CONNECT_NEARBY_WATER = "connectNearbyWater";
    private static final String K_CONNECT_RADIUS = "connectRadius";

    private static final String K_REBIOME_STREAMS = "rebiomeStreams";
    private static final String K_REBIOME_LAKES = "rebiomeLakes";

    private static final String K_WELCOME_MESSAGE = "welcomeMessage";

    // --- defaults ---
    private static final boolean D_GENERATE_STREAMS = true;
    private static final boolean D_GENERATE_LAKES = true;
    private static final boolean D_OFFLOAD_REGION_BUILDS = false;
    private static final boolean D_HELP_PREPARE_REGIONS = true;
    /**
     * Used as parsePreset's fallback when the value is absent or names no constant, and written
     * into the default text through name(). Changing it reaches an existing file only where the
     * preset line is absent or unreadable; every other file keeps the value it already holds,
     * because migrateFile writes the parsed preset back.
     */
    private static final QualityPreset D_QUALITY_PRESET = QualityPreset.MEDIUM;
    /**
     * Held as the enum's name string because it is appended straight into the default text; the
     * live field starts from WatershedSize.DEFAULT itself, and migrateFile writes back
     * watershedSize.name().
     */
    private static final String D_WATERSHED_SIZE = WatershedSize.DEFAULT.name();
    /** Bounds for a legacy plateSize value in blocks. */
    private static final int PLATE_SIZE_MIN = 256;
    /**
     * parsePlateSize clamps a numeric legacy plateSize into 256..8192 before it becomes a
     * watershedSize string: 100 becomes 256, 20000 becomes 8192 and 1024 stays 1024. A negative
     * number is not clamped but returns -1, which means the preset-derived size.
     */
    private static final int PLATE_SIZE_MAX = 8192;
    private static final double D_WETNESS_MULTIPLIER = 1.0;
    private static final double D_WETNESS_DRY_FLOOR = 0.10;
    private static final double D_GROW_DENSITY = 0.75;
    private static final int D_MIN_STREAM_LENGTH = 75;
    private static final int D_RIVER_DRAINAGE_SIZE = 1;
    private static final double D_LAKE_MIN_AREA = 1024.0;
    private static final double D_LAKE_MAX_AREA = 0.0; // 0 = auto, >0 = fixed area
    private static final double D_WIDTH_SCALE = 1.0;
    private static final double D_BASE_WIDTH = 0.4;
    private static final double D_MAX_WIDTH = 16.0;
    private static final double D_MEANDER_STRENGTH = 1.2;
    private static final double D_STREAM_DEPTH = 0.24;
    private static final double D_WIDTH_FOLLOWS_SLOPE = 0.5;
    private static final double D_WIDTH_FOLLOWS_CLIMATE = 0.5;
    private static final double D_WIDTH_VARIATION = 0.5;
    private static final double D_DEPTH_FOLLOWS_TERRAIN = 0.5;
    private static final double D_BEND_ASYMMETRY = 0.5;
    private static final double D_CHANNEL_BARS = 0.5;
    private static final double D_DELTA_MOUTHS = 0.5;
    private static final boolean D_CONTAINMENT_BERM = true;
    private static final boolean D_CUSTOM_BANKS = true;
    private static final int D_VEGETATION = 1;
    private static final int D_ALL_WATER_FLORA = 1;
    private static final int D_ALL_WATER_BANKS = 1;
    private static final int D_TERRAIN_FIT = -1; // -1 = follow the quality preset; 0/2/4 to force
    private static final boolean D_LEGACY_STREAM_SHAPING = false;
    private static final boolean D_ADAPTIVE_GRID_READ = true;
    private static final boolean D_ALIGN_READ_POINTS = true;
    private static final int D_FLORA_RADIUS = 5;
    private static final int D_BIOME_BOOST_PERCENT = 4;
    private static final String D_BIOME_BOOST_BLACKLIST = "";
    private static final String D_STREAM_BIOME_BLACKLIST = "";
    private static final int D_BANK_GRASS_PERCENT = 20;
    private static final int D_UNDERWATER_FLORA = 3;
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
    private static final boolean D_FLOW_VANILLA_RIVERS = true;
    private static final boolean D_RIVER_SEAM_AGREEMENT = true;
    private static final boolean D_RETERRAFORGED_COMPAT = true;
    private static final int D_PHYSICS_MOD_WATER = 3;

    /**
     * Kept as the raw comma-separated string; nothing in this class splits or checks it.
     * migrateFile only appends this key when it is absent, so a user's own text, spacing and order
     * included, is never rewritten.
     */
    private static final String D_OUTLET_BIOMES =
            "#minecraft:is_river,#minecraft:is_ocean,#c:is_swamp";

    private static final boolean D_BAKED_FLUID_WFF = true;

    private static final boolean D_FORCE_BAKED_FLUID = false;

    private static final int D_STREAM_BUBBLES = 2;
    private static final boolean D_PARTNER_PARTICLES = true;
    /** Whose waterfall foam plays while an integration owns waterfalls: 0 none, 1 partner, 2 ours, 3 both. */
    private static final int D_WATERFALL_FOAM = 3;
    private static final double D_WATER_AMBIENCE = 1.0;
    private static final int D_MAX_STREAM_PARTICLES = 1000;
    private static final int D_STREAM_PARTICLE_SCAN_RADIUS = 256;
    private static final boolean D_PARTICLES_ON_VANILLA_WATER = true;
    private static final boolean D_STREAM_DEBRIS = true;
    private static final double D_PARTICLE_SIZE = 1.0;
    private static final double D_PARTICLE_RATE = 1.0;
    private static final boolean D_LOADING_NOTICE = true;
    private static final boolean D_CONNECT_NEARBY_WATER = false;
    /**
     * The -1 is stored and written back as it stands, but it never reaches a caller:
     * connectRadius() replaces any stored value below 8 with 24, so the default join search
     * reaches 24 blocks.
     */
    private static final int D_CONNECT_RADIUS = -1;
    private static final int D_REBIOME_STREAMS = 1;
    private static final int D_REBIOME_LAKES = 1;
    private static final boolean D_WELCOME_MESSAGE = true;

    // --- live values (volatile: read by world-gen and game threads) ---
    private static volatile boolean generateStreams = D_GENERATE_STREAMS;
    private static volatile boolean generateLakes = D_GENERATE_LAKES;
    private static volatile boolean offloadRegionBuilds = D_OFFLOAD_REGION_BUILDS;
    private static volatile boolean helpPrepareRegions = D_HELP_PREPARE_REGIONS;
    /**
     * The literal 3 is repeated as the parse fallback in load() and as the value in the default
     * text, so all three must change together. load() clamps the parsed value to 1..3, so 0
     * becomes 1 and 9 becomes 3, and migrateFile then writes the clamped number into the file.
     */
    private static volatile int helpRegionsAtOnce = 3;
    private static volatile QualityPreset qualityPreset = D_QUALITY_PRESET;
    private static volatile WatershedSize watershedSize = WatershedSize.DEFAULT;
    private static volatile double wetnessMultiplier = D_WETNESS_MULTIPLIER;
    private static volatile double wetnessDryFloor = D_WETNESS_DRY_FLOOR;
    private static volatile double growDensity = D_GROW_DENSITY;
    private static volatile int minStreamLength = D_MIN_STREAM_LENGTH;
    // 1=ocean 2=ocean+rivers 3=ocean+rivers+lakes
    private static volatile int minLengthScope = 2;
    // How far a vanilla river's current is planned, in watersheds:
    //   1 = one watershed (default) 2 = twice 3 = four times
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
    private static volatile int vegetation = D_VEGETATION;
    private static volatile int allWaterFlora = D_ALL_WATER_FLORA;
    // Where bank scenery may appear: 0 nowhere, 1 this mod's streams,
    // 2 + its lakes, 3 + every water edge.
    private static volatile int bankFeatures = 3;
    private static volatile int allWaterBanks = D_ALL_WATER_BANKS;
    // How closely streams hug the land: -1 = follow the chosen quality preset,
    // otherwise 4 = closest, 2 = lighter, 0 = none.
    private static volatile int terrainFit = D_TERRAIN_FIT;
    private static volatile boolean legacyStreamShaping = D_LEGACY_STREAM_SHAPING;
    private static volatile boolean adaptiveGridRead = D_ADAPTIVE_GRID_READ;
    /**
     * Its default is the literal true in three places, here, in the parse fallback and in the
     * default text, rather than a D_ constant, so the three must change together.
     */
    private static volatile boolean fastTerrainEstimate = true;
    // Put sample points on the terrain's 4-block grid; a point can move up to
    // 2 blocks. Off keeps the exact spots.
    private static volatile boolean alignReadPoints = D_ALIGN_READ_POINTS;

    private static volatile int floraRadius = D_FLORA_RADIUS;
    private static volatile int biomeBoostPercent = D_BIOME_BOOST_PERCENT;
    private static volatile String biomeBoostBlacklist = D_BIOME_BOOST_BLACKLIST;
    private static volatile String streamBiomeBlacklist = D_STREAM_BIOME_BLACKLIST;
    /**
     * Both mob lists stay raw comma-separated strings here. load() passes both to
     * MobFlowOverrides.set right after reading them, on every load, reloads included.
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
    private static final double D_PLAYER_PUSH = 1.2;
    private static final double D_BOAT_PUSH = 2.0;
    private static final double D_MOB_PUSH = 1.2;

    private static volatile double playerPush = D_PLAYER_PUSH;
    private static volatile double boatPush = D_BOAT_PUSH;
    private static volatile double mobPush = D_MOB_PUSH;
    /**
     * The 0.21 default is also written as a literal in the parse call and in the default text.
     * load() bounds the value to 0..3 blocks of jitter, so 5 becomes 3.0.
     */
    private static volatile double bankNoise = 0.21;
    /**
     * serverStreamParticlesFromFile() reads this field after ensureLoaded, for a caller that needs
     * the file's value before anything else has loaded; otherwise the field would still hold this
     * initializer's true.
     */
    private static volatile boolean serverStreamParticles = true;
    private static volatile double vesselDriftSpeed = D_VESSEL_DRIFT_SPEED;
    private static volatile boolean vanillaWaterFlow = D_VANILLA_WATER_FLOW;
    private static volatile boolean flowVanillaRivers = D_FLOW_VANILLA_RIVERS;
    private static volatile boolean riverSeamAgreement = D_RIVER_SEAM_AGREEMENT;
    private static volatile boolean reterraforgedCompat = D_RETERRAFORGED_COMPAT;
    private static volatile boolean bakedFluidWhenFlowingFluids = D_BAKED_FLUID_WFF;
    private static volatile String outletBiomes = D_OUTLET_BIOMES;
    /**
     * parseMode reads this setting with a ceiling of 3: 0..3 pass through, true becomes 2, false
     * becomes 0, and anything else, such as 4 or text, keeps the default 3.
     */
    private static volatile int physicsModWater = D_PHYSICS_MOD_WATER;

    private static volatile boolean forceBakedFluid = D_FORCE_BAKED_FLUID;
    private static volatile int streamBubbles = D_STREAM_BUBBLES;
    /**
     * Whether stream particles defer to an installed particle/waterfall mod (Effective / Particular).
     * Client-only, so it lives in the client file.
     */
    private static volatile boolean partnerParticles = D_PARTNER_PARTICLES;
    /**
     * Whose waterfall foam plays while a particle/waterfall mod (Effective / Particular) owns
     * waterfalls: 0 = none, 1 = the partner's, 2 = ours, 3 = both.
     */
    private static volatile int waterfallFoam = D_WATERFALL_FOAM;
    private static volatile double waterAmbience = D_WATER_AMBIENCE;
    private static volatile int maxStreamParticles = D_MAX_STREAM_PARTICLES;
    private static volatile int streamParticleScanRadius = D_STREAM_PARTICLE_SCAN_RADIUS;
    private static volatile boolean particlesOnVanillaWater = D_PARTICLES_ON_VANILLA_WATER;
    private static volatile boolean streamDebris = D_STREAM_DEBRIS;
    private static volatile double particleSize = D_PARTICLE_SIZE;
    private static volatile double particleRate = D_PARTICLE_RATE;
    private static volatile boolean loadingNotice = D_LOADING_NOTICE;

    private static volatile boolean connectNearbyWater = D_CONNECT_NEARBY_WATER;
    /**
     * Stored exactly as written, -1 included; the substitution of 24 for any value under 8 happens
     * only in connectRadius().
     */
    private static volatile int connectRadius = D_CONNECT_RADIUS;

    private static volatile int rebiomeStreams = D_REBIOME_STREAMS;
    private static volatile int rebiomeLakes = D_REBIOME_LAKES;
    private static volatile boolean welcomeMessage = D_WELCOME_MESSAGE;

    /** True once the properties file has been loaded at least once this session. */
    private static volatile boolean loadedOnce = false;

    /**
     * Names of the older settings files, used only by importToml. After a successful carry-over
     * each old file is renamed with an .imported suffix, so later calls find no old file and do
     * nothing.
     */
    private static final String TOML_COMMON = "pritavan-common.toml";
    private static final String TOML_CLIENT = "pritavan-client.toml";

    /**
     * All state and behaviour are static; the private constructor keeps instances from being
     * created.
     */
    private StreamsSettings() {}

    /** Loads both settings files, writing defaults for any that are missing. */
    public static void load() {
        // The whole load sits in one try, so an exception stops it part-way. Fields assigned
        // before the failing step hold their new values and the rest keep what they held before,
        // the client file is not read when the main file failed, and migrateFile does not run. The
        // catch covers UncheckedIOException from writeDefaults as well as I/O errors.
        try {
            Path dir = Services.PLATFORM.configDir();
            Path file = dir.resolve(FILE_NAME);
            // A missing file is first created from the default text, so every later step can
            // assume it exists; a file that exists but is empty is not replaced here, but
            // refreshComments rewrites it because it lacks the layout marker.
            if (!Files.exists(file)) {
                writeDefaults(file, defaultFileContents());
            }
            // refreshComments has to run before the properties are read. It may rewrite the file
            // from the default layout, and it deletes the default line of a key the user set only
            // under its legacy name, and the values must come from that result.
            refreshComments(file, defaultFileContents());
            Properties master = new Properties();
            // Properties.load applies backslash escapes, keeps the last value of a key that
            // appears twice, and keeps a value's trailing spaces, which is why every parse helper
            // below trims.
            try (InputStream in = Files.newInputStream(file)) {
                master.load(in);
            }

            generateStreams = parseBool(master, K_GENERATE_STREAMS, D_GENERATE_STREAMS);
            generateLakes = parseBool(master, K_GENERATE_LAKES, D_GENERATE_LAKES);
            offloadRegionBuilds = parseBool(master, K_OFFLOAD_REGION_BUILDS, D_OFFLOAD_REGION_BUILDS);
            helpPrepareRegions = parseBool(master, K_HELP_PREPARE_REGIONS, D_HELP_PREPARE_REGIONS);
            // Clamped to 1..3: a file value of 0 gives 1 and 5 gives 3, while a non-number becomes
            // 3 inside parseInt.
            helpRegionsAtOnce = Math.max(1, Math.min(3, parseInt(master, K_HELP_REGIONS_AT_ONCE, 3)));
            // A file that only has the legacy qualityPreset key feeds that value into the same
            // parser; with neither key present, parsePresets falls back to MEDIUM.
            String presetRaw = master.getProperty(K_QUALITY_PRESET);
            if (presetRaw == null) presetRaw = master.getProperty(K_QUALITY_PRESET_LEGACY);
            qualityPreset = parsePreset(presetRaw);
            // watershedSize wins; an old plateSize migrates through the same mapping the named presets use
            String wsRaw = master.getProperty(K_WATERSHED_SIZE);
            // The preset must already be parsed here, because a legacy plateSize of auto, blank,
            // negative or non-numeric is replaced by WatershedSize.formerPresetBlocks for the
            // current preset's name. A number instead goes through parsePlateSize's bounds, so
            // plateSize=300 becomes the string 300 and plateSize=50 becomes 256. When
            // watershedSize is present, plateSize is ignored entirely.
            if (wsRaw == null && master.getProperty(K_PLATE_SIZE) != null) {
                int old = parsePlateSize(master.getProperty(K_PLATE_SIZE));
                wsRaw = Integer.toString(old > 0 ? old
                        : WatershedSize.formerPresetBlocks(qualityPreset.name()));
            }
            // With both keys absent wsRaw stays null, and WatershedSize.parse decides the result.
            // migrateFile then writes watershedSize.name(), so a block count carried over from
            // plateSize is stored back under its enum name rather than as a number.
            watershedSize = WatershedSize.parse(wsRaw);
            wetnessMultiplier = parseDouble(master, K_WETNESS_MULTIPLIER, D_WETNESS_MULTIPLIER);
            wetnessDryFloor = parseDouble(master, K_WETNESS_DRY_FLOOR, D_WETNESS_DRY_FLOOR);
            // Bounded to 0.1..2.0: 0.05 becomes 0.1 and 3 becomes 2.0, and migrateFile writes the
            // bounded value back as 0.1 or 2.0.
            growDensity = Math.max(0.1, Math.min(2.0, parseDouble(master, K_GROW_DENSITY, D_GROW_DENSITY)));
            // minStreamLength is bounded to 0..2000 blocks. The next two settings share the 1..3
            // range and are clamped rather than reset, so minLengthScope=0 becomes 1 and
            // riverDrainageSize=4 becomes 3.
            minStreamLength = Math.max(0, Math.min(2000, parseInt(master, K_MIN_STREAM_LENGTH, D_MIN_STREAM_LENGTH)));
            minLengthScope = Math.max(1, Math.min(3, parseInt(master, K_MIN_LENGTH_SCOPE, 2)));
            riverDrainageSize = Math.max(1, Math.min(3, parseInt(master, K_RIVER_DRAINAGE_SIZE, D_RIVER_DRAINAGE_SIZE)));
            // The lake areas and the width, depth and meander values are stored as parsed with no
            // bounds; only an unreadable number falls back to its D_ default.
            lakeMinArea = parseDouble(master, K_LAKE_MIN_AREA, D_LAKE_MIN_AREA);
            lakeMaxArea = parseDouble(master, K_LAKE_MAX_AREA, D_LAKE_MAX_AREA);
            widthScale = parseDouble(master, K_WIDTH_SCALE, D_WIDTH_SCALE);
            baseWidth = parseDouble(master, K_BASE_WIDTH, D_BASE_WIDTH);
            maxWidth = parseDouble(master, K_MAX_WIDTH, D_MAX_WIDTH);
            meanderStrength = parseDouble(master, K_MEANDER_STRENGTH, D_MEANDER_STRENGTH);
            streamDepth = parseDouble(master, K_STREAM_DEPTH, D_STREAM_DEPTH);
            // Each of these seven shaping strengths is a 0..1 fraction and is clamped, so -0.2
            // reads as 0.0 and 1.5 as 1.0, and those are the values written back to the file.
            widthFollowsSlope = Math.max(0, Math.min(1, parseDouble(master, K_WIDTH_FOLLOWS_SLOPE, D_WIDTH_FOLLOWS_SLOPE)));
            widthFollowsClimate = Math.max(0, Math.min(1, parseDouble(master, K_WIDTH_FOLLOWS_CLIMATE, D_WIDTH_FOLLOWS_CLIMATE)));
            widthVariation = Math.max(0, Math.min(1, parseDouble(master, K_WIDTH_VARIATION, D_WIDTH_VARIATION)));
            depthFollowsTerrain = Math.max(0, Math.min(1, parseDouble(master, K_DEPTH_FOLLOWS_TERRAIN, D_DEPTH_FOLLOWS_TERRAIN)));
            bendAsymmetry = Math.max(0, Math.min(1, parseDouble(master, K_BEND_ASYMMETRY, D_BEND_ASYMMETRY)));
            channelBars = Math.max(0, Math.min(1, parseDouble(master, K_CHANNEL_BARS, D_CHANNEL_BARS)));
            deltaMouths = Math.max(0, Math.min(1, parseDouble(master, K_DELTA_MOUTHS, D_DELTA_MOUTHS)));

            containmentBerm = parseBool(master, K_CONTAINMENT_BERM, D_CONTAINMENT_BERM);
            customBanks = parseBool(master, K_CUSTOM_BANKS, D_CUSTOM_BANKS);
            // levelOr keeps 0..2 and resets anything else to the default instead of clamping, so
            // vegetation=5 becomes 1, not 2. An old boolean value does not parse as an integer
            // here and also falls back to the default.
            vegetation = levelOr(parseInt(master, K_VEGETATION, D_VEGETATION), D_VEGETATION, 2);
            allWaterFlora = levelOr(parseInt(master, K_ALL_WATER_FLORA, D_ALL_WATER_FLORA), D_ALL_WATER_FLORA, 2);
            allWaterBanks = levelOr(parseInt(master, K_ALL_WATER_BANKS, D_ALL_WATER_BANKS), D_ALL_WATER_BANKS, 2);
            // Stored as written, out-of-range numbers included; terrainFit() resolves negatives
            // against the preset and snaps the rest to 0, 2 or 4 when read.
            terrainFit = parseInt(master, K_TERRAIN_FIT, D_TERRAIN_FIT);
            legacyStreamShaping = parseBool(master, K_LEGACY_STREAM_SHAPING, D_LEGACY_STREAM_SHAPING);
            adaptiveGridRead = parseBool(master, K_ADAPTIVE_GRID_READ, D_ADAPTIVE_GRID_READ);
            fastTerrainEstimate = parseBool(master, K_FAST_TERRAIN_ESTIMATE, true);
            alignReadPoints = parseBool(master, K_ALIGN_READ_POINTS, D_ALIGN_READ_POINTS);
            // Receives the config directory and the whole parsed main file on every load; the
            // spacing, snap and prefetch accessors later pass the preset's values through
            // PresetOverrides.
            PresetOverrides.reload(Services.PLATFORM.configDir(), master);

            bankFeatures = parseInt(master, K_BANK_FEATURES, 3);
            // floraRadius and the two percent settings here and below are stored unbounded; their
            // accessors lift floraRadius to at least 1 and clamp the percents to 0..100 when read,
            // while the file keeps the stored number.
            floraRadius = parseInt(master, K_FLORA_RADIUS, D_FLORA_RADIUS);
            biomeBoostPercent = parseInt(master, K_BIOME_BOOST_PERCENT, D_BIOME_BOOST_PERCENT);
            // getProperty with a default returns the default only when the line is absent; a
            // present but empty line yields the empty string. These defaults are empty too, so
            // both cases give the same result.
            biomeBoostBlacklist = master.getProperty(K_BIOME_BOOST_BLACKLIST, D_BIOME_BOOST_BLACKLIST);
            streamBiomeBlacklist = master.getProperty(K_STREAM_BIOME_BLACKLIST, D_STREAM_BIOME_BLACKLIST);
            mobsHoldInCurrent = master.getProperty(K_MOBS_HOLD_IN_CURRENT, "");
            mobsDriftInCurrent = master.getProperty(K_MOBS_DRIFT_IN_CURRENT, "");
            MobFlowOverrides.set(mobsHoldInCurrent, mobsDriftInCurrent);
            bankGrassPercent = parseInt(master, K_BANK_GRASS_PERCENT, D_BANK_GRASS_PERCENT);
            // underwaterFlora allows levels 0..3, one more than the other level settings, and an
            // out-of-range value such as 4 is replaced by the default 3 rather than clamped.
            underwaterFlora = levelOr(parseInt(master, K_UNDERWATER_FLORA, D_UNDERWATER_FLORA), D_UNDERWATER_FLORA, 3);
            underwaterFloraPercent = parseInt(master, K_UNDERWATER_FLORA_PERCENT, D_UNDERWATER_FLORA_PERCENT);
            underwaterFloraBiomeBlacklist = master.getProperty(K_UNDERWATER_FLORA_BIOME_BLACKLIST,
                    D_UNDERWATER_FLORA_BIOME_BLACKLIST);

            spillOverWater = parseBool(master, K_SPILL_OVER_WATER, D_SPILL_OVER_WATER);
            spillOnStreamsOnly = parseBool(master, K_SPILL_STREAMS_ONLY, D_SPILL_STREAMS_ONLY);
            fastChunkLoading = parseBool(master, K_FAST_CHUNK_LOADING, D_FAST_CHUNK_LOADING);
            boatsFloatOnFlowingWater = parseBool(master, K_BOATS_FLOAT, D_BOATS_FLOAT);
            waterMobsIgnoreFlow = parseBool(master, K_WATER_MOBS_IGNORE_FLOW, D_WATER_MOBS_IGNORE_FLOW);
            itemDriftSpeed = parseDouble(master, K_ITEM_DRIFT_SPEED, D_ITEM_DRIFT_SPEED);
            // The three push strengths are clamped to 0..4, so playerPush=6 is stored and written
            // back as 4.0 and a negative value as 0.0.
            playerPush = Math.max(0.0, Math.min(4.0, parseDouble(master, K_PLAYER_PUSH, D_PLAYER_PUSH)));
            boatPush = Math.max(0.0, Math.min(4.0, parseDouble(master, K_BOAT_PUSH, D_BOAT_PUSH)));
            mobPush = Math.max(0.0, Math.min(4.0, parseDouble(master, K_MOB_PUSH, D_MOB_PUSH)));
            bankNoise = Math.max(0.0, Math.min(3.0, parseDouble(master, K_BANK_NOISE, 0.21)));
            serverStreamParticles = parseBool(master, K_SERVER_STREAM_PARTICLES, true);
            vesselDriftSpeed = parseDouble(master, K_VESSEL_DRIFT_SPEED, D_VESSEL_DRIFT_SPEED);
            vanillaWaterFlow = parseBool(master, K_VANILLA_WATER_FLOW, D_VANILLA_WATER_FLOW);
            flowVanillaRivers = parseBool(master, K_FLOW_VANILLA_RIVERS, D_FLOW_VANILLA_RIVERS);
            riverSeamAgreement = parseBool(master, K_RIVER_SEAM_AGREEMENT, D_RIVER_SEAM_AGREEMENT);
            reterraforgedCompat = parseBool(master, K_RETERRAFORGED_COMPAT, D_RETERRAFORGED_COMPAT);
            bakedFluidWhenFlowingFluids = parseBool(master, K_BAKED_FLUID_WFF, D_BAKED_FLUID_WFF);
            outletBiomes = master.getProperty(K_OUTLET_BIOMES, D_OUTLET_BIOMES);
            // parseMode checks the words false and true before trying a number, so a line left
            // from when this was a boolean migrates itself: physicsModWater=false reads as 0, and
            // migrateFile rewrites the line as 0.
            physicsModWater = parseMode(master, K_PHYSICS_MOD_WATER, D_PHYSICS_MOD_WATER, 3);
            if (physicsModWater == 1) {
            }
            forceBakedFluid = parseBool(master, K_FORCE_BAKED_FLUID, D_FORCE_BAKED_FLUID);

            connectNearbyWater = parseBool(master, K_CONNECT_NEARBY_WATER, D_CONNECT_NEARBY_WATER);
            connectRadius = parseInt(master, K_CONNECT_RADIUS, D_CONNECT_RADIUS);

            // Rebiome levels allow 0..2: true reads as 2 and false as 0, while 3 or any text keeps
            // the default 1.
            rebiomeStreams = parseMode(master, K_REBIOME_STREAMS, D_REBIOME_STREAMS, 2);
            rebiomeLakes = parseMode(master, K_REBIOME_LAKES, D_REBIOME_LAKES, 2);
            welcomeMessage = parseBool(master, K_WELCOME_MESSAGE, D_WELCOME_MESSAGE);

            // --- client-only file ---
            Path cfile = Services.PLATFORM.configDir().resolve(FILE_NAME_CLIENT);
            // The client file gets the same create-then-refresh treatment as the main file, with
            // its own default text and marker. Its values go into a separate Properties object, so
            // a key written in the wrong file is never read from it.
            if (!Files.exists(cfile)) {
                writeDefaults(cfile, defaultClientFileContents());
            }
            refreshComments(cfile, defaultClientFileContents());
            Properties client = new Properties();
            try (InputStream in = Files.newInputStream(cfile)) {
                client.load(in);
            }
            // streamBubbles, maxStreamParticles and the scan radius are stored unbounded here;
            // their accessors clamp them when read, and migrateFile writes back the unclamped
            // numbers.
            streamBubbles = parseInt(client, K_STREAM_BUBBLES, D_STREAM_BUBBLES);
            partnerParticles = parseBool(client, K_PARTNER_PARTICLES, D_PARTNER_PARTICLES);
            // Clamped rather than reset: waterfallFoam=7 becomes 3 and -1 becomes 0.
            waterfallFoam = Math.max(0, Math.min(3, parseInt(client, K_WATERFALL_FOAM, D_WATERFALL_FOAM)));
            waterAmbience = parseDouble(client, K_WATER_AMBIENCE, D_WATER_AMBIENCE);
            maxStreamParticles = parseInt(client, K_MAX_STREAM_PARTICLES, D_MAX_STREAM_PARTICLES);
            streamParticleScanRadius = parseInt(client, K_STREAM_PARTICLE_SCAN_RADIUS, D_STREAM_PARTICLE_SCAN_RADIUS);
            particlesOnVanillaWater = parseBool(client, K_PARTICLES_ON_VANILLA_WATER, D_PARTICLES_ON_VANILLA_WATER);
            streamDebris = parseBool(client, K_STREAM_DEBRIS, D_STREAM_DEBRIS);
            // particleSize keeps a floor of 0.05 while particleRate may go down to 0; both are
            // capped at 8.0, so particleDensity=10 is stored as 8.0.
            particleSize = Math.max(0.05, Math.min(8.0, parseDouble(client, K_PARTICLE_SIZE, D_PARTICLE_SIZE)));
            particleRate = Math.max(0, Math.min(8.0, parseDouble(client, K_PARTICLE_RATE, D_PARTICLE_RATE)));
            loadingNotice = parseBool(client, K_LOADING_NOTICE, D_LOADING_NOTICE);

            // Write the values as read back into both files, adding any missing keys.
            migrateFile(file, master, cfile, client);
        } catch (Exception e) {
            // A broken config must never take the game down.
            Constants.LOG.warn("Failed to load {} -- using defaults", FILE_NAME, e);
        }
    }

    /** The complete setting-key -> default-value map for one file, in declaration order. */
    public static Map<String, String> defaultValues(boolean clientFile) {
        // Builds the map from the same text writeDefaults writes, so each key maps to the text
        // after '=' on its own line. Keys whose default is empty, such as the blacklists and mob
        // lists, map to the empty string.
        Map<String, String> out = new LinkedHashMap<>();
        // defaults are lines "key=value"; comment lines start with '#'
        for (String line : (clientFile ? defaultClientFileContents() : defaultFileContents()).split("\n")) {
            // indexOf finds the first '=', so a default value that itself contains '=' is kept
            // whole.
            int eq = line.indexOf('=');
            // eq > 0 skips lines without '=' and lines that begin with it; a leading '#' marks a
            // comment line even when its text contains '='.
            if (eq > 0 && line.charAt(0) != '#') {
                out.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        return out;
    }

    /**
     * The file's entries, in the file's own order: {key, value, comment, section}.
     * Empty if the file is missing or cannot be read.
     */
    public static List<String[]> snapshotOrdered(boolean clientFile) {
        // Each entry is a four-element array ordered key, value, comment, section, listed in the
        // order the lines appear in the file.
        List<String[]> out = new ArrayList<>();
        try {
            // The path is resolved and read on every call, so the result shows the file as it is
            // on disk now, which can differ from the loaded fields.
            Path p = Services.PLATFORM.configDir().resolve(clientFile ? FILE_NAME_CLIENT : FILE_NAME);
            if (Files.exists(p)) {
                StringBuilder comment = new StringBuilder();
                // Entries before the first section header get this starting name: GENERAL for the
                // main file and PARTICLES & SOUND for the client file.
                String section = clientFile ? "PARTICLES & SOUND" : "GENERAL";
                for (String line : Files.readAllLines(p)) {
                    String t = line.trim();
                    // A blank line ends a comment block, so only comment lines directly above a
                    // key, with no gap, become that key's comment.
                    if (t.isEmpty()) {
                        comment.setLength(0);
                        continue;
                    }
                    if (t.startsWith("#")) {
                        String body = t.substring(1).trim();
                        // Only headers built from runs of '=' start a section: '# ===== SOUNDS
                        // =====' yields SOUNDS. Lines such as '# ----- Where streams may go -----'
                        // are read as ordinary comment text, and the blank line after them clears
                        // it again.
                        if (body.startsWith("=====")) {
                            section = body.replace("=", "").trim();
                            comment.setLength(0);
                        } else {
                            if (comment.length() > 0) {
                                comment.append('\n');
                            }
                            comment.append(body);
                        }
                        continue;
                    }
                    // Key lines are trimmed before splitting, so an indented key is listed here
                    // too, with its key and value trimmed.
                    int eq = t.indexOf('=');
                    if (eq > 0) {
                        out.add(new String[] {t.substring(0, eq).trim(), t.substring(eq + 1).trim(),
                                comment.toString(), section});
                    }
                    // Any non-blank line that is not a comment, key line or not, closes the
                    // pending comment, so it is never carried onto a later key.
                    comment.setLength(0);
                }
            }
        } catch (Exception ignored) {
        }
        // Read errors are swallowed inside the try, so the caller gets whatever was collected,
        // which is empty when the file could not be read at all.
        return out;
    }

    /**
     * Persists edits from the in-game screen. Each file is edited in place (only the
     * changed lines are rewritten), so comments and sections stay as they are; then
     * the settings are reloaded.
     */
    public static void setValues(Map<String, String> common, Map<String, String> client) {
        try {
            // A file is edited only when its map is non-null and non-empty, so the in-game screen
            // can save one file without touching the other.
            if (common != null && !common.isEmpty()) {
                editProperties(Services.PLATFORM.configDir().resolve(FILE_NAME), common);
            }
            if (client != null && !client.isEmpty()) {
                editProperties(Services.PLATFORM.configDir().resolve(FILE_NAME_CLIENT), client);
            }
        } catch (Exception e) {
            Constants.LOG.warn("Failed to update config from screen", e);
        }
        // load() runs even when writing failed, and it may itself rewrite both files during
        // migration. recordDigests therefore comes last, so the stored digests match the final
        // content and the watcher finds no change to reload.
        load();
        recordDigests();
    }

    /**
     * Brings the current comments and sections to an existing file while keeping the
     * user's values. A file lacking the current layout marker is rewritten from the
     * default and its values are replayed into it; a current file is left alone.
     */
    private static void refreshComments(Path file, String fresh) throws IOException {
        // The whole file is decoded as UTF-8 here only to search for the marker line; the values
        // are read again line by line further down.
        String current = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        String marker = null;
        // The marker is the first default-text line starting with '# layout:'. It must change
        // whenever the default comments, sections or defaults change, otherwise a file that
        // already carries the old marker keeps its old text.
        for (String l : fresh.split("\n")) {
            if (l.startsWith("# layout:")) {
                marker = l.trim();
                break;
            }
        }
        // A file counts as current if any line, trimmed, equals the marker exactly; its contents,
        // user comments included, are then left alone. If the default text had no marker line,
        // every call would fall through to a full rewrite.
        if (marker != null) {
            for (String l : current.split("\n")) {
                if (l.trim().equals(marker)) {
                    return; // already the current layout
                }
            }
        }
        // Stale layout: capture every key=value line, rewrite the file from the
        // default, then replay the captured values into it.
        Map<String, String> existing = new LinkedHashMap<>();
        // Only non-comment lines with a key before '=' are captured, keys and values trimmed. A
        // key that appears twice keeps its first position and its last value, the same value
        // Properties.load would have used.
        for (String l : Files.readAllLines(file)) {
            String t = l.trim();
            int eq = t.indexOf('=');
            // Checking isEmpty first keeps blank lines out of the rest of the test, and eq <= 0
            // rejects both lines with no '=' and lines that start with '='.
            if (t.isEmpty() || t.startsWith("#") || eq <= 0) {
                continue;
            }
            existing.put(t.substring(0, eq).trim(), t.substring(eq + 1).trim());
        }
        // The file is truncated and rewritten from the default text here; if the replay that
        // follows throws, the file is left holding default values only and the exception reaches
        // load()'s catch.
        writeDefaults(file, fresh); // current commented layout
        if (!existing.isEmpty()) {
            // The replay goes through editProperties, so each captured key replaces its default
            // line where it sits, and keys the default text does not define, retired ones
            // included, are appended after the last section.
            editProperties(file, existing); // replay the user's values
            // A legacy key stands in for its successor: the default's line would otherwise win over it on load.
            if (existing.containsKey(K_QUALITY_PRESET_LEGACY) && !existing.containsKey(K_QUALITY_PRESET)) removeKeyLine(file, K_QUALITY_PRESET);
            // The same holds for plateSize: a default watershedSize line left in the file would
            // make load() skip the plateSize migration and use the default watershed size instead.
            if (existing.containsKey(K_PLATE_SIZE) && !existing.containsKey(K_WATERSHED_SIZE)) removeKeyLine(file, K_WATERSHED_SIZE);
        }
    }

    /**
     * Writes each setting's effective value back where the file's text differs from it,
     * appends missing keys and drops the retired preset keys. Edits in place, so
     * comments and sections survive.
     */
    private static void migrateFile(Path mf, Properties mp,
                                    Path cf, Properties cp) throws IOException {
        // The map collects only keys whose file text differs from the effective value, in call
        // order, so keys absent from the file are appended in this order. Each comparison is
        // against the trimmed file text.
        Map<String, String> fix = new LinkedHashMap<>();
        // Every typed setting is compared with its Java toString form: a file value of TRUE
        // becomes true, a double written as 1 becomes 1.0, and a value that failed to parse is
        // replaced by the default that load() used in its place.
        canon(mp, fix, K_GENERATE_STREAMS, Boolean.toString(generateStreams));
        canon(mp, fix, K_GENERATE_LAKES, Boolean.toString(generateLakes));
        canon(mp, fix, K_OFFLOAD_REGION_BUILDS, Boolean.toString(offloadRegionBuilds));
        canon(mp, fix, K_HELP_PREPARE_REGIONS, Boolean.toString(helpPrepareRegions));
        canon(mp, fix, K_HELP_REGIONS_AT_ONCE, Integer.toString(helpRegionsAtOnce));
        // When the file still uses only the legacy preset key, terrainAccuracyLevel is absent from
        // mp, so it is appended with the parsed preset name, and the legacy line is deleted
        // further down.
        canon(mp, fix, K_QUALITY_PRESET, qualityPreset.name());
        canon(mp, fix, K_WATERSHED_SIZE, watershedSize.name());
        canon(mp, fix, K_TERRAIN_FIT, Integer.toString(terrainFit));
        canon(mp, fix, K_LEGACY_STREAM_SHAPING, Boolean.toString(legacyStreamShaping));
        canon(mp, fix, K_ADAPTIVE_GRID_READ, Boolean.toString(adaptiveGridRead));
        canon(mp, fix, K_FAST_TERRAIN_ESTIMATE, Boolean.toString(fastTerrainEstimate));
        canon(mp, fix, K_ALIGN_READ_POINTS, Boolean.toString(alignReadPoints));
        canon(mp, fix, K_WETNESS_MULTIPLIER, Double.toString(wetnessMultiplier));
        canon(mp, fix, K_WETNESS_DRY_FLOOR, Double.toString(wetnessDryFloor));
        canon(mp, fix, K_GROW_DENSITY, Double.toString(growDensity));
        canon(mp, fix, K_MIN_STREAM_LENGTH, Integer.toString(minStreamLength));
        canon(mp, fix, K_MIN_LENGTH_SCOPE, Integer.toString(minLengthScope));
        canon(mp, fix, K_RIVER_DRAINAGE_SIZE, Integer.toString(riverDrainageSize));
        canon(mp, fix, K_LAKE_MIN_AREA, Double.toString(lakeMinArea));
        canon(mp, fix, K_LAKE_MAX_AREA, Double.toString(lakeMaxArea));
        canon(mp, fix, K_WIDTH_SCALE, Double.toString(widthScale));
        canon(mp, fix, K_BASE_WIDTH, Double.toString(baseWidth));
        canon(mp, fix, K_MAX_WIDTH, Double.toString(maxWidth));
        canon(mp, fix, K_MEANDER_STRENGTH, Double.toString(meanderStrength));
        canon(mp, fix, K_STREAM_DEPTH, Double.toString(streamDepth));
        canon(mp, fix, K_WIDTH_FOLLOWS_SLOPE, Double.toString(widthFollowsSlope));
        canon(mp, fix, K_WIDTH_FOLLOWS_CLIMATE, Double.toString(widthFollowsClimate));
        canon(mp, fix, K_WIDTH_VARIATION, Double.toString(widthVariation));
        canon(mp, fix, K_DEPTH_FOLLOWS_TERRAIN, Double.toString(depthFollowsTerrain));
        canon(mp, fix, K_BEND_ASYMMETRY, Double.toString(bendAsymmetry));
        canon(mp, fix, K_CHANNEL_BARS, Double.toString(channelBars));
        canon(mp, fix, K_DELTA_MOUTHS, Double.toString(deltaMouths));
        canon(mp, fix, K_CONTAINMENT_BERM, Boolean.toString(containmentBerm));
        canon(mp, fix, K_CUSTOM_BANKS, Boolean.toString(customBanks));
        canon(mp, fix, K_VEGETATION, Integer.toString(vegetation));
        canon(mp, fix, K_ALL_WATER_FLORA, Integer.toString(allWaterFlora));
        canon(mp, fix, K_ALL_WATER_BANKS, Integer.toString(allWaterBanks));
        // bankFeatures, floraRadius and the percent settings are written back as stored, without
        // the bounds their accessors apply, so the file keeps the user's out-of-range number.
        canon(mp, fix, K_BANK_FEATURES, Integer.toString(bankFeatures));
        canon(mp, fix, K_FLORA_RADIUS, Integer.toString(floraRadius));
        canon(mp, fix, K_BIOME_BOOST_PERCENT, Integer.toString(biomeBoostPercent));
        canon(mp, fix, K_BANK_GRASS_PERCENT, Integer.toString(bankGrassPercent));
        canon(mp, fix, K_UNDERWATER_FLORA, Integer.toString(underwaterFlora));
        canon(mp, fix, K_UNDERWATER_FLORA_PERCENT, Integer.toString(underwaterFloraPercent));
        canon(mp, fix, K_SPILL_OVER_WATER, Boolean.toString(spillOverWater));
        canon(mp, fix, K_SPILL_STREAMS_ONLY, Boolean.toString(spillOnStreamsOnly));
        canon(mp, fix, K_FAST_CHUNK_LOADING, Boolean.toString(fastChunkLoading));
        canon(mp, fix, K_BOATS_FLOAT, Boolean.toString(boatsFloatOnFlowingWater));
        canon(mp, fix, K_WATER_MOBS_IGNORE_FLOW, Boolean.toString(waterMobsIgnoreFlow));
        canon(mp, fix, K_ITEM_DRIFT_SPEED, Double.toString(itemDriftSpeed));
        canon(mp, fix, K_PLAYER_PUSH, Double.toString(playerPush));
        canon(mp, fix, K_BOAT_PUSH, Double.toString(boatPush));
        canon(mp, fix, K_MOB_PUSH, Double.toString(mobPush));
        canon(mp, fix, K_BANK_NOISE, Double.toString(bankNoise));
        canon(mp, fix, K_SERVER_STREAM_PARTICLES, Boolean.toString(serverStreamParticles));
        canon(mp, fix, K_VESSEL_DRIFT_SPEED, Double.toString(vesselDriftSpeed));
        canon(mp, fix, K_VANILLA_WATER_FLOW, Boolean.toString(vanillaWaterFlow));
        canon(mp, fix, K_FLOW_VANILLA_RIVERS, Boolean.toString(flowVanillaRivers));
        canon(mp, fix, K_RIVER_SEAM_AGREEMENT, Boolean.toString(riverSeamAgreement));
        canon(mp, fix, K_RETERRAFORGED_COMPAT, Boolean.toString(reterraforgedCompat));
        // Free-text lists go through appendIfMissing instead of canon, so an existing line is
        // never normalised and is only added when absent; the blacklists and mob lists below
        // follow the same rule.
        appendIfMissing(mp, fix, K_OUTLET_BIOMES, outletBiomes);
        canon(mp, fix, K_PHYSICS_MOD_WATER, Integer.toString(physicsModWater));
        canon(mp, fix, K_BAKED_FLUID_WFF, Boolean.toString(bakedFluidWhenFlowingFluids));
        canon(mp, fix, K_FORCE_BAKED_FLUID, Boolean.toString(forceBakedFluid));
        canon(mp, fix, K_CONNECT_NEARBY_WATER, Boolean.toString(connectNearbyWater));
        canon(mp, fix, K_CONNECT_RADIUS, Integer.toString(connectRadius));
        canon(mp, fix, K_REBIOME_STREAMS, Integer.toString(rebiomeStreams));
        canon(mp, fix, K_REBIOME_LAKES, Integer.toString(rebiomeLakes));
        canon(mp, fix, K_WELCOME_MESSAGE, Boolean.toString(welcomeMessage));
        appendIfMissing(mp, fix, K_BIOME_BOOST_BLACKLIST, biomeBoostBlacklist);
        appendIfMissing(mp, fix, K_STREAM_BIOME_BLACKLIST, streamBiomeBlacklist);
        appendIfMissing(mp, fix, K_MOBS_HOLD_IN_CURRENT, mobsHoldInCurrent);
        appendIfMissing(mp, fix, K_MOBS_DRIFT_IN_CURRENT, mobsDriftInCurrent);
        appendIfMissing(mp, fix, K_UNDERWATER_FLORA_BIOME_BLACKLIST, underwaterFloraBiomeBlacklist);
        // The retired preset key is removed outright; its value was read into terrainAccuracyLevel above.
        boolean dropLegacy = mp.getProperty(K_QUALITY_PRESET_LEGACY) != null;
        // plateSize is gone too: any legacy value was migrated into watershedSize on load.
        boolean dropPlate = mp.getProperty(K_PLATE_SIZE) != null;
        // editProperties runs even with an empty map when a legacy key has to go; with no entries
        // it writes the file back unchanged, and the removals then work on that written file.
        if (!fix.isEmpty() || dropLegacy || dropPlate) {
            editProperties(mf, fix);
            if (dropLegacy) {
                removeKeyLine(mf, K_QUALITY_PRESET_LEGACY);
            }
            if (dropPlate) {
                removeKeyLine(mf, K_PLATE_SIZE);
            }
        }

        // The client file is compared through its own map and Properties object; it has no legacy
        // keys, so only changed or absent values trigger a write.
        Map<String, String> cfix = new LinkedHashMap<>();
        canon(cp, cfix, K_STREAM_BUBBLES, Integer.toString(streamBubbles));
        canon(cp, cfix, K_PARTNER_PARTICLES, Boolean.toString(partnerParticles));
        canon(cp, cfix, K_WATERFALL_FOAM, Integer.toString(waterfallFoam));
        canon(cp, cfix, K_WATER_AMBIENCE, Double.toString(waterAmbience));
        canon(cp, cfix, K_MAX_STREAM_PARTICLES, Integer.toString(maxStreamParticles));
        canon(cp, cfix, K_STREAM_PARTICLE_SCAN_RADIUS, Integer.toString(streamParticleScanRadius));
        canon(cp, cfix, K_PARTICLES_ON_VANILLA_WATER, Boolean.toString(particlesOnVanillaWater));
        canon(cp, cfix, K_STREAM_DEBRIS, Boolean.toString(streamDebris));
        canon(cp, cfix, K_PARTICLE_SIZE, Double.toString(particleSize));
        canon(cp, cfix, K_PARTICLE_RATE, Double.toString(particleRate));
        canon(cp, cfix, K_LOADING_NOTICE, Boolean.toString(loadingNotice));
        if (!cfix.isEmpty()) {
            editProperties(cf, cfix);
        }
    }

    /** If the existing value is not already the canonical {@code want}, record an in-place fix. */
    private static void canon(Properties p, Map<String, String> fix, String key, String want) {
        // An absent key yields null and always produces an entry, which editProperties then
        // appends at the end of the file.
        String v = p.getProperty(key);
        if (v == null || !v.trim().equals(want)) {
            fix.put(key, want);
        }
    }

    /** Appends a missing key (at the end) if the user's file lacks it. */
    private static void appendIfMissing(Properties p, Map<String, String> fix, String key, String value) {
        // Only absence counts: a present but empty line stays, since getProperty returns the empty
        // string for it.
        if (p.getProperty(key) == null) {
            fix.put(key, value);
        }
    }

    /** Deletes any lines setting {@code key}, leaving the rest of the file untouched. */
    private static void removeKeyLine(Path file, String key) throws IOException {
        // Reads and writes the whole file as one UTF-8 string, and writes only when a line was
        // actually removed.
        String content = Files.readString(file, StandardCharsets.UTF_8);
        // (?m) makes ^ match at each line start and \R? takes the line break too, so the line
        // vanishes instead of leaving a blank. Pattern.quote keeps the key literal. key= and key =
        // lines are removed, but an indented line, or one where other letters follow the key
        // before '=', is not.
        String out = content.replaceAll("(?m)^" + Pattern.quote(key) + "\\s*=.*\\R?", "");
        if (!out.equals(content)) {
            Files.writeString(file, out, StandardCharsets.UTF_8);
        }
    }

    /**
     * Writes {@code key=value} lines into the properties file in place: an existing line for a
     * key is rewritten where it sits (so the user's order, comments and sections are kept);
     * a brand-new key is appended at the end. Other content is never rearranged.
     */
    private static void editProperties(Path file, Map<String, String> kv) throws IOException {
        // A missing file starts as empty content; the write below then creates it together with
        // its parent directories.
        String content = Files.exists(file) ? Files.readString(file, StandardCharsets.UTF_8) : "";
        for (Map.Entry<String, String> e : kv.entrySet()) {
            String line = e.getKey() + "=" + e.getValue();
            // The key is anchored at a line start and must be followed by optional spaces and '=',
            // so widthScale never matches a line for a longer key such as widthScaleX.
            Pattern p = Pattern.compile("(?m)^" + Pattern.quote(e.getKey()) + "\\s*=.*$");
            // find() and replaceFirst use two separate matchers over the same text; only the first
            // matching line is rewritten, and any later line for the same key stays as it is.
            if (p.matcher(content).find()) {
                // rewrite the affected line in place; keep its position (order + comments)
                content = p.matcher(content).replaceFirst(Matcher.quoteReplacement(line));
            } else {
                // new key: append at the end, making sure the file ends with a newline
                content = content + (content.endsWith("\n") || content.isEmpty() ? "" : "\n")
                        + line + "\n";
            }
        }
        // Parent directories are created only when the path has one; the full content is then
        // written in one call, replacing the file.
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        Files.writeString(file, content, StandardCharsets.UTF_8);
    }

    /**
     * Writes the given text as UTF-8, truncating any existing file. An IOException is rethrown
     * unchecked: load() catches it in its general handler, and during a TOML import it passes
     * through carryOver's IOException catch to importToml's RuntimeException catch.
     */
    private static void writeDefaults(Path file, String contents) {
        try {
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            try (OutputStream out = Files.newOutputStream(file)) {
                out.write(contents.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * This text is the single source for new files, for the layout refresh and for
     * defaultValues(), which parses the same text. Each setting is a comment block, then
     * key=value, then a blank line, and that blank line keeps snapshotOrdered from joining one
     * key's comment onto the next.
     */
    private static String defaultFileContents() {
        StringBuilder b = new StringBuilder();
        b.append("# Streams Reflowing -- settings (this file: the world side; pritavan-client.properties: particles and sounds).").append('\n');
        b.append("# Plain key=value. Edit and save: most settings apply at once; the rest say when they apply.").append('\n');
        // Changing any comment, section or default in this text needs a new marker line here; a
        // file that already holds this exact line is never refreshed by refreshComments.
        b.append("# layout: 2.14 text 50ff902a").append('\n');
        b.append('\n');

        // Lines of the form '# ===== NAME =====' become the section names snapshotOrdered reports.
        // The two explanatory lines after this header are followed by a blank line, so they do not
        // become part of the first key's comment.
        b.append("# ===================== PERFORMANCE & STREAM PLANNING =====================").append('\n');
        b.append("# Accuracy level sets how much work new land costs. Watershed size sets how long each pause is.").append('\n');
        b.append("# Land is planned once and saved with the world, so the cost is paid one time per area.").append('\n');
        b.append('\n');
        b.append("# Carve this mod's streams into new land.").append('\n');
        b.append("# false = no streams anywhere (lakes and currents still work).").append('\n');
        b.append("# Applies to newly generated land only.").append('\n');
        // Values come from the same D_ constants that load() uses as fallbacks, so the written
        // default and the value used for an absent key stay equal as long as both refer to the
        // constant.
        b.append(K_GENERATE_STREAMS).append('=').append(D_GENERATE_STREAMS).append("\n\n");
        b.append("# Fill the basins this mod finds with lakes.").append('\n');
        b.append("# false = no lakes from this mod.").append('\n');
        b.append("# Applies to newly generated land only.").append('\n');
        b.append(K_GENERATE_LAKES).append('=').append(D_GENERATE_LAKES).append("\n\n");
        b.append("# Multiplayer: let players' own games prepare the streams for the land they explore, so the server does less.").append('\n');
        b.append("# Only players who have this mod help; everyone else is served by the server as usual.").append('\n');
        b.append("# Helpers are sent this world's seed. Applies at once.").append('\n');
        b.append(K_OFFLOAD_REGION_BUILDS).append('=').append(D_OFFLOAD_REGION_BUILDS).append("\n\n");
        b.append("# On a server that asks, let this game prepare the streams for the land you explore.").append('\n');
        b.append("# It uses spare processor time while you travel. false = the server does it all.").append('\n');
        b.append("# Applies when you next join a server.").append('\n');
        b.append(K_HELP_PREPARE_REGIONS).append('=').append(D_HELP_PREPARE_REGIONS).append("\n\n");
        b.append("# How many areas this game prepares for a server at the same time (1 to 3).").append('\n');
        b.append("# Lower it if helping costs you frames while you travel.").append('\n');
        b.append("# Applies when you next join a server.").append('\n');
        b.append(K_HELP_REGIONS_AT_ONCE).append('=').append(3).append("\n\n");
        b.append("# How finely the land is read to plan streams. Higher = closer to the terrain, more work per area.").append('\n');
        b.append("# EXTREME and MAX cost far more: pre-generate. How many streams there are is growDensity and wetness.").append('\n');
        b.append("# Takes effect in new worlds. Existing land keeps its streams.").append('\n');
        b.append(K_QUALITY_PRESET).append('=').append(D_QUALITY_PRESET.name()).append("\n\n");
        b.append("# Blocks across one stream system. Bigger = longer, wider streams and fewer seams.").append('\n');
        b.append("# Performance: same total work in bigger pieces. Double the size = pauses 4x longer, 4x rarer.").append('\n');
        b.append("# New worlds only: a world keeps the size it was started with.").append('\n');
        b.append(K_WATERSHED_SIZE).append('=').append(D_WATERSHED_SIZE).append("\n\n");
        b.append("# How far a vanilla river's current is planned, as a multiple of the watershed.").append('\n');
        b.append("# 1 = one watershed (default), 2 = twice, 3 = four times. Larger finds far outlets, costs more.").append('\n');
        b.append("# Applies to newly generated land only.").append('\n');
        b.append(K_RIVER_DRAINAGE_SIZE).append('=').append(D_RIVER_DRAINAGE_SIZE).append("\n\n");
        b.append("# How closely each stream hugs the land after its course is planned.").append('\n');
        b.append("# 4 = closest, 2 = lighter, 0 = none, -1 = follow the accuracy level.").append('\n');
        b.append("# Applies to newly generated land only.").append('\n');
        b.append(K_TERRAIN_FIT).append('=').append(D_TERRAIN_FIT).append("\n\n");
        b.append("# Read the land in full where it bends (valleys, ridges, peaks) instead of estimating it.").append('\n');
        b.append("# Streams follow rugged land more truly, at more work there. false = faster.").append('\n');
        b.append("# Takes effect in new worlds. Existing land keeps its streams.").append('\n');
        b.append(K_ADAPTIVE_GRID_READ).append('=').append(D_ADAPTIVE_GRID_READ).append("\n\n");
        b.append("# Estimate the height of the land where the estimate has proved accurate, instead of reading it in full.").append('\n');
        b.append("# Much faster on terrain it suits. false = every height is read in full.").append('\n');
        b.append("# Applies to newly generated land only.").append('\n');
        b.append(K_FAST_TERRAIN_ESTIMATE).append('=').append(true).append("\n\n");
        b.append("# Put stream and lake sample points on the terrain's 4-block grid, where the land is cheapest to read.").append('\n');
        b.append("# Faster world generation; a point can sit up to 2 blocks from where it would otherwise. false = exact spots.").append('\n');
        b.append("# Takes effect in new worlds. Existing land keeps its streams.").append('\n');
        b.append(K_ALIGN_READ_POINTS).append('=').append(D_ALIGN_READ_POINTS).append("\n\n");
        b.append("# Place streams the way versions before 2.14 did.").append('\n');
        b.append("# For comparing, or to keep new land in step with an older world.").append('\n');
        b.append("# Applies to newly generated land only.").append('\n');
        b.append(K_LEGACY_STREAM_SHAPING).append('=').append(D_LEGACY_STREAM_SHAPING).append("\n\n");
        b.append("# Load chunks faster on packs that generate chunks in parallel.").append('\n');
        b.append("# No effect otherwise. Turn off only if chunk loading misbehaves.").append('\n');
        b.append("# Applies at once.").append('\n');
        b.append(K_FAST_CHUNK_LOADING).append('=').append(D_FAST_CHUNK_LOADING).append("\n\n");
        // Subheadings drawn with '-----' are plain comments to snapshotOrdered; only '=====' lines
        // change the section name.
        b.append("# ----- Where streams may go -----").append('\n');
        b.append('\n');
        b.append("# Biomes where no stream starts and no lake forms on its own.").append('\n');
        b.append("# A stream that starts elsewhere still runs through them.").append('\n');
        b.append("# Comma-separated ids, #tags, or modid:* wildcards.").append('\n');
        b.append("# Takes effect in new worlds. Existing worlds keep cutting streams off at these biomes.").append('\n');
        b.append(K_STREAM_BIOME_BLACKLIST).append('=').append(D_STREAM_BIOME_BLACKLIST).append("\n\n");
        b.append("# Biomes a stream may end in (its mouth).").append('\n');
        b.append("# Comma-separated biome #tags or ids.").append('\n');
        b.append("# Takes effect in new worlds. Existing land keeps its streams.").append('\n');
        b.append(K_OUTLET_BIOMES).append('=').append(D_OUTLET_BIOMES).append("\n\n");
        b.append("# Follow ReTerraForged's terrain and rivers when that mod is installed.").append('\n');
        b.append("# Takes effect in new worlds. Existing land keeps its streams.").append('\n');
        b.append(K_RETERRAFORGED_COMPAT).append('=').append(D_RETERRAFORGED_COMPAT).append("\n\n");
        b.append("# Experimental: let a stream that peters out search for another stream to join.").append('\n');
        b.append("# Costs more planning at region borders.").append('\n');
        b.append("# Takes effect in new worlds. Existing land keeps its streams.").append('\n');
        b.append(K_CONNECT_NEARBY_WATER).append('=').append(D_CONNECT_NEARBY_WATER).append("\n\n");
        b.append("# How far (blocks) a dead end searches when connectNearbyWater is on.").append('\n');
        b.append("# -1 = automatic.").append('\n');
        b.append("# Takes effect in new worlds. Existing land keeps its streams.").append('\n');
        b.append(K_CONNECT_RADIUS).append('=').append(D_CONNECT_RADIUS).append("\n\n");

        b.append("# ----- Stream appearance: how many, how long, how they branch -----").append('\n');
        b.append('\n');
        b.append("# How much water the land carries. Above 1 = more streams, wider streams, more planning work.").append('\n');
        b.append("# 1.0 is the default. Below 1 = fewer headwaters and narrower streams.").append('\n');
        b.append("# Takes effect in new worlds. Existing land keeps its streams.").append('\n');
        b.append(K_WETNESS_MULTIPLIER).append('=').append(D_WETNESS_MULTIPLIER).append("\n\n");
        b.append("# How much of the usual water the driest climates keep.").append('\n');
        b.append("# 0 = none, 0.1 = a tenth (default), 1 = as much as anywhere.").append('\n');
        b.append("# Takes effect in new worlds. Existing land keeps its streams.").append('\n');
        b.append(K_WETNESS_DRY_FLOOR).append('=').append(D_WETNESS_DRY_FLOOR).append("\n\n");
        b.append("# How finely streams branch. Lower = more small tributaries, and more planning work.").append('\n');
        b.append("# 0.75 is the default; 2.0 is the sparsest.").append('\n');
        b.append("# Takes effect in new worlds. Existing land keeps its streams.").append('\n');
        b.append(K_GROW_DENSITY).append('=').append(D_GROW_DENSITY).append("\n\n");
        b.append("# The shortest stream, in blocks, allowed from its source to the water it reaches.").append('\n');
        b.append("# 0 = keep every stream. Dry biomes are always exempt.").append('\n');
        b.append("# Takes effect in new worlds. Existing land keeps its streams.").append('\n');
        b.append(K_MIN_STREAM_LENGTH).append('=').append(D_MIN_STREAM_LENGTH).append("\n\n");
        b.append("# Which water the shortest-stream rule applies to.").append('\n');
        b.append("# 1 = the ocean, 2 = ocean and rivers, 3 = ocean, rivers and lakes.").append('\n');
        b.append("# Takes effect in new worlds. Existing land keeps its streams.").append('\n');
        b.append(K_MIN_LENGTH_SCOPE).append('=').append(2).append("\n\n");
        b.append("# The smallest basin (blocks of water surface) that becomes a lake.").append('\n');
        b.append("# A deep pit in the path of a stream fills as a plunge pool whatever its size.").append('\n');
        b.append("# Takes effect in new worlds. Existing land keeps its streams.").append('\n');
        b.append(K_LAKE_MIN_AREA).append('=').append(D_LAKE_MIN_AREA).append("\n\n");
        b.append("# The largest lake allowed (blocks of water surface). 0 = automatic.").append('\n');
        b.append("# Takes effect in new worlds. Existing land keeps its streams.").append('\n');
        b.append(K_LAKE_MAX_AREA).append('=').append(D_LAKE_MAX_AREA).append("\n\n");

        b.append("# ----- Stream appearance: width, depth and winding -----").append('\n');
        b.append('\n');
        b.append("# How wide streams get for the land that drains into them.").append('\n');
        b.append("# Takes effect in new worlds. Existing land keeps its streams.").append('\n');
        b.append(K_WIDTH_SCALE).append('=').append(D_WIDTH_SCALE).append("\n\n");
        b.append("# How thin a stream starts at its source (half-width, blocks).").append('\n');
        b.append("# Takes effect in new worlds. Existing land keeps its streams.").append('\n');
        b.append(K_BASE_WIDTH).append('=').append(D_BASE_WIDTH).append("\n\n");
        b.append("# The widest a stream can get (half-width, blocks).").append('\n');
        b.append("# Takes effect in new worlds. Existing land keeps its streams.").append('\n');
        b.append(K_MAX_WIDTH).append('=').append(D_MAX_WIDTH).append("\n\n");
        b.append("# How much streams wind. Steep reaches straighten on their own.").append('\n');
        b.append("# Takes effect in new worlds. Existing land keeps its streams.").append('\n');
        b.append(K_MEANDER_STRENGTH).append('=').append(D_MEANDER_STRENGTH).append("\n\n");
        b.append("# How deep the stream bed sits below the water, as a fraction of stream width.").append('\n');
        b.append("# 0.24 = about a quarter (default). Higher = deeper, steeper channels.").append('\n');
        b.append("# Applies to newly generated land only.").append('\n');
        b.append(K_STREAM_DEPTH).append('=').append(D_STREAM_DEPTH).append("\n\n");
        b.append("# Steep reaches run narrower, flat reaches spread wider.").append('\n');
        b.append("# 0 = off, 1 = full effect.").append('\n');
        b.append("# Takes effect in new worlds. Existing land keeps its streams.").append('\n');
        b.append(K_WIDTH_FOLLOWS_SLOPE).append('=').append(D_WIDTH_FOLLOWS_SLOPE).append("\n\n");
        b.append("# Wet biomes carry wider streams, dry biomes narrower.").append('\n');
        b.append("# 0 = off, 1 = full effect.").append('\n');
        b.append("# Takes effect in new worlds. Existing land keeps its streams.").append('\n');
        b.append(K_WIDTH_FOLLOWS_CLIMATE).append('=').append(D_WIDTH_FOLLOWS_CLIMATE).append("\n\n");
        b.append("# Streams pinch and broaden along their course.").append('\n');
        b.append("# 0 = off, 1 = full effect.").append('\n');
        b.append("# Takes effect in new worlds. Existing land keeps its streams.").append('\n');
        b.append(K_WIDTH_VARIATION).append('=').append(D_WIDTH_VARIATION).append("\n\n");
        b.append("# Steep, firm-banked reaches cut deeper; flat sandy ones run shallow.").append('\n');
        b.append("# 0 = off, 1 = full effect.").append('\n');
        b.append("# Applies to newly generated land only.").append('\n');
        b.append(K_DEPTH_FOLLOWS_TERRAIN).append('=').append(D_DEPTH_FOLLOWS_TERRAIN).append("\n\n");
        b.append("# Bends run deep on the outer bank with a gravel shelf on the inside.").append('\n');
        b.append("# 0 = off, 1 = full effect.").append('\n');
        b.append("# Applies to newly generated land only.").append('\n');
        b.append(K_BEND_ASYMMETRY).append('=').append(D_BEND_ASYMMETRY).append("\n\n");
        b.append("# Flat, loose-banked reaches run shallow and braided around bars.").append('\n');
        b.append("# 0 = off, 1 = full effect.").append('\n');
        b.append("# Applies to newly generated land only.").append('\n');
        b.append(K_CHANNEL_BARS).append('=').append(D_CHANNEL_BARS).append("\n\n");
        b.append("# Flat, loose-banked streams fan out where they meet the sea or a lake.").append('\n');
        b.append("# 0 = off, 1 = full effect.").append('\n');
        b.append("# Applies to newly generated land only.").append('\n');
        b.append(K_DELTA_MOUTHS).append('=').append(D_DELTA_MOUTHS).append("\n\n");
        b.append("# Keep stream water in its channel where it crosses a slope.").append('\n');
        b.append("# Applies to newly generated land only.").append('\n');
        b.append(K_CONTAINMENT_BERM).append('=').append(D_CONTAINMENT_BERM).append("\n\n");
        b.append("# How ragged the bank edges are (blocks of jitter, 0 to 3).").append('\n');
        b.append("# Applies to newly generated land only.").append('\n');
        b.append(K_BANK_NOISE).append('=').append(0.21).append("\n\n");

        b.append("# ----- Stream appearance: banks, plants and scenery -----").append('\n');
        b.append('\n');
        b.append("# Skin the channel with the bank styles in config/pritavan/bank_styles.").append('\n');
        b.append("# false = raw carved ground.").append('\n');
        b.append("# Applies to newly generated land only.").append('\n');
        b.append(K_CUSTOM_BANKS).append('=').append(D_CUSTOM_BANKS).append("\n\n");
        b.append("# Bank materials on other water too.").append('\n');
        b.append("# 0 = this mod's water only, 1 = also rivers, lakes and ponds, 2 = also ocean shores.").append('\n');
        b.append("# Applies to newly generated land only.").append('\n');
        b.append(K_ALL_WATER_BANKS).append('=').append(D_ALL_WATER_BANKS).append("\n\n");
        b.append("# Where bank scenery (config/pritavan/bank_features) may appear.").append('\n');
        b.append("# 0 = nowhere, 1 = this mod's streams, 2 = also its lakes, 3 = every water edge.").append('\n');
        b.append("# Applies to newly generated land only.").append('\n');
        b.append(K_BANK_FEATURES).append('=').append(3).append("\n\n");
        b.append("# Extra plants beside this mod's streams.").append('\n');
        b.append("# 0 = none, 1 = grass and ferns, 2 = also the biome's own plants (biome-boost).").append('\n');
        b.append("# Applies to newly generated land only.").append('\n');
        b.append(K_VEGETATION).append('=').append(D_VEGETATION).append("\n\n");
        b.append("# Extra plants beside other water too (rivers, lakes, oceans).").append('\n');
        b.append("# 0 = off, 1 = grass and ferns, 2 = also biome-boost.").append('\n');
        b.append("# Applies to newly generated land only.").append('\n');
        b.append(K_ALL_WATER_FLORA).append('=').append(D_ALL_WATER_FLORA).append("\n\n");
        b.append("# How far (blocks) from the water the extra plants reach.").append('\n');
        b.append("# Applies to newly generated land only.").append('\n');
        b.append(K_FLORA_RADIUS).append('=').append(D_FLORA_RADIUS).append("\n\n");
        b.append("# How dense the bank grass is at the water's edge (percent).").append('\n');
        b.append("# Applies to newly generated land only.").append('\n');
        b.append(K_BANK_GRASS_PERCENT).append('=').append(D_BANK_GRASS_PERCENT).append("\n\n");
        b.append("# How dense the biome-boost plants are at the water's edge (percent).").append('\n');
        b.append("# Applies to newly generated land only.").append('\n');
        b.append(K_BIOME_BOOST_PERCENT).append('=').append(D_BIOME_BOOST_PERCENT).append("\n\n");
        b.append("# Placed features the biome-boost must never use.").append('\n');
        b.append("# Comma-separated feature ids.").append('\n');
        b.append("# Applies to newly generated land only.").append('\n');
        b.append(K_BIOME_BOOST_BLACKLIST).append('=').append(D_BIOME_BOOST_BLACKLIST).append("\n\n");
        b.append("# Seagrass and other water plants on submerged floors.").append('\n');
        b.append("# 0 = off, 1 = this mod's lakes, 2 = also its streams, 3 = all water.").append('\n');
        b.append("# Applies to newly generated land only.").append('\n');
        b.append(K_UNDERWATER_FLORA).append('=').append(D_UNDERWATER_FLORA).append("\n\n");
        b.append("# How dense the underwater plants are (percent).").append('\n');
        b.append("# Applies to newly generated land only.").append('\n');
        b.append(K_UNDERWATER_FLORA_PERCENT).append('=').append(D_UNDERWATER_FLORA_PERCENT).append("\n\n");
        b.append("# Biomes that get no underwater plants.").append('\n');
        b.append("# Comma-separated biome ids or #tags.").append('\n');
        b.append("# Applies to newly generated land only.").append('\n');
        b.append(K_UNDERWATER_FLORA_BIOME_BLACKLIST).append('=').append(D_UNDERWATER_FLORA_BIOME_BLACKLIST).append("\n\n");

        b.append("# ----- Stream appearance: river biome marking -----").append('\n');
        b.append('\n');
        b.append("# Mark carved streams as a river biome, for fish, spawns and water colour.").append('\n');
        b.append("# 0 = off, 1 = the best matching river biome, 2 = a river biome tinted like the land around it.").append('\n');
        b.append("# Applies to newly generated land only.").append('\n');
        b.append(K_REBIOME_STREAMS).append('=').append(D_REBIOME_STREAMS).append("\n\n");
        b.append("# The same for this mod's lakes.").append('\n');
        b.append("# 0 = off, 1 = the best matching river biome, 2 = a river biome tinted like the land around it.").append('\n');
        b.append("# Applies to newly generated land only.").append('\n');
        b.append(K_REBIOME_LAKES).append('=').append(D_REBIOME_LAKES).append("\n\n");

        b.append("# ===================== WATER BEHAVIOR: CURRENTS, BOATS, MOBS AND ITEMS =====================").append('\n');
        b.append("# These affect all water in the world, not just this mod's streams.").append('\n');
        b.append('\n');
        b.append("# Give streams a downstream current while they stay ordinary water.").append('\n');
        b.append("# false = streams are still water.").append('\n');
        b.append("# Applies at once.").append('\n');
        b.append(K_VANILLA_WATER_FLOW).append('=').append(D_VANILLA_WATER_FLOW).append("\n\n");
        b.append("# Give vanilla and terrain-mod rivers one coherent current toward the sea.").append('\n');
        b.append("# Needs vanillaWaterFlow.").append('\n');
        b.append("# Applies to newly generated land only.").append('\n');
        b.append(K_FLOW_VANILLA_RIVERS).append('=').append(D_FLOW_VANILLA_RIVERS).append("\n\n");
        b.append("# Keep a river flowing one way where it crosses between map areas.").append('\n');
        b.append("# Its direction can then depend on which side you explored first.").append('\n');
        b.append("# Applies to newly generated land only.").append('\n');
        b.append(K_RIVER_SEAM_AGREEMENT).append('=').append(D_RIVER_SEAM_AGREEMENT).append("\n\n");
        b.append("# Water spreads across pool surfaces so streams flow continuously over them.").append('\n');
        b.append("# false = fully vanilla spreading.").append('\n');
        b.append("# Applies at once.").append('\n');
        b.append(K_SPILL_OVER_WATER).append('=').append(D_SPILL_OVER_WATER).append("\n\n");
        b.append("# Limit that spreading to water this mod gives a current to.").append('\n');
        b.append("# false = every water block in the world spills over water.").append('\n');
        b.append("# Leave on: with it off, other mods' water channels and tanks can overflow.").append('\n');
        b.append("# Applies at once.").append('\n');
        b.append(K_SPILL_STREAMS_ONLY).append('=').append(D_SPILL_STREAMS_ONLY).append("\n\n");
        b.append("# Boats float on flowing stream water instead of sinking.").append('\n');
        b.append("# Applies at once.").append('\n');
        b.append(K_BOATS_FLOAT).append('=').append(D_BOATS_FLOAT).append("\n\n");
        b.append("# Fish, squid, dolphins and other water mobs hold against the current.").append('\n');
        b.append("# false = the current carries them too.").append('\n');
        b.append("# Applies at once.").append('\n');
        b.append(K_WATER_MOBS_IGNORE_FLOW).append('=').append(D_WATER_MOBS_IGNORE_FLOW).append("\n\n");
        b.append("# Mobs that always hold position in a current, whatever the automatic rules say.").append('\n');
        b.append("# Comma-separated entity ids.").append('\n');
        b.append("# Applies at once.").append('\n');
        b.append(K_MOBS_HOLD_IN_CURRENT).append('=').append("").append("\n\n");
        b.append("# Mobs that always drift with a current, whatever the automatic rules say.").append('\n');
        b.append("# Comma-separated entity ids.").append('\n');
        b.append("# Applies at once.").append('\n');
        b.append(K_MOBS_DRIFT_IN_CURRENT).append('=').append("").append("\n\n");
        b.append("# How fast a current carries dropped items (blocks per second).").append('\n');
        b.append("# Applies at once.").append('\n');
        b.append(K_ITEM_DRIFT_SPEED).append('=').append(D_ITEM_DRIFT_SPEED).append("\n\n");
        b.append("# How hard flowing water pushes players. 1.0 = the game's own push, 0 = none, up to 4.0.").append('\n');
        b.append("# Counts for all flowing water, not only this mod's streams.").append('\n');
        b.append("# On a server, each player's own game decides this for them.").append('\n');
        b.append("# Applies at once.").append('\n');
        b.append(K_PLAYER_PUSH).append('=').append(D_PLAYER_PUSH).append("\n\n");
        b.append("# How hard flowing water pushes boats and rafts. 1.0 = the game's own push, 0 = none, up to 4.0.").append('\n');
        b.append("# Counts for all flowing water, not only this mod's streams.").append('\n');
        b.append("# On a server, the game of whoever steers the boat decides this.").append('\n');
        b.append("# Applies at once.").append('\n');
        b.append(K_BOAT_PUSH).append('=').append(D_BOAT_PUSH).append("\n\n");
        b.append("# How hard flowing water pushes mobs and other things. 1.0 = the game's own push, 0 = none, up to 4.0.").append('\n');
        b.append("# Counts for all flowing water, not only this mod's streams. Dropped items have their own setting.").append('\n');
        b.append("# Applies at once.").append('\n');
        b.append(K_MOB_PUSH).append('=').append(D_MOB_PUSH).append("\n\n");
        b.append("# How fast a current carries Sable physics vessels (blocks per second).").append('\n');
        b.append("# 0 = off. Only matters with Sable installed.").append('\n');
        b.append("# Sable Extras applies its own drift too: with it installed you may need to adjust its settings.").append('\n');
        b.append("# Applies at once.").append('\n');
        b.append(K_VESSEL_DRIFT_SPEED).append('=').append(D_VESSEL_DRIFT_SPEED).append("\n\n");

        b.append("# ----- Water behavior: other mods' water -----").append('\n');
        b.append('\n');
        b.append("# The Physics Mod draws its own flowing-water effect over streams.").append('\n');
        b.append("# 0 = show both, 1 = hide it on streams (its ocean waves stay).").append('\n');
        b.append("# Applies at once.").append('\n');
        b.append(K_PHYSICS_MOD_WATER).append('=').append(D_PHYSICS_MOD_WATER).append("\n\n");
        b.append("# With Flowing Fluids installed, fill streams with this mod's own stream water,").append('\n');
        b.append("# so they cannot drain away. No effect without that mod.").append('\n');
        b.append("# Applies to newly generated land only.").append('\n');
        b.append(K_BAKED_FLUID_WFF).append('=').append(D_BAKED_FLUID_WFF).append("\n\n");
        b.append("# Always fill streams with this mod's own stream water instead of plain water.").append('\n');
        b.append("# For setups where other mods drain or displace plain-water streams.").append('\n');
        b.append("# Applies to newly generated land only.").append('\n');
        b.append(K_FORCE_BAKED_FLUID).append('=').append(D_FORCE_BAKED_FLUID).append("\n\n");

        // No settings follow this header before the next one, so snapshotOrdered switches to this
        // section and then straight to OTHER without listing an entry under it.
        b.append("# ===================== PARTICLES & SOUNDS (SERVER SIDE) =====================").append('\n');
        b.append('\n');
        b.append("# ===================== OTHER =====================").append('\n');
        b.append('\n');
        b.append("# Show the one-time Streams Reflowing notice in chat when a world is first opened.").append('\n');
        b.append("# Applies at once.").append('\n');
        b.append(K_WELCOME_MESSAGE).append('=').append(D_WELCOME_MESSAGE).append("\n\n");
        b.append("# NeoForge and Forge servers: whether players on this server see stream spray and splashes.").append('\n');
        b.append("# true also turns away players who do not have this mod installed.").append('\n');
        b.append("# Applies the next time the server starts.").append('\n');
        b.append(K_SERVER_STREAM_PARTICLES).append('=').append(true).append("\n\n");
        return b.toString();
    }

    /**
     * Built the same way as the main file's text, with its own marker; load() reads the keys
     * defined here only from the client file.
     */
    private static String defaultClientFileContents() {
        StringBuilder b = new StringBuilder();
        b.append("# Streams Reflowing -- client settings (particles and sounds). Plain key=value; edits apply at once.").append('\n');
        // A marker separate from the main file's, so either file can be brought to its current
        // layout without rewriting the other.
        b.append("# layout: 2.14 text 74786b88").append('\n');
        b.append('\n');

        b.append("# ===================== SOUNDS =====================").append('\n');
        b.append('\n');
        b.append("# How loud running water sounds. Streams murmur nearby; waterfalls carry.").append('\n');
        b.append("# 0 = silent, 1 = normal, 2 = loud. Rides the Ambient volume slider.").append('\n');
        b.append("# Applies at once.").append('\n');
        b.append(K_WATER_AMBIENCE).append('=').append(D_WATER_AMBIENCE).append("\n\n");

        b.append("# ===================== PARTICLES =====================").append('\n');
        b.append('\n');
        b.append("# Bubbles riding the current, and splashes where water drops.").append('\n');
        b.append("# 0 = off, 1 = bubbles that fade in place (cheapest), 2 = bubbles that flow downstream.").append('\n');
        b.append("# Applies at once.").append('\n');
        b.append(K_STREAM_BUBBLES).append('=').append(D_STREAM_BUBBLES).append("\n\n");
        b.append("# With Effective or Particular installed: this mod places their waterfall foam at the feet of its").append('\n');
        b.append("# own waterfalls, and their own waterfall detection is switched off on stream water.").append('\n');
        b.append("# false = this mod and they each do their own thing.").append('\n');
        b.append("# Applies at once.").append('\n');
        b.append(K_PARTNER_PARTICLES).append('=').append(D_PARTNER_PARTICLES).append("\n\n");
        b.append("# Whose foam shows at the foot of a waterfall while that integration is on.").append('\n');
        b.append("# 0 = none, 1 = Effective's and Particular's, 2 = this mod's, 3 = both.").append('\n');
        b.append("# Only matters with Effective or Particular installed.").append('\n');
        b.append("# Applies at once.").append('\n');
        b.append(K_WATERFALL_FOAM).append('=').append(D_WATERFALL_FOAM).append("\n\n");
        b.append("# Sticks and leaves drifting downstream on the surface.").append('\n');
        b.append("# Applies at once.").append('\n');
        b.append(K_STREAM_DEBRIS).append('=').append(D_STREAM_DEBRIS).append("\n\n");
        b.append("# How big each droplet of spray is (multiplier).").append('\n');
        b.append("# Applies at once.").append('\n');
        b.append(K_PARTICLE_SIZE).append('=').append(D_PARTICLE_SIZE).append("\n\n");
        b.append("# How much spray is thrown (multiplier).").append('\n');
        b.append("# Applies at once.").append('\n');
        b.append(K_PARTICLE_RATE).append('=').append(D_PARTICLE_RATE).append("\n\n");
        b.append("# Cap on stream particles spawned per tick. Lower it if streams cost frames.").append('\n');
        b.append("# Applies at once.").append('\n');
        b.append(K_MAX_STREAM_PARTICLES).append('=').append(D_MAX_STREAM_PARTICLES).append("\n\n");
        b.append("# How far (blocks) waterfalls are looked for, to spray from a distance.").append('\n');
        b.append("# 0 = only nearby falls spray.").append('\n');
        b.append("# Applies at once.").append('\n');
        b.append(K_STREAM_PARTICLE_SCAN_RADIUS).append('=').append(D_STREAM_PARTICLE_SCAN_RADIUS).append("\n\n");
        b.append("# Spray on vanilla waterfalls too, not only this mod's streams.").append('\n');
        b.append("# Applies at once.").append('\n');
        b.append(K_PARTICLES_ON_VANILLA_WATER).append('=').append(D_PARTICLES_ON_VANILLA_WATER).append("\n\n");

        b.append("# ===================== OTHER =====================").append('\n');
        b.append('\n');
        b.append("# Show the Streams Reflowing progress line on the world-loading screen.").append('\n');
        b.append("# Applies at once.").append('\n');
        b.append(K_LOADING_NOTICE).append('=').append(D_LOADING_NOTICE).append("\n\n");
        return b.toString();
    }

    /**
     * Only true or false, in any letter case and with spaces trimmed, are accepted; yes, 1, on or
     * an empty value keep the default, so generateLakes=yes reads as true only because that
     * default is true.
     */
    private static boolean parseBool(Properties p, String key, boolean def) {
        String v = p.getProperty(key);
        if (v == null) return def;
        v = v.trim();
        if (v.equalsIgnoreCase("true")) return true;
        if (v.equalsIgnoreCase("false")) return false;
        return def;
    }

    /**
     * Level setting: {@code false} reads as 0 and {@code true} as 2, an integer from 0 to
     * {@code max} selects a level, and anything else keeps the default. Legacy boolean
     * values therefore migrate themselves just by being read.
     */
    private static int parseMode(Properties p, String key, int def, int max) {
        // For settings that were once booleans: the boolean words are checked before a number is
        // tried, so a legacy true always maps to 2, whatever max is.
        String v = p.getProperty(key);
        if (v == null) return def;
        v = v.trim();
        if (v.equalsIgnoreCase("false")) return 0;
        if (v.equalsIgnoreCase("true")) return 2;
        try {
            int n = Integer.parseInt(v);
            // Out of range is reset, not clamped: with max 2, a stored 3 gives the default, not 2.
            return (n >= 0 && n <= max) ? n : def;
        } catch (NumberFormatException ignored) {
            return def;
        }
    }

    /** Keeps a level from 0 to {@code max}; anything out of range becomes the default. */
    private static int levelOr(int v, int def, int max) {
        // Applied after parseInt, which has already turned non-numbers into the default; with
        // default 1 and max 2, a stored 2 stays 2 and -1 becomes 1.
        return (v >= 0 && v <= max) ? v : def;
    }

    private static int parseInt(Properties p, String key, int def) {
        String v = p.getProperty(key);
        if (v == null) return def;
        // Integer.parseInt rejects decimals, so a stored 3.0 falls back to the default instead of
        // reading as 3.
        try { return Integer.parseInt(v.trim()); } catch (NumberFormatException e) { return def; }
    }

    private static double parseDouble(Properties p, String key, double def) {
        String v = p.getProperty(key);
        if (v == null) return def;
        // Accepts whatever Double.parseDouble does, exponents such as 1e3 included; any unreadable
        // value returns the default.
        try { return Double.parseDouble(v.trim()); } catch (NumberFormatException e) { return def; }
    }

    private static QualityPreset parsePreset(String v) {
        if (v == null) return D_QUALITY_PRESET;
        try {
            // Matching ignores case and surrounding spaces, so ' medium ' and MEDIUM name the same
            // constant; Locale.ROOT keeps the upper-casing independent of the system language. Any
            // other name falls back to MEDIUM.
            return QualityPreset.valueOf(v.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return D_QUALITY_PRESET;
        }
    }

    /** "auto" / unparseable -> -1 (preset-derived); a number -> bounded blocks. */
    private static int parsePlateSize(String v) {
        // Returns -1 for an absent, blank or auto value, which load() treats as a request for the
        // preset's former size.
        if (v == null || v.trim().equalsIgnoreCase("auto") || v.trim().isEmpty()) return -1;
        try {
            int n = Integer.parseInt(v.trim());
            // Negative numbers also give -1 rather than the lower bound; other numbers are
            // clamped, so 0 becomes 256 and 9000 becomes 8192.
            return n < 0 ? -1 : Math.max(PLATE_SIZE_MIN, Math.min(PLATE_SIZE_MAX, n));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // === Accessors for the rest of the mod ===
    public static boolean generateStreams() { return generateStreams; }
    public static boolean offloadRegionBuilds() { return offloadRegionBuilds; }
    public static boolean helpPrepareRegions() { return helpPrepareRegions; }
    public static int helpRegionsAtOnce() { return helpRegionsAtOnce; }
    public static boolean generateLakes() { return generateLakes; }
    /** True if any river feature (stream or lake) should be generated. */
    public static boolean generateRivers() { return generateStreams || generateLakes; }
    public static int minStreamLength() { return minStreamLength; }
    public static int minLengthScope() { return minLengthScope; }
    /** How many watersheds long a vanilla river's current is planned for (1 = one, 2 = twice, 3 = four times). */
    public static int riverDrainageSize() { return riverDrainageSize; }
    public static QualityPreset qualityPreset() { return qualityPreset; }
    /** Whether to follow ReTerraForged's terrain and rivers when that mod is installed. */
    public static boolean reterraforgedCompat() { return reterraforgedCompat; }
    /** How a physics mod's water is handled over our streams: 0 = show both, 1 = hide it on streams. */
    public static int physicsModWater() { return physicsModWater; }
    /** Comma-separated biome #tags or ids a stream may end in. */
    public static String outletBiomes() { return outletBiomes; }
    /** Always on. */
    public static boolean fastOceanSkip() { return true; }
    /** Planning grid spacing for the current preset, after overrides. */
    public static int gridSpacing() { return PresetOverrides.gridSpacing(qualityPreset.gridSpacing); }
    /**
     * Effective terrain-fit level: an explicit terrainFit always wins; -1 (auto) follows
     * the chosen accuracy level's own terrainFit. The result is snapped to 0, 2 or 4.
     */
    public static int terrainFit() {
        // Any negative stored value, not only -1, defers to the preset's own terrainFit. The snap
        // maps 0 and below to 0, 1 and 2 to 2, and 3 and above to 4, so a stored 1 gives 2 and a
        // stored 7 gives 4.
        int v = terrainFit < 0 ? qualityPreset.terrainFit : terrainFit;
        return v <= 0 ? 0 : (v <= 2 ? 2 : 4);
    }
    public static boolean legacyShaping() { return legacyStreamShaping; }
    public static boolean adaptiveGridRead() { return adaptiveGridRead; }
    public static boolean alignReadPoints() { return alignReadPoints; }
    /** Blocks across one watershed. */
    public static int plateScale() { return watershedSize.blocks(); }
    /** Terrain sample spacing for the current preset, after overrides. */
    public static int terrainSampleSpacing() { return PresetOverrides.terrainSampleSpacing(qualityPreset.terrainSampleSpacing); }
    /** Valley-snap radius for the current preset, after overrides. */
    public static int valleySnapRadius() { return PresetOverrides.valleySnapRadius(qualityPreset.valleySnapRadius); }
    /** Lake sample spacing for the current preset, after overrides. */
    public static int lakeSampleSpacing() { return PresetOverrides.lakeSampleSpacing(qualityPreset.lakeSampleSpacing); }
    /** Prefetch radius for the current preset, after overrides. */
    public static int prefetchRadius() { return PresetOverrides.prefetchRadius(qualityPreset.prefetchRadius); }
    /** Always on. */
    public static boolean clearFloatingSnow() { return true; }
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
    public static int vegetation() { return vegetation; }
    public static int allWaterFlora() { return allWaterFlora; }
    public static int bankFeatures() { return bankFeatures; }
    public static int allWaterBanks() { return allWaterBanks; }
    public static boolean customBanks() { return customBanks; }
    public static boolean fastTerrainEstimate() { return fastTerrainEstimate; }
    /**
     * Taken straight from the preset with no PresetOverrides step, unlike the spacing, snap and
     * prefetch accessors.
     */
    public static int terrainSamplingMode() { return qualityPreset.terrainSamplingMode; }
    /**
     * floraRadius lifts 0 and negatives to 1. The percent accessors clamp to 0..100, so a file
     * value of 150 reads as 100 while the file keeps 150.
     */
    public static int floraRadius() { return Math.max(1, floraRadius); }
    public static int biomeBoostPercent() { return Math.max(0, Math.min(100, biomeBoostPercent)); }
    public static String biomeBoostBlacklist() { return biomeBoostBlacklist; }
    public static String mobsHoldInCurrent() { return mobsHoldInCurrent; }
    public static String mobsDriftInCurrent() { return mobsDriftInCurrent; }
    /** Biome ids/#tags/wildcards where no stream starts and no lake forms on its own. */
    public static String streamBiomeBlacklist() { return streamBiomeBlacklist; }
    /** Bank grass density in percent, clamped to 0-100. */
    public static int bankGrassPercent() { return Math.max(0, Math.min(100, bankGrassPercent)); }
    public static int underwaterFlora() { return underwaterFlora; }
    public static int underwaterFloraPercent() { return Math.max(0, Math.min(100, underwaterFloraPercent)); }
    public static String underwaterFloraBiomeBlacklist() { return underwaterFloraBiomeBlacklist; }
    public static boolean fastChunkLoading() { return fastChunkLoading; }
    /** Water spreads across pool surfaces so streams flow continuously over them. */
    public static boolean spillOverWater() { return spillOverWater; }
    /** Restrict that spreading to water this mod gives a current to. */
    public static boolean spillOnStreamsOnly() { return spillOnStreamsOnly; }
    /** Boats float on flowing stream water. */
    public static boolean boatsFloatOnFlowingWater() { return boatsFloatOnFlowingWater; }
    /** Water mobs (fish, squid, dolphins and the like) hold against the current. */
    public static boolean waterMobsIgnoreFlow() { return waterMobsIgnoreFlow; }
    public static double bankNoise() { return bankNoise; }
    public static boolean serverStreamParticles() { return serverStreamParticles; }
    /** Like {@link #serverStreamParticles()}, but makes sure the settings have been read first. */
    public static boolean serverStreamParticlesFromFile() {
        // ensureLoaded runs first, so the result reflects the file even when nothing had loaded
        // settings yet; without it the field could still hold its initializer's true.
        ensureLoaded();
        return serverStreamParticles;
    }

    /** Imports and loads the settings once if nothing else ran first. */
    public static void ensureLoaded() {
        // Double-checked locking: the volatile flag lets later calls return without taking the
        // lock, and the second check inside it stops two threads from importing and loading at
        // once. The flag is set only here, so a direct load() elsewhere does not count as having
        // run.
        if (!loadedOnce) {
            synchronized (StreamsSettings.class) {
                if (!loadedOnce) {
                    // The import has to come before load(): load() creates default .properties
                    // files, and carryOver does nothing for any file whose .properties counterpart
                    // already exists.
                    importToml(Services.PLATFORM.configDir());
                    load();
                    // Set once load() returns, which also happens when load() caught and logged an
                    // error, so a failed first load is not retried by later calls.
                    loadedOnce = true;
                }
            }
        }
    }

    /** Alias of {@link #qualityPreset()}. */
    public static QualityPreset preset() { return qualityPreset(); }

    /** No-op kept for call-site compatibility; values are read straight from the fields. */
    public static void refreshHotFlags() {}

    /** Always true. */
    public static boolean bermYieldToStreams() { return true; }

    /**
     * One-shot migration from the old .toml settings files to the .properties files:
     * runs only while an old file exists and its new counterpart does not. Any failure
     * is logged and the defaults are used.
     */
    static void importToml(Path configDir) {
        // Both carry-overs share one try, so a failure on the main file skips the client file for
        // this run. The catch takes RuntimeException because carryOver wraps its IOException in
        // UncheckedIOException.
        try {
            carryOver(configDir.resolve(TOML_COMMON),
                    configDir.resolve(FILE_NAME), true);
            carryOver(configDir.resolve(TOML_CLIENT),
                    configDir.resolve(FILE_NAME_CLIENT), false);
        } catch (RuntimeException e) {
            Constants.LOG.warn("Streams Reflowing: could not carry the old settings file over ({}); "
                    + "starting from defaults. The old file is untouched.", e.toString());
        }
    }

    /**
     * Reads the old .toml file, writes a fresh default .properties file with the carried-over
     * values of the keys it still defines, then renames the old file to {@code *.imported}.
     * Does nothing unless the old file exists and the new one does not.
     */
    private static void carryOver(Path toml, Path properties, boolean common) {
        // Runs only when the old file is a regular file and the new one does not exist yet, so
        // once an import has written the new file, every later call returns here.
        if (!Files.isRegularFile(toml) || Files.exists(properties)) {
            return;
        }
        // A later line overwrites an earlier one with the same key while keeping its first
        // position. Bracketed table headers are skipped, so keys from different TOML tables merge
        // by their bare name.
        Map<String, String> values = new LinkedHashMap<>();
        try {
            for (String raw : Files.readAllLines(toml)) {
                String line = raw.trim();
                if (line.isEmpty() || line.charAt(0) == '#' || line.charAt(0) == '[') {
                    continue;
                }
                int eq = line.indexOf('=');
                if (eq <= 0) {
                    continue;
                }
                String key = line.substring(0, eq).trim();
                String value = line.substring(eq + 1).trim();
                // The TOML stored strings quoted; a .properties value is plain text.
                if (value.length() >= 2 && value.charAt(0) == '"'
                        && value.charAt(value.length() - 1) == '"') {
                    // Only escaped quotes and backslashes are undone, quotes first, so the TOML
                    // value "C:\\x" becomes C:\x. Unquoted values such as numbers and true or
                    // false pass through as written.
                    value = value.substring(1, value.length() - 1)
                            .replace("\\\"", "\"").replace("\\\\", "\\");
                }
                values.put(key, value);
            }
            // The new file exists from this point on, so if a later step in this method throws,
            // the next start finds it and does not try the import again.
            writeDefaults(properties, common ? defaultFileContents() : defaultClientFileContents());
            // carry over only keys the fresh file defines, so removed settings are not appended as orphans
            Set<String> known = new HashSet<>();
            // Blank lines never reach charAt(0), because they fail the eq > 0 test first; key
            // names are trimmed before being collected.
            for (String line : Files.readAllLines(properties)) {
                int eq = line.indexOf('=');
                if (eq > 0 && line.charAt(0) != '#') {
                    known.add(line.substring(0, eq).trim());
                }
            }
            // retainAll trims the map in place, so the count logged below is the number of values
            // actually written into the new file.
            values.keySet().retainAll(known);
            if (!values.isEmpty()) {
                editProperties(properties, values);
            }
            // REPLACE_EXISTING overwrites an .imported file left by an earlier import; after the
            // rename the guard at the top finds no old file.
            Files.move(toml, toml.resolveSibling(toml.getFileName() + ".imported"),
                    StandardCopyOption.REPLACE_EXISTING);
            Constants.LOG.info("Streams Reflowing: settings moved from {} to {} ({} values carried over).",
                    toml.getFileName(), properties.getFileName(), values.size());
        } catch (IOException e) {
            // re-thrown so importToml logs it
            throw new UncheckedIOException(e);
        }
    }

    // --- live accessors for the rest of the mod ---
    public static double playerPush() { return playerPush; }
    public static double boatPush() { return boatPush; }
    public static double mobPush() { return mobPush; }
    public static double itemDriftSpeed() { return itemDriftSpeed; }
    public static double vesselDriftSpeed() { return vesselDriftSpeed; }
    public static boolean vanillaWaterFlow() { return vanillaWaterFlow; }
    /** Whether "Flowing Fluids" is installed, checked once. null = not yet checked. */
    private static Boolean flowingFluidsLoaded;
    private static boolean flowingFluidsLoaded() {
        if (flowingFluidsLoaded == null) {
            // Checked lazily on first use and cached for the rest of the session, so the
            // platform's mod list is asked at most once.
            try {
                // A platform that cannot answer degrades to "not loaded".
                flowingFluidsLoaded = Services.PLATFORM.isModLoaded("flowing_fluids");
            } catch (Throwable t) {
                // Catching Throwable covers errors as well as exceptions; a failure is cached as
                // false just like a normal negative answer.
                flowingFluidsLoaded = false;
            }
        }
        return flowingFluidsLoaded;
    }
    /**
     * Whether carved stream blocks use this mod's own stream fluid instead of plain water:
     * always when forced, otherwise when bakedFluidWhenFlowingFluids is on and Flowing Fluids
     * or a physics mod is installed.
     */
    public static boolean bakedStreamFluid() {
        // forceBakedFluid short-circuits, so neither mod check runs when it is on, and with
        // bakedFluidWhenFlowingFluids off the result is false without any check either.
        return forceBakedFluid
                || (bakedFluidWhenFlowingFluids && (flowingFluidsLoaded() || PhysicsModCompat.physicsModInstalled()));
    }
    /**
     * Explicit override: fill streams with the baked fluid even when the
     * automatic conditions of {@link #bakedStreamFluid()} do not hold. Off by default.
     */
    public static boolean forceBakedFluid() { return forceBakedFluid; }
    /** Keep a river flowing one way where it crosses between map areas. */
    public static boolean riverSeamAgreement() { return riverSeamAgreement; }
    /** Give vanilla and terrain-mod rivers one coherent current toward the sea. */
    public static boolean flowVanillaRivers() { return flowVanillaRivers; }
    /**
     * waterAmbience is stored unbounded and clamped to 0..2 on read, so a file value of 3.5 plays
     * as 2.0.
     */
    public static double waterAmbience() { return Math.max(0, Math.min(2, waterAmbience)); }
    /** Let a particle/waterfall mod (Effective / Particular) handle waterfall foam on stream water. */
    public static boolean partnerParticles() { return partnerParticles; }
    /** Foam choice: 0 = none, 1 = the partner's, 2 = ours, 3 = both. */
    public static int waterfallFoam() { return waterfallFoam; }
    /**
     * Out-of-range values are clamped on read, unlike load()'s level settings, which reset to the
     * default: 5 reads as 2 and -1 as 0.
     */
    public static int streamBubbles() { return Math.max(0, Math.min(2, streamBubbles)); }
    /** Cap on stream particles spawned per tick, never below 0. */
    public static int maxStreamParticles() { return Math.max(0, maxStreamParticles); }
    /**
     * The scan radius is capped at 512 blocks and floored at 0 on read, so 1000 in the file
     * behaves as 512.
     */
    public static int streamParticleScanRadius() { return Math.max(0, Math.min(512, streamParticleScanRadius)); }
    public static boolean particlesOnVanillaWater() { return particlesOnVanillaWater; }
    public static boolean streamDebris() { return streamDebris; }
    public static double particleSize() { return particleSize; }
    public static double particleRate() { return particleRate; }
    public static boolean loadingNotice() { return loadingNotice; }
    public static boolean confineToBanks() { return false; }
    /** Whether a stream that peters out may search for another stream to join. */
    public static boolean connectNearbyWater() { return connectNearbyWater; }
    /** The join search's reach in blocks; values below 8 fall back to 24. */
    public static int connectRadius() { return connectRadius >= 8 ? connectRadius : 24; }
    public static boolean sinkRooted() { return false; }
    /** River biome marking of carved streams: 0 = off, 1 = best matching river biome, 2 = tinted river biome. */
    public static int rebiomeStreams() { return rebiomeStreams; }
    /** The same for this mod's lakes. */
    public static int rebiomeLakes() { return rebiomeLakes; }
    public static boolean welcomeMessage() { return welcomeMessage; }

    /** Last loaded-from-disk md5 of each config file, used to tell whether a file changed. */
    private static final Map<String, String> LOADED_DIGEST = new ConcurrentHashMap<>();
    /**
     * Holds the watcher thread once started; startWatching checks it so a second one is never
     * started, and nothing clears it, even after the thread has ended.
     */
    private static volatile Thread watchThread;

    private static String digestOf(Path p) {
        // Digest of the file's whole content, Base64-encoded. Any failure, a missing file
        // included, gives the empty string, which changedOnDisk treats as no change.
        try {
            byte[] bytes = Files.readAllBytes(p);
            MessageDigest md = MessageDigest.getInstance("MD5");
            return Base64.getEncoder().encodeToString(md.digest(bytes));
        } catch (Exception e) {
            return "";
        }
    }

    /** Snapshot every tracked config file's current on-disk digest as the loaded baseline. */
    private static void recordDigests() {
        // Records a digest for both files under their names; a file that cannot be read is
        // recorded as the empty string.
        Path dir = Services.PLATFORM.configDir();
        LOADED_DIGEST.put(FILE_NAME, digestOf(dir.resolve(FILE_NAME)));
        LOADED_DIGEST.put(FILE_NAME_CLIENT, digestOf(dir.resolve(FILE_NAME_CLIENT)));
    }

    /**
     * True while the on-disk content differs from the last recorded digest -- i.e. something
     * else edited a file ({@link #setValues} re-records after its own writes).
     */
    private static boolean changedOnDisk() {
        Path dir = Services.PLATFORM.configDir();
        for (String name : new String[] {FILE_NAME, FILE_NAME_CLIENT}) {
            String now = digestOf(dir.resolve(name));
            // An empty current digest is skipped, so a deleted or unreadable file never triggers a
            // reload; a file with no recorded digest compares against null and counts as changed.
            if (!now.isEmpty() && !now.equals(LOADED_DIGEST.get(name))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Watches the config dir and reloads when a properties file's content changes on disk.
     * Starts a single daemon thread; safe to call repeatedly.
     */
    public static synchronized void startWatching() {
        // The synchronized method plus this null check make repeated or concurrent calls start at
        // most one thread per process.
        if (watchThread != null) {
            return;
        }
        // Digests are taken before the thread starts, so the files as they stand now are the
        // baseline and the first event reloads only when content really differs from it.
        recordDigests();
        Thread t = new Thread(() -> {
            Path dir = Services.PLATFORM.configDir();
            // try-with-resources closes the WatchService however the loop ends, by interrupt, by
            // an invalid key or by an exception.
            try (WatchService ws = dir.getFileSystem().newWatchService()) {
                // Only the config directory itself is registered, not its subdirectories, and
                // deletions are not reported.
                dir.register(ws, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_CREATE);
                while (!Thread.currentThread().isInterrupted()) {
                    // take() blocks until the directory has queued events, and throws
                    // InterruptedException when the thread is interrupted, which ends the watcher.
                    WatchKey key = ws.take();
                    boolean mine = false;
                    for (WatchEvent<?> ev : key.pollEvents()) {
                        Object ctx = ev.context();
                        if (ctx instanceof Path p) {
                            String n = p.getFileName().toString();
                            // Events for other files in the shared config directory are ignored;
                            // mine becomes true if any event in the batch names either settings
                            // file.
                            mine |= FILE_NAME.equals(n) || FILE_NAME_CLIENT.equals(n);
                        }
                    }
                    // reset() must be called before the key can deliver more events; false means
                    // the directory can no longer be watched, and the thread stops.
                    if (!key.reset()) {
                        break;
                    }
                    if (!mine) {
                        continue;
                    }
                    Thread.sleep(300); // let the editor finish writing the file
                    // Comparing digests after the pause filters out events caused by setValues and
                    // by load()'s own migration writes, since both are followed by recordDigests;
                    // only content changed some other way triggers a reload.
                    if (changedOnDisk()) {
                        // load() runs on this thread while game threads keep reading the volatile
                        // fields without a lock, so during a reload a reader can see some settings
                        // already updated and others not yet.
                        load();
                        // Recording again after load() also captures any rewrite migrateFile has
                        // just made, so the event from that write finds no change.
                        recordDigests();
                        Constants.LOG.info("Streams Reflowing: config reloaded from disk.");
                    }
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and lets the thread end; nothing restarts it.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                // Any other failure, such as a file system without watch support, is logged at
                // debug level and ends the thread; watchThread stays set, so a later startWatching
                // call does not retry.
                Constants.LOG.debug("Streams Reflowing: config file watching unavailable ({}).", e.toString());
            }
        }, "pritavan-config-watch");
        t.setDaemon(true); // never blocks JVM/game shutdown
        t.start();
        // Assigned inside the synchronized method, so a concurrent caller waits for this
        // assignment and then sees the thread instead of starting a second one.
        watchThread = t;
    }
}

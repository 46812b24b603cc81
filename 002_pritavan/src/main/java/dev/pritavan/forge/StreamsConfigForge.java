package dev.pritavan.forge;

import dev.pritavan.compat.PhysicsModCompat;
import dev.pritavan.core.config.QualityPreset;
import dev.pritavan.flow.MobFlowOverrides;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Holds two Forge config specs. BUILDER is built into SPEC, the common file, and CLIENT_BUILDER is
 * built into CLIENT_SPEC, the client file. Java runs static field initializers and the static
 * block in textual order. So the options defined in field initializers above the static block
 * (generateStreams, generateLakes, rebiomeStreams, rebiomeLakes, welcomeMessage) are registered
 * first. They land at the top level of the common file, outside every section the static block
 * later pushes. Both builders must stay declared above every initializer that uses them. Both
 * specs are built only at the very end of the static block.
 */
public final class StreamsConfigForge {
    // ---- generation -----------------------------------------------------
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    // ==================== CLIENT ====================
    // Separate builder/spec for the client-side visual and sound dials.
    private static final ForgeConfigSpec.Builder CLIENT_BUILDER = new ForgeConfigSpec.Builder();
    /** GENERATE STREAMS. The master switch for carving this mod's streams/rivers into newly generated land.
     *  With BOTH this and {@link #generateLakes} false the mod does no terrain work at all -- no height
     *  sampling, no watershed build, no streams or lakes -- so world generation costs exactly what it would
     *  without the mod. Only effective in chunks generated while enabled. */
    public static final ForgeConfigSpec.BooleanValue GENERATE_STREAMS = BUILDER
            .comment("GENERATE STREAMS -- carve this mod's streams and rivers into newly generated land.",
                     "  true  = streams are carved (the normal mod).",
                     "  false = no streams anywhere; lakes below can still form on their own.",
                     "With BOTH this and generateLakes off, the mod does no terrain work at all -- no height sampling, no",
                     "watershed building -- and world generation costs exactly what it would without the mod installed.",
                     "Perf: THE BIGGEST DIAL, together with generateLakes.",
                     "World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.")
            .define("generateStreams", true);
    /** GENERATE LAKES (see {@link #GENERATE_STREAMS}). Fill the basins this mod finds with lakes, in newly
     *  generated land. Off leaves streams running to the sea and to rivers but builds no lakes. */
    public static final ForgeConfigSpec.BooleanValue GENERATE_LAKES = BUILDER
            .comment("",
                     "GENERATE LAKES -- fill the basins this mod finds with lakes, in newly generated land.",
                     "  true  = lakes form (the normal mod).",
                     "  false = no lakes; streams above route to the sea and to rivers instead.",
                     "With BOTH this and generateStreams off, the mod does no terrain work at all.",
                     "Perf: THE BIGGEST DIAL, together with generateStreams.",
                     "World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.")
            .define("generateLakes", true);

    // ---- rivers & polish ------------------------------------------------
    /** Rebiome carved STREAM chunks as a river biome so spawning treats the stream as river water (fish,
     *  water-mob spawns, ambience). 0 = off, 1 = rebiome as river, 2 = chameleon river biome. */
    public static final ForgeConfigSpec.IntValue REBIOME_STREAMS = BUILDER
            .comment("",
                "Mark carved streams as a river biome after they are placed, so a stream reads as a river for fish and",
                "mob spawns, ambience and water colour. Runs AFTER every other feature, so it never changes what the",
                "surrounding biome placed.",
                "  0 = off: streams keep the biome they run through.",
                "  1 = rebiome as river (default): the best matching river biome for your world -- vanilla's river, or a",
                "      terrain mod's own river variant where one fits the surrounding land.",
                "  2 = chameleon river: this mod's own river biome, which takes its water colour from the land around it,",
                "      so a stream through a swamp keeps swamp-coloured water instead of turning river-blue.",
                "Perf: light. One extra pass over each new chunk at generation.",
                "World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.")
            .defineInRange("rebiomeStreams", 1, 0, 2);
    /** Rebiome LAKE-filled chunks as a river biome. Independent of rebiomeStreams -- can run on its own.
     *  Same 0/1/2 semantics. */
    public static final ForgeConfigSpec.IntValue REBIOME_LAKES = BUILDER
            .comment("",
                "The same for the LAKES this mod fills, and independent of the stream setting -- either can run on its own.",
                "  0 = off: lakes keep the biome they sit in.",
                "  1 = rebiome as river (default): the best matching river biome for your world.",
                "  2 = chameleon river: this mod's own river biome, tinted from the land around it.",
                "Perf: light. One extra pass over each new chunk at generation.",
                "World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.")
            .defineInRange("rebiomeLakes", 1, 0, 2);

    /** One-time Streams Reflowing notice in chat, shown the first time this world is opened. Default on. */
    public static final ForgeConfigSpec.BooleanValue WELCOME_MESSAGE = BUILDER
            .comment("",
                "Show the one-time Streams Reflowing notice in chat the first time this world is opened.",
                "  true = show it once per world (default).  false = never show it.",
                "Perf: none.",
                "World: safe on an existing world -- applies the moment you save, everywhere.")
            .define("welcomeMessage", true);

    /** Quality / performance preset: a unified generation-QUALITY dial -- higher levels produce finer, more
     *  accurate rivers at a longer one-time build per region; lower levels trade accuracy for near-instant
     *  generation. Each region is built once and saved, so the cost is one-time per area. */
    public static final ForgeConfigSpec.EnumValue<QualityPreset> QUALITY_PRESET;
    /** LEGACY name of {@link #QUALITY_PRESET}: same values and meaning. Only consulted when the new option is
     *  still at its default, so a config written by an older version keeps the user's choice instead of
     *  silently resetting to MEDIUM. */
    public static final ForgeConfigSpec.EnumValue<QualityPreset> LEGACY_QUALITY_PRESET;
    /** Watershed (plate) block SIZE override. -1 = auto (follow the quality preset). Otherwise an explicit
     *  size, floored at 256. New chunks only. */
    public static final ForgeConfigSpec.IntValue PLATE_SIZE;
    /**
     * Rainfall-like master dial, defined under "appearance" as wetnessMultiplier (range 0.05 to
     * 20.0, default 1.0). It raises stream count and channel size together; growDensity and
     * widthScale each move only one of those.
     */
    public static final ForgeConfigSpec.DoubleValue WETNESS_MULTIPLIER;

    /** Minimum share of stream/lake generation kept inside the driest biomes (deserts, badlands, etc.), so a
     *  desert still occasionally gets a stream or oasis. 0.0 = fully-dry biomes get NO streams. Default 0.02. */
    public static final ForgeConfigSpec.DoubleValue WETNESS_DRY_FLOOR;
    /**
     * Drainage a cell needs before it becomes a stream, defined as growDensity (range 0.1 to 2.0,
     * default 0.75). Lower gives more and finer tributaries; above 1.0 only the better-fed
     * channels form.
     */
    public static final ForgeConfigSpec.DoubleValue GROW_DENSITY;
    /** Minimum length of a stream, in blocks, from its own source to the water it drains into; shorter ones
     *  are dropped. Streams that join another stream are never affected. New chunks only. 0 keeps every stream. */
    public static final ForgeConfigSpec.IntValue MIN_STREAM_LENGTH;
    /** Which water the shortest-stream rule guards: 1 = ocean, 2 = ocean AND river, 3 = ocean, river AND lake. */
    public static final ForgeConfigSpec.IntValue MIN_LENGTH_SCOPE;
    /** River drainage area, as a factor of the watershed, so long rivers find their real outlet and the
     *  current runs the right way. 1 = watershed area, 2 = twice, 3 = four times. */
    public static final ForgeConfigSpec.IntValue RIVER_DRAINAGE_SIZE;

    /** Smallest basin (water surface area, blocks) that will be filled with a lake. 1024 is roughly a 32x32
     *  block pond. Raise to keep only sizable lakes; lower for more small ponds. New chunks only. */
    public static final ForgeConfigSpec.DoubleValue LAKE_MIN_AREA;
    /** Largest lake (water surface area, blocks) that will form. 0 = automatic. New chunks only. */
    public static final ForgeConfigSpec.DoubleValue LAKE_MAX_AREA;

    /**
     * Width per drainage area, defined as widthScale (range 0.0 to 50.0, default 1.0); maxWidth
     * still caps the main stem.
     */
    public static final ForgeConfigSpec.DoubleValue WIDTH_SCALE;
    /**
     * Minimum HALF-width at a headwater, defined as baseWidth (range 0.1 to 4.0). The default 0.4
     * starts a source about 0.8 blocks across.
     */
    public static final ForgeConfigSpec.DoubleValue BASE_WIDTH;
    /**
     * Half-width cap on the largest main stem, defined as maxWidth (range 1.0 to 32.0). The
     * default 16 caps a channel at about 32 blocks across; the top of the range allows about 64.
     */
    public static final ForgeConfigSpec.DoubleValue MAX_WIDTH;
    /**
     * How much streams wind, defined as meanderStrength (range 0.0 to 5.0, default 1.2). Per its
     * text, steep reaches straighten regardless.
     */
    public static final ForgeConfigSpec.DoubleValue MEANDER_STRENGTH;
    /** Stream carve DEPTH, as a fraction of carved WIDTH: the bed is a smooth bowl, deepest at the centre.
     *  Carve-only: applies to new chunks without rebuilding networks. */
    public static final ForgeConfigSpec.DoubleValue STREAM_DEPTH;
    /**
     * Stream WIDTH follows the GROUND, not just the drainage: the gentler the local slope the wider the
     * channel spreads, and the steeper the narrower it pinches. 0 = width follows drainage only; 1 = full effect.
     */
    public static final ForgeConfigSpec.DoubleValue WIDTH_FOLLOWS_SLOPE;
    /**
     * Stream WIDTH follows the CLIMATE: for the same drainage, streams in wet biomes run wider and in dry
     * biomes narrower. 0 = width follows drainage only; 1 = full effect.
     */
    public static final ForgeConfigSpec.DoubleValue WIDTH_FOLLOWS_CLIMATE;
    /**
     * The channel wanders around its ideal width along its length instead of widening evenly:
     * stretches pinch off and bulge out. 0 = even growth.
     */
    public static final ForgeConfigSpec.DoubleValue WIDTH_VARIATION;
    /**
     * Stream DEPTH follows the ground and the banks: steep reaches and firm, rooted banks cut deeper; flat
     * reaches and loose sandy banks run shallower. 0 = depth follows width alone.
     */
    public static final ForgeConfigSpec.DoubleValue DEPTH_FOLLOWS_TERRAIN;
    /**
     * Bends are not symmetric: the deep water runs against the outer bank and the inside of a bend gets a
     * shallow gravel/sand shelf. 0 = a symmetric channel; 1 = full effect.
     */
    public static final ForgeConfigSpec.DoubleValue BEND_ASYMMETRY;
    /** Braided-channel character: shallow sandy/gravelly streams split around bars and islands. 0 = off; 1 = full. */
    public static final ForgeConfigSpec.DoubleValue CHANNEL_BARS;
    /** Delta formation: flat, loose-banked streams fan out as they reach the sea or a lake. 0 = off; 1 = full. */
    public static final ForgeConfigSpec.DoubleValue DELTA_MOUTHS;
    /** Max ± edge jitter (blocks) applied to the banks the carve cuts -- rougher vs. perfectly straight
     *  edges. New chunks only. */
    public static final ForgeConfigSpec.DoubleValue BANK_NOISE;
    /**
     * Keeps stream water from sheeting down a side slope, defined as containmentBerm (default
     * true). It is carve-only: toggling it shapes chunks generated afterwards and never
     * regenerates terrain.
     */
    public static final ForgeConfigSpec.BooleanValue CONTAINMENT_BERM;
    /** Bank plant-life tier (0=none, 1=simple, 2=biome-boost). -1 = auto (follow the quality preset; recommended). */
    public static final ForgeConfigSpec.IntValue VEGETATION;
    /** Apply vegetation to ALL water sources, not just this mod's streams (vanilla rivers/lakes/oceans).
     *  -1 = auto (follow the quality preset). 0=off, 1=simple, 2=biome-boost. Biome-boost is opt-in only. New chunks only. */
    public static final ForgeConfigSpec.IntValue ALL_WATER_FLORA;
    /** Extend BANKS (bed/waterline/bank materials) to ALL water bodies -- vanilla rivers, lakes, oceans -- not
     *  just this mod's streams/lakes, using the same per-biome bank styles. Requires customBanks on.
     *  -1 = auto (follow preset), 1 = vanilla rivers and lakes too, 2 = oceans too. New chunks only. */
    public static final ForgeConfigSpec.IntValue ALL_WATER_BANKS;
    /** Where this mod's bank features (config/pritavan/bank_features) may appear: 0 = nowhere,
     *  1 = this mod's streams, 2 = streams and their lakes, 3 = every water edge (default). On a river or
     *  ocean shore the pieces follow the same along-shore spacing as on a stream; pieces that stand in the
     *  water keep to real stream channels. New chunks only. */
    public static final ForgeConfigSpec.IntValue BANK_FEATURES;
    /** Apply per-biome BANK STYLES (config/pritavan/bank_styles) to the channels THIS MOD carves:
     *  skin the exposed bed / waterline / bank with the biome's bank style. Bank skinning on ALL water
     *  (vanilla rivers/lakes/oceans) is the separate allWaterBanks dial. */
    public static final ForgeConfigSpec.BooleanValue CUSTOM_BANKS;
    /** How far (blocks) the extra bank flora/grass spreads from the water's edge; density fades to 0 at this radius. Larger = a wider planted band. */
    public static final ForgeConfigSpec.IntValue FLORA_RADIUS;
    /** Biome-boost DENSITY (percent, 0..100): chance a near-water column re-runs one of the BIOME's own plants/rocks (vegetation/allWaterFlora = 2). Fades to 0 at the edge. */
    public static final ForgeConfigSpec.IntValue BIOME_BOOST_PERCENT;
    /** Biome-boost BLACKLIST: comma-separated placed-feature ids the near-water biome-boost must NOT re-run; "modid:*" (or just "modid") excludes a whole mod. Empty = no exclusions. Merges with the datapack tag "pritavan:biome_boost_excluded". Takes effect on NEW chunks. */
    public static final ForgeConfigSpec.ConfigValue<String> BIOME_BOOST_BLACKLIST;
    /** STREAM BIOME BLACKLIST: biomes where streams/lakes are NOT carved at all. Comma-separated entries:
     *  a biome id, a biome tag ("#..."), or a whole-mod wildcard ("somemod:*" or "somemod"). Merges with the
     *  datapack tag "pritavan:no_streams" (both honoured). Carve-only: applies to NEW chunks -- a stream
     *  crossing a blacklisted biome simply isn't carved inside it. */
    public static final ForgeConfigSpec.ConfigValue<String> STREAM_BIOME_BLACKLIST;
    /** Mob HOLD list. Comma-separated entity ids that must HOLD position in a stream current whatever the
     *  automatic rules decide. Default empty. */
    public static final ForgeConfigSpec.ConfigValue<String> MOBS_HOLD_IN_CURRENT;
    /** Mob DRIFT list. The same format, for mobs that must be carried by the current whatever the automatic
     *  rules decide. A mob named on both lists drifts. */
    public static final ForgeConfigSpec.ConfigValue<String> MOBS_DRIFT_IN_CURRENT;
    /** BANK-GRASS DENSITY (percent, 0..100): the simple grass/fern/flower planting on near-water banks,
     *  independent of the biome-boost, fading with distance to floraRadius. */
    public static final ForgeConfigSpec.IntValue BANK_GRASS_PERCENT;
    /** UNDERWATER FLORA SCOPE: plants the river biome's own underwater plants (seagrass and the like) onto
     *  submerged floors. -1 = auto (follow the quality preset). 0=off, 1=our lakes only,
     *  2=lakes+our stream channels, 3=ALL bodies of water. New chunks only. */
    public static final ForgeConfigSpec.IntValue UNDERWATER_FLORA;
    /** Density (percent, 0..100): the chance a valid submerged floor column within {@code underwaterFlora}'s
     *  scope gets a plant at all. */
    public static final ForgeConfigSpec.IntValue UNDERWATER_FLORA_PERCENT;
    /** Comma-separated biome ids/tags that opt OUT of underwater flora entirely, on top of the datapack tag
     *  {@code #pritavan:no_underwater_flora} (which ships with snowy and desert biomes).
     *  Supports the same {@code modid:*} wildcard as the other blacklists here. Default empty. */
    public static final ForgeConfigSpec.ConfigValue<String> UNDERWATER_FLORA_BIOME_BLACKLIST;

    // ---- runtime gameplay ---------------------------------------------
    /** Let water spread across SOURCE-water pool surfaces so streams flow continuously over their own pools
     *  instead of stalling at them. Default true. */
    public static final ForgeConfigSpec.BooleanValue SPILL_OVER_WATER;
    /** When true, "water spills over water" applies ONLY to water this mod gives a current to, and all other
     *  water keeps vanilla spreading. When false: spill applies to every water block. */
    public static final ForgeConfigSpec.BooleanValue SPILL_STREAMS_ONLY;
    /**
     * Faster chunk loading on packs that generate chunks in parallel; no effect otherwise. Off = always the
     * safe path.
     */
    public static final ForgeConfigSpec.BooleanValue FAST_CHUNK_LOADING;

    // Boats float on flowing stream water instead of sinking when spilled water tops them. Default true.
    public static final ForgeConfigSpec.BooleanValue BOATS_FLOAT_ON_FLOWING_WATER;
    // Water-dwelling mobs hold position in stream current instead of being pushed downstream. Default true.
    public static final ForgeConfigSpec.BooleanValue WATER_MOBS_IGNORE_FLOW;
    /** Cap on how fast the stream current may carry dropped items, in blocks per second. */
    public static final ForgeConfigSpec.DoubleValue ITEM_DRIFT_SPEED;
    /** Give streams a downstream current while keeping the block as real water, so shaders/sounds/gameplay
     *  mods all work. Default true. */
    public static final ForgeConfigSpec.BooleanValue VANILLA_WATER_FLOW;
    /** Give flat VANILLA rivers a coherent downstream direction toward the sea instead of conflicting
     *  currents. Affects newly built river chunks only. */
    public static final ForgeConfigSpec.BooleanValue FLOW_VANILLA_RIVERS;
    /** Keep a long river flowing one way where it crosses between two areas of the map: an area being
     *  worked out takes its direction from any neighbouring area already done. */
    public static final ForgeConfigSpec.BooleanValue RIVER_SEAM_AGREEMENT;
    /** ReTerraForged integration, only when that mod is installed: streams follow its terrain and connect
     *  into its rivers, and its rivers gain a current plus spill-over. Default true. */
    public static final ForgeConfigSpec.BooleanValue RETERRAFORGED_COMPAT;
    // Whether the stream spray around a dedicated server's streams reaches its players. Default true.
    public static final ForgeConfigSpec.BooleanValue SERVER_STREAM_PARTICLES;
    // Biome tags (or ids) naming where a stream may OPEN -- at its mouth. List nothing to accept any water.
    // (This mod's own lakes are never filtered and end a stream regardless of this list.)
    public static final ForgeConfigSpec.ConfigValue<String> OUTLET_BIOMES;
    // The Physics Mod draws its own effect over water that is flowing, which on a stream means a second,
    // shimmering animation laid over this mod's current. 1 = switch the Physics Mod's water effect off so only
    // the stream remains (its ocean waves are untouched). 0 = leave its water alone.
    public static final ForgeConfigSpec.IntValue PHYSICS_MOD_WATER;
    // When Flowing Fluids is present, fill channels with the mod's OWN dedicated stream fluid instead of
    // minecraft:water, since Flowing Fluids makes water finite and drains water-based streams. Default true.
    // New chunks only.
    public static final ForgeConfigSpec.BooleanValue BAKED_FLUID_WITH_FLOWING_FLUIDS;
    /** ALWAYS fill stream channels with the mod's own stream water instead of plain minecraft:water, whatever
     *  other mods are present. When true it supersedes {@link #BAKED_FLUID_WITH_FLOWING_FLUIDS}. Players joining
     *  a server with this on need the mod installed. New chunks only. Default false. */
    public static final ForgeConfigSpec.BooleanValue FORCE_BAKED_FLUID;
    /** Directional stream-water ambient BUBBLES. 0=off, 1=static (cheap anchored bubbles), 2=pathed (full:
     *  bubbles flow downstream AND descend drops/waterfalls; default). Client particles. */
    public static final ForgeConfigSpec.IntValue STREAM_BUBBLES;
    /** Running-water AMBIENCE loudness, 0..2 (1 = normal; it rides the Ambient volume slider). Client setting. */
    public static final ForgeConfigSpec.DoubleValue WATER_AMBIENCE;
    /** Hard cap on the TOTAL stream particles (bubbles + whitewater) spawned per client tick. The main
     *  particle cost dial. */
    public static final ForgeConfigSpec.IntValue MAX_STREAM_PARTICLES;
    /** Client LOD scan radius (blocks) for distant waterfall whitewater BEYOND vanilla's ~16-block particle
     *  range. 0 = off. Farther = waterfalls visible from further away, with fewer but larger particles the
     *  further they are. Client FPS. */
    public static final ForgeConfigSpec.IntValue STREAM_PARTICLE_SCAN_RADIUS;
    /** Apply the waterfall whitewater to vanilla water as well, not just this mod's streams. */
    public static final ForgeConfigSpec.BooleanValue PARTICLES_ON_VANILLA_WATER;
    // Floating-debris (sticks + leaves) ambient particles on the stream surface. Default true.
    public static final ForgeConfigSpec.BooleanValue STREAM_DEBRIS;
    /**
     * Client multiplier on spray droplet size (range 0.05 to 8.0, default 1.0). Spray count
     * follows it in inverse square, so the total amount of spray stays the same: 2.0 gives a
     * quarter as many droplets, 0.5 four times as many.
     */
    public static final ForgeConfigSpec.DoubleValue PARTICLE_SIZE;
    /**
     * Client multiplier on how much spray is thrown (range 0.0 to 8.0, default 1.0). It is stored
     * under the key "particleDensity".
     */
    public static final ForgeConfigSpec.DoubleValue PARTICLE_RATE;
    // ==================== RARELY CHANGED ====================
    // Show this mod's progress line on the world-loading screen. Default true.
    public static final ForgeConfigSpec.BooleanValue LOADING_NOTICE;

    // ==================== EXPERIMENTAL (off by default, rough edges) ====================
    // Join a stream that peters out near another stream into it. Default false (experimental).
    public static final ForgeConfigSpec.BooleanValue CONNECT_NEARBY_WATER;
    /** Max world distance (blocks) for {@code connectNearbyWater}: how far a STREAM dead-end reaches to join
     *  another stream's channel. -1 = auto (24). New chunks only. */
    public static final ForgeConfigSpec.IntValue CONNECT_RADIUS;

    /**
     * The common spec, valid only after the static block has built it. Most getters here check its
     * isLoaded() before reading a value.
     */
    public static final ForgeConfigSpec SPEC;
    /**
     * The client spec, built from CLIENT_BUILDER. The client getters check this spec's isLoaded(),
     * since their values live here.
     */
    public static final ForgeConfigSpec CLIENT_SPEC;

    /** Hot-path flags snapshotted into volatiles by {@link #refreshHotFlags()} so per-block code reads a
     *  volatile instead of going through the config. */
    private static volatile boolean cGenerateStreams = true, cGenerateLakes = true, cSpillOverWater = true, cFastChunkLoading = true,
            cBoatsFloat = true, cWaterMobsIgnoreFlow = true, cVanillaWaterFlow = true, cFlowVanillaRivers = false,
            cRiverSeamAgreement = true, cReterraforgedCompat = true, cBakedFluidWff = true, cForceBakedFluid = false;
    /**
     * The starting values of these snapshots equal what refreshHotFlags() computes while SPEC is
     * not loaded: true for most flags, false for flowVanillaRivers and forceBakedFluid, 3.0 here
     * and 3 for bank features. A read before the first refresh therefore agrees with a read after
     * a refresh that ran too early. Each field is volatile on its own and no lock covers the
     * group, so a reader running during a refresh can see some flags already updated and others
     * not yet.
     */
    private static volatile double cItemDriftSpeed = 3.0;
    /** Bank-feature scope snapshot: 0 nowhere, 1 streams, 2 streams + lakes, 3 every water edge. */
    private static volatile int cBankFeatures = 3;

    /**
     * Static holder only; never instantiated.
     */
    private StreamsConfigForge() {}

    /** Re-read the hot config flags into their volatiles. */
    public static void refreshHotFlags() {
        // Pattern used for every default-on flag: "!SPEC.isLoaded() || X.get()" gives true until
        // the spec is loaded. Because of the short-circuit, get() is only reached once it is. The
        // getters below return these snapshots and never look at the spec themselves. So a
        // snapshot keeps its old value until this method runs again after a load or reload.
        cGenerateStreams = !SPEC.isLoaded() || GENERATE_STREAMS.get();
        cGenerateLakes = !SPEC.isLoaded() || GENERATE_LAKES.get();
        cSpillOverWater = !SPEC.isLoaded() || SPILL_OVER_WATER.get();
        cFastChunkLoading = !SPEC.isLoaded() || FAST_CHUNK_LOADING.get();
        cBoatsFloat = !SPEC.isLoaded() || BOATS_FLOAT_ON_FLOWING_WATER.get();
        cWaterMobsIgnoreFlow = !SPEC.isLoaded() || WATER_MOBS_IGNORE_FLOW.get();
        // Numeric snapshots use a ternary, since there is no boolean to short-circuit. The literal
        // is the pre-load value and equals the field's starting value above.
        cItemDriftSpeed = SPEC.isLoaded() ? ITEM_DRIFT_SPEED.get() : 3.0;
        cVanillaWaterFlow = !SPEC.isLoaded() || VANILLA_WATER_FLOW.get();
        // Default-off flag, so && rather than ||: false until the spec loads.
        cFlowVanillaRivers = SPEC.isLoaded() && FLOW_VANILLA_RIVERS.get();
        cRiverSeamAgreement = !SPEC.isLoaded() || RIVER_SEAM_AGREEMENT.get();
        // Scope 0 to 3; the range is enforced by the spec. The literal 3 (every water edge)
        // applies before load.
        cBankFeatures = SPEC.isLoaded() ? BANK_FEATURES.get() : 3;
        cReterraforgedCompat = !SPEC.isLoaded() || RETERRAFORGED_COMPAT.get();
        cBakedFluidWff = !SPEC.isLoaded() || BAKED_FLUID_WITH_FLOWING_FLUIDS.get();
        // Also default-off. bakedStreamFluid() lets this snapshot override the flowing_fluids one,
        // and skips the mod lookup entirely while it is true.
        cForceBakedFluid = SPEC.isLoaded() && FORCE_BAKED_FLUID.get();
        // Not a snapshot. This pushes both mob lists into MobFlowOverrides on every refresh, so
        // list edits apply as soon as a refresh runs. Before load both strings are empty.
        MobFlowOverrides.set(mobsHoldInCurrent(), mobsDriftInCurrent());
        // Runs on every refresh while the value is 1, so the hook can be called more than once.
        // When the value is 0, nothing here is called.
        if (physicsModWater() == 1) PhysicsModCompat.silenceWaterEffect();
    }
    /**
     * Returns the snapshot as of the last refreshHotFlags() call, not the live config value.
     */
    public static boolean generateStreams()    { return cGenerateStreams; }
    public static boolean generateLakes()      { return cGenerateLakes; }
    /** True if this mod carves ANY river content (streams and/or lakes) -- gate every terrain pipeline on this. */
    public static boolean generateRivers()     { return cGenerateStreams || cGenerateLakes; }

    // Performance / appearance --------------------------------------------
    /**
     * The quality preset to actually USE. A config written before the option was renamed keeps its value
     * under the old {@code qualityPreset} key, so while the new key is still at MEDIUM a legacy value other
     * than MEDIUM wins.
     */
    public static QualityPreset preset() {
        // MEDIUM before load, matching the default of both the new key and the legacy key.
        if (!SPEC.isLoaded()) return QualityPreset.MEDIUM;
        QualityPreset now = QUALITY_PRESET.get();
        // Only a new key still at MEDIUM lets the legacy key through. New MEDIUM with legacy HIGH
        // gives HIGH. New LOW with legacy HIGH gives LOW. Both at MEDIUM gives MEDIUM. An explicit
        // MEDIUM in the new key cannot be told apart from its default, so it still yields to a
        // non-MEDIUM legacy value.
        if (now == QualityPreset.MEDIUM) {
            QualityPreset legacy = LEGACY_QUALITY_PRESET.get();
            if (legacy != QualityPreset.MEDIUM) return legacy;
        }
        return now;
    }
    // Grid spacing is derived from the preset (river resolution scales with it); not a free setting.
    public static int gridSpacing()            { return preset().gridSpacing; }
    // PLATE size (blocks): an explicit "plateSize" override if set (>=0), else the quality preset's value. Floored at 256.
    static final int PLATE_SIZE_MIN = 256;
    /**
     * A value of 0 or more is an explicit override, floored at PLATE_SIZE_MIN; -1 (auto) falls
     * through to the preset. Examples: 100 gives 256, 1000 gives 1000, -1 gives the preset's
     * plateScale. The spec accepts -1 to 8192, so 0 to 255 are accepted there and raised to 256
     * here. Before load the preset is MEDIUM, so its plate size applies.
     */
    public static int plateScale()             { if (SPEC.isLoaded()) { int v = PLATE_SIZE.get(); if (v >= 0) return Math.max(PLATE_SIZE_MIN, v); } return preset().plateScale; }
    /**
     * Preset-derived, with no config key of its own. It follows preset(), including the legacy
     * fallback. The same holds for the next two getters and for terrainSamplingMode() and
     * clearFloatingSnow().
     */
    public static int terrainSampleSpacing()   { return preset().terrainSampleSpacing; }
    public static int valleySnapRadius()       { return preset().valleySnapRadius; }
    public static int prefetchRadius()         { return preset().prefetchRadius; }
    /**
     * The fallback literals from here down to bankNoise() apply only before load and equal each
     * key's define default.
     */
    public static double wetnessMultiplier()    { return SPEC.isLoaded() ? WETNESS_MULTIPLIER.get() : 1.0; }
    public static double wetnessDryFloor()      { return SPEC.isLoaded() ? WETNESS_DRY_FLOOR.get() : 0.02; }
    public static double growDensity()          { return SPEC.isLoaded() ? GROW_DENSITY.get() : 0.75; }
    /**
     * These three test the field for null instead of SPEC.isLoaded(). The fields are assigned in
     * the static block, so the literal fallbacks are reached only while a field is still null. The
     * literals 50, 2 and 1 equal the defines' defaults.
     */
    public static int minStreamLength()         { return MIN_STREAM_LENGTH == null ? 50 : MIN_STREAM_LENGTH.get(); }
    /**
     * 1 guards the ocean, 2 ocean and rivers, 3 adds lakes. Per the option text, streams that join
     * another stream and dry biomes are exempt at every level.
     */
    public static int minLengthScope()          { return MIN_LENGTH_SCOPE == null ? 2 : MIN_LENGTH_SCOPE.get(); }
    /**
     * 1, 2 and 3 give one, two and four times the watershed area.
     */
    public static int riverDrainageSize()       { return RIVER_DRAINAGE_SIZE == null ? 1 : RIVER_DRAINAGE_SIZE.get(); }

    // lake size as WATER SURFACE AREA only.
    public static double lakeMinArea()         { return SPEC.isLoaded() ? LAKE_MIN_AREA.get() : 1024.0; }
    // largest lake to fill, as surface area: 0 = auto.
    public static double lakeMaxArea()         { return SPEC.isLoaded() ? LAKE_MAX_AREA.get() : 0.0; }
    public static double widthScale()          { return SPEC.isLoaded() ? WIDTH_SCALE.get() : 1.0; }
    public static double baseWidth()           { return SPEC.isLoaded() ? BASE_WIDTH.get() : 0.4; }
    public static double maxWidth()            { return SPEC.isLoaded() ? MAX_WIDTH.get() : 16.0; }
    public static double meanderStrength()     { return SPEC.isLoaded() ? MEANDER_STRENGTH.get() : 1.2; }
    /**
     * A fraction of carved width. At 0.24, a channel 8 blocks wide is about 1.9 blocks deep at the
     * centre, the bowl shallowing toward the banks.
     */
    public static double streamDepth()         { return SPEC.isLoaded() ? STREAM_DEPTH.get() : 0.24; }
    public static double widthFollowsSlope() { return SPEC.isLoaded() ? WIDTH_FOLLOWS_SLOPE.get() : 0.5; }
    public static double widthFollowsClimate() { return SPEC.isLoaded() ? WIDTH_FOLLOWS_CLIMATE.get() : 0.5; }
    public static double widthVariation() { return SPEC.isLoaded() ? WIDTH_VARIATION.get() : 0.5; }
    public static double depthFollowsTerrain() { return SPEC.isLoaded() ? DEPTH_FOLLOWS_TERRAIN.get() : 0.5; }
    public static double bendAsymmetry() { return SPEC.isLoaded() ? BEND_ASYMMETRY.get() : 0.5; }
    public static double channelBars() { return SPEC.isLoaded() ? CHANNEL_BARS.get() : 0.5; }
    public static double deltaMouths() { return SPEC.isLoaded() ? DELTA_MOUTHS.get() : 0.5; }
    /**
     * A maximum plus-or-minus jitter in blocks. At 0.21 an edge moves by at most about a fifth of
     * a block; 0 gives straight cuts.
     */
    public static double bankNoise()       { return SPEC.isLoaded() ? BANK_NOISE.get() : 0.21; }
    public static boolean containmentBerm()     { return !SPEC.isLoaded() || CONTAINMENT_BERM.get(); }
    /**
     * Override rule shared with allWaterBanks(), allWaterFlora() and underwaterFlora(). Any value
     * of 0 or more is used as set. -1, which is also the pre-load value, takes the preset's level.
     * Example: -1 under a preset whose level is 1 gives 1; an explicit 0 gives 0 whatever the
     * preset.
     */
    public static int vegetation()          { int o = SPEC.isLoaded() ? VEGETATION.get() : -1; return o >= 0 ? o : preset().vegetation; } // -1 = auto (POTATO->0/none, else simple; biome-boost opt-in only)
    public static int allWaterBanks() { int o = SPEC.isLoaded() ? ALL_WATER_BANKS.get() : -1; return o >= 0 ? o : preset().allWaterBanks; } // -1 = auto
    public static int allWaterFlora() { int o = SPEC.isLoaded() ? ALL_WATER_FLORA.get() : -1; return o >= 0 ? o : preset().allWaterFlora; } // -1 = auto
    public static boolean customBanks()         { return !SPEC.isLoaded() || CUSTOM_BANKS.get(); }
    public static boolean reterraforgedCompat() { return cReterraforgedCompat; }
    /** What to do about the Physics Mod's water: 0 = leave it, 1 = switch its water effect off (default). */
    public static int physicsModWater()         { return SPEC.isLoaded() ? PHYSICS_MOD_WATER.get() : 1; }
    /**
     * Comma-separated list: entries with a leading # are biome tags, the rest biome ids. The
     * fallback repeats the define default, so pre-load callers see the same list. An empty string
     * accepts any water.
     */
    public static String outletBiomes() {
        return SPEC.isLoaded() ? OUTLET_BIOMES.get() : "#minecraft:is_river,#minecraft:is_ocean,#c:is_swamp,#c:is_wet";
    }
    /** Lets the carve skip a chunk whose terrain is clean ocean. Always on. */
    public static boolean fastOceanSkip()       { return true; }
    /** Estimate the terrain at the mask edge instead of sampling every boundary column. Always on. */
    public static boolean fastTerrainEstimate() { return true; }
    public static int terrainSamplingMode()     { return preset().terrainSamplingMode; }
    public static int biomeBoostPercent()  { return SPEC.isLoaded() ? BIOME_BOOST_PERCENT.get() : 4; }
    /**
     * Returned exactly as stored, unsplit. The "modid:*" or bare "modid" wildcard is applied by
     * whoever reads it.
     */
    public static String biomeBoostBlacklist() { return SPEC.isLoaded() ? BIOME_BOOST_BLACKLIST.get() : ""; }
    /**
     * Before load both mob lists are empty strings.
     */
    public static String mobsHoldInCurrent() { return SPEC.isLoaded() ? MOBS_HOLD_IN_CURRENT.get() : ""; }
    public static String mobsDriftInCurrent() { return SPEC.isLoaded() ? MOBS_DRIFT_IN_CURRENT.get() : ""; }
    public static String streamBiomeBlacklist() { return SPEC.isLoaded() ? STREAM_BIOME_BLACKLIST.get() : ""; }
    public static int bankGrassPercent()    { return SPEC.isLoaded() ? BANK_GRASS_PERCENT.get() : 20; }
    public static int underwaterFlora() { int o = SPEC.isLoaded() ? UNDERWATER_FLORA.get() : -1; return o >= 0 ? o : preset().underwaterFlora; } // -1 = auto
    public static int underwaterFloraPercent()  { return SPEC.isLoaded() ? UNDERWATER_FLORA_PERCENT.get() : 15; }
    public static String underwaterFloraBiomeBlacklist() { return SPEC.isLoaded() ? UNDERWATER_FLORA_BIOME_BLACKLIST.get() : ""; }
    public static int floraRadius()     { return SPEC.isLoaded() ? FLORA_RADIUS.get() : 5; }
    public static boolean clearFloatingSnow()   { return preset().clearFloatingSnow; }
    // Runtime
    public static boolean spillOverWater() { return cSpillOverWater; }
    /**
     * Not snapshotted: read from the spec on every call, and false until the spec loads.
     */
    public static boolean spillOnStreamsOnly() { return SPEC.isLoaded() && SPILL_STREAMS_ONLY.get(); }
    public static boolean fastChunkLoading()          { return cFastChunkLoading; }
    public static boolean boatsFloatOnFlowingWater()  { return cBoatsFloat; }
    public static boolean waterMobsIgnoreFlow()       { return cWaterMobsIgnoreFlow; }
    /**
     * Cap in blocks per second; the spec allows 0.5 to 40.0.
     */
    public static double itemDriftSpeed()             { return cItemDriftSpeed; }
    public static boolean vanillaWaterFlow()          { return cVanillaWaterFlow; }
    // Whether Flowing Fluids is installed. Presence is fixed for a game session, so cache it.
    private static Boolean flowingFluidsLoaded;
    /**
     * Cached lazily in a nullable Boolean, where null means not yet asked. The field is neither
     * volatile nor synchronized, so two threads on first use may both do the lookup. Whatever
     * value ends up stored, including a false from the catch, is kept for the rest of the session.
     */
    private static boolean flowingFluidsLoaded() {
        if (flowingFluidsLoaded == null) {
            // ModList may not be ready on an early read.
            try { flowingFluidsLoaded = ModList.get() != null
                    && ModList.get().isLoaded("flowing_fluids"); }
            catch (Throwable t) { flowingFluidsLoaded = false; }
        }
        // Auto-unboxes; after the block above the field is never null here.
        return flowingFluidsLoaded;
    }
    /** Whether channels are filled with the dedicated stream fluid instead of minecraft:water. True when
     *  forced, or automatically under Flowing Fluids (default). Carve-only: only newly generated channels use it. */
    public static boolean bakedStreamFluid() { return cForceBakedFluid || (cBakedFluidWff && flowingFluidsLoaded()); }
    /** True when FORCE_BAKED_FLUID is on: channels are filled with this mod's stream water unconditionally. */
    public static boolean forceBakedFluid() { return cForceBakedFluid; }
    /** True when stream particles are sent to this server's players. See {@link #serverStreamParticlesFromFile}. */
    public static boolean serverStreamParticles() { return !SPEC.isLoaded() || SERVER_STREAM_PARTICLES.get(); }

    /**
     * Read {@code serverStreamParticles} directly from the on-disk common TOML, independent of whether the
     * config spec is loaded. Defaults to true (the dial's default) when the file or key is absent, or on error.
     */
    public static boolean serverStreamParticlesFromFile() {
        // Reads the common TOML as plain text, for callers that run before SPEC is loaded. Any
        // exception on the way gives true, the option's define default.
        try {
            // The file name here must match the one the common config is written under, and the
            // key searched below must match the "serverStreamParticles" define. If either is
            // renamed on one side only, this method falls back to true.
            Path f = FMLPaths.CONFIGDIR.get().resolve("pritavan-common.toml");
            // A config that has not been written yet, as on a first launch, gives the default
            // true.
            if (!Files.isRegularFile(f)) return true;
            for (String line : Files.readAllLines(f)) {
                String s = line.trim();
                // Whole-line # comments are skipped, so the option's description lines written
                // above the key are never taken as its value.
                if (s.startsWith("#")) continue;
                // Matching is a prefix test on the trimmed line and ignores which TOML table the
                // line sits in. The first matching line that has an '=' decides.
                if (!s.startsWith("serverStreamParticles")) continue;
                int eq = s.indexOf('=');
                // eq > 0 passes over a matching line with no '=' (or one at position 0) and keeps
                // scanning. Only the word false, in any case, disables. "serverStreamParticles =
                // false" and "= FALSE" give false; "= true" or "= 0" give true.
                if (eq > 0) return !s.substring(eq + 1).trim().equalsIgnoreCase("false");
            }
            // Key absent from the file: the default true.
            return true;
        } catch (Exception e) { return true; }
    }
    /** Bank-feature scope: 0 nowhere, 1 streams, 2 streams+lakes, 3 everywhere. Hot-flag cached. */
    public static int bankFeatures() { return cBankFeatures; }
    public static boolean riverSeamAgreement() { return cRiverSeamAgreement; }
    /**
     * Snapshot; false until the first refresh after load.
     */
    public static boolean flowVanillaRivers()         { return cFlowVanillaRivers; }
    /** Stream-water AMBIENCE volume (0..2; 0 silences it, 1 is normal). */
    public static double waterAmbience() {
        // Reads CLIENT_SPEC, not SPEC, because the client dials are defined on CLIENT_BUILDER.
        // Range 0.0 to 2.0, with 1.0 before load.
        return CLIENT_SPEC.isLoaded() ? WATER_AMBIENCE.get() : 1.0;
    }

    /**
     * 2 (pathed) before load, the same as the default.
     */
    public static int streamBubbles() { return CLIENT_SPEC.isLoaded() ? STREAM_BUBBLES.get() : 2; }
    /**
     * Per-tick cap across all nearby stream water; 1000 before load.
     */
    public static int maxStreamParticles() { return CLIENT_SPEC.isLoaded() ? MAX_STREAM_PARTICLES.get() : 1000; }
    /**
     * 0 turns the far scanner off; range 0 to 512, with 256 before load.
     */
    public static int streamParticleScanRadius() { return CLIENT_SPEC.isLoaded() ? STREAM_PARTICLE_SCAN_RADIUS.get() : 256; }
    /**
     * Client booleans written as ternaries; before load they give the same true as the || pattern.
     */
    public static boolean particlesOnVanillaWater() { return CLIENT_SPEC.isLoaded() ? PARTICLES_ON_VANILLA_WATER.get() : true; }
    public static boolean streamDebris()    { return CLIENT_SPEC.isLoaded() ? STREAM_DEBRIS.get() : true; }
    public static double particleSize()     { return CLIENT_SPEC.isLoaded() ? PARTICLE_SIZE.get() : 1.0; }
    public static double particleRate()     { return CLIENT_SPEC.isLoaded() ? PARTICLE_RATE.get() : 1.0; }
    // Rarely changed ------------------------------------------------------
    public static boolean loadingNotice()       { return !CLIENT_SPEC.isLoaded() || LOADING_NOTICE.get(); }
    // Fixed values for settings that are no longer configurable.
    public static boolean confineToBanks()      { return false; }
    /**
     * Default-off experimental flag: false until load.
     */
    public static boolean connectNearbyWater()  { return SPEC.isLoaded() && CONNECT_NEARBY_WATER.get(); }
    /**
     * Only values of 8 or more are used as set. -1 (auto, also the pre-load value) and anything
     * from 0 to 7 all give 24. Examples: -1 gives 24, 5 gives 24, 8 gives 8, 96 gives 96.
     */
    public static int connectRadius()           { int o = SPEC.isLoaded() ? CONNECT_RADIUS.get() : -1; return o >= 8 ? o : 24; } // -1 = auto 24
    /**
     * Fixed value with no config key. Callers cannot change it through the file, and the same
     * holds for the next getter.
     */
    public static boolean sinkRooted()          { return false; }
    public static boolean bermYieldToStreams()  { return true; }
    /** 0=off, 1=rebiome as river, 2=chameleon river biome. */
    public static int rebiomeStreams()          { return SPEC.isLoaded() ? REBIOME_STREAMS.get() : 1; }
    /**
     * Same 0/1/2 meaning as rebiomeStreams and independent of it; 1 before load.
     */
    public static int rebiomeLakes()            { return SPEC.isLoaded() ? REBIOME_LAKES.get() : 1; }

    /** Whether to show the one-time Streams Reflowing welcome line. Default true. */
    public static boolean welcomeMessage()      { return !SPEC.isLoaded() || WELCOME_MESSAGE.get(); }


    static {
        // The static block continues the common file after the top-level options. Text passed to
        // comment() before push() becomes that section's header. Every push must be popped before
        // the next push, or later options would nest inside this section. The order of the defines
        // here is the order they appear in the file.
        BUILDER.comment("PERFORMANCE -- how FAST vs. how GOOD generation is. Costs CPU at world-gen time only; each",
                "region builds once and is saved to disk forever, so the cost is one-time per area. If live",
                "hitches bother you, pre-generate ahead with a mod like Chunky.").push("performance");
        // QUALITY_PRESET is stored under "terrainAccuracyLevel". Renaming a key orphans the value
        // users stored under the old name, which is why the legacy key below is still defined and
        // read through preset().
        QUALITY_PRESET = BUILDER
            .comment("The one performance dial. Higher = finer, more accurate rivers but a longer one-time build per",
                     "region; lower = coarser rivers, near-instant. Choose by CPU strength and whether you pre-generate.",
                     "",
                     "  POTATO   ~4s/region   smoothest while flying; coarse rivers",
                     "  LOW      ~12s         smooth while flying",
                     "  MEDIUM   ~19s         default; brief hitch into never-seen land",
                     "  HIGH     ~1min        pre-gen (Chunky) suggested",
                     "  EXTREME  ~20min       pre-gen needed",
                     "  MAX      ~1hr         pre-gen mandatory; finest",
                     "(Rough, one-time per region, on heavy Tectonic terrain; vanilla is far cheaper.)",
                     "Allowed: POTATO, LOW, MEDIUM, HIGH, EXTREME, MAX.",
                     "Perf: THE MAIN SPEED DIAL (see the per-level timings above). One-time per region.",
                     "World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.")
            .defineEnum("terrainAccuracyLevel", QualityPreset.MEDIUM);
        // Only preset() reads this field. Dropping the define would lose any value still stored
        // under "qualityPreset".
        LEGACY_QUALITY_PRESET = BUILDER
            .comment("",
                     "(Legacy) The former name of the setting above. Kept only so an existing config is not",
                     "silently reset when the option was renamed: if this is set to anything other than MEDIUM",
                     "while terrainAccuracyLevel is still at its default, this value is used. Set",
                     "terrainAccuracyLevel instead -- this one will be removed in a later version.")
            .defineEnum("qualityPreset", QualityPreset.MEDIUM);
        // plateSize: the watershed (plate) block size. -1 follows the preset.
        PLATE_SIZE = BUILDER
            .comment("",
                     "Watershed (region) size in blocks -- how large one continuous stream system is before it hands off",
                     "to the next. -1 = auto (follow the quality preset; recommended). Otherwise 256 to 8192.",
                     "  RECOMMENDED: leave at auto for live gameplay. Raising it can cause worldgen pauses when you",
                     "  cross a watershed border (each build covers more ground at once).",
                     "  For PRE-GENERATED worlds, larger watersheds produce stream systems that reach much further",
                     "  inland, at overall similar total generation time. New chunks only.",
                     "  NOTE: while pre-generating, the generation status can appear FROZEN/paused as a stream region",
                     "  builds -- chunk generation waits for that watershed to finish, then resumes. This is normal;",
                     "  larger sizes make each pause longer but less frequent.",
                     "Perf: major. Larger = longer pauses when crossing a border, but fewer of them.",
                     "World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.")
            .defineInRange("plateSize", -1, -1, 8192);
        // Closes "performance"; "appearance" is pushed next.
        BUILDER.pop();

        // ---- appearance ------------------------------------------------
        BUILDER.comment("APPEARANCE -- how streams look. These shape the network and channels and do NOT meaningfully",
                "affect speed. Anything that changes the network (most of these) applies to NEW chunks only.").push("appearance");
        // Inside "appearance". The 0.05 floor keeps the wetness multiplier from being set to zero.
        WETNESS_MULTIPLIER = BUILDER
            .comment("",
                     "WETNESS -- how much water flows through the land overall, like turning up the rainfall.",
                     "It does two things at once, the way real rainfall does:",
                     "  HIGHER = more streams AND wider, deeper rivers everywhere.  LOWER = a drier, sparser, thinner land.",
                     "This is the master 'how wet is the continent' dial. For branch FINENESS (more tributaries at the",
                     "same water) use growDensity; for width alone use widthScale. Default 1.0.",
                     "Perf: moderate at generation. More water = more channels to route and carve.",
                     "World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.")
            .defineInRange("wetnessMultiplier", 1.0, 0.05, 20.0);
        // Dry-biome floor: the minimum fraction of streams/lakes that still form in the very driest
        // biomes (deserts/mesas). 0.0 = no streams in fully-dry biomes.
        WETNESS_DRY_FLOOR = BUILDER
            .comment("",
                     "DRY-BIOME STREAM FLOOR -- the minimum share of streams (and humidity-scaled lake fill) that still",
                     "form in the very driest biomes (deserts, badlands, etc.). 0.0 = fully-dry biomes get NO streams at",
                     "all; 0.02 keeps ~2%, so a desert still has the occasional wash or oasis pond. Default 0.02.",
                     "Perf: negligible.",
                     "World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.")
            .defineInRange("wetnessDryFloor", 0.02, 0.0, 1.0);
        // Network density: how much upstream drainage a cell needs before it becomes a stream.
        GROW_DENSITY = BUILDER
            .comment("",
                     "How finely streams BRANCH -- how much upstream drainage a cell needs before it becomes a stream.",
                     "  LOWER = more, finer tributaries (denser, more fractal branching).",
                     "  ABOVE 1.0 = sparser than the classic network: only the better-fed channels form,",
                     "  so valleys carry a single stream instead of a branching set. 2.0 is the sparsest.",
                     "Default 0.75.",
                     "Perf: moderate at generation. Lower values mean many more channels to carve.",
                     "World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.")
            .defineInRange("growDensity", 0.75, 0.1, 2.0);
        // Minimum stream length (blocks). Default 50 clears the short stubs along shorelines. 0 = keep every stream.
        MIN_STREAM_LENGTH = BUILDER
            .comment("",
                     "SHORTEST STREAM -- the shortest stream, in BLOCKS, allowed to run from its own source",
                     "into the water it drains to. Anything shorter is dropped, which clears the short nubs",
                     "that otherwise dot a shoreline. Streams that join another stream are never affected;",
                     "which shorelines this guards is the setting below.",
                     "  0 = keep every stream, however short.",
                     "Dry biomes are always exempt: a desert wash is short by nature and worth keeping.",
                     "Default 50. New chunks only.",
                     "Perf: negligible (it only removes streams).",
                     "World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.")
            .defineInRange("minStreamLength", 50, 0, 2000);

        // Which water the minimum-length rule guards.
        MIN_LENGTH_SCOPE = BUILDER
            .comment("",
                     "WHICH WATER the shortest-stream rule guards. The setting above clears short stubs; this says",
                     "which shorelines it clears them from.",
                     "  1 = the ocean only.  2 = the ocean and rivers (default).  3 = those and lakes too.",
                     "Streams that join another stream are never affected, and dry biomes stay exempt, whatever this says.",
                     "Perf: negligible. World: CHANGES THE STREAM NETWORK -- takes effect after a reload, in new chunks only.")
            .defineInRange("minLengthScope", 2, 1, 3);

        // River drainage area, as a factor of the watershed: larger areas let a long river find its
        // real ocean outlet, so its current runs the right way for its whole length.
        RIVER_DRAINAGE_SIZE = BUILDER
            .comment("",
                     "VANILLA-RIVER DRAINAGE AREA -- how large an area each river flow computation covers, as a",
                     "factor of the watershed size. Larger areas let long rivers find their real ocean outlet,",
                     "so their current runs the right way for their whole length.",
                     "  1 = watershed-sized.  2 = twice the watershed.  3 = four times.",
                     "Each area is computed once in the background and saved with the world; larger areas take",
                     "proportionally longer before distant river water starts moving.",
                     "Default 2. New chunks only.",
                     "Perf: moderate background work. Each step up covers four times the area.",
                     "World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.")
            .defineInRange("riverDrainageSize", 1, 1, 3);

        // Lake min SIZE (surface area, blocks), floored at 64.
        LAKE_MIN_AREA = BUILDER
            .comment("",
                     "SMALLEST LAKE -- the smallest basin (in blocks of water surface area) that fills as a lake.",
                     "  1024 is roughly a 32x32 pond. Lower = more small ponds; higher = only sizable lakes.",
                     "Default 1024. New chunks only.",
                     "Perf: light. Lower values leave many more small basins to evaluate.",
                     "World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.")
            .defineInRange("lakeMinArea", 1024.0, 64.0, 1_000_000.0);
        // Lake max SIZE (surface area, blocks). 0 = auto.
        LAKE_MAX_AREA = BUILDER
            .comment("",
                     "LARGEST LAKE -- the largest lake (in blocks of water surface area) allowed to form.",
                     "  0 = automatic. New chunks only.",
                     "Perf: negligible.",
                     "World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.")
            .defineInRange("lakeMaxArea", 0.0, 0.0, 100_000_000.0);

        // Width, base width, max width, the slope/climate/variation width dials, meander and
        // deltas change the network and need a reload. Depth, terrain depth, bend asymmetry, bars,
        // bank noise and the berm are carve-only, per their own texts.
        WIDTH_SCALE = BUILDER
            .comment("", "How WIDE rivers get for a given drainage area.",
                     "  HIGHER = broader rivers.  LOWER = narrow, creek-like channels.",
                     "Grid-independent; maxWidth still caps the main stem. Default 1.0.",
                     "Perf: negligible. Shape only.",
                     "World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.")
            .defineInRange("widthScale", 1.0, 0.0, 50.0);
        // Both baseWidth and maxWidth are half-widths, so the full channel is twice the value.
        BASE_WIDTH = BUILDER
            .comment("", "Headwater thinness -- the minimum half-width a stream starts at (it tapers to a point above this).",
                     "  HIGHER = chunkier sources.  LOWER = finer, threadier headwaters.", "Default 0.4.",
                     "Perf: negligible. Shape only.",
                     "World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.")
            .defineInRange("baseWidth", 0.4, 0.1, 4.0);
        MAX_WIDTH = BUILDER
            .comment("", "The widest a river can reach -- the half-width cap on the biggest main stem (near the ocean).",
                     "  HIGHER = broad rivers.  LOWER = everything stays creek-sized.", "Default 16.0.",
                     "Perf: negligible. Shape only.",
                     "World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.")
            .defineInRange("maxWidth", 16.0, 1.0, 32.0);
        MEANDER_STRENGTH = BUILDER
            .comment("", "How much streams WIND (steep reaches straighten out automatically).",
                     "  HIGHER = lazier, more meandering.  LOWER = straighter, more direct.", "Default 1.2.",
                     "Perf: negligible. Shape only.",
                     "World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.")
            .defineInRange("meanderStrength", 1.2, 0.0, 5.0);
        // Worked example: at the default 0.24, a channel 8 blocks wide is carved about 1.9 blocks
        // deep at its centre.
        STREAM_DEPTH = BUILDER
            .comment("", "How DEEP streams carve in, as a fraction of their width (the bed is a smooth bowl, deepest at",
                     "the center).", "  HIGHER = deeper, more incised channels.  LOWER = shallow, flatter beds.",
                     "Default 0.24 (~1/4 of width). Carve-only: applies to new chunks without rebuilding networks.",
                     "Perf: negligible. Shape only.",
                     "World: safe on an existing world, but takes effect only after the world is RELOADED (quit to title and reopen, or restart the server) -- and then only in newly generated chunks.")
            .defineInRange("streamDepth", 0.24, 0.0, 2.0);
        WIDTH_FOLLOWS_SLOPE = BUILDER
            .comment("",
                "Stream width follows the ground: STEEP reaches run narrower, FLAT reaches spread wider -- and a flat reach over",
                "loose sandy or gravelly ground opens out very wide and shallow, as a river does over fine sediment or in a delta.",
                "  0 = off (width depends on drainage alone).  1 = full effect.",
                "Default 0.5.",
                "Perf: negligible. Shape only.",
                "World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.")
            .defineInRange("widthFollowsSlope", 0.5, 0.0, 1.0);
        WIDTH_FOLLOWS_CLIMATE = BUILDER
            .comment("",
                "Stream width follows the climate: for the same drainage, streams in WET biomes run wider and in DRY biomes",
                "narrower.",
                "  0 = off.  1 = full effect.",
                "Default 0.5.",
                "Perf: negligible. Shape only.",
                "World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.")
            .defineInRange("widthFollowsClimate", 0.5, 0.0, 1.0);
        WIDTH_VARIATION = BUILDER
            .comment("",
                "Natural wander in stream width along its course -- a reach pinches and broadens instead of growing evenly.",
                "  0 = off (even growth).  1 = full wander.",
                "Default 0.5.",
                "Perf: negligible. Shape only.",
                "World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.")
            .defineInRange("widthVariation", 0.5, 0.0, 1.0);
        DEPTH_FOLLOWS_TERRAIN = BUILDER
            .comment("",
                "Stream depth follows the ground and banks: steep reaches and firm, rooted banks cut DEEPER; flat reaches and",
                "loose sandy banks run SHALLOWER.",
                "  0 = off (depth follows width alone).  1 = full effect.",
                "Default 0.5. Carve-only: applies to new chunks without rebuilding networks.",
                "Perf: negligible. Shape only.",
                "World: safe on an existing world, but takes effect only after the world is RELOADED (quit to title and reopen, or restart the server) -- and then only in newly generated chunks.")
            .defineInRange("depthFollowsTerrain", 0.5, 0.0, 1.0);
        BEND_ASYMMETRY = BUILDER
            .comment("",
                "Bends run DEEP against their outer bank and SHALLOW across the inner one, with a coarse gravel/sand shelf on",
                "the inside of each turn -- the deepest water swings from side to side as the stream winds.",
                "  0 = off (symmetric channel).  1 = full effect.",
                "Default 0.5. Carve-only: applies to new chunks without rebuilding networks.",
                "Perf: negligible. Shape only.",
                "World: safe on an existing world, but takes effect only after the world is RELOADED (quit to title and reopen, or restart the server) -- and then only in newly generated chunks.")
            .defineInRange("bendAsymmetry", 0.5, 0.0, 1.0);
        CHANNEL_BARS = BUILDER
            .comment("",
                "Flat, long-settled reaches with loose sandy or gravelly banks run SHALLOW and BRAIDED: the bed wavers, so the",
                "water weaves between bars and small islands it builds itself -- more in dry or cold country (beach fans,",
                "gravel valleys). The GROUND ITSELF decides: any bed and banks a shovel digs -- sand, gravel, dirt, mud --",
                "can braid, the quicker-dug the looser, whatever the biome is called; stone and other pick-mined ground",
                "never does. Never on steep reaches, and the water",
                "always keeps open lanes through.",
                "  0 = off.  1 = strongest.",
                "Default 0.5. Carve-only: applies to new chunks without rebuilding networks.",
                "Perf: negligible. Shape only.",
                "World: safe on an existing world, but takes effect only after the world is RELOADED (quit to title and reopen, or restart the server) -- and then only in newly generated chunks.")
            .defineInRange("channelBars", 0.5, 0.0, 1.0);
        DELTA_MOUTHS = BUILDER
            .comment("",
                "Flat, loose-banked streams FAN OUT as they reach the sea or a lake, broadening toward the mouth with bars",
                "inside the fan (a small delta).",
                "  0 = off.  1 = full effect.",
                "Default 0.5.",
                "Perf: negligible. Shape only.",
                "World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.")
            .defineInRange("deltaMouths", 0.5, 0.0, 1.0);
        // Range 0.0 to 3.0 blocks of jitter either way on the cut edge.
        BANK_NOISE = BUILDER
            .comment("", "How NOISY/ragged the bank edges are: max +/- blocks of random jitter on the cut edge.",
                     "  HIGHER = rougher, more broken-up banks.  0 = perfectly smooth, straight-edged cuts.", "Default 0.21. Carve-only: applies to new chunks without rebuilding networks.",
                     "World: safe on an existing world, but takes effect only after the world is RELOADED (quit to title and reopen, or restart the server) -- and then only in newly generated chunks.")
            .defineInRange("bankNoise", 0.21, 0.0, 3.0);
        CONTAINMENT_BERM = BUILDER
            .comment("", "Keep stream water contained where a stream crosses sloped ground, so it doesn't sheet down the",
                     "hillside.",
                     "  true = on (default).  false = off (streams may spill over steep side-slopes).", "Carve-only: shapes new chunks as they generate; toggling never regenerates terrain.",
                     "Perf: negligible.",
                     "World: safe on an existing world, but takes effect only after the world is RELOADED (quit to title and reopen, or restart the server) -- and then only in newly generated chunks.")
            .define("containmentBerm", true);

        // Near-water flora dials: none change the stream network, so all apply to new chunks without a reload.
        VEGETATION = BUILDER
            .comment("",
                     "Extra plant life near water (decoration only -- never changes terrain or the network).",
                     "  0 = none.",
                     "  1 = simple: extra grass, tall grass, ferns and a few flowers near the water, thinning out.",
                     "  2 = biome-boost: as 1, plus the BIOME'S OWN plants and rocks (whatever it normally places --",
                     "      flowers, cacti, dead bushes, boulders, etc.) at higher density near the water, so banks",
                     "      match their biome and any terrain mod. (Trees are never re-placed.)",
                     " -1 = auto: simple on every accuracy level except the lowest, which places none.",
                     "      Biome-boost is never automatic -- set 2 here to turn it on.",
                     "Applies to NEW chunks only.",
                     "Perf: light at generation.",
                     "World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.")
            .defineInRange("vegetation", -1, -1, 2);
        ALL_WATER_FLORA = BUILDER
            .comment("",
                     "Extra flora around ALL water sources -- vanilla rivers, lakes and oceans -- not just this mod's",
                     "streams. Costs a little extra world-gen scanning in every water-adjacent chunk.",
                     "  0 = off (only this mod's streams get flora, at the 'vegetation' level above).",
                     "  1 = extra grass/ferns/flowers around all water.",
                     "  2 = biome-boost (also re-runs the biome's own plants/rocks) + extra grass around all water.",
                     " -1 = auto: off on the lowest accuracy level, level 1 above it. Biome-boost is never",
                     "      automatic -- set 2 here to turn it on.",
                     "Perf: light to moderate. Scans ALL water in a chunk, not just streams.",
                     "World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.")
            .defineInRange("allWaterFlora", -1, -1, 2);
        // allWaterBanks (bed/waterline/bank skinning): 0 = off (this mod's streams only); 1 = also VANILLA
        // rivers + lakes/ponds; 2 = oceans too. New chunks only.
        ALL_WATER_BANKS = BUILDER
            .comment("",
                     "Bank materials (bed/waterline/bank) on ALL water bodies -- vanilla rivers, lakes, oceans -- not",
                     "just this mod's streams/lakes, using the same per-biome bank styles. Requires customBanks = true.",
                     "  0 = off (only this mod's generated streams/lakes get banks).",
                     "  1 = also skin vanilla rivers + lakes/ponds (oceans excluded).",
                     "  2 = also skin oceans (the shipped styles touch only the shallow shoreline; deep floor stays raw).",
                     " -1 = auto (follow preset: level 1 on every preset).",
                     "Perf: light to moderate. Scans ALL water in a chunk, not just streams.",
                     "World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.")
            .defineInRange("allWaterBanks", -1, -1, 2);
        // bankFeatures: the scope of the datapack's bank features.
        BANK_FEATURES = BUILDER
            .comment("",
                     "Where this mod's bank features (the pieces in config/pritavan/bank_features/) may appear:",
                     "  0 = nowhere.  1 = this mod's streams.  2 = streams and their lakes.",
                     "  3 = every water edge -- streams, lakes, rivers and oceans (default).",
                     "Along rivers and oceans the pieces keep the same spacing per stretch of shore as on a stream,",
                     "and pieces that stand in the water keep to real stream channels.",
                     "Perf: light. World: safe on an existing world; applies to newly generated chunks.")
            .defineInRange("bankFeatures", 3, 0, 3);
        // custom_banks: the bed/waterline/bank styling pass -- config/pritavan/bank_styles is the authoring source.
        CUSTOM_BANKS = BUILDER
            .comment("",
                     "Skin the carved stream channel with the bank styles in config/pritavan/bank_styles/",
                     "(bed / waterline / bank blocks per biome) instead of leaving whatever the cut exposed.",
                     "  true = on (default).  false = off (raw cut banks).",
                     "Carve-only: applies to new chunks.",
                     "Perf: light at generation (per-column surface skinning).",
                     "World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.")
            .define("customBanks", true);
        // Range 1 to 16, so the planted band is never narrower than one block. Both
        // bankGrassPercent and biomeBoostPercent fade to 0 at this radius.
        FLORA_RADIUS = BUILDER
            .comment("",
                     "How far (blocks) from the water's edge the extra flora reaches; density fades out to this edge.",
                     "  HIGHER = a wider planted band.  LOWER = hugs the shoreline.",
                     "Default 5.",
                     "Perf: light. A larger radius scans more columns per chunk.",
                     "World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.")
            .defineInRange("floraRadius", 5, 1, 16);
        // Only used where vegetation or allWaterFlora resolves to 2. The percent is the chance at
        // the water's edge and falls off toward floraRadius.
        BIOME_BOOST_PERCENT = BUILDER
            .comment("",
                     "Biome-boost density (PERCENT): at the water's edge, the chance a near-water column also re-runs",
                     "one of the BIOME'S OWN plant/rock features (only when vegetation/allWaterFlora = 2). Fades to 0",
                     "at floraRadius. Runs BEFORE the simple grass, so grass never blocks a biome feature's spot.",
                     "  HIGHER = denser biome plants/rocks by the water.  0 = simple grass only.",
                     "Default 4.",
                     "Perf: negligible.",
                     "World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.")
            .defineInRange("biomeBoostPercent", 4, 0, 100);
        // The empty default means no exclusions from the config; the datapack tag still applies.
        BIOME_BOOST_BLACKLIST = BUILDER
            .comment("",
                     "Biome-boost blacklist: comma-separated placed-feature ids the near-water biome-boost must NOT",
                     "re-run -- e.g. \"terralith:cave_pumpkin_patch, minecraft:trees_birch\". A whole MOD can be",
                     "excluded with \"modid:*\" (or just \"modid\") -- e.g. \"waypoints:*\" keeps a waypoint mod's",
                     "structures from scattering along every bank. (You can also add ids to the datapack tag",
                     "#pritavan:biome_boost_excluded; both are honoured.) Default empty.",
                     "Perf: none.",
                     "World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.")
            .define("biomeBoostBlacklist", "");
        // STREAM_BIOME_BLACKLIST: the default carries biomes whose dry, broken or sculpted ground running
        // water would spoil.
        STREAM_BIOME_BLACKLIST = BUILDER
            .comment("",
                     "Stream biome blacklist: biomes where streams and lakes are NOT carved at all. Comma-separated",
                     "biome ids (\"minecraft:mushroom_fields\"), biome tags (\"#c:is_dead\"), and whole-mod wildcards",
                     "(\"somemod:*\" or just \"somemod\"). (You can also add biomes to the datapack tag",
                     "#pritavan:no_streams; both are honoured.) Carve-only: applies to NEW chunks; a stream",
                     "crossing a blacklisted biome simply is not carved inside it.",
                     "Ships with a short list of biomes whose whole point is dry, broken or sculpted ground",
                     "that running water would spoil. Clear it to carve everywhere.",
                     "Perf: none (it only skips work).",
                     "World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.")
            .define("streamBiomeBlacklist", "terralith:yellowstone,terrestria:caldera,biomeswevegone:crag_gardens");
        // Comma-separated entity ids, pushed into MobFlowOverrides by refreshHotFlags().
        MOBS_HOLD_IN_CURRENT = BUILDER
            .comment("",
                     "Mobs that must HOLD position in a stream current, whatever the automatic rules decide: a",
                     "comma-separated list of entity ids (minecraft:cow, alexsmobs:crocodile). Use it for a modded",
                     "swimmer the game does not class as aquatic, or anything you would rather was not washed away.",
                     "Perf: none.",
                     "World: safe on an existing world -- applies the moment you save.")
            .define("mobsHoldInCurrent", "");
        // A mob named on both lists drifts, so this list wins over the hold list.
        MOBS_DRIFT_IN_CURRENT = BUILDER
            .comment("",
                     "Mobs that must DRIFT with a stream current, whatever the automatic rules decide -- same format.",
                     "Use it for anything exempted by default that you would rather the water carried. A mob named in",
                     "both lists drifts.",
                     "Perf: none.",
                     "World: safe on an existing world -- applies the moment you save.")
            .define("mobsDriftInCurrent", "");
        // 0 leaves banks to the biome-boost alone.
        BANK_GRASS_PERCENT = BUILDER
            .comment("",
                     "Bank-grass density (PERCENT): at the water's edge, the chance a near-water column gets a simple",
                     "grass / fern / flower; fades to 0 at floraRadius. (Independent of the biome-boost above.)",
                     "  HIGHER = lusher, grassier banks.  0 = bare banks (biome-boost only).",
                     "Default 20.",
                     "Perf: negligible.",
                     "World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.")
            .defineInRange("bankGrassPercent", 20, 0, 100);
        // Underwater flora: a scope dial parallel to vegetation/allWaterFlora/biomeBoostPercent above, but for
        // submerged plants (seagrass and kin) rather than dry-bank flora.
        UNDERWATER_FLORA = BUILDER
            .comment("",
                     "Underwater flora SCOPE -- entirely separate from vegetation/allWaterFlora/biomeBoostPercent",
                     "above: plants the vanilla RIVER biome's own underwater plants (seagrass and the like) onto",
                     "submerged floors, regardless of the water body's surrounding biome (a lake dug into a mountain",
                     "has no water plants of its own to copy). Only ever plants on a natural, water-plantable floor",
                     "(see the datapack tag #pritavan:underwater_vegetation_floor) -- never on stone/ore.",
                     "  0 = off.  1 = our LAKES only.  2 = lakes AND our stream channels.",
                     "  3 = ALL bodies of water -- vanilla rivers, lakes, ponds and oceans too, not just ours.",
                     " -1 = auto (follow preset: POTATO/LOW 2, MEDIUM/HIGH/EXTREME/MAX 3).",
                     "Default -1 (auto).",
                     "Perf: light at generation.",
                     "World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.")
            .defineInRange("underwaterFlora", -1, -1, 3);
        // 0 has the same effect as underwaterFlora = 0.
        UNDERWATER_FLORA_PERCENT = BUILDER
            .comment("",
                     "Underwater flora density (PERCENT): the chance a valid submerged floor column (within whatever",
                     "scope underwaterFlora selects) gets a plant.",
                     "  HIGHER = denser underwater growth.  0 = bare floors (same as underwaterFlora=0).",
                     "Default 15.",
                     "Perf: negligible.",
                     "World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.")
            .defineInRange("underwaterFloraPercent", 15, 0, 100);
        // The empty default adds nothing, but the shipped datapack tag still excludes its biomes.
        UNDERWATER_FLORA_BIOME_BLACKLIST = BUILDER
            .comment("",
                     "Underwater-flora biome blacklist: biomes where the underwaterFlora pass plants NO seagrass.",
                     "Comma-separated biome ids (\"minecraft:desert\"), biome tags (\"#c:is_snowy\"), and whole-mod",
                     "wildcards (\"somemod:*\" or just \"somemod\"). Merged with the datapack tag",
                     "#pritavan:no_underwater_flora, which SHIPS with snowy + desert biomes (both are honoured).",
                     "New chunks only. Default empty (the shipped tag still applies).",
                     "Perf: none.",
                     "World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.")
            .define("underwaterFloraBiomeBlacklist", "");
        // Closes "appearance"; "water" is pushed next.
        BUILDER.pop();

        // ---- water & boats (runtime gameplay) --------------------------
        BUILDER.comment("WATER & BOATS -- runtime behaviour of water itself. These affect ALL water in the world, not",
                "just this mod's streams, and apply LIVE (no regeneration needed).").push("water");
        // In "water". Most of these are snapshotted by refreshHotFlags(), so a change reaches the
        // getters only after a refresh.
        SPILL_OVER_WATER = BUILDER
            .comment("",
                     "Let water spread across SOURCE-water surfaces so streams flow continuously over their own pools",
                     "instead of stalling at them -- smoother, more natural flow.",
                     "  true = on (default).  false = fully vanilla water spreading.",
                     "Perf: light while playing. Affects how often water re-spreads.",
                     "World: safe on an existing world -- applies the moment you save, everywhere.")
            .define("spillOverWater", true);
        // Stored as "spillOnStreamsOnly". It is read live by spillOnStreamsOnly() rather than
        // snapshotted.
        SPILL_STREAMS_ONLY = BUILDER
            .comment("",
                     "Limit 'water spills over water' to water this mod gives a current to.",
                     "  true  = only this mod's streams spread across a pool surface; all other water keeps vanilla",
                     "          spreading exactly as it is (default).",
                     "  false = every water block in the world spills over water (the classic behaviour).",
                     "Leave this on if you want the stream look without changing how water behaves anywhere else.",
                     "Perf: negligible either way.",
                     "World: safe on an existing world -- applies the moment you save, everywhere.")
            .define("spillOnStreamsOnly", true);
        // Snapshotted; before load the fast path is on.
        FAST_CHUNK_LOADING = BUILDER
            .comment("",
                     "Load chunks faster on packs that generate chunks in parallel. Has no effect otherwise.",
                     "Turn this OFF if world generation crashes, or if chunks stop loading around you.",
                     "  true = faster loading where supported (default).  false = always use the safe path.",
                     "Perf: IMPROVES chunk loading. Leave on unless diagnosing a problem.",
                     "World: safe on an existing world -- applies the moment you save, everywhere.")
            .define("fastChunkLoading", true);
        // Boats: default on; applies live.
        BOATS_FLOAT_ON_FLOWING_WATER = BUILDER
            .comment("", "Let boats float on flowing stream water instead of sinking when spilled water tops them (the current",
                     "still carries you downstream; SOURCE water can still submerge a boat).",
                     "  true = on (default).  false = vanilla boat behaviour.",
                     "Perf: negligible.",
                     "World: safe on an existing world -- applies the moment you save, everywhere.")
            .define("boatsFloatOnFlowingWater", true);
        // Water-mobs ignore flow: default on; applies live.
        WATER_MOBS_IGNORE_FLOW = BUILDER
            .comment("", "Exempt water-dwelling mobs (fish, squid, dolphins, axolotls, glow squid, tadpoles, and",
                     "water-breathing mobs that spawn in water like drowned and guardians) from being pushed by stream",
                     "currents, so they hold their position in a stream instead of being swept downstream.",
                     "  true = water mobs ignore the current (default).  false = the current carries them like anything else.",
                     "Perf: negligible.",
                     "World: safe on an existing world -- applies the moment you save, everywhere.")
            .define("waterMobsIgnoreFlow", true);
        // Item drift speed: cap on the stream current pushing dropped items, in blocks/sec.
        ITEM_DRIFT_SPEED = BUILDER
            .comment("", "How fast the current may carry dropped items (blocks per second). Streams run deeper than a thin",
                     "vanilla spill, so without a cap items pick up much more speed; 3 matches the vanilla-spill pace.",
                     "Perf: negligible.",
                     "World: safe on an existing world -- applies the moment you save, everywhere.")
            .defineInRange("itemDriftSpeed", 1.5, 0.5, 40.0);
        // Give stream water a downstream current while keeping the block as minecraft:water.
        VANILLA_WATER_FLOW = BUILDER
            .comment("",
                     "Give streams (and, with flowVanillaRivers, vanilla rivers) a downstream current while keeping the",
                     "water as plain minecraft:water. Because the block stays real water, shaders, particle mods",
                     "(splashes/ripples/wakes), texture packs, water sounds, and gameplay mods (seasons/temperature",
                     "freezing, Create wheels, faucets) all just work.",
                     "  true = flowing streams (default).  false = streams stay still water.",
                     "Perf: light. Builds a small current grid per chunk in the background.",
                     "World: safe on an existing world -- applies the moment you save, everywhere.")
            .define("vanillaWaterFlow", true);
        // Needs vanillaWaterFlow on. Rivers with no ocean within range stay still.
        FLOW_VANILLA_RIVERS = BUILDER
            .comment("",
                     "Give flat vanilla / terrain-mod rivers a single coherent downstream current toward the sea (a whole",
                     "river flows one way, not a patchwork of conflicting currents). Needs vanillaWaterFlow on.",
                     "Rivers not connected to an ocean within range are left still. New chunks only.",
                     "  true = flow vanilla rivers (default).  false = leave them still.",
                     "Perf: moderate background work when new areas load; nothing once built.",
                     "World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.")
            .define("flowVanillaRivers", true);
        // With this on, a long river's direction can depend on which area was worked out first.
        // Once an area is done, its currents do not change.
        RIVER_SEAM_AGREEMENT = BUILDER
            .comment("",
                     "Keep a river flowing ONE way where it crosses between two areas of the map. Each area works",
                     "out its currents on its own, and a long river can be judged differently at each end, which",
                     "shows up as the current meeting itself head-on somewhere along it. With this on, an area",
                     "being worked out takes the direction from any neighbouring area already done.",
                     "  true = rivers agree across the join (default).  false = each area decides alone.",
                     "Note: with this on, a river's direction can depend on which part of the map you explored",
                     "first, so the same seed may give a long river the opposite current on a fresh playthrough.",
                     "Only the current is affected -- the land, the rivers and everything in the world are identical",
                     "either way, and once an area has been worked out its currents never change again.",
                     "Perf: none. Reads what is already there.",
                     "World: safe on an existing world -- applies to areas worked out from now on.")
            .define("riverSeamAgreement", true);
        // Has no effect unless the other terrain mod is installed.
        RETERRAFORGED_COMPAT = BUILDER
            .comment("",
                     "Deep ReTerraForged integration, only when that mod is installed: streams follow its terrain and",
                     "connect into its rivers at any elevation, and its rivers gain a flowing current plus spill-over.",
                     "  true = integrate with ReTerraForged (default).  false = treat it like any other terrain mod.",
                     "Perf: faster stream generation on ReTerraForged worlds. No effect at all without ReTerraForged.",
                     "World: safe on an existing world; turning it off fully applies after leaving and re-entering.")
            .define("reterraforgedCompat", true);
        // This key is also read as raw text by serverStreamParticlesFromFile(). Renaming it here
        // without changing that lookup makes the file read always give true.
        SERVER_STREAM_PARTICLES = BUILDER
            .comment("",
                     "STREAM SPRAY ON A SERVER -- whether the splash, spray and foam around this server's streams",
                     "reach the players on it. Only applies to a dedicated server; singleplayer always shows them.",
                     "  true  = players see stream spray (default). Players who do NOT have this mod installed are",
                     "          turned away when they try to join.",
                     "  false = nobody sees stream spray, and players without this mod can join freely.",
                     "Perf: none.",
                     "World: safe on an existing world -- takes effect the next time the server starts.")
            .define("serverStreamParticles", true);
        // The stream-mouth rule: the biomes a stream is allowed to open its mouth into.
        OUTLET_BIOMES = BUILDER
            .comment("",
                     "Which biomes a stream is allowed to open its mouth into: a comma-separated list of biome TAGS (written",
                     "with a leading #) and plain biome ids. A stream's mouth must END in a listed biome, standing in real",
                     "water at least a block below sea level: from where its route reaches sea-level ground it keeps walking,",
                     "over ground no higher than the sea, until it does -- then a little further into deeper water so it does",
                     "not stop in the shallows. Leave it EMPTY to accept any body of water at all.",
                     "This mod's own lakes are never subject to it and end a stream whatever the list says.",
                     "A stream that cannot reach water it may join is not generated, so a shorter list means fewer streams.",
                     "Perf: none directly; a shorter list means fewer streams to build.",
                     "World: RESHAPES THE STREAM NETWORK -- new land will not line up with land already generated.")
            .define("outletBiomes", "#minecraft:is_river,#minecraft:is_ocean,#c:is_swamp,#c:is_wet");
        // Rendering only -- no worldgen effect.
        PHYSICS_MOD_WATER = BUILDER
            .comment("",
                     "The Physics Mod draws its own effect over water that is flowing, so on a stream it lays a second,",
                     "shimmering animation over this mod's current.",
                     "  0 = leave it alone, and see both.",
                     "  1 = switch the Physics Mod's water effect off, leaving only the stream current (default). Its ocean",
                     "      waves are untouched.",
                     "This mod's own animation is never the one turned off: suppressing it would leave the water still, since",
                     "a stream is source water with no current of its own to fall back to.",
                     "Perf: none.",
                     "World: safe on an existing world -- applies the moment you save.")
            .defineInRange("physicsModWater", 1, 0, 1);
        // Stored as "bakedFluidWhenFlowingFluids". bakedStreamFluid() consults it only when
        // forceBakedFluid is off and the mod id flowing_fluids is loaded.
        BAKED_FLUID_WITH_FLOWING_FLUIDS = BUILDER
            .comment("",
                     "When the Flowing Fluids mod is installed, fill stream channels with our own dedicated stream",
                     "fluid instead of plain water. Flowing Fluids makes vanilla water finite and lets it drain away,",
                     "which empties water-based streams; our stream fluid stays put and keeps its downstream current.",
                     "Has no effect unless Flowing Fluids is present. New chunks only.",
                     "  true = use the stream fluid under Flowing Fluids (default).  false = always plain water.",
                     "Perf: negligible.",
                     "World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.")
            .define("bakedFluidWhenFlowingFluids", true);
        // When true it overrides the option above, whichever mods are present.
        FORCE_BAKED_FLUID = BUILDER
            .comment("",
                     "ALWAYS fill stream channels with the mod's own dedicated stream water instead of plain water,",
                     "whatever other mods are present. For setups where something interferes with plain-water",
                     "streams -- water physics or finite-water mods draining them, or structures whose own water",
                     "spills into a channel: the stream fluid stays put, keeps its downstream current, and cannot",
                     "be displaced. While this is on, the 'water spills over water' behaviour applies ONLY to the",
                     "stream fluid: plain vanilla water everywhere keeps untouched vanilla spreading.",
                     "New chunks only. Players joining a server with this on need the mod installed.",
                     "  false = automatic (default): plain water; the stream fluid only under Flowing Fluids.",
                     "Perf: negligible.",
                     "World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.")
            .define("forceBakedFluid", false);
        // Client-only dials live in the separate client spec.
        WATER_AMBIENCE = CLIENT_BUILDER
            .comment("",
                     "How loud running water sounds. Streams murmur when you are beside them, and waterfalls carry --",
                     "a big fall can be heard from a long way off, growing into its full sound as you approach.",
                     "Rides the Ambient volume slider in your sound settings.",
                     "  0 = silent.  1 = normal (default).  Above 1 is louder.",
                     "Perf: client, light.",
                     "World: safe on an existing world -- applies the moment you save, everywhere.")
            .defineInRange("waterAmbience", 1.0, 0.0, 2.0);
        // Client option: stored at the top level of the client file. 0 turns stream particles off
        // entirely.
        STREAM_BUBBLES = CLIENT_BUILDER
            .comment("",
                     "Ambient particles on the directional stream fluid: clumps of bubbles riding the current, plus",
                     "splashes where water spills/cascades. Purely visual and CLIENT-side; particles cost some",
                     "performance, and higher modes cost more.",
                     "  0 = off (no stream particles at all).",
                     "  1 = static: bubbles appear on the surface and fade in place -- cheapest; they don't drift, so",
                     "      they never strand in mid-air over a drop.",
                     "  2 = pathed: bubbles flow downstream AND follow the water down drops/waterfalls (default). Most",
                     "      realistic but the priciest -- it samples the world each tick. Turn down to 1 or 0 if big",
                     "      rivers hitch.",
                     "Perf: CLIENT FPS. Turn down first if streams cost you frames.",
                     "World: safe on an existing world -- applies the moment you save, everywhere.")
            .defineInRange("streamBubbles", 2, 0, 2);
        // Stored as "maxStreamParticlesPerTick". Once the cap is reached, further stream blocks
        // skip their particles until the next tick.
        MAX_STREAM_PARTICLES = CLIENT_BUILDER
            .comment("",
                     "Hard cap on how many stream particles (bubbles + whitewater foam/spray) may spawn PER TICK,",
                     "across all stream water near you -- a safety valve so heavy rivers and big waterfalls can't",
                     "spin up an unbounded number of particles on lower-end machines. Once the cap is hit, further",
                     "stream blocks skip their particles until the next tick. The default is high enough that normal",
                     "play never reaches it; lower it if you're chasing frames.",
                     "  LOWER = stricter cap (fewer particles, smoother).  HIGHER = effectively no limit.",
                     "Perf: CLIENT FPS -- the main particle cost dial. Lower = cheaper.",
                     "World: safe on an existing world -- applies the moment you save, everywhere.")
            .defineInRange("maxStreamParticlesPerTick", 1000, 0, 100000);
        // 0 leaves only the near vanilla range spraying. Particle size grows and count falls in
        // distance octaves up to 512.
        STREAM_PARTICLE_SCAN_RADIUS = CLIENT_BUILDER
            .comment("",
                     "How far out (in blocks) a CLIENT-side scanner hunts for waterfalls to spray, BEYOND vanilla's",
                     "~16-block ambient-particle range. Vanilla only animates blocks right next to you, so distant",
                     "waterfalls are silent/dry; this scanner finds their feet and throws whitewater there too.",
                     "It uses distance LOD to stay cheap: the further a waterfall, the FEWER but LARGER particles it",
                     "fires (particle area scales with distance, count scales inversely). Particles grow and thin in",
                     "octaves: ~16-64 base, 64-128, 128-256, 256-512.",
                     "  0 = off (only vanilla's near range sprays).  Higher = waterfalls spray from further (pricier).",
                     "Perf: CLIENT FPS. A larger radius searches more blocks every tick.",
                     "World: safe on an existing world -- applies the moment you save, everywhere.")
            .defineInRange("streamParticleScanRadius", 256, 0, 512);
        PARTICLES_ON_VANILLA_WATER = CLIENT_BUILDER
            .comment("",
                     "Apply the mod's waterfall whitewater (the distant LOD scanner's spray + foam) to VANILLA water",
                     "as well -- rivers, lakes, vanilla waterfalls -- not just this mod's own streams. Purely visual",
                     "and client-side.",
                     "  true = on (default).  false = only this mod's streams get the whitewater.",
                     "Perf: CLIENT FPS. Extends particle work to all water, not just streams.",
                     "World: safe on an existing world -- applies the moment you save, everywhere.")
            .define("particlesOnVanillaWater", true);
        STREAM_DEBRIS = CLIENT_BUILDER
            .comment("",
                     "Floating debris on the stream surface: sticks and (on 1.21.4+) leaves drifting downstream with",
                     "the current. Purely visual and client-side.",
                     "  true = on (default).  false = no sticks or leaves (bubbles and whitewater are unaffected).",
                     "Perf: client, light.",
                     "World: safe on an existing world -- applies the moment you save, everywhere.")
            .define("streamDebris", true);
        // Inverse square: size 2.0 throws a quarter as many droplets and 0.5 four times as many,
        // keeping the total spray constant.
        PARTICLE_SIZE = CLIENT_BUILDER
            .comment("",
                "PARTICLE SIZE -- how big each droplet of spray is, as a multiplier.",
                "  1.0 = normal. 2.0 = twice the size. 0.5 = fine mist.",
                "Spray DENSITY follows size automatically, in inverse square: bigger droplets means proportionally",
                "fewer of them, so a waterfall throws the same total amount of spray whatever you set here -- the",
                "same rule the distance detail already uses, so far falls keep matching near ones.",
                "Perf: CLIENT FPS, but only mildly -- bigger particles are also rarer, so the count stays about the same.",
                "World: safe on an existing world -- applies the moment you save, everywhere.")
            .defineInRange("particleSize", 1.0, 0.05, 8.0);
        // Field PARTICLE_RATE, key "particleDensity". Unlike particleSize, this one changes the
        // total amount of spray.
        PARTICLE_RATE = CLIENT_BUILDER
            .comment("",
                "PARTICLE DENSITY -- how much spray is thrown, as a multiplier.",
                "  1.0 = normal. 2.0 = twice as much water in the air. 0.0 = none.",
                "This is the dial to turn DOWN for frames, and it is independent of size: the size setting keeps the",
                "total amount of spray constant, this setting is what changes it.",
                "Perf: CLIENT FPS -- the most direct particle cost dial there is.",
                "World: safe on an existing world -- applies the moment you save, everywhere.")
            .defineInRange("particleDensity", 1.0, 0.0, 8.0);

        // ---- rarely changed --------------------------------------------
        LOADING_NOTICE = CLIENT_BUILDER
            .comment("",
                     "Show the Streams Reflowing progress line on the world-loading screen while your waterways are",
                     "prepared during world creation. Purely visual and client-side.",
                     "  true = show (default).  false = hide it.",
                     "Perf: none.",
                     "World: safe on an existing world -- applies the moment you save, everywhere.")
            .define("loadingNotice", true);
        // Pops BUILDER's "water" section, even though the defines just above went to
        // CLIENT_BUILDER. The two builders keep separate section stacks, so the client defines
        // never affect this one.
        BUILDER.pop();

        // ---- experimental ----------------------------------------------
        BUILDER.comment("EXPERIMENTAL -- off by default, rough edges, niche. Most change the network (NEW chunks only).").push("experimental");

        // Inside "experimental". Turning it on also makes a region build its neighbours, per its
        // text.
        CONNECT_NEARBY_WATER = BUILDER
            .comment("",
                     "Join a stream that peters out near ANOTHER stream (even one in a neighbouring region) into it, so",
                     "cross-region streams that just miss each other link up. Only ever routes downhill and forward.",
                     "  MODERATE COST: a region must also build its neighbours to see across the border. Streams reaching",
                     "  the sea or a lake already connect without this, so leave it off unless you want stream-to-stream joins.",
                     "  true = on.  false = off (default).",
                     "Perf: light at generation.",
                     "World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.")
            .define("connectNearbyWater", false);
        // Range -1 to 96, but connectRadius() treats anything below 8 as auto and uses 24.
        CONNECT_RADIUS = BUILDER
            .comment("",
                     "How far (blocks) a dead-end looks for another stream to join, when connectNearbyWater is on.",
                     "  HIGHER = bridges bigger gaps (less natural).  LOWER = only near-touching streams.",
                     "-1 = auto (24).",
                     "Perf: light at generation. Larger radius searches further for water.",
                     "World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.")
            .defineInRange("connectRadius", -1, -1, 96);
        // Closes "experimental", the last section on BUILDER.
        BUILDER.pop();

        // Must come after the last define on BUILDER. Anything defined on it after this call is
        // not part of SPEC. The section stack must be empty here: every push above has its pop.
        SPEC = BUILDER.build();
        // CLIENT_BUILDER never pushes a section, so every client key sits at the top level of the
        // client file.
        CLIENT_SPEC = CLIENT_BUILDER.build();
    }
}

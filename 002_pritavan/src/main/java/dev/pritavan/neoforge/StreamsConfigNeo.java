/*
 * Declares the mod's settings as two NeoForge ModConfigSpec trees. The common spec is grown on
 * BUILDER and split into a root plus performance, appearance, water and experimental sections; the
 * flat client spec is grown on CLIENT_BUILDER; both are built in the last static block. Field
 * initializers and static blocks run top to bottom, so each setting lands in the section pushed
 * above it. Static getters read values with hard-coded fallbacks while a spec is unloaded, some
 * resolving -1 or MEDIUM through QualityPreset, and refreshHotFlags copies hot flags into volatile
 * fields. The remaining methods back a config screen through the TOML files and reflection.
 */
package dev.pritavan.neoforge;

import dev.pritavan.Constants;
import dev.pritavan.compat.PhysicsModCompat;
import dev.pritavan.core.config.QualityPreset;
import dev.pritavan.flow.MobFlowOverrides;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

/** NeoForge config bridge (TOML) wrapping the shared {@link QualityPreset} model. */
public final class StreamsConfigNeo {

    /**
     * Builder for the common spec; the code below reads its values back from pritavan-common.toml.
     * Every setting defined on it before SPEC is built becomes part of SPEC. Its push and pop
     * calls are spread across the static blocks, so a field's position in the source decides which
     * TOML section it is written under. Moving a field past a static block moves it to another
     * section and changes its path.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    /**
     * Builder for the client spec. Nothing is ever pushed on it, so its nine settings sit at the
     * root of the client file. Their getters all check CLIENT_SPEC rather than SPEC.
     */
    private static final ModConfigSpec.Builder CLIENT_BUILDER = new ModConfigSpec.Builder();

    /**
     * Defined before any push, so this and the next four settings sit at the root of the common
     * file rather than in a section. In this class it is read only by refreshHotFlags, which
     * copies it into cGenerateStreams. generateStreams() returns that copy, so an edit reaches
     * callers only after the next refresh.
     */
    public static final ModConfigSpec.BooleanValue GENERATE_STREAMS = BUILDER
            .comment("GENERATE STREAMS -- carve this mod's streams and rivers into newly generated land.",
                    "  true  = streams are carved (the normal mod).",
                    "  false = no streams anywhere; lakes below can still form on their own.",
                    "With BOTH this and generateLakes off, the mod does no terrain work at all -- no height sampling, no",
                    "watershed building -- and world generation costs exactly what it would without the mod installed.",
                    "Perf: THE BIGGEST DIAL, together with generateLakes.",
                    "World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.")
            .define("generateStreams", true);

    /**
     * Paired with GENERATE_STREAMS in generateRivers(), which is false only when both are off. It
     * is cached in cGenerateLakes by refreshHotFlags and is never read from the spec by the getter
     * itself.
     */
    public static final ModConfigSpec.BooleanValue GENERATE_LAKES = BUILDER
            .comment("",
                    "GENERATE LAKES -- fill the basins this mod finds with lakes, in newly generated land.",
                    "  true  = lakes form (the normal mod).",
                    "  false = no lakes; streams above route to the sea and to rivers instead.",
                    "With BOTH this and generateStreams off, the mod does no terrain work at all.",
                    "Perf: THE BIGGEST DIAL, together with generateStreams.",
                    "World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.")
            .define("generateLakes", true);

    /**
     * An integer mode whose declared range is 0 to 2. rebiomeStreams() returns the stored value
     * unchanged, or 1 while the common spec is not loaded. That fallback matches the defined
     * default.
     */
    public static final ModConfigSpec.IntValue REBIOME_STREAMS = BUILDER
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

    /**
     * Independent of REBIOME_STREAMS and stored under its own key. It is read through
     * rebiomeLakes() with the same fallback of 1.
     */
    public static final ModConfigSpec.IntValue REBIOME_LAKES = BUILDER
            .comment("",
                    "The same for the LAKES this mod fills, and independent of the stream setting -- either can run on its own.",
                    "  0 = off: lakes keep the biome they sit in.",
                    "  1 = rebiome as river (default): the best matching river biome for your world.",
                    "  2 = chameleon river: this mod's own river biome, tinted from the land around it.",
                    "Perf: light. One extra pass over each new chunk at generation.",
                    "World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.")
            .defineInRange("rebiomeLakes", 1, 0, 2);

    /**
     * Read through welcomeMessage(), which answers true while the spec is not loaded, the same as
     * the defined default.
     */
    public static final ModConfigSpec.BooleanValue WELCOME_MESSAGE = BUILDER
            .comment("",
                    "Show the one-time Streams Reflowing notice in chat the first time this world is opened.",
                    "  true = show it once per world (default).  false = never show it.",
                    "Perf: none.",
                    "World: safe on an existing world -- applies the moment you save, everywhere.")
            .define("welcomeMessage", true);

    static {
        // Pushes the "performance" section. Every common setting initialized between here and the
        // pop in the next static block is written under [performance]. The text given to comment()
        // just before push() becomes the section's own comment, not a setting's.
        BUILDER.comment("PERFORMANCE -- how FAST vs. how GOOD generation is. Costs CPU at world-gen time only; each",
                "region builds once and is saved to disk forever, so the cost is one-time per area. If live",
                "hitches bother you, pre-generate ahead with a mod like Chunky.").push("performance");
    }

    /**
     * Stored under the key terrainAccuracyLevel, not under the field's name. In this class it is
     * read only by preset(), which may substitute the legacy value defined next.
     */
    public static final ModConfigSpec.EnumValue<QualityPreset> QUALITY_PRESET = BUILDER
            .comment("The one performance dial. Higher = finer, more accurate rivers but a longer one-time build per",
                    "region; lower = coarser rivers, near-instant. Choose by CPU strength and whether you pre-generate.",
                    "", "  POTATO   ~3s/region   smoothest while flying; coarse rivers",
                    "  LOW      ~4s          smooth while flying",
                    "  MEDIUM   ~8s          default; brief hitch into never-seen land",
                    "  HIGH     ~30s         pre-gen (Chunky) suggested",
                    "  EXTREME  ~2min        pre-gen suggested", "  MAX      ~45min       pre-gen mandatory; finest",
                    "(Rough, one-time per region, on heavy Tectonic terrain; vanilla is far cheaper.)",
                    "Allowed: POTATO, LOW, MEDIUM, HIGH, EXTREME, MAX.",
                    "Perf: THE MAIN SPEED DIAL (see the per-level timings above). One-time per region.",
                    "World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.")
            .defineEnum("terrainAccuracyLevel", QualityPreset.MEDIUM);

    /**
     * Kept at its own key, qualityPreset, so an older file still loads a value. preset() consults
     * it only while terrainAccuracyLevel reads MEDIUM, so it has no effect once the new key holds
     * any other level.
     */
    public static final ModConfigSpec.EnumValue<QualityPreset> LEGACY_QUALITY_PRESET = BUILDER
            .comment("",
                    "(Legacy) The former name of the setting above. Kept only so an existing config is not",
                    "silently reset when the option was renamed: if this is set to anything other than MEDIUM",
                    "while terrainAccuracyLevel is still at its default, this value is used. Set",
                    "terrainAccuracyLevel instead -- this one will be removed in a later version.")
            .defineEnum("qualityPreset", QualityPreset.MEDIUM);

    /** Smallest explicit watershed size, in blocks. */
    static final int PLATE_SIZE_MIN = 256;

    /**
     * The range runs from -1 to 8192. Values 0 to 255 therefore pass the spec, but plateScale()
     * raises them to PLATE_SIZE_MIN. The value -1 defers to the preset's own plateScale.
     */
    public static final ModConfigSpec.IntValue PLATE_SIZE = BUILDER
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

    static {
        // Closes "performance" before "appearance" is pushed. Without this pop, every appearance
        // setting would nest inside the performance section and its path in the file would change.
        BUILDER.pop();

        // Every common setting from here up to the pop at the start of the third static block is
        // written under [appearance].
        BUILDER.comment("APPEARANCE -- how streams look. These shape the network and channels and do NOT meaningfully",
                "affect speed. Anything that changes the network (most of these) applies to NEW chunks only.").push("appearance");
    }

    /**
     * Read through wetnessMultiplier() on every call rather than from a cache. Its fallback of 1.0
     * while the spec is unloaded equals the defined default.
     */
    public static final ModConfigSpec.DoubleValue WETNESS_MULTIPLIER = BUILDER
            .comment("",
                    "WETNESS -- how much water flows through the land overall, like turning up the rainfall.",
                    "It does two things at once, the way real rainfall does:",
                    "  HIGHER = more streams AND wider, deeper rivers everywhere.  LOWER = a drier, sparser, thinner land.",
                    "This is the master 'how wet is the continent' dial. For branch FINENESS (more tributaries at the",
                    "same water) use growDensity; for width alone use widthScale. Default 1.0.",
                    "Perf: moderate at generation. More water = more channels to route and carve.",
                    "World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.")
            .defineInRange("wetnessMultiplier", 1.0, 0.05, 20.0);

    /**
     * A share from 0.0 to 1.0. wetnessDryFloor() falls back to 0.02, the same as the defined
     * default.
     */
    public static final ModConfigSpec.DoubleValue WETNESS_DRY_FLOOR = BUILDER
            .comment("",
                    "DRY-BIOME STREAM FLOOR -- the minimum share of streams (and humidity-scaled lake fill) that still",
                    "form in the very driest biomes (deserts, badlands, etc.). 0.0 = fully-dry biomes get NO streams at",
                    "all; 0.02 keeps ~2%, so a desert still has the occasional wash or oasis pond. Default 0.02.",
                    "Perf: negligible.",
                    "World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.")
            .defineInRange("wetnessDryFloor", 0.02, 0.0, 1.0);

    /**
     * The range is 0.1 to 2.0. growDensity() falls back to 0.75, the same as the defined default.
     */
    public static final ModConfigSpec.DoubleValue GROW_DENSITY = BUILDER
            .comment("",
                    "How finely streams BRANCH -- how much upstream drainage a cell needs before it becomes a stream.",
                    "  LOWER = more, finer tributaries (denser, more fractal branching).",
                    "  ABOVE 1.0 = sparser than the classic network: only the better-fed channels form,",
                    "  so valleys carry a single stream instead of a branching set. 2.0 is the sparsest.",
                    "Default 0.75.",
                    "Perf: moderate at generation. Lower values mean many more channels to carve.",
                    "World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.")
            .defineInRange("growDensity", 0.75, 0.1, 2.0);

    /**
     * A length in blocks from 0 to 2000, where 0 keeps every stream. It is read through
     * minStreamLength(), whose fallback of 50 applies only while this field is null.
     */
    public static final ModConfigSpec.IntValue MIN_STREAM_LENGTH = BUILDER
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

    /**
     * The range 1 to 3 covers exactly the three scopes listed. It is read through
     * minLengthScope(), with a fallback of 2 while the field is null.
     */
    public static final ModConfigSpec.IntValue MIN_LENGTH_SCOPE = BUILDER
            .comment("",
                    "WHICH WATER the shortest-stream rule guards. The setting above clears short stubs; this says",
                    "which shorelines it clears them from.",
                    "  1 = the ocean only.  2 = the ocean and rivers (default).  3 = those and lakes too.",
                    "Streams that join another stream are never affected, and dry biomes stay exempt, whatever this says.",
                    "Perf: negligible. World: CHANGES THE STREAM NETWORK -- takes effect after a reload, in new chunks only.")
            .defineInRange("minLengthScope", 2, 1, 3);

    /**
     * The defined default is 1. riverDrainageSize() also returns 1 while this field is null.
     */
    public static final ModConfigSpec.IntValue RIVER_DRAINAGE_SIZE = BUILDER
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

    /**
     * A surface area from 64 to 1,000,000 blocks. lakeMinArea() falls back to 1024.0, the defined
     * default.
     */
    public static final ModConfigSpec.DoubleValue LAKE_MIN_AREA = BUILDER
            .comment("",
                    "SMALLEST LAKE -- the smallest basin (in blocks of water surface area) that fills as a lake.",
                    "  1024 is roughly a 32x32 pond. Lower = more small ponds; higher = only sizable lakes.",
                    "Default 1024. New chunks only.",
                    "Perf: light. Lower values leave many more small basins to evaluate.",
                    "World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.")
            .defineInRange("lakeMinArea", 1024.0, 64.0, 1000000.0);

    /**
     * 0.0 is both the defined default and the fallback in lakeMaxArea(). This class passes 0
     * through unchanged rather than turning it into an area.
     */
    public static final ModConfigSpec.DoubleValue LAKE_MAX_AREA = BUILDER
            .comment("",
                    "LARGEST LAKE -- the largest lake (in blocks of water surface area) allowed to form.",
                    "  0 = automatic. New chunks only.",
                    "Perf: negligible.",
                    "World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.")
            .defineInRange("lakeMaxArea", 0.0, 0.0, 100000000.0);

    /**
     * The range allows 0.0. widthScale() falls back to 1.0 while the spec is unloaded.
     */
    public static final ModConfigSpec.DoubleValue WIDTH_SCALE = BUILDER
            .comment("",
                    "How WIDE rivers get for a given drainage area.",
                    "  HIGHER = broader rivers.  LOWER = narrow, creek-like channels.",
                    "Grid-independent; maxWidth still caps the main stem. Default 1.0.",
                    "Perf: negligible. Shape only.",
                    "World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.")
            .defineInRange("widthScale", 1.0, 0.0, 50.0);

    /**
     * A half-width from 0.1 to 4.0. baseWidth() falls back to 0.4.
     */
    public static final ModConfigSpec.DoubleValue BASE_WIDTH = BUILDER
            .comment("",
                    "Headwater thinness -- the minimum half-width a stream starts at (it tapers to a point above this).",
                    "  HIGHER = chunkier sources.  LOWER = finer, threadier headwaters.",
                    "Default 0.4.",
                    "Perf: negligible. Shape only.",
                    "World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.")
            .defineInRange("baseWidth", 0.4, 0.1, 4.0);

    /**
     * A half-width cap from 1.0 to 32.0. maxWidth() falls back to 16.0.
     */
    public static final ModConfigSpec.DoubleValue MAX_WIDTH = BUILDER
            .comment("",
                    "The widest a river can reach -- the half-width cap on the biggest main stem (near the ocean).",
                    "  HIGHER = broad rivers.  LOWER = everything stays creek-sized.",
                    "Default 16.0.",
                    "Perf: negligible. Shape only.",
                    "World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.")
            .defineInRange("maxWidth", 16.0, 1.0, 32.0);

    /**
     * The range is 0.0 to 5.0. meanderStrength() falls back to 1.2.
     */
    public static final ModConfigSpec.DoubleValue MEANDER_STRENGTH = BUILDER
            .comment("",
                    "How much streams WIND (steep reaches straighten out automatically).",
                    "  HIGHER = lazier, more meandering.  LOWER = straighter, more direct.",
                    "Default 1.2.",
                    "Perf: negligible. Shape only.",
                    "World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.")
            .defineInRange("meanderStrength", 1.2, 0.0, 5.0);

    /**
     * A fraction of the width from 0.0 to 2.0. streamDepth() falls back to 0.24.
     */
    public static final ModConfigSpec.DoubleValue STREAM_DEPTH = BUILDER
            .comment("",
                    "How DEEP streams carve in, as a fraction of their width (the bed is a smooth bowl, deepest at",
                    "the center).",
                    "  HIGHER = deeper, more incised channels.  LOWER = shallow, flatter beds.",
                    "Default 0.24 (~1/4 of width). Carve-only: applies to new chunks without rebuilding networks.",
                    "Perf: negligible. Shape only.",
                    "World: safe on an existing world, but takes effect only after the world is RELOADED (quit to title and reopen, or restart the server) -- and then only in newly generated chunks.")
            .defineInRange("streamDepth", 0.24, 0.0, 2.0);

    /**
     * This and the following shaping strengths up to DELTA_MOUTHS share the range 0.0 to 1.0 and a
     * default of 0.5. That default is also the fallback each of their getters returns while the
     * spec is not loaded, so changing one default means changing its getter as well.
     */
    public static final ModConfigSpec.DoubleValue WIDTH_FOLLOWS_SLOPE = BUILDER
            .comment("",
                    "Stream width follows the ground: STEEP reaches run narrower, FLAT reaches spread wider -- and a flat reach over",
                    "loose sandy or gravelly ground opens out very wide and shallow, as a river does over fine sediment or in a delta.",
                    "  0 = off (width depends on drainage alone).  1 = full effect.",
                    "Default 0.5.",
                    "Perf: negligible. Shape only.",
                    "World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.")
            .defineInRange("widthFollowsSlope", 0.5, 0.0, 1.0);

    public static final ModConfigSpec.DoubleValue WIDTH_FOLLOWS_CLIMATE = BUILDER
            .comment("",
                    "Stream width follows the climate: for the same drainage, streams in WET biomes run wider and in DRY biomes",
                    "narrower.",
                    "  0 = off.  1 = full effect.",
                    "Default 0.5.",
                    "Perf: negligible. Shape only.",
                    "World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.")
            .defineInRange("widthFollowsClimate", 0.5, 0.0, 1.0);

    public static final ModConfigSpec.DoubleValue WIDTH_VARIATION = BUILDER
            .comment("",
                    "Natural wander in stream width along its course -- a reach pinches and broadens instead of growing evenly.",
                    "  0 = off (even growth).  1 = full wander.",
                    "Default 0.5.",
                    "Perf: negligible. Shape only.",
                    "World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.")
            .defineInRange("widthVariation", 0.5, 0.0, 1.0);

    public static final ModConfigSpec.DoubleValue DEPTH_FOLLOWS_TERRAIN = BUILDER
            .comment("",
                    "Stream depth follows the ground and banks: steep reaches and firm, rooted banks cut DEEPER; flat reaches and",
                    "loose sandy banks run SHALLOWER.",
                    "  0 = off (depth follows width alone).  1 = full effect.",
                    "Default 0.5. Carve-only: applies to new chunks without rebuilding networks.",
                    "Perf: negligible. Shape only.",
                    "World: safe on an existing world, but takes effect only after the world is RELOADED (quit to title and reopen, or restart the server) -- and then only in newly generated chunks.")
            .defineInRange("depthFollowsTerrain", 0.5, 0.0, 1.0);

    public static final ModConfigSpec.DoubleValue BEND_ASYMMETRY = BUILDER
            .comment("",
                    "Bends run DEEP against their outer bank and SHALLOW across the inner one, with a coarse gravel/sand shelf on",
                    "the inside of each turn -- the deepest water swings from side to side as the stream winds.",
                    "  0 = off (symmetric channel).  1 = full effect.",
                    "Default 0.5. Carve-only: applies to new chunks without rebuilding networks.",
                    "Perf: negligible. Shape only.",
                    "World: safe on an existing world, but takes effect only after the world is RELOADED (quit to title and reopen, or restart the server) -- and then only in newly generated chunks.")
            .defineInRange("bendAsymmetry", 0.5, 0.0, 1.0);

    public static final ModConfigSpec.DoubleValue CHANNEL_BARS = BUILDER
            .comment("",
                    "Flat, long-settled reaches with loose sandy or gravelly banks run SHALLOW and BRAIDED: the bed wavers, so the",
                    "water weaves between bars and small islands it builds itself -- more in dry or cold country (beach fans,",
                    "gravel valleys). The GROUND ITSELF decides: any bed and banks a shovel digs -- sand, gravel, dirt, mud --",
                    "can braid, the quicker-dug the looser, whatever the biome is called; stone and other pick-mined ground",
                    "never does. Never on steep reaches, and the water", "always keeps open lanes through.",
                    "  0 = off.  1 = strongest.",
                    "Default 0.5. Carve-only: applies to new chunks without rebuilding networks.",
                    "Perf: negligible. Shape only.",
                    "World: safe on an existing world, but takes effect only after the world is RELOADED (quit to title and reopen, or restart the server) -- and then only in newly generated chunks.")
            .defineInRange("channelBars", 0.5, 0.0, 1.0);

    public static final ModConfigSpec.DoubleValue DELTA_MOUTHS = BUILDER
            .comment("",
                    "Flat, loose-banked streams FAN OUT as they reach the sea or a lake, broadening toward the mouth with bars",
                    "inside the fan (a small delta).",
                    "  0 = off.  1 = full effect.",
                    "Default 0.5.",
                    "Perf: negligible. Shape only.",
                    "World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.")
            .defineInRange("deltaMouths", 0.5, 0.0, 1.0);

    /**
     * A jitter amplitude in blocks from 0.0 to 3.0. bankNoise() falls back to 0.21.
     */
    public static final ModConfigSpec.DoubleValue BANK_NOISE = BUILDER
            .comment("",
                    "How NOISY/ragged the bank edges are: max +/- blocks of random jitter on the cut edge.",
                    "  HIGHER = rougher, more broken-up banks.  0 = perfectly smooth, straight-edged cuts.",
                    "Default 0.21. Carve-only: applies to new chunks without rebuilding networks.",
                    "World: safe on an existing world, but takes effect only after the world is RELOADED (quit to title and reopen, or restart the server) -- and then only in newly generated chunks.")
            .defineInRange("bankNoise", 0.21, 0.0, 3.0);

    /**
     * containmentBerm() answers true while the spec is unloaded, matching the defined default.
     */
    public static final ModConfigSpec.BooleanValue CONTAINMENT_BERM = BUILDER
            .comment("",
                    "Keep stream water contained where a stream crosses sloped ground, so it doesn't sheet down the",
                    "hillside.", "  true = on (default).  false = off (streams may spill over steep side-slopes).",
                    "Carve-only: shapes new chunks as they generate; toggling never regenerates terrain.",
                    "Perf: negligible.",
                    "World: safe on an existing world, but takes effect only after the world is RELOADED (quit to title and reopen, or restart the server) -- and then only in newly generated chunks.")
            .define("containmentBerm", true);

    /**
     * -1 means auto. vegetation() replaces any negative stored value with the resolved preset's
     * vegetation field, so callers only ever receive 0, 1, 2 or whatever that preset holds.
     */
    public static final ModConfigSpec.IntValue VEGETATION = BUILDER
            .comment("",
                    "Extra plant life near water (decoration only -- never changes terrain or the network).", "  0 = none.",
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

    /**
     * Same auto rule as VEGETATION. allWaterFlora() maps -1 to the preset's allWaterFlora field.
     */
    public static final ModConfigSpec.IntValue ALL_WATER_FLORA = BUILDER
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

    /**
     * Same auto rule: allWaterBanks() maps -1 to the preset's allWaterBanks field. The getter
     * returns the level without checking customBanks().
     */
    public static final ModConfigSpec.IntValue ALL_WATER_BANKS = BUILDER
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

    /**
     * Copied into cBankFeatures by refreshHotFlags. bankFeatures() returns that copy, which is 3
     * before any refresh or while the spec is unloaded.
     */
    public static final ModConfigSpec.IntValue BANK_FEATURES = BUILDER
            .comment("",
                    "Where this mod's bank features (the pieces in config/pritavan/bank_features/) may appear:",
                    "  0 = nowhere.  1 = this mod's streams.  2 = streams and their lakes.",
                    "  3 = every water edge -- streams, lakes, rivers and oceans (default).",
                    "Along rivers and oceans the pieces keep the same spacing per stretch of shore as on a stream,",
                    "and pieces that stand in the water keep to real stream channels.",
                    "Perf: light. World: safe on an existing world; applies to newly generated chunks.")
            .defineInRange("bankFeatures", 3, 0, 3);

    /**
     * customBanks() answers true while the spec is unloaded, like the defined default.
     */
    public static final ModConfigSpec.BooleanValue CUSTOM_BANKS = BUILDER
            .comment("",
                    "Skin the carved stream channel with the bank styles in config/pritavan/bank_styles/",
                    "(bed / waterline / bank blocks per biome) instead of leaving whatever the cut exposed.",
                    "  true = on (default).  false = off (raw cut banks).", "Carve-only: applies to new chunks.",
                    "Perf: light at generation (per-column surface skinning).",
                    "World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.")
            .define("customBanks", true);

    /**
     * The radius runs from 1 to 16 blocks. floraRadius() falls back to 5.
     */
    public static final ModConfigSpec.IntValue FLORA_RADIUS = BUILDER
            .comment("",
                    "How far (blocks) from the water's edge the extra flora reaches; density fades out to this edge.",
                    "  HIGHER = a wider planted band.  LOWER = hugs the shoreline.", "Default 5.",
                    "Perf: light. A larger radius scans more columns per chunk.",
                    "World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.")
            .defineInRange("floraRadius", 5, 1, 16);

    /**
     * A percentage from 0 to 100. biomeBoostPercent() falls back to 4.
     */
    public static final ModConfigSpec.IntValue BIOME_BOOST_PERCENT = BUILDER
            .comment("",
                    "Biome-boost density (PERCENT): at the water's edge, the chance a near-water column also re-runs",
                    "one of the BIOME'S OWN plant/rock features (only when vegetation/allWaterFlora = 2). Fades to 0",
                    "at floraRadius. Runs BEFORE the simple grass, so grass never blocks a biome feature's spot.",
                    "  HIGHER = denser biome plants/rocks by the water.  0 = simple grass only.", "Default 4.",
                    "Perf: negligible.",
                    "World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.")
            .defineInRange("biomeBoostPercent", 4, 0, 100);

    /**
     * Stored as one raw string. This class returns it unparsed through biomeBoostBlacklist(), and
     * the empty default is also the fallback.
     */
    public static final ModConfigSpec.ConfigValue<String> BIOME_BOOST_BLACKLIST = BUILDER
            .comment("",
                    "Biome-boost blacklist: comma-separated placed-feature ids the near-water biome-boost must NOT",
                    "re-run -- e.g. \"terralith:cave_pumpkin_patch, minecraft:trees_birch\". A whole MOD can be",
                    "excluded with \"modid:*\" (or just \"modid\") -- e.g. \"waypoints:*\" keeps a waypoint mod's",
                    "structures from scattering along every bank. (You can also add ids to the datapack tag",
                    "#pritavan:biome_boost_excluded; both are honoured.) Default empty.",
                    "Perf: none.",
                    "World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.")
            .define("biomeBoostBlacklist", "");

    /**
     * streamBiomeBlacklist() returns this raw string unparsed. While the spec is unloaded it
     * answers an empty string rather than the shipped three-entry default.
     */
    public static final ModConfigSpec.ConfigValue<String> STREAM_BIOME_BLACKLIST = BUILDER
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

    /**
     * refreshHotFlags passes this and MOBS_DRIFT_IN_CURRENT to MobFlowOverrides.set as raw strings
     * on every refresh. An edit therefore takes effect when the next refresh runs, not when the
     * value is read.
     */
    public static final ModConfigSpec.ConfigValue<String> MOBS_HOLD_IN_CURRENT = BUILDER
            .comment("",
                    "Mobs that must HOLD position in a stream current, whatever the automatic rules decide: a",
                    "comma-separated list of entity ids (minecraft:cow, alexsmobs:crocodile). Use it for a modded",
                    "swimmer the game does not class as aquatic, or anything you would rather was not washed away.",
                    "Perf: none.", "World: safe on an existing world -- applies the moment you save.")
            .define("mobsHoldInCurrent", "");

    /**
     * Passed as the second argument to MobFlowOverrides.set. Empty while the spec is unloaded.
     */
    public static final ModConfigSpec.ConfigValue<String> MOBS_DRIFT_IN_CURRENT = BUILDER
            .comment("",
                    "Mobs that must DRIFT with a stream current, whatever the automatic rules decide -- same format.",
                    "Use it for anything exempted by default that you would rather the water carried. A mob named in",
                    "both lists drifts.",
                    "Perf: none.", "World: safe on an existing world -- applies the moment you save.")
            .define("mobsDriftInCurrent", "");

    /**
     * A percentage from 0 to 100. bankGrassPercent() falls back to 20.
     */
    public static final ModConfigSpec.IntValue BANK_GRASS_PERCENT = BUILDER
            .comment("",
                    "Bank-grass density (PERCENT): at the water's edge, the chance a near-water column gets a simple",
                    "grass / fern / flower; fades to 0 at floraRadius. (Independent of the biome-boost above.)",
                    "  HIGHER = lusher, grassier banks.  0 = bare banks (biome-boost only).", "Default 20.",
                    "Perf: negligible.",
                    "World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.")
            .defineInRange("bankGrassPercent", 20, 0, 100);

    /**
     * -1 is resolved by underwaterFlora() to the preset's underwaterFlora field. The values 0 to 3
     * pass through as stored.
     */
    public static final ModConfigSpec.IntValue UNDERWATER_FLORA = BUILDER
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

    /**
     * A percentage from 0 to 100. underwaterFloraPercent() falls back to 15.
     */
    public static final ModConfigSpec.IntValue UNDERWATER_FLORA_PERCENT = BUILDER
            .comment("",
                    "Underwater flora density (PERCENT): the chance a valid submerged floor column (within whatever",
                    "scope underwaterFlora selects) gets a plant.",
                    "  HIGHER = denser underwater growth.  0 = bare floors (same as underwaterFlora=0).", "Default 15.",
                    "Perf: negligible.",
                    "World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.")
            .defineInRange("underwaterFloraPercent", 15, 0, 100);

    /**
     * Returned unparsed through underwaterFloraBiomeBlacklist(), with an empty fallback.
     */
    public static final ModConfigSpec.ConfigValue<String> UNDERWATER_FLORA_BIOME_BLACKLIST = BUILDER
            .comment("",
                    "Underwater-flora biome blacklist: biomes where the underwaterFlora pass plants NO seagrass.",
                    "Comma-separated biome ids (\"minecraft:desert\"), biome tags (\"#c:is_snowy\"), and whole-mod",
                    "wildcards (\"somemod:*\" or just \"somemod\"). Merged with the datapack tag",
                    "#pritavan:no_underwater_flora, which SHIPS with snowy + desert biomes (both are honoured).",
                    "New chunks only. Default empty (the shipped tag still applies).",
                    "Perf: none.",
                    "World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.")
            .define("underwaterFloraBiomeBlacklist", "");

    static {
        // Closes "appearance" and opens "water". That section stays open through every common
        // setting that follows, including the three assigned on BUILDER inside the last static
        // block, until the pop marked water there.
        BUILDER.pop();

        BUILDER.comment("WATER & BOATS -- runtime behaviour of water itself. These affect ALL water in the world, not",
                "just this mod's streams, and apply LIVE (no regeneration needed).").push("water");
    }

    /**
     * Cached as cSpillOverWater by refreshHotFlags; spillOverWater() returns the copy.
     */
    public static final ModConfigSpec.BooleanValue SPILL_OVER_WATER = BUILDER
            .comment("",
                    "Let water spread across SOURCE-water surfaces so streams flow continuously over their own pools",
                    "instead of stalling at them -- smoother, more natural flow.",
                    "  true = on (default).  false = fully vanilla water spreading.",
                    "Perf: light while playing. Affects how often water re-spreads.",
                    "World: safe on an existing world -- applies the moment you save, everywhere.")
            .define("spillOverWater", true);

    /**
     * Not cached. spillOnStreamsOnly() reads the spec on every call and answers false while it is
     * not loaded.
     */
    public static final ModConfigSpec.BooleanValue SPILL_STREAMS_ONLY = BUILDER
            .comment("",
                    "Limit 'water spills over water' to water this mod gives a current to.",
                    "  true  = only this mod's streams spread across a pool surface; all other water keeps vanilla",
                    "          spreading exactly as it is (default).",
                    "  false = every water block in the world spills over water (the classic behaviour).",
                    "Leave this on if you want the stream look without changing how water behaves anywhere else.",
                    "Perf: negligible either way.",
                    "World: safe on an existing world -- applies the moment you save, everywhere.")
            .define("spillOnStreamsOnly", true);

    /**
     * Cached as cFastChunkLoading, which is true before the first refresh and while the spec is
     * unloaded.
     */
    public static final ModConfigSpec.BooleanValue FAST_CHUNK_LOADING = BUILDER
            .comment("",
                    "Load chunks faster on packs that generate chunks in parallel. Has no effect otherwise.",
                    "Turn this OFF if world generation crashes, or if chunks stop loading around you.",
                    "  true = faster loading where supported (default).  false = always use the safe path.",
                    "Perf: IMPROVES chunk loading. Leave on unless diagnosing a problem.",
                    "World: safe on an existing world -- applies the moment you save, everywhere.")
            .define("fastChunkLoading", true);

    /**
     * Cached as cVanillaWaterFlow, which is true before the first refresh and while the spec is
     * unloaded.
     */
    public static final ModConfigSpec.BooleanValue VANILLA_WATER_FLOW = BUILDER
            .comment("",
                    "Give streams (and, with flowVanillaRivers, vanilla rivers) a downstream current while keeping the",
                    "water as plain minecraft:water. Because the block stays real water, shaders, particle mods",
                    "(splashes/ripples/wakes), texture packs, water sounds, and gameplay mods (seasons/temperature",
                    "freezing, Create wheels, faucets) all just work.",
                    "  true = flowing streams (default).  false = streams stay still water.",
                    "Perf: light. Builds a small current grid per chunk in the background.",
                    "World: safe on an existing world -- applies the moment you save, everywhere.")
            .define("vanillaWaterFlow", true);

    /**
     * Cached as cFlowVanillaRivers. Unlike most cached flags here, it is false both before the
     * first refresh and while the spec is unloaded.
     */
    public static final ModConfigSpec.BooleanValue FLOW_VANILLA_RIVERS = BUILDER
            .comment("",
                    "Give flat vanilla / terrain-mod rivers a single coherent downstream current toward the sea (a whole",
                    "river flows one way, not a patchwork of conflicting currents). Needs vanillaWaterFlow on.",
                    "Rivers not connected to an ocean within range are left still. New chunks only.",
                    "  true = flow vanilla rivers (default).  false = leave them still.",
                    "Perf: moderate background work when new areas load; nothing once built.",
                    "World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.")
            .define("flowVanillaRivers", true);

    /**
     * Cached as cRiverSeamAgreement, which is true while the spec is unloaded.
     */
    public static final ModConfigSpec.BooleanValue RIVER_SEAM_AGREEMENT = BUILDER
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

    /**
     * Cached as cReterraforgedCompat and returned by reterraforgedCompat().
     */
    public static final ModConfigSpec.BooleanValue RETERRAFORGED_COMPAT = BUILDER
            .comment("",
                    "Deep ReTerraForged integration, only when that mod is installed: streams follow its terrain and",
                    "connect into its rivers at any elevation, and its rivers gain a flowing current plus spill-over.",
                    "  true = integrate with ReTerraForged (default).  false = treat it like any other terrain mod.",
                    "Perf: faster stream generation on ReTerraForged worlds. No effect at all without ReTerraForged.",
                    "World: safe on an existing world; turning it off fully applies after leaving and re-entering.")
            .define("reterraforgedCompat", true);

    /**
     * Read in two ways. serverStreamParticles() goes through the spec.
     * serverStreamParticlesFromFile() scans the TOML text directly, so it gives an answer even
     * before the spec has loaded.
     */
    public static final ModConfigSpec.BooleanValue SERVER_STREAM_PARTICLES = BUILDER
            .comment("",
                    "STREAM SPRAY ON A SERVER -- whether the splash, spray and foam around this server's streams",
                    "reach the players on it. Only applies to a dedicated server; singleplayer always shows them.",
                    "  true  = players see stream spray (default). Players who do NOT have this mod installed are",
                    "          turned away when they try to join.",
                    "  false = nobody sees stream spray, and players without this mod can join freely.",
                    "Perf: none.",
                    "World: safe on an existing world -- takes effect the next time the server starts.")
            .define("serverStreamParticles", true);

    /**
     * outletBiomes() returns this raw string. While the spec is unloaded it returns the same
     * four-entry default spelled out again, so a change to the default has to be made in both
     * places.
     */
    public static final ModConfigSpec.ConfigValue<String> OUTLET_BIOMES = BUILDER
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

    /**
     * The range is 0 to 1. refreshHotFlags calls PhysicsModCompat.silenceWaterEffect whenever
     * physicsModWater() is 1, and makes no call when it is 0.
     */
    public static final ModConfigSpec.IntValue PHYSICS_MOD_WATER = BUILDER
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

    /**
     * Cached as cBakedFluidWff. bakedStreamFluid() uses it only together with the detection in
     * flowingFluidsLoaded().
     */
    public static final ModConfigSpec.BooleanValue BAKED_FLUID_WITH_FLOWING_FLUIDS = BUILDER
            .comment("",
                    "When the Flowing Fluids mod is installed, fill stream channels with our own dedicated stream",
                    "fluid instead of plain water. Flowing Fluids makes vanilla water finite and lets it drain away,",
                    "which empties water-based streams; our stream fluid stays put and keeps its downstream current.",
                    "Has no effect unless Flowing Fluids is present. New chunks only.",
                    "  true = use the stream fluid under Flowing Fluids (default).  false = always plain water.",
                    "Perf: negligible.",
                    "World: safe on an existing world -- applies to chunks generated from now on, no restart needed. Land already generated keeps its current look.")
            .define("bakedFluidWhenFlowingFluids", true);

    /**
     * Cached as cForceBakedFluid. When it is true, bakedStreamFluid() answers true no matter what
     * the other flag says or which mods are installed.
     */
    public static final ModConfigSpec.BooleanValue FORCE_BAKED_FLUID = BUILDER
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

    /**
     * These finals have no initializers so that the static block below can assign them in order,
     * with the client settings on CLIENT_BUILDER and the rest on BUILDER. Java requires each to be
     * assigned exactly once there.
     */
    public static final ModConfigSpec.DoubleValue WATER_AMBIENCE;
    public static final ModConfigSpec.IntValue STREAM_BUBBLES;
    public static final ModConfigSpec.IntValue MAX_STREAM_PARTICLES;
    public static final ModConfigSpec.IntValue STREAM_PARTICLE_SCAN_RADIUS;
    public static final ModConfigSpec.BooleanValue PARTICLES_ON_VANILLA_WATER;
    public static final ModConfigSpec.BooleanValue STREAM_DEBRIS;
    public static final ModConfigSpec.DoubleValue PARTICLE_SIZE;
    public static final ModConfigSpec.DoubleValue PARTICLE_RATE;
    public static final ModConfigSpec.BooleanValue LOADING_NOTICE;
    public static final ModConfigSpec.BooleanValue BOATS_FLOAT_ON_FLOWING_WATER;
    public static final ModConfigSpec.BooleanValue WATER_MOBS_IGNORE_FLOW;
    public static final ModConfigSpec.DoubleValue ITEM_DRIFT_SPEED;
    public static final ModConfigSpec.DoubleValue VESSEL_DRIFT_SPEED;
    public static final ModConfigSpec.BooleanValue CONNECT_NEARBY_WATER;
    public static final ModConfigSpec.IntValue CONNECT_RADIUS;
    /**
     * SPEC and CLIENT_SPEC are ModConfigSpec instances, not ConfigValue, so settings() skips them
     * when it collects keys by reflection.
     */
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec CLIENT_SPEC;

    static {
        // The client settings start here. Each client getter checks CLIENT_SPEC.isLoaded(), and
        // each fallback equals the defined default, so an unloaded client spec behaves like an
        // untouched file.
        WATER_AMBIENCE = CLIENT_BUILDER
                .comment("",
                        "How loud running water sounds. Streams murmur when you are beside them, and waterfalls carry --",
                        "a big fall can be heard from a long way off, growing into its full sound as you approach.",
                        "Rides the Ambient volume slider in your sound settings.",
                        "  0 = silent.  1 = normal (default).  Above 1 is louder.",
                        "Perf: client, light.",
                        "World: safe on an existing world -- applies the moment you save, everywhere.")
                .defineInRange("waterAmbience", 1.0, 0.0, 2.0);

        // Three modes from 0 to 2. streamBubbles() falls back to 2.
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

        // A cap from 0 to 100000. maxStreamParticles() falls back to 1000.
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

        // A radius in blocks from 0 to 512. streamParticleScanRadius() falls back to 256.
        STREAM_PARTICLE_SCAN_RADIUS = CLIENT_BUILDER
                .comment("",
                        "How far out (in blocks) a CLIENT-side scanner hunts for waterfalls to spray, BEYOND vanilla's",
                        "~16-block ambient-particle range. Vanilla only animates blocks right next to you, so distant",
                        "waterfalls are silent/dry; this scanner finds their feet and throws whitewater there too.",
                        "It uses distance LOD to stay cheap: the further a waterfall, the FEWER but LARGER particles it",
                        "fires (particle area scales with distance, count scales inversely), so a far fall reads the same",
                        "but costs a fraction of the particles.",
                        "  0 = off (only vanilla's near range sprays).  Higher = waterfalls spray from further away (pricier).",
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
                        "Perf: client, light.", "World: safe on an existing world -- applies the moment you save, everywhere.")
                .define("streamDebris", true);

        // A multiplier from 0.05 to 8.0. particleSize() falls back to 1.0.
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

        // The key written to the file is particleDensity, while the field and getter say rate. The
        // config-screen maps and setValues use the key particleDensity.
        PARTICLE_RATE = CLIENT_BUILDER
                .comment("",
                        "PARTICLE DENSITY -- how much spray is thrown, as a multiplier.",
                        "  1.0 = normal. 2.0 = twice as much water in the air. 0.0 = none.",
                        "This is the dial to turn DOWN for frames, and it is independent of size: the size setting keeps the",
                        "total amount of spray constant, this setting is what changes it.",
                        "Perf: CLIENT FPS -- the most direct particle cost dial there is.",
                        "World: safe on an existing world -- applies the moment you save, everywhere.")
                .defineInRange("particleDensity", 1.0, 0.0, 8.0);

        // loadingNotice() answers true while the client spec is unloaded.
        LOADING_NOTICE = CLIENT_BUILDER
                .comment("",
                        "Show the Streams Reflowing progress line on the world-loading screen while your waterways are",
                        "prepared during world creation. Purely visual and client-side.",
                        "  true = show (default).  false = hide it.", "Perf: none.",
                        "World: safe on an existing world -- applies the moment you save, everywhere.")
                .define("loadingNotice", true);

        // Switches back to BUILDER, so this and the next three settings belong to the common spec.
        // They sit inside the "water" section opened in the earlier static block, not in the
        // client file.
        BOATS_FLOAT_ON_FLOWING_WATER = BUILDER
                .comment("",
                        "Let boats float on flowing stream water instead of sinking when spilled water tops them (the current",
                        "still carries you downstream; SOURCE water can still submerge a boat).",
                        "  true = on (default).  false = vanilla boat behaviour.", "Perf: negligible.",
                        "World: safe on an existing world -- applies the moment you save, everywhere.")
                .define("boatsFloatOnFlowingWater", true);

        // Cached as cWaterMobsIgnoreFlow by refreshHotFlags.
        WATER_MOBS_IGNORE_FLOW = BUILDER
                .comment("",
                        "Exempt water-dwelling mobs (fish, squid, dolphins, axolotls, glow squid, tadpoles, and",
                        "water-breathing mobs that spawn in water like drowned and guardians) from being pushed by stream",
                        "currents, so they hold their position in a stream instead of being swept downstream.",
                        "  true = water mobs ignore the current (default).  false = the current carries them like anything else.",
                        "Perf: negligible.", "World: safe on an existing world -- applies the moment you save, everywhere.")
                .define("waterMobsIgnoreFlow", true);

        // A speed in blocks per second from 0.5 to 40.0. It is cached in cItemDriftSpeed by
        // refreshHotFlags.
        ITEM_DRIFT_SPEED = BUILDER
                .comment("",
                        "How fast the current may carry dropped items (blocks per second). Streams run deeper than a thin",
                        "vanilla spill, so without a cap items pick up much more speed; 3 matches the vanilla-spill pace.",
                        "Perf: negligible.", "World: safe on an existing world -- applies the moment you save, everywhere.")
                .defineInRange("itemDriftSpeed", 1.5, 0.5, 40.0);

        // A speed from 0.0 to 200.0. It is cached in cVesselDriftSpeed, whose fallback of 30.0
        // equals the defined default.
        VESSEL_DRIFT_SPEED = BUILDER
                .comment("",
                        "How fast the current may carry Sable physics vessels (blocks per second). Only matters with the",
                        "Sable mod installed.",
                        "  0 = off: we neither carry vessels nor hold back any other mod's water push, so vessels behave",
                        "      exactly as the rest of your mods want them to.", "Perf: negligible.",
                        "World: safe on an existing world -- applies the moment you save, everywhere.")
                .defineInRange("vesselDriftSpeed", 30.0, 0.0, 200.0);

        // Closes "water". The boat, mob and drift settings above must stay before this pop to
        // remain in that section.
        BUILDER.pop(); // water

        // Opens "experimental" for the last two common settings.
        BUILDER.comment("EXPERIMENTAL -- off by default, rough edges, niche. Most change the network (NEW chunks only).")
                .push("experimental");

        // Not cached. connectNearbyWater() reads the spec on each call and answers false while it
        // is unloaded.
        CONNECT_NEARBY_WATER = BUILDER
                .comment("",
                        "Join a stream that peters out near ANOTHER stream (even one in a neighbouring region) into it, so",
                        "cross-region streams that just miss each other link up. Only ever routes downhill and forward.",
                        "  MODERATE COST: a region must also build its neighbours to see across the border. Streams reaching",
                        "  the sea or a lake already connect without this, so leave it off unless you want stream-to-stream joins.",
                        "  true = on.  false = off (default).", "Perf: light at generation.",
                        "World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.")
                .define("connectNearbyWater", false);

        // -1 is stored for auto, but connectRadius() maps every value below 8, -1 included, to 24.
        // The values 0 to 7 therefore behave exactly like auto.
        CONNECT_RADIUS = BUILDER
                .comment("",
                        "How far (blocks) a dead-end looks for another stream to join, when connectNearbyWater is on.",
                        "  HIGHER = bridges bigger gaps (less natural).  LOWER = only near-touching streams.",
                        "-1 = auto (24).",
                        "Perf: light at generation. Larger radius searches further for water.",
                        "World: CHANGES THE STREAM NETWORK. Takes effect only after the world is RELOADED (quit to title and reopen, or restart the server), and only in NEW chunks -- streams will not line up where new land meets old. Best chosen before starting a world.")
                .defineInRange("connectRadius", -1, -1, 96);

        // Closes "experimental". With this pop the common builder's pushes and pops are balanced
        // before it is built.
        BUILDER.pop(); // experimental

        // Both specs are built from whatever the builders hold at this point, so every define must
        // come earlier in source order. isLoaded() on them stays false until NeoForge loads the
        // files, which is why every getter carries a fallback.
        SPEC = BUILDER.build();
        CLIENT_SPEC = CLIENT_BUILDER.build();
    }

    /**
     * Hot copies of common settings. Only refreshHotFlags writes them, and the cheap getters read
     * them without touching the spec. volatile makes a refresh on one thread visible to readers on
     * other threads. The initial values hold until the first refresh.
     */
    private static volatile boolean cGenerateStreams = true;
    private static volatile boolean cGenerateLakes = true;

    private static volatile boolean cSpillOverWater = true;
    private static volatile boolean cFastChunkLoading = true;
    private static volatile boolean cBoatsFloat = true;
    private static volatile boolean cWaterMobsIgnoreFlow = true;
    private static volatile double cItemDriftSpeed = 3.0;
    private static volatile double cVesselDriftSpeed = 30.0;
    private static volatile boolean cVanillaWaterFlow = true;
    /**
     * Starts false, the same value refreshHotFlags writes while the spec is unloaded.
     */
    private static volatile boolean cFlowVanillaRivers = false;
    private static volatile boolean cRiverSeamAgreement = true;
    /**
     * Starts at 3, matching BANK_FEATURES' defined default.
     */
    private static volatile int cBankFeatures = 3;
    private static volatile boolean cReterraforgedCompat = true;
    private static volatile boolean cBakedFluidWff = true;
    private static volatile boolean cForceBakedFluid = false;

    /**
     * Copies each cached setting from SPEC into its volatile field. When SPEC is not loaded it
     * writes the same fallback the field starts with, so an early call leaves the defaults in
     * place. It must run again after any change to SPEC for the cached getters to see it, and
     * setValues does so after saving. It also republishes both mob lists and may silence the water
     * effect through PhysicsModCompat.
     */
    public static void refreshHotFlags() {
        // The form "not loaded or get()" answers true when the spec is unloaded without calling
        // get(). Flags that default off use "loaded and get()", which answers false the same way.
        cGenerateStreams = !SPEC.isLoaded() || GENERATE_STREAMS.get();
        cGenerateLakes = !SPEC.isLoaded() || GENERATE_LAKES.get();
        cSpillOverWater = !SPEC.isLoaded() || SPILL_OVER_WATER.get();
        cFastChunkLoading = !SPEC.isLoaded() || FAST_CHUNK_LOADING.get();
        cBoatsFloat = !SPEC.isLoaded() || BOATS_FLOAT_ON_FLOWING_WATER.get();
        cWaterMobsIgnoreFlow = !SPEC.isLoaded() || WATER_MOBS_IGNORE_FLOW.get();
        // Numeric values use the ternary so that get() only runs on a loaded spec. Otherwise the
        // fixed value is written.
        cItemDriftSpeed = SPEC.isLoaded() ? ITEM_DRIFT_SPEED.get() : 3.0;
        cVesselDriftSpeed = SPEC.isLoaded() ? VESSEL_DRIFT_SPEED.get() : 30.0;
        cVanillaWaterFlow = !SPEC.isLoaded() || VANILLA_WATER_FLOW.get();
        cFlowVanillaRivers = SPEC.isLoaded() && FLOW_VANILLA_RIVERS.get();
        cRiverSeamAgreement = !SPEC.isLoaded() || RIVER_SEAM_AGREEMENT.get();
        cBankFeatures = SPEC.isLoaded() ? BANK_FEATURES.get() : 3;
        cReterraforgedCompat = !SPEC.isLoaded() || RETERRAFORGED_COMPAT.get();
        cBakedFluidWff = !SPEC.isLoaded() || BAKED_FLUID_WITH_FLOWING_FLUIDS.get();
        cForceBakedFluid = SPEC.isLoaded() && FORCE_BAKED_FLUID.get();
        // Runs on every refresh, even when the lists did not change. Both strings are empty while
        // the spec is unloaded.
        MobFlowOverrides.set(mobsHoldInCurrent(), mobsDriftInCurrent());
        // physicsModWater() reads the spec itself and answers 1 while it is unloaded, so an
        // unloaded spec also triggers the silence call.
        if (physicsModWater() == 1) {
            PhysicsModCompat.silenceWaterEffect();
        }
    }

    /**
     * Only static state and static methods; the class is never instantiated.
     */
    private StreamsConfigNeo() {}

    /**
     * Returns the copy made by the last refresh, not the live spec value.
     */
    public static boolean generateStreams() { return cGenerateStreams; }

    public static boolean generateLakes() { return cGenerateLakes; }

    /**
     * True when either cached flag is on. Example: streams off and lakes on gives true; both off
     * gives false.
     */
    public static boolean generateRivers() { return cGenerateStreams || cGenerateLakes; }

    /** The accuracy level; a non-default legacy value wins while the new key is still at MEDIUM. */
    public static QualityPreset preset() {
        // Answers MEDIUM while the common spec is unloaded, without touching either enum value.
        if (!SPEC.isLoaded()) return QualityPreset.MEDIUM;
        QualityPreset now = QUALITY_PRESET.get();
        // The legacy key can only win while the new key reads MEDIUM. Example:
        // terrainAccuracyLevel MEDIUM with qualityPreset HIGH returns HIGH; LOW with HIGH returns
        // LOW; MEDIUM with MEDIUM returns MEDIUM. An explicit MEDIUM on the new key cannot
        // override a non-MEDIUM legacy value.
        if (now == QualityPreset.MEDIUM) {
            QualityPreset legacy = LEGACY_QUALITY_PRESET.get();
            if (legacy != QualityPreset.MEDIUM) return legacy;
        }
        return now;
    }

    /**
     * Each preset-derived getter reads the field of the same name from the resolved preset, so a
     * legacy override changes them too. None has a setting of its own.
     */
    public static int gridSpacing() { return preset().gridSpacing; }

    /**
     * Uses the stored size when it is zero or more, raised to at least PLATE_SIZE_MIN. Otherwise,
     * or while the spec is unloaded, it uses the preset's plateScale. Example: 100 gives 256, 4096
     * gives 4096, and -1 gives the preset's value.
     */
    public static int plateScale() {
        if (SPEC.isLoaded()) {
            int v = PLATE_SIZE.get();
            if (v >= 0) return Math.max(PLATE_SIZE_MIN, v);
        }
        return preset().plateScale;
    }

    public static int terrainSampleSpacing() { return preset().terrainSampleSpacing; }
    public static int valleySnapRadius() { return preset().valleySnapRadius; }
    public static int prefetchRadius() { return preset().prefetchRadius; }

    /**
     * Comes only from the resolved preset; no setting in this class backs it.
     */
    public static boolean clearFloatingSnow() { return preset().clearFloatingSnow; }

    /**
     * This getter and the others through bankNoise() read the spec on each call rather than a
     * cache. Each fallback equals its setting's defined default.
     */
    public static double wetnessMultiplier() {
        return SPEC.isLoaded() ? WETNESS_MULTIPLIER.get() : 1.0;
    }

    public static double wetnessDryFloor() {
        return SPEC.isLoaded() ? WETNESS_DRY_FLOOR.get() : 0.02;
    }

    public static double growDensity() {
        return SPEC.isLoaded() ? GROW_DENSITY.get() : 0.75;
    }

    /** Shortest kept stream, blocks; 0 = off. Guarded by {@link #minLengthScope()}. */
    public static int minStreamLength() {
        return MIN_STREAM_LENGTH == null ? 50 : MIN_STREAM_LENGTH.get();
    }

    /**
     * Which water the shortest-stream rule guards: 1 = ocean, 2 = ocean + rivers
     * (the default), 3 = lakes too.
     */
    public static int minLengthScope() {
        return MIN_LENGTH_SCOPE == null ? 2 : MIN_LENGTH_SCOPE.get();
    }

    /**
     * How large an area a river flow computation covers, as a factor of the
     * watershed size: 1 = watershed-sized (the default), 2 = twice that, 3 = four times.
     */
    public static int riverDrainageSize() {
        return RIVER_DRAINAGE_SIZE == null ? 1 : RIVER_DRAINAGE_SIZE.get();
    }

    /**
     * Returns the area exactly as stored, with 1024.0 while the spec is unloaded.
     */
    public static double lakeMinArea() {
        return SPEC.isLoaded() ? LAKE_MIN_AREA.get() : 1024.0;
    }

    public static double lakeMaxArea() {
        return SPEC.isLoaded() ? LAKE_MAX_AREA.get() : 0.0;
    }

    public static double widthScale() {
        return SPEC.isLoaded() ? WIDTH_SCALE.get() : 1.0;
    }

    public static double baseWidth() {
        return SPEC.isLoaded() ? BASE_WIDTH.get() : 0.4;
    }

    public static double maxWidth() {
        return SPEC.isLoaded() ? MAX_WIDTH.get() : 16.0;
    }

    public static double meanderStrength() {
        return SPEC.isLoaded() ? MEANDER_STRENGTH.get() : 1.2;
    }

    public static double streamDepth() {
        return SPEC.isLoaded() ? STREAM_DEPTH.get() : 0.24;
    }

    public static double widthFollowsSlope() {
        return SPEC.isLoaded() ? WIDTH_FOLLOWS_SLOPE.get() : 0.5;
    }

    public static double widthFollowsClimate() {
        return SPEC.isLoaded() ? WIDTH_FOLLOWS_CLIMATE.get() : 0.5;
    }

    public static double widthVariation() {
        return SPEC.isLoaded() ? WIDTH_VARIATION.get() : 0.5;
    }

    public static double depthFollowsTerrain() {
        return SPEC.isLoaded() ? DEPTH_FOLLOWS_TERRAIN.get() : 0.5;
    }

    public static double bendAsymmetry() {
        return SPEC.isLoaded() ? BEND_ASYMMETRY.get() : 0.5;
    }

    public static double channelBars() {
        return SPEC.isLoaded() ? CHANNEL_BARS.get() : 0.5;
    }

    public static double deltaMouths() {
        return SPEC.isLoaded() ? DELTA_MOUTHS.get() : 0.5;
    }

    public static double bankNoise() {
        return SPEC.isLoaded() ? BANK_NOISE.get() : 0.21;
    }

    /**
     * Answers true while unloaded, otherwise the stored flag.
     */
    public static boolean containmentBerm() {
        return !SPEC.isLoaded() || CONTAINMENT_BERM.get();
    }

    /**
     * A stored value of 0 or more wins; -1, or an unloaded spec, falls to the preset. Example: a
     * stored 0 gives 0 on any preset, while a stored -1 gives preset().vegetation, which follows
     * terrainAccuracyLevel or the legacy key.
     */
    public static int vegetation() {
        int o = SPEC.isLoaded() ? VEGETATION.get() : -1;
        return o >= 0 ? o : preset().vegetation;
    }

    /**
     * Same resolution as vegetation(), using the preset's allWaterBanks field for -1 or an
     * unloaded spec.
     */
    public static int allWaterBanks() {
        int o = SPEC.isLoaded() ? ALL_WATER_BANKS.get() : -1;
        return o >= 0 ? o : preset().allWaterBanks;
    }

    /**
     * Same resolution again, using the preset's allWaterFlora field.
     */
    public static int allWaterFlora() {
        int o = SPEC.isLoaded() ? ALL_WATER_FLORA.get() : -1;
        return o >= 0 ? o : preset().allWaterFlora;
    }

    /** Skin carved channels with the bank styles in config/pritavan/bank_styles/. */
    public static boolean customBanks() {
        return !SPEC.isLoaded() || CUSTOM_BANKS.get();
    }

    /**
     * Returns the cached copy, so a change applies after the next refresh.
     */
    public static boolean reterraforgedCompat() {
        return cReterraforgedCompat;
    }

    /** 0 = off, 1 = silence the Physics Mod's water effect (default). */
    public static int physicsModWater() {
        // Not cached. It is read on each call and answers 1 while the spec is unloaded, which is
        // also the value refreshHotFlags tests.
        return SPEC.isLoaded() ? PHYSICS_MOD_WATER.get() : 1;
    }

    /**
     * Biome tags (written with a leading {@code #}) and biome ids, comma-separated, that a stream's
     * mouth must end in. Empty accepts any body of water.
     */
    public static String outletBiomes() {
        // The fallback string repeats OUTLET_BIOMES' default exactly, tags with a leading # first.
        return SPEC.isLoaded() ? OUTLET_BIOMES.get() : "#minecraft:is_river,#minecraft:is_ocean,#c:is_swamp,#c:is_wet";
    }

    /** Always on; no longer configurable. */
    public static boolean fastOceanSkip() { return true; }
    /**
     * Answers true unconditionally, like the method above; no setting backs it.
     */
    public static boolean fastTerrainEstimate() { return true; }

    /**
     * Preset-derived like gridSpacing(); it follows the resolved preset.
     */
    public static int terrainSamplingMode() { return preset().terrainSamplingMode; }
    /**
     * These one-line getters read the spec per call. Their fallbacks are 4, then empty strings for
     * both blacklists and both mob lists, then 20.
     */
    public static int biomeBoostPercent() { return SPEC.isLoaded() ? BIOME_BOOST_PERCENT.get() : 4; }
    public static String biomeBoostBlacklist() { return SPEC.isLoaded() ? BIOME_BOOST_BLACKLIST.get() : ""; }
    public static String mobsHoldInCurrent() { return SPEC.isLoaded() ? MOBS_HOLD_IN_CURRENT.get() : ""; }
    public static String mobsDriftInCurrent() { return SPEC.isLoaded() ? MOBS_DRIFT_IN_CURRENT.get() : ""; }
    /** Biome ids / tags where streams and lakes are not carved; empty = carve anywhere. */
    public static String streamBiomeBlacklist() { return SPEC.isLoaded() ? STREAM_BIOME_BLACKLIST.get() : ""; }
    public static int bankGrassPercent() { return SPEC.isLoaded() ? BANK_GRASS_PERCENT.get() : 20; }
    /** 0=off, 1=lakes, 2=+streams, 3=all water; preset-auto when unset (-1). */
    public static int underwaterFlora() {
        // The same -1 rule as vegetation(), using the preset's underwaterFlora field. Example: a
        // stored 1 gives 1; a stored -1 gives the preset's level.
        int o = SPEC.isLoaded() ? UNDERWATER_FLORA.get() : -1;
        return o >= 0 ? o : preset().underwaterFlora;
    }
    /**
     * Percentage and blacklist read per call, with fallbacks 15 and an empty string.
     */
    public static int underwaterFloraPercent() { return SPEC.isLoaded() ? UNDERWATER_FLORA_PERCENT.get() : 15; }
    public static String underwaterFloraBiomeBlacklist() { return SPEC.isLoaded() ? UNDERWATER_FLORA_BIOME_BLACKLIST.get() : ""; }
    public static int floraRadius() { return SPEC.isLoaded() ? FLORA_RADIUS.get() : 5; }

    /**
     * The cached getters from here on are single volatile reads and never touch the spec, so they
     * reflect the last refreshHotFlags call.
     */
    public static boolean spillOverWater() { return cSpillOverWater; }
    /**
     * An exception to the cached run: it reads the spec directly and answers false while it is
     * unloaded.
     */
    public static boolean spillOnStreamsOnly() { return SPEC.isLoaded() && SPILL_STREAMS_ONLY.get(); }
    public static boolean fastChunkLoading() { return cFastChunkLoading; }
    public static boolean boatsFloatOnFlowingWater() { return cBoatsFloat; }
    public static boolean waterMobsIgnoreFlow() { return cWaterMobsIgnoreFlow; }
    public static double itemDriftSpeed() { return cItemDriftSpeed; }
    public static double vesselDriftSpeed() { return cVesselDriftSpeed; }
    public static boolean vanillaWaterFlow() { return cVanillaWaterFlow; }

    /**
     * null means the mod list has not been checked yet. After the first check it holds that answer
     * for every later call.
     */
    private static Boolean flowingFluidsLoaded;

    /**
     * True when the stream channel should hold our own dedicated fluid rather than
     * plain water: always when {@link #forceBakedFluid()} is on, else only when
     * Flowing Fluids is installed.
     */
    public static boolean bakedStreamFluid() {
        // The checks short-circuit. With force on, the mod list is never consulted; with the
        // cached flag off, it is skipped too. Example: force false, flag true and the mod present
        // gives true; with the mod absent it gives false.
        return cForceBakedFluid || (cBakedFluidWff && flowingFluidsLoaded());
    }

    /** True when baking must apply even where no flowing-fluids mod is present. */
    public static boolean forceBakedFluid() { return cForceBakedFluid; }

    /**
     * Whether the splash / spray / foam around this server's streams reaches the
     * players on it. Defaults to {@code true} while the config is not loaded.
     */
    public static boolean serverStreamParticles() {
        // Reads the spec on each call; it is not cached by refreshHotFlags.
        return !SPEC.isLoaded() || SERVER_STREAM_PARTICLES.get();
    }

    /**
     * The {@link #serverStreamParticles()} value read straight from the common config file,
     * independent of whether the spec has loaded. A missing file, a missing key or a read
     * failure all answer {@code true}; only an explicit {@code false} turns it off.
     */
    public static boolean serverStreamParticlesFromFile() {
        // Works on raw text so that it can answer before or without a loaded spec. Any problem
        // along the way falls back to true.
        try {
            // Resolved under the NeoForge config directory, the same file snapshotOrdered reads
            // for the common settings.
            Path f = FMLPaths.CONFIGDIR.get().resolve("pritavan-common.toml");
            // A missing file, or a path that is not a regular file, answers true without reading.
            if (!Files.isRegularFile(f)) return true;
            for (String line : Files.readAllLines(f)) {
                String s = line.trim();
                // Comment lines are skipped, including the setting's own description lines, which
                // start with # and mention its name.
                if (s.startsWith("#")) continue;
                // A prefix match on the key. The first non-comment line that starts with it and
                // holds an '=' decides the answer.
                if (!s.startsWith("serverStreamParticles")) continue;
                int eq = s.indexOf('=');
                // Only the text after '=' matters. Example: "serverStreamParticles = false" has
                // its '=' at index 22, and the rest trims to "false", so the result is false.
                // "FALSE" is also false. "true", a quoted value or any other text gives true.
                if (eq > 0) return !s.substring(eq + 1).trim().equalsIgnoreCase("false");
            }
            // The key was never found with an '=', so the default of true stands.
            return true;
        } catch (Exception e) {
            // Catches any exception, including one from the config-path lookup or from reading the
            // file, and answers true.
            return true;
        }
    }

    /**
     * These three return the values copied by the last refreshHotFlags call.
     */
    public static int bankFeatures() { return cBankFeatures; }

    public static boolean riverSeamAgreement() { return cRiverSeamAgreement; }

    public static boolean flowVanillaRivers() { return cFlowVanillaRivers; }

    /**
     * The client getters check CLIENT_SPEC, not SPEC. Each fallback equals its defined default:
     * 1.0, 2, 1000, 256, true, true, 1.0, 1.0 and true.
     */
    public static double waterAmbience() { return CLIENT_SPEC.isLoaded() ? WATER_AMBIENCE.get() : 1.0; }
    /** 0 = off, 1 = static bubbles, 2 = pathed (drift + trace drops). */
    public static int streamBubbles() { return CLIENT_SPEC.isLoaded() ? STREAM_BUBBLES.get() : 2; }
    public static int maxStreamParticles() { return CLIENT_SPEC.isLoaded() ? MAX_STREAM_PARTICLES.get() : 1000; }
    public static int streamParticleScanRadius() {
        return CLIENT_SPEC.isLoaded() ? STREAM_PARTICLE_SCAN_RADIUS.get() : 256;
    }
    public static boolean particlesOnVanillaWater() {
        return CLIENT_SPEC.isLoaded() ? PARTICLES_ON_VANILLA_WATER.get() : true;
    }
    public static boolean streamDebris() { return CLIENT_SPEC.isLoaded() ? STREAM_DEBRIS.get() : true; }
    public static double particleSize() { return CLIENT_SPEC.isLoaded() ? PARTICLE_SIZE.get() : 1.0; }
    public static double particleRate() { return CLIENT_SPEC.isLoaded() ? PARTICLE_RATE.get() : 1.0; }
    public static boolean loadingNotice() { return !CLIENT_SPEC.isLoaded() || LOADING_NOTICE.get(); }

    /**
     * Checks lazily, once. A null mod list or any Throwable during the check records false.
     * Whatever the first call answers is kept for all later calls.
     */
    private static boolean flowingFluidsLoaded() {
        if (flowingFluidsLoaded == null) {
            try {
                // Looks up the mod id flowing_fluids in the loaded mod list.
                flowingFluidsLoaded = ModList.get() != null && ModList.get().isLoaded("flowing_fluids");
            } catch (Throwable t) {
                flowingFluidsLoaded = false;
            }
        }
        return flowingFluidsLoaded;
    }

    // Always off; no longer configurable.
    public static boolean confineToBanks() { return false; }
    /**
     * Not cached; it answers false while the spec is unloaded.
     */
    public static boolean connectNearbyWater() {
        return SPEC.isLoaded() && CONNECT_NEARBY_WATER.get();
    }

    /** Search radius (blocks) for bridging a dead-end stream to nearby water. */
    public static int connectRadius() {
        // Values of 8 or more are used as stored; anything lower, including the stored -1 or an
        // unloaded spec, becomes 24. Example: 40 gives 40, 8 gives 8, 5 gives 24, and -1 gives 24.
        int o = SPEC.isLoaded() ? CONNECT_RADIUS.get() : -1;
        return o >= 8 ? o : 24; // auto / below sane -> 24
    }

    // Always off; no longer configurable.
    public static boolean sinkRooted() {
        return false;
    }

    // Always yield to carved streams.
    public static boolean bermYieldToStreams() {
        return true;
    }
    /**
     * Returns the stored mode 0 to 2, or 1 while unloaded.
     */
    public static int rebiomeStreams() {
        return SPEC.isLoaded() ? REBIOME_STREAMS.get() : 1;
    }

    /**
     * Returns the stored mode 0 to 2, or 1 while unloaded, independent of the stream setting.
     */
    public static int rebiomeLakes() {
        return SPEC.isLoaded() ? REBIOME_LAKES.get() : 1;
    }

    /** Chat notice shown once per world. */
    public static boolean welcomeMessage() {
        // Answers true while the spec is unloaded.
        return !SPEC.isLoaded() || WELCOME_MESSAGE.get();
    }

    /**
     * The config screen's rows of the common or client TOML, in the file's order: {key, value,
     * comment}. The comment is the run of '#' lines above the key; quoted values lose their quotes.
     * Empty if the file is missing or cannot be read.
     */
    public static List<String[]> snapshotOrdered(boolean client) {
        // Collects rows in file order. comment gathers the text of consecutive # lines until a key
        // line consumes it or another line discards it.
        List<String[]> out = new ArrayList<>();
        StringBuilder comment = new StringBuilder();
        try {
            // readAllLines reads the whole file before the loop starts, so a missing or unreadable
            // file throws at once and the method returns an empty list.
            for (String line : Files.readAllLines(
                    FMLPaths.CONFIGDIR.get().resolve(client ? "pritavan-client.toml" : "pritavan-common.toml"))) {
                String s = line.trim();
                // Computed before the # test but used only for lines that are not comments.
                int eq = s.indexOf('=');
                if (s.startsWith("#")) {
                    // Drops the leading # and the surrounding spaces and joins lines with
                    // newlines. Example: "#  true = on" followed by "#  false = off" becomes "true
                    // = on\nfalse = off".
                    comment.append(comment.length() > 0 ? "\n" : "").append(s.substring(1).trim());
                    continue;
                }
                // A row needs an '=' after the first character and must not be a section header
                // such as [performance]. The section name is not kept, so rows carry only the bare
                // key.
                if (eq > 0 && !s.startsWith("[")) {
                    // The key and the value are trimmed, then one leading and one trailing double
                    // quote are stripped. Example: outletBiomes = "#minecraft:is_river,#c:is_wet"
                    // gives the row {outletBiomes, #minecraft:is_river,#c:is_wet, its comment}.
                    out.add(new String[] {s.substring(0, eq).trim(),
                            s.substring(eq + 1).trim().replaceAll("^\"|\"$", ""), comment.toString()});
                }
                // A key, a section header or a blank line ends the comment block.
                comment.setLength(0);
            }
        } catch (IOException ignored) {
        }
        // Rows already collected are returned as they are.
        return out;
    }

    /** The default of every setting by its key; the keys of the two files differ, so one map serves both. */
    public static Map<String, String> defaultValues(boolean client) {
        // Built from settings(), so the map holds the defaults of both specs whichever file is
        // asked for. Each default becomes text through String.valueOf, for example 0.75 as "0.75",
        // -1 as "-1" and true as "true"; an enum becomes its toString.
        Map<String, String> out = new LinkedHashMap<>();
        settings().forEach((key, value) -> out.put(key, String.valueOf(value.getDefault())));
        return out;
    }

    /**
     * Saves the config screen's edits: each value is set on its spec, the specs write their TOML
     * files, and the cached flags follow at once. A value its setting cannot hold is not saved.
     */
    public static void setValues(Map<String, String> common, Map<String, String> client) {
        // Looks keys up in one map that covers both specs, so the spec a key belongs to comes from
        // settings(), not from which argument carried it.
        Map<String, ModConfigSpec.ConfigValue<?>> settings = settings();
        // A new map, so the caller's maps are not modified. A key present in both arguments takes
        // the client text.
        Map<String, String> edits = new HashMap<>(common);
        edits.putAll(client);
        // Each edit is parsed on its own, so one bad value skips only its own key.
        edits.forEach((key, text) -> {
            try {
                set(settings.get(key), text.trim());
            } catch (RuntimeException e) {
                // Also reached for a key settings() does not know. The lookup then yields null,
                // and set fails on it with a NullPointerException, which is a RuntimeException.
                Constants.LOG.warn("[SR-CONFIG] {} = {} is not a value of that setting; not saved", key, text);
            }
        });
        // Saves a spec whenever its map was non-empty, even if every edit in it failed to parse.
        if (!common.isEmpty()) SPEC.save();
        if (!client.isEmpty()) CLIENT_SPEC.save();
        // Must follow the sets, so the cached volatile flags, the mob lists and the water-effect
        // call match the new values at once.
        refreshHotFlags();
    }

    /** The text read as the type of the setting's default. */
    @SuppressWarnings("unchecked")
    private static void set(ModConfigSpec.ConfigValue<?> value, String text) {
        // The default's runtime type chooses the parser. Example: an Integer default turns "4096"
        // into 4096, while "abc" throws NumberFormatException. Boolean.valueOf never throws; any
        // text other than "true", ignoring case, becomes false. An enum name must match exactly:
        // "HIGH" works and "high" throws IllegalArgumentException. A String is stored as given.
        Object d = value.getDefault();
        ((ModConfigSpec.ConfigValue<Object>) value).set(d instanceof Boolean ? Boolean.valueOf(text)
                : d instanceof Integer ? Integer.valueOf(text) : d instanceof Double ? Double.valueOf(text)
                : d instanceof Enum<?> e ? Enum.valueOf(e.getDeclaringClass(), text) : text);
    }

    /** Every setting of both specs, by its key. */
    private static Map<String, ModConfigSpec.ConfigValue<?>> settings() {
        // Walks the public static fields and keeps those holding a ConfigValue. The JDK does not
        // promise getFields() returns fields in declaration order, so this map's order may differ
        // from the source.
        Map<String, ModConfigSpec.ConfigValue<?>> out = new LinkedHashMap<>();
        for (Field f : StreamsConfigNeo.class.getFields()) {
            try {
                // The key is the last path segment: the path [performance, plateSize] gives
                // plateSize. Two settings with the same last segment would share one entry, the
                // later one replacing the earlier.
                if (f.get(null) instanceof ModConfigSpec.ConfigValue<?> v) out.put(v.getPath().get(v.getPath().size() - 1), v);
            } catch (IllegalAccessException e) {
                // getFields() returns only public fields of this class, and get(null) reads them
                // as statics. An access failure is rethrown unchecked and aborts the whole
                // collection.
                throw new IllegalStateException(e);
            }
        }
        return out;
    }
}

package dev.pritavan.client;

import dev.pritavan.core.config.QualityPreset;
import dev.pritavan.core.config.WatershedSize;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Everything the in-game settings screen shows, in one place. An entry says which tab a setting is
 * on, what kind of control it uses, and its detail text. A key not catalogued here still gets a
 * plain entry from {@link #of}.
 */
public final class SettingsCatalog {

    // The tab names.
    public static final String PERFORMANCE = "Performance & planning";
    public static final String SHAPE = "Stream shaping";
    public static final String BANKS = "Decoration";
    public static final String WATER = "Water";
    public static final String MODS = "Mods";
    public static final String EFFECTS = "Effects";
    public static final String OTHER = "Other";

    private SettingsCatalog() {}

    /**
     * The order of this list is the order of the tabs. Keys not catalogued always land on OTHER.
     */
    public static final List<String> TABS =
            List.of(PERFORMANCE, SHAPE, BANKS, WATER, MODS, EFFECTS, OTHER);

    /** How a setting's value is drawn. */
    public enum Kind { TOGGLE, CHOICE, SLIDER, TEXT }

    /** What a setting costs when it is on: a label and its list colour. */
    public enum Cost {
        HIGH("high", "High", -2079686),
        MEDIUM("medium", "Medium", -881624),
        LOW("low", "Low", -863942),
        NONE("little to none", "None", -11751600),
        BOOST("faster when on", "Faster", -13912664),
        BIG_BOOST("much faster when on", "Much faster", -6596144);

        public final String label;
        /** The short word for this cost. */
        public final String key;
        public final int colour;
        Cost(String label, String key, int colour) {
            this.label = label;
            this.key = key;
            this.colour = colour;
        }
    }

    /**
     * A planning preset: a named set of four planning settings. {@link #values} gives each
     * setting key with its stored string.
     */
    public record Preset(String name, String size, String accuracy, int shortest, int smallestLake) {
        /**
         * Keys must match the catalogued setting keys. For DEFAULT_PRESET the size and accuracy
         * strings are null.
         */
        public String[][] values() {
            return new String[][] {
                    {"watershedSize", size},
                    {"terrainAccuracyLevel", accuracy},
                    {"minStreamLength", Integer.toString(shortest)},
                    {"lakeMinArea", Integer.toString(smallestLake)}};
        }
    }

    /** The default values; watershed size and terrain accuracy are left unset. */
    public static final Preset DEFAULT_PRESET = new Preset("Default", null, null, 75, 1024);

    /** The named world-scale presets, smallest scale first. */
    public static final java.util.List<Preset> PRESETS = java.util.List.of(
            new Preset("Small scale, light", "BLOCKS_512", "POTATO", 50, 512),
            new Preset("Small scale, detailed", "BLOCKS_512", "HIGH", 50, 512),
            DEFAULT_PRESET,
            new Preset("Large scale, light", "BLOCKS_1536", "LOW", 150, 1500),
            new Preset("Large scale, detailed", "BLOCKS_1536", "HIGH", 150, 1500),
            new Preset("Massive world", "BLOCKS_4096", "POTATO", 300, 2000),
            new Preset("Massive scale, overnight pregen", "BLOCKS_8192", "EXTREME", 300, 2000));
    /**
     * No preset has this name, so preset(CUSTOM_PRESET) returns null.
     */
    public static final String CUSTOM_PRESET = "Custom";

    /**
     * Returns null for any name not in PRESETS, and also for a null name.
     */
    public static Preset preset(String name) {
        for (Preset p : PRESETS) if (p.name().equals(name)) return p;
        return null;
    }

    public static final class Entry {
        public final String key;
        public final String name;
        public final String tab;
        public final Kind kind;
        /** "Stored value → shown text" for choices; empty otherwise. */
        public final Map<String, String> choices = new LinkedHashMap<>();
        /** Slider ladder when it is not continuous-percent. */
        public double[] stops = new double[0];
        public boolean whole;
        public String unit = "";
        public boolean asPercentOfOne;
        public Cost cost = Cost.NONE;
        /** Slides between min and max as a percentage instead of along stops. */
        public boolean continuous;
        /**
         * Only max gets an initial value. min starts at 0.0.
         */
        public double min, max = 1.0;
        /** The screen shows this / stored — for values better read as their own opposite. */
        public double inverseOf;
        /** Multiplier applied when drawing the value; 1 for most settings. */
        public double shownTimes = 1.0;
        /** Extra lines describing the setting. */
        public String[] note;
        /** The value is an area; it is shown as its square root, in blocks across. */
        public boolean across;
        /** Section heading shown above this setting. */
        public String heading;
        /** A new page starts at this setting. */
        public boolean newPage;
        /** Marks the setting as one each player sets for themselves. */
        public boolean playersOwn;

        /**
         * Replaces any earlier lines rather than adding to them.
         */
        Entry note(String... lines) { note = lines; return this; }

        /** The value to show for a stored number: inverted for settings read as their opposite. */
        public double shownOf(double stored) {
            // Values below zero or at zero have no inverse, so they show as the slider's top end.
            // With inverseOf 0.75, a stored 0.75 shows as 1.0 and 0.375 shows as 2.0.
            return inverseOf > 0 ? (stored > 0 ? inverseOf / stored : max) : stored;
        }
        /** The stored part-of-one for a shown number — four decimals when inverted again, else two. */
        public String storeShown(double shown) {
            if (inverseOf > 0) {
                // Reverses shownOf. The floor of 0.01 keeps a shown zero from dividing by zero. A
                // shown 2.0 stores 0.75 / 2.0 = 0.375, kept to four decimals so the round trip
                // stays close.
                return Double.toString(Math.round((inverseOf / Math.max(0.01, shown)) * 10000) / 10000.0);
            }
            // Without inversion the shown fraction is stored as it is, to two decimals: 0.456
            // becomes 0.46.
            return Double.toString(Math.round(shown * 100) / 100.0);
        }
        Entry heading(String title) { heading = title; return this; }
        Entry newPage() { newPage = true; return this; }
        Entry playersOwn() { playersOwn = true; return this; }
        Entry cost(Cost c) { cost = c; return this; }
        Entry(String key, String name, String tab, Kind kind) {
            this.key = key; this.name = name; this.tab = tab; this.kind = kind;
        }

        /** The ladder with the live value folded in, so a hand-set number sits on a notch. */
        public double[] stopsWith(double... extra) {
            List<Double> all = new ArrayList<>();
            for (double s : stops) all.add(s);
            for (double e : extra) {
                boolean have = false;
                // Values within 1e-9 of a notch count as that notch, so floating-point noise adds
                // no near-duplicate stop. NaN is never added, so an unset live value leaves the
                // ladder unchanged.
                for (double s : all) have |= Math.abs(s - e) < 1e-9;
                if (!have && !Double.isNaN(e)) all.add(e);
            }
            // The result is always ascending, whatever order the stops and extras came in.
            all.sort(Double::compare);
            double[] out = new double[all.size()];
            for (int i = 0; i < out.length; i++) out[i] = all.get(i);
            return out;
        }

        /** The stored value given as the text the screen shows. */
        public String show(double v) {
            // The checks run in this order, so a continuous setting ignores across, shownTimes and
            // unit. It is the only branch that applies inverseOf.
            if (continuous) return Math.round(shownOf(v) * 100) + "%";
            if (asPercentOfOne) return Math.round(v * 100) + "%";
            // The square root is rounded: 1024 shows as 32 blocks across, and 1500 (about 38.7)
            // shows as 39.
            if (across) return Math.round(Math.sqrt(v)) + " blocks across";
            // shownTimes only scales what is drawn. store() still writes the raw value.
            double s = v * shownTimes;
            // A whole number prints with no decimals even when the setting is not whole: 2.0 shows
            // as "2", while 0.21 shows as "0.21".
            String n = (whole || s == Math.rint(s))
                    ? Long.toString(Math.round(s)) : trim(s);
            // % and x attach with no space — "75%", not "75 %".
            return unit.isEmpty() ? n
                    : unit.equals("%") || unit.equals("x") ? (n + unit) : (n + " " + unit);
        }

        /** The stored text for a value: rounded when the setting is whole. */
        public String store(double v) {
            // Whole settings round half up, so 2.5 is stored as "3". Others keep Double.toString's
            // form, such as "0.5".
            return whole ? Long.toString(Math.round(v)) : Double.toString(v);
        }
    }

    /** Drop pointless trailing zeros so 0.500 shows as 0.5 and 300.000 as 300. */
    private static String trim(double v) {
        // Locale.ROOT always gives a '.' separator. A comma-decimal locale would give the loop no
        // '.' to find, and the zeros would stay.
        String s = String.format(java.util.Locale.ROOT, "%.3f", v);
        while (s.contains(".") && (s.endsWith("0") || s.endsWith("."))) s = s.substring(0, s.length() - 1);
        return s;
    }

    /**
     * Insertion order is the declaration order in the static block, and order() counts positions
     * in it. Registering a key twice replaces the entry but keeps its first position.
     */
    private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>();

    /** The planning preset selector; not part of the catalogued entries. */
    public static final Entry PRESET = new Entry("preset", "Preset", PERFORMANCE, Kind.CHOICE);

    private static Entry toggle(String tab, String key, String name) {
        Entry e = new Entry(key, name, tab, Kind.TOGGLE);
        ENTRIES.put(key, e);
        return e;
    }

    private static Entry text(String tab, String key, String name) {
        Entry e = new Entry(key, name, tab, Kind.TEXT);
        ENTRIES.put(key, e);
        return e;
    }

    private static Entry choice(String tab, String key, String name, String... pairs) {
        Entry e = new Entry(key, name, tab, Kind.CHOICE);
        // Pairs are stored value then shown text. An odd trailing element has no partner and is
        // dropped.
        for (int i = 0; i + 1 < pairs.length; i += 2) e.choices.put(pairs[i], pairs[i + 1]);
        ENTRIES.put(key, e);
        return e;
    }

    private static Entry slider(String tab, String key, String name, String unit, boolean whole, double... stops) {
        Entry e = new Entry(key, name, tab, Kind.SLIDER);
        e.stops = stops;
        e.whole = whole;
        e.unit = unit;
        ENTRIES.put(key, e);
        return e;
    }

    private static Entry percent(String tab, String key, String name, int minPercent, int maxPercent) {
        Entry e = new Entry(key, name, tab, Kind.SLIDER);
        e.continuous = true;
        // Bounds are kept as parts of one: 25..300 becomes 0.25..3.0. For inverted settings they
        // are in shown terms, which is why shownOf falls back to max.
        e.min = minPercent / 100.0;
        e.max = maxPercent / 100.0;
        ENTRIES.put(key, e);
        return e;
    }

    /** The order a known key appears at — its declaration index, for a stable list. */
    public static int order(String key) {
        int i = 0;
        for (String known : ENTRIES.keySet()) {
            if (known.equals(key)) return i;
            i++;
        }
        // Keys not catalogued all share this value, so they sort after every known key. The lookup
        // is a linear scan of the map.
        return Integer.MAX_VALUE;
    }

    /**
     * One array is shared by both biome choices, so they always list the same options.
     */
    private static final String[] RIVER_BIOME = {
            "0", "Off", "1", "Matching river biome", "2", "River biome, land colours"};

    static {
        // Performance & planning listing.
        toggle(PERFORMANCE, "generateStreams", "Streams").cost(Cost.HIGH);
        Entry accuracy = choice(PERFORMANCE, "terrainAccuracyLevel", "Terrain accuracy").cost(Cost.HIGH);
        // Options follow the enum's declaration order. Names are turned into words by title(), so
        // "EXTREME" becomes "Extreme".
        for (QualityPreset p : QualityPreset.values()) accuracy.choices.put(p.name(), title(p.name()));
        Entry size = choice(PERFORMANCE, "watershedSize", "Stream system size").cost(Cost.MEDIUM);
        for (WatershedSize w : WatershedSize.values())
            size.choices.put(w.name(), w.name().replace("BLOCKS_", "") + " blocks");
        toggle(PERFORMANCE, "fastTerrainEstimate", "Estimate terrain when possible").cost(Cost.BIG_BOOST);
        toggle(PERFORMANCE, "adaptiveGridRead", "Detailed terrain reading").cost(Cost.MEDIUM);
        choice(PERFORMANCE, "terrainFit", "Fit streams to terrain",
                "-1", "Auto", "0", "Off", "2", "Light", "4", "Close").cost(Cost.MEDIUM);
        choice(PERFORMANCE, "riverDrainageSize", "River current reach",
                "1", "1 stream system", "2", "2 stream systems", "3", "4 stream systems").cost(Cost.MEDIUM);
        toggle(PERFORMANCE, "fastChunkLoading", "Faster chunk loading").cost(Cost.BOOST);
        toggle(PERFORMANCE, "alignReadPoints", "Read terrain on its 4-block grid").cost(Cost.BIG_BOOST);
        toggle(PERFORMANCE, "legacyStreamShaping", "Stream shapes from before 2.14").cost(Cost.LOW);
        percent(PERFORMANCE, "wetnessMultiplier", "Amount of water", 25, 300).cost(Cost.MEDIUM).newPage();
        percent(PERFORMANCE, "wetnessDryFloor", "Less water in dry climates", 0, 100).cost(Cost.LOW);
        // Shown inverted: a lower stored value means more branching.
        Entry branching = percent(PERFORMANCE, "growDensity", "Stream branching", 40, 300)
                .cost(Cost.MEDIUM)
                .note("How much streams branch. Higher = more small tributaries, and more planning work.",
                        "100% is the default.",
                        "Takes effect in new worlds. Existing land keeps its streams.");
        // A stored 0.75 shows as 100%, which matches the "100% is the default" note. Raising the
        // shown value lowers the stored one.
        branching.inverseOf = 0.75;
        slider(PERFORMANCE, "minStreamLength", "Shortest stream", "blocks", true,
                0, 10, 20, 30, 50, 75, 100, 150, 200, 300, 500, 750, 1000);
        choice(PERFORMANCE, "minLengthScope", "Shortest stream applies to",
                "1", "Ocean", "2", "Ocean and rivers", "3", "Ocean, rivers, lakes");
        text(PERFORMANCE, "outletBiomes", "Biomes streams can end in");
        text(PERFORMANCE, "streamBiomeBlacklist", "Biomes without streams");
        toggle(PERFORMANCE, "connectNearbyWater", "Join dead ends (experimental)").cost(Cost.MEDIUM);
        choice(PERFORMANCE, "connectRadius", "Dead-end search distance",
                "-1", "Auto", "64", "64 blocks", "128", "128 blocks", "256", "256 blocks").cost(Cost.LOW);
        toggle(PERFORMANCE, "generateLakes", "Lakes").cost(Cost.HIGH).newPage().heading("Lakes");
        Entry smallest = slider(PERFORMANCE, "lakeMinArea", "Smallest lake", "", false,
                256, 512, 1024, 1500, 2000, 4096).cost(Cost.MEDIUM)
                .note("The smallest basin that becomes a lake, by how far across it is.",
                        "A deep pit in the path of a stream fills as a plunge pool whatever its size.",
                        "Takes effect in new worlds. Existing land keeps its streams.");
        // Stored values are areas, so the 1024 notch shows as 32 blocks across.
        smallest.across = true;
        // Stored values are areas written as doubles, such as 16384.0 = 128 × 128, so the labels
        // give the side length. "0.0" is Auto.
        choice(PERFORMANCE, "lakeMaxArea", "Largest lake",
                "0.0", "Auto", "16384.0", "128 blocks across", "65536.0", "256 blocks across",
                "262144.0", "512 blocks across").cost(Cost.LOW)
                .note("The largest lake allowed, by how far across it is. Auto = automatic.",
                        "Takes effect in new worlds. Existing land keeps its streams.");
        toggle(PERFORMANCE, "offloadRegionBuilds", "Players help prepare streams").cost(Cost.BIG_BOOST).newPage();
        toggle(PERFORMANCE, "helpPrepareRegions", "Help servers prepare streams").cost(Cost.MEDIUM).playersOwn();
        choice(PERFORMANCE, "helpRegionsAtOnce", "Areas to help with at once",
                "1", "1", "2", "2", "3", "3").cost(Cost.MEDIUM).playersOwn();

        // Stream shaping listing.
        percent(SHAPE, "widthScale", "Stream width", 50, 200).cost(Cost.LOW);
        slider(SHAPE, "baseWidth", "Width at the source", "blocks", false, 0.2, 0.4, 0.6, 0.8, 1.0);
        // With shownTimes 2, the stored notches 8..32 show as 16..64 blocks.
        Entry widest = slider(SHAPE, "maxWidth", "Widest stream", "blocks", false,
                8, 12, 16, 24, 32).cost(Cost.LOW)
                .note("The widest a stream can get, bank to bank.",
                        "Takes effect in new worlds. Existing land keeps its streams.");
        // maxWidth is stored in side-widths (half the bank); the screen shows whole streams.
        widest.shownTimes = 2.0;
        percent(SHAPE, "meanderStrength", "Winding", 0, 200);
        percent(SHAPE, "streamDepth", "Channel depth", 10, 50);
        percent(SHAPE, "widthFollowsSlope", "Narrower on steep ground", 0, 100);
        percent(SHAPE, "widthFollowsClimate", "Wider in wet biomes", 0, 100);
        percent(SHAPE, "widthVariation", "Width varies along the stream", 0, 100);
        percent(SHAPE, "depthFollowsTerrain", "Deeper on steep ground", 0, 100);
        percent(SHAPE, "bendAsymmetry", "Deep outer bends", 0, 100);
        percent(SHAPE, "channelBars", "Gravel bars", 0, 100);
        percent(SHAPE, "deltaMouths", "Deltas at stream mouths", 0, 100);
        toggle(SHAPE, "containmentBerm", "Hold water in on slopes");
        slider(SHAPE, "bankNoise", "Ragged bank edges", "blocks", false, 0.0, 0.1, 0.21, 0.4, 0.6, 1.0);
        choice(SHAPE, "rebiomeStreams", "Stream biome", RIVER_BIOME);
        choice(SHAPE, "rebiomeLakes", "Lake biome", RIVER_BIOME);

        // Decoration listing.
        toggle(BANKS, "customBanks", "Bank materials").cost(Cost.LOW);
        choice(BANKS, "allWaterBanks", "Bank materials on other water",
                "0", "Off", "1", "Rivers, lakes, ponds", "2", "Also ocean shores").cost(Cost.LOW);
        choice(BANKS, "bankFeatures", "Bank scenery",
                "0", "Off", "1", "Streams", "2", "Streams and lakes", "3", "All water").cost(Cost.LOW);
        choice(BANKS, "vegetation", "Streamside plants",
                "0", "Off", "1", "Grass and ferns", "2", "Also biome plants").cost(Cost.LOW);
        choice(BANKS, "allWaterFlora", "Plants beside other water",
                "0", "Off", "1", "Grass and ferns", "2", "Also biome plants").cost(Cost.LOW);
        slider(BANKS, "floraRadius", "Plant reach from water", "blocks", true, 2, 3, 5, 8, 12).cost(Cost.LOW);
        slider(BANKS, "bankGrassPercent", "Bank grass density", "%", true, 0, 10, 20, 40, 60, 80, 100);
        slider(BANKS, "biomeBoostPercent", "Biome plant density", "%", true, 0, 2, 5, 10, 20, 40).cost(Cost.LOW);
        text(BANKS, "biomeBoostBlacklist", "Biome plants to leave out");
        choice(BANKS, "underwaterFlora", "Underwater plants",
                "0", "Off", "1", "Lakes", "2", "Lakes and streams", "3", "All water").cost(Cost.LOW);
        slider(BANKS, "underwaterFloraPercent", "Underwater plant density", "%", true,
                0, 10, 20, 35, 50, 75, 100);
        text(BANKS, "underwaterFloraBiomeBlacklist", "Biomes without underwater plants");

        // Water listing.
        toggle(WATER, "vanillaWaterFlow", "Flowing water").cost(Cost.LOW);
        toggle(WATER, "flowVanillaRivers", "Vanilla rivers flow too").cost(Cost.MEDIUM);
        toggle(WATER, "riverSeamAgreement", "Rivers keep one direction");
        toggle(WATER, "spillOverWater", "Water flows across pools").cost(Cost.LOW);
        toggle(WATER, "spillOnStreamsOnly", "Only where there is a current");
        toggle(WATER, "boatsFloatOnFlowingWater", "Boats float on currents");
        toggle(WATER, "waterMobsIgnoreFlow", "Fish hold against currents");
        slider(WATER, "itemDriftSpeed", "Item drift speed", "blocks/s", false,
                0, 0.5, 1, 1.5, 2, 3, 4);
        percent(WATER, "playerPush", "Current strength on players", 0, 400).playersOwn();
        percent(WATER, "boatPush", "Current strength on boats", 0, 400).playersOwn();
        percent(WATER, "mobPush", "Current strength on mobs", 0, 400);
        text(WATER, "mobsHoldInCurrent", "Mobs that never drift");
        text(WATER, "mobsDriftInCurrent", "Mobs that always drift");

        // Mods listing.
        toggle(MODS, "reterraforgedCompat", "Follow ReTerraForged terrain");
        choice(MODS, "physicsModWater", "Physics Mod water on streams",
                "0", "Both effects", "1", "Physics Mod's", "3", "This mod's").playersOwn();
        slider(MODS, "vesselDriftSpeed", "Sable vessel drift speed", "blocks/s", false,
                0, 10, 20, 30, 45, 60);
        toggle(MODS, "partnerParticles", "Effective and Particular integration");
        choice(MODS, "waterfallFoam", "Waterfall foam",
                "0", "None", "1", "Their particles", "2", "Our particles", "3", "Both");
        toggle(MODS, "bakedFluidWhenFlowingFluids", "Stream water with Flowing Fluids");
        toggle(MODS, "forceBakedFluid", "Always use stream water");

        // Effects listing.
        percent(EFFECTS, "waterAmbience", "Water sound volume", 0, 200);
        choice(EFFECTS, "streamBubbles", "Bubbles and splashes",
                "0", "Off", "1", "Simple", "2", "Flowing").cost(Cost.MEDIUM);
        toggle(EFFECTS, "streamDebris", "Drifting sticks and leaves").cost(Cost.LOW);
        percent(EFFECTS, "particleSize", "Spray droplet size", 50, 200);
        percent(EFFECTS, "particleDensity", "Amount of spray", 0, 200).cost(Cost.MEDIUM);
        slider(EFFECTS, "maxStreamParticlesPerTick", "Particle limit", "", true,
                0, 250, 500, 1000, 2000, 3000, 5000).cost(Cost.MEDIUM);
        choice(EFFECTS, "streamParticleScanRadius", "Spray on distant waterfalls",
                "0", "Nearby only", "64", "64 blocks", "128", "128 blocks", "256", "256 blocks",
                "384", "384 blocks", "512", "512 blocks").cost(Cost.LOW);
        toggle(EFFECTS, "particlesOnVanillaWater", "Spray on vanilla waterfalls").cost(Cost.LOW);
        toggle(EFFECTS, "serverStreamParticles", "Spray for players on this server");

        // Other listing.
        toggle(OTHER, "welcomeMessage", "Welcome message");
        toggle(OTHER, "loadingNotice", "Progress on loading screen");
    }

    /** A constant name in words: the first letter up, the underscores down. */
    private static String title(String constant) {
        String s = constant.toLowerCase(java.util.Locale.ROOT).replace('_', ' ');
        // The empty check keeps charAt(0) from throwing on an empty constant.
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * The entry for a key, or one derived from the value when the key is not catalogued —
     * so an unknown setting still appears, with a plain title from its identifier.
     */
    public static Entry of(String key, String currentValue) {
        Entry known = ENTRIES.get(key);
        if (known != null) return known;
        // The match ignores case. A null value is neither "true" nor "false", so it gets a text
        // entry.
        boolean bool = "true".equalsIgnoreCase(currentValue) || "false".equalsIgnoreCase(currentValue);
        // A fresh entry is built on each call and is never registered. Its cost is NONE, and
        // order() puts it last.
        return new Entry(key, humanise(key), OTHER, bool ? Kind.TOGGLE : Kind.TEXT);
    }

    /** A camelCase key in words: a space before each capital, first letter up. */
    private static String humanise(String key) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            // Each capital gets its own space, so "lakeMinArea" becomes "Lake min area" and a run
            // of capitals splits letter by letter.
            if (Character.isUpperCase(c) && i > 0) out.append(' ').append(Character.toLowerCase(c));
            else out.append(i == 0 ? Character.toUpperCase(c) : c);
        }
        return out.toString();
    }
}

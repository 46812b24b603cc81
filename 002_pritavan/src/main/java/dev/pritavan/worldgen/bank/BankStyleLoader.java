/*
 * Seeds a per-instance config folder with a README, a guide and reference copies of the bundled
 * default bank styles, and loads the user's override styles from the JSON files at that folder's
 * top level. configStyles loads lazily and caches the result; the load first runs the seeding
 * pass, then lists the folder, parses each file with Gson and decodes it through BankStyle.CODEC,
 * skipping and logging any file that fails. Seeding is guarded by a flag under the class monitor,
 * so it does at most one pass per run, whether seed() or the first load triggers it. Seeding never
 * overwrites a file that already exists.
 */
package dev.pritavan.worldgen.bank;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import dev.pritavan.Constants;
import dev.pritavan.platform.Services;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Loads user {@link BankStyle} overrides from a config folder, and seeds that folder with (a) reference copies
 * of the default styles and (b) a README and a guide explaining them.
 *
 * <p><b>Folder:</b> {@code config/pritavan/bank_styles/}. Every {@code *.json} directly in that folder
 * is parsed as a {@link BankStyle}.
 *
 * <p><b>Resources:</b> {@link #DEFAULT_FILES} lists the default style JSONs bundled at
 * {@code /data/pritavan/pritavan/bank_style/} in the jar. They're copied into
 * {@code config/pritavan/bank_styles/examples/} -- a reference folder the loader does NOT read -- so a
 * user can see which style each biome uses and copy any of them UP a level to override it. Only files directly
 * in the main folder are loaded.
 */
public final class BankStyleLoader {

    /** Default style JSONs seeded into the config folder (names match the resource files). */
    private static final String[] DEFAULT_FILES = {
            "default.json",
            "climate_dry.json", "climate_wet.json", "climate_snowy.json", "climate_sandy.json",
            "plains.json", "plains_c.json", "forest.json", "deciduous.json", "dark_forest.json", "meadow.json",
            "cherry_grove.json", "savanna.json",
            "river.json", "river_c.json",
            "taiga.json", "taiga_c.json", "jungle.json", "swamp.json", "mangrove_swamp.json",
            "desert.json", "beach.json", "badlands.json",
            "stony_shore.json", "windswept.json", "stony_peaks.json", "snowy.json", "snowy_beach.json",
            "frozen_river.json", "mushroom_fields.json",
            "ocean.json", "ocean_c.json", "ocean_deep.json", "ocean_warm.json", "ocean_cold.json",
            "ocean_frozen.json"
    };
    /**
     * Absolute classpath prefix: the leading slash makes getResourceAsStream resolve from the
     * classpath root rather than from this class's package, and the trailing slash lets a bare
     * file name be appended directly.
     */
    private static final String RESOURCE_DIR = "/data/pritavan/pritavan/bank_style/";

    /**
     * Null means "not loaded yet". It is volatile so the unlocked read in configStyles sees a
     * fully built list once another thread has published it.
     */
    private static volatile List<BankStyle> configCache;
    /**
     * Only read and written inside the static synchronized seedConfigFolder, so the class monitor
     * guards it and it needs no volatile. It is set to true before the work starts, so a pass that
     * fails with an IOException is not tried again in the same run.
     */
    private static boolean seeded;

    /**
     * Static-only holder; the private constructor stops instances from being created.
     */
    private BankStyleLoader() {
    }

    /** Seed the config folder (once per run). */
    public static void seed() {
        // Lets seeding happen before any style is loaded. A later configStyles call then finds the
        // flag set and skips the second pass.
        seedConfigFolder(configFolder());
    }

    /**
     * The user config overrides, loaded once and cached.
     */
    public static List<BankStyle> configStyles() {
        // Double-checked locking: a single volatile read into a local covers the common
        // already-loaded case without taking the lock.
        List<BankStyle> cached = configCache;
        if (cached != null) return cached;
        // This is the same monitor that the static synchronized seedConfigFolder uses. The nested
        // call from loadConfigStyles re-enters it, and Java monitors allow re-entry, so this does
        // not deadlock.
        synchronized (BankStyleLoader.class) {
            // Checked again under the lock, so two threads that both saw null still load only
            // once. An empty result is cached too, so a folder with no valid files is not
            // re-listed in this run.
            if (configCache == null) configCache = loadConfigStyles();
            // Every caller gets this same list instance for the rest of the run. Files edited
            // afterwards take effect only after a restart.
            return configCache;
        }
    }

    /**
     * For example, a platform config directory of config/ gives config/pritavan/bank_styles.
     */
    private static Path configFolder() {
        return Services.PLATFORM.configDir().resolve("pritavan").resolve("bank_styles");
    }

    // ---- loading the copies the user edits ----------------------------------------------------------------

    private static List<BankStyle> loadConfigStyles() {
        // The folder is computed once here and shared by the seeding, listing and log messages
        // below.
        Path dir = configFolder();
        // Seeding runs first so that on a fresh instance the folder exists before Files.list. If
        // seeding could not create it, Files.list throws below and the method returns an empty
        // list.
        seedConfigFolder(dir);

        List<BankStyle> out = new ArrayList<>();
        // Files.list is not recursive, so the examples/ subfolder and its contents are never read;
        // only direct entries are. The try-with-resources closes the directory stream, which holds
        // an open handle until it is closed.
        try (Stream<Path> paths = Files.list(dir)) {
            // The suffix match is case-sensitive: "river.JSON" is ignored. A directory whose name
            // ends in .json passes this filter, but then fails in readString and is caught below.
            paths.filter(p -> p.getFileName().toString().endsWith(".json"))
                    .sorted()
                    .forEach(p -> {
                        // The per-file try means one broken file is logged and skipped while the
                        // rest still load.
                        try {
                            // Reads the whole file as UTF-8. Malformed JSON makes Gson throw an
                            // unchecked syntax exception, which the catch (Exception) below
                            // handles.
                            JsonElement el = JsonParser.parseString(Files.readString(p));
                            // The codec turns the JSON tree into a BankStyle. It reports failure
                            // as an error inside the DataResult rather than by throwing, so both
                            // branches below are needed.
                            DataResult<BankStyle> result = BankStyle.CODEC.parse(JsonOps.INSTANCE, el);
                            // Only a fully successful decode is kept; any error result, even one
                            // that carries a partial value, takes the warning branch.
                            if (result.result().isPresent()) {
                                out.add(result.result().get());
                            } else {
                                // Logs the codec's own error message. The "unknown error" fallback
                                // covers a result that has neither a value nor an error present.
                                Constants.LOG.warn("Stream bank override {} failed to parse: {}", p.getFileName(),
                                        result.error().map(e -> e.message()).orElse("unknown error"));
                            }
                        } catch (Exception e) {
                            // Catches I/O failures and the parser's runtime exceptions alike. The
                            // exception is passed as the last argument so the logger prints its
                            // stack trace.
                            Constants.LOG.warn("Failed to read stream bank override {}", p, e);
                        }
                    });
        } catch (IOException e) {
            // Reached when the folder itself cannot be listed, for example when seeding failed to
            // create it. The method then returns whatever was collected, which is an empty list.
            Constants.LOG.warn("Failed to list stream bank overrides in {}", dir, e);
        }

        // Only a non-empty result is announced; an empty folder loads silently.
        if (!out.isEmpty()) {
            Constants.LOG.info("Loaded {} stream bank override(s) from {}", out.size(), dir);
        }
        // Returns a plain ArrayList in sorted file order. configStyles stores it in the cache as
        // it is.
        return out;
    }

    // ---- seeding -------------------------------------------------------------------------------------------

    /**
     * Setup of the config folder: a README and a guide, plus an {@code examples/} subfolder holding the default
     * style JSONs the loader does NOT read. Files that already exist are left untouched; the flag keeps this to
     * one pass per run.
     */
    private static synchronized void seedConfigFolder(Path dir) {
        // Set before any I/O, so a second caller, whether seed() or the first load, returns at
        // once even if this pass threw.
        if (seeded) return;
        seeded = true;
        try {
            // A no-op when the folder already exists. It also creates the pritavan parent
            // if needed.
            Files.createDirectories(dir);
            // writeIfAbsent keeps any edits the user made to these files. Only a missing file is
            // written again, for example after the user deletes it.
            writeIfAbsent(dir.resolve("README.md"), README_TEXT);
            writeIfAbsent(dir.resolve("GUIDE.md"), GUIDE);

            // Reference copies of the defaults, out of the load path (the loader only reads top-level files).
            Path examples = dir.resolve("examples");
            // Created separately because createDirectories on the top folder does not create this
            // child.
            Files.createDirectories(examples);
            // Each listed name is copied on its own. A resource missing from the jar skips only
            // that one file; it does not stop the loop.
            for (String name : DEFAULT_FILES) {
                // For example, RESOURCE_DIR + "river.json" gives
                // "/data/pritavan/pritavan/bank_style/river.json".
                String json = readBundledResource(RESOURCE_DIR + name);
                // readBundledResource returns null for both a missing resource and a read error,
                // and has already logged the cause, so here the file is simply not written.
                if (json != null) {
                    // An existing example is left alone, so a user's edits inside examples/
                    // survive restarts. Because examples/ is not read, such edits have no effect
                    // on which styles load.
                    writeIfAbsent(examples.resolve(name), json);
                }
            }
        } catch (IOException e) {
            // Any I/O failure, in creating folders or writing a file, ends the whole pass; files
            // written before the failure stay in place.
            Constants.LOG.warn("Failed to seed stream bank config in {}", dir, e);
        }
    }

    /**
     * Returns the resource as a UTF-8 string, or null after logging when it cannot be found or
     * read.
     */
    private static String readBundledResource(String path) {
        // getResourceAsStream returns null instead of throwing for an absent resource. A
        // try-with-resources on null is legal and simply skips the close.
        try (InputStream in = BankStyleLoader.class.getResourceAsStream(path)) {
            // The null check must come before readAllBytes, which would otherwise throw a
            // NullPointerException.
            if (in == null) {
                Constants.LOG.warn("Bundled bank style {} not found on the classpath", path);
                return null;
            }
            // Reads the whole stream into memory. The bundled style files are small JSON
            // documents, so this is a single read.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Read errors are logged with a stack trace. The null result lets seeding go on with
            // the remaining files.
            Constants.LOG.warn("Failed to read bundled bank style {}", path, e);
            return null;
        }
    }

    /**
     * Creates or replaces a file only when nothing exists at the path. IOException is passed up so
     * the caller can stop its seeding pass.
     */
    private static void writeIfAbsent(Path p, String s) throws IOException {
        // Check-then-write: an existing file, including one the user edited, is never replaced.
        if (!Files.exists(p)) {
            // Files.writeString encodes in UTF-8 and creates the file. Its parent folder must
            // already exist, which the createDirectories calls in seedConfigFolder ensure.
            Files.writeString(p, s);
        }
    }

    /** Written to the config folder as README.md; reference-only (not loaded). Documents how to override. */
    private static final String README_TEXT = """
            # Streams Reflowing -- bank styles (config overrides)

            A **bank style** is the blocks a stream lays where it cut into the ground (streambed / waterline / bank).

            > **Full guide** (every field, more examples, datapacks, and bank features too): see `GUIDE.md` in this
            > folder. This file is the quick reference.

            The shipped defaults are NOT in this folder -- they're built into the mod as a datapack, and any other mod
            or datapack can add to or override them. This folder is YOUR override layer, applied on top of all of that:
            anything you put here wins over a datapack style of equal specificity, so it's the final say.

            ## How to override
            1. Look in `examples/` -- it's a read-only copy of every shipped default, so you can see exactly what each
               biome uses. 2. Copy a file UP into this folder (or write your own) and edit it. 3. Relaunch.

            (Files in `examples/` are reference-only and are NOT loaded. Only top-level `*.json` here is active.)

            ## Which style a stream uses (by specificity)
            1. **Exact biome** (`biomes`) wins over every tag style.   2. Else the **most-specific tag** match (a `tags`
            style matches only if the biome has EVERY listed tag; most tags wins).   3. Else the **catch-all**
            (no `biomes`/`tags`). At each level, a config style here beats a datapack one.

            ## Turning things off
            - `enabled: false` -- leave the carve completely RAW in those biomes (e.g. badlands, to show its strata).
            - `bed_enabled` / `waterline_enabled` / `bank_enabled` (each default true) -- turn off a single ZONE to keep
              the natural terrain there (the shipped `default` + `climate_*` styles disable the bank this way).

            ## Fields
            - `biomes` : exact biome ids.   `tags` : biome tags the biome must ALL have (more tags = more specific).
            - `exclude_biomes` / `exclude_tags` : biomes/tags to SKIP this style for, applied on top of the match above
              -- a broad tag style can carve out exceptions (e.g. "all overworld but not frozen"); the next-best style
              then applies.
            - `bed` / `waterline` / `bank` : the block(s) for each zone. Either ONE id (`"minecraft:mud"`) or a LIST
              (`["minecraft:mud", "minecraft:gravel", "minecraft:mossy_cobblestone"]`) -- a list is split EVENLY per
              column, so that example is 1/3 each. Repeat an id for more shares: `["minecraft:mud", "minecraft:mud",
              "minecraft:gravel"]` is 2/3 mud, 1/3 gravel.
            - `waterline_below` / `waterline_above` : blocks the waterline strip extends below / above the surface.
            - `underwater_noise` / `above_water_noise` : 0..1, how much the zones bleed across the divides (0 = crisp).
            - `point_bar` : block(s) laid on the inner shelf of bends and on mid-channel bars (default: the bed list).
            - `cohesion` : 0..1, how firmly these banks hold -- 0 = loose sand/gravel (streams spread wide, shallow,
              and may bar up), 1 = clay / root-bound soil (narrow, deep, never bars). Omit = inferred from the biome tags.

            ## Shipping a style with a mod / datapack
            Put `<name>.json` files at `data/<namespace>/pritavan/bank_style/` in any datapack or mod jar -- they
            load automatically. Use the `pritavan` namespace with a default's name to override one of ours.
            """;

    /**
     * The full bank guide -- style fields, worked examples, reload/toggles, the datapack how-to, and the bank
     * FEATURE system, in simplified technical English. Seeded to {@code GUIDE.md} in the config folder.
     */
    public static final String GUIDE = """
            # Streams Reflowing — Bank Styles and Bank Features Guide

            This guide tells you how to change the land around your streams. It is written in
            simplified technical English. The sentences are short. Each instruction is one step.

            Streams Reflowing has two systems for the banks:

            - **Bank style** — the blocks of a channel. It sets the block at the streambed, at the
              waterline, and on the bank above the water.
            - **Bank feature** — the plants on a bank. It puts features (for example reeds, bushes, or
              trees) on the land next to the water.

            You edit both systems with JSON files. The JSON is the same for the config folder and for a
            datapack.

            ---

            ## 1. Before you start

            Obey these three rules for both systems.

            1. The mod reads the files one time, at game start.
            2. A change applies to new chunks only. The mod does not change land that exists already.
            3. After you edit a file, load the change again:
               - Config folder: stop the game. Then start the game again.
               - Datapack: run the `/reload` command, or make a new world.

            ---

            ## 2. Two ways to add a file

            You can put a bank style or a bank feature in two places. Use the place that is correct for
            your task.

            | Place | Folder | Use it for |
            |---|---|---|
            | Config folder | `config/pritavan/` on one instance | A quick change on your own game. It wins over a datapack. |
            | Datapack | `data/<namespace>/pritavan/` in a datapack or a mod | A change that you send with a modpack. |

            `<namespace>` is a name that you choose. Use only lowercase letters, numbers, and the
            `_` sign.

            ---

            ## 3. Bank styles

            A bank style skins the carved channel in three zones.

            ```
                    bank         (the cut slope above the water)
               ~~~~~~~~~~~~~~     (the waterline, a strip at the water surface)
                    bed          (the floor below the water)
            ```

            ### 3.1 Where the file goes

            - **Config folder:** `config/pritavan/bank_styles/`
              At the first game start, the mod makes this folder. It puts a `README.md` file and an
              `examples/` folder in it. The `examples/` folder has a copy of each default style. The
              top folder is empty at the start.

              To change a style, do these steps:
              1. Copy a file from the `examples/` folder to the top folder.
              2. Edit the copy in the top folder.

              The mod loads the top-level files only. It does not load the `examples/` folder.

            - **Datapack:** `data/<namespace>/pritavan/bank_style/<name>.json`
              To replace a default style, use the same file name as the default.

            ### 3.2 The fields

            Each field is optional, but you must give at least one block or set `enabled` to `false`.
            Give each block as a block id. The mod uses the default state of the block.

            | Field | Type | Default | Function |
            |---|---|---|---|
            | `biomes` | list of ids | none | Use this style in these exact biomes. |
            | `tags` | list of tags | none | Use this style in a biome that has ALL of these tags. |
            | `exclude_biomes` | list of ids | none | Never use this style in these exact biomes. |
            | `exclude_tags` | list of tags | none | Never use this style in a biome that has ANY of these tags. |
            | `enabled` | true or false | true | Set `false` to leave the carved land raw here. |
            | `bed` | block or list | gravel | The block below the water. |
            | `waterline` | block or list | coarse_dirt | The block at the water surface. |
            | `bank` | block or list | grass_block | The block on the slope above the water. |
            | `bed_enabled` | true or false | true | Set `false` to keep the natural bed block. |
            | `waterline_enabled` | true or false | true | Set `false` to keep the natural waterline block. |
            | `bank_enabled` | true or false | true | Set `false` to keep the natural bank block. |
            | `waterline_below` | number | 1 | How many blocks the waterline goes down into the bed. |
            | `waterline_above` | number | 1 | How many blocks the waterline goes up into the bank. |
            | `underwater_noise` | 0.0 to 1.0 | 0.18 | How much the lower zones mix at the edge. 0 = a sharp line. |
            | `above_water_noise` | 0.0 to 1.0 | 0.18 | How much the upper zones mix at the edge. 0 = a sharp line. |
            | `cohesion` | 0.0 to 1.0 | inferred | How firmly the banks hold. 0 = loose sand or gravel: streams there spread wide and shallow and can form bars. 1 = clay or roots: narrow, deep, no bars. Leave it out and the mod infers it from the biome tags. |
            | `point_bar` | block or list | the bed list | The coarse deposit on the inside of bends and on mid-channel bars (gravel, sand). Only used when the bend or bar settings are on. |

            ### 3.3 More than one block in a zone

            You can put a list of blocks in `bed`, `waterline`, or `bank`. The mod divides the zone into
            equal shares, one share for each block in the list.

            - Example: `["minecraft:gravel", "minecraft:gravel", "minecraft:clay"]` gives two shares of
              gravel and one share of clay.
            - To leave a share natural, put `minecraft:air` in the list. The mod does not change that
              share. Example: `["minecraft:mud", "minecraft:air", "minecraft:air"]` skins one third with
              mud. It leaves two thirds natural.

            ### 3.4 Which style the mod uses

            For each column of a stream, the mod uses one style only. It selects the style by how
            specific the style is. It does not use a priority number.

            1. An exact biome match (`biomes`) wins over all tag matches.
            2. A tag match (`tags`) is good only if the biome has EVERY tag in the list. If more than one
               tag style matches, the style with the most tags wins.
            3. A style with no `biomes` and no `tags` is the default for all biomes.
            4. `exclude_biomes` and `exclude_tags` are a block list. The mod does not use a style for a
               biome on its exclude list. The mod then uses the next style.
            5. A config-folder style wins over a datapack style at the same level.

            To write "all overworld biomes but not frozen biomes", do this:

            ```json
            { "tags": ["minecraft:is_overworld"], "exclude_tags": ["minecraft:is_frozen"] }
            ```

            ### 3.5 Bank style examples

            **Sandy banks in a hot, dry biome:**
            ```json
            {
              "tags": ["minecraft:is_badlands", "minecraft:is_hot"],
              "bed": "minecraft:sand",
              "waterline": "minecraft:sand",
              "bank": "minecraft:sandstone"
            }
            ```

            **Stone mountain streams, but not when frozen. Skin the bed and the waterline. Keep the bank
            natural:**
            ```json
            {
              "tags": ["minecraft:is_mountain"],
              "exclude_tags": ["minecraft:is_frozen"],
              "bed": "minecraft:stone",
              "waterline": "minecraft:gravel",
              "bank_enabled": false
            }
            ```

            **Leave the swamp streams raw:**
            ```json
            { "biomes": ["minecraft:swamp"], "enabled": false }
            ```

            ---

            ## 4. Bank features

            A bank feature puts plants on the land next to the water. The mod ships no bank features. The
            feature pass does nothing until you add a file.

            The mod runs EVERY bank feature that matches a column. There is no selection contest.

            ### 4.1 Where the file goes

            - **Config folder:** `config/pritavan/bank_features/`
              At the first game start, the mod puts a `README.md` file and an `examples/example.json`
              file in this folder. To add a feature, copy the example to the top folder. Then edit it.
              The mod loads the top-level files only.

            - **Datapack:** `data/<namespace>/pritavan/bank_feature/<name>.json`

            ### 4.2 The fields

            | Field | Type | Default | Function |
            |---|---|---|---|
            | `features` | list of ids | none (required) | The placed features to put on the bank. |
            | `biomes` | list of ids | none | Run this feature in these exact biomes. |
            | `tags` | list of tags | none | Run this feature in a biome that has ALL of these tags. |
            | `exclude_biomes` | list of ids | none | Never run this feature in these exact biomes. |
            | `exclude_tags` | list of tags | none | Never run this feature in a biome that has ANY of these tags. |
            | `chance` | 0 to 100 | 100 | The chance, in percent, for each column next to water. |

            You must give the `features` field. If you give no `biomes` and no `tags`, the feature runs
            everywhere.

            ### 4.3 Which columns get the feature

            For a column next to water, the mod runs a feature when both of these are true:

            1. The biome is not excluded. The biome is not in `exclude_biomes`. The biome has none of the
               `exclude_tags`. An exclude always wins.
            2. The biome is included. One of these is true:
               - `biomes` and `tags` are both empty, or
               - the biome is in `biomes`, or
               - the biome has every tag in `tags`.

            Then the mod uses `chance` for each column.

            **Warning:** The mod puts each feature on the bank as it is. The mod checks for solid ground
            below only, so nothing floats. A tree feature makes trees at the water. Use small features
            for the bank, unless you want trees at the water.

            ### 4.4 Bank feature examples

            **Reeds and bushes on overworld banks, but not in frozen biomes:**
            ```json
            {
              "features": ["minecraft:patch_sugar_cane", "minecraft:patch_berry_bush"],
              "tags": ["minecraft:is_overworld"],
              "exclude_tags": ["minecraft:is_frozen"],
              "chance": 30
            }
            ```

            **Palm trees in one modded biome only:**
            ```json
            {
              "features": ["yourmod:palm_tree"],
              "biomes": ["yourmod:tropical_beach"],
              "chance": 15
            }
            ```

            ---

            ## 5. Config toggles

            These options are in the main config file:

            - NeoForge and Forge: `config/pritavan-common.toml`
            - Fabric: `config/pritavan.properties`

            | Option | Values | Default | Function |
            |---|---|---|---|
            | `customBanks` | true or false | true | The main switch for bank styles. Set `false` to show raw carved land. |
            | `allWaterBanks` | -1, 0, 1, 2 | -1 | The range of the bank style and the bank feature pass. |

            The `allWaterBanks` values are:

            - `0` — streams only.
            - `1` — streams, lakes, and ponds.
            - `2` — streams, lakes, ponds, and ocean shores.
            - `-1` — the mod selects the value from the quality preset.

            Bank features have no main switch. They do nothing until you add a file.

            ---

            ## 6. How to make a datapack

            Do these steps to make a datapack for your bank files.

            1. Make a folder for the datapack. Use any name.
            2. Make a `pack.mcmeta` file in that folder. Put this text in it:

            ```json
            {
              "pack": {
                "pack_format": 48,
                "description": "My custom stream banks"
              }
            }
            ```

            3. Set the correct `pack_format` number for your Minecraft version:

            | Minecraft version | `pack_format` |
            |---|---|
            | 1.20.1 | 15 |
            | 1.21 / 1.21.1 | 48 |

               The number is different for each Minecraft version, and it changes often. For a version
               that is not in the table, search online for its data pack format number.

               **Note:** Minecraft shows a warning for a wrong `pack_format`, but it loads the datapack in
               most cases. The bank files still work.

            4. Make the folders for your files:
               - Bank styles: `data/<namespace>/pritavan/bank_style/`
               - Bank features: `data/<namespace>/pritavan/bank_feature/`
            5. Put your JSON files in the correct folder.
            6. Put the datapack folder in a world:
               - Put it in the `datapacks/` folder of the world save. Then run `/reload`, or make a new
                 world.
            7. To use the datapack in all worlds, use a global-datapack mod.

            ---

            ## 7. Quick reference

            | Task | Action |
            |---|---|
            | Change the bank blocks in one biome | Make a bank style with `biomes` or `tags` and `bed`/`waterline`/`bank`. |
            | Leave one biome's stream raw | Make a bank style: `{ "biomes": [...], "enabled": false }`. |
            | "All overworld but not frozen" | Use `"tags": ["...is_overworld"]` and `"exclude_tags": ["...is_frozen"]`. |
            | Keep the bank natural, skin the bed | Add `"bank_enabled": false`. |
            | Put plants on the banks | Make a bank feature with a `features` list. |
            | Send it with a modpack | Put the JSON in `data/<namespace>/pritavan/bank_style` or `bank_feature`. |

            """;
}

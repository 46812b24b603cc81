/*
 * Seeds and loads user-written bank-feature JSON entries from a config folder. The first call to
 * seed() or configEntries() runs seedFiles once per JVM. That pass creates the folder, writes the
 * README, guide and example only where they are missing, and deletes untouched copies of the
 * scenery files listed in defaultFiles behind a marker file. configEntries() then decodes every
 * top-level .json file, in name order, through BankFeature.CODEC into a list cached with
 * double-checked locking. loadEntries fills an id-keyed map before the list is published, so
 * configEntriesById() sees both. A file that fails to read or decode is logged and skipped, and
 * the rest still load.
 */
package dev.pritavan.worldgen.bank;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import dev.pritavan.Constants;
import dev.pritavan.platform.Services;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Loads the custom bank-feature entries: {@link #configEntries()} reads {@code config/pritavan/bank_features/}
 * (seeding the README, the guide and an example first). The mod ships no feature-pass entries here.
 */
public final class BankFeatureLoader {

    /**
     * Holds only static state and helpers, so instances are blocked.
     */
    private BankFeatureLoader() {}

    /**
     * Null until the first load. It is volatile so the unlocked read in configEntries sees a fully
     * built list. It is assigned only inside the synchronized block, so the folder is parsed at
     * most once per JVM.
     */
    private static volatile List<BankFeature> cachedEntries;
    /** The config entries by id (the file name without {@code .json}), written before cachedEntries. */
    private static volatile Map<String, BankFeature> cachedById = Map.of();
    /**
     * Read and written only inside the synchronized seedFiles, under the class monitor, so it
     * needs no volatile.
     */
    private static boolean seeded;

    /** README written into the config folder when it has none. */
    private static final String readmeText = """
        # Streams Reflowing -- custom bank features

        This pass plants features on the land around water. The mod ships NO entries: this folder starts with
        just this README, the full guide and an example, and the pass does nothing until you add a file here (or
        a datapack adds one). Every matching entry runs (there is no override contest like bank styles have).

        - **How often one appears**: `chance` in its file.
        - **Where**: `biomes` / `tags` / the excludes.
        - **What**: any placed feature by id. The mod's own bank pieces are available to reference --
          `pritavan:fallen_log_a` / `_b`, `fallen_log_stub_a` / `_b` (and their `_pale` driftwood
          variants), `fallen_tree_small`, `fallen_tree_acacia`, `fallen_tree_jungle_a` / `_b` -- and a structure
          you save with a structure block can be placed the same way (see the guide).

        > **Full guide** (every field, more examples, datapacks, and bank styles too): see `GUIDE.md` in this
        > folder. This file is the quick reference.

        ## How to add one
        1. Look in `examples/example.json` for the shape. 2. Copy it UP into this folder (or write your own) and
        edit it. 3. Relaunch. (Files in `examples/` are reference-only and are NOT loaded.)

        ## Where features place
        On the bank around water, following your **bank placement** setting (`allWaterBanks`): along ALL water
        (rivers/lakes/oceans + our streams) when that is on, or only our own streams when it is set to streams-only.
        Each listed feature is run AT the bank column, on sturdy ground, exactly as written -- trees and big
        features included (you chose them).

        ## Fields
        - `features` : a POOL of PLACED-feature ids -- ONE is chosen at random per placement. Required.
        - `biomes` : exact biome ids to include.   `tags` : biome tags the biome must ALL have to include.
          (If both are empty, the entry matches EVERYWHERE.)
        - `exclude_biomes` / `exclude_tags` : biomes/tags to drop AFTER the include -- so "all overworld but not
          frozen" is `tags: ["minecraft:is_overworld"]` + `exclude_tags: ["minecraft:is_frozen_ocean", ...]`
          (plus any snowy biomes/tags you want out).
        - `chance` : 0-100, the percent chance per matching near-water column. Default 100.

        ## Shipping entries with a mod / datapack
        Put `<name>.json` files at `data/<namespace>/pritavan/bank_feature/` in any datapack or mod jar --
        they load automatically and are merged with this folder.
        """;

    /** The scenery files seeded by 2.13.0/2.13.1; unedited copies are withdrawn by {@link #withdrawOldDefaults}. */
    private static final Map<String, String> defaultFiles = Map.ofEntries(
        Map.entry("fallen_logs.json", """
            {
              "features": [
                "pritavan:fallen_log_a",
                "pritavan:fallen_log_b",
                "pritavan:fallen_log_stub_a",
                "pritavan:fallen_log_stub_b",
                "pritavan:fallen_tree_small"
              ],
              "tags": [
                "minecraft:is_forest"
              ],
              "chance": 2
            }
            """),
        Map.entry("taiga_fallen_logs.json", """
            {
              "features": [
                "pritavan:fallen_log_a",
                "pritavan:fallen_log_b",
                "pritavan:fallen_log_stub_a",
                "pritavan:fallen_log_stub_b"
              ],
              "tags": [
                "minecraft:is_taiga"
              ],
              "chance": 2
            }
            """),
        Map.entry("fallen_tree_jungle.json", """
            {
              "features": [
                "pritavan:fallen_tree_jungle_a",
                "pritavan:fallen_tree_jungle_b",
                "pritavan:fallen_tree_acacia"
              ],
              "tags": [
                "minecraft:is_jungle"
              ],
              "chance": 2
            }
            """),
        Map.entry("fallen_tree_savanna.json", """
            {
              "features": [
                "pritavan:fallen_tree_acacia"
              ],
              "biomes": [
                "minecraft:savanna",
                "minecraft:savanna_plateau",
                "minecraft:windswept_savanna"
              ],
              "chance": 2
            }
            """),
        Map.entry("pale_driftwood_beach.json", """
            {
              "features": [
                "pritavan:fallen_log_a_pale",
                "pritavan:fallen_log_b_pale",
                "pritavan:fallen_log_stub_a_pale",
                "pritavan:fallen_log_stub_b_pale"
              ],
              "tags": [
                "minecraft:is_beach"
              ],
              "chance": 3
            }
            """),
        Map.entry("pale_driftwood_dry.json", """
            {
              "features": [
                "pritavan:fallen_log_a_pale",
                "pritavan:fallen_log_b_pale",
                "pritavan:fallen_log_stub_a_pale",
                "pritavan:fallen_log_stub_b_pale"
              ],
              "biomes": [
                "minecraft:desert",
                "minecraft:badlands",
                "minecraft:eroded_badlands",
                "minecraft:wooded_badlands",
                "minecraft:savanna",
                "minecraft:savanna_plateau",
                "minecraft:windswept_savanna"
              ],
              "chance": 2
            }
            """)
    );

    /** The example entry written to {@code examples/example.json}. */
    private static final String pumpkinJson = """
        {
          "features": ["minecraft:patch_pumpkin"],
          "tags": ["minecraft:is_overworld"],
          "exclude_tags": ["minecraft:is_frozen_ocean"],
          "exclude_biomes": ["minecraft:snowy_plains", "minecraft:snowy_taiga", "minecraft:ice_spikes"],
          "chance": 8
        }
        """;

    /** Creates the folder with its README, guide and example even before any entries exist. */
    public static void seed() {
        // Safe to call before or after configEntries(): whichever call reaches seedFiles first
        // does the work, and every later call returns at once.
        seedFiles(featureDir());
    }

    /** The loaded config entries, cached on first use. */
    public static List<BankFeature> configEntries() {
        // Copying the volatile field into a local makes the fast path one volatile read, and the
        // value tested is the value returned.
        var cached = cachedEntries;
        // Once loaded, callers never take the lock and always get the same list instance.
        if (cached != null) return cached;
        // Same monitor as the static synchronized seedFiles, so loading and seeding never run at
        // the same time.
        synchronized (BankFeatureLoader.class) {
            // Re-checked under the lock so two threads racing past the first check do not both
            // parse the folder. loadEntries sets cachedById before this volatile write, so any
            // thread that sees a non-null list also sees the matching map.
            if (cachedEntries == null) cachedEntries = loadEntries();
            return cachedEntries;
        }
    }

    /** The loaded config entries by id, the file name without {@code .json}; ring markers name them. */
    public static Map<String, BankFeature> configEntriesById() {
        // Called for its side effect: it forces the load, which replaces the empty initial map.
        // Without it, an early caller would get Map.of().
        configEntries();
        // Same entries as the list, keyed by file name. Map.copyOf does not keep insertion order,
        // so only the list is in file-name order.
        return cachedById;
    }

    /** The config folder holding one bank-feature entry per {@code .json} file. */
    private static Path featureDir() {
        // Resolves to <platform config dir>/pritavan/bank_features. The folder is not created
        // here; seedFiles does that.
        return Services.PLATFORM.configDir().resolve("pritavan").resolve("bank_features");
    }

    /**
     * Builds the list and the id map together from one directory scan. The list is returned and
     * stored by the caller, and the map is published through cachedById.
     */
    private static List<BankFeature> loadEntries() {
        var dir = featureDir();
        // Runs first so the folder exists before Files.list; a missing folder would throw and
        // leave zero entries. It is a no-op if seed() already ran.
        seedFiles(dir);

        // Plain mutable list; the same instance becomes cachedEntries and is handed to every
        // caller.
        var entries = new ArrayList<BankFeature>();
        // A LinkedHashMap so ids go in following the sorted scan below.
        var byId = new java.util.LinkedHashMap<String, BankFeature>();
        // Files.list is not recursive, so the examples/ subfolder and its example.json are never
        // loaded. try-with-resources closes the directory handle.
        try (var files = Files.list(dir)) {
            // The suffix test skips README.md, GUIDE.md, the dot-marker files and the examples
            // directory. The name check is case-sensitive, so "Reeds.JSON" is not loaded.
            files.filter(p -> p.getFileName().toString().endsWith(".json"))
                .sorted()
                .forEach(p -> {
                    try {
                        // A syntax error throws an unchecked exception from the parser; the catch
                        // below logs it and skips only this file.
                        var raw = JsonParser.parseString(Files.readString(p));
                        // Decodes the JSON tree into a BankFeature. Missing required fields or
                        // wrong types come back inside the DataResult rather than as a thrown
                        // exception.
                        var result = BankFeature.CODEC.parse(JsonOps.INSTANCE, raw);
                        // On failure result() is empty and error() carries the codec message for
                        // the warning below. Nothing is added for that file.
                        if (result.result().isPresent()) {
                            entries.add(result.result().get());
                            // The id is the file name with one trailing ".json" removed, e.g.
                            // "reeds.json" becomes "reeds". File names in one folder are distinct,
                            // so no id is overwritten.
                            byId.put(p.getFileName().toString().replaceFirst("\\.json$", ""), result.result().get());
                        }
                        else Constants.LOG.warn("Custom bank feature {} failed to parse: {}",
                            p.getFileName(), result.error().map(e -> e.message()).orElse("unknown error"));
                    } catch (Exception e) {
                        // Catches both I/O failures and parse exceptions for this one path, so a
                        // single bad file never stops the forEach over the others.
                        Constants.LOG.warn("Failed to read custom bank feature {}", p, e);
                    }
                });
        } catch (IOException e) {
            // Only a listing failure lands here. The method still publishes whatever was
            // collected, which is an empty list, and the cache then keeps that result for this
            // JVM.
            Constants.LOG.warn("Failed to list custom bank features in {}", dir, e);
        }

        // Logs at info only when something loaded, so an empty folder stays quiet.
        if (!entries.isEmpty()) Constants.LOG.info("Loaded {} custom bank feature(s) from {}", entries.size(), dir);
        // Must be assigned before the list is returned and written to the volatile cachedEntries;
        // that order is what makes configEntriesById consistent. Map.copyOf yields an unmodifiable
        // snapshot.
        cachedById = Map.copyOf(byId);
        return entries;
    }

    /**
     * Creates the folder and writes the README, the guide and the example, each only if absent, then
     * withdraws the old scenery defaults.
     */
    private static synchronized void seedFiles(Path dir) {
        // The flag is per JVM, not per path. This works because featureDir() always gives the same
        // folder.
        if (seeded) return; // once per JVM: later calls are no-ops
        // Set before any I/O, so if a step below throws, seeding is not retried until the next
        // launch.
        seeded = true;
        try {
            // Also creates the missing parents such as config/pritavan; it does nothing if the
            // folder already exists.
            Files.createDirectories(dir);
            // Only written when absent, so a user's edited README survives every launch.
            writeIfAbsent(dir.resolve("README.md"), readmeText);
            // Same absent-only rule as the README. Any IOException here skips the example and the
            // withdrawal for this launch, because all steps share the one try.
            writeIfAbsent(dir.resolve("GUIDE.md"), """
            # Streams Reflowing \u2014 Bank Styles and Bank Features Guide

            This guide tells you how to change the land around your streams. It is written in
            simplified technical English. The sentences are short. Each instruction is one step.

            Streams Reflowing has two systems for the banks:

            - **Bank style** \u2014 the blocks of a channel. It sets the block at the streambed, at the
              waterline, and on the bank above the water.
            - **Bank feature** \u2014 the plants on a bank. It puts features (for example reeds, bushes, or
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

            - `0` \u2014 streams only.
            - `1` \u2014 streams, lakes, and ponds.
            - `2` \u2014 streams, lakes, ponds, and ocean shores.
            - `-1` \u2014 the mod selects the value from the quality preset.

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

            """);

            // The example lives one level down so the non-recursive scan in loadEntries never
            // picks it up as a real entry.
            var examples = dir.resolve("examples");
            Files.createDirectories(examples);
            // Write the demo example only if absent (keeps your own examples).
            writeIfAbsent(examples.resolve("example.json"), pumpkinJson);
            // Runs last, after the seed files. If any earlier step failed, the marker is not
            // written, so the withdrawal runs again on the next launch.
            withdrawOldDefaults(dir);
        } catch (IOException e) {
            // Logged and swallowed: loading goes on with whatever files exist, and a missing
            // folder just yields zero entries.
            Constants.LOG.warn("Failed to seed custom bank features config in {}", dir, e);
        }
    }

    /**
     * Withdraws the fallen-log/tree/driftwood scenery seeded by 2.13.0/2.13.1. An untouched file is deleted
     * (once, marker-gated); an EDITED file is left in place and reported instead.
     */
    private static void withdrawOldDefaults(Path dir) throws IOException {
        // Marker name starts with a dot and has no .json suffix, so the entry scan never treats it
        // as an entry.
        var marker = dir.resolve(".withdrew_2_13_2");
        // Once the marker exists, files with those names are never touched again, even if a user
        // later writes one with the same text.
        if (Files.exists(marker)) return;
        int withdrawn = 0, kept = 0;
        // Map.ofEntries gives no fixed iteration order, so the per-file log lines may come in any
        // order. The counts are unaffected.
        for (var entry : defaultFiles.entrySet()) {
            var file = dir.resolve(entry.getKey());
            // A missing file counts as neither withdrawn nor kept, so a fresh folder gives 0 and 0
            // and no summary log.
            if (!Files.exists(file)) continue; // never seeded, or already removed
            // The on-disk text must equal the bundled string exactly: any change to spacing, line
            // endings or a trailing newline counts as an edit, and the file is kept.
            // Files.readString decodes UTF-8 and throws on bad bytes, which aborts the loop before
            // the marker is written.
            if (Files.readString(file).equals(entry.getValue())) {
                Files.delete(file);
                withdrawn++;
            } else {
                // Edited files are left for the user and not deleted, so local changes are never
                // lost; each one gets its own info line.
                kept++;
                Constants.LOG.info("Bank scenery '{}' has been edited, so it stays -- delete it yourself if you no longer want it.", entry.getKey());
            }
        }
        // The marker keeps the withdrawal from running again on later launches.
        Files.writeString(marker, "The fallen logs, trees and driftwood seeded by 2.13.0/2.13.1 were withdrawn here." + System.lineSeparator());
        // Example: three untouched defaults and one edited one give withdrawn=3, kept=1, and the
        // log ends with " (1 left in place because they had been edited)". Zero and zero log
        // nothing.
        if (withdrawn > 0 || kept > 0) {
            Constants.LOG.info("Withdrew {} seeded bank scenery file(s) from {}{}", withdrawn, dir,
                kept > 0 ? " (" + kept + " left in place because they had been edited)" : "");
        }
    }

    /**
     * Writes each bundled default ONCE, tracked by a sibling {@code .seeded_defaults} manifest, so
     * deleting a default prevents it returning on a later run, while a default whose name is absent
     * from the manifest is still added. Only missing files are written, so edits are never overwritten.
     */
    private static void seedMissingDefaults(Path dir) throws IOException {
        // The manifest is a plain text file with one file name per line, stored in the same folder
        // as the entries.
        var manifest = dir.resolve(".seeded_defaults");
        var seenSeeded = new LinkedHashSet<String>();
        // A name already listed is never written again, so a default the user deleted stays
        // deleted.
        if (Files.exists(manifest)) seenSeeded.addAll(Files.readAllLines(manifest));
        boolean changed = false;
        for (var entry : defaultFiles.entrySet()) {
            // Only names missing from the manifest are considered. writeIfAbsent still keeps any
            // existing file with that name, and the name is recorded either way.
            if (!seenSeeded.contains(entry.getKey())) {
                writeIfAbsent(dir.resolve(entry.getKey()), entry.getValue());
                seenSeeded.add(entry.getKey());
                changed = true;
            }
        }
        // The manifest is rewritten only when a name was added, so a run with nothing new leaves
        // the file untouched. The joined text gets a trailing separator, and readAllLines then
        // yields no empty last entry.
        if (changed) {
            Files.writeString(manifest, String.join(System.lineSeparator(), seenSeeded) + System.lineSeparator());
        }
    }

    /** Writes {@code content} to {@code file} only if it does not already exist. */
    private static void writeIfAbsent(Path file, String content) throws IOException {
        // Files.writeString with no options creates or truncates and writes UTF-8. Because of the
        // exists check, an existing file, even an empty one, keeps its content.
        if (!Files.exists(file)) Files.writeString(file, content);
    }
}

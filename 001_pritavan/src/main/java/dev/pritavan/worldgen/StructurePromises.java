package dev.pritavan.worldgen;

import dev.pritavan.Constants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Structure promises per dimension, held in memory and kept in an append-only text ledger in the world's
 * {@code pritavan} folder. Each promise is a structure name and two coordinates.
 */
public final class StructurePromises {
    private static final String FILE_NAME = "structure_promises.txt";
    /**
     * One set per ledger file, shared by every level that resolves to that path.
     */
    private static final ConcurrentHashMap<Path, Set<String>> ledgers = new ConcurrentHashMap<>();

    private StructurePromises() {}

    private static Path ledgerPath(ServerLevel level) {
        // Only the path part of the dimension id names the folder: minecraft:the_nether gives
        // "the_nether".
        var dim = level.dimension().identifier().getPath();
        return level.getServer().getWorldPath(LevelResource.ROOT)
                .resolve("pritavan")
                .resolve(dim)
                .resolve(FILE_NAME);
    }

    private static String promiseKey(String structure, int x, int z) {
        // Example: ("village", 120, -48) gives "village 120 -48". Ledger lines use this same form,
        // so lines read back compare equal to new keys.
        return structure + " " + x + " " + z;
    }

    private static Set<String> loadLedger(Path file) {
        // The file is read at most once per path until forget. On a read failure an empty set is
        // cached, and it stays until forget is called.
        return ledgers.computeIfAbsent(file, f -> {
            var loaded = ConcurrentHashMap.<String>newKeySet();
            try {
                if (Files.exists(f)) {
                    loaded.addAll(Files.readAllLines(f));
                }
            } catch (IOException e) {
                Constants.LOG.warn("Could not read the structure promise ledger at {} -- promises made before now may not be kept.", f, e);
            }
            return loaded;
        });
    }

    /** Records the promise. Returns whether this call is the one that made it ({@code false} for a repeat). */
    public static boolean promise(ServerLevel level, String structure, int x, int z) {
        var file = ledgerPath(level);
        var known = loadLedger(file);
        String key = promiseKey(structure, x, z);
        // The set's add is atomic, so among concurrent callers with the same key only one goes on
        // to append.
        if (!known.add(key)) return false;
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, key + System.lineSeparator(),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // The in-memory set still holds the promise for this process; it merely will not survive a restart.
            Constants.LOG.warn("Could not record a structure promise in {} -- the compass may point at a structure that is later removed.", file, e);
        }
        return true;
    }

    public static boolean promised(ServerLevel level, String structure, int x, int z) {
        return loadLedger(ledgerPath(level)).contains(promiseKey(structure, x, z));
    }

    /** Drops a level from the cache; the file stays. */
    public static void forget(ServerLevel level) {
        // The next access reads the ledger file again.
        ledgers.remove(ledgerPath(level));
    }
}

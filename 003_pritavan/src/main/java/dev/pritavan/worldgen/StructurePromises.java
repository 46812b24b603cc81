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
 * Structures we directed travellers to on purpose.
 *
 * <p>Persistence is a sidecar text file per dimension &mdash; {@code pritavan/<dim>/structure_promises.txt}
 * &mdash; with one {@code "<structure> <x> <z>"} line per promise, appended as promises are made.</p>
 */
public final class StructurePromises {

    private static final String LEDGER_FILE_NAME = "structure_promises.txt";

    /** In-memory mirror of each dimension's file, keyed by its resolved path, so lookups don't hit disk. */
    private static final ConcurrentHashMap<Path, Set<String>> ledgers = new ConcurrentHashMap<>();

    private StructurePromises() {}

    private static Path ledgerPath(ServerLevel level) {
        // Only the path part of the dimension id is used, e.g. the_nether for
        // minecraft:the_nether.
        String dimensionPath = level.m_46472_().m_135782_().m_135815_();
        return level.m_7654_().m_129843_(LevelResource.f_78182_)
                .resolve("pritavan").resolve(dimensionPath).resolve(LEDGER_FILE_NAME);
    }

    private static String promiseKey(String structureId, int x, int z) {
        // Space-separated, e.g. "minecraft:igloo 120 -48". This is also the exact line stored in
        // the file, so lines read back match keys built here.
        return structureId + " " + x + " " + z;
    }

    private static Set<String> loadLedger(Path path) {
        // Each path is loaded at most once. A failed read caches an empty set, which stays until
        // forget() drops it.
        return ledgers.computeIfAbsent(path, p -> {
            Set<String> set = ConcurrentHashMap.newKeySet();
            try {
                if (Files.exists(p)) set.addAll(Files.readAllLines(p));
            } catch (IOException e) {
                Constants.LOG.warn("Could not read the structure promise ledger at {} -- promises made before now may not be kept.", p, e);
            }
            return set;
        });
    }

    /**
     * Record that the traveller was sent to {@code structureId} at {@code (x, z)}.
     * Idempotent and persistent.
     *
     * @return {@code true} only if a genuinely new promise was made
     */
    public static boolean promise(ServerLevel level, String structureId, int x, int z) {
        Path path = ledgerPath(level);
        Set<String> set = loadLedger(path);
        String key = promiseKey(structureId, x, z);
        // The add on the concurrent set is atomic, so when two callers race on the same key only
        // one appends a line.
        if (!set.add(key)) return false; // already promised
        // Memory is updated before the file. If the write fails, the promise still counts until
        // forget() or a restart.
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, key + System.lineSeparator(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            Constants.LOG.warn("Could not record a structure promise in {} -- the compass may point at a structure that is later removed.", path, e);
        }
        return true;
    }

    /** Whether we made a promise for {@code structureId} at exactly this {@code (x, z)}. */
    public static boolean promised(ServerLevel level, String structureId, int x, int z) {
        return loadLedger(ledgerPath(level)).contains(promiseKey(structureId, x, z));
    }

    /** Drop the in-memory copy of a dimension's ledger so the next read re-hydrates from the file. */
    public static void forget(ServerLevel level) {
        ledgers.remove(ledgerPath(level));
    }
}

// Stand-in for Minecraft: DimensionDataStorage, a level's saved data by id (kept in memory; the stand-in saves
// nothing).
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        return (T) cache.computeIfAbsent(type.id(), id -> type.constructor().get());
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T get(SavedDataType<T> type) { return (T) cache.get(type.id()); }

    public synchronized <T extends SavedData> void set(SavedDataType<T> type, T data) { cache.put(type.id(), data); }
}

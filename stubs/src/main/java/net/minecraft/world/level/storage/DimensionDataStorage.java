// Stand-in for Minecraft: DimensionDataStorage, a level's saved data by type: read from <data folder>/<id>.dat
// when first asked for, written back (when changed) as the server stops.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class DimensionDataStorage {
    private final Map<SavedDataType<?>, SavedData> cache = new HashMap<>();
    private final Path dataFolder;

    public DimensionDataStorage(Path dataFolder) { this.dataFolder = dataFolder; }

    public synchronized <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T data = get(type);
        if (data == null) {
            data = type.constructor().get();
            set(type, data);
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T get(SavedDataType<T> type) {
        if (!cache.containsKey(type)) cache.put(type, readSavedData(type));
        return (T) cache.get(type);
    }

    public synchronized <T extends SavedData> void set(SavedDataType<T> type, T data) {
        cache.put(type, data);
        data.setDirty();
    }

    private <T extends SavedData> T readSavedData(SavedDataType<T> type) {
        Path file = dataFolder.resolve(type.id() + ".dat");
        if (!Files.exists(file)) return null;
        try (InputStream in = Files.newInputStream(file)) {
            CompoundTag root = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
            // No data fixing: dataFixType and any stored data version are ignored, while vanilla
            // upgrades old files through the data fixer before decoding.
            return type.codec().parse(NbtOps.INSTANCE, root.getCompoundOrEmpty("data")).getOrThrow();
        } catch (IOException e) {
            throw new UncheckedIOException("reading " + file, e);
        }
    }

    /** Writes every changed saved data to its file. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public synchronized void saveAndJoin() {
        cache.forEach((type, data) -> {
            if (data == null || !data.isDirty()) return;
            CompoundTag root = new CompoundTag();
            // Only the data tag is written; vanilla also stores the current data version and
            // writes files asynchronously, waiting for them in saveAndJoin.
            root.put("data", (Tag) ((SavedDataType) type).codec().encodeStart(NbtOps.INSTANCE, data).getOrThrow());
            Path file = dataFolder.resolve(type.id() + ".dat");
            try (OutputStream out = Files.newOutputStream(Files.createDirectories(dataFolder).resolve(file.getFileName()))) {
                NbtIo.writeCompressed(root, out);
            } catch (IOException e) {
                throw new UncheckedIOException("writing " + file, e);
            }
            data.setDirty(false);
        });
    }
}

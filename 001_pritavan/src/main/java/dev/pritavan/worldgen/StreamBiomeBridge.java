package dev.pritavan.worldgen;

import dev.pritavan.Constants;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.world.attribute.EnvironmentAttribute;
import net.minecraft.world.attribute.EnvironmentAttributeMap;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;

/**
 * Shared state linking the streams' own biome to {@code minecraft:river}: the stand-in biome, river's spawn settings,
 * a land probe, the set of stamp biomes and the stand-in's bridged attributes.
 */
public final class StreamBiomeBridge {

    public interface LandProbe {
        /** The land biome at a block position. */
        Holder<Biome> at(int x, int y, int z);
    }

    private StreamBiomeBridge() {}

    /**
     * Written by set, setAttributes and clear; compared by identity in isStamp.
     */
    public static volatile Biome ours;
    public static volatile MobSpawnSettings riverSpawns;
    public static volatile LandProbe landProbe;
    /** Biomes recorded as stamps through {@link #noteStamp}. */
    public static final Set<Biome> stamped = ConcurrentHashMap.newKeySet();
    public static volatile Object bridgedAttributes;
    /**
     * Looked up once when the class loads; null when this runtime's Biome has no such method.
     */
    private static final Method modifiedAttributesMethod = findModifiedAttributesMethod();

    /**
     * Wrap a probe in a per-thread direct-mapped cache keyed by the quart (4x4x4 block cell) of the position.
     */
    public static LandProbe memoised(LandProbe raw) {
        // Each call to memoised gets its own per-thread caches, so lookups need no locking and
        // different probes never share entries.
        ThreadLocal<QuartMemo> memo = ThreadLocal.withInitial(QuartMemo::new);
        return (x, y, z) -> memo.get().probeCached(raw, x, y, z);
    }

    private static final class QuartMemo {
        private static final int CACHE_SIZE = 1024;
        private final long[] cachedKeys = new long[CACHE_SIZE];
        private final Holder<Biome>[] cachedHolders = new Holder[CACHE_SIZE];

        QuartMemo() {
            Arrays.fill(cachedKeys, Long.MIN_VALUE); // marks empty slots
        }

        Holder<Biome> probeCached(LandProbe raw, int x, int y, int z) {
            // Quart coordinates packed as 22 bits of x, 20 of y and 22 of z.
            long key = ((x >> 2) & 0x3F_FFFFL) << 42 | ((y >> 2) & 0xF_FFFFL) << 22 | ((z >> 2) & 0x3F_FFFFL);
            // Fibonacci hashing of the key, folded down into a slot index.
            long hash = key * 0x9E3779B97F4A7C15L;
            // The mask needs CACHE_SIZE to be a power of two. The xor folds high hash bits into
            // the low 10 bits that pick the slot.
            int slot = (int) (hash ^ (hash >>> 29)) & (CACHE_SIZE - 1);
            // All positions in one quart return the holder first probed there. A different quart
            // hashing to the same slot overwrites it.
            if (cachedKeys[slot] == key) return cachedHolders[slot];
            var h = raw.at(x, y, z);
            cachedKeys[slot] = key;
            cachedHolders[slot] = h;
            return h;
        }
    }

    /** Records the holder's biome as a stamp when its key is in the {@code pritavan} namespace. */
    public static void noteStamp(Holder<Biome> holder) {
        // Holders without a key are never recorded.
        if (holder != null && holder.unwrapKey()
                .map(key -> "pritavan".equals(key.identifier().getNamespace())).orElse(false)) {
            stamped.add(holder.value());
        }
    }

    /** Whether the object is the stand-in biome or a recorded stamp. */
    public static boolean isStamp(Object biome) {
        return biome != null && (biome == ours || stamped.contains(biome));
    }

    public static void set(Biome ours, MobSpawnSettings riverSpawns) {
        // Only a new stand-in replaces the stored spawns.
        if (StreamBiomeBridge.ours != ours) {
            StreamBiomeBridge.ours = ours;
            StreamBiomeBridge.riverSpawns = riverSpawns;
        }
    }

    /**
     * Builds the stand-in's bridged attributes: its own map with river's natural mob spawns added, then logs whether the
     * stand-in reports them. Skipped when already built for the same stand-in.
     */
    public static void setAttributes(Biome ours, Biome river) {
        if (StreamBiomeBridge.ours == ours && bridgedAttributes != null) return;
        try {
            var riverAttrs = attributesOf(river);
            var builder = EnvironmentAttributeMap.builder().putAll(attributesOf(ours));
            copyAttribute(builder, riverAttrs, EnvironmentAttributes.NATURAL_MOB_SPAWNS);
            bridgedAttributes = builder.build();
            StreamBiomeBridge.ours = ours;
            if (ours.getAttributes() == bridgedAttributes) {
                Constants.LOG.info("Streams Reflowing: streams spawn what minecraft:river spawns.");
            } else {
                Constants.LOG.warn("Streams Reflowing: streams keep their built-in spawn list (river's could not be attached).");
            }
        } catch (Throwable t) {
            // On any failure no bridged attributes are kept.
            Constants.LOG.warn("Streams Reflowing: streams keep their built-in spawn list (river's attributes could not be bridged).", t);
            bridgedAttributes = null;
            StreamBiomeBridge.ours = ours;
        }
    }

    private static <V> void copyAttribute(EnvironmentAttributeMap.Builder builder, EnvironmentAttributeMap from, EnvironmentAttribute<V> attribute) {
        @SuppressWarnings("unchecked") var modifier = (EnvironmentAttributeMap.Entry<V, Object>) from.get(attribute);
        if (modifier == null) return;
        builder.modify(attribute, modifier.modifier(), modifier.argument());
    }

    private static Method findModifiedAttributesMethod() {
        try {
            return Biome.class.getMethod("getModifiedEnvironmentAttributes");
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The attribute map the bridge is based on: {@code getModifiedEnvironmentAttributes} when the runtime has it and it
     * succeeds, else {@link Biome#getAttributes()}.
     */
    private static EnvironmentAttributeMap attributesOf(Biome biome) {
        if (modifiedAttributesMethod != null) {
            try {
                // If the invocation fails, the plain attribute map is used instead.
                return (EnvironmentAttributeMap) modifiedAttributesMethod.invoke(biome);
            } catch (Throwable ignored) {}
        }
        return biome.getAttributes();
    }

    /**
     * Resets all shared state so the next world builds everything again.
     */
    public static void clear() {
        ours = null;
        bridgedAttributes = null;
        riverSpawns = null;
        landProbe = null;
        stamped.clear();
    }
}

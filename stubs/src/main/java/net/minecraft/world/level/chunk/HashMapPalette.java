// Stand-in for Minecraft: HashMapPalette, values mapped to ids; a value beyond its capacity asks for a resize.
package net.minecraft.world.level.chunk;

import java.util.IdentityHashMap;
import java.util.Map;

public class HashMapPalette<T> {
    private final Map<T, Integer> ids = new IdentityHashMap<>();
    private final int bits;
    private final PaletteResize<T> resizeHandler;

    public HashMapPalette(int bits, PaletteResize<T> resizeHandler) {
        this.bits = bits;
        this.resizeHandler = resizeHandler;
    }

    public int idFor(T value) {
        Integer id = ids.get(value);
        if (id != null) return id;
        if (ids.size() < 1 << bits) {
            int next = ids.size();
            ids.put(value, next);
            return next;
        }
        return resizeHandler.onResize(bits + 1, value);
    }
}

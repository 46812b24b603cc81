// Stand-in for Minecraft: KeyDispatchDataCodec, the codec a dispatched type (e.g. a density function) uses.
package net.minecraft.util;

import com.mojang.serialization.MapCodec;

public record KeyDispatchDataCodec<A>(MapCodec<A> codec) {
    public static <A> KeyDispatchDataCodec<A> of(MapCodec<A> codec) { return new KeyDispatchDataCodec<>(codec); }
}

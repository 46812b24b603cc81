// Stand-in for Minecraft: HolderSet, a list of holders, either direct or named by a tag.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    List<Holder<T>> contents();

    default Stream<Holder<T>> stream() { return contents().stream(); }
    default Holder<T> get(int index) { return contents().get(index); }
    default boolean contains(Holder<T> holder) { return contents().contains(holder); }
    @Override default Iterator<Holder<T>> iterator() { return contents().iterator(); }

    static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) {
        List<Holder<T>> copy = List.copyOf(holders);
        return () -> copy;
    }

    class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private final List<Holder<T>> contents = new ArrayList<>();

        public Named(TagKey<T> key) { this.key = key; }

        public void bind(List<? extends Holder<T>> holders) {
            contents.clear();
            contents.addAll(holders);
        }
        /**
         * Hands out the live list, which bind refills in place, where the game's tag keeps an
         * immutable copy.
         */
        @Override public List<Holder<T>> contents() { return contents; }
    }
}

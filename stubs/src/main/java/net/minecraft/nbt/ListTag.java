// Stand-in for Minecraft: ListTag, an NBT list.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;

    public ListTag() { this(new ArrayList<>()); }

    ListTag(List<Tag> list) { this.list = list; }

    @Override public byte getId() { return TAG_LIST; }
    @Override public Tag copy() {
        ListTag out = new ListTag();
        for (Tag t : list) out.add(t.copy());
        return out;
    }
    @Override public Tag get(int index) { return list.get(index); }
    @Override public Tag set(int index, Tag tag) { return list.set(index, tag); }
    @Override public void add(int index, Tag tag) { list.add(index, tag); }
    @Override public Tag remove(int index) { return list.remove(index); }
    @Override public int size() { return list.size(); }

    /**
     * Reads only the first element's id. Minecraft's version scans all elements and gives the
     * compound id when their types differ.
     */
    public byte identifyRawElementType() { return list.isEmpty() ? TAG_END : list.get(0).getId(); }
    public Optional<CompoundTag> getCompound(int i) { return i < size() && get(i) instanceof CompoundTag c ? Optional.of(c) : Optional.empty(); }
    public CompoundTag getCompoundOrEmpty(int i) { return getCompound(i).orElseGet(CompoundTag::new); }
    public Optional<String> getString(int i) { return i < size() ? get(i).asString() : Optional.empty(); }
    public String getStringOr(int i, String fallback) { return getString(i).orElse(fallback); }
    @Override public String toString() { return list.toString(); }
}

// Stand-in for Minecraft's net.minecraft.nbt.ListTag.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ListTag implements Tag, Iterable<Tag> {
    final List<Tag> list = new ArrayList<>();

    public boolean add(Tag tag) {
        // Any tag is appended whatever its type; vanilla refuses one whose type differs from the
        // list's element type.
        return list.add(tag);
    }

    public Tag get(int index) {
        return list.get(index);
    }

    public int size() {
        return list.size();
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    // The id of the elements' type (10 = compound, 9 = list), 0 when empty.
    public byte getElementType() {
        return list.isEmpty() ? 0 : list.get(0).getId();
    }

    @Override
    public Iterator<Tag> iterator() {
        return list.iterator();
    }

    @Override
    public byte getId() {
        return 9;
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag t : list)
            copy.list.add(t.copy());
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ListTag l && l.list.equals(list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public String toString() {
        return list.toString();
    }
}

// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

// A map of names to values: Byte, Short, Integer, Long, Float, Double, String, int[], CompoundTag or ListTag.
// Getters return 0/false/""/empty for a missing key or a value of another kind, as the host does.
public class CompoundTag implements Tag {
    final Map<String, Object> map = new LinkedHashMap<>();

    public boolean contains(String key) {
        return map.containsKey(key);
    }

    public void remove(String key) {
        map.remove(key);
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public Tag put(String key, Tag tag) {
        Object old = map.put(key, tag);
        // A previous number, string or int array comes back as null, because only compounds and
        // lists are Tag objects here; vanilla returns whatever tag was there.
        return old instanceof Tag t ? t : null;
    }

    public void putBoolean(String key, boolean value) {
        map.put(key, (byte) (value ? 1 : 0));
    }

    public void putByte(String key, byte value) {
        map.put(key, value);
    }

    public void putInt(String key, int value) {
        map.put(key, value);
    }

    public void putLong(String key, long value) {
        map.put(key, value);
    }

    public void putFloat(String key, float value) {
        map.put(key, value);
    }

    public void putDouble(String key, double value) {
        map.put(key, value);
    }

    // Stored as four ints, most significant first.
    public void putUUID(String key, UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        map.put(key, new int[] {(int) (m >> 32), (int) m, (int) (l >> 32), (int) l});
    }

    private Number number(String key) {
        return map.get(key) instanceof Number n ? n : 0;
    }

    public boolean getBoolean(String key) {
        return number(key).byteValue() != 0;
    }

    public byte getByte(String key) {
        return number(key).byteValue();
    }

    public int getInt(String key) {
        return number(key).intValue();
    }

    public long getLong(String key) {
        return number(key).longValue();
    }

    public float getFloat(String key) {
        return number(key).floatValue();
    }

    public double getDouble(String key) {
        return number(key).doubleValue();
    }

    public boolean hasUUID(String key) {
        return map.get(key) instanceof int[] a && a.length == 4;
    }

    public UUID getUUID(String key) {
        int[] a = (int[]) map.get(key);
        return new UUID((long) a[0] << 32 | (a[1] & 0xFFFFFFFFL), (long) a[2] << 32 | (a[3] & 0xFFFFFFFFL));
    }

    public CompoundTag getCompound(String key) {
        return map.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    // The list under key if its elements have the given type id (10 = compound); otherwise an empty list.
    public ListTag getList(String key, int type) {
        if (map.get(key) instanceof ListTag l && (l.isEmpty() || l.getElementType() == type))
            return l;
        return new ListTag();
    }

    @Override
    public byte getId() {
        return 10;
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        map.forEach((k, v) -> copy.map.put(k, v instanceof Tag t ? t.copy() : v instanceof int[] a ? a.clone() : v));
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CompoundTag c) || c.map.size() != map.size())
            return false;
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object v = c.map.get(e.getKey());
            if (!(e.getValue() instanceof int[] a ? v instanceof int[] b && Arrays.equals(a, b) : e.getValue().equals(v)))
                return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return map.keySet().hashCode();
    }

    @Override
    public String toString() {
        // Values print as plain Java text, so a byte 1 prints as 1 and an int array as [1, 2],
        // where vanilla's text form adds type markers such as 1b and [I;1,2].
        StringBuilder sb = new StringBuilder("{");
        map.forEach((k, v) -> sb.append(sb.length() > 1 ? "," : "").append(k).append(':')
                .append(v instanceof int[] a ? Arrays.toString(a) : v));
        return sb.append('}').toString();
    }
}

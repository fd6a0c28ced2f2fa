// Stand-in for Minecraft's net.minecraft.stats.Stat.
package net.minecraft.stats;

// One per type and value (StatType.get), so stats compare by identity.
public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    public StatType<T> getType() { return type; }
    public T getValue() { return value; }
}

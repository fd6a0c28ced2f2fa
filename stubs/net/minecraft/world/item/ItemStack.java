// Stand-in for Minecraft's net.minecraft.world.item.ItemStack.
package net.minecraft.world.item;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.enchantment.Enchantment;

public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();
    /**
     * Kept apart from the components here, unlike the real stack, which stores enchantments as a
     * data component.
     */
    private final Map<Holder<Enchantment>, Integer> enchantments = new LinkedHashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public ItemStack copy() {
        if (isEmpty())
            return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        copy.enchantments.putAll(enchantments);
        return copy;
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    // Returns the previous value, or null.
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        return (T) components.put(type, value);
    }

    public void enchant(Holder<Enchantment> enchantment, int level) {
        // Replaces any level here; the real enchant keeps the higher of the old and new levels.
        enchantments.put(enchantment, level);
    }

    // Enchantment -> level.
    public Map<Holder<Enchantment>, Integer> getEnchantments() {
        return Collections.unmodifiableMap(enchantments);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}

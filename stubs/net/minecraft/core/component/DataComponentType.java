// Stand-in for Minecraft's net.minecraft.core.component.DataComponentType.
package net.minecraft.core.component;

// A typed key for an ItemStack's data components.
public class DataComponentType<T> {
    private final String id;

    public DataComponentType(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}

// Stand-in for Minecraft's net.minecraft.world.item.Item.
package net.minecraft.world.item;

public class Item {
    private final String id;

    // id is the registry id, e.g. "minecraft:bow".
    public Item(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}

// Stand-in for Minecraft's net.minecraft.nbt.Tag.
package net.minecraft.nbt;

// Only compounds and lists are Tag objects here; a compound keeps its other values as plain Java values.
public interface Tag {
    byte getId();

    Tag copy();
}

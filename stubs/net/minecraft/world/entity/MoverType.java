// Stand-in for Minecraft's net.minecraft.world.entity.MoverType.
package net.minecraft.world.entity;

public enum MoverType {
    /**
     * Only SELF here; Minecraft's enum also has PLAYER, PISTON, SHULKER_BOX and SHULKER.
     */
    SELF
}

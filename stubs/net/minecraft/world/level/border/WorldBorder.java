// Stand-in for Minecraft's net.minecraft.world.level.border.WorldBorder.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

// The default border: centred on 0, 0 and 59999968 blocks wide.
public class WorldBorder {
    private final double size = 5.9999968E7;

    public boolean isWithinBounds(BlockPos pos) {
        double half = size / 2.0;
        return pos.getX() + 1 > -half && pos.getX() < half && pos.getZ() + 1 > -half && pos.getZ() < half;
    }
}

// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    // Both count blocks with a collision box and fluids; the stand-in has no leaves.
    public enum Types { MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES }
}

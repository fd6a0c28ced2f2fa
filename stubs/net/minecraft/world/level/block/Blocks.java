// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.Fluids;

public class Blocks {
    public static final Block AIR = new Block(0.0F, 0, false, false, Fluids.EMPTY);
    public static final Block STONE = new Block(1.5F, 0, true, true, Fluids.EMPTY);
    public static final Block BEDROCK = new Block(-1.0F, 0, true, true, Fluids.EMPTY);
    public static final Block OBSIDIAN = new Block(50.0F, 0, true, true, Fluids.EMPTY);
    public static final Block COBWEB = new Block(4.0F, 0, false, true, Fluids.EMPTY);
    public static final Block FIRE = new Block(0.0F, 15, false, false, Fluids.EMPTY);
    public static final Block WATER = new Block(100.0F, 0, false, false, Fluids.WATER);
}

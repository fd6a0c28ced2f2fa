// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;

    public BlockState(Block block) { this.block = block; }

    public Block getBlock() { return block; }
    public boolean isAir() { return block == Blocks.AIR; }
    public boolean isSolid() { return block.solid; }
    public int getLightEmission() { return block.lightEmission; }
    public FluidState getFluidState() { return block.fluid.defaultFluidState(); }
    public float getDestroySpeed(LevelAccessor level, BlockPos pos) { return block.destroySpeed; }
    /**
     * Every colliding block is sturdy on every face here; in Minecraft it depends on the block's
     * shape, so slabs and stairs differ.
     */
    public boolean isFaceSturdy(LevelAccessor level, BlockPos pos, Direction face) { return block.hasCollision; }

    public VoxelShape getCollisionShape(LevelAccessor level, BlockPos pos) {
        return block.hasCollision ? Shapes.block() : Shapes.empty();
    }
}

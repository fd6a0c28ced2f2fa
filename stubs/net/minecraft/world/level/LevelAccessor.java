// Stand-in for Minecraft's net.minecraft.world.level.LevelAccessor.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public interface LevelAccessor {
    RandomSource getRandom();

    boolean isClientSide();

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);
}

// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.LevelAccessor;

// Fluids in the stand-in are still source blocks.
public class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) { this.fluid = fluid; }

    public Fluid getType() { return fluid; }
    public boolean isEmpty() { return fluid == Fluids.EMPTY; }
    public boolean is(TagKey<Fluid> tag) { return fluid.tags.contains(tag); }

    // A source block fills 8/9 of its block, all of it under the same fluid.
    public float getHeight(LevelAccessor level, BlockPos pos) {
        if (isEmpty()) return 0.0F;
        return level.getFluidState(pos.above()).getType() == fluid ? 1.0F : 8.0F / 9.0F;
    }
}

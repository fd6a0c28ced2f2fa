// Stand-in for Minecraft's net.minecraft.world.phys.BlockHitResult.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

// Only where the ray stopped and whether it hit a block are kept.
public class BlockHitResult extends HitResult {
    private final boolean miss;

    /**
     * Direction, block position and the inside flag are dropped here; Minecraft's keeps them.
     */
    public BlockHitResult(Vec3 location, Direction direction, BlockPos blockPos, boolean inside) {
        this(false, location);
    }

    private BlockHitResult(boolean miss, Vec3 location) {
        super(location);
        this.miss = miss;
    }

    // A ray that reached its end without hitting a block.
    public static BlockHitResult miss(Vec3 location, Direction direction, BlockPos blockPos) {
        return new BlockHitResult(true, location);
    }

    @Override
    public Type getType() {
        return miss ? Type.MISS : Type.BLOCK;
    }
}

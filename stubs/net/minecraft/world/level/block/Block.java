// Stand-in for Minecraft's net.minecraft.world.level.block.Block.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;

// A block is a full cube when it has collision; destroy speed -1 means unbreakable.
public class Block {
    public final float destroySpeed;
    public final int lightEmission;
    public final boolean hasCollision;
    public final boolean solid;
    public final Fluid fluid;
    private final BlockState defaultState = new BlockState(this);

    public Block(float destroySpeed, int lightEmission, boolean hasCollision, boolean solid, Fluid fluid) {
        this.destroySpeed = destroySpeed;
        this.lightEmission = lightEmission;
        this.hasCollision = hasCollision;
        this.solid = solid;
        this.fluid = fluid;
    }

    public BlockState defaultBlockState() { return defaultState; }
}

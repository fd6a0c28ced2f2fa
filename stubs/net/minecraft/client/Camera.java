// Stand-in for Minecraft's net.minecraft.client.Camera.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = new BlockPos(0, 0, 0);
    // What the camera is in; the host sets it (e.g. FogType.WATER under water).
    public FogType fluidInCamera = FogType.NONE;

    // First person: the camera sits at the entity's eyes.
    public void setup(Entity entity) {
        // Uses the current eye position, without Minecraft's partial-tick interpolation.
        setPosition(entity.getEyePosition());
    }

    public void setPosition(Vec3 position) {
        this.position = position;
        this.blockPosition = BlockPos.containing(position);
    }

    public Vec3 getPosition() {
        return position;
    }

    public BlockPos getBlockPosition() {
        return blockPosition;
    }

    public FogType getFluidInCamera() {
        return fluidInCamera;
    }
}

// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.EntityRenderState.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.EntityType;

public class EntityRenderState {
    /**
     * Minecraft's state has many more fields, such as lightCoords and nameTag.
     */
    public EntityType<?> entityType;
    public double x, y, z;
    public float ageInTicks;
}

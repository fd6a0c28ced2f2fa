// Stand-in for Minecraft's net.minecraft.client.renderer.entity.LivingEntityRenderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, S extends EntityRenderState> extends EntityRenderer<T, S> {
    /**
     * Takes no model or shadow radius, which Minecraft's constructor requires.
     */
    protected LivingEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    public abstract ResourceLocation getTextureLocation(S state);
}

// Stand-in for Minecraft's net.minecraft.client.renderer.entity.WitchRenderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.WitchRenderState;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Witch;

/**
 * Has no model or held-item layer, which Minecraft's WitchRenderer adds.
 */
public class WitchRenderer extends LivingEntityRenderer<Witch, WitchRenderState> {
    private static final ResourceLocation WITCH_LOCATION = ResourceLocation.withDefaultNamespace("textures/entity/witch.png");

    public WitchRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public WitchRenderState createRenderState() {
        return new WitchRenderState();
    }

    @Override
    public ResourceLocation getTextureLocation(WitchRenderState state) {
        return WITCH_LOCATION;
    }
}

// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.WitchRenderState.
package net.minecraft.client.renderer.entity.state;

public class WitchRenderState extends EntityRenderState {
}

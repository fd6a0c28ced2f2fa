// Stand-in for Minecraft's net.minecraft.client.renderer.CoreShaders.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import net.minecraft.resources.ResourceLocation;

public class CoreShaders {
    public static final ShaderProgram PARTICLE = new ShaderProgram(
            ResourceLocation.withDefaultNamespace("core/particle"), DefaultVertexFormat.PARTICLE);
}

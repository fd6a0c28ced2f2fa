// Stand-in for Minecraft's net.minecraft.client.renderer.ShaderProgram.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.resources.ResourceLocation;

/**
 * Minecraft's record also carries the shader defines, and this one has only the id and format.
 */
public record ShaderProgram(ResourceLocation configId, VertexFormat vertexFormat) {
}

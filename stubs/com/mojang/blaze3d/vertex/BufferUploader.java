// Stand-in for Minecraft (Mojang)'s com.mojang.blaze3d.vertex.BufferUploader.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.ShaderProgram;
import net.minecraft.resources.ResourceLocation;

// Draws nothing: records each mesh with the shader and texture 0 set at the time.
public class BufferUploader {
    public static final List<Draw> DRAWS = new ArrayList<>();

    public static void drawWithShader(MeshData mesh) {
        DRAWS.add(new Draw(mesh, RenderSystem.shader, RenderSystem.shaderTextures[0]));
    }

    public record Draw(MeshData mesh, ShaderProgram shader, ResourceLocation texture) {
    }
}

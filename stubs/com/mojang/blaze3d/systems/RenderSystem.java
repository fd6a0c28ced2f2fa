// Stand-in for Minecraft (Mojang)'s com.mojang.blaze3d.systems.RenderSystem.
package com.mojang.blaze3d.systems;

import net.minecraft.client.renderer.ShaderProgram;
import net.minecraft.resources.ResourceLocation;

// Records the render state it is given; draws nothing.
public class RenderSystem {
    public static boolean blend;
    public static boolean defaultBlendFunc;
    public static boolean cull = true;
    public static boolean depthTest;
    public static ShaderProgram shader;
    public static final ResourceLocation[] shaderTextures = new ResourceLocation[12];

    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    public static void defaultBlendFunc() {
        defaultBlendFunc = true;
    }

    public static void enableCull() {
        cull = true;
    }

    public static void disableCull() {
        cull = false;
    }

    public static void enableDepthTest() {
        depthTest = true;
    }

    public static void setShader(ShaderProgram program) {
        shader = program;
    }

    public static void setShaderTexture(int unit, ResourceLocation texture) {
        shaderTextures[unit] = texture;
    }
}

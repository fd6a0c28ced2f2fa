// Stand-in for Minecraft (Mojang)'s com.mojang.blaze3d.vertex.DefaultVertexFormat.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    /**
     * Holds no elements, unlike the real PARTICLE format of position, uv, color and light.
     */
    public static final VertexFormat PARTICLE = new VertexFormat();
}

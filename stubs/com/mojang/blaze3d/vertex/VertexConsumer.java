// Stand-in for Minecraft (Mojang)'s com.mojang.blaze3d.vertex.VertexConsumer.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setColor(float red, float green, float blue, float alpha);

    VertexConsumer setUv2(int u, int v);
}

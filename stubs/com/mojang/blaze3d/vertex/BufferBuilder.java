// Stand-in for Minecraft (Mojang)'s com.mojang.blaze3d.vertex.BufferBuilder.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

// Records the vertices it is given; the set* calls fill in the last added vertex.
public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    /**
     * The format is only stored: vertices are never checked against it, unlike Minecraft, which
     * throws when a vertex leaves out an element of its format.
     */
    private final VertexFormat format;
    private final List<Vertex> vertices = new ArrayList<>();
    private Vertex last;

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        last = new Vertex(x, y, z);
        vertices.add(last);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        last.u = u;
        last.v = v;
        return this;
    }

    @Override
    public VertexConsumer setColor(float red, float green, float blue, float alpha) {
        last.red = red;
        last.green = green;
        last.blue = blue;
        last.alpha = alpha;
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        last.u2 = u;
        last.v2 = v;
        return this;
    }

    // Null when no vertex was added.
    public MeshData build() {
        return vertices.isEmpty() ? null : new MeshData(mode, format, List.copyOf(vertices));
    }

    public static class Vertex {
        public final float x, y, z;
        public float u, v, red, green, blue, alpha;
        public int u2, v2;

        Vertex(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
}

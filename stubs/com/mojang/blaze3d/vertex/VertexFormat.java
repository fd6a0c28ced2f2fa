// Stand-in for Minecraft (Mojang)'s com.mojang.blaze3d.vertex.VertexFormat.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public enum Mode {
        /**
         * Only QUADS here, unlike the real enum, which also has LINES, TRIANGLES and other modes.
         */
        QUADS
    }
}

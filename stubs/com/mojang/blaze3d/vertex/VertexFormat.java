// Stand-in for Minecraft (Mojang)'s com.mojang.blaze3d.vertex.VertexFormat.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class VertexFormat {
    private final List<String> elementNames;

    public VertexFormat(String... elementNames) {
        this.elementNames = List.of(elementNames);
    }

    public List<String> getElementAttributeNames() {
        return elementNames;
    }

    public enum Mode {
        QUADS
    }
}

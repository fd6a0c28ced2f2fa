// Stand-in for Minecraft's net.minecraft.core.particles.ParticleType.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

// A named particle kind; the name is its registry id.
public class ParticleType<T extends ParticleOptions> {
    private final ResourceLocation id;

    public ParticleType(ResourceLocation id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}

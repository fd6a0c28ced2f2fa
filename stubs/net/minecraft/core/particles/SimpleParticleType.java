// Stand-in for Minecraft's net.minecraft.core.particles.SimpleParticleType.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

// A particle kind with no options, so it is its own ParticleOptions.
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(ResourceLocation id) {
        super(id);
    }

    @Override
    public SimpleParticleType getType() {
        return this;
    }
}

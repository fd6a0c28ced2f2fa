// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid.
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.tags.TagKey;

public class Fluid {
    final Set<TagKey<Fluid>> tags;
    private final FluidState defaultState = new FluidState(this);

    public Fluid(Set<TagKey<Fluid>> tags) { this.tags = tags; }

    public FluidState defaultFluidState() { return defaultState; }
}

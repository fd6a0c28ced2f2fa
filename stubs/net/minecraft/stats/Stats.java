// Stand-in for Minecraft's net.minecraft.stats.Stats.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;

public class Stats {
    public static final StatType<ResourceLocation> CUSTOM = new StatType<>();
    public static final ResourceLocation TIME_SINCE_REST = ResourceLocation.withDefaultNamespace("time_since_rest");
}

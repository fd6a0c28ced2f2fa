// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantments.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Enchantments {
    public static final ResourceKey<Enchantment> PROTECTION = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace("protection"));
}

// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantment.
package net.minecraft.world.item.enchantment;

// Identified by its registry key (see Enchantments); no behaviour of its own here.
public class Enchantment {
}

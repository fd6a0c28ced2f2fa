// Stand-in for Minecraft's net.minecraft.world.effect.MobEffect.
package net.minecraft.world.effect;

/**
 * No category, color or attribute modifiers, unlike Minecraft's.
 */
public class MobEffect {
}

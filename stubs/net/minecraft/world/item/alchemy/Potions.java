// Stand-in for Minecraft's net.minecraft.world.item.alchemy.Potions.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public class Potions {
    /**
     * Lasts 3600 ticks here; the real slowness potion lasts 1800.
     */
    public static final Holder<Potion> SLOWNESS = register("slowness", new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 3600));
    public static final Holder<Potion> HARMING = register("harming", new MobEffectInstance(MobEffects.HARM, 1));
    public static final Holder<Potion> STRONG_HARMING = register("strong_harming", new MobEffectInstance(MobEffects.HARM, 1, 1));
    public static final Holder<Potion> POISON = register("poison", new MobEffectInstance(MobEffects.POISON, 900));
    public static final Holder<Potion> WEAKNESS = register("weakness", new MobEffectInstance(MobEffects.WEAKNESS, 1800));

    /**
     * Builds holders directly, not taken from a registry as in the game.
     */
    private static Holder<Potion> register(String name, MobEffectInstance... effects) {
        return new Holder.Reference<>(ResourceKey.create(Registries.POTION, ResourceLocation.withDefaultNamespace(name)), new Potion(name, effects));
    }
}

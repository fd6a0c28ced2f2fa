// Stand-in for Minecraft's net.minecraft.world.effect.MobEffects.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MobEffects {
    public static final Holder<MobEffect> BLINDNESS = register("blindness");
    public static final Holder<MobEffect> CONFUSION = register("nausea");
    public static final Holder<MobEffect> DAMAGE_BOOST = register("strength");
    public static final Holder<MobEffect> DAMAGE_RESISTANCE = register("resistance");
    public static final Holder<MobEffect> DARKNESS = register("darkness");
    public static final Holder<MobEffect> DIG_SLOWDOWN = register("mining_fatigue");
    public static final Holder<MobEffect> GLOWING = register("glowing");
    public static final Holder<MobEffect> HARM = register("instant_damage");
    public static final Holder<MobEffect> HEAL = register("instant_health");
    public static final Holder<MobEffect> HUNGER = register("hunger");
    public static final Holder<MobEffect> LEVITATION = register("levitation");
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = register("slowness");
    public static final Holder<MobEffect> MOVEMENT_SPEED = register("speed");
    public static final Holder<MobEffect> POISON = register("poison");
    public static final Holder<MobEffect> REGENERATION = register("regeneration");
    public static final Holder<MobEffect> UNLUCK = register("unluck");
    public static final Holder<MobEffect> WEAKNESS = register("weakness");
    public static final Holder<MobEffect> WITHER = register("wither");

    private static Holder<MobEffect> register(String name) {
        // Unlike the game, the holder is built here instead of being registered in the mob effect
        // registry, and it wraps a bare MobEffect with no category, colour or behaviour.
        return new Holder.Reference<>(ResourceKey.create(Registries.MOB_EFFECT, ResourceLocation.withDefaultNamespace(name)),
                new MobEffect());
    }
}

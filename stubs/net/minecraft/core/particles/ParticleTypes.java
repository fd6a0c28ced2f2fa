// Stand-in for Minecraft's net.minecraft.core.particles.ParticleTypes.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

/**
 * Only these particle types exist, and none is entered in any registry, so a lookup by id finds
 * none of them.
 */
public class ParticleTypes {
    public static final ParticleType<BlockParticleOption> BLOCK = new ParticleType<>(ResourceLocation.withDefaultNamespace("block"));
    public static final SimpleParticleType ANGRY_VILLAGER = simple("angry_villager");
    public static final SimpleParticleType BUBBLE = simple("bubble");
    public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = simple("campfire_cosy_smoke");
    public static final SimpleParticleType CLOUD = simple("cloud");
    public static final SimpleParticleType CRIMSON_SPORE = simple("crimson_spore");
    public static final SimpleParticleType CRIT = simple("crit");
    public static final SimpleParticleType DRAGON_BREATH = simple("dragon_breath");
    public static final SimpleParticleType ELECTRIC_SPARK = simple("electric_spark");
    public static final SimpleParticleType ENCHANTED_HIT = simple("enchanted_hit");
    public static final SimpleParticleType END_ROD = simple("end_rod");
    public static final SimpleParticleType EXPLOSION = simple("explosion");
    public static final SimpleParticleType EXPLOSION_EMITTER = simple("explosion_emitter");
    public static final SimpleParticleType FLAME = simple("flame");
    public static final SimpleParticleType LARGE_SMOKE = simple("large_smoke");
    public static final SimpleParticleType POOF = simple("poof");
    public static final SimpleParticleType PORTAL = simple("portal");
    public static final SimpleParticleType REVERSE_PORTAL = simple("reverse_portal");
    public static final SimpleParticleType SCULK_CHARGE_POP = simple("sculk_charge_pop");
    public static final SimpleParticleType SCULK_SOUL = simple("sculk_soul");
    public static final SimpleParticleType SMOKE = simple("smoke");
    public static final SimpleParticleType SNEEZE = simple("sneeze");
    public static final SimpleParticleType SONIC_BOOM = simple("sonic_boom");
    public static final SimpleParticleType SOUL = simple("soul");
    public static final SimpleParticleType SOUL_FIRE_FLAME = simple("soul_fire_flame");
    public static final SimpleParticleType SPLASH = simple("splash");
    public static final SimpleParticleType WITCH = simple("witch");

    private static SimpleParticleType simple(String name) {
        return new SimpleParticleType(ResourceLocation.withDefaultNamespace(name));
    }
}

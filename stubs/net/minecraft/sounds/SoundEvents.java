// Stand-in for Minecraft's net.minecraft.sounds.SoundEvents.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
    public static final SoundEvent BLAZE_AMBIENT = sound("entity.blaze.ambient");
    public static final SoundEvent BLAZE_SHOOT = sound("entity.blaze.shoot");
    public static final SoundEvent BUBBLE_COLUMN_WHIRLPOOL_AMBIENT = sound("block.bubble_column.whirlpool_ambient");
    public static final SoundEvent DROWNED_SHOOT = sound("entity.drowned.shoot");
    public static final SoundEvent ELDER_GUARDIAN_CURSE = sound("entity.elder_guardian.curse");
    public static final SoundEvent ENDERMAN_TELEPORT = sound("entity.enderman.teleport");
    public static final SoundEvent ENDER_DRAGON_GROWL = sound("entity.ender_dragon.growl");
    public static final SoundEvent ENDER_DRAGON_SHOOT = sound("entity.ender_dragon.shoot");
    public static final SoundEvent END_PORTAL_FRAME_FILL = sound("block.end_portal_frame.fill");
    public static final SoundEvent END_PORTAL_SPAWN = sound("block.end_portal.spawn");
    public static final SoundEvent EVOKER_PREPARE_ATTACK = sound("entity.evoker.prepare_attack");
    public static final SoundEvent GENERIC_BURN = sound("entity.generic.burn");
    public static final Holder<SoundEvent> GENERIC_EXPLODE = Holder.direct(sound("entity.generic.explode"));
    public static final SoundEvent GHAST_SHOOT = sound("entity.ghast.shoot");
    public static final SoundEvent GUARDIAN_ATTACK = sound("entity.guardian.attack");
    public static final SoundEvent IRON_GOLEM_ATTACK = sound("entity.iron_golem.attack");
    public static final SoundEvent PIGLIN_BRUTE_ANGRY = sound("entity.piglin_brute.angry");
    public static final SoundEvent PLAYER_HURT = sound("entity.player.hurt");
    public static final SoundEvent RAVAGER_ROAR = sound("entity.ravager.roar");
    public static final SoundEvent SHIELD_BLOCK = sound("item.shield.block");
    public static final SoundEvent SKELETON_SHOOT = sound("entity.skeleton.shoot");
    public static final Holder<SoundEvent> SOUL_ESCAPE = Holder.direct(sound("particle.soul_escape"));
    public static final Holder<SoundEvent> TRIDENT_THROW = Holder.direct(sound("item.trident.throw"));
    public static final SoundEvent WARDEN_ATTACK_IMPACT = sound("entity.warden.attack_impact");
    public static final SoundEvent WARDEN_EMERGE = sound("entity.warden.emerge");
    public static final SoundEvent WARDEN_HEARTBEAT = sound("entity.warden.heartbeat");
    public static final SoundEvent WARDEN_ROAR = sound("entity.warden.roar");
    public static final SoundEvent WARDEN_SONIC_BOOM = sound("entity.warden.sonic_boom");
    public static final SoundEvent WARDEN_SONIC_CHARGE = sound("entity.warden.sonic_charge");
    public static final SoundEvent WARDEN_TENDRIL_CLICKS = sound("entity.warden.tendril_clicks");
    public static final SoundEvent WEATHER_RAIN = sound("weather.rain");
    public static final SoundEvent WITCH_CELEBRATE = sound("entity.witch.celebrate");
    public static final SoundEvent WITCH_THROW = sound("entity.witch.throw");

    /**
     * Sounds are built but not registered in this stub, unlike Minecraft, which registers each one
     * in the sound event registry.
     */
    private static SoundEvent sound(String name) {
        return new SoundEvent(ResourceLocation.withDefaultNamespace(name));
    }
}

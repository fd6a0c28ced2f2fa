// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSources.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Fireball;

public class DamageSources {
    public DamageSource magic() { return new DamageSource(DamageTypes.MAGIC, null, null); }
    public DamageSource indirectMagic(Entity source, Entity cause) { return new DamageSource(DamageTypes.INDIRECT_MAGIC, source, cause); }
    public DamageSource mobAttack(LivingEntity mob) { return new DamageSource(DamageTypes.MOB_ATTACK, mob, mob); }
    public DamageSource onFire() { return new DamageSource(DamageTypes.ON_FIRE, null, null); }
    public DamageSource dragonBreath() { return new DamageSource(DamageTypes.DRAGON_BREATH, null, null); }
    public DamageSource drown() { return new DamageSource(DamageTypes.DROWN, null, null); }
    /**
     * Always FIREBALL in this stub; Minecraft uses UNATTRIBUTED_FIREBALL when owner is null.
     */
    public DamageSource fireball(Fireball fireball, Entity owner) { return new DamageSource(DamageTypes.FIREBALL, fireball, owner); }
    /**
     * Always EXPLOSION in this stub; Minecraft uses PLAYER_EXPLOSION when source and cause are
     * both set.
     */
    public DamageSource explosion(Entity source, Entity cause) { return new DamageSource(DamageTypes.EXPLOSION, source, cause); }
    public DamageSource arrow(AbstractArrow arrow, Entity owner) { return new DamageSource(DamageTypes.ARROW, arrow, owner); }
    public DamageSource trident(Entity trident, Entity owner) { return new DamageSource(DamageTypes.TRIDENT, trident, owner); }
}

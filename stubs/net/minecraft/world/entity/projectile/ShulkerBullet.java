// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ShulkerBullet.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

public class ShulkerBullet extends Projectile {
    private Entity finalTarget;

    public ShulkerBullet(EntityType<? extends ShulkerBullet> type, Level level) {
        super(type, level);
    }

    /**
     * The axis argument is ignored here; the real bullet uses it for its first step.
     */
    public ShulkerBullet(Level level, LivingEntity owner, Entity target, Direction.Axis axis) {
        this(EntityType.SHULKER_BULLET, level);
        setOwner(owner);
        setPos(owner.getX(), owner.getY() + 0.5, owner.getZ());
        this.finalTarget = target;
    }

    /** Steers towards its target at 0.15 blocks a tick. */
    @Override
    public void tick() {
        if (finalTarget != null && finalTarget.isAlive())
            setDeltaMovement(getDeltaMovement().add(finalTarget.getEyePosition().subtract(position()).normalize().scale(0.15)).scale(0.5));
        super.tick();
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        if (level() instanceof ServerLevel serverLevel && result.getEntity() instanceof LivingEntity living) {
            // Uses a mob attack source here, where the real bullet uses a mob projectile source.
            living.hurtServer(serverLevel, serverLevel.damageSources().mobAttack((LivingEntity) getOwner()), 4.0F);
            living.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 200));
        }
        discard();
    }
}

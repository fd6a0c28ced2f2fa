// Stand-in for Minecraft's net.minecraft.world.entity.projectile.AbstractHurtingProjectile.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Concrete here, unlike the real abstract class.
 */
public class AbstractHurtingProjectile extends Projectile {
    public AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
        super(type, level);
    }

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, double x, double y, double z,
            Vec3 movement, Level level) {
        this(type, level);
        setPos(x, y, z);
        setDeltaMovement(movement.normalize().scale(0.1));
    }

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, LivingEntity owner, Vec3 movement,
            Level level) {
        this(type, owner.getX(), owner.getY(), owner.getZ(), movement, level);
        setOwner(owner);
    }

    @Override
    protected double getInertia() { return 0.95; }

    /** Speeds up by 0.1 a tick along its flight; removed after 100 ticks, as a stand-in for leaving loaded chunks. */
    @Override
    public void tick() {
        if (!getDeltaMovement().equals(Vec3.ZERO)) setDeltaMovement(getDeltaMovement().add(getDeltaMovement().normalize().scale(0.1)));
        super.tick();
        if (tickCount > 100 && !isRemoved()) discard();
    }
}

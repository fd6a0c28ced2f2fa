// Stand-in for Minecraft's net.minecraft.world.entity.projectile.EvokerFangs.
package net.minecraft.world.entity.projectile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class EvokerFangs extends Entity {
    private int warmupDelayTicks;
    private LivingEntity owner;

    public EvokerFangs(EntityType<? extends EvokerFangs> type, Level level) {
        super(type, level);
    }

    public EvokerFangs(Level level, double x, double y, double z, float yRot, int warmupDelay, LivingEntity owner) {
        this(EntityType.EVOKER_FANGS, level);
        this.warmupDelayTicks = warmupDelay;
        this.owner = owner;
        setYRot(yRot);
        setPos(x, y, z);
    }

    public LivingEntity getOwner() { return owner; }

    /** Bites every living entity in its box (but its owner) 6 magic damage once its warmup ends, then goes away. */
    @Override
    public void tick() {
        super.tick();
        // Unlike the real fangs, allies of the owner are bitten too, and a null owner still gives
        // indirect magic damage.
        if (--warmupDelayTicks == -8 && level() instanceof ServerLevel serverLevel) {
            for (LivingEntity target : serverLevel.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(0.2, 0.0, 0.2)))
                if (target != owner && target.isAlive())
                    target.hurtServer(serverLevel, serverLevel.damageSources().indirectMagic(this, owner), 6.0F);
        }
        if (warmupDelayTicks < -20) discard();
    }
}

// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.ZombieAttackGoal (a melee attack goal).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;

public class ZombieAttackGoal extends Goal {
    private final Zombie zombie;
    private final double speed;
    private int cooldown;

    /**
     * The last flag is ignored here, while Minecraft's melee goal uses it to decide whether to go
     * on once its path finishes.
     */
    public ZombieAttackGoal(Zombie zombie, double speed, boolean followingTargetEvenIfNotSeen) {
        this.zombie = zombie;
        this.speed = speed;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = zombie.getTarget();
        return target != null && target.isAlive();
    }

    @Override
    public void stop() { zombie.getNavigation().stop(); }

    @Override
    public void tick() {
        LivingEntity target = zombie.getTarget();
        if (target == null) return;
        zombie.getLookControl().setLookAt(target, 30.0F, 30.0F);
        zombie.getNavigation().moveTo(target, speed);
        if (cooldown > 0) cooldown--;
        if (cooldown == 0 && zombie.getBoundingBox().inflate(0.8, 0.0, 0.8).intersects(target.getBoundingBox())
                && zombie.level() instanceof ServerLevel level) {
            zombie.doHurtTarget(level, target);
            cooldown = 20;
        }
    }
}

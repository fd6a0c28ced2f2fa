// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.RangedAttackGoal.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.RangedAttackMob;

public class RangedAttackGoal extends Goal {
    private final Mob mob;
    private final RangedAttackMob rangedMob;
    private final double speed;
    private final int interval;
    private final float radius;
    private int attackTime = -1;

    public RangedAttackGoal(RangedAttackMob mob, double speed, int interval, float radius) {
        this.mob = (Mob) mob;
        this.rangedMob = mob;
        this.speed = speed;
        this.interval = interval;
        this.radius = radius;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = mob.getTarget();
        return target != null && target.isAlive();
    }

    @Override
    public void stop() { attackTime = -1; }

    @Override
    public void tick() {
        LivingEntity target = mob.getTarget();
        if (target == null) return;
        boolean inRange = mob.distanceTo(target) <= radius && mob.hasLineOfSight(target);
        if (inRange) mob.getNavigation().stop();
        else mob.getNavigation().moveTo(target, speed);
        mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
        if (--attackTime == 0) {
            if (!inRange) return;
            // Passes distance over radius unclamped, while Minecraft clamps this power to 0.1–1.
            rangedMob.performRangedAttack(target, mob.distanceTo(target) / radius);
            attackTime = interval;
        } else if (attackTime < 0) {
            attackTime = interval;
        }
    }
}

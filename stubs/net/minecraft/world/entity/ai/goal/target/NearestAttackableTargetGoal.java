// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends Goal {
    /**
     * Fixed here, while Minecraft reads the mob's follow range attribute.
     */
    private static final double FOLLOW_RANGE = 16.0;
    protected final Mob mob;
    private final Class<T> targetType;
    private final boolean mustSee;
    private LivingEntity found;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this.mob = mob;
        this.targetType = targetType;
        this.mustSee = mustSee;
        setFlags(EnumSet.of(Flag.TARGET));
    }

    /**
     * Searches on every call, while Minecraft's searches only on a random one-in-interval chance,
     * 10 by default.
     */
    @Override
    public boolean canUse() {
        found = null;
        double best = FOLLOW_RANGE * FOLLOW_RANGE;
        for (T candidate : mob.level().getEntitiesOfClass(targetType, mob.getBoundingBox().inflate(FOLLOW_RANGE))) {
            if (candidate == mob || !candidate.isAlive() || (mustSee && !mob.hasLineOfSight(candidate))) continue;
            if (candidate instanceof Player player && (player.isCreative() || player.isSpectator())) continue;
            double distance = mob.distanceToSqr(candidate);
            if (distance < best) {
                best = distance;
                found = candidate;
            }
        }
        return found != null;
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity target = mob.getTarget();
        return target != null && target.isAlive() && mob.distanceToSqr(target) <= FOLLOW_RANGE * FOLLOW_RANGE;
    }

    @Override
    public void start() { mob.setTarget(found); }

    @Override
    public void stop() { mob.setTarget(null); }
}

// Stand-in for Minecraft's net.minecraft.world.entity.monster.Vex.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Vex extends Monster {
    private boolean hasLimitedLife;
    private int limitedLifeTicks;

    public Vex(EntityType<? extends Vex> type, Level level) {
        super(type, level);
    }

    public void setLimitedLife(int ticks) {
        hasLimitedLife = true;
        limitedLifeTicks = ticks;
    }

    /** Once its life runs out, the vex takes 1 damage a second until it dies. */
    @Override
    public void tick() {
        super.tick();
        if (hasLimitedLife && isAlive() && --limitedLifeTicks <= 0) {
            limitedLifeTicks = 20;
            // Each hit here is magic damage, unlike Minecraft, whose vex takes starve damage.
            hurt(level().damageSources().magic(), 1.0F);
        }
    }
}

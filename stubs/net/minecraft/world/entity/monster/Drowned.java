// Stand-in for Minecraft's net.minecraft.world.entity.monster.Drowned.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Drowned extends Zombie implements RangedAttackMob {
    public Drowned(EntityType<? extends Drowned> type, Level level) {
        super(type, level);
    }

    /** Throws a trident at the target, as the drowned's own ranged attack does. */
    @Override
    public void performRangedAttack(LivingEntity target, float power) {
        ThrownTrident trident = new ThrownTrident(level(), this, new ItemStack(Items.TRIDENT));
        double dx = target.getX() - getX();
        double dy = target.getY(0.33) - trident.getY();
        double dz = target.getZ() - getZ();
        // Zero inaccuracy here, while Minecraft's drowned spreads its throw by an amount that
        // shrinks with difficulty.
        trident.shoot(dx, dy + Math.sqrt(dx * dx + dz * dz) * 0.2, dz, 1.6F, 0.0F);
        level().addFreshEntity(trident);
    }
}

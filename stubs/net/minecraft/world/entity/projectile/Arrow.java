// Stand-in for Minecraft's net.minecraft.world.entity.projectile.Arrow.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Applies no potion effects here, unlike the real arrow, whose tipped contents apply on hit.
 */
public class Arrow extends AbstractArrow {
    public Arrow(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
    }

    public Arrow(Level level, LivingEntity owner, ItemStack pickupItem, ItemStack weapon) {
        super(EntityType.ARROW, owner, level, pickupItem, weapon);
    }
}

// Stand-in for Minecraft's net.minecraft.world.entity.projectile.DragonFireball.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * A hit only removes it here; the real one leaves a cloud of dragon's breath.
 */
public class DragonFireball extends AbstractHurtingProjectile {
    public DragonFireball(EntityType<? extends DragonFireball> type, Level level) {
        super(type, level);
    }
}

// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ThrownTrident.
package net.minecraft.world.entity.projectile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

public class ThrownTrident extends AbstractArrow {
    public ThrownTrident(EntityType<? extends ThrownTrident> type, Level level) {
        super(type, level);
    }

    public ThrownTrident(Level level, LivingEntity owner, ItemStack stack) {
        super(EntityType.TRIDENT, owner, level, stack, stack);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        if (level() instanceof ServerLevel serverLevel)
            result.getEntity().hurtServer(serverLevel, serverLevel.damageSources().trident(this, getOwner()), 8.0F);
        // Removed on hitting an entity here; the real trident bounces off and can be picked up.
        discard();
    }
}

// Stand-in for Minecraft's net.minecraft.world.entity.projectile.LargeFireball.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class LargeFireball extends Fireball {
    private int explosionPower = 1;

    public LargeFireball(EntityType<? extends LargeFireball> type, Level level) {
        super(type, level);
    }

    public LargeFireball(Level level, LivingEntity owner, Vec3 movement, int explosionPower) {
        super(EntityType.FIREBALL, owner, movement, level);
        this.explosionPower = explosionPower;
    }

    @Override
    protected void onHit(HitResult result) {
        // Unlike the real fireball, a direct hit deals no 6 damage first and the blast never sets
        // fires.
        level().explode(this, getX(), getY(), getZ(), explosionPower, Level.ExplosionInteraction.MOB);
        discard();
    }
}

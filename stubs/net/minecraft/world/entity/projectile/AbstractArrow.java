// Stand-in for Minecraft's net.minecraft.world.entity.projectile.AbstractArrow.
package net.minecraft.world.entity.projectile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Concrete here, though the real class is abstract; the crit flag is only stored and never adds
 * damage.
 */
public class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.DISALLOWED;
    private double baseDamage = 2.0;
    private boolean critArrow;
    private boolean noPhysics;
    private boolean inGround;
    private ItemStack pickupItem = ItemStack.EMPTY;
    private ItemStack weapon;

    public AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack pickupItem,
            ItemStack weapon) {
        this(type, level);
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
        setOwner(owner);
        this.pickupItem = pickupItem.copy();
        this.weapon = weapon;
        this.pickup = Pickup.ALLOWED;
    }

    public double getBaseDamage() { return baseDamage; }
    public void setBaseDamage(double baseDamage) { this.baseDamage = baseDamage; }
    public boolean isCritArrow() { return critArrow; }
    public void setCritArrow(boolean critArrow) { this.critArrow = critArrow; }
    public void setNoPhysics(boolean noPhysics) { this.noPhysics = noPhysics; }
    public ItemStack getPickupItemStackOrigin() { return pickupItem; }
    public ItemStack getWeaponItem() { return weapon; }

    @Override
    protected double getGravity() { return noPhysics ? 0.0 : 0.05; }

    @Override
    public void tick() {
        // A grounded arrow just counts ticks and is never removed, while the real one despawns
        // after 1200 ticks in the ground.
        if (inGround) tickCount++;
        else super.tick();
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        // Damage is speed times base damage, rounded up: speed 3 with base 2 gives 6; there is no
        // crit bonus, piercing or bounce-back here.
        float damage = (float) Math.ceil(getDeltaMovement().length() * baseDamage);
        if (level() instanceof ServerLevel serverLevel)
            result.getEntity().hurtServer(serverLevel, serverLevel.damageSources().arrow(this, getOwner()), damage);
        discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        inGround = true;
        setDeltaMovement(Vec3.ZERO);
    }

    public enum Pickup {
        DISALLOWED,
        ALLOWED,
        CREATIVE_ONLY
    }
}

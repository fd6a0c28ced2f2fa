// Stand-in for Minecraft's net.minecraft.world.entity.projectile.Projectile.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

/**
 * Concrete here, unlike the real abstract class, and it moves and finds its own hits in tick.
 */
public class Projectile extends Entity {
    private Entity owner;

    public Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public Entity getOwner() { return owner; }
    public void setOwner(Entity owner) { this.owner = owner; }

    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 direction = new Vec3(x, y, z).normalize().add(random.nextGaussian() * 0.0075 * inaccuracy,
                random.nextGaussian() * 0.0075 * inaccuracy, random.nextGaussian() * 0.0075 * inaccuracy);
        setDeltaMovement(direction.scale(velocity));
    }

    protected double getGravity() { return 0.0; }
    protected double getInertia() { return 0.99; }

    /** Flies by its motion; the first living entity (not its owner) or block on the way is hit. */
    @Override
    public void tick() {
        tickCount++;
        Vec3 from = position();
        Vec3 motion = getDeltaMovement();
        Vec3 to = from.add(motion);
        HitResult hit = null;
        BlockHitResult block = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (block.getType() == HitResult.Type.BLOCK) to = block.getLocation();
        int steps = Math.max(1, (int) Math.ceil(from.distanceTo(to) / 0.25));
        search:
        for (int i = 1; i <= steps; i++) {
            Vec3 point = from.add(to.subtract(from).scale((double) i / steps));
            // Only living entities are hit here; real projectiles can also hit other pickable
            // entities such as boats or end crystals.
            for (LivingEntity target : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().expandTowards(motion).inflate(1.0))) {
                if (target != owner && target.isAlive() && target.getBoundingBox().inflate(0.3).contains(point)) {
                    hit = new EntityHitResult(target, point);
                    break search;
                }
            }
        }
        if (hit == null && block.getType() == HitResult.Type.BLOCK) hit = block;
        if (hit != null) {
            setPos(hit.getLocation().x, hit.getLocation().y, hit.getLocation().z);
            if (!NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(this, hit)).isCanceled()) onHit(hit);
        } else {
            setPos(to.x, to.y, to.z);
            setDeltaMovement(motion.scale(getInertia()).add(0.0, -getGravity(), 0.0));
        }
    }

    protected void onHit(HitResult result) {
        if (result instanceof EntityHitResult entityHit) onHitEntity(entityHit);
        else onHitBlock((BlockHitResult) result);
    }

    protected void onHitEntity(EntityHitResult result) { discard(); }
    protected void onHitBlock(BlockHitResult result) { discard(); }
}

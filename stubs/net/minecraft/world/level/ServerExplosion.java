// Stand-in for Minecraft's net.minecraft.world.level.ServerExplosion.
package net.minecraft.world.level;

import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;

// Hurts and pushes entities; breaks no blocks.
public class ServerExplosion implements Explosion {
    private final ServerLevel level;
    private final Entity source;
    private final Vec3 center;
    private final float radius;

    public ServerExplosion(ServerLevel level, Entity source, Vec3 center, float radius) {
        this.level = level;
        this.source = source;
        this.center = center;
        this.radius = radius;
    }

    public ServerLevel level() { return level; }
    @Override public Vec3 center() { return center; }
    @Override public float radius() { return radius; }
    @Override public Entity getDirectSourceEntity() { return source; }

    // Entities around the centre are offered to ExplosionEvent.Detonate; those left in its list are hit
    // by the host's formula, hardest close by in the open (1 damage behind a block).
    public void explode() {
        double reach = radius * 2.0;
        AABB box = new AABB(center.x - reach - 1, center.y - reach - 1, center.z - reach - 1,
                center.x + reach + 1, center.y + reach + 1, center.z + reach + 1);
        List<Entity> affected = level.getEntitiesOfClass(Entity.class, box, e -> e != source);
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, affected));
        DamageSource damageSource = level.damageSources().explosion(source, source);
        for (Entity entity : affected) {
            double distance = Math.sqrt(entity.distanceToSqr(center)) / reach;
            if (distance > 1.0) continue;
            Vec3 target = entity.getBoundingBox().getCenter();
            boolean seen = level.clip(new ClipContext(center, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity))
                    .getType() == HitResult.Type.MISS;
            double impact = (1.0 - distance) * (seen ? 1.0 : 0.0);
            entity.hurtServer(level, damageSource, (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0));
            Vec3 push = entity.position().subtract(center);
            // Knockback is the bare impact; Minecraft lowers it by a living entity's explosion
            // knockback resistance.
            if (push.length() > 0) entity.setDeltaMovement(entity.getDeltaMovement().add(push.normalize().scale(impact)));
        }
    }
}

// Stand-in for Minecraft's net.minecraft.world.level.ClipContext.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    public final Block block;
    public final Fluid fluid;
    public final Entity entity;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.entity = entity;
    }

    public Vec3 getFrom() { return from; }
    public Vec3 getTo() { return to; }

    // COLLIDER: the ray stops at blocks with a collision box.
    public enum Block { COLLIDER }

    // NONE: fluids don't stop the ray.
    public enum Fluid { NONE }
}

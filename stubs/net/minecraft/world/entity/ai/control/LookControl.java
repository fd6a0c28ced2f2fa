// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.LookControl: records what it is told.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Has no tick, so nothing ever turns the mob.
 */
public class LookControl {
    private Vec3 wanted;

    public LookControl(Mob mob) { }

    public void setLookAt(Entity entity, float yMaxRot, float xMaxRot) { wanted = entity.getEyePosition(); }
    public void setLookAt(Vec3 pos) { wanted = pos; }
}

// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation: records what it is told.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class PathNavigation {
    private Entity targetEntity;

    public PathNavigation(Mob mob) { }

    /**
     * Always true, while Minecraft's returns false when no path is found.
     */
    public boolean moveTo(Entity entity, double speed) {
        this.targetEntity = entity;
        return true;
    }

    public void stop() { targetEntity = null; }
    public Entity getTargetEntity() { return targetEntity; }
}

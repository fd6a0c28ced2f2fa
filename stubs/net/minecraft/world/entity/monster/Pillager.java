// Stand-in for Minecraft's net.minecraft.world.entity.monster.Pillager.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Pillager extends AbstractIllager {
    public Pillager(EntityType<? extends Pillager> type, Level level) {
        super(type, level);
    }
}

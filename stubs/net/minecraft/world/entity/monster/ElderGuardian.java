// Stand-in for Minecraft's net.minecraft.world.entity.monster.ElderGuardian.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class ElderGuardian extends Guardian {
    public ElderGuardian(EntityType<? extends ElderGuardian> type, Level level) {
        super(type, level);
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(80.0);
        setHealth(getMaxHealth());
    }
}

// Stand-in for Minecraft's net.minecraft.world.entity.monster.Witch.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * Only sets the real witch's 26 max health; it throws and drinks no potions here.
 */
public class Witch extends Raider {
    public Witch(EntityType<? extends Witch> type, Level level) {
        super(type, level);
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(26.0);
        setHealth(getMaxHealth());
    }
}

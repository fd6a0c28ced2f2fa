// Stand-in for Minecraft's net.minecraft.world.entity.monster.warden.Warden.
package net.minecraft.world.entity.monster.warden;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * Only sets the real warden's 500 max health; no sensing, anger or sonic boom here.
 */
public class Warden extends Monster {
    public Warden(EntityType<? extends Warden> type, Level level) {
        super(type, level);
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(500.0);
        setHealth(getMaxHealth());
    }
}

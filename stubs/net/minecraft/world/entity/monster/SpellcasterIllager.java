// Stand-in for Minecraft's net.minecraft.world.entity.monster.SpellcasterIllager.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Concrete here, while Minecraft's is abstract.
 */
public class SpellcasterIllager extends AbstractIllager {
    public SpellcasterIllager(EntityType<? extends SpellcasterIllager> type, Level level) {
        super(type, level);
    }
}

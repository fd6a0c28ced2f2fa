// Stand-in for Minecraft's net.minecraft.world.entity.monster.Illusioner.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Illusioner extends SpellcasterIllager {
    public Illusioner(EntityType<? extends Illusioner> type, Level level) {
        super(type, level);
    }
}

// Stand-in for Minecraft's net.minecraft.world.entity.monster.piglin.AbstractPiglin.
package net.minecraft.world.entity.monster.piglin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * Concrete here, while the real class is abstract; it adds nothing to Monster.
 */
public class AbstractPiglin extends Monster {
    public AbstractPiglin(EntityType<? extends AbstractPiglin> type, Level level) {
        super(type, level);
    }
}

// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.EnderDragon.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

public class EnderDragon extends Mob implements Enemy {
    private final EnderDragonPhaseManager phaseManager = new EnderDragonPhaseManager();

    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(200.0);
        setHealth(getMaxHealth());
    }

    public EnderDragonPhaseManager getPhaseManager() { return phaseManager; }
}

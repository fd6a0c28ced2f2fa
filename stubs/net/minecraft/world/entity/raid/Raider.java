// Stand-in for Minecraft's net.minecraft.world.entity.raid.Raider.
package net.minecraft.world.entity.raid;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * Extends Monster directly here; the real raider is an abstract PatrollingMonster.
 */
public class Raider extends Monster {
    private Raid raid;

    public Raider(EntityType<? extends Raider> type, Level level) {
        super(type, level);
    }

    public Raid getCurrentRaid() { return raid; }
    public void setCurrentRaid(Raid raid) { this.raid = raid; }
}

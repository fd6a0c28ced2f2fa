// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager.
package net.minecraft.world.entity.boss.enderdragon.phases;

public class EnderDragonPhaseManager {
    private DragonPhaseInstance current = () -> EnderDragonPhase.HOLDING_PATTERN;

    public DragonPhaseInstance getCurrentPhase() { return current; }

    /**
     * Calls no begin or end hooks, unlike Minecraft's.
     */
    public void setPhase(EnderDragonPhase<?> phase) { current = () -> phase; }
}

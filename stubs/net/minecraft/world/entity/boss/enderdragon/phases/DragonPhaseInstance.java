// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.phases.DragonPhaseInstance.
package net.minecraft.world.entity.boss.enderdragon.phases;

public interface DragonPhaseInstance {
    EnderDragonPhase<? extends DragonPhaseInstance> getPhase();
}

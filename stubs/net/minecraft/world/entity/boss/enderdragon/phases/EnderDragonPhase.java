// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase.
package net.minecraft.world.entity.boss.enderdragon.phases;

/**
 * Lists only seven of Minecraft's phases, leaving out ones such as dying, hovering, strafing and
 * charging the player.
 */
public class EnderDragonPhase<T extends DragonPhaseInstance> {
    public static final EnderDragonPhase<DragonPhaseInstance> HOLDING_PATTERN = new EnderDragonPhase<>("HoldingPattern");
    public static final EnderDragonPhase<DragonPhaseInstance> TAKEOFF = new EnderDragonPhase<>("Takeoff");
    public static final EnderDragonPhase<DragonPhaseInstance> LANDING_APPROACH = new EnderDragonPhase<>("LandingApproach");
    public static final EnderDragonPhase<DragonPhaseInstance> LANDING = new EnderDragonPhase<>("Landing");
    public static final EnderDragonPhase<DragonPhaseInstance> SITTING_FLAMING = new EnderDragonPhase<>("SittingFlaming");
    public static final EnderDragonPhase<DragonPhaseInstance> SITTING_SCANNING = new EnderDragonPhase<>("SittingScanning");
    public static final EnderDragonPhase<DragonPhaseInstance> SITTING_ATTACKING = new EnderDragonPhase<>("SittingAttacking");

    private final String name;

    private EnderDragonPhase(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}

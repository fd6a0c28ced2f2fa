// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.event.entity.EntityEvent;

public class FinalizeSpawnEvent extends EntityEvent implements ICancellableEvent {
    private final Mob mob;
    private final EntitySpawnReason spawnType;

    /**
     * The level, position and difficulty arguments are dropped here, unlike NeoForge's event,
     * which exposes them through getters.
     */
    public FinalizeSpawnEvent(Mob mob, ServerLevel level, double x, double y, double z, DifficultyInstance difficulty,
            EntitySpawnReason spawnType) {
        super(mob);
        this.mob = mob;
        this.spawnType = spawnType;
    }

    @Override
    public Mob getEntity() {
        return mob;
    }

    public EntitySpawnReason getSpawnType() {
        return spawnType;
    }
}

// Stand-in for NeoForge's net.neoforged.neoforge.event.level.ExplosionEvent.
package net.neoforged.neoforge.event.level;

import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerExplosion;
import net.neoforged.bus.api.Event;

public abstract class ExplosionEvent extends Event {
    private final Level level;
    private final ServerExplosion explosion;

    protected ExplosionEvent(Level level, ServerExplosion explosion) {
        this.level = level;
        this.explosion = explosion;
    }

    public Level getLevel() {
        return level;
    }

    public ServerExplosion getExplosion() {
        return explosion;
    }

    /**
     * Unlike NeoForge's Detonate, this stub carries no list of affected blocks, only the affected
     * entities.
     */
    public static class Detonate extends ExplosionEvent {
        private final List<Entity> entityList;

        public Detonate(Level level, ServerExplosion explosion, List<Entity> entityList) {
            super(level, explosion);
            this.entityList = entityList;
        }

        public List<Entity> getAffectedEntities() {
            return entityList;
        }
    }
}

// Stand-in for Minecraft's net.minecraft.world.entity.ai.Brain: the stand-in's mobs keep no memories (their target is Mob.getTarget()).
package net.minecraft.world.entity.ai;

import java.util.Optional;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

public class Brain {
    /**
     * Always empty here; Minecraft's Brain returns the stored memory.
     */
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) { return Optional.empty(); }
}

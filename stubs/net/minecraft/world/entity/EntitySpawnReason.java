// Stand-in for Minecraft's net.minecraft.world.entity.EntitySpawnReason.
package net.minecraft.world.entity;

/**
 * Holds fewer reasons than the game's enum.
 */
public enum EntitySpawnReason {
    NATURAL,
    CHUNK_GENERATION,
    SPAWNER,
    COMMAND,
    EVENT,
    MOB_SUMMONED,
    TRIGGERED,
    LOAD
}

// Stand-in for Minecraft's net.minecraft.world.entity.raid.Raid: the host's raid, whose waves a caller plays.
package net.minecraft.world.entity.raid;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntitySpawnReason;

public class Raid {
    private final int id;
    private final List<Raider> raiders = new ArrayList<>();
    private int groupsSpawned;
    private boolean over;

    public Raid(int id) { this.id = id; }

    public int getId() { return id; }
    public int getGroupsSpawned() { return groupsSpawned; }
    public boolean isOver() { return over; }
    public void stop() { over = true; }
    public List<Raider> getRaiders() { return raiders; }

    public int getNumGroups(Difficulty difficulty) {
        return switch (difficulty) {
            case EASY -> 3;
            case NORMAL -> 5;
            case HARD -> 7;
            default -> 0;
        };
    }

    /** Starts the next wave: its raiders then join with {@link #joinRaid}. */
    public void spawnNextWave() { groupsSpawned++; }

    // A wave's own raider (not recruited, given a spot) is placed there, finalized for the event and added to its level.
    public void joinRaid(int wave, Raider raider, BlockPos pos, boolean isRecruited) {
        raider.setCurrentRaid(this);
        raiders.add(raider);
        if (isRecruited || pos == null || !(raider.level() instanceof ServerLevel level)) return;
        raider.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        raider.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), EntitySpawnReason.EVENT, null);
        level.addFreshEntity(raider);
    }
}

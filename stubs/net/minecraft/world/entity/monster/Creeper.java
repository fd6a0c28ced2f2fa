// Stand-in for Minecraft's net.minecraft.world.entity.monster.Creeper.
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    private static final int MAX_SWELL = 30;
    private int swell;
    private int swellDir = -1;
    private int explosionRadius = 3;

    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    /**
     * Ignores partialTick, while Minecraft's interpolates between the previous and current swell.
     */
    public float getSwelling(float partialTick) { return (float) swell / (MAX_SWELL - 2); }

    /** 1 swells towards the blast, -1 shrinks back; the host sets it when the target is close. */
    public void setSwellDir(int swellDir) { this.swellDir = swellDir; }

    @Override
    public void tick() {
        super.tick();
        if (!isAlive()) return;
        swell = Math.max(0, swell + swellDir);
        if (swell >= MAX_SWELL && !level().isClientSide()) {
            swell = MAX_SWELL;
            // No doubling of the radius for a charged creeper, which Minecraft applies.
            level().explode(this, getX(), getY(), getZ(), explosionRadius, Level.ExplosionInteraction.MOB);
            discard();
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putByte("ExplosionRadius", (byte) explosionRadius);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("ExplosionRadius")) explosionRadius = tag.getByte("ExplosionRadius");
    }
}

// Stand-in for Minecraft's net.minecraft.world.entity.monster.Slime.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Slime extends Mob implements Enemy {
    private int size = 1;

    public Slime(EntityType<? extends Slime> type, Level level) {
        super(type, level);
        setSize(1, true);
    }

    public int getSize() { return size; }

    /** Size sets the box, and health, damage and speed as vanilla slimes scale them. */
    public void setSize(int size, boolean resetHealth) {
        // No clamp of size to 1–127, unlike Minecraft's setSize.
        this.size = size;
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(size * size);
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(size);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.2F + 0.1F * size);
        if (resetHealth) setHealth(getMaxHealth());
    }

    @Override
    public float getBbWidth() { return super.getBbWidth() * size; }

    @Override
    public float getBbHeight() { return super.getBbHeight() * size; }

    /** A slime killed at size 2 or more splits into 2 to 4 slimes of half its size. */
    @Override
    public void remove(RemovalReason reason) {
        if (!isRemoved() && reason == RemovalReason.KILLED && size > 1 && !level().isClientSide()) {
            int count = 2 + random.nextInt(3);
            for (int i = 0; i < count; i++) {
                // Children copy none of the parent's name, persistence or invulnerability, which
                // Minecraft's split passes on.
                Slime child = (Slime) getType().create(level(), EntitySpawnReason.TRIGGERED);
                child.setSize(size / 2, true);
                child.moveTo(getX() + (i % 2 - 0.5) * size / 4.0, getY() + 0.5, getZ() + (i / 2 - 0.5) * size / 4.0,
                        random.nextFloat() * 360.0F, 0.0F);
                level().addFreshEntity(child);
            }
        }
        super.remove(reason);
    }
}

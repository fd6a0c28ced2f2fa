// Stand-in for Minecraft's net.minecraft.world.entity.player.Player.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final String name;

    protected Player(EntityType<? extends Player> type, Level level, String name) {
        super(type, level);
        this.name = name;
    }

    @Override
    public Component getName() { return Component.literal(name); }

    /**
     * Always false in this stub, unlike Minecraft, which checks the game mode.
     */
    public boolean isCreative() { return false; }
    public boolean isSpectator() { return false; }

    /** Players stay in the world when they die; the host respawns them. */
    @Override
    public void tick() {
        if (isAlive()) super.tick();
    }
}

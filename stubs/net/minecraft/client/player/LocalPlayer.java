// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    /**
     * Minecraft's constructor also takes the client, connection, stats and recipe book, and no
     * name.
     */
    public LocalPlayer(ClientLevel level, String name) {
        super(EntityType.PLAYER, level, name);
    }
}

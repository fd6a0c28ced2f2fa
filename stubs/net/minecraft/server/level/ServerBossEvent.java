// Stand-in for Minecraft's net.minecraft.server.level.ServerBossEvent: the bar and the players who see it.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(name, color, overlay);
    }

    // Adding or removing a player tells that player's client (the host's boss event packets).
    public void addPlayer(ServerPlayer player) { if (players.add(player)) player.bossBars.add(this); }
    public void removePlayer(ServerPlayer player) { if (players.remove(player)) player.bossBars.remove(this); }
    public void removeAllPlayers() { List.copyOf(players).forEach(this::removePlayer); }
    public Collection<ServerPlayer> getPlayers() { return Collections.unmodifiableSet(players); }
}

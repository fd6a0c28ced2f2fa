// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stats;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private GameType gameMode = GameType.SURVIVAL;
    // Chat and action-bar messages the player was sent.
    public final List<Component> messages = new ArrayList<>();
    // Boss bars the player's client shows.
    public final Set<BossEvent> bossBars = new LinkedHashSet<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(EntityType.PLAYER, level, name);
        this.server = server;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    public ServerStatsCounter getStats() { return stats; }

    public boolean setGameMode(GameType gameMode) {
        if (this.gameMode == gameMode) return false;
        this.gameMode = gameMode;
        return true;
    }

    @Override public boolean isCreative() { return gameMode == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }

    public void displayClientMessage(Component message, boolean overlay) { messages.add(message); }

    // Time since rest grows by one each tick the player is alive (the stand-in has no beds). The player's own
    // client moves it: a motion the server gives reaches it only when marked (hurtMarked), else it is dropped.
    @Override
    public void tick() {
        if (!hurtMarked) setDeltaMovement(Vec3.ZERO);
        hurtMarked = false;
        super.tick();
        if (isAlive()) stats.increment(this, Stats.CUSTOM.get(Stats.TIME_SINCE_REST), 1);
    }
}

// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class ServerLevel extends Level {
    /**
     * One fixed range for every entity in this stub, unlike Minecraft, where the tracking range
     * depends on the entity type and view distance.
     */
    private static final double TRACKING_RANGE = 64.0;

    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final GameRules gameRules = new GameRules();
    // Players that see each entity (within 64 blocks), updated each tick.
    private final Map<Entity, Set<ServerPlayer>> tracking = new HashMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed, Path dataFolder) {
        super(dimension, false, seed);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataFolder, registryAccess());
    }

    public MinecraftServer getServer() { return server; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public GameRules getGameRules() { return gameRules; }

    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        // clearTime and weatherTime are ignored in this stub, unlike Minecraft, which keeps them
        // as the durations of the clear and wet spells.
        this.raining = raining;
        this.thundering = thundering;
    }

    public Entity getEntity(UUID id) {
        for (Entity entity : entities) if (entity.getUUID().equals(id)) return entity;
        return null;
    }

    @Override
    public List<ServerPlayer> players() { return getPlayers(p -> true); }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entities) if (entity instanceof ServerPlayer player && filter.test(player)) players.add(player);
        return players;
    }

    public List<ServerPlayer> getPlayersTracking(Entity entity) {
        return new ArrayList<>(tracking.getOrDefault(entity, Set.of()));
    }

    // Returns how many players are within 32 blocks to see them.
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
            double xDist, double yDist, double zDist, double speed) {
        particles.add(new Particle(type, new Vec3(x, y, z), count));
        return getPlayers(p -> p.distanceToSqr(x, y, z) < 32.0 * 32.0).size();
    }

    @Override
    public void explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        new ServerExplosion(this, source, new Vec3(x, y, z), radius).explode();
    }

    // One game tick of this level (the server calls it).
    public void tick() {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(this));
        gameTime++;
        // dayTime advances every tick in this stub, unlike Minecraft, where it stops while the
        // doDaylightCycle game rule is off.
        dayTime++;
        for (Entity entity : List.copyOf(entities)) {
            if (entity.isRemoved() || entity.level() != this) continue;
            if (NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity)).isCanceled()) continue;
            entity.tick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
        }
        updateTracking();
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(this));
    }

    private void updateTracking() {
        List<ServerPlayer> players = players();
        for (Entity entity : List.copyOf(entities)) {
            Set<ServerPlayer> seen = tracking.computeIfAbsent(entity, e -> new LinkedHashSet<>());
            for (ServerPlayer player : players) {
                if (player == entity) continue;
                boolean near = player.distanceToSqr(entity) <= TRACKING_RANGE * TRACKING_RANGE;
                if (near && seen.add(player)) NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity));
                else if (!near && seen.remove(player)) NeoForge.EVENT_BUS.post(new PlayerEvent.StopTracking(player, entity));
            }
            for (ServerPlayer player : List.copyOf(seen))
                if (!players.contains(player) && seen.remove(player)) NeoForge.EVENT_BUS.post(new PlayerEvent.StopTracking(player, entity));
        }
        // Entities that left the level are no longer seen by anyone.
        for (Entity entity : List.copyOf(tracking.keySet())) {
            if (entities.contains(entity)) continue;
            for (ServerPlayer player : tracking.remove(entity)) NeoForge.EVENT_BUS.post(new PlayerEvent.StopTracking(player, entity));
        }
    }
}

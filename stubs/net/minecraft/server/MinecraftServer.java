// Stand-in for Minecraft's net.minecraft.server.MinecraftServer.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

// A world in worldDir with an Overworld, a Nether and an End; the caller drives it tick by tick.
public class MinecraftServer {
    private final Path worldDir;
    private final long seed;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Commands commands = new Commands();
    private int tickCount;

    public MinecraftServer(Path worldDir, long seed) {
        this.worldDir = worldDir;
        this.seed = seed;
    }

    // Saved data is read from the world folder when a level first asks for it.
    public void start() {
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END))
            levels.put(key, new ServerLevel(this, key, seed, dataFolder(key)));
        // The world's clock (level.dat's Time and DayTime), shared by its levels.
        try {
            // In this stub level.dat is plain text, two numbers split by a space, unlike
            // Minecraft, which stores it as compressed NBT.
            String[] time = Files.exists(worldDir.resolve("level.dat")) ? Files.readString(worldDir.resolve("level.dat")).split(" ") : null;
            for (ServerLevel level : levels.values()) {
                if (time == null) break;
                level.setGameTime(Long.parseLong(time[0]));
                level.setDayTime(Long.parseLong(time[1]));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        for (ServerLevel level : levels.values()) NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        // Only ServerStartingEvent is posted in this stub, unlike NeoForge, which also posts
        // ServerAboutToStartEvent before it and ServerStartedEvent after it.
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
    }

    private Path dataFolder(ResourceKey<Level> key) {
        if (key == Level.OVERWORLD) return worldDir.resolve("data");
        // The Nether and the End also get dimensions/namespace/path/data here, unlike Minecraft,
        // which keeps their data under DIM-1 and DIM1.
        return worldDir.resolve("dimensions").resolve(key.location().getNamespace()).resolve(key.location().getPath()).resolve("data");
    }

    public void tickServer() {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : levels.values()) level.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    // Called on the server thread (the only thread here), a task runs at once, whatever tick a TickTask names.
    public void execute(Runnable task) {
        task.run();
    }

    public void stop() {
        for (ServerLevel level : levels.values()) level.getDataStorage().save();
        try {
            Files.writeString(worldDir.resolve("level.dat"), overworld().getGameTime() + " " + overworld().getDayTime());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (ServerLevel level : levels.values()) NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }

    // A player joins the Overworld at 0, 0 on top of the blocks there.
    public ServerPlayer placeNewPlayer(String name) {
        ServerLevel level = overworld();
        ServerPlayer player = new ServerPlayer(this, level, name);
        player.setPos(0.5, level.getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0.5);
        level.addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    // The player keeps its position.
    public void changeDimension(ServerPlayer player, ServerLevel destination) {
        ServerLevel origin = player.serverLevel();
        if (origin == destination) return;
        player.remove(Entity.RemovalReason.CHANGED_DIMENSION);
        player.unsetRemoved();
        player.setLevel(destination);
        destination.addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player, origin.dimension(), destination.dimension()));
    }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public int getTickCount() { return tickCount; }
    public Commands getCommands() { return commands; }

    public CommandSourceStack createCommandSourceStack() {
        // The source sits at the origin in this stub, unlike Minecraft, which places it at the
        // Overworld's spawn point.
        return new CommandSourceStack(this, overworld(), Vec3.ZERO, 4);
    }
}

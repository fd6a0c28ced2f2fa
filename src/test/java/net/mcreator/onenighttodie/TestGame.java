package net.mcreator.onenighttodie;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;

/**
 * The host's part in the tests: the mod loaded once per test class (Surefire forks a JVM per class)
 * as the client with its integrated server, and a fresh world for each test.
 */
final class TestGame implements AutoCloseable {
    static final long SEED = 42L;
    static Path gameDir;
    static List<ModContainer> mods;

    final Path worldDir;
    final MinecraftServer server;
    final ServerLevel overworld;
    final Minecraft client = Minecraft.getInstance();

    /** Loads the mod, first writing the given config file text when it isn't null. */
    static void loadMod(String configToml) {
        // Only the first call in a JVM loads the mod, so a later call, create's loadMod(null)
        // included, changes no config. A test class's config has to come from its @BeforeAll,
        // before its first create.
        if (mods != null) return;
        try {
            gameDir = Files.createTempDirectory("onenighttodie-game");
            if (configToml != null) {
                Files.createDirectories(gameDir.resolve("config"));
                Files.writeString(gameDir.resolve("config/onenighttodie-common.toml"), configToml);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Loading comes after the config file is written, so the load finds it under gameDir.
        mods = ModLoader.load(Dist.CLIENT, gameDir);
    }

    /**
     * Creates a world through the create-world screen, pressing the mod's buttons as a player would:
     * first back to OFF (the screen keeps the last choice, and OFF resets the rate), then to the mode
     * (1 Extreme, 2 Ultra Extreme, 3 APOCALYPSE) and the rate (0 to 4 for x1 to x5).
     */
    static TestGame create(int mode, int rate) {
        loadMod(null);
        Minecraft.getInstance().setScreen(new CreateWorldScreen());
        List<Button> buttons = buttons();
        while (!buttons.get(0).getMessage().getString().endsWith("OFF (Normal)")) buttons.get(0).onPress();
        // Button 0 is the mode and button 1 the rate, by their order among the screen's children.
        // For example, create(3, 3) gives three presses to APOCALYPSE, then three to x4.
        for (int i = 0; i < mode; i++) buttons.get(0).onPress();
        for (int i = 0; i < rate; i++) buttons.get(1).onPress();
        return open(newWorldDir());
    }

    static List<Button> buttons() {
        return Minecraft.getInstance().screen.children().stream().filter(Button.class::isInstance).map(Button.class::cast).toList();
    }

    static Path newWorldDir() {
        try {
            return Files.createTempDirectory(gameDir, "world");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Starts (or restarts) the world saved in the given folder. */
    static TestGame open(Path worldDir) {
        return new TestGame(worldDir);
    }

    // Each start takes the next seed, so a restarted world's random (and the UUIDs it draws) don't replay the last run's.
    private static long starts;

    private TestGame(Path worldDir) {
        this.worldDir = worldDir;
        // The first start uses seed 42, the next start in this JVM (a reopen included) uses 43,
        // and so on.
        server = new MinecraftServer(worldDir, SEED + starts++);
        server.start();
        overworld = server.overworld();
    }

    /** Logs a player in at the given position on a stone floor, with the client following. */
    ServerPlayer login(String name, double x, double y, double z) {
        // The floor lies one block under the feet and is 13 by 13 blocks for radius 6.
        floor(overworld, BlockPos.containing(x, y - 1, z), 6);
        ServerPlayer player = server.placeNewPlayer(name);
        player.setPos(x, y, z);
        // Only the first login in a world creates the client player; later logins exist on the
        // server alone.
        if (client.level == null) client.login(new ClientLevel(overworld, SEED), name).setPos(x, y, z);
        return player;
    }

    static void floor(Level level, BlockPos center, int radius) {
        for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++)
                level.setBlock(center.offset(dx, 0, dz), Blocks.STONE.defaultBlockState(), 3);
    }

    /** Spawns a mob as the host's natural spawner does: finalized as NATURAL, then added. */
    static <T extends Mob> T spawnNatural(ServerLevel level, EntityType<T> type, double x, double y, double z) {
        T mob = type.create(level, EntitySpawnReason.NATURAL);
        mob.moveTo(x, y, z, 0.0F, 0.0F);
        // The mob is finalized before it is in the level, the same order the natural spawner uses.
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()), EntitySpawnReason.NATURAL, null);
        level.addFreshEntity(mob);
        return mob;
    }

    /** Adds an entity the way a summon or plain spawn does. */
    static <T extends Entity> T add(Level level, EntityType<T> type, double x, double y, double z) {
        // No finalizeSpawn here, unlike spawnNatural.
        T entity = type.create(level, EntitySpawnReason.COMMAND);
        entity.moveTo(x, y, z, 0.0F, 0.0F);
        level.addFreshEntity(entity);
        return entity;
    }

    void setNight() {
        // 18000 is midnight, and every level gets it, not just the overworld.
        for (ServerLevel level : server.getAllLevels()) level.setDayTime(18000);
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // Server first, then client, each tick; WorldVariablesTest relies on one tick carrying
            // a change to the client.
            server.tickServer();
            client.tick();
        }
    }

    @Override
    public void close() {
        // Disconnecting clears client.level, so the next world's first login builds the client
        // player again.
        client.disconnect();
        server.stop();
    }
}

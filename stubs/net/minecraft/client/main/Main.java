// Stand-in for Minecraft's net.minecraft.client.main.Main: the host's start, used as the README's example.
package net.minecraft.client.main;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import net.mcreator.onenighttodie.ToxicRain;
import net.mcreator.onenighttodie.network.OnenighttodieModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

public class Main {
    private static final String[] MODES = { "NORMAL", "EXTREME", "ULTRA_EXTREME", "APOCALYPSE" };

    /**
     * Unlike Minecraft's Main, which parses launcher options and runs the game window, this runs a
     * headless script: with no arguments the mode index is 3 (APOCALYPSE) and the rate 1, and an
     * unknown mode name gives index -1, which, like a rate outside 1 to 5, ends with exit code 2.
     */
    public static void main(String[] args) throws IOException {
        int mode = args.length > 0 ? List.of(MODES).indexOf(args[0].toUpperCase()) : 3;
        int rate = args.length > 1 ? Integer.parseInt(args[1]) : 1;
        if (mode < 0 || rate < 1 || rate > 5) {
            System.err.println("usage: Main [NORMAL|EXTREME|ULTRA_EXTREME|APOCALYPSE] [1-5]");
            System.exit(2);
        }
        Path gameDir = Path.of("target", "run");
        ModLoader.load(Dist.CLIENT, gameDir);

        // The create-world screen, with the mod's buttons pressed as a player would.
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.setScreen(new CreateWorldScreen());
        List<Button> buttons = minecraft.screen.children().stream().filter(Button.class::isInstance).map(Button.class::cast).toList();
        for (int i = 0; i < mode; i++) buttons.get(0).onPress();
        for (int i = 1; i < rate; i++) buttons.get(1).onPress();
        System.out.println("Screen: " + buttons.get(0).getMessage().getString() + " / " + buttons.get(1).getMessage().getString());

        Path worldDir = gameDir.resolve("saves").resolve("example");
        if (Files.exists(worldDir))
            try (Stream<Path> files = Files.walk(worldDir)) {
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        MinecraftServer server = new MinecraftServer(worldDir, 1L);
        server.start();
        ServerLevel level = server.overworld();
        for (int x = -24; x <= 24; x++)
            for (int z = -24; z <= 24; z++)
                level.setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 3);
        ServerPlayer player = server.placeNewPlayer("Player");
        minecraft.login(new ClientLevel(level, 1L), "Player").setPos(player.getX(), player.getY(), player.getZ());

        // Night falls, and the natural spawner brings a few monsters near the player.
        level.setDayTime(13000);
        EntityType<?>[] kinds = { EntityType.ZOMBIE, EntityType.SKELETON, EntityType.CREEPER, EntityType.SPIDER, EntityType.WITCH };
        for (int i = 0; i < kinds.length; i++) {
            Mob mob = (Mob) kinds[i].create(level, EntitySpawnReason.NATURAL);
            mob.moveTo(-12 + i * 6, 64, 12, 0.0F, 0.0F);
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()), EntitySpawnReason.NATURAL, null);
            level.addFreshEntity(mob);
        }
        for (int tick = 0; tick < 400; tick++) {
            server.tickServer();
            minecraft.tick();
        }

        CommandSourceStack source = new CommandSourceStack(server, level, player.position(), 2);
        server.getCommands().performPrefixedCommand(source, "toxicrain start");
        for (int tick = 0; tick < 100; tick++) {
            server.tickServer();
            minecraft.tick();
        }

        var vars = OnenighttodieModVariables.WorldVariables.get(level);
        System.out.printf("World: normal=%s extreme=%s ultra=%s apocalypse=%s, spawn rate x%d%n", vars.is_normal_mode_active,
                vars.is_extreme_mode_active, vars.is_ultra_extreme_mode_active, vars.is_apocalypse_mode_active,
                (int) vars.mob_spawn_rate_multiplier);
        for (Mob mob : level.getEntitiesOfClass(Mob.class, new AABB(-100, -64, -100, 100, 320, 100))) {
            StringBuilder gear = new StringBuilder();
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack stack = mob.getItemBySlot(slot);
                if (!stack.isEmpty()) gear.append(' ').append(slot.name().toLowerCase()).append('=').append(stack.getItem());
            }
            System.out.printf("Mob %s%s: health %.1f/%.1f%s%n", EntityType.getKey(mob.getType()).getPath(),
                    mob.hasCustomName() ? " \"" + mob.getCustomName().getString() + "\"" : "", mob.getHealth(), mob.getMaxHealth(),
                    gear.length() == 0 ? ", no gear" : ", gear:" + gear);
        }
        System.out.printf("Player: health %.1f/%.1f, effects %s%n", player.getHealth(), player.getMaxHealth(),
                player.getActiveEffects().stream().map(MobEffectInstance::toString).toList());
        System.out.println("Toxic rain active: " + ToxicRain.isActive(level));
        for (Component message : source.messages) System.out.println("/toxicrain start: " + message.getString());
        for (Component failure : source.failures) System.out.println("/toxicrain start failed: " + failure.getString());
        minecraft.disconnect();
        server.stop();
    }
}

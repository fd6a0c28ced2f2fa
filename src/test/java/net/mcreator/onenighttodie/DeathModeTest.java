/*
 * Checks how the mod's death-mode choice reaches a world, from the create-world screen and from
 * saved data. The first test presses the screen's two buttons. It then opens a fresh world and
 * checks that the overworld and the Nether both carry the chosen mode and rate. The other two
 * tests write NBT files into a new world's data folder before opening it. They check that an older
 * apocalypse file is migrated and that a saved rate is repaired. The screen() helper first cycles
 * the mode button back to OFF, because the choice persists between screens, so each test starts
 * from OFF and x1.
 */
package net.mcreator.onenighttodie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.mcreator.onenighttodie.network.OnenighttodieModVariables.WorldVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class DeathModeTest {
    @Test
    void theScreenChoiceGivesAnApocalypseOverworldAndNetherAtRate3() {
        TestGame.loadMod(null);
        Minecraft mc = Minecraft.getInstance();
        // A plain Screen: the assertion below expects the mod to add its buttons only to
        // CreateWorldScreen.
        mc.setScreen(new Screen() {});
        assertTrue(mc.screen.children().isEmpty(), "only the create-world screen gets buttons");
        List<Button> b = screen();
        // Expected layout: the mode button at x 113, y 160, 200 wide and 20 high, and the rate
        // button at the same x, 25 pixels lower at y 185.
        assertEquals(List.of(113, 160, 200, 20, 113, 185), List.of(b.get(0).getX(), b.get(0).getY(), b.get(0).getWidth(),
                b.get(0).getHeight(), b.get(1).getX(), b.get(1).getY()));
        // While the mode is OFF, pressing the rate button leaves it at x1 and marks it locked.
        b.get(1).onPress();
        assertEquals("Mob Spawning Rate: x1 §c(Locked)", label(b.get(1)));
        // Three presses from OFF reach APOCALYPSE, and two rate presses then give x3, as asserted
        // next.
        press(b.get(0), 3);
        press(b.get(1), 2);
        assertEquals(List.of("Death Mode: APOCALYPSE", "Mob Spawning Rate: x3"), List.of(label(b.get(0)), label(b.get(1))));
        press(b.get(0), 1); // back to OFF: the rate returns to x1
        assertEquals("Death Mode: OFF (Normal)", label(b.get(0)));
        // Re-select APOCALYPSE and x3 so the world opened next takes this choice.
        press(b.get(0), 3);
        press(b.get(1), 2);
        try (TestGame game = TestGame.open(TestGame.newWorldDir())) {
            // Both dimensions are checked, so each level's WorldVariables lookup must show the
            // same single mode flag and rate.
            for (Level level : List.of(game.overworld, game.server.getLevel(Level.NETHER))) {
                WorldVariables vars = WorldVariables.get(level);
                assertTrue(vars.is_apocalypse_mode_active && !vars.is_normal_mode_active && !vars.is_extreme_mode_active
                        && !vars.is_ultra_extreme_mode_active, level.dimension().toString());
                assertEquals(3.0, vars.mob_spawn_rate_multiplier);
            }
        }
    }

    @Test
    void anOldWorldsApocalypseFileIsMigratedOnceAndNeverOverridesAChosenMode() throws IOException {
        press(screen().get(0), 1); // the screen says Extreme: a world that ignored the old file would take it
        Path dir = TestGame.newWorldDir();
        // The old file uses its own name, onenighttodie_apocalypse, and holds the apocalypse flag
        // plus a rain state ending at tick 5000.
        CompoundTag old = new CompoundTag();
        old.putBoolean("is_apocalypse_mode_active", true);
        old.putBoolean("toxic_rain_active", true);
        old.putLong("toxic_rain_end_tick", 5000L);
        write(dir, "onenighttodie_apocalypse", old);
        try (TestGame game = TestGame.open(dir)) {
            // The End is checked too, so the migrated mode holds beyond the overworld.
            assertTrue(MobsAbilities.isApocalypse(game.overworld) && MobsAbilities.isApocalypse(game.server.getLevel(Level.END)));
            // Night is set before the rain check; the rain is then expected to be running from the
            // restored state.
            game.setNight();
            assertTrue(ToxicRain.isActive(game.overworld), "the old rain state is restored");
            WorldVariables vars = WorldVariables.get(game.overworld);
            // A later mode change is made and marked dirty so that it is saved when the game
            // closes.
            vars.is_apocalypse_mode_active = false;
            vars.is_normal_mode_active = true; // a mode chosen later
            vars.markSyncDirty();
        }
        // The second open of the same folder must not apply the old file again over the saved
        // Normal mode.
        try (TestGame game = TestGame.open(dir)) {
            assertTrue(WorldVariables.get(game.overworld).is_normal_mode_active && !MobsAbilities.isApocalypse(game.overworld));
        }
    }

    @Test
    void aSavedWorldKeepsItsModeWithItsRateRepairedAndItsOldRainKeys() throws IOException {
        TestGame.loadMod(null);
        Path dir = TestGame.newWorldDir();
        CompoundTag vars = new CompoundTag();
        vars.putBoolean("is_apocalypse_mode_active", true);
        // A rate of 9 is saved; the assertion below expects it to load back as 1.0.
        vars.putDouble("mob_spawn_rate_multiplier", 9);
        vars.putBoolean("toxic_rain_active", true);
        vars.putLong("toxic_rain_end_tick", 5000L);
        // The current file name, with the older rain keys kept beside the mode flag.
        write(dir, "onenighttodie_worldvars", vars);
        try (TestGame game = TestGame.open(dir)) {
            assertTrue(MobsAbilities.isApocalypse(game.overworld));
            assertEquals(1.0, WorldVariables.get(game.overworld).mob_spawn_rate_multiplier);
            game.setNight();
            assertTrue(ToxicRain.isActive(game.overworld));
        }
    }

    // The create-world screen with the mod's two buttons, reset to OFF (the choice is kept between screens).
    private static List<Button> screen() {
        TestGame.loadMod(null);
        Minecraft.getInstance().setScreen(new CreateWorldScreen());
        while (!label(TestGame.buttons().get(0)).endsWith("(Normal)")) TestGame.buttons().get(0).onPress();
        // A fresh screen so its buttons show the reset choice.
        Minecraft.getInstance().setScreen(new CreateWorldScreen());
        List<Button> buttons = TestGame.buttons();
        assertEquals(List.of("Death Mode: OFF (Normal)", "Mob Spawning Rate: x1"), List.of(label(buttons.get(0)), label(buttons.get(1))));
        return buttons;
    }

    private static void press(Button button, int times) {
        for (int i = 0; i < times; i++) button.onPress();
    }

    private static String label(Button button) {
        return button.getMessage().getString();
    }

    // An old saved-data file in the world's data folder, as the stand-in's storage writes it.
    private static void write(Path worldDir, String name, CompoundTag data) throws IOException {
        // Saved-data files keep their fields under a "data" key, and writeCompressed stores the
        // tag as GZIP-compressed NBT at data/<name>.dat.
        CompoundTag root = new CompoundTag();
        root.put("data", data);
        Files.createDirectories(worldDir.resolve("data"));
        NbtIo.writeCompressed(root, worldDir.resolve("data/" + name + ".dat"));
    }
}

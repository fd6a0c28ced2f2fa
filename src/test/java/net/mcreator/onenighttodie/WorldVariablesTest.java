package net.mcreator.onenighttodie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import net.mcreator.onenighttodie.network.OnenighttodieModVariables.WorldVariables;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class WorldVariablesTest {
    @Test
    void aModeSetOnTheServerReachesTheClientAfterTheLevelTickAndAtLogin() {
        try (TestGame game = TestGame.create(1, 0)) {
            game.tick(1);
            game.login("Steve", 0.5, 64, 0.5);
            assertTrue(WorldVariables.get(game.client.level).is_extreme_mode_active, "sent at login");

            WorldVariables vars = WorldVariables.get(game.overworld);
            vars.is_extreme_mode_active = false;
            vars.is_apocalypse_mode_active = true;
            vars.markSyncDirty();
            assertFalse(MobsAbilities.isApocalypse(game.client.level));
            game.tick(1);
            assertTrue(MobsAbilities.isApocalypse(game.client.level));
        }
    }

    @Test
    void aWorldStartedAgainFromItsFolderKeepsItsModeAndRate() {
        Path worldDir = createWorld(3, 3);
        TestGame.open(worldDir).close();
        createWorld(1, 0); // the screen now says Extreme x1: the saved world must not follow it
        try (TestGame game = TestGame.open(worldDir)) {
            for (Level level : game.server.getAllLevels()) {
                WorldVariables vars = WorldVariables.get(level);
                assertTrue(vars.is_apocalypse_mode_active && !vars.is_extreme_mode_active, level.dimension().toString());
                assertEquals(4.0, vars.mob_spawn_rate_multiplier);
            }
        }
    }

    // Chooses the Death Mode on the create-world screen from OFF, as a player would.
    private static Path createWorld(int modePresses, int ratePresses) {
        TestGame.loadMod(null);
        Minecraft.getInstance().setScreen(new CreateWorldScreen());
        var buttons = TestGame.buttons();
        while (!buttons.get(0).getMessage().getString().endsWith("(Normal)")) buttons.get(0).onPress();
        for (int i = 0; i < modePresses; i++) buttons.get(0).onPress();
        for (int i = 0; i < ratePresses; i++) buttons.get(1).onPress();
        return TestGame.newWorldDir();
    }
}

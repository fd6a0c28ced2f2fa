/*
 * Checks that the mod's world variables reach the client, both at login and after a server-side
 * change that is marked for sync and sent on the next level tick. It also checks that a world
 * restarted from its folder keeps its own mode and rate, not the create screen's last choice.
 */
package net.mcreator.onenighttodie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.onenighttodie.network.OnenighttodieModVariables.WorldVariables;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class WorldVariablesTest {
    @Test
    void aModeSetOnTheServerReachesTheClientAfterTheLevelTickAndAtLogin() {
        // Mode 1 is Extreme.
        try (TestGame game = TestGame.create(1, 0)) {
            game.tick(1);
            game.login("Steve", 0.5, 64, 0.5);
            assertTrue(WorldVariables.get(game.client.level).is_extreme_mode_active, "sent at login");

            WorldVariables vars = WorldVariables.get(game.overworld);
            vars.is_extreme_mode_active = false;
            vars.is_apocalypse_mode_active = true;
            vars.markSyncDirty();
            // Marking dirty sends nothing by itself; the client keeps the old mode until the tick.
            assertFalse(MobsAbilities.isApocalypse(game.client.level));
            game.tick(1);
            assertTrue(MobsAbilities.isApocalypse(game.client.level));
        }
    }

    @Test
    void aWorldStartedAgainFromItsFolderKeepsItsModeAndRate() {
        // Mode 3 and rate 3 give APOCALYPSE at x4, hence the multiplier 4.0 checked below.
        TestGame first = TestGame.create(3, 3);
        first.close();
        TestGame.create(1, 0).close(); // the screen now says Extreme x1: the saved world must not follow it
        try (TestGame game = TestGame.open(first.worldDir)) {
            for (Level level : game.server.getAllLevels()) {
                WorldVariables vars = WorldVariables.get(level);
                assertTrue(vars.is_apocalypse_mode_active && !vars.is_extreme_mode_active, level.dimension().toString());
                assertEquals(4.0, vars.mob_spawn_rate_multiplier);
            }
        }
    }
}

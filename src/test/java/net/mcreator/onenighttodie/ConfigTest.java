/*
 * Checks that a config forcing the difficulty sets a new world's variables as soon as the world is
 * made, and that a later edit of the file, once reloaded, is applied on the mod's 200-tick cycle
 * rather than at once. The helper config either loads the mod with the text or rewrites the file
 * and reloads it.
 */
package net.mcreator.onenighttodie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import net.mcreator.onenighttodie.config.DifficultyConfigHandler;
import net.mcreator.onenighttodie.network.OnenighttodieModVariables.WorldVariables;
import org.junit.jupiter.api.Test;

class ConfigTest {
    @Test
    void theForcedDifficultyWinsOnLoadAndFollowsAnEditOfTheFile() throws IOException {
        config("APOCALYPSE", 3);
        try (TestGame game = TestGame.create(0, 0)) {
            WorldVariables vars = WorldVariables.get(game.overworld);
            assertTrue(vars.is_apocalypse_mode_active && !vars.is_normal_mode_active);
            assertEquals(3.0, vars.mob_spawn_rate_multiplier);

            config("EXTREME", 3);
            game.tick(1);
            assertTrue(vars.is_apocalypse_mode_active, "applied on the 200-tick cycle, not at once");
            // 1 plus 199 ticks makes 200, when the edited mode must have replaced the old one
            // while the rate stays 3.
            game.tick(199);
            assertTrue(vars.is_extreme_mode_active && !vars.is_apocalypse_mode_active);
            assertEquals(3.0, vars.mob_spawn_rate_multiplier);
        }
    }

    // Writes the file before the mod loads, or edits it and lets the host reload it.
    private static void config(String mode, int rate) throws IOException {
        // Only the three forced-difficulty keys are written.
        String text = "change_difficulty_enabled = true\nselected_difficulty = \"" + mode + "\"\nspawn_rate_multiplier = " + rate + "\n";
        // mods is null until the mod has been loaded in this run; after that, the file is
        // rewritten in the game directory and the first config of the first mod is reloaded.
        if (TestGame.mods == null) {
            TestGame.loadMod(text);
        } else {
            Files.writeString(TestGame.gameDir.resolve("config/onenighttodie-common.toml"), text);
            TestGame.mods.get(0).getConfigs().get(0).reload();
        }
        // Both paths must leave the handler's flag set, through a Loading or a Reloading event.
        assertTrue(DifficultyConfigHandler.isConfigLoaded());
    }
}

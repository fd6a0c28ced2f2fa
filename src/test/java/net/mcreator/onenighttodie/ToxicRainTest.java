/*
 * Drives the toxic rain through a real game: the roll that starts it on an APOCALYPSE night,
 * damage to exposed survival players only, saving and reloading its state, the command with its
 * conditions and permission, and the client's particles, sound, streak mesh and fog. The mod is
 * loaded once per class with a config of chance 1, damage 2 and fog distance 20. Each test creates
 * its own world through TestGame and checks what the server, the client level and the recorded
 * draws show.
 */
package net.mcreator.onenighttodie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ToxicRainTest {
    @BeforeAll
    static void load() {
        // A chance of 1 makes the once-a-minute roll start the rain at the first whole minute of the night.
        TestGame.loadMod("toxic_rain_chance = 1.0\ntoxic_rain_damage = 2.0\ntoxic_rain_fog_distance = 20\n");
    }

    @BeforeEach
    void clearDraws() {
        // DRAWS is a static list that keeps every mesh drawn in this JVM, so without clearing, a
        // render from an earlier test would be counted here.
        BufferUploader.DRAWS.clear();
    }

    @Test
    void rainStartsOnAnApocalypseNightAndHurtsOnlyExposedPlayers() {
        // Three presses of the mode button give APOCALYPSE; rate 0 keeps x1.
        TestGame game = TestGame.create(3, 0);
        ServerPlayer exposed = game.login("Steve", 0.5, 64, 0.5);
        ServerPlayer sheltered = game.login("Alex", 20.5, 64, 0.5);
        // A stone block three above Alex's feet gives a roof, placed before the night so the
        // exposure check already sees it.
        game.overworld.setBlock(new BlockPos(20, 67, 0), Blocks.STONE.defaultBlockState(), 3);
        ServerPlayer creative = game.login("Notch", 40.5, 64, 0.5);
        creative.setGameMode(GameType.CREATIVE);
        game.setNight();
        // setNight puts the day time at 18000; a minute is 1200 ticks, so after 1199 the roll has
        // not happened and the next tick makes it.
        game.tick(1199);
        assertFalse(ToxicRain.isActive(game.overworld), "no roll before the minute");
        game.tick(1);
        assertTrue(ToxicRain.isActive(game.overworld));
        assertTrue(exposed.messages.stream().anyMatch(m -> m.getString().contains("Toxic rain! Find shelter.")));
        // Health 20 minus the configured damage 2 gives 18.
        assertEquals(18.0F, exposed.getHealth());
        assertEquals(20.0F, sheltered.getHealth());
        assertEquals(20.0F, creative.getHealth());
        assertTrue(game.overworld.particles.stream().anyMatch(p -> p.type() == ParticleTypes.SNEEZE));
        game.tick(40);
        // One more hit 40 ticks later: 18 - 2 = 16.
        assertEquals(16.0F, exposed.getHealth(), "every 40 ticks");
        assertEquals(20.0F, sheltered.getHealth());

        // The state is saved with the world and read back when it starts again.
        game.close();
        // Opening the saved folder builds a new server with the next seed, so the active flag here
        // has to come from the save.
        TestGame reopened = TestGame.open(game.worldDir);
        assertTrue(ToxicRain.isActive(reopened.overworld));
        // The rain ends after its 60 seconds and does not start again the same night.
        reopened.login("Steve", 0.5, 64, 0.5);
        assertTrue(ToxicRain.isActive(reopened.client.level), "synced at login");
        // 2400 ticks are two minutes; with chance 1 each minute's roll would start the rain again,
        // so being off at the end shows both that it ended after 60 seconds and that it did not
        // restart that night.
        reopened.tick(2400);
        assertFalse(ToxicRain.isActive(reopened.overworld));
        reopened.close();
    }

    @Test
    void commandStartsOnlyOnAnApocalypseNightAndStops() {
        // Mode 0 is OFF (Normal), so start must fail even at night.
        try (TestGame normal = TestGame.create(0, 0)) {
            normal.setNight();
            assertEquals("Toxic rain requires APOCALYPSE, the Overworld, night and toxic_rain_enabled=true.",
                    run(normal.overworld, "toxicrain start").failures.get(0).getString());
        }
        try (TestGame game = TestGame.create(3, 0)) {
            game.login("Steve", 0.5, 64, 0.5);
            // setNight is not called yet, so this start fails for lack of night.
            CommandSourceStack byDay = run(game.overworld, "toxicrain start");
            assertEquals(1, byDay.failures.size());
            assertFalse(ToxicRain.isActive(game.overworld));
            // A source at permission level 0, where run uses level 2.
            CommandSourceStack user = new CommandSourceStack(game.server, game.overworld, null, 0);
            game.server.getCommands().performPrefixedCommand(user, "toxicrain start");
            assertEquals(1, user.failures.size(), "permission level 2 needed");

            game.setNight();
            assertEquals(List.of(Component.literal("Toxic rain started.")), run(game.overworld, "toxicrain start").messages);
            assertTrue(ToxicRain.isActive(game.overworld));
            // The leading slash is accepted as well, since performPrefixedCommand takes the
            // prefixed form.
            assertEquals(List.of(Component.literal("Toxic rain stopped.")), run(game.overworld, "/toxicrain stop").messages);
            assertFalse(ToxicRain.isActive(game.overworld));
        }
    }

    @Test
    void clientDrawsStreaksAndGreenFogAfterASyncAndNothingAfterLogout() {
        try (TestGame game = TestGame.create(3, 0)) {
            game.login("Steve", 0.5, 64, 0.5);
            game.setNight();
            game.tick(1);
            Minecraft client = game.client;
            client.gameRenderer.renderLevel(0.5F);
            assertTrue(BufferUploader.DRAWS.isEmpty(), "no rain yet");

            assertEquals(1, run(game.overworld, "toxicrain start").messages.size());
            // Clearing the client's records leaves only what the rain makes during the 40 ticks
            // below.
            client.level.sounds.clear();
            client.level.particles.clear();
            int rounds = 0;
            // 40 ticks hold 8 multiples of 5; the test asks for at least 6 rounds and checks that
            // each falls on one.
            for (int i = 0; i < 40; i++) {
                int before = client.level.particles.size();
                game.tick(1);
                if (client.level.particles.size() > before) {
                    rounds++;
                    assertEquals(0, client.level.getGameTime() % 5, "ground particles every 5 ticks");
                }
            }
            assertTrue(rounds >= 6);
            // The rain sound plays once over the 40 ticks, not once per particle round.
            assertEquals(1, client.level.sounds.stream().filter(s -> s.sound() == SoundEvents.WEATHER_RAIN).count());
            client.gameRenderer.renderLevel(0.5F);
            assertEquals(1, BufferUploader.DRAWS.size());
            var mesh = BufferUploader.DRAWS.get(0).mesh();
            assertEquals(VertexFormat.Mode.QUADS, mesh.mode());
            // Quads take 4 vertices each, so more than 100 vertices means more than 25 streak
            // quads.
            assertTrue(mesh.vertices().size() > 100 && mesh.vertices().size() % 4 == 0);
            // The streaks stop on the stone floor (top at y 64) under the player, an eye height below the camera.
            assertTrue(mesh.vertices().stream().anyMatch(v -> Math.abs(v.y + client.player.getEyeHeight()) < 1e-4));
            // The expected colour pulls the sky input toward green: blue drops from 1.0 to 0.225
            // and green becomes the largest part.
            float[] color = client.gameRenderer.computeFogColor(0.5F, 0.4F, 0.6F, 1.0F);
            assertEquals(0.145F, color[0], 1e-5);
            assertEquals(0.37F, color[1], 1e-5);
            assertEquals(0.225F, color[2], 1e-5);
            // setupFog returns start then end; the end is the synced 20 instead of 192, and the
            // expected start 3 is 0.15 of it.
            float[] fog = client.gameRenderer.setupFog(0.5F, 100.0F, 192.0F);
            assertEquals(20.0F, fog[1], "the synced distance");
            assertEquals(3.0F, fog[0], 1e-5);

            // After logout the client forgets the rain, even on a level where it would show.
            ClientLevel level = client.level;
            client.disconnect();
            assertNull(client.level);
            client.login(level, "Steve").setPos(0.5, 64, 0.5);
            // Cleared so the check below covers only the render after logging in again.
            BufferUploader.DRAWS.clear();
            client.gameRenderer.renderLevel(0.5F);
            assertTrue(BufferUploader.DRAWS.isEmpty());
            // The fog end is the passed 192 again, untouched by the rain.
            assertEquals(192.0F, client.gameRenderer.setupFog(0.5F, 100.0F, 192.0F)[1]);
        }
    }

    /**
     * Runs a command as a permission-level-2 source and returns it, so tests can read the messages
     * and failures it recorded.
     */
    private static CommandSourceStack run(ServerLevel level, String command) {
        CommandSourceStack source = new CommandSourceStack(level.getServer(), level, null, 2);
        level.getServer().getCommands().performPrefixedCommand(source, command);
        return source;
    }
}

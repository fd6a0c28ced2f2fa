/*
 * Checks the mod's phantom handling in the modes TestGame.create(1, 0) and create(2, 0): stats set
 * once when a phantom joins, targeting of the player, no burning at night, the mod's own night
 * spawns, extra phantoms for a sleepless player, and removal at day. phantoms finds phantoms
 * inside a 1000 by 1000 block area by a persistent-data flag. awaitNightSpawns keeps the world at
 * night and ticks 20 at a time until flagged custom spawns exist.
 */
package net.mcreator.onenighttodie;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import org.junit.jupiter.api.Test;

class PhantomTest {
    private static List<Phantom> phantoms(ServerLevel level, String flag) {
        // Only phantoms whose flag is true are returned. A missing key reads as false.
        return level.getEntitiesOfClass(Phantom.class, new AABB(-500, -64, -500, 500, 320, 500), p -> p.getPersistentData().getBoolean(flag));
    }

    /** Ticks 20 at a time (one spawn attempt each) until the mod's own night spawns appear. */
    private static List<Phantom> awaitNightSpawns(TestGame game) {
        List<Phantom> spawned = List.of();
        // Gives up after 10000 ticks (500 rounds) and then returns the empty list.
        for (int t = 0; t < 10000 && spawned.isEmpty(); t += 20) {
            // Night is set again each round so the ticking never runs into day.
            game.setNight();
            game.tick(20);
            spawned = phantoms(game.overworld, "onenighttodie:custom_spawn");
        }
        return spawned;
    }

    @Test
    void extremePhantomsGetStatsOnceHuntSpawnAtNightAndVanishAtDay() {
        try (TestGame game = TestGame.create(1, 0)) {
            ServerLevel level = game.overworld;
            ServerPlayer player = game.login("Steve", 0.5, 64, 0.5);
            game.setNight();
            Phantom near = TestGame.add(level, EntityType.PHANTOM, 0.5, 90, 40.5);
            Phantom far = TestGame.add(level, EntityType.PHANTOM, 200.5, 90, 0.5);
            // In this mode a joining phantom gets 35 health and 5 attack damage.
            assertEquals(35, near.getHealth());
            assertEquals(5, near.getAttributeValue(Attributes.ATTACK_DAMAGE));
            near.setHealth(20);
            // Posting the join event again with the loaded-from-disk flag must not reapply stats,
            // so the lowered health of 20 stays.
            NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(near, level, true)); // loaded back: stats stay
            assertEquals(20, near.getHealth());
            near.igniteForSeconds(5);
            game.tick(1);
            assertSame(player, near.getTarget());
            assertNull(far.getTarget(), "no player within 64 blocks");
            assertFalse(near.isOnFire(), "managed phantoms don't burn at night");

            List<Phantom> spawned = awaitNightSpawns(game);
            assertEquals(1, spawned.size());
            Phantom phantom = spawned.get(0);
            assertEquals(35, phantom.getMaxHealth());
            // The player is at y 64, so y from 80 up to but not including 104 is 16 to 39 blocks
            // above.
            assertTrue(phantom.getY() >= 80 && phantom.getY() < 104, "16 to 39 blocks above the player");
            assertSame(player, phantom.getTarget());

            // Day time 1000 is morning, when every managed phantom is removed on the next tick.
            level.setDayTime(1000);
            game.tick(1);
            assertTrue(near.isRemoved() && far.isRemoved() && phantom.isRemoved(), "managed phantoms vanish at day");
        }
    }

    @Test
    void ultraSleeplessPlayerDrawsEightMoreAndNightSpawnsComeInPairs() {
        try (TestGame game = TestGame.create(2, 0)) {
            ServerLevel level = game.overworld;
            ServerPlayer player = game.login("Alex", 0.5, 64, 0.5);
            game.setNight();
            Phantom rested = TestGame.add(level, EntityType.PHANTOM, 0.5, 90, 30.5);
            // This mode gives 55 health and 7 attack damage.
            assertEquals(55, rested.getHealth());
            assertEquals(7, rested.getAttributeValue(Attributes.ATTACK_DAMAGE));
            game.tick(1);
            assertEquals(1, phantoms(level, "onenighttodie:stats_applied").size(), "a rested player draws no extras");
            assertSame(player, rested.getTarget());

            // 72000 ticks without rest is three full in-game days of 24000 ticks.
            player.getStats().setValue(player, Stats.CUSTOM.get(Stats.TIME_SINCE_REST), 72000);
            TestGame.add(level, EntityType.PHANTOM, 0.5, 90, -30.5);
            game.tick(1);
            assertEquals(8, phantoms(level, "onenighttodie:custom_spawn").size());
            List<Phantom> all = phantoms(level, "onenighttodie:stats_applied");
            // 10 is the rested phantom, the newly added one and the 8 extras.
            assertEquals(10, all.size());
            assertTrue(all.stream().allMatch(p -> p.getTarget() == player && p.getMaxHealth() == 55));

            phantoms(level, "onenighttodie:stats_applied").forEach(Phantom::discard);
            // With every managed phantom gone, the next night spawn brings two.
            assertEquals(2, awaitNightSpawns(game).size());
        }
    }
}

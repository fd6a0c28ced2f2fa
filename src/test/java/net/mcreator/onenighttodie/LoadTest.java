/*
 * Checks that the loaded mod applies the screen's choice and that its nested subscribers receive
 * events. create(1, 0) must give Extreme with a rate of x1. A blaze's fireball must then bring
 * three follow-ups from the nested BlazeSpider subscriber at fixed tick offsets.
 */
package net.mcreator.onenighttodie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import net.mcreator.onenighttodie.network.OnenighttodieModVariables;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import org.junit.jupiter.api.Test;

class LoadTest {
    @Test
    void loadedModAppliesTheScreenChoiceAndReachesNestedSubscribers() {
        try (TestGame game = TestGame.create(1, 0)) {
            assertEquals("onenighttodie", TestGame.mods.get(0).getModId());
            var vars = OnenighttodieModVariables.WorldVariables.get(game.overworld);
            assertTrue(vars.is_extreme_mode_active);
            assertEquals(1.0, vars.mob_spawn_rate_multiplier);

            var player = game.login("Steve", 0.5, 64, 0.5);
            Blaze blaze = TestGame.add(game.overworld, EntityType.BLAZE, 0.5, 64, 10.5);
            blaze.setTarget(player);
            List<Long> followUps = new ArrayList<>();
            // Records the game time of every small fireball the blaze owns, including its own
            // shot, so follow-ups start at index 1.
            NeoForge.EVENT_BUS.addListener(EntityJoinLevelEvent.class, event -> {
                if (event.getEntity() instanceof SmallFireball fireball && fireball.getOwner() == blaze)
                    followUps.add(game.overworld.getGameTime());
            });
            // The blaze's own shot (the host's part) has an 80% chance to bring a volley of 3 in Extreme.
            for (int shot = 0; shot < 10 && followUps.size() <= 1; shot++) {
                followUps.clear();
                SmallFireball fireball = new SmallFireball(game.overworld, blaze, new Vec3(0, 0, -1));
                game.overworld.addFreshEntity(fireball);
                // Discarded right after joining so it hits nothing; the follow-ups are still
                // expected.
                fireball.discard();
                // 41 ticks leave room for the last follow-up, which comes 11 ticks after the shot.
                game.tick(41);
            }
            assertEquals(4, followUps.size(), "the blaze's shot and 3 follow-ups from the nested BlazeSpider subscriber");
            // Offsets from the first shot are 5, 8 and 11 ticks, which puts the three follow-ups 3
            // ticks apart.
            assertEquals(List.of(5L, 8L, 11L), followUps.subList(1, 4).stream().map(t -> t - followUps.get(0)).toList());
        }
    }
}

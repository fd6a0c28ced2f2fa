/*
 * Checks how the mod treats naturally spawned slimes: some are refused, others join at size 1, 8
 * or 12, sizes 8 and 12 get fixed stats, and those two drop extra slime balls and split into the
 * mod's own children on death. assertStats compares size, health, attack damage and armour
 * exactly. killAndSplit kills a slime with magic damage, sums the slime balls dropped within 4
 * blocks and, 25 ticks later, checks the slimes found in that same box.
 */
package net.mcreator.onenighttodie;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.TreeMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class SlimeTest {
    private static void assertStats(Slime slime, int size, double health, double damage, double armor) {
        assertEquals(size, slime.getSize());
        assertEquals(health, slime.getHealth());
        assertEquals(damage, slime.getAttributeValue(Attributes.ATTACK_DAMAGE));
        assertEquals(armor, slime.getAttributeValue(Attributes.ARMOR));
    }

    /** Kills the slime; checks its bonus slime balls (by its size at death), then its split into children of the given stats. */
    private static void killAndSplit(TestGame game, Slime slime, int balls, int children, int size, double health, double damage, double armor) {
        ServerLevel level = game.overworld;
        // The box is taken while the slime is alive, since it is removed later.
        AABB around = slime.getBoundingBox().inflate(4);
        // 1000 magic damage kills any of these slimes in one hit.
        slime.hurt(level.damageSources().magic(), 1000);
        int dropped = level.getEntitiesOfClass(ItemEntity.class, around).stream()
                .filter(item -> item.getItem().is(Items.SLIME_BALL)).mapToInt(item -> item.getItem().getCount()).sum();
        assertEquals(balls, dropped, "bonus slime balls");
        game.tick(25); // past the dying slime's removal: the host's own split must not happen
        assertTrue(slime.isRemoved());
        List<Slime> split = level.getEntitiesOfClass(Slime.class, around);
        assertEquals(children, split.size());
        split.forEach(child -> assertStats(child, size, health, damage, armor));
    }

    @Test
    void slimesJoinGigaMegaNormalOrNotAndBigOnesSplitWithExtraBalls() {
        try (TestGame game = TestGame.create(2, 0)) {
            ServerLevel level = game.overworld;
            TreeMap<Integer, Slime> bySize = new TreeMap<>();
            int refused = 0;
            // Up to 100 attempts, stopping once three sizes and at least one refusal are seen.
            for (int i = 0; i < 100 && (bySize.size() < 3 || refused == 0); i++) {
                Slime slime = EntityType.SLIME.create(level, EntitySpawnReason.NATURAL);
                slime.moveTo(i * 50, 64, 0, 0, 0);
                // putIfAbsent keeps the first slime of each size. A refused slime never joins the
                // level.
                if (level.addFreshEntity(slime)) bySize.putIfAbsent(slime.getSize(), slime);
                else refused++;
            }
            // TreeMap keys are sorted, so this demands exactly sizes 1, 8 and 12.
            assertEquals(List.of(1, 8, 12), List.copyOf(bySize.keySet()));
            assertTrue(refused > 0, "some slimes don't join");
            assertEquals(1.0, bySize.get(1).getHealth(), "a normal slime keeps vanilla stats");
            assertStats(bySize.get(8), 8, 50, 16, 4);
            assertStats(bySize.get(12), 12, 75, 20, 7);

            // A size 12 slime drops 6 balls and splits into 4 size-6 slimes with 50 health, 16
            // damage and 5 armour.
            killAndSplit(game, bySize.get(12), 6, 4, 6, 50, 16, 5);
            // A size 8 slime drops 4 balls and splits into 2 size-4 slimes with 32 health, 12
            // damage and 3 armour.
            killAndSplit(game, bySize.get(8), 4, 2, 4, 32, 12, 3);
        }
    }
}

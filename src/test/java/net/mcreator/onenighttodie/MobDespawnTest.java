/*
 * Checks that, in Normal mode, a naturally spawned monster under open sky burns on a clear day and
 * is then removed without dropping anything. The burning shows crimson-spore particles and a burn
 * sound. Rain pauses the countdown. A zombie under a roof and a zombie added without a natural
 * spawn stay untouched.
 */
package net.mcreator.onenighttodie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import org.junit.jupiter.api.Test;

class MobDespawnTest {
    @Test
    void naturalMonsterUnderOpenSkyBurnsOnAClearDayAndIsRemovedWithoutDrops() {
        try (TestGame game = TestGame.create(0, 0)) {
            ServerLevel level = game.overworld;
            game.login("Steve", 0.5, 64, 0.5);
            // spawnNatural is used here and plain add for the third zombie, so that the test can
            // tell natural spawns apart.
            Zombie exposed = TestGame.spawnNatural(level, EntityType.ZOMBIE, 4.5, 64, 0.5);
            Zombie roofed = TestGame.spawnNatural(level, EntityType.ZOMBIE, -4.5, 64, 0.5);
            // Stone at block x -5, y 66 sits above the zombie at x -4.5 and cuts it off from the
            // sky.
            level.setBlock(new BlockPos(-5, 66, 0), Blocks.STONE.defaultBlockState(), 3);
            Zombie summoned = TestGame.add(level, EntityType.ZOMBIE, 0.5, 64, 4.5);
            // A one-element array so the listener lambda can increment the count.
            int[] drops = {0};
            NeoForge.EVENT_BUS.addListener(LivingDropsEvent.class, e -> drops[0]++);

            game.tick(60);
            assertTrue(exposed.isOnFire() && exposed.getHealth() < 20);
            assertTrue(level.particles.stream().anyMatch(p -> p.type() == ParticleTypes.CRIMSON_SPORE));
            assertTrue(level.sounds.stream().anyMatch(s -> s.sound() == SoundEvents.GENERIC_BURN));
            // Rain pauses the countdown.
            level.setWeatherParameters(0, 6000, true, false);
            game.tick(100);
            assertFalse(exposed.isRemoved());
            // Clear again, and 70 more ticks give 130 clear ticks in all, which is enough for
            // removal.
            level.setWeatherParameters(6000, 0, false, false);
            game.tick(70);
            // DISCARDED rather than killed, which fits no drop event having fired.
            assertEquals(Entity.RemovalReason.DISCARDED, exposed.getRemovalReason());
            assertEquals(0, drops[0]);
            // No item entities within 8 blocks of where the zombie stood.
            assertTrue(level.getEntitiesOfClass(ItemEntity.class, exposed.getBoundingBox().inflate(8)).isEmpty());
            for (Zombie spared : new Zombie[] {roofed, summoned})
                assertTrue(spared.isAlive() && !spared.isOnFire() && spared.getHealth() == 20);
        }
    }
}

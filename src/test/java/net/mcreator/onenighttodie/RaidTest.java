package net.mcreator.onenighttodie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class RaidTest {
    /**
     * 120 × 120 blocks around the origin, y 0 to 128.
     */
    private static final AABB AREA = new AABB(-60, 0, -60, 60, 128, 60);

    @Test
    void raidersOfAnActiveRaidAreBoostedReinforcedAndLastWavesBringAGigaRavager() {
        Locale.setDefault(Locale.GERMANY); // a server whose locale writes numbers with a decimal comma
        try (TestGame game = TestGame.create(1, 0)) {
            // Gives the raiders and the charge ground to stand on.
            TestGame.floor(game.overworld, new BlockPos(0, 63, 0), 30);
            ServerPlayer player = game.login("Steve", 0.5, 64, 0.5);
            // Enough health to outlast the giga's attacks until the last check.
            player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1e6);
            player.setHealth(1e6F);
            // The host's part: the raid starts its first wave and a pillager of it joins.
            Raid raid = new Raid(1);
            raid.spawnNextWave();
            Pillager pillager = EntityType.PILLAGER.create(game.overworld, EntitySpawnReason.EVENT);
            raid.joinRaid(1, pillager, new BlockPos(10, 64, 0), false);
            assertTrue(pillager.hasEffect(MobEffects.GLOWING));
            assertTrue(pillager.getMainHandItem().is(Items.CROSSBOW));
            // The health and armour boosts, asserted as exact values.
            assertEquals(48, pillager.getHealth());
            assertEquals(3, pillager.getAttributeValue(Attributes.ARMOR));
            // The first wave summons 6 evokers, 14 vexes and 2 ravagers at once.
            assertEquals(6, game.overworld.getEntitiesOfClass(Evoker.class, AREA).size());
            assertEquals(14, game.overworld.getEntitiesOfClass(Vex.class, AREA).size());
            assertEquals(2, game.overworld.getEntitiesOfClass(Ravager.class, AREA).size());

            // 7 copies of the pillager are summoned 20 to 80 ticks later and join the raid a tick after.
            game.tick(19);
            // Nothing joins before tick 20.
            assertEquals(1, game.overworld.getEntitiesOfClass(Pillager.class, AREA).size());
            game.tick(70);
            // 89 ticks covers the latest summon (tick 80) and its join a tick later: 1 + 7 = 8.
            assertEquals(8, game.overworld.getEntitiesOfClass(Pillager.class, AREA).size());
            assertEquals(8, raid.getRaiders().size());
            // (The mod attaches the first raider it finds near each spawn point, at times a first-wave evoker.)
            for (Raider raider : raid.getRaiders()) {
                assertTrue(raider.hasEffect(MobEffects.GLOWING));
                if (raider instanceof Pillager p)
                    assertTrue(p.getMaxHealth() == 48 && p.getAttributeValue(Attributes.ARMOR) == 3 && p.getMainHandItem().is(Items.CROSSBOW));
            }
            // With every copy in, a later raider of the first wave brings no second round of reinforcements.
            raid.joinRaid(1, EntityType.PILLAGER.create(game.overworld, EntitySpawnReason.EVENT), new BlockPos(-10, 64, 0), false);
            // No new evokers, so no second first-wave burst.
            assertEquals(6, game.overworld.getEntitiesOfClass(Evoker.class, AREA).size());
            game.tick(100); // its own copies come

            // Waves 2 to 4: the first ravager of the last two waves brings the Giga Ravager 60 ticks later.
            for (int wave = 2; wave <= 4; wave++) raid.spawnNextWave();
            raid.joinRaid(4, EntityType.RAVAGER.create(game.overworld, EntitySpawnReason.EVENT), new BlockPos(5, 64, 5), false);
            game.tick(60);
            // The raider that joined last.
            Ravager giga = (Ravager) raid.getRaiders().get(raid.getRaiders().size() - 1);
            assertEquals("§c§lGIGA RAVAGER", giga.getCustomName().getString());
            assertEquals(300, giga.getHealth());
            game.tick(1);
            assertTrue(player.bossBars.stream().anyMatch(bar -> bar.getColor() == BossEvent.BossBarColor.RED));
            game.tick(40);
            assertTrue(player.getHealth() < 1e6F, "the giga's toxic storm, charge or gale reached the player");
            // Its charge moves it a step (half a block) a tick along a 20-block line.
            double moved = 0, step = 0;
            // Stops after 19 blocks or 2000 ticks. Largest step and total are tracked separately.
            for (int t = 0; t < 2000 && moved < 19; t++) {
                Vec3 at = giga.position();
                game.tick(1);
                step = Math.max(step, giga.position().distanceTo(at));
                moved += giga.position().distanceTo(at);
            }
            assertTrue(moved >= 19 && step < 1, moved + " blocks, at most " + step + " a tick");
            // Its gale of ruin (clouds) pulls in the player standing 15 blocks away.
            game.overworld.particles.clear();
            for (int t = 0; t < 2000 && game.overworld.particles.stream().noneMatch(p -> p.type() == ParticleTypes.CLOUD); t++) {
                // Put back 15 blocks east every tick until the gale starts.
                player.setPos(giga.getX() + 15, giga.getY(), giga.getZ());
                game.tick(1);
            }
            double distance = player.distanceTo(giga);
            game.tick(1);
            // One tick of pull must close more than 0.1 blocks.
            assertTrue(player.distanceTo(giga) < distance - 0.1, "pulled in");
        }
    }
}

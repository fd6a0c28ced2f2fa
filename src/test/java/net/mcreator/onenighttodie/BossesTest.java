/*
 * Checks the stats and abilities the mod gives the elder guardian, the ender dragon and the warden
 * under the settings that TestGame.create sets up. Each block opens a fresh game in
 * try-with-resources, so no entity, listener target or world change leaks into the next block.
 * Time is driven with game.tick and the tests assert exact health, positions, counts and phases,
 * so the ability timings are part of what they pin down. Damage listeners record source entities
 * so that repeated or foreign strikes show up as extra list entries.
 */
package net.mcreator.onenighttodie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import org.junit.jupiter.api.Test;

class BossesTest {

    @Test
    void elderGuardianGetsTheModesStatsAndUsesItsAbilitiesOnItsTarget() {
        try (TestGame game = TestGame.create(0, 0)) {
            // 80 is the vanilla elder guardian's health, the baseline the next two blocks raise.
            assertEquals(80, TestGame.add(game.overworld, EntityType.ELDER_GUARDIAN, 0.5, 64, 10.5).getMaxHealth());
        }
        try (TestGame game = TestGame.create(1, 0)) {
            ServerPlayer player = game.login("Steve", 0.5, 64, 0.5);
            ElderGuardian guardian = TestGame.add(game.overworld, EntityType.ELDER_GUARDIAN, 0.5, 64, 10.5);
            // Health is read right after spawning, so the boost must already apply when the entity
            // joins.
            assertEquals(250, guardian.getHealth());
            assertEquals(5, guardian.getAttributeValue(Attributes.ARMOR));
            AABB around = new AABB(-40, 30, -40, 40, 100, 40);
            game.tick(20);
            // Twenty idle ticks prove the abilities wait for a target; the box reaches 40 blocks
            // each way and from y 30 to 100.
            assertTrue(game.overworld.getEntitiesOfClass(ThrownTrident.class, around).isEmpty(), "no target, no ability");
            guardian.setTarget(player);
            game.tick(1);
            // Water arrows: a ring of 8 and 8 aimed at the player, whose hit deals 30% of a trident's 8.
            assertEquals(16, game.overworld.getEntitiesOfClass(ThrownTrident.class, around,
                    t -> t.getPersistentData().getBoolean("onenighttodie:water_trident")).size());
            game.tick(10);
            // Only one water trident hits: 8 times 0.3 is 2.4, leaving 17.6 of 20.
            assertEquals(20 - 8 * 0.3F, player.getHealth(), 1e-4);
        }
        try (TestGame game = TestGame.create(2, 0)) {
            ServerPlayer player = game.login("Steve", 0.5, 64, 0.5);
            ElderGuardian guardian = TestGame.add(game.overworld, EntityType.ELDER_GUARDIAN, 0.5, 64, 10.5);
            assertEquals(500, guardian.getHealth());
            assertEquals(10, guardian.getAttributeValue(Attributes.ARMOR));
            guardian.setTarget(player);
            // The guardian starts 10 blocks away at z 10.5, and 16 ticks cover the charge and its
            // hit.
            game.tick(16);
            // The abyss charge comes first at 10 blocks: 19 damage once, and a knockback along the charge.
            assertEquals(1, player.getHealth());
            // From z 0.5, ending below -3 means a knockback of more than 3.5 blocks.
            assertTrue(player.getZ() < -3);
            // Then the great vortex (its mining fatigue shows it), whose pull reaches the player's client.
            game.tick(1);
            assertTrue(player.hasEffect(MobEffects.DIG_SLOWDOWN));
            double z = player.getZ();
            game.tick(1);
            // The pull must move the player more than half a block along z within a single tick.
            assertTrue(player.getZ() < z - 0.5, "pulled toward the guardian");
        }
        try (TestGame game = TestGame.create(2, 0)) {
            // A charge strikes a player held against a wall once, though another guardian starts its own charge.
            ServerPlayer player = game.login("Steve", 0.5, 64, 0.5);
            // A stone block x -3 to 3, y 64 to 67, z -5 to -1 sits right behind the player, so the
            // knockback pins them to it.
            for (int x = -3; x <= 3; x++)
                for (int y = 64; y <= 67; y++)
                    for (int z = -5; z <= -1; z++) game.overworld.setBlock(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState(), 3);
            // A billion health keeps the player alive through every strike, so only the striker
            // list decides the result.
            player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1e9);
            player.setHealth(1e9F);
            List<Entity> strikers = new ArrayList<>();
            // Records the source entity of each hit, so a second strike from one guardian shows as
            // a duplicate entry.
            NeoForge.EVENT_BUS.addListener(LivingDamageEvent.Post.class, e -> {
                if (e.getEntity() == player) strikers.add(e.getSource().getEntity());
            });
            ElderGuardian first = TestGame.add(game.overworld, EntityType.ELDER_GUARDIAN, 0.5, 64, 20.5);
            first.setTarget(player);
            game.tick(30); // struck at tick 16, and no longer invulnerable 10 ticks after
            assertEquals(List.of(first), strikers);
            // The second guardian starts 29 blocks off, and its own charge must not strike the
            // player again.
            TestGame.add(game.overworld, EntityType.ELDER_GUARDIAN, 0.5, 64, 29.5).setTarget(player);
            game.tick(20);
            assertEquals(List.of(first), strikers);
        }
    }

    @Test
    void dragonInTheEndGetsTheModesHealthAndAttacksAPlayerWithin100Blocks() {
        try (TestGame game = TestGame.create(2, 0)) {
            ServerLevel end = game.server.getLevel(Level.END);
            // Pillars as the End has them: obsidian capped with bedrock, the crystal's spot above it.
            int[][] pillars = { { 43, 0 }, { -43, 0 }, { 0, 43 }, { 0, -43 } };
            for (int[] p : pillars) {
                for (int y = 70; y < 80; y++) end.setBlock(new BlockPos(p[0], y, p[1]), Blocks.OBSIDIAN.defaultBlockState(), 3);
                end.setBlock(new BlockPos(p[0], 80, p[1]), Blocks.BEDROCK.defaultBlockState(), 3);
            }
            ServerPlayer player = game.login("Steve", 0.5, 64, 0.5);
            game.server.changeDimension(player, end);
            // The floor placed under the player's arrival point keeps them from falling while the
            // End ticks.
            TestGame.floor(end, player.blockPosition().below(), 6);
            player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1e9);
            player.setHealth(1e9F);
            EnderDragon dragon = TestGame.add(end, EntityType.ENDER_DRAGON, 0.5, 76, 0.5);
            game.tick(1);
            // One tick after spawning, the dragon must already have the raised health.
            assertEquals(1000, dragon.getHealth());
            List<EndCrystal> crystals = List.of();
            // Polls every 20 ticks, up to 40000 ticks (2000 polls), until any crystal exists
            // within 100 blocks of the centre.
            for (int t = 0; t < 40000 && crystals.isEmpty(); t += 20) {
                game.tick(20);
                crystals = end.getEntitiesOfClass(EndCrystal.class, new AABB(-100, 0, -100, 100, 200, 100));
            }
            // Every crystal must stand at y 81, one above the bedrock cap at y 80.
            assertTrue(!crystals.isEmpty() && crystals.stream().allMatch(c -> c.getY() == 81), "crystals reactivated on the pillars");
            game.tick(40); // they come 10 ticks apart, one a pillar
            // If the first crystal appears at tick t, the other three follow at t+10, t+20 and
            // t+30, all within the 40 ticks run here.
            assertEquals(4, end.getEntitiesOfClass(EndCrystal.class, new AABB(-100, 0, -100, 100, 200, 100)).size());
        }
        try (TestGame game = TestGame.create(1, 0)) {
            ServerLevel end = game.server.getLevel(Level.END);
            ServerPlayer player = game.login("Steve", 0.5, 64, 0.5);
            game.server.changeDimension(player, end);
            TestGame.floor(end, player.blockPosition().below(), 6);
            List<Entity> shots = new ArrayList<>();
            // Counts every hurting projectile that joins the End as a dragon shot, whatever it is.
            NeoForge.EVENT_BUS.addListener(EntityJoinLevelEvent.class, e -> {
                if (e.getLevel() == end && e.getEntity() instanceof AbstractHurtingProjectile) shots.add(e.getEntity());
            });
            // Spawned 150 blocks from the player, beyond the 100-block reach the test name names.
            EnderDragon dragon = TestGame.add(end, EntityType.ENDER_DRAGON, 0.5, 76, 150.5);
            game.tick(200);
            assertEquals(500, dragon.getHealth());
            assertTrue(shots.isEmpty() && player.getHealth() == 20, "no attack with the player 150 blocks away");
            // Moved to the player's column, the dragon now has them within reach.
            dragon.setPos(0.5, 76, 0.5);
            game.tick(200);
            assertTrue(!shots.isEmpty() || player.getHealth() < 20, "an attack at the player");

            // After it sits it may not land again for 700 ticks; its phases are the host's (set here).
            EnderDragonPhaseManager phases = dragon.getPhaseManager();
            phases.setPhase(EnderDragonPhase.SITTING_SCANNING);
            // 699 ticks, plus the 1 tick below, make 700 since the dragon sat.
            game.tick(699);
            phases.setPhase(EnderDragonPhase.LANDING_APPROACH);
            game.tick(1);
            // Still refused at 700 ticks, the landing is turned into a holding pattern.
            assertEquals(EnderDragonPhase.HOLDING_PATTERN, phases.getCurrentPhase().getPhase());
            phases.setPhase(EnderDragonPhase.LANDING_APPROACH);
            game.tick(1);
            // One tick later, 701 ticks after sitting, the same request is kept, which pins the
            // window to the tick.
            assertEquals(EnderDragonPhase.LANDING_APPROACH, phases.getCurrentPhase().getPhase());
        }
    }

    @Test
    void wardenGetsTheModesStatsAndShadowStrikesItsTarget() {
        try (TestGame game = TestGame.create(2, 0)) {
            // The warden's health and armour are read on spawn, before any tick.
            Warden warden = TestGame.add(game.overworld, EntityType.WARDEN, 0.5, 64, 15.5);
            assertEquals(750, warden.getHealth());
            assertEquals(10, warden.getAttributeValue(Attributes.ARMOR));
        }
        try (TestGame game = TestGame.create(1, 0)) {
            ServerPlayer player = game.login("Steve", 0.5, 64, 0.5);
            Warden warden = TestGame.add(game.overworld, EntityType.WARDEN, 0.5, 64, 15.5);
            assertEquals(600, warden.getHealth());
            assertEquals(6, warden.getAttributeValue(Attributes.ARMOR));
            TestGame.add(game.overworld, EntityType.WARDEN, 100.5, 64, 100.5); // another, far away and idle
            // Alex stands 2 blocks from the warden's starting spot, where the clone will be left.
            ServerPlayer alex = game.login("Alex", 2.5, 64, 15.5);
            List<Entity> alexStrikers = new ArrayList<>();
            NeoForge.EVENT_BUS.addListener(LivingDamageEvent.Post.class, e -> {
                if (e.getEntity() == alex) alexStrikers.add(e.getSource().getEntity());
            });
            // Twenty idle ticks prove the warden acts only once it has a target.
            game.tick(20);
            assertEquals(20, player.getHealth(), "no target, no ability");
            warden.setTarget(player);
            game.tick(1);
            // 15 blocks away: it appears 3 blocks behind where the player looks (+z) and strikes.
            assertEquals(new Vec3(0.5, 64, -2.5), warden.position());
            // One strike of 9.69 leaves 10.31 of the player's 20.
            assertEquals(20 - 9.69F, player.getHealth(), 1e-4);
            assertTrue(player.hasEffect(MobEffects.BLINDNESS));
            // Now 3 blocks away: the ground slam, which first leaps.
            game.tick(2);
            // 2 ticks after the strike the warden must already be more than a block above the
            // ground at y 64.
            assertTrue(warden.getY() > 65, "leaps");
            // The shadow clone left where it stood strikes Alex there 30 and 60 ticks later, as the warden.
            game.tick(26);
            // Counting from the strike tick, 28 ticks have passed, short of the clone's first
            // strike at 30.
            assertTrue(alexStrikers.isEmpty());
            game.tick(32);
            // 60 ticks after the strike both clone strikes have landed, each credited to the
            // warden itself.
            assertEquals(List.of(warden, warden), alexStrikers);
        }
    }
}

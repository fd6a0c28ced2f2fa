/*
 * Runs the mod inside a TestGame world set up with create(2, 0) and checks two chance-driven
 * reactions. The first test checks that a blaze's shot brings a volley of fireballs that each deal
 * 3 magic damage, set the player alight and then vanish, and that volley fireballs stopped by a
 * wall leave the mod's tracking set. The second test checks that spider and cave spider hits
 * poison the player at different levels. Each trigger is retried up to five times so that one
 * unlucky roll does not fail a test.
 */
package net.mcreator.onenighttodie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import org.junit.jupiter.api.Test;

class BlazeSpiderTest {
    @Test
    void blazeVolleyFireballsGiveThreeMagicDamageAndFireThenVanish() {
        try (TestGame game = TestGame.create(2, 0)) {
            ServerPlayer player = game.login("Steve", 0.5, 64, 0.5);
            // 2.9 blocks off: each volley fireball appears 2 blocks out and ends its first tick 0.4 short of the
            // player, inside its 1x1x1 reach and short of the vanilla collision.
            Blaze blaze = TestGame.add(game.overworld, EntityType.BLAZE, 0.5, 64, 3.4);
            // Records each damage the player takes; a non-magic source is written out whole, so a
            // wrong damage type shows in the failure message.
            List<String> hits = new ArrayList<>();
            NeoForge.EVENT_BUS.addListener(LivingDamageEvent.Post.class, e -> {
                if (e.getEntity() == player) hits.add((e.getSource().is(DamageTypes.MAGIC) ? "magic " : e.getSource() + " ") + e.getNewDamage());
            });
            // The blaze's own shot (the host's part), sideways; 80% of them bring a volley of 6 in Ultra.
            for (int shot = 0; shot < 5 && hits.isEmpty(); shot++) {
                SmallFireball fireball = new SmallFireball(game.overworld, blaze, new Vec3(1, 0, 0));
                game.overworld.addFreshEntity(fireball);
                // Only adding the shot to the level matters here; it is discarded at once, so any
                // damage must come from the volley.
                fireball.discard();
                // 41 ticks give the whole volley time to land before the loop checks hits again.
                game.tick(41);
            }
            assertEquals(List.of("magic 3.0", "magic 3.0", "magic 3.0", "magic 3.0", "magic 3.0", "magic 3.0"), hits);
            // Six fireballs at 3 each take 18 of the player's 20 health, leaving 2.
            assertEquals(2.0F, player.getHealth());
            assertTrue(player.getRemainingFireTicks() > 70, "5 seconds of fire from the last one: " + player.getRemainingFireTicks());
            // The search box reaches 64 blocks around the blaze, so no volley fireball may remain
            // anywhere nearby after hitting.
            assertTrue(game.overworld.getEntitiesOfClass(SmallFireball.class, blaze.getBoundingBox().inflate(64)).isEmpty());

            // Behind a wall: the volley hits the wall, and the mod tracks none of it any more.
            player.setPos(0.5, 64, -6.5);
            // The stone wall at z -2, from x -3 to 3 and y 62 to 68, stands between the blaze at z
            // 3.4 and the player, now at z -6.5.
            for (int x = -3; x <= 3; x++)
                for (int y = 62; y <= 68; y++) game.overworld.setBlock(new BlockPos(x, y, -2), Blocks.STONE.defaultBlockState(), 3);
            // Only 6 ticks per try, so the set is checked while the volley is still in flight.
            for (int shot = 0; shot < 5 && tracked().isEmpty(); shot++) {
                SmallFireball fireball = new SmallFireball(game.overworld, blaze, new Vec3(1, 0, 0));
                game.overworld.addFreshEntity(fireball);
                fireball.discard();
                game.tick(6);
            }
            assertFalse(tracked().isEmpty());
            // Together with the 6 ticks already run this makes 41, the time the open-field volley
            // had to finish.
            game.tick(35);
            assertTrue(game.overworld.getEntitiesOfClass(SmallFireball.class, blaze.getBoundingBox().inflate(64)).isEmpty());
            assertTrue(tracked().isEmpty());
        }
    }

    /** The volley fireballs the mod follows (its private set). */
    private static Set<?> tracked() {
        try {
            // get(null) reads only a static field; if the nested class or the field is renamed,
            // the ReflectiveOperationException fails the test as an AssertionError.
            Field field = Class.forName(BlazeSpider.class.getName() + "$BlazeSpiderForgeBusEvents").getDeclaredField("trackedBlazeFireballs");
            field.setAccessible(true);
            return (Set<?>) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    void spiderHitPoisonsThePlayerUnderUltraRulesCaveSpiderAtLevelTwo() {
        try (TestGame game = TestGame.create(2, 0)) {
            ServerPlayer player = game.login("Steve", 0.5, 64, 0.5);
            // The same checks run for both types; the first spider stays in the level while the
            // cave spider is tested.
            for (EntityType<? extends Spider> type : List.of(EntityType.SPIDER, EntityType.CAVE_SPIDER)) {
                Spider spider = TestGame.add(game.overworld, type, 0.5, 64, 2.5);
                // The spider's melee hit (the host's part); 80% of them poison.
                for (int hit = 0; hit < 5 && !player.hasEffect(MobEffects.POISON); hit++) {
                    // 11 ticks between hits let the player's short hurt cooldown run out, so each
                    // hit can land.
                    game.tick(11);
                    spider.doHurtTarget(game.overworld, player);
                }
                MobEffectInstance poison = player.getEffect(MobEffects.POISON);
                // Read in the tick of the hit, before any countdown, so the full 160 ticks (8
                // seconds) must show.
                assertEquals(160, poison.getDuration());
                assertEquals(type == EntityType.CAVE_SPIDER ? 1 : 0, poison.getAmplifier());
                // Removing the effect resets the loop condition for the next spider type.
                player.removeEffect(MobEffects.POISON);
            }
        }
    }
}

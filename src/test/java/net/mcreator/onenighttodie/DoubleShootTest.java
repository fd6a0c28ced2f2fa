/*
 * Tests the follow-up projectiles the mod adds after a mob's own shot. It also tests the effects
 * and impact handling that come with them. joinsOf puts a listener on the event bus. The listener
 * records every projectile of one shooter as it joins the level, so entry 0 is the mob's own shot
 * and entry 1 is the follow-up. The skeleton test checks the follow-up's timing, speed, aim and
 * hit effect. The witch test checks that the follow-up keeps the first potion's motion, that the
 * witch is cleared of poison, and that an instant-damage potion impact is cancelled.
 */
package net.mcreator.onenighttodie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import org.junit.jupiter.api.Test;

class DoubleShootTest {
    /** Records each projectile of the shooter joining the level: the projectile, its game time and its motion then. */
    private static List<Object[]> joinsOf(TestGame game, Entity shooter) {
        // Each entry is {projectile, Long game time, Vec3 motion} at the moment of joining; the
        // listener is not removed here, so it keeps recording for the rest of the run.
        List<Object[]> joins = new ArrayList<>();
        NeoForge.EVENT_BUS.addListener(EntityJoinLevelEvent.class, e -> {
            // Only projectiles owned by this shooter count, and the mob's own shot is among them,
            // so a follow-up shows up as the second entry.
            if (e.getEntity() instanceof Projectile p && p.getOwner() == shooter)
                joins.add(new Object[] {p, game.overworld.getGameTime(), p.getDeltaMovement()});
        });
        return joins;
    }

    @Test
    void skeletonArrowIsFollowedAtTheNearestPlayerAndItsHitMayAddAnEffectUnderUltraRules() {
        try (TestGame game = TestGame.create(2, 0)) {
            ServerPlayer player = game.login("Steve", 0.5, 64, 0.5);
            Skeleton skeleton = TestGame.add(game.overworld, EntityType.SKELETON, 0.5, 64, 8.5);
            List<Object[]> joins = joinsOf(game, skeleton);
            // The skeleton's own shots (the host's part), sideways: 80% bring a follow-up at the player
            // 10 ticks later, and 40% of the skeleton arrows hitting the player add an effect.
            for (int shot = 0; shot < 12 && player.getActiveEffects().isEmpty(); shot++) {
                // Cleared each shot so that joins only ever holds the current shot's projectiles.
                joins.clear();
                Arrow arrow = new Arrow(game.overworld, skeleton, new ItemStack(Items.ARROW), null);
                arrow.setBaseDamage(3.0);
                // Fired along +x at speed 1.6 with no spread, so it misses a player who stands 8
                // blocks away along z.
                arrow.shoot(1, 0, 0, 1.6F, 0);
                game.overworld.addFreshEntity(arrow);
                game.tick(20);
                // Health is topped up so that repeated hits over 12 shots cannot kill the player.
                player.setHealth(20);
            }
            assertEquals(2, joins.size());
            Arrow followUp = (Arrow) joins.get(1)[0];
            // The follow-up joins exactly 10 ticks after the first shot.
            assertEquals(10L, (long) joins.get(1)[1] - (long) joins.get(0)[1]);
            assertEquals(3.0, followUp.getBaseDamage());
            Vec3 motion = (Vec3) joins.get(1)[2];
            // The follow-up's speed matches the first shot's 1.6, within 1e-5.
            assertEquals(1.6, motion.length(), 1e-5);
            // The skeleton stands at z 8.5 and the player at z 0.5, so a follow-up aimed at the
            // player moves mostly along -z.
            assertTrue(motion.z < -1.5, "aimed at the player: " + motion);
            assertTrue(followUp.isRemoved(), "it hit the player");
            MobEffectInstance effect = player.getActiveEffects().iterator().next();
            assertTrue(List.of(MobEffects.MOVEMENT_SLOWDOWN, MobEffects.CONFUSION, MobEffects.BLINDNESS, MobEffects.POISON,
                    MobEffects.LEVITATION, MobEffects.HUNGER, MobEffects.DIG_SLOWDOWN).contains(effect.getEffect()));
            assertEquals(1, effect.getAmplifier());
            // A duration above 90 and no more than 100 leaves room for a few ticks to have passed
            // since the effect was applied.
            assertTrue(effect.getDuration() > 90 && effect.getDuration() <= 100);
        }
    }

    @Test
    void witchPotionIsFollowedUnderUltraRulesAndItsInstantDamageIsStoppedOnHit() {
        try (TestGame game = TestGame.create(2, 0)) {
            ServerPlayer player = game.login("Steve", 0.5, 64, 0.5);
            Witch witch = TestGame.add(game.overworld, EntityType.WITCH, 0.5, 64, 8.5);
            List<Object[]> joins = joinsOf(game, witch);
            // A harming splash potion is thrown and then discarded at once, so it never lands; the
            // follow-up must still appear.
            ThrownPotion first = new ThrownPotion(game.overworld, witch, PotionContents.createItemStack(Items.SPLASH_POTION, Potions.HARMING));
            first.setDeltaMovement(new Vec3(0.1, 0.3, -0.5));
            game.overworld.addFreshEntity(first);
            first.discard();
            // Poison is put on the witch, and it must be gone after one tick.
            witch.addEffect(new MobEffectInstance(MobEffects.POISON, 200));
            game.tick(1);
            assertFalse(witch.hasEffect(MobEffects.POISON), "witches are kept clear of their potions' effects");
            game.tick(9);
            assertEquals(2, joins.size());
            // Unlike the skeleton's arrow, the witch's follow-up keeps the first potion's exact
            // motion.
            assertEquals(new Vec3(0.1, 0.3, -0.5), joins.get(1)[2]);
            // The follow-up carries its effect as a custom effect on the potion item's contents.
            List<MobEffectInstance> effects = ((ThrownPotion) joins.get(1)[0]).getItem().get(DataComponents.POTION_CONTENTS).customEffects();
            assertTrue(List.of(MobEffects.POISON, MobEffects.WEAKNESS, MobEffects.HARM, MobEffects.MOVEMENT_SLOWDOWN,
                    MobEffects.BLINDNESS).contains(effects.get(0).getEffect()));

            // A witch potion carrying instant damage that hits an entity (the host posts the impact) is stopped; poison is not.
            for (var effect : List.of(MobEffects.HARM, MobEffects.POISON)) {
                ItemStack stack = new ItemStack(Items.SPLASH_POTION);
                // Contents with no base potion and a single custom effect of the given type,
                // lasting 1 tick.
                stack.set(DataComponents.POTION_CONTENTS, new PotionContents(Optional.empty(), Optional.empty(),
                        List.of(new MobEffectInstance(effect, 1)), Optional.empty()));
                ThrownPotion potion = new ThrownPotion(game.overworld, witch, stack);
                // post returns the event, so isCanceled shows whether the mod stopped the impact;
                // only HARM is expected to be stopped.
                boolean stopped = NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(potion, new EntityHitResult(player))).isCanceled();
                assertEquals(effect == MobEffects.HARM, stopped);
            }
        }
    }
}

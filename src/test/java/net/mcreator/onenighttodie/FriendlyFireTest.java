/*
 * Tests the mod's friendly-fire rules between mobs and the shields given to some mobs. Outside
 * Normal mode, a listed mob's projectile must not hurt another listed mob. A creeper blast leaves
 * mobs out of its affected entities, yet other blasts still hurt them. In the world the test name
 * calls Ultra, some zombie-like mobs and piglins get shields that cancel part of a player's
 * swings. The shoot and swings helpers run the checks through level ticks and posted events. The
 * Extreme world never blocks a swing.
 */
package net.mcreator.onenighttodie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import org.junit.jupiter.api.Test;

class FriendlyFireTest {
    /** The shooter's arrow flies at the target through the level's ticks; returns the damage it took. */
    private static float shoot(TestGame game, LivingEntity shooter, LivingEntity target) {
        float health = target.getHealth();
        Arrow arrow = new Arrow(shooter.level(), shooter, new ItemStack(Items.ARROW), null);
        // The aim runs from the arrow's spawn point to the centre of the target's bounding box.
        Vec3 aim = target.getBoundingBox().getCenter().subtract(arrow.position());
        arrow.shoot(aim.x, aim.y, aim.z, 1.6F, 0.0F);
        shooter.level().addFreshEntity(arrow);
        // Ticks until the arrow is removed, for at most 20 ticks; the assertion fails if it is
        // still in flight.
        for (int i = 0; i < 20 && !arrow.isRemoved(); i++) game.tick(1);
        assertTrue(arrow.isRemoved());
        // Damage is measured as lost health, so 0 means the hit was stopped.
        return health - target.getHealth();
    }

    @Test
    void listedMobsProjectilesSpareListedMobsOutsideNormalMode() {
        try (TestGame game = TestGame.create(1, 0)) {
            ServerLevel level = game.overworld;
            ServerPlayer player = game.login("Steve", 0.5, 64, 0.5);
            Mob zombie = TestGame.add(level, EntityType.ZOMBIE, 0.5, 64, 8.5);
            Mob skeleton = TestGame.add(level, EntityType.SKELETON, 6.5, 64, 8.5);
            assertTrue(shoot(game, player, zombie) > 0, "a player's arrow hits");
            assertEquals(0.0F, shoot(game, skeleton, zombie), "a skeleton's arrow is stopped");
            // The same skeleton's arrow still hurts the player.
            assertTrue(shoot(game, skeleton, player) > 0);
            // A ghast is whitelisted: its fireball still hurts the zombie.
            float health = zombie.getHealth();
            // The ghast stands 12 blocks past the zombie on the z axis, and its fireball flies
            // along -z through the zombie's position.
            level.addFreshEntity(new LargeFireball(level, TestGame.add(level, EntityType.GHAST, 0.5, 64, 20.5), new Vec3(0, 0, -1), 1));
            game.tick(40);
            assertTrue(zombie.getHealth() < health);
        }
        // create(0, 0) gives the world this test treats as Normal mode, where the skeleton's arrow
        // does hurt the zombie.
        try (TestGame normal = TestGame.create(0, 0)) {
            Mob zombie = TestGame.add(normal.overworld, EntityType.ZOMBIE, 0.5, 64, 8.5);
            assertTrue(shoot(normal, TestGame.add(normal.overworld, EntityType.SKELETON, 6.5, 64, 8.5), zombie) > 0, "Normal mode");
        }
    }

    @Test
    void creeperBlastsSpareMobsButNotPlayersAndItems() {
        List<List<Entity>> blasts = new ArrayList<>();
        // LOWEST priority runs after the mod's handler, so the list recorded here is the one
        // already trimmed; it is copied so later changes cannot alter it.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, ExplosionEvent.Detonate.class, e -> blasts.add(List.copyOf(e.getAffectedEntities())));
        try (TestGame game = TestGame.create(1, 0)) {
            ServerLevel level = game.overworld;
            ServerPlayer player = game.login("Steve", 0.5, 64, 0.5);
            Creeper creeper = TestGame.add(level, EntityType.CREEPER, 0.5, 64, 2.5);
            Mob zombie = TestGame.add(level, EntityType.ZOMBIE, 2.5, 64, 2.5);
            ItemEntity item = new ItemEntity(level, 1.5, 64, 2.5, new ItemStack(Items.ARROW));
            level.addFreshEntity(item);
            // A swell direction of 1 starts the fuse; 30 ticks are enough for it to detonate, as
            // the removal check confirms.
            creeper.setSwellDir(1);
            game.tick(30);
            assertTrue(creeper.isRemoved());
            // Only the player and the item stay affected; the zombie is dropped from the list, so
            // it keeps full health.
            assertEquals(List.of(player, item), blasts.get(0));
            assertEquals(zombie.getMaxHealth(), zombie.getHealth());
            assertTrue(player.getHealth() < player.getMaxHealth());
            // Any other blast still hurts mobs.
            level.explode(null, 2.5, 64, 4.5, 3.0F, Level.ExplosionInteraction.MOB);
            assertTrue(zombie.getHealth() < zombie.getMaxHealth());
        }
    }

    @Test
    void ultraShieldBearersSometimesBlockAPlayersSwing() {
        try (TestGame game = TestGame.create(2, 0)) {
            ServerPlayer player = game.login("Steve", 0.5, 64, 0.5);
            List<Mob> shielded = new ArrayList<>();
            // 40 spawns cycle through zombie, husk, drowned and piglin, and a skeleton is spawned
            // each round as a mob that must never get a shield.
            for (int i = 0; i < 40; i++) {
                EntityType<? extends Mob> type = List.of(EntityType.ZOMBIE, EntityType.HUSK, EntityType.DROWNED, EntityType.PIGLIN).get(i % 4);
                Mob zombie = TestGame.add(game.overworld, type, 2.5, 64, 2.5);
                if (zombie.getItemInHand(InteractionHand.OFF_HAND).is(Items.SHIELD)) shielded.add(zombie);
                assertFalse(TestGame.add(game.overworld, EntityType.SKELETON, 2.5, 64, 2.5).getItemInHand(InteractionHand.OFF_HAND).is(Items.SHIELD));
            }
            // Shields are random, so the test only asks for between 3 and 15 of the 40.
            assertTrue(shielded.size() > 2 && shielded.size() < 16, shielded.size() + " of 40 with a shield");
            int blocked = swings(player, shielded.get(0), 100);
            assertTrue(blocked > 4 && blocked < 30, blocked + " of 100 swings blocked");
            // Each blocked swing plays the shield-block sound, so the recorded sounds must match
            // the blocked count exactly.
            assertEquals(blocked, game.overworld.sounds.stream().filter(s -> s.sound() == SoundEvents.SHIELD_BLOCK).count());
            // A zombie loaded back from disk keeps what it holds in its offhand.
            Mob holder = TestGame.add(game.overworld, EntityType.ZOMBIE, 4.5, 64, 4.5);
            holder.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.TOTEM_OF_UNDYING));
            // Join events flagged as loaded from disk are posted 40 times; none may replace the
            // totem already in the offhand.
            for (int i = 0; i < 40; i++) NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(holder, game.overworld, true));
            assertTrue(holder.getItemInHand(InteractionHand.OFF_HAND).is(Items.TOTEM_OF_UNDYING));
        }
        try (TestGame extreme = TestGame.create(1, 0)) {
            Mob zombie = TestGame.add(extreme.overworld, EntityType.ZOMBIE, 2.5, 64, 2.5);
            zombie.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.SHIELD));
            // In the create(1, 0) world not one of 50 swings is blocked.
            assertEquals(0, swings(extreme.login("Steve", 0.5, 64, 0.5), zombie, 50), "Extreme: never blocked");
        }
    }

    /** The host posts AttackEntityEvent before each swing lands; returns how many were cancelled. */
    private static int swings(ServerPlayer player, Mob target, int count) {
        int blocked = 0;
        // Each post builds a fresh event, and a cancelled one counts as blocked; no swing actually
        // lands here.
        for (int i = 0; i < count; i++) if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(player, target)).isCanceled()) blocked++;
        return blocked;
    }
}

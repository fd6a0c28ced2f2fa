/*
 * Tests the Dark Mage: which witches convert, the boss's health, name and bar, its potion bursts,
 * how the client learns which witches to draw with the mage texture, and its drops. The conversion
 * chance is set to 1 before any test, so every witch that stays a witch was stopped by a rule: a
 * custom name, another mage within 600 blocks horizontally, or a reservation still held for an
 * unloaded or saved mage. The client-side checks use game.client's level and renderer.
 */
package net.mcreator.onenighttodie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.mcreator.onenighttodie.network.OnenighttodieModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.WitchRenderer;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DarkMageTest {
    private static final String MAGE = "onenighttodie:textures/entities/darkmagetexture.png";
    private static final String VANILLA = "minecraft:textures/entity/witch.png";

    @BeforeAll
    static void load() {
        // Every fresh witch is rolled with a chance of 1, so only the rules can stop a conversion.
        TestGame.loadMod("dark_mage_spawn_chance_ultra_extreme = 1.0\ndark_mage_spawn_chance_apocalypse = 1.0\n");
    }

    /**
     * Asks the client's dispatcher for the witch's renderer and the texture it would use at
     * partial tick 0; the cast needs that renderer to be a WitchRenderer.
     */
    private static String texture(Witch witch) {
        WitchRenderer renderer = (WitchRenderer) Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(witch);
        return renderer.getTextureLocation(renderer.createRenderState(witch, 0.0F)).toString();
    }

    private static Witch witch(ServerLevel level, double x, double z) {
        return TestGame.add(level, EntityType.WITCH, x, 64, z);
    }

    /**
     * 1000 magic damage exceeds even the 300 maximum health, so one call kills.
     */
    private static void kill(Witch witch) {
        witch.hurt(witch.level().damageSources().magic(), 1000);
    }

    @Test
    void freshWitchBecomesBossWithHealthNameAndBar() {
        try (TestGame game = TestGame.create(2, 0)) {
            ServerPlayer near = game.login("Steve", 0.5, 64, 0.5);
            // At x 80.5 Alex is 72 blocks from the mage at x 8.5, past the 64-block reach of the
            // bar.
            ServerPlayer far = game.login("Alex", 80.5, 64, 0.5);
            ServerPlayer watcher = game.login("Sam", 4.5, 64, 0.5);
            watcher.setGameMode(GameType.SPECTATOR);
            Witch called = EntityType.WITCH.create(game.overworld, EntitySpawnReason.COMMAND);
            called.setCustomName(Component.literal("Agnes"));
            // Placed 2000 blocks away, so even if it did convert it could not block the mage
            // spawned next.
            called.moveTo(0, 64, 2000);
            game.overworld.addFreshEntity(called);
            assertFalse(DarkMage.isDarkMage(called), "a named witch stays a witch");

            Witch mage = witch(game.overworld, 8.5, 0.5);
            assertTrue(DarkMage.isDarkMage(mage));
            assertEquals(200.0F, mage.getMaxHealth());
            assertEquals(200.0F, mage.getHealth());
            // The § codes colour the name dark purple and make it bold.
            assertEquals("§5§lDARK MAGE", mage.getCustomName().getString());
            assertTrue(mage.isCustomNameVisible() && mage.isPersistenceRequired());
            game.tick(1);
            BossEvent bar = near.bossBars.iterator().next();
            assertEquals(BossEvent.BossBarColor.PURPLE, bar.getColor());
            assertEquals(BossEvent.BossBarOverlay.NOTCHED_10, bar.getOverlay());
            assertEquals(Set.of(), far.bossBars, "beyond 64 blocks");
            assertEquals(Set.of(), watcher.bossBars, "spectators see no bar");

            mage.setHealth(50.0F);
            var vars = OnenighttodieModVariables.WorldVariables.get(game.overworld);
            // The flags are set directly on the server's object; the mage must pick up the change
            // within the next 20 ticks.
            vars.is_ultra_extreme_mode_active = false;
            vars.is_apocalypse_mode_active = true;
            game.tick(20);
            assertEquals(300.0F, mage.getMaxHealth(), "Apocalypse mages have 300");
            // 50 of 200 is 25%, and 25% of 300 is 75, which the bar's progress must match.
            assertEquals(75.0F, mage.getHealth(), 0.01F, "a quarter of 200 stays a quarter of 300");
            assertEquals(0.25F, bar.getProgress(), 0.01F);
        }
    }

    @Test
    void mageWalksUpThenThrowsItsBurst() {
        try (TestGame game = TestGame.create(2, 0)) {
            ServerPlayer player = game.login("Steve", 0.5, 64, 0.5);
            // The mage starts 15 blocks from the player.
            Witch mage = witch(game.overworld, 15.5, 0.5);
            List<Long> times = new ArrayList<>();
            List<Holder<Potion>> potions = new ArrayList<>();
            // Records the game time and potion type of each potion the mage throws as it joins the
            // level.
            NeoForge.EVENT_BUS.addListener(EntityJoinLevelEvent.class, event -> {
                if (event.getEntity() instanceof ThrownPotion potion && potion.getOwner() == mage) {
                    times.add(game.overworld.getGameTime());
                    potions.add(potion.getItem().get(DataComponents.POTION_CONTENTS).potion().get());
                }
            });
            assertFalse(game.overworld.addFreshEntity(new ThrownPotion(game.overworld, mage, new ItemStack(Items.SPLASH_POTION))),
                    "a mage's vanilla potion is suppressed");

            game.tick(40);
            assertEquals(List.of(), times, "15 blocks away is out of range");
            assertEquals(player, mage.getNavigation().getTargetEntity(), "so it walks to the player");

            player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
            player.setHealth(1000.0F);
            // Moved to x 6.5, the player is 9 blocks from the mage.
            player.setPos(6.5, 64, 0.5);
            game.tick(60);
            assertTrue(player.getHealth() < 1000.0F, "the potions reach the player");
            assertEquals(5, times.size(), "the configured burst of 5");
            for (int i = 1; i < 5; i++) {
                // Four gaps of 6 ticks make a burst last 24 ticks.
                assertEquals(6L, times.get(i) - times.get(i - 1));
                assertTrue(potions.get(i) == Potions.STRONG_HARMING || potions.get(i) == Potions.POISON);
            }
            assertEquals(Potions.STRONG_HARMING, potions.get(0), "harming II first");
            game.tick(120);
            assertEquals(10, times.size(), "a second burst");
            // The first throws of the two bursts are 134 ticks apart: 10 + 24 + 100.
            assertEquals(10L + 24 + 100, times.get(5) - times.get(0), "windup, burst, then the 100-tick cooldown");
        }
    }

    @Test
    void onlyOneMageWithin600BlocksHorizontally() {
        Path dir;
        CompoundTag saved;
        try (TestGame game = TestGame.create(2, 0)) {
            dir = game.worldDir;
            Witch first = witch(game.overworld, 0.5, 0.5);
            assertTrue(DarkMage.isDarkMage(first));
            // 599 blocks along x stays inside the 600-block radius even though the witch is 236
            // blocks higher.
            assertFalse(DarkMage.isDarkMage(TestGame.add(game.overworld, EntityType.WITCH, 599.5, 300, 0.5)), "599 blocks, height aside");
            // 601 blocks along z alone is outside the radius, so a second mage may appear there.
            assertTrue(DarkMage.isDarkMage(witch(game.overworld, 0.5, 601.5)));
            first.setHealth(100.0F);
            // The saved NBT carries the 100 health that the reloaded witch must keep later.
            saved = first.saveWithoutId(new CompoundTag());
            first.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            // 300 blocks from the first mage and more than 600 along z from the second, so only
            // the unloaded mage's reservation can block it.
            assertFalse(DarkMage.isDarkMage(witch(game.overworld, 300.5, 0.5)), "an unloaded mage keeps its reservation");
        }
        try (TestGame game = TestGame.open(dir)) {
            // The stand-in's seeded random would give this world's first entity the first mage's UUID.
            Witch newcomer = EntityType.WITCH.create(game.overworld, EntitySpawnReason.COMMAND);
            newcomer.setUUID(UUID.randomUUID());
            // At x -300.5 the newcomer is 301 blocks from the first mage's reserved spot.
            newcomer.moveTo(-300.5, 64, 0.5);
            game.overworld.addFreshEntity(newcomer);
            assertFalse(DarkMage.isDarkMage(newcomer), "the reservation was saved with the level");
            Witch back = EntityType.WITCH.create(game.overworld, EntitySpawnReason.LOAD);
            back.load(saved);
            // Health set to 13 before joining, so the check shows the mage state put back the
            // saved 100.
            back.setHealth(13.0F);
            game.overworld.addFreshEntity(back);
            assertEquals(100.0F, back.getHealth(), 0.01F, "a returning mage is attached again without healing");
            back.discard();
            // This witch stands 300 blocks from the discarded mage and more than 600 from the mage
            // at z 601.5.
            assertTrue(DarkMage.isDarkMage(witch(game.overworld, 300.5, -0.5)), "a destroyed mage frees its place");
        }
    }

    @Test
    void clientLearnsOfTrackedMagesAndDrawsTheirTexture() {
        try (TestGame game = TestGame.create(2, 0)) {
            ServerPlayer player = game.login("Steve", 0.5, 64, 0.5);
            Witch mage = witch(game.overworld, 40.5, 0.5);
            // A client-side witch with the mage's UUID, so the texture follows the UUID the server
            // sends and not the entity object.
            Witch shown = new Witch(EntityType.WITCH, game.client.level);
            shown.setUUID(mage.getUUID());
            Witch other = new Witch(EntityType.WITCH, game.client.level);
            assertEquals(VANILLA, texture(shown), "not told yet");
            game.tick(1);
            assertEquals(MAGE, texture(shown));
            assertNotNull(DarkMage.class.getResource("/assets/onenighttodie/textures/entities/darkmagetexture.png"), "the texture ships with the mod");
            assertEquals(VANILLA, texture(other));
            // At x 200.5 the player is 160 blocks from the mage at x 40.5.
            player.setPos(200.5, 64, 0.5);
            game.tick(1);
            assertEquals(VANILLA, texture(shown), "told when it stops tracking the mage");
            player.setPos(0.5, 64, 0.5);
            game.tick(1);
            assertEquals(MAGE, texture(shown));
            // Disconnecting must clear the client's list of mages.
            game.client.disconnect();
            assertEquals(VANILLA, texture(shown), "forgotten on logout");
        }
    }

    @Test
    void deadMageDropsApplesAndTotemAndLosesItsBar() {
        try (TestGame game = TestGame.create(2, 0)) {
            ServerPlayer player = game.login("Steve", 0.5, 64, 0.5);
            Witch mage = witch(game.overworld, 5.5, 0.5);
            game.tick(1);
            assertEquals(1, player.bossBars.size());
            kill(mage);
            List<ItemStack> drops = game.overworld.getEntitiesOfClass(ItemEntity.class, new AABB(-10, 50, -10, 20, 80, 10))
                    .stream().map(ItemEntity::getItem).toList();
            // The order of the drops is asserted too: ten golden apples first, then the totem.
            assertEquals(2, drops.size());
            assertTrue(drops.get(0).is(Items.GOLDEN_APPLE) && drops.get(0).getCount() == 10);
            assertTrue(drops.get(1).is(Items.TOTEM_OF_UNDYING));
            game.tick(1);
            assertEquals(Set.of(), player.bossBars);

            // With doMobLoot off, the second mage must add no item entities beside the first
            // mage's two stacks.
            game.overworld.getGameRules().getRule(GameRules.RULE_DOMOBLOOT).set(false, game.server);
            Witch second = witch(game.overworld, 0.5, 5.5);
            // The second witch stands about 7 blocks from where the first mage died, well within
            // 600, so converting proves the reservation was released.
            assertTrue(DarkMage.isDarkMage(second), "the dead mage's reservation was released");
            kill(second);
            assertEquals(2, game.overworld.getEntitiesOfClass(ItemEntity.class, new AABB(-10, 50, -10, 20, 80, 10)).size(),
                    "no loot without doMobLoot");
        }
    }
}

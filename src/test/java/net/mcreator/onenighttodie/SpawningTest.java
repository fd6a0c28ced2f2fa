/*
 * Checks the mod's spawning changes in TestGame worlds made with a mode and a rate: which natural
 * spawns get the mod_spawned flag, the copies and armour added in mode 1, the stronger gear and
 * weapons of mode 2, and nothing in mode 0. Another test checks a server-tick pass that gives
 * flagged monsters bows outside clear days, at most five a tick. The same test covers extra spawns
 * of the biome's monsters on dark ground near players, every 16 ticks. flagged, armour and armed
 * read a mob's flag, its worn armour and whether it holds a bow.
 */
package net.mcreator.onenighttodie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class SpawningTest {
    /**
     * armour walks the slots in this order, head to feet.
     */
    static final EquipmentSlot[] ARMOUR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /** Creates a world through the create-world screen, pressing its buttons until they show the mode (0-3) and rate. */
    static boolean flagged(Entity mob) {
        // A mob without the key reads as unflagged.
        return mob.getPersistentData().getBoolean("onenighttodie:mod_spawned");
    }

    static List<Item> armour(Mob mob) {
        List<Item> items = new ArrayList<>();
        // Empty slots are skipped, so the list holds zero to four items.
        for (EquipmentSlot slot : ARMOUR) if (!mob.getItemBySlot(slot).isEmpty()) items.add(mob.getItemBySlot(slot).getItem());
        return items;
    }

    @Test
    void naturalSpawnsAreFlaggedMultipliedAndGearedInExtremeOnly() {
        try (TestGame game = TestGame.create(1, 4)) {
            game.login("Steve", 0.5, 64, 0.5);
            game.setNight();
            assertFalse(flagged(TestGame.add(game.overworld, EntityType.ZOMBIE, 0.5, 64, 5.5)), "a summoned zombie is left alone");
            Set<Item> extreme = Set.of(Items.LEATHER_HELMET, Items.GOLDEN_HELMET, Items.CHAINMAIL_HELMET, Items.IRON_HELMET, Items.DIAMOND_HELMET,
                    Items.LEATHER_CHESTPLATE, Items.GOLDEN_CHESTPLATE, Items.CHAINMAIL_CHESTPLATE, Items.IRON_CHESTPLATE, Items.DIAMOND_CHESTPLATE,
                    Items.LEATHER_LEGGINGS, Items.GOLDEN_LEGGINGS, Items.CHAINMAIL_LEGGINGS, Items.IRON_LEGGINGS, Items.DIAMOND_LEGGINGS,
                    Items.LEATHER_BOOTS, Items.GOLDEN_BOOTS, Items.CHAINMAIL_BOOTS, Items.IRON_BOOTS, Items.DIAMOND_BOOTS);
            List<Item> worn = new ArrayList<>();
            List<Mob> around = List.of();
            // 8% of natural zombies at Y 64 by night bring rate minus one (4) copies; each spawn far from the others.
            for (int i = 1; i <= 100 && around.size() <= 1; i++) {
                Mob zombie = TestGame.spawnNatural(game.overworld, EntityType.ZOMBIE, 100.5 * i, 64, 0.5);
                assertTrue(flagged(zombie));
                worn.addAll(armour(zombie));
                around = game.overworld.getEntitiesOfClass(Mob.class, new AABB(zombie.blockPosition()).inflate(2), m -> m.getType() == EntityType.ZOMBIE);
            }
            // With rate 4 the result is 1 natural zombie plus 4 copies.
            assertEquals(5, around.size(), "the natural zombie and 4 copies");
            assertTrue(around.stream().allMatch(SpawningTest::flagged));
            around.forEach(m -> worn.addAll(armour(m)));
            assertFalse(worn.isEmpty());
            // Every piece worn by these zombies comes from this set of leather to diamond armour,
            // so netherite fails.
            assertTrue(extreme.containsAll(worn), worn.toString());
        }
        try (TestGame normal = TestGame.create(0, 0)) {
            normal.setNight();
            // Mode 0 leaves even a natural zombie unflagged.
            assertFalse(flagged(TestGame.spawnNatural(normal.overworld, EntityType.ZOMBIE, 0.5, 64, 0.5)), "Normal mode leaves it alone");
        }
    }

    @Test
    void serverTickGearsFlaggedBiomeMonstersOutsideClearDaysAndSpawnsMoreNearPlayers() {
        try (TestGame game = TestGame.create(1, 2)) {
            var level = game.overworld;
            game.login("Steve", 0.5, 64, 0.5);
            TestGame.floor(level, new BlockPos(0, 63, 0), 64);
            level.setGameTime(6000);
            List<Mob> flaggedSkeletons = new ArrayList<>();
            for (int i = 0; i < 7; i++) {
                // Seven flagged skeletons stand 3.5 blocks apart along z, so the per-tick cap
                // shows.
                Mob skeleton = TestGame.add(level, EntityType.SKELETON, 90.5, 64, 3.5 * i);
                skeleton.getPersistentData().putBoolean("onenighttodie:mod_spawned", true);
                flaggedSkeletons.add(skeleton);
            }
            Mob plain = TestGame.add(level, EntityType.SKELETON, 90.5, 64, -10.5);
            // Day time 1000 is a clear day, when the pass does nothing.
            level.setDayTime(1000);
            game.tick(1);
            assertEquals(0, armed(flaggedSkeletons), "nothing on a clear day");
            game.setNight();
            game.tick(1);
            // Five of the seven get bows on the first night tick and the other two on the next.
            assertEquals(5, armed(flaggedSkeletons), "at most 5 a tick");
            game.tick(1);
            assertEquals(7, armed(flaggedSkeletons));
            assertTrue(plain.getMainHandItem().isEmpty(), "unflagged mobs are left alone");
            flaggedSkeletons.get(0).setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            game.tick(1);
            // A bow taken away is not given back on the next tick.
            assertTrue(flaggedSkeletons.get(0).getMainHandItem().isEmpty(), "handled again only after 6000 ticks");
            // Every 16 ticks, rate minus one (2) tries for a biome monster on the floor within 64 blocks,
            // where no light source lights it: none while fires 2 above the floor, 3 apart, light all of it.
            Set<EntityType<?>> plains = Set.of(EntityType.ZOMBIE, EntityType.SKELETON, EntityType.CREEPER, EntityType.SPIDER, EntityType.ENDERMAN);
            // Covers the floor out to 64 blocks from the player.
            AABB floor = new AABB(-64, 50, -64, 65, 80, 65);
            for (int x = -63; x <= 63; x += 3)
                for (int z = -63; z <= 63; z += 3) level.setBlock(new BlockPos(x, 66, z), Blocks.FIRE.defaultBlockState(), 3);
            // 800 ticks are 50 rounds of 16 with the fires lighting the whole floor.
            game.tick(16 * 50);
            assertTrue(level.getEntitiesOfClass(Mob.class, floor, m -> plains.contains(m.getType()) && flagged(m)).isEmpty(), "none in the light");
            for (int x = -63; x <= 63; x += 3)
                for (int z = -63; z <= 63; z += 3) level.setBlock(new BlockPos(x, 66, z), Blocks.AIR.defaultBlockState(), 3);
            List<Mob> spawned = List.of();
            // Checks every 16 ticks, for at most 100 rounds, once the fires are gone.
            for (int t = 0; t < 100 && spawned.isEmpty(); t++) {
                game.tick(16);
                spawned = level.getEntitiesOfClass(Mob.class, floor, m -> plains.contains(m.getType()) && flagged(m));
            }
            assertFalse(spawned.isEmpty());
            Mob mob = spawned.get(0);
            // The mob stands at y 64, on the floor at y 63.
            assertEquals(64.0, mob.getY());
            assertFalse(level.getBlockState(mob.blockPosition().below()).isAir());
        }
    }

    static long armed(List<Mob> mobs) {
        return mobs.stream().filter(m -> m.getMainHandItem().is(Items.BOW)).count();
    }

    @Test
    void ultraGearIsStrongerAndGivesWeapons() {
        try (TestGame game = TestGame.create(2, 0)) {
            Set<Item> ultra = Set.of(Items.IRON_HELMET, Items.DIAMOND_HELMET, Items.NETHERITE_HELMET, Items.IRON_CHESTPLATE, Items.DIAMOND_CHESTPLATE,
                    Items.NETHERITE_CHESTPLATE, Items.IRON_LEGGINGS, Items.DIAMOND_LEGGINGS, Items.NETHERITE_LEGGINGS, Items.IRON_BOOTS,
                    Items.DIAMOND_BOOTS, Items.NETHERITE_BOOTS);
            List<Item> worn = new ArrayList<>();
            int enchanted = 0, weapons = 0;
            for (int i = 0; i < 20; i++) {
                // 20 zombies spawned 40.5 blocks apart.
                Mob zombie = TestGame.spawnNatural(game.overworld, EntityType.ZOMBIE, 40.5 * i, 64, 0.5);
                worn.addAll(armour(zombie));
                for (EquipmentSlot slot : ARMOUR) enchanted += zombie.getItemBySlot(slot).getEnchantments().keySet().stream()
                        .filter(h -> h.unwrapKey().orElseThrow().equals(Enchantments.PROTECTION)).count();
                if (!zombie.getMainHandItem().isEmpty()) weapons++;
            }
            assertTrue(ultra.containsAll(worn), worn.toString());
            // More than 40 pieces over 20 zombies is more than two each on average.
            assertTrue(worn.size() > 40 && enchanted > 0, worn.size() + " pieces, " + enchanted + " with Protection");
            // 3 to 15 of the 20 zombies hold a weapon.
            assertTrue(weapons > 2 && weapons < 16, weapons + " zombies with a weapon");
            assertEquals(Items.GOLDEN_SWORD, TestGame.spawnNatural(game.overworld, EntityType.PIGLIN, -40, 64, 0).getMainHandItem().getItem());
            // Each skeleton type must spawn holding something in its main hand.
            for (EntityType<? extends Mob> type : List.of(EntityType.SKELETON, EntityType.STRAY, EntityType.WITHER_SKELETON))
                assertFalse(TestGame.spawnNatural(game.overworld, type, -80, 64, 0).getMainHandItem().isEmpty(), type + " armed");
        }
    }
}

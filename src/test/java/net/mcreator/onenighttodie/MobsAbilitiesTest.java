/*
 * Exercises the mod's mob abilities on a TestGame server by spawning mobs aimed at logged-in
 * players, ticking, and checking the effects, damage and projectiles that result. A static
 * NeoForge listener records every entity that joins a level, with the game time, in one map shared
 * by all tests in the class. joined and times read that record back to find projectiles by owner
 * and the tick spacing between them. The first test runs sixteen scenarios side by side, one
 * player every 100 blocks along x. config edits a key in the common toml and reloads it, so a test
 * that turns a flag off must turn it back on.
 */
package net.mcreator.onenighttodie;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.function.BooleanSupplier;
import net.mcreator.onenighttodie.network.OnenighttodieModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.projectile.*;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import org.junit.jupiter.api.Test;

class MobsAbilitiesTest {
    /**
     * Insertion order is kept, so joined returns entities in join order and times can treat the
     * first one as the earliest.
     */
    static final Map<Entity, Long> JOINED = new LinkedHashMap<>(); // what joined a level, with the game time
    static { NeoForge.EVENT_BUS.addListener(EntityJoinLevelEvent.class, e -> JOINED.put(e.getEntity(), e.getLevel().getGameTime())); }

    /** A mob dz blocks south of its player (each scenario 100 blocks apart), aiming at that player. */
    private static Mob mob(TestGame g, EntityType<?> type, ServerPlayer target, double dz, String tag) {
        Mob mob = (Mob) type.create(g.overworld, null);
        // The tag becomes a persistent-data boolean with the mod prefix, e.g. "dark_mage" is
        // stored as "onenighttodie:dark_mage".
        if (tag != null) mob.getPersistentData().putBoolean("onenighttodie:" + tag, true);
        // The player stands at z 0.5, so z = 0.5 + dz puts the mob dz blocks toward +z on the
        // player's x. With dz 6 the mob is at z 6.5.
        mob.moveTo(target.getX(), 64, 0.5 + dz, 0, 0);
        g.overworld.addFreshEntity(mob);
        mob.setTarget(target);
        // The mob starts grounded. The loop in the first test lands its leaping mobs the same way.
        mob.setOnGround(true);
        return mob;
    }

    private static List<Entity> joined(Class<?> type, Entity owner) {
        // Keeps entities of the given class whose owner is that very object. Evoker fangs have
        // their own getOwner, and every other match is cast to Projectile, so type must be
        // EvokerFangs or a Projectile class.
        return JOINED.keySet().stream().filter(e -> type.isInstance(e) && owner == (e instanceof EvokerFangs f ? f.getOwner()
                : ((Projectile) e).getOwner())).toList();
    }

    /**
     * getBoolean yields false when the key is absent, so only entities that carry the marker
     * count.
     */
    private static boolean ability(Entity e) { return e.getPersistentData().getBoolean(MobsAbilities.ABILITY_PROJECTILE); }

    private static boolean goalRunning(Mob mob) { return mob.goalSelector.getAvailableGoals().stream().anyMatch(WrappedGoal::isRunning); }

    /**
     * Builds a stone wall five blocks wide (x-2 to x+2) at one z, from fromY to toY inclusive.
     * Flag 3 updates neighbours and clients.
     */
    private static void wall(TestGame g, int x, int z, int fromY, int toY) {
        for (int dx = -2; dx <= 2; dx++) for (int y = fromY; y <= toY; y++) g.overworld.setBlock(new BlockPos(x + dx, y, z), Blocks.STONE.defaultBlockState(), 3);
    }

    @Test
    void attacksStartFromTheMobTickAgainstAnEligiblePlayer() throws Exception {
        config("spawn_phantom_enabled", false); // the phantom overhaul would remove a phantom by day
        try (TestGame g = TestGame.create(3, 0)) {
            // Index i ties types[i] to dz[i], p[i] and m[i], and the checks below refer to
            // scenarios by these indices (3 and 4 are the two witches, 15 the evoker facing a
            // creative player).
            EntityType<?>[] types = {EntityType.SKELETON, EntityType.CREEPER, EntityType.CAVE_SPIDER, EntityType.WITCH, EntityType.WITCH,
                EntityType.VINDICATOR, EntityType.RAVAGER, EntityType.EVOKER, EntityType.PHANTOM, EntityType.MAGMA_CUBE, EntityType.GUARDIAN,
                EntityType.BLAZE, EntityType.WITHER_SKELETON, EntityType.ENDERMITE, EntityType.ZOMBIFIED_PIGLIN, EntityType.EVOKER};
            double[] dz = {6, 5, 3.5, 3, 3, 10, 10, 10, 0, 5, 4, 10, 8, 6, 10, 6};
            ServerPlayer[] p = new ServerPlayer[types.length];
            Mob[] m = new Mob[types.length];
            for (int i = 0; i < types.length; i++) {
                // Scenario i's player stands at x = 100i + 0.5, e.g. P11 at 1100.5.
                p[i] = g.login("P" + i, 100 * i + 0.5, 64, 0.5);
                // a plain witch, and a Dark Mage whose own tick calls tickWitchBlink
                m[i] = mob(g, types[i], p[i], dz[i], i == 3 ? "dark_mage_roll_checked" : i == 4 ? "dark_mage" : null);
            }
            m[8].moveTo(p[8].getX() + 6, 70.6, 0.5, 0, 0); // where the phantom's spiral starts
            p[4].getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000); // outlives the mage's potion bursts
            p[4].setHealth(1000);
            ((Creeper) m[1]).setSwellDir(1); // the host swells a creeper near its target
            ((Slime) m[9]).setSize(4, true);
            // The second evoker's player is creative, so no fangs owned by m[15] are expected.
            p[15].setGameMode(GameType.CREATIVE);
            wall(g, 600, -3, 64, 66); // the ravager's charge ends at this wall
            // Stands at the blaze scenario's x, at z -5.5, on the far side of P11 (z 0.5) from the
            // blaze (z 10.5).
            ServerPlayer behind = g.login("Behind", 1100.5, 64, -5.5);
            wall(g, 1100, -3, 65, 65); // stops the blaze's beam before the second player
            Map<String, BooleanSupplier> checks = new LinkedHashMap<>(); // outcomes each seen at some tick
            // Amplifier 2 is Slowness III.
            checks.put("web: slowness III and poison", () -> p[2].hasEffect(MobEffects.POISON)
                    && p[2].hasEffect(MobEffects.MOVEMENT_SLOWDOWN) && p[2].getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier() == 2);
            // Health 12 is 20 minus the 8 damage.
            checks.put("vindicator charge: 8 damage, slowness, mining fatigue", () -> p[5].getHealth() == 12
                    && p[5].hasEffect(MobEffects.MOVEMENT_SLOWDOWN) && p[5].hasEffect(MobEffects.DIG_SLOWDOWN));
            checks.put("phantom spiral: 5 damage, then a flight boost", () -> p[8].getHealth() == 15
                    && m[8].getPersistentData().contains("onenighttodie:ability_flight_boost"));
            checks.put("size 4 slam: 5 damage", () -> p[9].getHealth() == 15);
            checks.put("guardian pulse: poison", () -> p[10].hasEffect(MobEffects.POISON));
            // 14 is 20 minus three hits of 2.
            checks.put("laser: 3 times 2 damage, fire", () -> p[11].getHealth() == 14 && p[11].isOnFire());
            checks.put("slash: 6 damage and wither", () -> p[12].getHealth() == 14 && p[12].hasEffect(MobEffects.WITHER));
            // The endermite ends 3 blocks past the player at z 0.5, at exactly -2.5.
            checks.put("endermite: bite, then 3 blocks behind", () -> p[13].getHealth() < 20 && m[13].getZ() == -2.5);
            checks.put("tracked fireball: 5 damage, fire", () -> p[14].getHealth() == 15 && p[14].isOnFire());
            Set<String> seen = new HashSet<>();
            // Counts ticks in the air for each mob. Only the leapers at indices 2 and 9 use it.
            int[] air = new int[types.length];
            // -1 means "not recorded yet". The creeper's swelling is captured on the first tick it
            // moves toward -z, i.e. toward its player.
            float dashSwell = -1;
            int ravagerHit = -1;
            boolean ravagerEnded = false;
            for (int t = 0; t < 200; t++) {
                g.tick(1);
                for (int i : new int[] {2, 9}) // the host lands a leaping mob two ticks later
                    if (!m[i].onGround() && ++air[i] == 2) { air[i] = 0; m[i].setPos(m[i].getX(), 64, m[i].getZ()); m[i].setDeltaMovement(Vec3.ZERO); m[i].setOnGround(true); }
                if (dashSwell < 0 && m[1].getDeltaMovement().z < 0) dashSwell = ((Creeper) m[1]).getSwelling(0);
                // The tick the ravager's player first loses health.
                if (ravagerHit < 0 && p[6].getHealth() < 20) ravagerHit = t;
                // Four ticks after the hit, the charge counts as ended if no goal is running and
                // the ravager's near edge (z minus half its width) is still south of the wall face
                // at z -2. The wall's blocks at z -3 span -3 to -2.
                if (t == ravagerHit + 4) ravagerEnded = !goalRunning(m[6]) && m[6].getZ() > -2 + m[6].getBbWidth() / 2;
                // An outcome counts once it holds at any tick, so it need not still hold after the
                // loop.
                checks.forEach((name, check) -> { if (check.getAsBoolean()) seen.add(name); });
            }
            // Every named outcome must have been seen within the 200 ticks.
            assertEquals(checks.keySet(), seen);
            List<Entity> arrows = joined(Arrow.class, m[0]);
            assertEquals(1, arrows.size(), "one backshot arrow, which DoubleShoot leaves alone");
            // The skeleton started at z 6.5, so z > 10 means it moved back more than 3.5 blocks.
            assertTrue(ability(arrows.get(0)) && m[0].getZ() > 10, "the skeleton stepped back while shooting");
            assertTrue(joined(EvokerFangs.class, m[15]).isEmpty(), "a creative player is no target");
            assertTrue(dashSwell > 0.55F && dashSwell < 0.65F, "dash once swelling passed 0.55: " + dashSwell);
            // The exact z velocity the dash leaves on the creeper after the run.
            assertEquals(-0.7, m[1].getDeltaMovement().z, 1e-9);
            // Both witches started at z 3.5 and their player is at 0.5, so a negative z puts them
            // on the player's far side.
            assertTrue(m[3].getZ() < 0 && m[4].getZ() < 0, "both witches blinked behind their player");
            // 8 is 20 minus the charge's 12 damage.
            assertEquals(8, p[6].getHealth(), "ravager charge: 12 damage");
            assertTrue(ravagerEnded, "the charge ended at the wall");
            assertEquals(20, behind.getHealth(), "the beam stopped at the block");
            List<Entity> fangs = joined(EvokerFangs.class, m[7]);
            // Fangs come in complete rings of 18.
            assertTrue(fangs.size() > 0 && fangs.size() % 18 == 0, "rings of 18 fangs");
            // In the first ring, exactly 9 fangs lie 1.5 blocks from the player.
            assertEquals(9, fangs.subList(0, 18).stream().filter(f -> Math.abs(f.position().distanceTo(p[7].position()) - 1.5) < 1e-6).count());
        }
    }

    private static void config(String key, boolean on) throws Exception { // an edit of the file, picked up by NeoForge's reload
        TestGame.loadMod(null);
        Path file = TestGame.gameDir.resolve("config/onenighttodie-common.toml");
        // Swaps the written value: config("mob_abilities_enabled", false) turns
        // "mob_abilities_enabled = true" into "= false". If that exact text is missing, the file
        // is left as it was. The first config of the first mod is then reloaded.
        Files.writeString(file, Files.readString(file).replace(key + " = " + !on, key + " = " + on));
        TestGame.mods.get(0).getConfigs().get(0).reload();
    }

    /**
     * Reads the creeper's explosion radius from its saved NBT byte "ExplosionRadius". This test
     * expects 4 while abilities are on and 3 after.
     */
    private static int radius(Mob creeper) { return creeper.saveWithoutId(new CompoundTag()).getByte("ExplosionRadius"); }

    @Test
    void passivesApplyEachTickAndAreUndoneWhenAbilitiesTurnOff() throws Exception {
        try (TestGame g = TestGame.create(3, 0)) {
            ServerPlayer p = g.login("Steve", 0.5, 64, 0.5), q = g.login("Alex", 100.5, 64, 0.5);
            g.overworld.setBlock(new BlockPos(20, 63, 0), Blocks.WATER.defaultBlockState(), 3);
            Mob enderman = TestGame.add(g.overworld, EntityType.ENDERMAN, 20.5, 63.5, 0.5);
            Mob silverfish = TestGame.add(g.overworld, EntityType.SILVERFISH, -20, 64, 0);
            silverfish.getAttribute(Attributes.MAX_HEALTH).setBaseValue(8);
            silverfish.setHealth(8);
            Mob vex = TestGame.add(g.overworld, EntityType.VEX, -30, 64, 0);
            Mob brute = TestGame.add(g.overworld, EntityType.PIGLIN_BRUTE, -40, 64, 0);
            Mob creeper = TestGame.add(g.overworld, EntityType.CREEPER, -50, 64, 0);
            Mob zombie = TestGame.add(g.overworld, EntityType.ZOMBIE, 2, 64, 0);
            Mob drowned = TestGame.add(g.overworld, EntityType.DROWNED, 101, 64, 0.5);
            g.tick(1);
            assertTrue(enderman.isNoGravity() && enderman.onGround(), "the enderman stands on the water");
            // A water source's surface is 8/9 of a block high, so the enderman rests 0.05 above it
            // at about 63.939.
            assertEquals(63 + 8 / 9.0 + 0.05, enderman.getY(), 1e-6);
            assertFalse(enderman.hurtServer(g.overworld, g.overworld.damageSources().drown(), 1), "no drowning damage");
            // 11.2 is the base 8 times 1.4, applied to both max and current health.
            assertEquals(11.2, silverfish.getMaxHealth(), 1e-5);
            assertEquals(11.2, silverfish.getHealth(), 1e-5);
            assertTrue(vex.hasEffect(MobEffects.DAMAGE_BOOST));
            // The brute's resistance waits for low health. After setHealth(4) it shows as
            // amplifier 1 on the next tick.
            assertFalse(brute.hasEffect(MobEffects.DAMAGE_RESISTANCE));
            assertEquals(4, radius(creeper));
            assertTrue(drowned.getTarget() == q && q.getHealth() < 20, "the drowned's own goals find and hit the player");
            brute.setHealth(4);
            zombie.doHurtTarget(g.overworld, p); // the host's melee swing
            g.tick(1);
            assertEquals(1, brute.getEffect(MobEffects.DAMAGE_RESISTANCE).getAmplifier());
            assertEquals(1, zombie.getEffect(MobEffects.MOVEMENT_SPEED).getAmplifier());
            // The finally restores the flag in the shared config file even when an assertion
            // fails.
            try {
                config("mob_abilities_enabled", false);
                g.tick(1);
                assertFalse(enderman.isNoGravity());
                assertTrue(enderman.hurtServer(g.overworld, g.overworld.damageSources().drown(), 1));
                assertEquals(8, silverfish.getMaxHealth(), 1e-5);
                assertEquals(3, radius(creeper));
            } finally {
                config("mob_abilities_enabled", true);
            }
        }
    }

    /**
     * Gives each shot's join time as an offset from the first shot's, e.g. joins at 100, 100, 104
     * become [0, 0, 4]. Every shot must be in JOINED, and shots must not be empty.
     */
    private static List<Long> times(List<Entity> shots) { return shots.stream().map(e -> JOINED.get(e) - JOINED.get(shots.get(0))).toList(); }

    private static void shoot(Mob shooter) { // the host's own shot
        // The shooter is the arrow's owner, so joined finds it by that mob.
        Arrow arrow = new Arrow(shooter.level(), shooter, new ItemStack(Items.ARROW), new ItemStack(Items.CROSSBOW));
        // Fires toward -z at speed 1.6 with no spread.
        arrow.shoot(0, 0, -1, 1.6F, 0);
        shooter.level().addFreshEntity(arrow);
    }

    @Test
    void volleysFollowArrowsTridentsAndBulletsUntilAbilitiesTurnOff() {
        try (TestGame g = TestGame.create(3, 0)) {
            List<Mob> archers = new ArrayList<>();
            for (EntityType<?> type : List.of(EntityType.PILLAGER, EntityType.PIGLIN)) {
                Mob archer = mob(g, type, g.login(type.toString(), 100 * archers.size() + 0.5, 64, 0.5), 8, null);
                archers.add(archer);
                for (int i = 0; i < 3; i++) shoot(archer); // a multishot crossbow: one volley
            }
            Mob drowned = mob(g, EntityType.DROWNED, g.login("Alex", 300.5, 64, 0.5), 6, null);
            drowned.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.TRIDENT));
            Mob shulker = mob(g, EntityType.SHULKER, g.login("Sam", 400.5, 64, 0.5), 8, null);
            int bullets = 0;
            // bullets ends at 10 and is reused for the count checks. The 6-tick gap separates the
            // joins of successive bullets.
            for (; bullets < 10; bullets++) {
                g.overworld.addFreshEntity(new ShulkerBullet(g.overworld, shulker, shulker.getTarget(), Direction.Axis.Y));
                g.tick(6);
            }
            for (Mob archer : archers) {
                List<Entity> arrows = joined(Arrow.class, archer);
                // The three host shots join together, and two marked follow-ups join 4 and 8 ticks
                // later.
                assertEquals(List.of(0L, 0L, 0L, 4L, 8L), times(arrows), "two follow-ups, and none from DoubleShoot");
                assertTrue(ability(arrows.get(3)) && ability(arrows.get(4)) && !ability(arrows.get(0)));
            }
            List<Entity> tridents = joined(ThrownTrident.class, drowned);
            // Only the first two throws are compared, since the drowned may throw again.
            assertEquals(List.of(0L, 8L), times(tridents).subList(0, 2), "the drowned's own throw, then the follow-up");
            assertTrue(ability(tridents.get(1)));
            List<Entity> shots = joined(ShulkerBullet.class, shulker);
            long seconds = shots.stream().filter(MobsAbilitiesTest::ability).count();
            // Each marked bullet is an extra, so the total is 10 plus the extras. Both none and
            // one after every bullet would fail.
            assertTrue(seconds > 0 && seconds < bullets && shots.size() == bullets + seconds, "a second bullet 65% of the time: " + seconds);
            shoot(archers.get(0));
            // Clearing this world flag turns the abilities off.
            OnenighttodieModVariables.WorldVariables.get(g.overworld).is_apocalypse_mode_active = false;
            g.tick(20);
            // 6 is the 5 earlier arrows plus this one shot: its queued follow-ups never join.
            assertEquals(6, joined(Arrow.class, archers.get(0)).size(), "queued shots dropped once abilities are off");
        }
    }

    @Test
    void abilityProjectilesSpareHostileMobsAndPiglins() {
        try (TestGame g = TestGame.create(3, 0)) {
            ServerPlayer p = g.login("Steve", 0.5, 64, 0.5);
            Mob piglin = mob(g, EntityType.ZOMBIFIED_PIGLIN, p, 10, null);
            // The brute stands at z 5.5, between the piglin at z 10.5 and the player at z 0.5.
            Mob brute = TestGame.add(g.overworld, EntityType.PIGLIN_BRUTE, 0.5, 64, 5.5); // in the fireball's path
            // Ticks until the player is first hurt, for at most 120 ticks.
            for (int t = 0; t < 120 && p.getHealth() == 20; t++) g.tick(1);
            assertEquals(15, p.getHealth(), "the tracked fireball flew on past the brute");
            assertTrue(brute.getHealth() == 20 && !brute.isOnFire(), "its impact on the brute was cancelled");
            SmallFireball fireball = (SmallFireball) joined(SmallFireball.class, piglin).get(0);
            // Damage from this fireball, owned by the piglin, is refused, while the piglin's own
            // melee below still hurts the brute.
            assertFalse(brute.hurtServer(g.overworld, g.overworld.damageSources().fireball(fireball, piglin), 5), "so is its damage");
            assertTrue(brute.hurtServer(g.overworld, g.overworld.damageSources().mobAttack(piglin), 5));
        }
    }
}

/*
 * Reworks vanilla elder guardians on the server while the world is in an extreme or ultra-extreme
 * mode. When a guardian joins a level it is set up once: it gets new health and armor, a mode
 * number and zeroed cooldowns in its persistent data. A per-tick handler then counts the cooldowns
 * down and starts at most one ability per tick against a targeted player. A charge is begun by
 * that handler but driven by a second tick handler, which moves the guardian until its tick or
 * distance budget runs out, and a damage handler scales hits from tridents tagged by the volley.
 */
package net.mcreator.onenighttodie;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.onenighttodie.network.OnenighttodieModVariables;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(bus = EventBusSubscriber.Bus.MOD)
public class ElderGuardianOverhaul {
    /**
     * Subscribed for common setup on the mod bus; it only builds an instance, and the outer class
     * holds no state.
     */
    @SubscribeEvent
    public static void init(FMLCommonSetupEvent event) {
        new ElderGuardianOverhaul();
    }

    @OnlyIn(Dist.CLIENT)
    @SubscribeEvent
    public static void clientLoad(FMLClientSetupEvent event) {
    }

    /**
     * Registered on the game event bus, the annotation's default, where entity, damage and server
     * events are posted. All state here is static and so is shared by every guardian in every
     * level.
     */
    @EventBusSubscriber
    public static class ElderGuardianOverhaulForgeBusEvents {
        /**
         * Cooldowns are in ticks and are counted down by the timer handler only on ticks where the
         * guardian targets a player. At the normal 20 ticks per second, 100 ticks is five seconds.
         */
        private static final int WATER_ARROWS_COOLDOWN = 100;
        private static final int OCEAN_VERDICT_COOLDOWN = 200;
        /**
         * Great vortex also blocks other abilities while its counter is above 380, which is the
         * first 220 ticks after it is cast.
         */
        private static final int GREAT_VORTEX_COOLDOWN = 600;
        private static final int ABYSS_CHARGE_COOLDOWN = 400;
        /**
         * Holds, per guardian id, the entity ids of players already struck in that guardian's
         * current charge, so each is damaged once per charge. A guardian's entry is cleared
         * whenever its own charge starts or ends.
         */
        private static final Map<Integer, Set<Integer>> hitPlayersThisCharge = new HashMap<>();

        @SubscribeEvent
        public static void serverLoad(ServerStartingEvent event) {
        }

        /**
         * ONLY affects vanilla Elder Guardian (minecraft:elder_guardian)
         * Other elder guardian mobs are NOT affected
         */
        private static boolean isVanillaElderGuardian(ElderGuardian guardian) {
            // The entity type is compared exactly, so a mob of another registered type fails here
            // even though it passes the ElderGuardian instanceof checks.
            return guardian.getType() == EntityType.ELDER_GUARDIAN;
        }

        @SubscribeEvent
        public static void onElderGuardianSpawn(EntityJoinLevelEvent event) {
            if (!(event.getEntity() instanceof ElderGuardian guardian)) {
                return;
            }

            // Check if it's vanilla ONLY
            if (!isVanillaElderGuardian(guardian)) {
                return; // Skip all modifications
            }

            Level level = event.getLevel();
            if (level.isClientSide())
                return;

            // Initialize
            if (guardian.getPersistentData().contains("onenighttodie:processed")) {
                return;
            }

            OnenighttodieModVariables.WorldVariables worldVariables = OnenighttodieModVariables.WorldVariables.get(level);
            boolean isExtremeMode = worldVariables.is_extreme_mode_active;
            // If isExtremeMode is true, the ultra branch below is skipped even when usesUltraRules
            // also reports true.
            boolean isUltraExtremeMode = MobsAbilities.usesUltraRules(worldVariables);
            boolean isNormalMode = worldVariables.is_normal_mode_active;

            // Normal Mode - No changes
            if (isNormalMode || !(isExtremeMode || isUltraExtremeMode)) {
                guardian.getPersistentData().putBoolean("onenighttodie:processed", true);
                return;
            }

            if (isExtremeMode) {
                // Extreme Mode - 2 abilities
                AttributeInstance healthAttr = guardian.getAttribute(Attributes.MAX_HEALTH);
                if (healthAttr != null) {
                    // The base value is raised before setHealth because setHealth clamps to the
                    // current maximum; in the other order health would stay at the old cap.
                    healthAttr.setBaseValue(250);
                    guardian.setHealth(250);
                }
                AttributeInstance armorAttr = guardian.getAttribute(Attributes.ARMOR);
                if (armorAttr != null) {
                    armorAttr.setBaseValue(5);
                }
                // The tick handler reads this mode number; a guardian without the key reads as 0
                // and is left alone.
                guardian.getPersistentData().putInt("onenighttodie:guardian_mode", 1);
            } else if (isUltraExtremeMode) {
                // Ultra Extreme - All 4 abilities, more health and armor
                AttributeInstance healthAttr = guardian.getAttribute(Attributes.MAX_HEALTH);
                if (healthAttr != null) {
                    healthAttr.setBaseValue(500);
                    guardian.setHealth(500);
                }
                AttributeInstance armorAttr = guardian.getAttribute(Attributes.ARMOR);
                if (armorAttr != null) {
                    armorAttr.setBaseValue(10);
                }
                guardian.getPersistentData().putInt("onenighttodie:guardian_mode", 2);
            }

            // Initialize ALL cooldowns
            guardian.getPersistentData().putInt("onenighttodie:water_arrows_cd", 0);
            guardian.getPersistentData().putInt("onenighttodie:ocean_verdict_cd", 0);
            guardian.getPersistentData().putInt("onenighttodie:great_vortex_cd", 0);
            guardian.getPersistentData().putInt("onenighttodie:abyss_charge_cd", 0);
            guardian.getPersistentData().putBoolean("onenighttodie:can_use_charge", false);
            guardian.getPersistentData().putBoolean("onenighttodie:processed", true);
        }

        // =====================================================
        // ABILITY TIMERS
        // =====================================================
        @SubscribeEvent
        public static void onElderGuardianTick(EntityTickEvent.Post event) {
            if (!(event.getEntity() instanceof ElderGuardian guardian)) {
                return;
            }

            // Vanilla only check
            if (!isVanillaElderGuardian(guardian)) {
                return; // Skip all abilities
            }

            Level level = guardian.level();
            if (level.isClientSide())
                return;

            // getInt returns 0 for a missing key, so guardians that were never upgraded return
            // here.
            int guardianMode = guardian.getPersistentData().getInt("onenighttodie:guardian_mode");
            if (guardianMode == 0)
                return; // Not upgraded (vanilla or normal mode)
            LivingEntity target = guardian.getTarget();
            // Returning before the decrements freezes every counter while the guardian has no
            // target or a non-player target.
            if (target == null || !(target instanceof Player player))
                return;

            // Decrement cooldowns
            decrementCooldown(guardian, "onenighttodie:water_arrows_cd");
            decrementCooldown(guardian, "onenighttodie:ocean_verdict_cd");
            decrementCooldown(guardian, "onenighttodie:great_vortex_cd");
            decrementCooldown(guardian, "onenighttodie:abyss_charge_cd");

            double distanceToPlayer = guardian.distanceTo(player);

            // EXTREME MODE ABILITIES (2 abilities)
            if (guardianMode == 1) {
                // Each counter counts as an attack still in progress for a while after it is set.
                // Arrows go from 100 and stay above 40 for 60 ticks. Verdict goes from 200 and
                // stays above 60 for 140 ticks. No other ability may start during those windows.
                boolean isAttacking = getCooldown(guardian, "onenighttodie:water_arrows_cd") > 40 ||
                        getCooldown(guardian, "onenighttodie:ocean_verdict_cd") > 60;

                if (!isAttacking) {
                    // Water Arrows
                    if (getCooldown(guardian, "onenighttodie:water_arrows_cd") <= 0 && distanceToPlayer < 20.0) {
                        useThousandArrows(guardian, player, level);
                        setCooldown(guardian, "onenighttodie:water_arrows_cd", WATER_ARROWS_COOLDOWN);
                    }
                    // Ocean Verdict
                    else if (getCooldown(guardian, "onenighttodie:ocean_verdict_cd") <= 0 && distanceToPlayer < 15.0) {
                        useOceanVerdict(guardian, player, level);
                        setCooldown(guardian, "onenighttodie:ocean_verdict_cd", OCEAN_VERDICT_COOLDOWN);
                    }
                }
            }

            // ULTRA EXTREME MODE ABILITIES (4 abilities)
            if (guardianMode == 2) {
                // Being mid-charge blocks new abilities, but all four counters still run down
                // during the charge.
                boolean isCharging = guardian.getPersistentData().getBoolean("onenighttodie:is_charging");
                boolean isOtherAttackActive = getCooldown(guardian, "onenighttodie:water_arrows_cd") > 40 ||
                        getCooldown(guardian, "onenighttodie:ocean_verdict_cd") > 60 ||
                        getCooldown(guardian, "onenighttodie:great_vortex_cd") > 380;

                if (!isCharging && !isOtherAttackActive) {
                    // Priority is charge, vortex, verdict, arrows. A charge needs the player
                    // between 5 and 30 blocks away, so a closer player falls through to the vortex
                    // check.
                    if (getCooldown(guardian, "onenighttodie:abyss_charge_cd") <= 0 && distanceToPlayer < 30.0
                            && distanceToPlayer > 5.0) {
                        useAbyssCharge(guardian, player, level);
                        setCooldown(guardian, "onenighttodie:abyss_charge_cd", ABYSS_CHARGE_COOLDOWN);
                    }
                    // Great Vortex
                    else if (getCooldown(guardian, "onenighttodie:great_vortex_cd") <= 0 && distanceToPlayer < 25.0) {
                        useGreatVortex(guardian, player, level);
                        setCooldown(guardian, "onenighttodie:great_vortex_cd", GREAT_VORTEX_COOLDOWN);
                    }
                    // Ocean Verdict
                    else if (getCooldown(guardian, "onenighttodie:ocean_verdict_cd") <= 0 && distanceToPlayer < 15.0) {
                        useOceanVerdict(guardian, player, level);
                        setCooldown(guardian, "onenighttodie:ocean_verdict_cd", OCEAN_VERDICT_COOLDOWN);
                    }
                    // Water Arrows
                    else if (getCooldown(guardian, "onenighttodie:water_arrows_cd") <= 0 && distanceToPlayer < 20.0) {
                        useThousandArrows(guardian, player, level);
                        setCooldown(guardian, "onenighttodie:water_arrows_cd", WATER_ARROWS_COOLDOWN);
                    }
                }
            }
        }

        /**
         * Fires sixteen tagged tridents. Eight go out in a flat ring and eight are aimed at the
         * target, so each volley threatens both the target and anyone standing around the
         * guardian.
         */
        private static void useThousandArrows(ElderGuardian guardian, Player player, Level level) {
            // Spawns the tridents one block above the guardian's feet.
            Vec3 guardianPos = guardian.position().add(0, 1, 0);
            // Cardinal and diagonal directions lie 45 degrees apart in the horizontal plane, and
            // the diagonals are normalized so all eight have unit length.
            Vec3[] directions = {
                    new Vec3(0, 0, 1), new Vec3(0, 0, -1), new Vec3(1, 0, 0), new Vec3(-1, 0, 0),
                    new Vec3(1, 0, 1).normalize(), new Vec3(-1, 0, 1).normalize(),
                    new Vec3(1, 0, -1).normalize(), new Vec3(-1, 0, -1).normalize()
            };

            for (Vec3 dir : directions) {
                ThrownTrident trident = new ThrownTrident(EntityType.TRIDENT, level);
                trident.setOwner(guardian);
                trident.setPos(guardianPos.x, guardianPos.y, guardianPos.z);
                trident.shoot(dir.x, dir.y, dir.z, 3.0F, 0);
                // onTridentHit looks for this flag to scale the trident's damage.
                trident.getPersistentData().putBoolean("onenighttodie:water_trident", true);
                trident.getPersistentData().putInt("onenighttodie:guardian_id", guardian.getId());
                level.addFreshEntity(trident);
            }

            Vec3 playerPos = player.position().add(0, 1, 0);
            // Aims one block above the target's feet, matching the raised origin.
            Vec3 toPlayer = playerPos.subtract(guardianPos).normalize();
            RandomSource random = level.getRandom();

            for (int i = 0; i < 8; i++) {
                ThrownTrident trident = new ThrownTrident(EntityType.TRIDENT, level);
                trident.setOwner(guardian);
                trident.setPos(guardianPos.x, guardianPos.y, guardianPos.z);
                // Each axis gets a jitter in [-0.1, 0.1) before renormalizing, so the eight aimed
                // tridents fan slightly around the target.
                double spreadX = (random.nextDouble() - 0.5) * 0.2;
                double spreadY = (random.nextDouble() - 0.5) * 0.2;
                double spreadZ = (random.nextDouble() - 0.5) * 0.2;
                Vec3 finalDir = toPlayer.add(spreadX, spreadY, spreadZ).normalize();

                trident.shoot(finalDir.x, finalDir.y, finalDir.z, 3.0F, 0);
                trident.getPersistentData().putBoolean("onenighttodie:water_trident", true);
                trident.getPersistentData().putInt("onenighttodie:guardian_id", guardian.getId());
                level.addFreshEntity(trident);
            }

            // A null player argument plays the sound to everyone nearby.
            level.playSound(null, guardian.blockPosition(), SoundEvents.TRIDENT_THROW.value(), SoundSource.HOSTILE, 2.0F,
                    0.8F);
            spawnParticles(level, guardianPos, ParticleTypes.SPLASH, 30);
        }

        private static void useOceanVerdict(ElderGuardian guardian, Player player, Level level) {
            // Durations are in ticks and amplifiers count from zero, so (120, 2) is level III
            // nausea for six seconds. The last two arguments make each effect non-ambient with
            // visible particles. Only the target is affected.
            player.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 120, 2, false, true));
            player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 80, 1, false, true));
            player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 100, 1, false, true));
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 0, false, true));

            Vec3 playerPos = player.position();

            level.playSound(null, guardian.blockPosition(), SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.HOSTILE, 2.5F,
                    0.4F);
            // Smoke is centered on the target's feet rather than on the guardian.
            spawnParticles(level, playerPos, ParticleTypes.SMOKE, 40);
        }

        /**
         * Pulls every player inside a 30 by 20 by 30 box centered on the guardian toward it, not
         * only the target, and weighs them down with slowing effects.
         */
        private static void useGreatVortex(ElderGuardian guardian, Player player, Level level) {
            Vec3 guardianPos = guardian.position();
            AABB vortexArea = new AABB(guardianPos.x - 15, guardianPos.y - 10, guardianPos.z - 15,
                    guardianPos.x + 15, guardianPos.y + 10, guardianPos.z + 15);

            List<Player> playersInRange = level.getEntitiesOfClass(Player.class, vortexArea);

            for (Player p : playersInRange) {
                Vec3 playerPos = p.position();
                Vec3 pullDirection = guardianPos.subtract(playerPos).normalize();
                double distance = p.distanceTo(guardian);
                // Pull fades with distance but has a floor. At 6 blocks it is 1 - 6/15 = 0.6; at
                // 12 blocks 0.2 is raised to 0.3. Box corners lie farther than 15 blocks, so they
                // also get 0.3.
                double pullStrength = Math.max(0.3, 1.0 - (distance / 15.0));

                // The pull is added to the player's current velocity rather than replacing it, and
                // the vertical part is scaled to 60 percent.
                p.setDeltaMovement(
                        p.getDeltaMovement().x + pullDirection.x * pullStrength,
                        p.getDeltaMovement().y + pullDirection.y * (pullStrength * 0.6),
                        p.getDeltaMovement().z + pullDirection.z * pullStrength);

                // A player's client moves it, so the new velocity reaches it only with this flag;
                // without it the player would not be pulled.
                p.hurtMarked = true;
                // Level V mining fatigue and level III slowness for ten seconds.
                p.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 200, 4, false, true));
                p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 200, 2, false, true));

                // Players in water also get weakness II and a level VII mining fatigue for 80
                // ticks.
                if (p.isInWater()) {
                    p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 1, false, true));
                    p.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 80, 6, false, true));
                }
            }

            if (level instanceof ServerLevel serverLevel) {
                // The angle step is one twentieth of a turn, so 60 bubbles make three turns. The
                // radius grows from 3.0 to 8.9 blocks and the height climbs from 5 blocks below
                // the guardian to about 2.05 below it.
                for (int i = 0; i < 60; i++) {
                    double angle = (i * Math.PI * 2) / 20;
                    double radius = 3.0 + (i * 0.1);
                    double x = guardianPos.x + Math.cos(angle) * radius;
                    double z = guardianPos.z + Math.sin(angle) * radius;
                    double y = guardianPos.y + (i * 0.05) - 5;
                    serverLevel.sendParticles(ParticleTypes.BUBBLE, x, y, z, 1, 0, 0, 0, 0);
                }
            }

            level.playSound(null, guardian.blockPosition(), SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_AMBIENT,
                    SoundSource.HOSTILE, 2.0F, 0.6F);
        }

        /**
         * Only arms the charge: it stores the direction, tick budget, start point and distance
         * budget in persistent data, and onElderGuardianTickCharging does the moving.
         */
        private static void useAbyssCharge(ElderGuardian guardian, Player player, Level level) {
            Vec3 guardianPos = guardian.position();
            Vec3 playerPos = player.position();
            // The direction is fixed now, so a player who moves after the charge starts is not
            // tracked.
            Vec3 chargeDirection = playerPos.subtract(guardianPos).normalize();

            // Distance to player & set charge duration accordingly
            double distanceToPlayer = guardian.distanceTo(player);
            // Shorter distance = less charge time, capped at 50 ticks
            int chargeDuration = Math.min(50, (int) (distanceToPlayer * 2.5));

            guardian.getPersistentData().putBoolean("onenighttodie:is_charging", true);
            guardian.getPersistentData().putInt("onenighttodie:charge_duration", chargeDuration);
            guardian.getPersistentData().putDouble("onenighttodie:charge_dir_x", chargeDirection.x);
            guardian.getPersistentData().putDouble("onenighttodie:charge_dir_y", chargeDirection.y);
            guardian.getPersistentData().putDouble("onenighttodie:charge_dir_z", chargeDirection.z);

            // Starting position & max distance (to avoid infinite charging)
            guardian.getPersistentData().putDouble("onenighttodie:charge_start_x", guardianPos.x);
            guardian.getPersistentData().putDouble("onenighttodie:charge_start_y", guardianPos.y);
            guardian.getPersistentData().putDouble("onenighttodie:charge_start_z", guardianPos.z);
            // The charge may overshoot the target's starting spot by up to 8 blocks.
            guardian.getPersistentData().putDouble("onenighttodie:charge_max_distance", distanceToPlayer + 8.0);

            // Clears hits left over from this guardian's previous charge, so each player can be
            // struck again.
            hitPlayersThisCharge.remove(guardian.getId());
            level.playSound(null, guardian.blockPosition(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE, 2.0F,
                    0.7F);
            spawnParticles(level, guardianPos, ParticleTypes.SOUL_FIRE_FLAME, 40);
        }

        /**
         * Runs each tick for every elder guardian with the charging flag, separately from the
         * timer handler. It checks neither for the vanilla type nor for the client side, and
         * depends only on the persistent keys set by useAbyssCharge.
         */
        @SubscribeEvent
        public static void onElderGuardianTickCharging(EntityTickEvent.Post event) {
            if (!(event.getEntity() instanceof ElderGuardian guardian)) {
                return;
            }

            if (!guardian.getPersistentData().getBoolean("onenighttodie:is_charging")) {
                return;
            }

            Level level = guardian.level();
            int chargeDuration = guardian.getPersistentData().getInt("onenighttodie:charge_duration");

            // Maximum distance traveled (prevent infinite charging)
            Vec3 startPos = new Vec3(
                    guardian.getPersistentData().getDouble("onenighttodie:charge_start_x"),
                    guardian.getPersistentData().getDouble("onenighttodie:charge_start_y"),
                    guardian.getPersistentData().getDouble("onenighttodie:charge_start_z"));
            double maxDistance = guardian.getPersistentData().getDouble("onenighttodie:charge_max_distance");
            double traveledDistance = guardian.position().distanceTo(startPos);

            // The charge stops when the tick budget hits zero or when the straight-line distance
            // from the start reaches the stored limit, whichever comes first.
            if (chargeDuration <= 0 || traveledDistance >= maxDistance) {
                guardian.getPersistentData().putBoolean("onenighttodie:is_charging", false);
                hitPlayersThisCharge.remove(guardian.getId());

                // Clear horizontal momentum to prevent over-flying
                Vec3 currentVelocity = guardian.getDeltaMovement();
                // Damps the leftover charge velocity, horizontal to 30 percent and vertical to
                // half, so the guardian does not keep gliding on.
                guardian.setDeltaMovement(currentVelocity.x * 0.3, currentVelocity.y * 0.5, currentVelocity.z * 0.3);
                return;
            }

            // Charge forward
            double dirX = guardian.getPersistentData().getDouble("onenighttodie:charge_dir_x");
            double dirY = guardian.getPersistentData().getDouble("onenighttodie:charge_dir_y");
            double dirZ = guardian.getPersistentData().getDouble("onenighttodie:charge_dir_z");

            // Velocity is rewritten every tick, so the guardian's own steering cannot bend the
            // charge. Vertical speed is halved.
            guardian.setDeltaMovement(dirX * 1.2, dirY * 0.5, dirZ * 1.2);
            guardian.hasImpulse = true;

            // A player is struck when within 1.5 blocks of the guardian's bounding box.
            AABB hitbox = guardian.getBoundingBox().inflate(1.5);
            List<Player> nearbyPlayers = level.getEntitiesOfClass(Player.class, hitbox);

            for (Player player : nearbyPlayers) {
                // This skip means a player takes the 19 damage at most once per charge, even while
                // staying inside the hitbox for several ticks.
                if (hitPlayersThisCharge.getOrDefault(guardian.getId(), Set.of()).contains(player.getId()))
                    continue;

                player.hurt(level.damageSources().mobAttack(guardian), 19);
                hitPlayersThisCharge.computeIfAbsent(guardian.getId(), k -> new HashSet<>()).add(player.getId());

                Vec3 guardianPos = guardian.position();
                Vec3 playerPos = player.position();
                Vec3 toPlayer = playerPos.subtract(guardianPos).normalize();

                double knockbackStrength = 4.0;
                // The player's velocity is replaced, not added to. It gets 4 times the horizontal
                // part of the unit direction away from the guardian plus a fixed 0.6 upward, so a
                // player well above or below gets less horizontal push.
                player.setDeltaMovement(
                        toPlayer.x * knockbackStrength,
                        0.6,
                        toPlayer.z * knockbackStrength);

                player.hasImpulse = true;

                level.playSound(null, player.blockPosition(), SoundEvents.IRON_GOLEM_ATTACK, SoundSource.HOSTILE, 2.0F,
                        0.6F);
                level.playSound(null, player.blockPosition(), SoundEvents.PLAYER_HURT, SoundSource.PLAYERS, 1.5F, 0.7F);

                spawnParticles(level, player.position(), ParticleTypes.CRIT, 40);
                spawnParticles(level, player.position(), ParticleTypes.SPLASH, 30);
            }

            // Trail particles appear on every other tick, by the parity of the remaining budget.
            if (chargeDuration % 2 == 0) {
                spawnParticles(level, guardian.position(), ParticleTypes.SOUL_FIRE_FLAME, 5);
                spawnParticles(level, guardian.position(), ParticleTypes.BUBBLE, 3);
            }

            // The decrement comes after the check at the top, so a budget of 30 gives 30 moving
            // ticks before the tick that reads 0 ends the charge.
            guardian.getPersistentData().putInt("onenighttodie:charge_duration", chargeDuration - 1);
        }

        // =====================================================
        // PROJECTILE DAMAGE REDUCTION
        // =====================================================
        @SubscribeEvent
        public static void onTridentHit(LivingDamageEvent.Pre event) {
            if (!(event.getSource().getDirectEntity() instanceof ThrownTrident trident)) {
                return;
            }

            // ONLY reduce damage for tridents fired by the guardian's water arrows
            if (!trident.getPersistentData().getBoolean("onenighttodie:water_trident")) {
                return;
            }

            Level level = event.getEntity().level();
            if (level.isClientSide())
                return;

            float originalDamage = event.getOriginalDamage();
            // The scale is taken from the original damage, so any change made by earlier listeners
            // to the new damage is overwritten.
            float newDamage = originalDamage * 0.3F;

            event.setNewDamage(newDamage);

            if (event.getEntity() instanceof Player player) {
                spawnParticles(level, player.position(), ParticleTypes.SPLASH, 10);
            }
        }

        // =====================================================
        // UTILITY FUNCTIONS
        // =====================================================
        private static int getCooldown(ElderGuardian guardian, String key) {
            // A missing key reads as 0, which the timer treats as ready.
            return guardian.getPersistentData().getInt(key);
        }

        private static void setCooldown(ElderGuardian guardian, String key, int value) {
            guardian.getPersistentData().putInt(key, value);
        }

        private static void decrementCooldown(ElderGuardian guardian, String key) {
            int current = getCooldown(guardian, key);
            // Counters stop at zero and never go negative.
            if (current > 0) {
                setCooldown(guardian, key, current - 1);
            }
        }

        /**
         * Does nothing on a client level. On the server each particle is sent singly with zero
         * spread and speed, landing within one block sideways of pos and up to two blocks above
         * it.
         */
        private static void spawnParticles(Level level, Vec3 pos, ParticleOptions particle, int count) {
            if (level instanceof ServerLevel serverLevel) {
                RandomSource random = level.getRandom();
                for (int i = 0; i < count; i++) {
                    double offsetX = (random.nextDouble() - 0.5) * 2;
                    double offsetY = random.nextDouble() * 2;
                    double offsetZ = (random.nextDouble() - 0.5) * 2;
                    serverLevel.sendParticles(particle, pos.x + offsetX, pos.y + offsetY, pos.z + offsetZ, 1, 0, 0, 0, 0);
                }
            }
        }
    }
}

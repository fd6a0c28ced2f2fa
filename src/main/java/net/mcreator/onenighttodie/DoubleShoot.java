/*
 * Gives skeletons, strays, pillagers, ghasts and witches a delayed second projectile while extreme
 * or ultra rules are active, and lets skeleton arrows queue a random debuff on players they hit.
 * onEntityJoinLevel watches each new projectile, rolls a chance, and records at most one
 * ScheduledProjectileShot per shooter UUID in one of four static maps. onServerTick counts each
 * record down and, when it expires, spawns a fresh arrow, fireball or splash potion from the
 * shooter if it is still alive. onProjectileImpact fills scheduledEffects, which the next server
 * tick applies to players in the overworld and then empties, and it cancels some witch potion
 * hits. The same tick handler strips five debuffs from every overworld witch, and serverLoad
 * resets all five maps when a server starts.
 */
package net.mcreator.onenighttodie;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.mcreator.onenighttodie.network.OnenighttodieModVariables;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Stray;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Holds no state of its own; all behaviour lives in the nested subscriber class.
 */
public class DoubleShoot {

    @EventBusSubscriber(modid = "onenighttodie")
    public static class DoubleShootForgeBusEvents {

        /**
         * Pending second arrows for skeletons and strays, keyed by shooter UUID. Entries are added
         * by onEntityJoinLevel and removed by onServerTick once their countdown ends, whether or
         * not an arrow was fired.
         */
        private static final Map<UUID, ScheduledProjectileShot> scheduledSkeletonShots = new HashMap<>();

        /**
         * Same as the skeleton map, but these entries also carry the pillager's target at the
         * moment of the first shot.
         */
        private static final Map<UUID, ScheduledProjectileShot> scheduledPillagerShots = new HashMap<>();

        /**
         * Pending second fireballs, keyed by ghast UUID and aimed at a position captured when the
         * first fireball appeared.
         */
        private static final Map<UUID, ScheduledProjectileShot> scheduledGhastShots = new HashMap<>();

        /**
         * Pending second splash potions, keyed by witch UUID; each holds either a base potion or a
         * single custom effect.
         */
        private static final Map<UUID, ScheduledProjectileShot> scheduledWitchShots = new HashMap<>();

        /**
         * Debuffs waiting to be applied to players hit by skeleton or stray arrows. The key is the
         * player UUID, so a second effect queued before the next tick replaces the first.
         */
        private static final Map<UUID, MobEffectInstance> scheduledEffects = new HashMap<>();

        /**
         * Mutable record of one delayed shot. Each constructor fills only the fields its kind of
         * shooter needs, and each tick loop reads the fields for its own kind.
         */
        private static class ScheduledProjectileShot {

			/**
			 * Server ticks left before firing. It is decremented once per tick and fires at zero
			 * or below, so a start value of 10 fires on the tenth tick after scheduling.
			 */
			public int ticksRemaining;
			public LivingEntity shooter;
			public float shooterPitch;
			public float shooterYaw;
			/**
			 * Length of the first projectile's motion vector, reused as the speed of a delayed
			 * arrow.
			 */
			public double initialProjectileVelocity;
			/**
			 * Compared by identity in onServerTick to choose the spawn path.
			 */
			public Class<?> projectileType;
			public double baseDamage;
			public boolean isCrit;
			/**
			 * Set only for witch shots built from a potion; when it is null, the witch path falls
			 * back to customEffect.
			 */
			public Potion potion;
			/**
			 * Motion copied from the witch's first potion and given unchanged to the delayed one.
			 */
			public Vec3 initialVector;
			/**
			 * Ghast aim point: a player's feet position at the moment the first fireball joined
			 * the level.
			 */
			public Vec3 targetLocation;
			/**
			 * Never null after construction, because every constructor chain sets it; it holds a
			 * value only for single-effect witch shots.
			 */
			public Optional<MobEffectInstance> customEffect;
			/**
			 * Pillager target at scheduling time; it may be null.
			 */
			public LivingEntity originalTarget;

			/**
			 * Base constructor that all the others chain to. It sets customEffect to empty so
			 * later reads of the Optional never meet null.
			 */
			public ScheduledProjectileShot(int ticks, LivingEntity shooter, float pitch, float yaw, double velocity, Class<?> type) {
                this.ticksRemaining = ticks;
                this.shooter = shooter;
                this.shooterPitch = pitch;
                this.shooterYaw = yaw;
                this.initialProjectileVelocity = velocity;
                this.projectileType = type;
                this.customEffect = Optional.empty();
            }

            /**
             * Arrow variant that also keeps the first arrow's damage and critical flag, so the
             * second arrow hits as hard.
             */
            public ScheduledProjectileShot(int ticks, LivingEntity shooter, float pitch, float yaw, double velocity, Class<?> type, double baseDamage, boolean isCrit) {
                this(ticks, shooter, pitch, yaw, velocity, type);
                this.baseDamage = baseDamage;
                this.isCrit = isCrit;
            }

            /**
             * Pillager variant that adds the entity being fought when the first arrow was loosed.
             */
            public ScheduledProjectileShot(int ticks, LivingEntity shooter, float pitch, float yaw, double velocity, Class<?> type, double baseDamage, boolean isCrit, LivingEntity target) {
                this(ticks, shooter, pitch, yaw, velocity, type, baseDamage, isCrit);
                this.originalTarget = target;
            }

            /**
             * Ghast variant. Pitch, yaw and velocity are zeroed because the fireball's direction
             * comes from targetLocation and its speed is fixed at fire time.
             */
            public ScheduledProjectileShot(int ticks, LivingEntity shooter, Vec3 target, Class<?> type) {
                this(ticks, shooter, 0f, 0f, 0d, type);
                this.targetLocation = target;
                this.customEffect = Optional.empty();
            }

            /**
             * Witch variant carrying a base potion. The type is forced to ThrownPotion so the tick
             * loop's type check passes.
             */
            public ScheduledProjectileShot(int ticks, LivingEntity shooter, Vec3 vector, Potion potion) {
                this(ticks, shooter, 0f, 0f, 0d, ThrownPotion.class);
                this.initialVector = vector;
                this.potion = potion;
                this.customEffect = Optional.empty();
            }

            /**
             * Witch variant carrying one effect. potion is set to null so the tick loop takes the
             * customEffect branch.
             */
            public ScheduledProjectileShot(int ticks, LivingEntity shooter, Vec3 vector, MobEffectInstance effect) {
                this(ticks, shooter, 0f, 0f, 0d, ThrownPotion.class);
                this.initialVector = vector;
                this.customEffect = Optional.of(effect);
                this.potion = null;
            }
        }

        /**
         * The static maps outlive a single server within one JVM, so clearing them at start drops
         * shots and entity references left over from a previous world.
         */
        @SubscribeEvent
        public static void serverLoad(ServerStartingEvent event) {
            scheduledSkeletonShots.clear();
            scheduledPillagerShots.clear();
            scheduledGhastShots.clear();
            scheduledWitchShots.clear();
            scheduledEffects.clear();
        }

        @SubscribeEvent
        public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
            Entity entity = event.getEntity();

            // Projectiles claimed by MobsAbilities volleys are left alone, so they never also
            // trigger a double shot.
            if (MobsAbilities.ownsProjectileVolley(entity)) {
                return;
            }

            LevelAccessor world = event.getLevel();
            RandomSource random = world.getRandom();
            OnenighttodieModVariables.WorldVariables worldVariables = OnenighttodieModVariables.WorldVariables.get(world);

            // The chance comes from the active mode: ultra rules give 0.80, extreme mode gives
            // 0.60, and with neither the handler returns, so normal play never schedules shots.
            // Ultra is tested first, so it wins when both apply.
            double doubleShotChance = 0.0;
            if (MobsAbilities.usesUltraRules(worldVariables)) {
                doubleShotChance = 0.80;
            } else if (worldVariables.is_extreme_mode_active) {
                doubleShotChance = 0.60;
            } else {
                return;
            }

            if (entity instanceof AbstractArrow arrow && (arrow.getOwner() instanceof Skeleton || arrow.getOwner() instanceof Stray)) {
                if (world instanceof ServerLevel serverLevel) {
                    // One roll per arrow. At 0.80, about four arrows in five schedule a follow-up.
                    if (random.nextDouble() < doubleShotChance) {
                        LivingEntity shooter = (LivingEntity) arrow.getOwner();
                        double baseDamage = arrow.getBaseDamage();
                        boolean isCrit = arrow.isCritArrow();
                        // The speed is captured as the vector length only. The direction is worked
                        // out again when the shot fires.
                        double initialVelocity = arrow.getDeltaMovement().length();
                        float shooterPitch = shooter.getXRot();
                        float shooterYaw = shooter.getYRot();

                        // Only one shot per shooter can be pending, so arrows fired during the
                        // 10-tick wait are not doubled. The roll above is spent even when this
                        // guard skips the put.
                        if (!scheduledSkeletonShots.containsKey(shooter.getUUID())) {
                            scheduledSkeletonShots.put(shooter.getUUID(),
                                new ScheduledProjectileShot(10, shooter, shooterPitch, shooterYaw, initialVelocity, Arrow.class, baseDamage, isCrit));
                        }
                    }
                }
            } else if (entity instanceof AbstractArrow arrow && (arrow.getOwner() instanceof Pillager)) {
                if (world instanceof ServerLevel serverLevel) {
                    if (random.nextDouble() < doubleShotChance) {
                        LivingEntity shooter = (LivingEntity) arrow.getOwner();
                        double baseDamage = arrow.getBaseDamage();
                        boolean isCrit = arrow.isCritArrow();
                        double initialVelocity = arrow.getDeltaMovement().length();
                        float shooterPitch = shooter.getXRot();
                        float shooterYaw = shooter.getYRot();
                        // The pillager's target is remembered so the delayed arrow can follow the
                        // same entity even when that entity is not a player.
                        LivingEntity currentTarget = null;
                        if (shooter instanceof Pillager pillager) {
                            currentTarget = pillager.getTarget();
                        }

                        if (!scheduledPillagerShots.containsKey(shooter.getUUID())) {
                            scheduledPillagerShots.put(shooter.getUUID(),
                                new ScheduledProjectileShot(10, shooter, shooterPitch, shooterYaw, initialVelocity, Arrow.class, baseDamage, isCrit, currentTarget));
                        }
                    }
                }
            } else if (entity instanceof LargeFireball currentFireball && currentFireball.getOwner() instanceof Ghast ghast) {
                if (world instanceof ServerLevel serverLevel) {
                    if (random.nextDouble() < doubleShotChance) {
                        // A ghast needs a player within 64 blocks now. That player's position is
                        // frozen into the record, so the second fireball goes where they stood,
                        // not where they are ten ticks later.
                        Player targetPlayer = serverLevel.getNearestPlayer(ghast, 64.0);
                        if (targetPlayer != null) {
                            Vec3 targetLocation = targetPlayer.position();

                            if (!scheduledGhastShots.containsKey(ghast.getUUID())) {
                                scheduledGhastShots.put(ghast.getUUID(),
                                    new ScheduledProjectileShot(10, ghast, targetLocation, LargeFireball.class));
                            }
                        }
                    }
                }
            } else if (entity instanceof ThrownPotion currentPotion && currentPotion.getOwner() instanceof Witch witch) {
                if (world instanceof ServerLevel serverLevel) {
                    // Witch potions are doubled only under ultra rules, even though extreme mode
                    // set a chance above. The fixed 1.0 chance makes every such potion schedule a
                    // second one whenever none is pending.
                    if (MobsAbilities.usesUltraRules(worldVariables)) {
                        double witchDoubleShotChance = 1.0;
                        if (random.nextDouble() < witchDoubleShotChance) {
                            // There are seven equal slots, with slowness and blindness listed
                            // twice. Each of those two has a 2/7 chance, and poison, weakness and
                            // harming have 1/7 each.
                            List<Object> possibleWitchProjectiles = Arrays.asList(
                                Potions.POISON, Potions.WEAKNESS, Potions.HARMING, Potions.SLOWNESS,
                                Potions.SLOWNESS, new MobEffectInstance(MobEffects.BLINDNESS, 100),
                                new MobEffectInstance(MobEffects.BLINDNESS, 100)
                            );

                            if (!possibleWitchProjectiles.isEmpty()) {
                                Object chosenProjectile = possibleWitchProjectiles.get(random.nextInt(possibleWitchProjectiles.size()));
                                if (!scheduledWitchShots.containsKey(witch.getUUID())) {
                                    // Potions constants are holders, so this branch unwraps the
                                    // Potion. The blindness entries take the MobEffectInstance
                                    // branch instead and last 100 ticks.
                                    if (chosenProjectile instanceof Holder<?> holder) {
                                        scheduledWitchShots.put(witch.getUUID(),
                                            new ScheduledProjectileShot(10, witch, currentPotion.getDeltaMovement(), (Potion) holder.value()));
                                    } else if (chosenProjectile instanceof MobEffectInstance effect) {
                                        scheduledWitchShots.put(witch.getUUID(),
                                            new ScheduledProjectileShot(10, witch, currentPotion.getDeltaMovement(), effect));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        @SubscribeEvent
        public static void onServerTick(ServerTickEvent.Post event) {
            // Only the overworld is fetched here. It is used for the witch sweep and the queued
            // effects, while delayed shots spawn in each shooter's own level.
            ServerLevel serverLevel = event.getServer().getLevel(Level.OVERWORLD);

            Iterator<Map.Entry<UUID, ScheduledProjectileShot>> skeletonIterator = scheduledSkeletonShots.entrySet().iterator();
            while (skeletonIterator.hasNext()) {
                Map.Entry<UUID, ScheduledProjectileShot> entry = skeletonIterator.next();
                ScheduledProjectileShot scheduledShot = entry.getValue();
                scheduledShot.ticksRemaining--;
                if (scheduledShot.ticksRemaining <= 0) {
                    LivingEntity shooter = scheduledShot.shooter;
                    // A shooter that died or was removed during the wait gets no second shot, but
                    // its entry is still dropped below.
                    if (shooter.isAlive() && !shooter.isRemoved()) {
                        if (shooter.level() instanceof ServerLevel level) {
                            if (scheduledShot.projectileType == Arrow.class) {
                                // The aim is recomputed at fire time, from the shooter's eye to
                                // the eye of the nearest player within 64 blocks. With no player
                                // in range, nothing is fired.
                                Player targetPlayer = level.getNearestPlayer(shooter, 64.0);
                                if (targetPlayer != null) {
                                    double startX = shooter.getX();
                                    double startY = shooter.getEyeY();
                                    double startZ = shooter.getZ();
                                    // Example: an offset of (3, 4, 0) normalizes to (0.6, 0.8, 0).
                                    // With a first-arrow speed of 1.6, the motion becomes (0.96,
                                    // 1.28, 0).
                                    Vec3 directionToPlayer = new Vec3(
                                        targetPlayer.getX() - startX,
                                        targetPlayer.getEyeY() - startY,
                                        targetPlayer.getZ() - startZ
                                    ).normalize();
                                    double arrowSpeed = scheduledShot.initialProjectileVelocity;
                                    Vec3 actualMovement = directionToPlayer.scale(arrowSpeed);
                                    Arrow delayedArrow = new Arrow(EntityType.ARROW, level);
                                    // The owner is set before spawning, so the join event sees a
                                    // skeleton-owned arrow and hits are credited to the shooter.
                                    delayedArrow.setOwner(shooter);
                                    delayedArrow.setPos(shooter.getX(), shooter.getEyeY(), shooter.getZ());
                                    delayedArrow.setBaseDamage(scheduledShot.baseDamage);
                                    delayedArrow.setCritArrow(scheduledShot.isCrit);
                                    delayedArrow.setDeltaMovement(actualMovement);
                                    level.addFreshEntity(delayedArrow);
                                }
                            }
                        }
                    }
                    // Removal comes after addFreshEntity. While the delayed arrow joins the level,
                    // its shooter's key is still present, so the containsKey guard in
                    // onEntityJoinLevel schedules no further shot from it. Removing through the
                    // iterator also avoids modifying the map mid-loop.
                    skeletonIterator.remove();
                }
            }

            Iterator<Map.Entry<UUID, ScheduledProjectileShot>> pillagerIterator = scheduledPillagerShots.entrySet().iterator();
            while (pillagerIterator.hasNext()) {
                Map.Entry<UUID, ScheduledProjectileShot> entry = pillagerIterator.next();
                ScheduledProjectileShot scheduledShot = entry.getValue();
                scheduledShot.ticksRemaining--;
                if (scheduledShot.ticksRemaining <= 0) {
                    LivingEntity shooter = scheduledShot.shooter;
                    if (shooter.isAlive() && !shooter.isRemoved()) {
                        if (shooter.level() instanceof ServerLevel level) {
                            if (scheduledShot.projectileType == Arrow.class && shooter instanceof Pillager pillager) {
                                LivingEntity targetEntity = scheduledShot.originalTarget;

                                // Fall back to the current target, then the nearest player
                                if (targetEntity == null || !targetEntity.isAlive() || targetEntity.distanceTo(pillager) > 64.0) {
                                    // A stored target that died or moved more than 64 blocks away
                                    // is swapped for the pillager's current target, which may
                                    // itself be null.
                                    targetEntity = pillager.getTarget();
                                }
                                // Only when no target is known does the code fall back to any
                                // player within 64 blocks. A pillager fighting a non-player keeps
                                // aiming at that entity.
                                if (targetEntity == null) {
                                    targetEntity = level.getNearestPlayer(pillager, 64.0);
                                }

                                if (targetEntity != null) {
                                    double startX = shooter.getX();
                                    double startY = shooter.getEyeY();
                                    double startZ = shooter.getZ();

                                    // This follows the same eye-to-eye aim as the skeleton path,
                                    // scaled by the first arrow's speed.
                                    Vec3 directionToTarget = new Vec3(
                                        targetEntity.getX() - startX,
                                        targetEntity.getEyeY() - startY,
                                        targetEntity.getZ() - startZ
                                    ).normalize();

                                    double arrowSpeed = scheduledShot.initialProjectileVelocity;
                                    Vec3 actualMovement = directionToTarget.scale(arrowSpeed);

                                    Arrow delayedArrow = new Arrow(EntityType.ARROW, level);
                                    delayedArrow.setOwner(shooter);
                                    delayedArrow.setPos(shooter.getX(), shooter.getEyeY(), shooter.getZ());
                                    delayedArrow.setBaseDamage(scheduledShot.baseDamage);
                                    delayedArrow.setCritArrow(scheduledShot.isCrit);
                                    delayedArrow.setDeltaMovement(actualMovement);
                                    level.addFreshEntity(delayedArrow);
                                }
                            }
                        }
                    }
                    // The entry is dropped whether or not a target was found, so a miss here does
                    // not retry on later ticks.
                    pillagerIterator.remove();
                }
            }

            Iterator<Map.Entry<UUID, ScheduledProjectileShot>> ghastIterator = scheduledGhastShots.entrySet().iterator();
            while (ghastIterator.hasNext()) {
                Map.Entry<UUID, ScheduledProjectileShot> entry = ghastIterator.next();
                ScheduledProjectileShot scheduledShot = entry.getValue();
                scheduledShot.ticksRemaining--;
                if (scheduledShot.ticksRemaining <= 0) {
                    LivingEntity shooter = scheduledShot.shooter;
                    if (shooter.isAlive() && !shooter.isRemoved()) {
                        if (shooter.level() instanceof ServerLevel level) {
                            if (scheduledShot.projectileType == LargeFireball.class && shooter instanceof Ghast ghast) {
                                if (scheduledShot.targetLocation != null) {
                                    double startX = ghast.getX();
                                    double startY = ghast.getEyeY();
                                    double startZ = ghast.getZ();

                                    // The vector runs from the ghast's eye to the player's stored
                                    // feet position, so the fireball heads slightly low relative
                                    // to the eye line.
                                    Vec3 directionToPlayer = new Vec3(
                                        scheduledShot.targetLocation.x() - startX,
                                        scheduledShot.targetLocation.y() - startY,
                                        scheduledShot.targetLocation.z() - startZ
                                    ).normalize();

                                    // The speed is a fixed 0.7, not taken from the first fireball.
                                    // The fireball starts half a block below the ghast's eye.
                                    double fireballSpeed = 0.7;
                                    Vec3 actualMovement = directionToPlayer.scale(fireballSpeed);

                                    LargeFireball delayedFireball = new LargeFireball(EntityType.FIREBALL, level);
                                    delayedFireball.setOwner(ghast);
                                    delayedFireball.setPos(shooter.getX(), shooter.getEyeY() - 0.5, shooter.getZ());
                                    delayedFireball.setDeltaMovement(actualMovement);
                                    level.addFreshEntity(delayedFireball);
                                }
                            }
                        }
                    }
                    // Removed after spawning, for the same reason as the skeleton entries.
                    ghastIterator.remove();
                }
            }

            Iterator<Map.Entry<UUID, ScheduledProjectileShot>> witchIterator = scheduledWitchShots.entrySet().iterator();
            while (witchIterator.hasNext()) {
                Map.Entry<UUID, ScheduledProjectileShot> entry = witchIterator.next();
                ScheduledProjectileShot scheduledShot = entry.getValue();
                scheduledShot.ticksRemaining--;
                if (scheduledShot.ticksRemaining <= 0) {
                    LivingEntity shooter = scheduledShot.shooter;
                    if (shooter.isAlive() && !shooter.isRemoved()) {
                        if (shooter.level() instanceof ServerLevel level) {
                            if (scheduledShot.projectileType == ThrownPotion.class && shooter instanceof Witch witch) {
                                // Witches marked as DarkMage get no delayed potion, even though
                                // their shot was scheduled.
                                if (!DarkMage.isDarkMage(witch)) {
                                    // The nearest player only decides whether to throw. The potion
                                    // reuses the stored motion rather than aiming at that player.
                                    Player targetPlayer = level.getNearestPlayer(witch, 64.0);
                                    if (targetPlayer != null) {
                                        ThrownPotion delayedPotion = new ThrownPotion(EntityType.POTION, level);
                                        delayedPotion.setOwner(witch);
                                        // A bare splash potion item; unless contents are set
                                        // below, it carries no effects.
                                        ItemStack potionStack = new ItemStack(Items.SPLASH_POTION);
                                        if (scheduledShot.potion != null) {
                                            // The base potion's effects are copied into custom
                                            // effects, with no potion id, color or name. An empty
                                            // list leaves the stack with no contents.
                                            List<MobEffectInstance> effects = scheduledShot.potion.getEffects();
                                            if (!effects.isEmpty()) {
                                                PotionContents potionContents = new PotionContents(
                                                    Optional.empty(), Optional.empty(), effects, Optional.empty()
                                                );
                                                potionStack.set(DataComponents.POTION_CONTENTS, potionContents);
                                            }
                                        } else if (scheduledShot.customEffect.isPresent()) {
                                            // The single chosen effect, such as 100 ticks of
                                            // blindness, becomes the only custom effect.
                                            PotionContents potionContents = new PotionContents(
                                                Optional.empty(), Optional.empty(), Arrays.asList(scheduledShot.customEffect.get()), Optional.empty()
                                            );
                                            potionStack.set(DataComponents.POTION_CONTENTS, potionContents);
                                        }
                                        delayedPotion.setItem(potionStack);
                                        delayedPotion.setPos(shooter.getX(), shooter.getEyeY() - 0.5, shooter.getZ());
                                        // Same starting motion as the witch's first potion, but
                                        // launched from half a block below her eye.
                                        delayedPotion.setDeltaMovement(scheduledShot.initialVector);
                                        level.addFreshEntity(delayedPotion);
                                    }
                                }
                            }
                        }
                    }
                    // Removed after spawning, for the same reason as the skeleton entries.
                    witchIterator.remove();
                }
            }

            // Witches are kept free of the effects their own potions apply
            if (serverLevel != null) {
                // Scans every overworld entity on each tick, so witches in other dimensions are
                // not cleared.
                for (Entity entity : serverLevel.getAllEntities()) {
                    if (entity instanceof Witch witch) {
                        // These five effects are the ones the witch projectile list can carry,
                        // including the instant damage from harming potions.
                        if (witch.hasEffect(MobEffects.POISON)) {
                            witch.removeEffect(MobEffects.POISON);
                        }
                        if (witch.hasEffect(MobEffects.HARM)) {
                            witch.removeEffect(MobEffects.HARM);
                        }
                        if (witch.hasEffect(MobEffects.MOVEMENT_SLOWDOWN)) {
                            witch.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
                        }
                        if (witch.hasEffect(MobEffects.WEAKNESS)) {
                            witch.removeEffect(MobEffects.WEAKNESS);
                        }
                        if (witch.hasEffect(MobEffects.BLINDNESS)) {
                            witch.removeEffect(MobEffects.BLINDNESS);
                        }
                    }
                }
            }

            // Each queued effect is applied once, on the first server tick after the hit, and only
            // if the player is in the overworld. The entry is removed either way, so a player
            // elsewhere loses the effect.
            Iterator<Map.Entry<UUID, MobEffectInstance>> effectIterator = scheduledEffects.entrySet().iterator();
            while (effectIterator.hasNext()) {
                Map.Entry<UUID, MobEffectInstance> entry = effectIterator.next();
                UUID entityUUID = entry.getKey();
                MobEffectInstance effectInstance = entry.getValue();

                if (serverLevel != null) {
                    Entity entity = serverLevel.getEntity(entityUUID);
                    if (entity instanceof Player player) {
                        player.addEffect(effectInstance);
                    }
                }
                effectIterator.remove();
            }
        }

        @SubscribeEvent
        public static void onProjectileImpact(ProjectileImpactEvent event) {
            Entity projectile = event.getProjectile();
            LevelAccessor world = projectile.level();
            RandomSource random = world.getRandom();

            // Only entity hits on the server go further; block hits and client-side impacts are
            // ignored.
            if (projectile.level() instanceof ServerLevel serverLevel && event.getRayTraceResult() instanceof EntityHitResult entityHitResult) {
                Entity hitEntity = entityHitResult.getEntity();

                if (projectile == null || hitEntity == null) {
                    return;
                }

                if (projectile instanceof AbstractArrow arrow && (arrow.getOwner() instanceof Skeleton || arrow.getOwner() instanceof Stray)) {
                    OnenighttodieModVariables.WorldVariables worldVariables = OnenighttodieModVariables.WorldVariables.get(world);

                    // Hit effects exist only under ultra rules, not in plain extreme mode.
                    if (MobsAbilities.usesUltraRules(worldVariables)) {
                        // This is half the ultra double-shot chance: 0.80 / 2 = 0.40 per entity
                        // hit. It is rolled before checking that the hit entity is a player.
                        double effectShotChance = 0.80 / 2;

                        if (random.nextDouble() < effectShotChance) {
                            if (hitEntity instanceof Player playerHitEntity) {
                                // 100 ticks is five seconds at 20 ticks per second, and amplifier
                                // 1 is the effect's second level.
                                int duration = 100;
                                int amplifier = 1;

                                List<Holder<MobEffect>> possibleEffects = Arrays.asList(
                                    MobEffects.MOVEMENT_SLOWDOWN, MobEffects.CONFUSION, MobEffects.BLINDNESS,
                                    MobEffects.POISON, MobEffects.LEVITATION, MobEffects.HUNGER, MobEffects.DIG_SLOWDOWN
                                );

                                if (!possibleEffects.isEmpty()) {
                                    // Each of the seven effects has a 1/7 chance.
                                    Holder<MobEffect> chosenEffectHolder = possibleEffects.get(random.nextInt(possibleEffects.size()));
                                    // The effect is queued, not applied, and reaches the player on
                                    // the next onServerTick pass. A later hit before then
                                    // overwrites it.
                                    scheduledEffects.put(playerHitEntity.getUUID(), new MobEffectInstance(chosenEffectHolder, duration, amplifier));
                                }
                            }
                        }
                    }
                } else if (projectile instanceof ThrownPotion potion && potion.getOwner() instanceof Witch witch) {
                    // Witch potions carrying instant damage or healing are stopped on entity hits
                    if (potion.getItem().has(DataComponents.POTION_CONTENTS)) {
                        PotionContents potionContents = potion.getItem().get(DataComponents.POTION_CONTENTS);
                        if (potionContents != null) {
                            // Only customEffects are checked, so a potion whose effects come from
                            // a base potion holder is not matched. The delayed witch potions built
                            // in onServerTick keep all their effects in this list.
                            List<MobEffectInstance> effects = potionContents.customEffects();
                            if (effects.stream().anyMatch(e -> e.getEffect() == MobEffects.HARM || e.getEffect() == MobEffects.HEAL)) {
                                // Canceling the event stops this entity hit from being processed,
                                // so the potion's impact on the hit entity does not happen.
                                event.setCanceled(true);
                            }
                        }
                    }
                }
            }
        }
    }
}

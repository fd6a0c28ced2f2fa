/*
 * Turns vanilla wardens into boss enemies while the world's extreme or ultra rule is active. When
 * a warden joins a server level, it gets raised health and armor and a mode number, 1 or 2, in its
 * persistent data. Each server tick, a warden with a nonzero mode advances its orbs and clones,
 * continues any running slam, harvest or cataclysm state, counts down its ability cooldowns and,
 * if it has a target, may start one new ability chosen by distance and, in mode 2, by health.
 * Per-warden state lives in persistent data under "ontd:" keys, while orbs and shadow clones sit
 * in two static lists shared by all wardens and matched to their owner by entity id.
 */
package net.mcreator.onenighttodie;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.onenighttodie.network.OnenighttodieModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * The outer class listens on the mod event bus for setup events; the nested class below uses the
 * default bus, where entity and server events are posted.
 */
@EventBusSubscriber(bus = EventBusSubscriber.Bus.MOD)
public class WardenOverhaul {
	@SubscribeEvent
	public static void init(FMLCommonSetupEvent event) {
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void clientLoad(FMLClientSetupEvent event) {
	}

	@EventBusSubscriber
	public static class WardenOverhaulEvents {
		/**
		 * Cooldowns in ticks. tryAbility writes one into the warden's "ontd:<ability>_cd" key when
		 * the ability fires, and decrementCooldowns lowers it by one in each tick where the warden
		 * has a target and no special state running.
		 */
		private static final int GROUND_SLAM_CD = 280;
		private static final int SHADOW_STRIKE_CD = 315;
		private static final int VOID_PRISON_CD = 385;
		private static final int CATACLYSM_CD = 560;
		private static final int SOUL_HARVEST_CD = 350;
		
		/**
		 * Static, so they outlive any one warden and hold entries from every warden in every
		 * level; each entry stores its owner's entity id and is ticked only during that owner's
		 * tick.
		 */
		private static final List<VoidOrb> activeOrbs = new ArrayList<>();
		private static final List<ShadowClone> shadowClones = new ArrayList<>();

		@SubscribeEvent
		public static void serverLoad(ServerStartingEvent event) {
		}

		@SubscribeEvent
		public static void onWardenSpawn(EntityJoinLevelEvent event) {
			if (!(event.getEntity() instanceof Warden warden))
				return;
			// The type check leaves out Warden subclasses registered under another entity type;
			// client-side copies are skipped so stats and data are written only on the server.
			if (warden.getType() != EntityType.WARDEN || event.getLevel().isClientSide())
				return;
			// Joining happens again when a saved warden is loaded with its chunk, so this marker
			// stops its stats, current health and cooldowns from being reset each time.
			if (warden.getPersistentData().contains("ontd:init"))
				return;

			Level level = event.getLevel();
			OnenighttodieModVariables.WorldVariables worldVars = 
				OnenighttodieModVariables.WorldVariables.get(level);
			
			boolean isExtreme = worldVars.is_extreme_mode_active;
			boolean isUltra = MobsAbilities.usesUltraRules(worldVars);
			
			// Without either rule the warden is marked done but gets no mode, so its "ontd:mode"
			// reads 0 and onWardenTick ignores it; turning a rule on later does not upgrade this
			// warden because the marker is already set.
			if (!isExtreme && !isUltra) {
				warden.getPersistentData().putBoolean("ontd:init", true);
				return;
			}
			
			// When both flags are true the extreme branch wins, giving mode 1 with 600 health and
			// 6 armor; ultra alone gives mode 2 with 750 health and 10 armor.
			if (isExtreme) {
				setWardenStats(warden, 600, 6.0, 1);
			} else if (isUltra) {
				setWardenStats(warden, 750, 10.0, 2);
			}
			
			// These names must match the list in decrementCooldowns and the names passed to
			// tryAbility, since all three build the key as "ontd:" + name + "_cd". Zero makes
			// every ability ready on the first tick with a target.
			String[] abilities = {"ground_slam", "shadow_strike", "void_prison", "cataclysm", "soul_harvest"};
			for (String ability : abilities) {
				warden.getPersistentData().putInt("ontd:" + ability + "_cd", 0);
			}
			warden.getPersistentData().putBoolean("ontd:init", true);

			// Each burst scatters single particles within 1 block either way horizontally and up
			// to 2 blocks above the warden's feet.
			spawnEffect(level, warden.position(), ParticleTypes.SCULK_SOUL, 100);
			spawnEffect(level, warden.position(), ParticleTypes.SOUL_FIRE_FLAME, 80);
			spawnEffect(level, warden.position(), ParticleTypes.PORTAL, 60);
			
			if (level instanceof ServerLevel serverLevel) {
				// A ring of 36 points, one every 10 degrees, 3 blocks from the warden at foot
				// height.
				for (int i = 0; i < 360; i += 10) {
					double rad = Math.toRadians(i);
					double x = warden.getX() + Math.cos(rad) * 3;
					double z = warden.getZ() + Math.sin(rad) * 3;
					serverLevel.sendParticles(ParticleTypes.SCULK_CHARGE_POP, 
						x, warden.getY(), z, 3, 0, 0.5, 0, 0.05);
				}
			}
			
			level.playSound(null, warden.blockPosition(), SoundEvents.WARDEN_EMERGE, 
				SoundSource.HOSTILE, 3.0F, 0.5F);
			level.playSound(null, warden.blockPosition(), SoundEvents.WARDEN_ROAR, 
				SoundSource.HOSTILE, 2.5F, 0.3F);
		}
		
		/**
		 * The new maximum is set before the current health because setHealth is capped at the
		 * maximum; in this order the warden starts at full health. The mode tag is written even
		 * when an attribute is missing.
		 */
		private static void setWardenStats(Warden warden, double health, double armor, int mode) {
			AttributeInstance healthAttr = warden.getAttribute(Attributes.MAX_HEALTH);
			if (healthAttr != null) {
				healthAttr.setBaseValue(health);
				warden.setHealth((float)health);
			}
			
			AttributeInstance armorAttr = warden.getAttribute(Attributes.ARMOR);
			if (armorAttr != null) {
				armorAttr.setBaseValue(armor);
			}
			
			warden.getPersistentData().putInt("ontd:mode", mode);
		}

		/**
		 * Per-tick AI for overhauled wardens. The order is: advance its own orbs and clones, then
		 * run any ongoing special state, then tick down cooldowns, then pick at most one new
		 * ability.
		 */
		@SubscribeEvent
		public static void onWardenTick(EntityTickEvent.Post event) {
			if (!(event.getEntity() instanceof Warden warden))
				return;
			if (warden.level().isClientSide() || warden.getType() != EntityType.WARDEN)
				return;

			Level level = warden.level();
			// getInt returns 0 for a missing key, so wardens never given a mode, including those
			// spawned while no rule was active, stop here.
			int mode = warden.getPersistentData().getInt("ontd:mode");
			if (mode == 0)
				return;

			// The orb and clone lists are shared by all wardens; each warden's tick advances only
			// its own orbs and clones.
			updateProjectiles(level, warden);
			updateClones(level, warden);

			// A running state takes the whole tick: cooldowns do not count down and no new ability
			// is chosen until it ends, so the real gap between two uses of an ability includes the
			// state's length.
			if (handleSpecialStates(warden, level))
				return;

			// With no target the tick ends before the countdown, so cooldowns stay frozen while
			// the warden is idle.
			LivingEntity target = warden.getTarget();
			if (target == null)
				return;

			decrementCooldowns(warden);

			// Straight-line distance between the two positions in blocks; every range test below
			// uses it.
			double dist = warden.distanceTo(target);

			if (mode == 1) {
				// The distance test runs before tryAbility, so a cooldown is armed only when its
				// ability is used. At 20 ticks per second, 280 ticks is 14 seconds.
				if (dist < 12 && tryAbility(warden, "ground_slam", GROUND_SLAM_CD)) {
					groundSlamAttack(warden, target, level);
				} else if (dist < 20 && dist > 6 && tryAbility(warden, "shadow_strike", SHADOW_STRIKE_CD)) {
					// Reached only when the slam branch failed, so at 10 blocks with the slam
					// cooling down the warden shadow-strikes instead; below 6 blocks it never
					// does.
					shadowStrikeAttack(warden, target, level);
				}
			}

			// Mode 2 checks abilities in a fixed order and fires at most the first one whose range
			// test passes and whose cooldown is ready; because of &&, tryAbility is not called for
			// later branches, so their cooldowns stay unarmed. At 15 blocks with shadow strike
			// cooling down, void prison fires if ready. Soul harvest, under 18 blocks, is reached
			// only while void prison is cooling down, since every distance under 18 also passes
			// the under-25 test.
			if (mode == 2) {
				// Fraction of maximum health; at 180 of 750 it is 0.24, which opens the cataclysm
				// branch every time that cooldown is ready.
				float healthPercent = warden.getHealth() / warden.getMaxHealth();
				
				if (healthPercent < 0.25f && tryAbility(warden, "cataclysm", CATACLYSM_CD)) {
					cataclysmAttack(warden, level);
				} else if (dist < 12 && tryAbility(warden, "ground_slam", GROUND_SLAM_CD)) {
					groundSlamAttack(warden, target, level);
				} else if (dist < 20 && dist > 6 && tryAbility(warden, "shadow_strike", SHADOW_STRIKE_CD)) {
					shadowStrikeAttack(warden, target, level);
				} else if (dist < 25 && tryAbility(warden, "void_prison", VOID_PRISON_CD)) {
					voidPrisonAttack(warden, target, level);
				} else if (dist < 18 && tryAbility(warden, "soul_harvest", SOUL_HARVEST_CD)) {
					soulHarvestAttack(warden, target, level);
				}
			}
		}

		/**
		 * Only starts the slam: the warden is thrown upward and flagged, and handleSpecialStates
		 * runs executeGroundSlam on the first tick it is back on the ground.
		 */
		private static void groundSlamAttack(Warden warden, LivingEntity target, Level level) {
			warden.getPersistentData().putBoolean("ontd:slamming", true);
			warden.getPersistentData().putInt("ontd:slam_phase", 0);
			
			// Horizontal motion is kept and only the vertical speed is replaced; hasImpulse marks
			// the velocity as set from outside the entity's own movement.
			warden.setDeltaMovement(warden.getDeltaMovement().x, 1.4, warden.getDeltaMovement().z);
			warden.hasImpulse = true;
			
			Vec3 pos = warden.position();
			spawnEffect(level, pos, ParticleTypes.SONIC_BOOM, 60);
			spawnEffect(level, pos, ParticleTypes.SCULK_CHARGE_POP, 40);
			spawnEffect(level, pos, ParticleTypes.CAMPFIRE_COSY_SMOKE, 30);
			
			if (level instanceof ServerLevel serverLevel) {
				// Three rings of 18 points each, widening from 1.5 to 2.5 blocks and rising 0.3
				// blocks per ring.
				for (int i = 0; i < 3; i++) {
					for (int angle = 0; angle < 360; angle += 20) {
						double rad = Math.toRadians(angle);
						double radius = 1.5 + i * 0.5;
						double x = pos.x + Math.cos(rad) * radius;
						double z = pos.z + Math.sin(rad) * radius;
						serverLevel.sendParticles(ParticleTypes.SCULK_SOUL, 
							x, pos.y + i * 0.3, z, 2, 0, 0, 0, 0);
					}
				}
			}
			
			level.playSound(null, warden.blockPosition(), SoundEvents.WARDEN_ROAR, 
				SoundSource.HOSTILE, 3.5F, 0.5F);
			level.playSound(null, warden.blockPosition(), SoundEvents.WARDEN_TENDRIL_CLICKS, 
				SoundSource.HOSTILE, 2.0F, 0.8F);
		}

		/**
		 * Leaves a ShadowClone at the warden's old spot, teleports the warden behind the target
		 * and hits every living entity near the landing point.
		 */
		private static void shadowStrikeAttack(Warden warden, LivingEntity target, Level level) {
			Vec3 targetPos = target.position();
			// Steps 3 blocks against the target's look direction: a target facing +x puts the
			// point 3 blocks toward -x. The look vector includes pitch, so a target looking down
			// puts the point above it, and one looking up puts it below.
			Vec3 behindPlayer = targetPos.subtract(target.getLookAngle().scale(3));
			Vec3 wardenPos = warden.position();
			
			// The clone lives 60 ticks and is ticked by updateClones only while this warden ticks.
			ShadowClone clone = new ShadowClone(wardenPos, 60, warden.getId());
			shadowClones.add(clone);
			
			if (level instanceof ServerLevel serverLevel) {
				for (int i = 0; i < 50; i++) {
					double angle = Math.random() * Math.PI * 2;
					double radius = 3 + Math.random() * 2;
					double x = wardenPos.x + Math.cos(angle) * radius;
					double z = wardenPos.z + Math.sin(angle) * radius;
					double y = wardenPos.y + Math.random() * 2;
					
					serverLevel.sendParticles(ParticleTypes.PORTAL, x, y, z, 1, 
						(wardenPos.x - x) * 0.1, (wardenPos.y - y) * 0.1, (wardenPos.z - z) * 0.1, 0.3);
					serverLevel.sendParticles(ParticleTypes.SMOKE, x, y, z, 1, 
						(wardenPos.x - x) * 0.05, 0, (wardenPos.z - z) * 0.05, 0.1);
				}
			}
			
			spawnEffect(level, wardenPos, ParticleTypes.EXPLOSION, 15);
			spawnEffect(level, wardenPos, ParticleTypes.LARGE_SMOKE, 40);
			
			level.playSound(null, warden.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, 
				SoundSource.HOSTILE, 2.5F, 0.5F);
			level.playSound(null, warden.blockPosition(), SoundEvents.WARDEN_SONIC_CHARGE, 
				SoundSource.HOSTILE, 2.0F, 0.3F);
			
			// The teleport comes after the departure particles and sounds, which use the old
			// position.
			warden.teleportTo(behindPlayer.x, behindPlayer.y, behindPlayer.z);
			
			if (level instanceof ServerLevel serverLevel) {
				for (int r = 1; r <= 4; r++) {
					for (int angle = 0; angle < 360; angle += 15) {
						double rad = Math.toRadians(angle);
						double x = behindPlayer.x + Math.cos(rad) * r;
						double z = behindPlayer.z + Math.sin(rad) * r;
						
						serverLevel.sendParticles(ParticleTypes.EXPLOSION, x, behindPlayer.y + 0.5, z, 
							2, 0.1, 0.1, 0.1, 0);
						serverLevel.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, x, behindPlayer.y, z, 
							3, 0.2, 0.3, 0.2, 0.02);
						serverLevel.sendParticles(ParticleTypes.SCULK_SOUL, x, behindPlayer.y + 1, z, 
							2, 0, 0.2, 0, 0.05);
					}
				}
				
				// A spiral of 20 points climbing 0.2 blocks per step and turning 30 degrees each
				// step, with the radius shrinking from 2 to about 0.48 blocks.
				for (int i = 0; i < 20; i++) {
					double height = i * 0.2;
					double angle = i * 30;
					double rad = Math.toRadians(angle);
					double radius = 2 - i * 0.08;
					double x = behindPlayer.x + Math.cos(rad) * radius;
					double z = behindPlayer.z + Math.sin(rad) * radius;
					
					serverLevel.sendParticles(ParticleTypes.PORTAL, x, behindPlayer.y + height, z, 
						2, 0, 0, 0, 0);
				}
			}
			
			// An 8 by 4 by 8 box around the landing point, from 1 block below to 3 above it, which
			// contains the target.
			AABB area = new AABB(behindPlayer.x - 4, behindPlayer.y - 1, behindPlayer.z - 4, 
				behindPlayer.x + 4, behindPlayer.y + 3, behindPlayer.z + 4);
			List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, area);
			
			// Every living entity in the box except the warden takes the hit, other mobs included;
			// only players are blinded, for 60 ticks.
			for (LivingEntity entity : targets) {
				if (entity != warden && entity.isAlive()) {
					entity.hurt(level.damageSources().mobAttack(warden), 9.69f);
					
					if (entity instanceof Player player) {
						player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 0));
					}
					
					// Knockback points away from the landing point; setDeltaMovement replaces the
					// entity's velocity rather than adding to it, with a fixed upward speed of
					// 0.5.
					Vec3 knockback = entity.position().subtract(behindPlayer).normalize();
					entity.setDeltaMovement(knockback.x * 1.0, 0.5, knockback.z * 1.0);
					entity.hasImpulse = true;
				}
			}
			
			level.playSound(null, BlockPos.containing(behindPlayer), SoundEvents.GENERIC_EXPLODE.value(), 
				SoundSource.HOSTILE, 3.0F, 0.7F);
			level.playSound(null, BlockPos.containing(behindPlayer), SoundEvents.WARDEN_ATTACK_IMPACT, 
				SoundSource.HOSTILE, 2.5F, 0.9F);
		}

		private static void voidPrisonAttack(Warden warden, LivingEntity target, Level level) {
			Vec3 targetPos = target.position();
			
			if (level instanceof ServerLevel serverLevel) {
				// Eight pillars, one every 45 degrees and 4 blocks out, each six steps of 0.5
				// blocks high; after them comes a 72-point ring on the ground at the same radius.
				for (int i = 0; i < 8; i++) {
					double angle = (Math.PI * 2 * i) / 8;
					double x = targetPos.x + Math.cos(angle) * 4;
					double z = targetPos.z + Math.sin(angle) * 4;
					
					for (int y = 0; y < 6; y++) {
						serverLevel.sendParticles(ParticleTypes.SCULK_CHARGE_POP, 
							x, targetPos.y + y * 0.5, z, 3, 0.1, 0, 0.1, 0);
						serverLevel.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, 
							x, targetPos.y + y * 0.5, z, 2, 0, 0.1, 0, 0.01);
					}
				}
				
				for (int angle = 0; angle < 360; angle += 5) {
					double rad = Math.toRadians(angle);
					double x = targetPos.x + Math.cos(rad) * 4;
					double z = targetPos.z + Math.sin(rad) * 4;
					serverLevel.sendParticles(ParticleTypes.PORTAL, x, targetPos.y, z, 
						2, 0, 0, 0, 0);
				}
			}
			
			// The six orbs sit 60 degrees apart around the target position captured at cast time,
			// so they keep circling where the target stood even if it walks away. Each lives 120
			// ticks.
			for (int i = 0; i < 6; i++) {
				double angle = (Math.PI * 2 * i) / 6;
				VoidOrb orb = new VoidOrb(targetPos, angle, 120, warden.getId());
				activeOrbs.add(orb);
			}
			
			// Only players receive these; amplifier 2 makes the slowness level III. Durations are
			// 120, 120 and 100 ticks.
			if (target instanceof Player player) {
				player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 120, 2));
				player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 120, 0));
				player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 100, 0));
			}
			
			spawnEffect(level, targetPos, ParticleTypes.SCULK_SOUL, 120);
			spawnEffect(level, targetPos, ParticleTypes.SOUL_FIRE_FLAME, 80);
			spawnEffect(level, targetPos, ParticleTypes.REVERSE_PORTAL, 60);
			
			level.playSound(null, BlockPos.containing(targetPos), SoundEvents.WARDEN_SONIC_CHARGE, 
				SoundSource.HOSTILE, 3.5F, 0.3F);
			level.playSound(null, BlockPos.containing(targetPos), SoundEvents.WARDEN_HEARTBEAT, 
				SoundSource.HOSTILE, 2.5F, 0.5F);
		}

		/**
		 * Starts a 60-tick drain. The target is stored by its runtime entity id, which
		 * executeSoulHarvest looks up again each tick.
		 */
		private static void soulHarvestAttack(Warden warden, LivingEntity target, Level level) {
			warden.getPersistentData().putBoolean("ontd:harvesting", true);
			warden.getPersistentData().putInt("ontd:harvest_timer", 60);
			warden.getPersistentData().putInt("ontd:harvest_target", target.getId());
			
			Vec3 pos = warden.position();
			
			spawnEffect(level, pos.add(0, 1, 0), ParticleTypes.SOUL_FIRE_FLAME, 80);
			spawnEffect(level, pos.add(0, 1, 0), ParticleTypes.SCULK_SOUL, 60);
			
			if (level instanceof ServerLevel serverLevel) {
				// 24 directions at radii 1, 2 and 3 give 72 points one block above the warden's
				// feet.
				for (int angle = 0; angle < 360; angle += 15) {
					double rad = Math.toRadians(angle);
					for (int r = 1; r <= 3; r++) {
						double x = pos.x + Math.cos(rad) * r;
						double z = pos.z + Math.sin(rad) * r;
						serverLevel.sendParticles(ParticleTypes.SOUL, x, pos.y + 1, z, 
							2, 0, 0.3, 0, 0.05);
					}
				}
			}
			
			level.playSound(null, warden.blockPosition(), SoundEvents.WARDEN_HEARTBEAT, 
				SoundSource.HOSTILE, 3.5F, 0.5F);
			level.playSound(null, warden.blockPosition(), SoundEvents.WARDEN_SONIC_CHARGE, 
				SoundSource.HOSTILE, 2.0F, 0.3F);
		}

		/**
		 * Starts a 100-tick sequence run by executeCataclysm; the resistance (level II) and the
		 * regeneration last exactly as long as that timer.
		 */
		private static void cataclysmAttack(Warden warden, Level level) {
			warden.getPersistentData().putBoolean("ontd:cataclysm", true);
			warden.getPersistentData().putInt("ontd:cataclysm_phase", 0);
			warden.getPersistentData().putInt("ontd:cataclysm_timer", 100);
			
			warden.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100, 1));
			warden.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 100, 0));
			
			Vec3 pos = warden.position();
			
			spawnEffect(level, pos, ParticleTypes.EXPLOSION_EMITTER, 20);
			spawnEffect(level, pos, ParticleTypes.SCULK_SOUL, 100);
			spawnEffect(level, pos, ParticleTypes.SOUL_FIRE_FLAME, 80);
			
			if (level instanceof ServerLevel serverLevel) {
				for (int r = 1; r <= 10; r++) {
					for (int angle = 0; angle < 360; angle += 10) {
						double rad = Math.toRadians(angle);
						double x = pos.x + Math.cos(rad) * r;
						double z = pos.z + Math.sin(rad) * r;
						serverLevel.sendParticles(ParticleTypes.SCULK_CHARGE_POP, 
							x, pos.y, z, 3, 0, 0.5, 0, 0.05);
						serverLevel.sendParticles(ParticleTypes.PORTAL, 
							x, pos.y + 1, z, 2, 0, 0, 0, 0);
					}
				}
			}
			
			level.playSound(null, warden.blockPosition(), SoundEvents.WARDEN_ROAR, 
				SoundSource.HOSTILE, 5.0F, 0.2F);
			level.playSound(null, warden.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, 
				SoundSource.HOSTILE, 4.0F, 0.3F);
			level.playSound(null, warden.blockPosition(), SoundEvents.END_PORTAL_SPAWN, 
				SoundSource.HOSTILE, 3.0F, 0.5F);
		}

		/**
		 * Runs at most one state per tick, checked in the order slam, harvest, cataclysm. Returns
		 * true when a state used the tick, and false when none is running or one just ended, so
		 * onWardenTick carries on normally in that same tick.
		 */
		private static boolean handleSpecialStates(Warden warden, Level level) {
			if (warden.getPersistentData().getBoolean("ontd:slamming")) {
				// While the warden is airborne this still returns true, so it picks no ability
				// mid-jump. On the landing tick the slam runs and the flag is cleared, but that
				// tick is still used up.
				if (warden.onGround()) {
					executeGroundSlam(warden, level);
					warden.getPersistentData().putBoolean("ontd:slamming", false);
				}
				return true;
			}
			
			if (warden.getPersistentData().getBoolean("ontd:harvesting")) {
				// Trace from the cast value of 60: executeSoulHarvest runs with 60, 59 and so on
				// down to 1, then the tick that reads 0 clears the flag, so the drain takes 60
				// ticks plus one closing tick.
				int timer = warden.getPersistentData().getInt("ontd:harvest_timer");
				if (timer <= 0) {
					warden.getPersistentData().putBoolean("ontd:harvesting", false);
					return false;
				}
				
				executeSoulHarvest(warden, level);
				// Read again: executeSoulHarvest zeroes the timer when the target is lost.
				warden.getPersistentData().putInt("ontd:harvest_timer", warden.getPersistentData().getInt("ontd:harvest_timer") - 1);
				return true;
			}
			
			if (warden.getPersistentData().getBoolean("ontd:cataclysm")) {
				// The timer is read before executeCataclysm, which reads the same stored value, so
				// both see 100 on the first tick and 1 on the last; the tick that reads 0 ends the
				// state.
				int timer = warden.getPersistentData().getInt("ontd:cataclysm_timer");
				if (timer <= 0) {
					warden.getPersistentData().putBoolean("ontd:cataclysm", false);
					return false;
				}
				
				executeCataclysm(warden, level);
				warden.getPersistentData().putInt("ontd:cataclysm_timer", timer - 1);
				return true;
			}
			
			return false;
		}

		/**
		 * The landing half of the slam: breaks soft blocks in a small disc, draws the shock wave
		 * and damages everything within 8 blocks.
		 */
		private static void executeGroundSlam(Warden warden, Level level) {
			Vec3 pos = warden.position();
			BlockPos bPos = warden.blockPosition();
			
			spawnEffect(level, pos, ParticleTypes.EXPLOSION_EMITTER, 15);
			spawnEffect(level, pos, ParticleTypes.CAMPFIRE_COSY_SMOKE, 100);
			spawnEffect(level, pos, ParticleTypes.SCULK_CHARGE_POP, 80);
			
			// The x and z pairs at a distance of at most 2 form a disc of 13 columns: the center,
			// its eight neighbours and the four cells 2 blocks out along the axes.
			for (int x = -2; x <= 2; x++) {
				// The ground layer under the warden, y = -1, and the layer at its feet, y = 0.
				for (int y = -1; y <= 0; y++) {
					for (int z = -2; z <= 2; z++) {
						if (Math.sqrt(x * x + z * z) <= 2) {
							BlockPos bp = bPos.offset(x, y, z);
							BlockState state = level.getBlockState(bp);
							// A negative destroy speed marks unbreakable blocks such as bedrock,
							// and the limit under 2.0 keeps to soft blocks: dirt at 0.5 and stone
							// at 1.5 break, cobblestone at 2.0 does not. destroyBlock with true
							// drops the block's items.
							if (!state.isAir() && state.getDestroySpeed(level, bp) >= 0 && 
								state.getDestroySpeed(level, bp) < 2.0f) {
								level.destroyBlock(bp, true);
							}
						}
					}
				}
			}
			
			if (level instanceof ServerLevel serverLevel) {
				// Ударная волна расходится концентрическими кругами
				for (int wave = 0; wave < 3; wave++) {
					// Each wave starts further out and all three reach 25: wave 0 draws radii 5 to
					// 25, wave 1 radii 12 to 24 and wave 2 radii 19 to 25, every 2 blocks.
					// Explosion marks therefore land on radii 5, 15, 20 and 25.
					for (int r = 5 + wave * 7; r <= 25; r += 2) {
						for (int angle = 0; angle < 360; angle += 10) {
							double rad = Math.toRadians(angle);
							double x = pos.x + Math.cos(rad) * r;
							double z = pos.z + Math.sin(rad) * r;
							
							// Дым по пути волны
							serverLevel.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, x, pos.y, z,
								3, 0.1, 0.5, 0.1, 0.03);
							serverLevel.sendParticles(ParticleTypes.LARGE_SMOKE, x, pos.y, z,
								2, 0.2, 0.3, 0.2, 0.02);
							
							// Взрывы отмечают дистанцию удара
							if (r % 5 == 0) {
								serverLevel.sendParticles(ParticleTypes.EXPLOSION, x, pos.y + 0.5, z, 
									1, 0, 0, 0, 0);
							}
						}
					}
				}
				
				// Случайные столбы дыма вокруг места удара
				RandomSource rand = level.getRandom();
				// Twenty columns, each at a random angle and 3 to 8 blocks out, five blocks tall.
				for (int i = 0; i < 20; i++) {
					double angle = rand.nextDouble() * Math.PI * 2;
					double dist = 3 + rand.nextDouble() * 5;
					double x = pos.x + Math.cos(angle) * dist;
					double z = pos.z + Math.sin(angle) * dist;
					
					// Местами стена дыма
					for (int y = 0; y < 5; y++) {
						serverLevel.sendParticles(ParticleTypes.LARGE_SMOKE, x, pos.y + y, z, 
							2, 0.1, 0, 0.1, 0.02);
					}
				}
			}
			
			// The box is 16 by 5 by 16 and only narrows the search; the distance test below keeps
			// just entities whose position is under 8 blocks from the warden.
			AABB area = new AABB(pos.x - 8, pos.y - 2, pos.z - 8, pos.x + 8, pos.y + 3, pos.z + 8);
			List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, area);
			
			for (LivingEntity entity : targets) {
				if (entity != warden && entity.isAlive()) {
					double dist = entity.distanceTo(warden);
					if (dist < 8) {
						// Damage falls by 0.79 per block: 13.68 at the center, 9.73 at 5 blocks
						// and about 7.4 just inside 8 blocks; Math.max keeps it at 5.4 or more.
						float dmg = (float)(13.68 - dist * 0.79);
						entity.hurt(level.damageSources().mobAttack(warden), Math.max(dmg, 5.4f));
						
						Vec3 kb = entity.position().subtract(pos).normalize();
						// Velocity is replaced by 1.5 times the unit direction away from the slam
						// plus 0.7 upward; players also get 40 ticks of slowness.
						entity.setDeltaMovement(kb.x * 1.5, 0.7, kb.z * 1.5);
						entity.hasImpulse = true;
						
						if (entity instanceof Player player) {
							player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0));
						}
					}
				}
			}
			
			level.playSound(null, bPos, SoundEvents.GENERIC_EXPLODE.value(), 
				SoundSource.HOSTILE, 5.0F, 0.3F);
			level.playSound(null, bPos, SoundEvents.WARDEN_ATTACK_IMPACT, 
				SoundSource.HOSTILE, 5.0F, 0.5F);
			level.playSound(null, bPos, SoundEvents.WARDEN_SONIC_BOOM, 
				SoundSource.HOSTILE, 3.0F, 0.6F);
		}

		/**
		 * One tick of the drain; the target is found again from its stored id rather than kept as
		 * a reference.
		 */
		private static void executeSoulHarvest(Warden warden, Level level) {
			int targetId = warden.getPersistentData().getInt("ontd:harvest_target");
			LivingEntity target = null;
			
			// Searches a 100-block cube centred on the warden for the stored id; the match must
			// also be alive.
			List<LivingEntity> all = level.getEntitiesOfClass(LivingEntity.class, 
				new AABB(warden.getX() - 50, warden.getY() - 50, warden.getZ() - 50,
				warden.getX() + 50, warden.getY() + 50, warden.getZ() + 50));
			
			for (LivingEntity entity : all) {
				if (entity.getId() == targetId && entity.isAlive()) {
					target = entity;
					break;
				}
			}
			
			// A lost, dead or distant target sets the timer to 0; the caller then subtracts one,
			// leaving -1, and the next tick's check for 0 or less ends the state.
			if (target == null || target.distanceTo(warden) > 20f) {
				warden.getPersistentData().putInt("ontd:harvest_timer", 0);
				return;
			}
			
			int timer = warden.getPersistentData().getInt("ontd:harvest_timer");
			
			// Only on every third timer value: 60, 57 and so on down to 3.
			if (level instanceof ServerLevel serverLevel && timer % 3 == 0) {
				Vec3 wardenPos = warden.position().add(0, 1.5, 0);
				Vec3 targetPos = target.position().add(0, 1, 0);
				
				// Спиральный поток энергии к варден
				double spiralAngle = ((60 - timer) * 30);
				// Ten points step evenly from the warden's chest, 1.5 up, toward the target, 1 up.
				// Each is offset 0.5 blocks in x and z at an angle 36 degrees past the previous
				// one, and the start angle grows 30 degrees per elapsed tick, so at timer 57 it is
				// 90 degrees.
				for (int i = 0; i < 10; i++) {
					double t = i / 10.0;
					Vec3 point = wardenPos.add(targetPos.subtract(wardenPos).scale(t));
					
					// Спираль вокруг пути
					double angle = Math.toRadians(spiralAngle + i * 36);
					double offset = 0.5;
					double xOff = Math.cos(angle) * offset;
					double zOff = Math.sin(angle) * offset;
					
					serverLevel.sendParticles(ParticleTypes.SOUL, 
						point.x + xOff, point.y, point.z + zOff, 
						1, 0, 0, 0, 0);
				}
			}
			
			// Pulses at timer 60, 50, 40, 30, 20 and 10: six hits of 3.24 magic damage, each
			// healing the warden by 3.
			if (timer % 10 == 0) {
				target.hurt(level.damageSources().magic(), 3.24f);
				warden.heal(3.0f);
				
				// Линия энергии между варден и целью
				if (level instanceof ServerLevel sl) {
					Vec3 start = warden.position().add(0, 1.5, 0);
					Vec3 end = target.position().add(0, 1, 0);
					Vec3 dir = end.subtract(start);
					
					// About 34 points from the warden's chest toward the target, each 3% of the
					// distance further along, stopping just short of the target.
					for (double i = 0; i < 1; i += 0.03) {
						Vec3 particlePos = start.add(dir.scale(i));
						sl.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, 
							particlePos.x, particlePos.y, particlePos.z, 
							2, 0.1, 0.1, 0.1, 0);
						sl.sendParticles(ParticleTypes.SCULK_SOUL, 
							particlePos.x, particlePos.y, particlePos.z, 
							1, 0.05, 0.05, 0.05, 0);
					}
					
					// Кольцо душ вокруг цели
					for (int angle = 0; angle < 360; angle += 20) {
						double rad = Math.toRadians(angle);
						double radius = 1.5;
						double x = end.x + Math.cos(rad) * radius;
						double z = end.z + Math.sin(rad) * radius;
						sl.sendParticles(ParticleTypes.SOUL, x, end.y, z, 
							1, 0, 0.2, 0, 0.05);
					}
				}
				
				// Only players get wither, 30 ticks per pulse, longer than the 10 ticks between
				// pulses.
				if (target instanceof Player player) {
					player.addEffect(new MobEffectInstance(MobEffects.WITHER, 30, 0));
				}
				
				level.playSound(null, target.blockPosition(), SoundEvents.SOUL_ESCAPE.value(), 
					SoundSource.HOSTILE, 2.0F, 1.2F);
				level.playSound(null, warden.blockPosition(), SoundEvents.WARDEN_HEARTBEAT, 
					SoundSource.HOSTILE, 1.5F, 0.8F);
			}
		}

		/**
		 * Chooses its action from the timer that cataclysmAttack set, which counts from 100 down
		 * to 1: a charge-up from 100 to 61, random blasts from 60 to 31 and a single final burst
		 * at 15. The ticks in between do nothing.
		 */
		private static void executeCataclysm(Warden warden, Level level) {
			int timer = warden.getPersistentData().getInt("ontd:cataclysm_timer");
			Vec3 pos = warden.position();
			
			if (timer > 60) {
				// Multiples of 3 in this range give 13 bursts, at 99, 96 and so on down to 63.
				if (timer % 3 == 0) {
					spawnEffect(level, pos.add(0, 1, 0), ParticleTypes.SCULK_CHARGE_POP, 30);
					spawnEffect(level, pos.add(0, 1, 0), ParticleTypes.SOUL_FIRE_FLAME, 20);
					
					if (level instanceof ServerLevel serverLevel) {
						// The ring widens with elapsed time, from 0.3 blocks at timer 99 to 11.1
						// at 63; the spiral below rises the same way, 0.15 blocks per tick, up to
						// 5.55.
						double radius = (100 - timer) * 0.3;
						for (int angle = 0; angle < 360; angle += 15) {
							double rad = Math.toRadians(angle);
							double x = pos.x + Math.cos(rad) * radius;
							double z = pos.z + Math.sin(rad) * radius;
							serverLevel.sendParticles(ParticleTypes.SCULK_SOUL, x, pos.y + 1, z, 
								2, 0, 0.3, 0, 0.02);
							serverLevel.sendParticles(ParticleTypes.PORTAL, x, pos.y, z, 
								1, 0, 0, 0, 0);
						}
						
						// Добавим спираль энергии в центре
						double spiralHeight = (100 - timer) * 0.15;
						for (int i = 0; i < 5; i++) {
							// Five points 72 degrees apart on a 2-block circle, turned 10 degrees
							// per timer step.
							double angle = ((timer * 10) + i * 72) % 360;
							double rad = Math.toRadians(angle);
							double r = 2.0;
							double x = pos.x + Math.cos(rad) * r;
							double z = pos.z + Math.sin(rad) * r;
							serverLevel.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, x, pos.y + spiralHeight, z, 
								1, 0, 0, 0, 0);
						}
					}
					
					// Pitch rises with elapsed time, from 0.515 at timer 99 to about 1.06 at 63.
					level.playSound(null, warden.blockPosition(), SoundEvents.WARDEN_SONIC_CHARGE, 
						SoundSource.HOSTILE, 2.5F, 0.5F + (100 - timer) * 0.015f);
				}
			} else if (timer > 30) {
				// Multiples of 8 in this range are 56, 48, 40 and 32, so there are four volleys of
				// three blasts each.
				if (timer % 8 == 0) {
					RandomSource rand = level.getRandom();
					// Случайные места взрывов вокруг варден
					for (int i = 0; i < 3; i++) {
						double angle = rand.nextDouble() * Math.PI * 2;
						// Each blast point is 8 to 20 blocks from the warden, at the warden's own
						// height.
						double dist = 8 + rand.nextDouble() * 12;
						double x = pos.x + Math.cos(angle) * dist;
						double z = pos.z + Math.sin(angle) * dist;
						
						BlockPos explodePos = BlockPos.containing(x, pos.y, z);
						
						if (level instanceof ServerLevel serverLevel) {
							// Большие взрывы с дымом
							spawnEffect(level, new Vec3(x, pos.y, z), ParticleTypes.EXPLOSION_EMITTER, 3);
							spawnEffect(level, new Vec3(x, pos.y, z), ParticleTypes.EXPLOSION, 40);
							spawnEffect(level, new Vec3(x, pos.y, z), ParticleTypes.LARGE_SMOKE, 50);
							spawnEffect(level, new Vec3(x, pos.y, z), ParticleTypes.CAMPFIRE_COSY_SMOKE, 40);
							
							// Волна дыма от точки взрыва
							for (int r = 1; r <= 4; r++) {
								for (int a = 0; a < 360; a += 20) {
									double rad = Math.toRadians(a);
									double xWave = x + Math.cos(rad) * r;
									double zWave = z + Math.sin(rad) * r;
									serverLevel.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, xWave, pos.y, zWave,
										2, 0, 0.5, 0, 0.05);
								}
							}
							
							// Стена пламени вертикально
							for (int y = 0; y < 8; y++) {
								serverLevel.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, x, pos.y + y * 0.5, z, 
									5, 0.3, 0, 0.3, 0.02);
								serverLevel.sendParticles(ParticleTypes.SCULK_SOUL, x, pos.y + y * 0.5, z, 
									3, 0.2, 0, 0.2, 0.05);
							}
						}
						
						// Each blast hits a 5 by 4 by 5 box around its point; the warden is
						// excluded, other mobs are not.
						AABB area = new AABB(x - 2.5, pos.y - 1, z - 2.5, x + 2.5, pos.y + 3, z + 2.5);
						List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, area);
						
						for (LivingEntity entity : targets) {
							if (entity != warden && entity.isAlive()) {
								entity.hurt(level.damageSources().magic(), 6.48f);
								// Knockback runs away from the blast point with a fixed 0.5 upward
								// speed and replaces current velocity.
								Vec3 kb = entity.position().subtract(new Vec3(x, pos.y, z)).normalize();
								entity.setDeltaMovement(kb.x * 1.0, 0.5, kb.z * 1.0);
								entity.hasImpulse = true;
							}
						}
						
						level.playSound(null, explodePos, SoundEvents.GENERIC_EXPLODE.value(), 
							SoundSource.HOSTILE, 3.0F, 0.8F);
						level.playSound(null, explodePos, SoundEvents.WARDEN_SONIC_BOOM, 
							SoundSource.HOSTILE, 2.0F, 1.2F);
						
						// Иногда молнии
						if (level instanceof ServerLevel serverLevel && rand.nextFloat() < 0.3f) {
							// Each blast has a 30% chance of a lightning bolt at its point; if
							// create returns null, neither bolt nor sparks appear.
							LightningBolt lightning = EntityType.LIGHTNING_BOLT.create(level, EntitySpawnReason.COMMAND);
							if (lightning != null) {
								lightning.moveTo(x, pos.y, z);
								serverLevel.addFreshEntity(lightning);
								
								// Искры от молнии
								for (int lightningAngle = 0; lightningAngle < 360; lightningAngle += 30) {
									double lightningRad = Math.toRadians(lightningAngle);
									double lightningX = x + Math.cos(lightningRad) * 2;
									double lightningZ = z + Math.sin(lightningRad) * 2;
									serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, lightningX, pos.y + 2, lightningZ,
										5, 0.2, 0.5, 0.2, 0.1);
								}
							}
						}
					}
				}
			} else if (timer == 15) {
				// ФИНАЛЬНЫЙ ВЗРЫВ - ЭПИЧЕСКИЙ
				if (level instanceof ServerLevel serverLevel) {
					// Создаем эпичную анимацию кольцами
					for (int wave = 0; wave < 5; wave++) {
						for (int i = 0; i < 360; i += 5) {
							double rad = Math.toRadians(i);
							// Radii run from 5 + 3 × wave up to 19 in steps of 2, so wave 0 draws
							// 5 to 19 and wave 4 only 17 and 19, each across 72 directions.
							for (int r = 5 + wave * 3; r < 20; r += 2) {
								double x = pos.x + Math.cos(rad) * r;
								double z = pos.z + Math.sin(rad) * r;
								
								// Взрывы, дым и огонь по кольцам
								serverLevel.sendParticles(ParticleTypes.EXPLOSION, x, pos.y + 0.5, z, 
									1, 0, 0, 0, 0);
								serverLevel.sendParticles(ParticleTypes.LARGE_SMOKE, x, pos.y, z, 
									2, 0.2, 0.5, 0.2, 0.05);
								serverLevel.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, x, pos.y + 1, z, 
									2, 0, 0.3, 0, 0.05);
								
								// Местами души скалка
								if (r % 4 == 0) {
									serverLevel.sendParticles(ParticleTypes.SCULK_SOUL, x, pos.y + 2, z, 
										3, 0.5, 0.5, 0.5, 0.1);
								}
							}
						}
					}
					
					// Центральный взрыв
					spawnEffect(level, pos, ParticleTypes.EXPLOSION_EMITTER, 30);
					spawnEffect(level, pos, ParticleTypes.EXPLOSION, 200);
					spawnEffect(level, pos, ParticleTypes.LARGE_SMOKE, 150);
					spawnEffect(level, pos.add(0, 2, 0), ParticleTypes.SOUL_FIRE_FLAME, 100);
					
					// Вертикальный столб энергии
					for (int y = 0; y < 20; y++) {
						for (int angle = 0; angle < 360; angle += 30) {
							double rad = Math.toRadians(angle);
							// The column narrows by 0.05 blocks per level, from 1.5 at the base to
							// 0.55 nineteen blocks up.
							double radius = 1.5 - (y * 0.05);
							if (radius > 0) {
								double x = pos.x + Math.cos(rad) * radius;
								double z = pos.z + Math.sin(rad) * radius;
								serverLevel.sendParticles(ParticleTypes.SCULK_SOUL, x, pos.y + y, z, 
									2, 0, 0, 0, 0);
							}
						}
					}
				}
				
				// Урон всем в большом радиусе
				AABB area = new AABB(pos.x - 20, pos.y - 5, pos.z - 20, pos.x + 20, pos.y + 5, pos.z + 20);
				// The 40 by 10 by 40 box only gathers candidates; every living entity in it except
				// the warden is hit, with no further distance cut.
				List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, area);
				
				for (LivingEntity entity : targets) {
					if (entity != warden && entity.isAlive()) {
						double dist = entity.distanceTo(warden);
						// Damage falls 0.43 per block from 18.92: 14.62 at 10 blocks and 10.32 at
						// 20; the 6.48 floor applies only beyond about 28.9 blocks.
						float dmg = (float)(18.92 - dist * 0.43);
						// The explosion damage source names the warden as both the direct and the
						// causing entity.
						entity.hurt(level.damageSources().explosion(warden, warden), Math.max(dmg, 6.48f));
						
						Vec3 kb = entity.position().subtract(pos).normalize();
						// The strongest push in the class, 1.8 horizontally and 0.9 upward,
						// replacing current velocity.
						entity.setDeltaMovement(kb.x * 1.8, 0.9, kb.z * 1.8);
						entity.hasImpulse = true;
					}
				}
				
				level.playSound(null, warden.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, 
					SoundSource.HOSTILE, 6.0F, 0.2F);
				level.playSound(null, warden.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), 
					SoundSource.HOSTILE, 6.0F, 0.2F);
				level.playSound(null, warden.blockPosition(), SoundEvents.END_PORTAL_SPAWN, 
					SoundSource.HOSTILE, 5.0F, 0.3F);
			}
		}

		/**
		 * Each orb of this warden ticks once and is dropped when its lifetime reaches 0. removeIf
		 * keeps iteration and removal consistent.
		 */
		private static void updateProjectiles(Level level, Warden warden) {
			if (level.isClientSide())
				return;
			
			// Orbs of other wardens return false untouched, so they stay in the list until their
			// own owner ticks.
			activeOrbs.removeIf(orb -> {
				if (orb.wardenId != warden.getId())
					return false;
				orb.tick(level);
				return orb.shouldRemove();
			});
		}

		/**
		 * The warden passed in is the one whose tick is running; only the clones it owns are
		 * ticked, so it is always the clone's owner.
		 */
		private static void updateClones(Level level, Warden warden) {
			if (level.isClientSide())
				return;
			
			shadowClones.removeIf(clone -> {
				if (clone.wardenId != warden.getId())
					return false;
				// The owner is passed in so clone damage is credited to it and the warden itself
				// is not hit.
				clone.tick(level, warden);
				return clone.shouldRemove();
			});
		}

		/**
		 * Ready means the stored value is 0 or less, which also covers a missing key. A ready
		 * ability is armed with its full cooldown right away, before the caller runs it.
		 */
		private static boolean tryAbility(Warden warden, String name, int cooldown) {
			String key = "ontd:" + name + "_cd";
			if (warden.getPersistentData().getInt(key) <= 0) {
				warden.getPersistentData().putInt(key, cooldown);
				return true;
			}
			return false;
		}

		private static void decrementCooldowns(Warden warden) {
			// Must list the same names as onWardenSpawn; a name left out here would keep its full
			// cooldown after its first use.
			String[] abilities = {"ground_slam", "shadow_strike", "void_prison", "cataclysm", "soul_harvest"};
			for (String ability : abilities) {
				String key = "ontd:" + ability + "_cd";
				int cd = warden.getPersistentData().getInt(key);
				// Values stop at 0, so tryAbility finds exactly 0 once an ability is ready.
				if (cd > 0) {
					warden.getPersistentData().putInt(key, cd - 1);
				}
			}
		}

		/**
		 * Makes count separate sendParticles calls of one particle each, at a random offset of up
		 * to 1 block either way in x and z and 0 to 2 blocks up, with no spread or speed. Does
		 * nothing on a client level.
		 */
		private static void spawnEffect(Level level, Vec3 pos, ParticleOptions particle, int count) {
			if (level instanceof ServerLevel serverLevel) {
				for (int i = 0; i < count; i++) {
					double ox = (serverLevel.random.nextDouble() - 0.5) * 2;
					double oy = serverLevel.random.nextDouble() * 2;
					double oz = (serverLevel.random.nextDouble() - 0.5) * 2;
					serverLevel.sendParticles(particle, pos.x + ox, pos.y + oy, pos.z + oz, 
						1, 0, 0, 0, 0);
				}
			}
		}

		/**
		 * One orb of a void prison, circling a fixed center one block up and damaging whatever is
		 * inside it each tick.
		 */
		private static class VoidOrb {
			private Vec3 center;
			/**
			 * In radians; starts at the slot voidPrisonAttack gave it and grows 0.05 per tick, so
			 * 120 ticks move it 6 radians, a little under one full circle.
			 */
			private double angle;
			private int lifetime;
			private int maxLife;
			private int wardenId;
			private static final double RADIUS = 4.0;
			
			public VoidOrb(Vec3 center, double angle, int lifetime, int wardenId) {
				this.center = center;
				this.angle = angle;
				this.maxLife = lifetime;
				this.lifetime = lifetime;
				this.wardenId = wardenId;
			}
			
			public void tick(Level level) {
				// Lifetime and angle change before the position is computed, so the first tick
				// already draws the orb 0.05 radians past its start.
				lifetime--;
				angle += 0.05;
				
				double x = center.x + Math.cos(angle) * RADIUS;
				double y = center.y + 1;
				double z = center.z + Math.sin(angle) * RADIUS;
				
				if (level instanceof ServerLevel serverLevel) {
					// Основное ядро - яркие частицы
					serverLevel.sendParticles(ParticleTypes.SCULK_SOUL, x, y, z, 3, 0.15, 0.15, 0.15, 0.02);
					serverLevel.sendParticles(ParticleTypes.PORTAL, x, y, z, 2, 0.1, 0.1, 0.1, 0);
					
					// Пламя над ядром
					serverLevel.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, x, y + 0.5, z, 
						1, 0.05, 0.1, 0.05, 0.01);
					
					// Следящая тень позади
					if (lifetime % 2 == 0) {
						// The trail point lags 0.1 radians, two ticks of movement, and is drawn
						// only on even lifetimes.
						double prevAngle = angle - 0.1;
						double prevX = center.x + Math.cos(prevAngle) * RADIUS;
						double prevZ = center.z + Math.sin(prevAngle) * RADIUS;
						serverLevel.sendParticles(ParticleTypes.SOUL, prevX, y, prevZ, 1, 0, 0, 0, 0);
					}
				}
				
				AABB box = new AABB(x - 0.8, y - 0.5, z - 0.8, x + 0.8, y + 2, z + 0.8);
				List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, box);
				
				for (LivingEntity entity : targets) {
					// Each tick, hits every living entity in its 1.6 by 2.5 by 1.6 box with 2.7
					// magic damage, skipping only its owner by id, so other mobs caught in the
					// ring are hurt too.
					if (entity.isAlive() && entity.getId() != wardenId) {
						entity.hurt(level.damageSources().magic(), 2.7f);
					}
				}
			}
			
			public boolean shouldRemove() {
				return lifetime <= 0;
			}
		}

		/**
		 * A stationary decoy left where the warden stood before a shadow strike; it draws smoke
		 * and a portal ring and damages entities near it twice before it expires.
		 */
		private static class ShadowClone {
			private Vec3 position;
			private int lifetime;
			private int wardenId;
			
			public ShadowClone(Vec3 pos, int lifetime, int wardenId) {
				this.position = pos;
				this.lifetime = lifetime;
				this.wardenId = wardenId;
			}
			
			public void tick(Level level, Warden warden) {
				lifetime--;
				
				if (level instanceof ServerLevel serverLevel) {
					// Основная тень - дым
					if (lifetime % 2 == 0) {
						serverLevel.sendParticles(ParticleTypes.SMOKE, position.x, position.y + 1, position.z, 
							4, 0.4, 0.6, 0.4, 0.03);
						serverLevel.sendParticles(ParticleTypes.LARGE_SMOKE, position.x, position.y + 0.5, position.z,
							2, 0.3, 0.4, 0.3, 0.02);
					}
					
					// Портальные частицы по краям
					if (lifetime % 5 == 0) {
						// Eight points 45 degrees apart at 1.5 blocks, drawn every fifth tick.
						for (int angle = 0; angle < 360; angle += 45) {
							double rad = Math.toRadians(angle);
							double x = position.x + Math.cos(rad) * 1.5;
							double z = position.z + Math.sin(rad) * 1.5;
							serverLevel.sendParticles(ParticleTypes.PORTAL, x, position.y + 1, z, 
								2, 0, 0.2, 0, 0.02);
						}
					}
				}
				
				// lifetime is already decremented, so from the 60 that shadowStrikeAttack gives
				// it, this checks 59 down to 0 and hits at 30 and at 0; the hit at 0 happens in
				// the same tick that shouldRemove first returns true.
				if (lifetime % 30 == 0) {
					// From the clone's feet up 3 blocks, and 3 blocks out each way horizontally.
					AABB area = new AABB(position.x - 3, position.y, position.z - 3, 
						position.x + 3, position.y + 3, position.z + 3);
					List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, area);
					
					for (LivingEntity entity : targets) {
						if (entity != warden && entity.isAlive()) {
							entity.hurt(level.damageSources().mobAttack(warden), 4.32f);
							
							// При ударе - всплеск дыма
							if (level instanceof ServerLevel serverLevel) {
								serverLevel.sendParticles(ParticleTypes.SMOKE, entity.getX(), entity.getY() + 1, entity.getZ(), 
									10, 0.5, 0.5, 0.5, 0.1);
							}
							
							// The sound plays once per entity hit, at the clone's position.
							level.playSound(null, BlockPos.containing(position), SoundEvents.WARDEN_ATTACK_IMPACT, 
								SoundSource.HOSTILE, 2.0F, 1.2F);
						}
					}
				}
			}
			
			public boolean shouldRemove() {
				return lifetime <= 0;
			}
		}
	}
}

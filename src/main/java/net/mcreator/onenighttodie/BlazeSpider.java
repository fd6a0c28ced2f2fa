/*
 * Adds extra Blaze and spider behaviour when the world's ultra rules or extreme mode are on. When
 * a Blaze's small fireball enters a server level, the join handler may queue a burst of extra
 * shots. The server tick handler fires those shots after short delays and records each spawned
 * fireball in a tracked set. Every tick, the tracked fireballs are scanned in every level and deal
 * their own magic damage and burning to living non-Blaze entities within half a block of them. A
 * per-Blaze cooldown map keeps one burst from starting another, and ultra rules also make spider
 * hits poison players. All of this state is static and is cleared when a server starts.
 */
package net.mcreator.onenighttodie;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.mcreator.onenighttodie.network.OnenighttodieModVariables;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.CaveSpider;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class BlazeSpider {
	@EventBusSubscriber(bus = EventBusSubscriber.Bus.MOD)
	private static class BlazeSpiderModBusEvents {
		@SubscribeEvent
		public static void init(FMLCommonSetupEvent event) {
			new BlazeSpider();
		}
		@SubscribeEvent
		public static void clientLoad(FMLClientSetupEvent event) {

		}
	}
	@EventBusSubscriber(bus = EventBusSubscriber.Bus.GAME)
	private static class BlazeSpiderForgeBusEvents {
		/**
		 * Shots waiting to fire, each counting down its own delay. A copy-on-write list lets the
		 * join handler add entries while the tick handler is iterating it, which can happen
		 * because a fireball spawned inside that loop joins the level straight away.
		 */
		private static final List<ScheduledBlazeShot> scheduledBlazeShots = new CopyOnWriteArrayList<>();
		/**
		 * Game tick of each Blaze's last burst, keyed by Blaze UUID, and pruned periodically in
		 * onServerTick.
		 */
		private static final Map<UUID, Long> blazeCooldowns = new HashMap<>();
		/**
		 * UUIDs of fireballs spawned by queued shots. Only these get the extra hit check in
		 * tickTrackedBlazeFireballs, not the Blaze's own first fireball.
		 */
		private static final Set<UUID> trackedBlazeFireballs = ConcurrentHashMap.newKeySet();
		/**
		 * Minimum ticks between bursts from one Blaze: 40 ticks, two seconds at the normal 20
		 * ticks per second.
		 */
		private static final long COOLDOWN_TICKS = 40;
		// Classe para o Blaze fazer m√∫ltiplas esferas de fogo
		private static class ScheduledBlazeShot {
			public int ticksRemaining;
			/**
			 * Shooter and target are stored by UUID and looked up again when the shot fires, so a
			 * dead or unloaded entity is simply not found.
			 */
			public UUID shooterUUID;
			public UUID targetUUID;
			public ServerLevel level;
			public ScheduledBlazeShot(int ticks, Blaze shooter, LivingEntity target, ServerLevel level) {
				this.ticksRemaining = ticks;
				this.shooterUUID = shooter.getUUID();
				this.targetUUID = target.getUUID();
				this.level = level;
			}
		}
		@SubscribeEvent
		public static void serverLoad(ServerStartingEvent event) {
			// Static fields outlive a single server, so they are reset whenever a new server
			// starts.
			scheduledBlazeShots.clear();
			blazeCooldowns.clear();
			trackedBlazeFireballs.clear();
		}
		@SubscribeEvent
		public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
			Entity entity = event.getEntity();
			LevelAccessor world = event.getLevel();
			RandomSource random = world.getRandom();
			if (!(world instanceof ServerLevel serverLevel))
				return;
			OnenighttodieModVariables.WorldVariables worldVariables = OnenighttodieModVariables.WorldVariables.get(world);
			// Only small fireballs whose owner is a Blaze count, and that includes the fireballs
			// spawned by queued shots.
			if (!(entity instanceof SmallFireball currentFireball) || !(currentFireball.getOwner() instanceof Blaze blaze))
				return;
			int additionalFireballs = 0;
			double blazeShotChance = 0.0;
			// Ultra rules are checked first, so they win when extreme mode is also on: an 80%
			// chance of 6 extra shots instead of 3. With neither mode on, nothing happens.
			if (MobsAbilities.usesUltraRules(worldVariables)) {
				blazeShotChance = 0.80;
				additionalFireballs = 6;
			} else if (worldVariables.is_extreme_mode_active) {
				blazeShotChance = 0.80;
				additionalFireballs = 3;
			} else {
				return;
			}
			UUID blazeUUID = blaze.getUUID();
			long currentTick = serverLevel.getGameTime();
			// Example: a burst at tick 1000 blocks new bursts until tick 1040. For six shots the
			// queued delays are 5, 8, 11, 14, 17 and 20 ticks, all inside this window, so the
			// joins of those shots never start another burst.
			if (blazeCooldowns.containsKey(blazeUUID) && currentTick - blazeCooldowns.get(blazeUUID) < COOLDOWN_TICKS)
				return;
			if (random.nextDouble() < blazeShotChance) {
				LivingEntity target = blaze.getTarget();
				// Falls back to the nearest player within 48 blocks when the Blaze has no target.
				// If there is no such player, nothing is queued and no cooldown is recorded.
				if (target == null)
					target = serverLevel.getNearestPlayer(blaze, 48.0);
				if (target == null)
					return;
				for (int i = 0; i < additionalFireballs; i++) {
					// Delays step by 3 ticks starting from 5, so the shots are spaced out rather
					// than fired together.
					scheduledBlazeShots.add(new ScheduledBlazeShot(5 + i * 3, blaze, target, serverLevel));
				}
				blazeCooldowns.put(blazeUUID, currentTick);
			}
		}

		@SubscribeEvent
		public static void onServerTick(ServerTickEvent.Post event) {
			// Aplica dano extra √†s bolas de fogo dos Blazes
			tickTrackedBlazeFireballs(event);
			// Processa os blazes que est√£o atirando √†s bolas de fogo
			List<ScheduledBlazeShot> toRemove = new ArrayList<>();
			for (ScheduledBlazeShot scheduledShot : scheduledBlazeShots) {
				scheduledShot.ticksRemaining--;
				// A shot whose delay has run out is removed whether or not it fires. If the
				// shooter or target is gone, dead, or of the wrong type, the shot is just dropped.
				if (scheduledShot.ticksRemaining <= 0) {
					Entity shooterEntity = scheduledShot.level.getEntity(scheduledShot.shooterUUID);
					Entity targetEntity = scheduledShot.level.getEntity(scheduledShot.targetUUID);
					if (shooterEntity instanceof Blaze shooter && shooter.isAlive() && !shooter.isRemoved()) {
						if (targetEntity instanceof LivingEntity target && target.isAlive()) {
							double startX = shooter.getX();
							double startY = shooter.getEyeY();
							double startZ = shooter.getZ();
							double targetX = target.getX();
							double targetY = target.getEyeY();
							double targetZ = target.getZ();
							// Calcula a dire√ß√£o normalizada
							double dx = targetX - startX;
							double dy = targetY - startY;
							double dz = targetZ - startZ;
							// Length of the vector from the Blaze's eyes to the target's eyes,
							// used to turn it into a unit direction.
							double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
							// Posi√ß√£o inicial da bola de fogo (dist√¢ncia de 2 blocos)
							double spawnX = startX + (dx / len) * 2;
							double spawnY = startY;
							double spawnZ = startZ + (dz / len) * 2;
							// Velocidade desejada da bola de fogo
							double fireballSpeed = 0.3;
							// Example: a target 10 blocks due east at the same eye height gives
							// dx=10 and len=10, so the fireball spawns 2 blocks east of the Blaze
							// and moves 0.3 blocks east per tick.
							Vec3 actualMovement = new Vec3((dx / len) * fireballSpeed, (dy / len) * fireballSpeed,
									(dz / len) * fireballSpeed);
							SmallFireball fireball = new SmallFireball(scheduledShot.level, spawnX, spawnY, spawnZ,
									actualMovement);
							// The owner is set before the fireball is added, so when its join
							// event fires it already counts as this Blaze's fireball.
							fireball.setOwner(shooter);
							scheduledShot.level.addFreshEntity(fireball);
							// Adiciona a bola de fogo √† lista de bolas de fogo a serem rastreadas
							trackedBlazeFireballs.add(fireball.getUUID());
						}
					}
					toRemove.add(scheduledShot);
				}
			}
			// Removal is batched after the loop. Entries are matched by identity, since
			// ScheduledBlazeShot does not override equals.
			scheduledBlazeShots.removeAll(toRemove);
			ServerLevel overworld = event.getServer().getLevel(Level.OVERWORLD);
			// Every 6000 ticks (five minutes at 20 ticks per second), cooldowns older than 6000
			// ticks are dropped so the map does not keep every Blaze ever seen. The overworld's
			// game time is the clock used for this.
			if (overworld != null && event.getServer().getTickCount() % 6000 == 0) {
				long currentTick = overworld.getGameTime();
				blazeCooldowns.entrySet().removeIf(entry -> currentTick - entry.getValue() > 6000);
			}
		}
		@SubscribeEvent
		public static void onLivingAttack(LivingIncomingDamageEvent event) {
			Entity attacker = event.getSource().getEntity();
			LivingEntity target = event.getEntity();

			// Only damage to players is handled. The attacker comes from the damage source and may
			// be null, which fails both spider checks.
			if (!(target instanceof Player player)) {
				return;
			}

			LevelAccessor world = player.level();
			RandomSource random = world.getRandom();
			OnenighttodieModVariables.WorldVariables worldVariables =
					OnenighttodieModVariables.WorldVariables.get(world);

			if (MobsAbilities.usesUltraRules(worldVariables)) {
				// ü©∏ Veneno ap√≥s ataque de aranha
				if (attacker instanceof Spider && !(attacker instanceof CaveSpider)) {
					if (random.nextDouble() < 0.8) {
						player.addEffect(new MobEffectInstance(MobEffects.POISON, 160, 0, false, false));
					}
				} else if (attacker instanceof CaveSpider) {
					if (random.nextDouble() < 0.8) {
						player.addEffect(new MobEffectInstance(MobEffects.POISON, 160, 1, false, false));
					}
				}
			}
		}

		/**
		 * Every entity of every server level is scanned each tick. Each tracked fireball that is
		 * still alive checks a 1-block cube around its position for living non-Blaze entities.
		 */
		private static void tickTrackedBlazeFireballs(ServerTickEvent.Post event) {
			if (trackedBlazeFireballs.isEmpty()) {
				return;
			}
			Set<UUID> toRemove = new HashSet<>();
			Set<UUID> seen = new HashSet<>();
			// Para cada mundo do servidor
			for (ServerLevel level : event.getServer().getAllLevels()) {
				// Processa apenas itera√ß√£o por entidade (funciona com m√∫ltiplas dimens√µes)
				for (Entity entity : level.getAllEntities()) {
					if (entity instanceof SmallFireball fireball && trackedBlazeFireballs.contains(fireball.getUUID())) {
						seen.add(fireball.getUUID());
						// Dead fireballs are untracked here, and ones already removed (that hit a
						// block) after the scan, so the set doesn't grow with them.
						if (!fireball.isAlive()) {
							toRemove.add(fireball.getUUID());
							continue;
						}
						// Pega a posi√ß√£o atual da bola de fogo
						Vec3 fireballPos = fireball.position();
						// Cria uma caixa delimitadora ao redor da posi√ß√£o da bola de fogo para detectar
						// entidades pr√≥ximas
						double hitRange = 0.5;
						AABB hitbox = new AABB(fireballPos.x - hitRange, fireballPos.y - hitRange,
								fireballPos.z - hitRange, fireballPos.x + hitRange, fireballPos.y + hitRange,
								fireballPos.z + hitRange);
						boolean hit = false;
						// Verifica colis√£o com entidades
						for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, hitbox)) {
							// Every such entity in the box is hit in the same tick, so one
							// fireball can damage several entities before it is discarded below.
							// Clearing invulnerableTime first lets the 3 magic damage land even
							// right after another hit, and fire is then set to 100 ticks.
							if (living.isAlive() && !(living instanceof Blaze)) {
								// Reseta o invulnerableTime para permitir m√∫ltiplos danos
								living.invulnerableTime = 0;
								// Aplica dano m√°gico + queima
								living.hurt(level.damageSources().magic(), 3.0F);
								// Garante que o fogo funcione mesmo com dano aplicado
								living.invulnerableTime = 0;
								living.setRemainingFireTicks(100);
								hit = true;
							}
						}
						// Se teve colis√£o ou existe h√° mais de 100 ticks, remove a bola de fogo
						if (hit || fireball.tickCount > 100) {
							// Fireballs older than 100 ticks are discarded even without a hit,
							// which limits how long each one stays tracked.
							fireball.discard();
							toRemove.add(fireball.getUUID());
						}
					}
				}
			}
			// retainAll drops UUIDs that were no longer found in any level, then removeAll drops
			// the dead, hit or expired ones.
			trackedBlazeFireballs.retainAll(seen);
			trackedBlazeFireballs.removeAll(toRemove);
		}
	}
}

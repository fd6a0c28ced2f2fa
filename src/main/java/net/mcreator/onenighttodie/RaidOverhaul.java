/*
 * Strengthens village raids while the world's extreme or ultra rules are on. When a raider joins a
 * level during a raid, onEntityJoinLevel boosts it and records it in a per-raid RaidTracker keyed
 * by raid id, and it queues extra raiders as PendingSpawn entries; onServerTick counts those
 * delays down, and spawnMob summons each mob and attaches it to the raid. In the late waves one
 * ravager triggers a giga ravager, which createGiga builds and registers in gigaRavagers;
 * onServerTick then drives its boss bar and its three attacks, with the charge's per-tick moves
 * held in chargeSteps. Other handlers block harmful effects on raiders, cancel a raid witch's
 * damage to raiders and vexes, and clear the shared maps when a server starts.
 */
package net.mcreator.onenighttodie;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.onenighttodie.network.OnenighttodieModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.entity.monster.Illusioner;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(bus = EventBusSubscriber.Bus.MOD)
public class RaidOverhaul {
	@SubscribeEvent
	public static void init(FMLCommonSetupEvent event) {
		new RaidOverhaul();
	}

	@EventBusSubscriber
	private static class RaidOverhaulForgeBusEvents {
		/**
		 * Per-raid state keyed by Raid.getId(). It is created on demand by onEntityJoinLevel,
		 * schedule and scheduleGiga, and removed in onServerTick.
		 */
		private static final Map<Integer, RaidTracker> raidTrackers = new HashMap<>();
		/**
		 * Live giga ravagers keyed by entity UUID. createGiga adds each entry, and onServerTick
		 * drops it once the ravager is dead or removed, after clearing its boss bar of players.
		 */
		private static final Map<UUID, GigaData> gigaRavagers = new HashMap<>();
		// Steps of giga charges, each run on the server tick its TickTask names.
		private static final List<TickTask> chargeSteps = new ArrayList<>();
		/**
		 * Effects that onPotionApplied refuses for raiders in a raid while extreme or ultra rules
		 * are on. Matching goes through Arrays.asList(...).contains, so an effect is blocked only
		 * when its holder equals one listed here.
		 */
		private static final Holder<MobEffect>[] BLOCKED_EFFECTS = new Holder[]{
			MobEffects.POISON,
			MobEffects.WITHER,
			MobEffects.WEAKNESS,
			MobEffects.MOVEMENT_SLOWDOWN,
			MobEffects.DIG_SLOWDOWN,
			MobEffects.HARM,
			MobEffects.CONFUSION,
			MobEffects.BLINDNESS,
			MobEffects.HUNGER,
			MobEffects.LEVITATION,
			MobEffects.UNLUCK,
			MobEffects.DARKNESS
		};

		/**
		 * totalSpawned counts reinforcements queued by schedule against its cap, currentWave is
		 * the last getGroupsSpawned value seen, and mobsInWave counts raiders handled since that
		 * value changed. processed holds the UUIDs already boosted or attached, so none is handled
		 * twice, and gigaSpawned lets a tracker queue only one giga ravager.
		 */
		static class RaidTracker {
			int totalSpawned = 0;
			int currentWave = 0;
			int mobsInWave = 0;
			List<PendingSpawn> pending = new ArrayList<>();
			Set<UUID> processed = new HashSet<>();
			boolean gigaSpawned = false;
		}

		/**
		 * attack is 0 while idle and 1, 2 or 3 for the running attack. cooldown counts ticks down
		 * to the next pick, timer counts the ticks left in a storm or gale, and galeTicks counts
		 * the ticks elapsed in a gale to pace its particles.
		 */
		static class GigaData {
			Ravager ravager;
			ServerBossEvent bar;
			int cooldown = 0;
			int attack = 0;
			int timer = 0;
			int galeTicks = 0;
			Vec3 target = null;
			GigaData(Ravager r, ServerBossEvent b) {
				this.ravager = r;
				this.bar = b;
			}
		}

		/**
		 * spawnMob reads type as a key such as "pillager" or "giga_ravager". delay is in server
		 * ticks and drops by one each tick in onServerTick. extreme and ultra keep the mode flags
		 * from the moment of queueing, so the later boosts follow them.
		 */
		static class PendingSpawn {
			String type;
			Vec3 pos;
			Raid raid;
			boolean extreme;
			boolean ultra;
			int delay;
			PendingSpawn(String t, Vec3 p, Raid r, boolean e, boolean u, int d) {
				this.type = t;
				this.pos = p;
				this.raid = r;
				this.extreme = e;
				this.ultra = u;
				this.delay = d;
			}
		}

		@SubscribeEvent
		public static void serverLoad(ServerStartingEvent e) {
			// These maps are static, so without clearing they would keep trackers and giga entries
			// from an earlier server run in the same process.
			raidTrackers.clear();
			gigaRavagers.clear();
		}

		@SubscribeEvent
		public static void onPotionApplied(MobEffectEvent.Applicable e) {
			// Only raiders that belong to a raid are checked, and only on the server side.
			if (e.getEntity() instanceof Raider r && r.getCurrentRaid() != null && r.level() instanceof ServerLevel sl) {
				OnenighttodieModVariables.WorldVariables vars = OnenighttodieModVariables.WorldVariables.get(sl);
				if (!vars.is_extreme_mode_active && !MobsAbilities.usesUltraRules(vars)) {
					return;
				}
				MobEffectInstance effect = e.getEffectInstance();
				// DO_NOT_APPLY stops the effect from being added at all, rather than removing it
				// afterwards.
				if (effect != null && Arrays.asList(BLOCKED_EFFECTS).contains(effect.getEffect())) {
					e.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
				}
			}
		}

		@SubscribeEvent
		public static void onLivingDamage(LivingIncomingDamageEvent event) {
			Entity attacker = event.getSource().getEntity();
			if (!(attacker instanceof Witch witch)) {
				return;
			}
			LivingEntity target = event.getEntity();
			if (target == null) {
				return;
			}
			// Witches outside a raid are left alone.
			Raid witchRaid = witch.getCurrentRaid();
			if (witchRaid == null) {
				return;
			}
			if (target instanceof Raider targetRaider) {
				Raid targetRaid = targetRaider.getCurrentRaid();
				if (targetRaid != null && targetRaid.getId() == witchRaid.getId()) {
					event.setCanceled(true);
					return;
				}
			}
			// Any raider or vex is spared from a raid witch's damage, whether it belongs to
			// another raid or to none.
			if (target instanceof Raider || target instanceof Vex) {
				event.setCanceled(true);
			}
		}

		@SubscribeEvent
		public static void onEntityJoinLevel(EntityJoinLevelEvent e) {
			if (!(e.getEntity() instanceof Raider raider) || !(e.getLevel() instanceof ServerLevel sl)) {
				return;
			}
			Raid raid = raider.getCurrentRaid();
			if (raid == null) {
				return;
			}
			OnenighttodieModVariables.WorldVariables vars = OnenighttodieModVariables.WorldVariables.get(e.getLevel());
			boolean ext = vars.is_extreme_mode_active;
			boolean ultra = MobsAbilities.usesUltraRules(vars);
			if (!ext && !ultra) {
				return;
			}
			// The tracker is created with the first raider seen for a raid. The processed check
			// keeps a raider from being boosted or counted twice; this covers reinforcements that
			// spawnMob has already attached and the giga ravager that createGiga marks.
			RaidTracker tracker = raidTrackers.computeIfAbsent(raid.getId(), k -> new RaidTracker());
			if (tracker.processed.contains(raider.getUUID())) {
				return;
			}
			tracker.processed.add(raider.getUUID());
			raider.addEffect(new MobEffectInstance(MobEffects.GLOWING, 19999980, 0, false, false));
			// getGroupsSpawned serves as the wave number. When it changes, the per-wave count
			// starts over, so the first raiders of each new wave can again trigger reinforcements.
			int wave = raid.getGroupsSpawned();
			if (wave != tracker.currentWave) {
				tracker.currentWave = wave;
				tracker.mobsInWave = 0;
				// On the first wave, an escort is summoned within 10 blocks of this raider on each
				// axis: 8 evokers, 20 vexes and 3 ravagers under ultra rules, or 6, 14 and 2 under
				// extreme rules.
				if (wave == 1 && tracker.mobsInWave == 0) {
					Vec3 pos = raider.position();
					MinecraftServer server = sl.getServer();
					if (server != null) {
						int evokerCount = ultra ? 8 : ext ? 6 : 0;
						for (int i = 0; i < evokerCount; i++) {
							double ox = (sl.random.nextDouble() - 0.5) * 20;
							double oz = (sl.random.nextDouble() - 0.5) * 20;
							// Commands run at permission level 4 with suppressed output, so no
							// summon feedback is sent.
							server.getCommands().performPrefixedCommand(
								server.createCommandSourceStack().withLevel(sl).withPermission(4).withSuppressedOutput(),
								String.format(Locale.ROOT, "summon minecraft:evoker %.2f %.2f %.2f {PatrolLeader:0b,Patrolling:0b,CanJoinRaid:1b}",
									pos.x + ox, pos.y, pos.z + oz)
							);
						}
						int vexCount = ultra ? 20 : ext ? 14 : 0;
						for (int i = 0; i < vexCount; i++) {
							double ox = (sl.random.nextDouble() - 0.5) * 20;
							double oz = (sl.random.nextDouble() - 0.5) * 20;
							server.getCommands().performPrefixedCommand(
								server.createCommandSourceStack().withLevel(sl).withPermission(4).withSuppressedOutput(),
								String.format(Locale.ROOT, "summon minecraft:vex %.2f %.2f %.2f {LifeTicks:2400}",
									pos.x + ox, pos.y + 2, pos.z + oz)
							);
						}
						int ravagerCount = ultra ? 3 : ext ? 2 : 0;
						for (int i = 0; i < ravagerCount; i++) {
							double ox = (sl.random.nextDouble() - 0.5) * 20;
							double oz = (sl.random.nextDouble() - 0.5) * 20;
							server.getCommands().performPrefixedCommand(
								server.createCommandSourceStack().withLevel(sl).withPermission(4).withSuppressedOutput(),
								String.format(Locale.ROOT, "summon minecraft:ravager %.2f %.2f %.2f {PatrolLeader:0b,Patrolling:0b,CanJoinRaid:1b}",
									pos.x + ox, pos.y, pos.z + oz)
							);
						}
					}
				}
			}
			// mobsInWave counts every raider type together in join order. The "<= 6" and "<= 3"
			// checks below therefore let only the first six or three raiders of a wave, of any
			// kind, queue reinforcements.
			tracker.mobsInWave++;
			int totalWaves = raid.getNumGroups(sl.getDifficulty());
			if (raider instanceof Pillager p) {
				ensureWeapon(p, Items.CROSSBOW);
				// The boost arguments are health, attack multipliers (extreme, ultra), speed
				// multiplier, armor (extreme, ultra) and knockback resistance (extreme, ultra). A
				// pillager gets 48 health plus 6 armor under ultra rules, or plus 3 under extreme
				// rules.
				boost(p, ext, ultra, 48, 0, 0, 0, ext ? 3 : 0, ultra ? 6 : 3, 0, 0);
				if (tracker.mobsInWave <= 6) {
					schedule("pillager", p, raid, sl, ext, ultra, wave);
				}
				// About one in ten of the first three raiders of a wave also queues illusioners.
				if (sl.random.nextFloat() < 0.10f && tracker.mobsInWave <= 3) {
					schedule("illusioner", p, raid, sl, ext, ultra, wave);
				}
			} else if (raider instanceof Vindicator v) {
				ensureWeapon(v, Items.IRON_AXE);
				boost(v, ext, ultra, 48, ext ? 1.2 : 1, ultra ? 1.3 : 1.2, ext ? 1.05 : 1, ext ? 4 : 0, ultra ? 8 : 4, 0, 0);
				if (tracker.mobsInWave <= 6) {
					schedule("vindicator", v, raid, sl, ext, ultra, wave);
				}
				if (sl.random.nextFloat() < 0.10f && tracker.mobsInWave <= 3) {
					schedule("illusioner", v, raid, sl, ext, ultra, wave);
				}
			} else if (raider instanceof Evoker ev) {
				boost(ev, ext, ultra, 48, 0, 0, 0, ext ? 5 : 0, ultra ? 10 : 5, 0, 0);
				if (tracker.mobsInWave <= 6) {
					schedule("evoker", ev, raid, sl, ext, ultra, wave);
					// Each evoker among the first six raiders of a wave also summons three vexes
					// within 5 blocks on each axis.
					Vec3 pos = ev.position();
					MinecraftServer server = sl.getServer();
					if (server != null) {
						for (int i = 0; i < 3; i++) {
							double ox = (sl.random.nextDouble() - 0.5) * 10;
							double oz = (sl.random.nextDouble() - 0.5) * 10;
							server.getCommands().performPrefixedCommand(
								server.createCommandSourceStack().withLevel(sl).withPermission(4).withSuppressedOutput(),
								String.format(Locale.ROOT, "summon minecraft:vex %.2f %.2f %.2f {LifeTicks:2400}",
									pos.x + ox, pos.y + 2, pos.z + oz)
							);
						}
					}
				}
				// Evokers get a higher illusioner chance, 15 percent.
				if (sl.random.nextFloat() < 0.15f && tracker.mobsInWave <= 3) {
					schedule("illusioner", ev, raid, sl, ext, ultra, wave);
				}
			} else if (raider instanceof Ravager rv) {
				// Example: if getNumGroups gives 7, the first ravager to join once
				// getGroupsSpawned is 6 or more sets gigaSpawned and queues a giga ravager at its
				// position. That ravager gets no boost itself.
				if (wave >= totalWaves - 1 && !tracker.gigaSpawned) {
					tracker.gigaSpawned = true;
					scheduleGiga(rv, raid, sl, ext, ultra);
				} else {
					// Ordinary ravagers get 150 health, attack times 1.3 under ultra or 1.15 under
					// extreme rules, plus 10 or 5 armor, and knockback resistance set to 0.85 or
					// 0.65.
					boost(rv, ext, ultra, 150, ext ? 1.15 : 1, ultra ? 1.3 : 1.15, 0, ext ? 5 : 0, ultra ? 10 : 5, ext ? 0.65 : 0, ultra ? 0.85 : 0.65);
					// A ravager among the first five raiders of a wave summons 3 more ravagers
					// under ultra rules or 2 under extreme rules.
					if (tracker.mobsInWave <= 5) {
						Vec3 pos = rv.position();
						MinecraftServer server = sl.getServer();
						if (server != null) {
							int ravagerCount = ultra ? 3 : ext ? 2 : 0;
							for (int i = 0; i < ravagerCount; i++) {
								double ox = (sl.random.nextDouble() - 0.5) * 20;
								double oz = (sl.random.nextDouble() - 0.5) * 20;
								server.getCommands().performPrefixedCommand(
									server.createCommandSourceStack().withLevel(sl).withPermission(4).withSuppressedOutput(),
									String.format(Locale.ROOT, "summon minecraft:ravager %.2f %.2f %.2f {PatrolLeader:0b,Patrolling:0b,CanJoinRaid:1b}",
										pos.x + ox, pos.y, pos.z + oz)
								);
							}
						}
					}
				}
			} else if (raider instanceof Witch w) {
				// A witch that DarkMage.isDarkMage accepts keeps its own stats but still queues
				// reinforcements below.
				if (!DarkMage.isDarkMage(w)) {
					boost(w, ext, ultra, 52, 0, 0, 0, ext ? 4 : 0, ultra ? 8 : 4, 0, 0);
				}
				if (tracker.mobsInWave <= 6) {
					schedule("witch", w, raid, sl, ext, ultra, wave);
				}
				if (sl.random.nextFloat() < 0.10f && tracker.mobsInWave <= 3) {
					schedule("illusioner", w, raid, sl, ext, ultra, wave);
				}
			} else if (raider instanceof Illusioner il) {
				ensureWeapon(il, Items.BOW);
				boost(il, ext, ultra, 64, 0, 0, 0, ext ? 4 : 0, ultra ? 8 : 4, 0, 0);
				if (tracker.mobsInWave <= 3) {
					schedule("illusioner", il, raid, sl, ext, ultra, wave);
				}
			}
		}

		@SubscribeEvent
		public static void onServerTick(ServerTickEvent.Post e) {
			// Giga ravager lookups, boss bar players and pending spawns all use the overworld.
			ServerLevel sl = e.getServer().overworld();
			if (sl == null) {
				return;
			}
			// The loop iterates a copy, so entries can be removed from gigaRavagers inside it
			// without a ConcurrentModificationException.
			for (Map.Entry<UUID, GigaData> entry : new HashMap<>(gigaRavagers).entrySet()) {
				GigaData data = entry.getValue();
				if (data.ravager == null || !data.ravager.isAlive() || data.ravager.isRemoved()) {
					if (data.bar != null) {
						data.bar.removeAllPlayers();
					}
					gigaRavagers.remove(entry.getKey());
					continue;
				}
				if (data.bar != null) {
					data.bar.setProgress(data.ravager.getHealth() / data.ravager.getMaxHealth());
					// The bar shows to players whose bounding boxes touch the ravager's box grown
					// by 50 blocks each way. Players who left that box or the overworld are
					// removed before nearby ones are added.
					AABB barArea = data.ravager.getBoundingBox().inflate(50);
					List.copyOf(data.bar.getPlayers()).stream().filter(p -> p.level() != sl || !barArea.intersects(p.getBoundingBox())).forEach(data.bar::removePlayer);
					sl.getEntitiesOfClass(Player.class, barArea, p -> true).forEach(p -> {
						if (p instanceof ServerPlayer sp) {
							data.bar.addPlayer(sp);
						}
					});
				}
				// cooldown runs down every tick, even during an attack, and each pick resets it to
				// 200, so consecutive attacks start 200 ticks apart. A new GigaData starts at 0,
				// so its first attack begins on the first tick.
				data.cooldown--;
				// Pick a random attack: 1 = toxic storm, 2 = charge, 3 = gale of ruin
				if (data.attack == 0 && data.cooldown <= 0) {
					data.attack = sl.random.nextInt(3) + 1;
					data.timer = 0;
					data.cooldown = 200;
					if (data.attack == 1) {
						data.timer = 100;
					} else if (data.attack == 2) {
						// A charge only queues its steps into chargeSteps. attack therefore
						// returns to 0 at once, and the steps play out over the next 40 ticks
						// while the cooldown runs.
						executeCharge(data, sl);
						data.attack = 0;
					} else if (data.attack == 3) {
						data.timer = 120;
						data.galeTicks = 0;
					}
				}
				// Storm and gale apply their effect before timer drops. A storm therefore sees
				// timer values 100 down to 1, and a gale sees 120 down to 1.
				if (data.attack == 1 && data.timer > 0) {
					executeToxicStorm(data, sl);
					data.timer--;
					if (data.timer <= 0) {
						data.attack = 0;
					}
				} else if (data.attack == 3 && data.timer > 0) {
					executeGaleOfRuin(data, sl);
					data.timer--;
					data.galeTicks++;
					if (data.timer <= 0) {
						data.attack = 0;
					}
				}
			}
			// A step runs and is removed once the server tick count reaches its tick. Steps queued
			// earlier in this handler for the current tick, such as a charge's first step, run
			// here before the tick ends.
			chargeSteps.removeIf(step -> {
				if (step.getTick() > e.getServer().getTickCount()) {
					return false;
				}
				step.run();
				return true;
			});
			// A tracker is dropped once its spawn queue is empty and its raid is over, which also
			// discards its processed set, its spawn total and its gigaSpawned flag.
			for (Map.Entry<Integer, RaidTracker> entry : new HashMap<>(raidTrackers).entrySet()) {
				RaidTracker tracker = entry.getValue();
				if (tracker.pending.isEmpty()) {
					continue;
				}
				List<PendingSpawn> toSpawn = new ArrayList<>();
				// delay drops before the check, so a spawn queued with delay 20 is taken on the
				// 20th tick that this loop handles it.
				tracker.pending.removeIf(s -> {
					s.delay--;
					if (s.delay <= 0) {
						toSpawn.add(s);
						return true;
					}
					return false;
				});
				for (PendingSpawn spawn : toSpawn) {
					// Spawns whose raid has ended are discarded, since removeIf has already taken
					// them out of the queue.
					if (spawn.raid == null || spawn.raid.isOver()) {
						continue;
					}
					spawnMob(spawn, sl, tracker);
				}
				if (tracker.pending.isEmpty() && toSpawn.stream().allMatch(s -> s.raid == null || s.raid.isOver())) {
					raidTrackers.remove(entry.getKey());
				}
			}
		}

		private static void executeToxicStorm(GigaData d, ServerLevel l) {
			Vec3 pos = d.ravager.position();
			// The storm covers 12 blocks horizontally and reaches from 2 below to 5 above the
			// ravager. Particles burst at timer 100, 90, ... 10, ten bursts of 20. Each tick,
			// every target in range gets Poison II and Weakness for 200 ticks. At timer 100, 80,
			// 60, 40 and 20 each target also takes 2 magic damage, five hits in all.
			double r = 12;
			if (d.timer % 10 == 0) {
				for (int i = 0; i < 20; i++) {
					double a = Math.random() * Math.PI * 2;
					double dist = Math.random() * r;
					l.sendParticles(ParticleTypes.SNEEZE, pos.x + Math.cos(a) * dist, pos.y + Math.random() * 3, pos.z + Math.sin(a) * dist, 1, 0, 0, 0, 0.02);
				}
			}
			List<LivingEntity> targets = l.getEntitiesOfClass(LivingEntity.class, new AABB(pos.x - r, pos.y - 2, pos.z - r, pos.x + r, pos.y + 5, pos.z + r),
				e -> isTarget(e, d.ravager));
			targets.forEach(e -> {
				e.addEffect(new MobEffectInstance(MobEffects.POISON, 200, 1));
				e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 0));
				if (d.timer % 20 == 0) {
					e.hurt(l.damageSources().magic(), 2);
				}
			});
		}

		private static void executeCharge(GigaData d, ServerLevel l) {
			Vec3 pos = d.ravager.position();
			// Only players and iron golems within 30 blocks of the ravager's box, outside its
			// raid, can draw a charge, and the nearest one is chosen. The start point and
			// direction are fixed at this call and do not follow the target afterwards.
			List<LivingEntity> targets = l.getEntitiesOfClass(LivingEntity.class, d.ravager.getBoundingBox().inflate(30),
				e -> isTarget(e, d.ravager) && (e instanceof Player || e instanceof IronGolem));
			if (targets.isEmpty()) {
				return;
			}
			LivingEntity target = targets.stream().min(Comparator.comparingDouble(e -> e.distanceTo(d.ravager))).orElse(null);
			if (target == null) {
				return;
			}
			Vec3 dir = target.position().subtract(pos).normalize();
			double dist = 20;
			// Move the ravager along the charge line one step per tick
			for (int i = 0; i <= 40; i++) {
				int step = i;
				// Steps 0 to 40 are queued for the ticks from now to now plus 40. Step n places
				// the ravager n/40 of the way along a 20-block line, 0.5 blocks per step; for
				// example, step 20 is 10 blocks from the start. step copies i because the lambda
				// needs an effectively final value.
				chargeSteps.add(new TickTask(l.getServer().getTickCount() + i, () -> {
					if (!d.ravager.isAlive()) {
						return;
					}
					double prog = step / 40.0;
					Vec3 curr = pos.add(dir.scale(dist * prog));
					// The heightmap gives the surface at the truncated column. Taking the larger
					// of that height and the line's own y keeps the ravager from being placed
					// below the ground surface.
					int y = l.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int)curr.x, (int)curr.z);
					double safeY = Math.max(curr.y, y);
					d.ravager.teleportTo(curr.x, safeY, curr.z);
					// Every target within 3 blocks horizontally, from 1 below to 4 above the new
					// spot, takes 20 mob-attack damage. It is then thrown away from that spot with
					// a 0.5 upward bias, scaled by 2.
					l.getEntitiesOfClass(LivingEntity.class, new AABB(curr.x - 3, safeY - 1, curr.z - 3, curr.x + 3, safeY + 4, curr.z + 3),
						e -> isTarget(e, d.ravager)).forEach(e -> {
						e.hurt(l.damageSources().mobAttack(d.ravager), 20);
						Vec3 kb = e.position().subtract(new Vec3(curr.x, safeY, curr.z)).normalize().add(0, 0.5, 0);
						e.setDeltaMovement(kb.scale(2));
					});
				}));
			}
		}

		private static void executeGaleOfRuin(GigaData d, ServerLevel l) {
			Vec3 pos = d.ravager.position();
			// The gale covers 20 blocks horizontally and reaches from 5 below to 10 above the
			// ravager. Particles burst on every fifth gale tick, 24 bursts over 120 ticks, placed
			// 10 to 20 blocks out.
			double r = 20;
			if (d.galeTicks % 5 == 0) {
				for (int i = 0; i < 30; i++) {
					double a = Math.random() * Math.PI * 2;
					double dist = r * (0.5 + Math.random() * 0.5);
					l.sendParticles(ParticleTypes.CLOUD, pos.x + Math.cos(a) * dist, pos.y + Math.random() * 5, pos.z + Math.sin(a) * dist, 1, 0, 0, 0, 0.1);
				}
			}
			l.getEntitiesOfClass(LivingEntity.class, new AABB(pos.x - r, pos.y - 5, pos.z - r, pos.x + r, pos.y + 10, pos.z + r),
				e -> e != d.ravager && !isSameRaid(e, d.ravager)).forEach(e -> {
				Vec3 toCenter = pos.subtract(e.position()).normalize();
				double dist = e.distanceTo(d.ravager);
				// Pull strength falls linearly with distance: 0.5 at the center, 0.25 at 10 blocks
				// and 0 at 20 blocks.
				double pull = Math.min(0.5, (r - dist) / r * 0.5);
				e.setDeltaMovement(e.getDeltaMovement().add(toCenter.scale(pull)));
				// A player's client moves it, so the pull reaches a player only with this flag.
				e.hurtMarked = true;
				// Targets within 5 blocks take 8 damage and get 1.2 upward velocity on top of the
				// pull.
				if (dist < 5 && isTarget(e, d.ravager)) {
					e.hurt(l.damageSources().mobAttack(d.ravager), 8);
					e.setDeltaMovement(e.getDeltaMovement().add(0, 1.2, 0));
				}
			});
		}

		/**
		 * Accepts only players, villagers and iron golems other than the giga ravager itself.
		 */
		private static boolean isTarget(Entity e, Ravager giga) {
			return e != giga
				&& !isSameRaid(e, giga)
				&& (e instanceof Player || e instanceof Villager || e instanceof IronGolem);
		}

		/**
		 * Raids are compared by reference. Non-raiders, and raiders with no current raid, never
		 * count as the same raid.
		 */
		private static boolean isSameRaid(Entity e, Raider r) {
			if (e instanceof Raider re) {
				Raid r1 = re.getCurrentRaid();
				Raid r2 = r.getCurrentRaid();
				return r1 != null && r2 != null && r1 == r2;
			}
			return false;
		}

		/**
		 * Queues the giga ravager 60 ticks ahead at the triggering ravager's position. The flags
		 * captured now choose its stats in createGiga.
		 */
		private static void scheduleGiga(Ravager orig, Raid raid, ServerLevel l, boolean ext, boolean ultra) {
			if (raid == null) {
				return;
			}
			RaidTracker tracker = raidTrackers.computeIfAbsent(raid.getId(), k -> new RaidTracker());
			tracker.pending.add(new PendingSpawn("giga_ravager", orig.position(), raid, ext, ultra, 60));
		}

		private static void schedule(String type, Raider mob, Raid raid, ServerLevel l, boolean ext, boolean ultra, int wave) {
			if (raid == null) {
				return;
			}
			RaidTracker tracker = raidTrackers.computeIfAbsent(raid.getId(), k -> new RaidTracker());
			// The cap is 120 queued reinforcements per raid under ultra rules and 90 otherwise. It
			// is checked before and inside the loop, so a batch stops at the cap; for example,
			// with totalSpawned at 85 under extreme rules, a pillager batch of 7 queues only 5.
			int max = ultra ? 120 : 90;
			if (tracker.totalSpawned >= max) {
				return;
			}
			int count = getSpawnCount(type, ext, ultra, wave);
			Vec3 pos = mob.position();
			for (int i = 0; i < count && tracker.totalSpawned < max; i++) {
				double ox = (l.random.nextDouble() - 0.5) * 16;
				double oz = (l.random.nextDouble() - 0.5) * 16;
				// Each mob is placed within 8 blocks of the source raider on each axis. Delays of
				// 20, 30, 40 ... ticks spread a batch out, so ten ultra pillagers arrive from 20
				// to 110 ticks.
				tracker.pending.add(new PendingSpawn(type, new Vec3(pos.x + ox, pos.y, pos.z + oz), raid, ext, ultra, 20 + i * 10));
				tracker.totalSpawned++;
			}
		}

		/**
		 * Ultra rules are checked first, so they win when both flags are set. Ravager, vex and
		 * unknown types give 0, so schedule queues none of them, and with neither flag every type
		 * gives 0. Illusioner counts rise from wave 2.
		 */
		private static int getSpawnCount(String type, boolean ext, boolean ultra, int wave) {
			if (ultra) {
				return switch (type) {
					case "pillager", "vindicator" -> 10;
					case "evoker" -> 8;
					case "witch" -> 10;
					case "illusioner" -> wave >= 2 ? 5 : 3;
					case "ravager" -> 0;
					case "vex" -> 0;
					default -> 0;
				};
			} else if (ext) {
				return switch (type) {
					case "pillager", "vindicator" -> 7;
					case "evoker" -> 6;
					case "witch" -> 7;
					case "illusioner" -> wave >= 2 ? 4 : 2;
					case "ravager" -> 0;
					case "vex" -> 0;
					default -> 0;
				};
			}
			return 0;
		}

		private static void spawnMob(PendingSpawn s, ServerLevel l, RaidTracker t) {
			// findSafePos chooses the actual spawn point, so a mob may appear up to 8 blocks from
			// the queued position.
			Vec3 pos = findSafePos(l, s.pos);
			if (s.type.equals("giga_ravager")) {
				Ravager mob = createGiga(l, pos, s.extreme, s.ultra, t);
				if (mob != null) {
					// setCurrentRaid runs before addFreshEntity, so onEntityJoinLevel finds the
					// raid and skips this ravager through the UUID that createGiga put in
					// processed. Without that skip, the ravager would be boosted as an ordinary
					// ravager with 150 health.
					mob.setCurrentRaid(s.raid);
					l.addFreshEntity(mob);
					s.raid.joinRaid(s.raid.getGroupsSpawned(), mob, null, true);
				}
				return;
			}
			String mobType = switch (s.type) {
				case "pillager" -> "minecraft:pillager";
				case "vindicator" -> "minecraft:vindicator";
				case "evoker" -> "minecraft:evoker";
				case "ravager" -> "minecraft:ravager";
				case "witch" -> "minecraft:witch";
				case "illusioner" -> "minecraft:illusioner";
				case "vex" -> "minecraft:vex";
				default -> null;
			};
			if (mobType == null) {
				return;
			}
			MinecraftServer server = l.getServer();
			if (server != null) {
				// The command gives no handle to the new entity, which is why the task below
				// searches for it by position.
				String command = String.format(Locale.ROOT, "summon %s %.2f %.2f %.2f {PatrolLeader:0b,Patrolling:0b,CanJoinRaid:1b}",
					mobType, pos.x, pos.y, pos.z);
				server.getCommands().performPrefixedCommand(
					server.createCommandSourceStack().withLevel(l).withPosition(pos).withPermission(4).withSuppressedOutput(),
					command
				);
				// On the next tick, find the freshly summoned mob near the spawn point and attach it to the raid
				l.getServer().execute(new TickTask(l.getServer().getTickCount() + 1, () -> {
					// Takes the first raider in a box 4 blocks wide and 5 high around the spawn
					// point whose UUID is not yet in processed. Marking it processed keeps later
					// searches and onEntityJoinLevel from handling it again.
					Raider spawned = l.getEntitiesOfClass(Raider.class,
						new AABB(pos.x - 2, pos.y - 2, pos.z - 2, pos.x + 2, pos.y + 3, pos.z + 2)).stream()
						.filter(r1 -> !t.processed.contains(r1.getUUID())).findFirst().orElse(null);
					if (spawned != null) {
						t.processed.add(spawned.getUUID());
						spawned.setCurrentRaid(s.raid);
						s.raid.joinRaid(s.raid.getGroupsSpawned(), spawned, null, true);
						spawned.addEffect(new MobEffectInstance(MobEffects.GLOWING, 19999980, 0, false, false));
						// Applies the same boosts as onEntityJoinLevel, using the flags stored in
						// the PendingSpawn.
						if (spawned instanceof Pillager p) {
							ensureWeapon(p, Items.CROSSBOW);
							boost(p, s.extreme, s.ultra, 48, 0, 0, 0, s.extreme ? 3 : 0, s.ultra ? 6 : 3, 0, 0);
						} else if (spawned instanceof Vindicator v) {
							ensureWeapon(v, Items.IRON_AXE);
							boost(v, s.extreme, s.ultra, 48, s.extreme ? 1.2 : 1, s.ultra ? 1.3 : 1.2, s.extreme ? 1.05 : 1, s.extreme ? 4 : 0, s.ultra ? 8 : 4, 0, 0);
						} else if (spawned instanceof Evoker ev) {
							boost(ev, s.extreme, s.ultra, 48, 0, 0, 0, s.extreme ? 5 : 0, s.ultra ? 10 : 5, 0, 0);
						} else if (spawned instanceof Ravager rv) {
							boost(rv, s.extreme, s.ultra, 150, s.extreme ? 1.15 : 1, s.ultra ? 1.3 : 1.15, 0, s.extreme ? 5 : 0, s.ultra ? 10 : 5, s.extreme ? 0.65 : 0, s.ultra ? 0.85 : 0.65);
						} else if (spawned instanceof Witch w) {
							if (!DarkMage.isDarkMage(w)) {
								boost(w, s.extreme, s.ultra, 52, 0, 0, 0, s.extreme ? 4 : 0, s.ultra ? 8 : 4, 0, 0);
							}
						} else if (spawned instanceof Illusioner il) {
							ensureWeapon(il, Items.BOW);
							boost(il, s.extreme, s.ultra, 64, 0, 0, 0, s.extreme ? 4 : 0, s.ultra ? 8 : 4, 0, 0);
						}
					}
					// A vex is not a raider, so a queued vex is looked up separately, in a box
					// reaching 5 blocks up.
					if (s.type.equals("vex")) {
						Vex vexSpawned = l.getEntitiesOfClass(Vex.class,
							new AABB(pos.x - 2, pos.y - 2, pos.z - 2, pos.x + 2, pos.y + 5, pos.z + 2)).stream()
							.filter(v -> !t.processed.contains(v.getUUID())).findFirst().orElse(null);
						if (vexSpawned != null) {
							t.processed.add(vexSpawned.getUUID());
							vexSpawned.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
							vexSpawned.setDropChance(EquipmentSlot.MAINHAND, 0);
							// A vex gets 28 max health with a full heal and attack times 1.3 under
							// ultra or 1.15 under extreme rules. Its life is 20 times 30 to 119,
							// that is 600 to 2380 ticks.
							setAttr(vexSpawned, Attributes.MAX_HEALTH, 28, true);
							multiplyAttr(vexSpawned, Attributes.ATTACK_DAMAGE, s.ultra ? 1.3 : s.extreme ? 1.15 : 1);
							vexSpawned.addEffect(new MobEffectInstance(MobEffects.GLOWING, 19999980, 0, false, false));
							vexSpawned.setLimitedLife(20 * (30 + l.random.nextInt(90)));
						}
					}
				}));
			}
		}

		private static Ravager createGiga(ServerLevel l, Vec3 p, boolean ext, boolean ultra, RaidTracker t) {
			// Builds and finalizes the ravager without adding it to the level; spawnMob adds it.
			// It gets 400 or 300 max health with a full heal, 18 or 15 attack and 12 or 10 armor
			// for ultra or extreme rules, plus knockback resistance 1.0. setAttr ignores the zeros
			// used when neither flag is set.
			Ravager r = new Ravager(EntityType.RAVAGER, l);
			DifficultyInstance d = l.getCurrentDifficultyAt(new BlockPos((int)p.x, (int)p.y, (int)p.z));
			r.moveTo(p.x, p.y, p.z, l.random.nextFloat() * 360, 0);
			r.finalizeSpawn(l, d, EntitySpawnReason.EVENT, null);
			setAttr(r, Attributes.MAX_HEALTH, ultra ? 400 : ext ? 300 : 0, true);
			setAttr(r, Attributes.ATTACK_DAMAGE, ultra ? 18 : ext ? 15 : 0, false);
			setAttr(r, Attributes.ARMOR, ultra ? 12 : ext ? 10 : 0, false);
			setAttr(r, Attributes.KNOCKBACK_RESISTANCE, 1.0, false);
			r.addEffect(new MobEffectInstance(MobEffects.GLOWING, 19999980, 0, false, false));
			r.setCustomName(Component.literal("§c§lGIGA RAVAGER"));
			r.setCustomNameVisible(true);
			// The bar starts with no players. onServerTick adds nearby players and updates the
			// bar's progress each tick.
			ServerBossEvent bar = new ServerBossEvent(Component.literal("§c§lGIGA RAVAGER"), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10);
			bar.setProgress(1.0f);
			gigaRavagers.put(r.getUUID(), new GigaData(r, bar));
			t.processed.add(r.getUUID());
			return r;
		}

		private static void ensureWeapon(Mob mob, Item weapon) {
			// Replaces the main-hand item, and the zero drop chance means the given weapon is not
			// dropped on death.
			mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(weapon));
			mob.setDropChance(EquipmentSlot.MAINHAND, 0);
		}

		private static void boost(LivingEntity e, boolean ext, boolean ultra, double hp, double atkMult, double atkMultU,
				double spdMult, double armor, double armorU, double kb, double kbU) {
			// Ultra values take priority over extreme ones. Example: an ultra vindicator gets
			// attack times 1.3 and 8 more armor; under extreme rules alone it gets attack times
			// 1.2, speed times 1.05 and 4 more armor. Health is set and healed whenever hp is
			// positive, and knockback resistance is set rather than added.
			if (hp > 0) {
				setAttr(e, Attributes.MAX_HEALTH, hp, true);
			}
			if (atkMult > 1 || atkMultU > 1) {
				multiplyAttr(e, Attributes.ATTACK_DAMAGE, ultra ? atkMultU : ext ? atkMult : 1);
			}
			if (spdMult > 1) {
				multiplyAttr(e, Attributes.MOVEMENT_SPEED, ext ? spdMult : 1);
			}
			if (armor > 0 || armorU > 0) {
				addAttr(e, Attributes.ARMOR, ultra ? armorU : ext ? armor : 0);
			}
			if (kb > 0 || kbU > 0) {
				setAttr(e, Attributes.KNOCKBACK_RESISTANCE, ultra ? kbU : ext ? kb : 0, false);
			}
		}

		private static void setAttr(LivingEntity e, Holder<Attribute> a, double v, boolean heal) {
			AttributeInstance attr = e.getAttribute(a);
			// Non-positive values are ignored. With heal set, current health becomes the new
			// maximum, for example 48 for a pillager.
			if (attr != null && v > 0) {
				attr.setBaseValue(v);
				if (heal) {
					e.setHealth((float)v);
				}
			}
		}

		private static void addAttr(LivingEntity e, Holder<Attribute> a, double v) {
			AttributeInstance attr = e.getAttribute(a);
			// Adds to the base value and ignores non-positive amounts.
			if (attr != null && v > 0) {
				attr.setBaseValue(attr.getBaseValue() + v);
			}
		}

		private static void multiplyAttr(LivingEntity e, Holder<Attribute> a, double m) {
			AttributeInstance attr = e.getAttribute(a);
			// Multipliers of 1 or less are ignored and leave the base value unchanged.
			if (attr != null && m > 1) {
				attr.setBaseValue(attr.getBaseValue() * m);
			}
		}

		private static Vec3 findSafePos(ServerLevel l, Vec3 orig) {
			BlockPos start = new BlockPos((int)orig.x, (int)orig.y, (int)orig.z);
			// Tries up to ten random columns offset from -8 to 7 on each axis. A column is
			// accepted when the block below its surface is solid and the block at the surface and
			// the one above it are not.
			for (int i = 0; i < 10; i++) {
				int ox = l.random.nextInt(16) - 8;
				int oz = l.random.nextInt(16) - 8;
				BlockPos test = start.offset(ox, 0, oz);
				int y = l.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, test.getX(), test.getZ());
				BlockPos surf = new BlockPos(test.getX(), y, test.getZ());
				if (l.getBlockState(surf.below()).isSolid() && !l.getBlockState(surf).isSolid() && !l.getBlockState(surf.above()).isSolid()) {
					return new Vec3(surf.getX() + 0.5, surf.getY(), surf.getZ() + 0.5);
				}
			}
			// If no column passes, the mob goes to the heightmap top of the original column
			// without further checks.
			int y = l.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, start.getX(), start.getZ());
			return new Vec3(start.getX() + 0.5, y, start.getZ() + 0.5);
		}
	}
}

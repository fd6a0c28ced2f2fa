package net.mcreator.onenighttodie;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.onenighttodie.config.DifficultyConfigHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.DragonPhaseInstance;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(bus = EventBusSubscriber.Bus.MOD)
public class EnderWither {

	@SubscribeEvent
	public static void init(FMLCommonSetupEvent event) {
		// Make sure the main class is loaded in memory
		new EnderWither();
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void clientLoad(FMLClientSetupEvent event) {
	}

	@EventBusSubscriber
	private static class EnderWitherForgeBusEvents {
		
		// MULTI-DRAGON REGISTRY SYSTEM with persistent HP tracking
		private static final Map<UUID, DragonData> dragonRegistry = new ConcurrentHashMap<>();
		/**
		 * Mirrors isPerformingSpecialAttack per dragon. Every path that clears that flag also
		 * removes the UUID here.
		 */
		private static final Set<UUID> activeAttacks = ConcurrentHashMap.newKeySet();
		/**
		 * UUIDs of LargeFireballs spawned by the fireball attack. Entries leave only in
		 * tickTrackedFireballs, on death, hit or age.
		 */
		private static final Set<UUID> trackedFireballs = ConcurrentHashMap.newKeySet();
		
		// Tick counter for better cleanup tracking
		private static long globalTickCounter = 0;
		
		// BACKGROUND OPERATIONS: Queue for scheduled tasks
		private static final Map<Long, List<Runnable>> scheduledTasks = new ConcurrentHashMap<>();
		
		private static class DragonData {
			public volatile int cooldownTicks = 0;
			public volatile int lastAttackType = 0;
			public volatile boolean isPerformingSpecialAttack = false;
			public volatile int forceAttackTimer = 0;
			public volatile int consecutiveNormalAttacks = 0;
			public volatile int fireBreathTimer = 0; // Continuous fire breathing timer
			
			// Dragon balls system
			public volatile int dragonBallsToShoot = 0;
			public volatile int dragonBallsShot = 0;
			public volatile int dragonBallDelay = 0;
			public volatile Player dragonBallTarget = null;
			
			// Fireballs system (large fireballs like ghast)
			public volatile int fireballsToShoot = 0;
			public volatile int fireballsShot = 0;
			public volatile int fireballDelay = 0;
			public volatile Player fireballTarget = null;
			
			// Crystal tracking to prevent reusing same positions
			public final List<BlockPos> lastUsedCrystalPositions = new ArrayList<>();
			
			// HP TRACKING - CORE SYSTEM
			public volatile float lastKnownHP = -1.0f;
			public volatile float maxHP = -1.0f;
			public volatile boolean hpInitialized = false;
			public volatile long lastUpdateTick = 0;
			public volatile long registrationTick = 0;
			public volatile boolean wasReset = false;
			public volatile int resetDetectionCooldown = 0;
			
			// Landing cooldown to prevent spam
			public volatile int landingBlockCounter = 0;
			public volatile int landingCooldown = 0;
			
			public DragonData() {
				this.registrationTick = globalTickCounter;
				this.lastUpdateTick = globalTickCounter;
			}
			
			// CORE FUNCTION: Update HP and detect resets
			public boolean updateHP(float currentHP, float maxHealth) {
				this.lastUpdateTick = globalTickCounter;
				
				// The first call only records the baseline, so a fresh dragon never counts as a
				// reset.
				if (!hpInitialized) {
					// First time initialization
					this.lastKnownHP = currentHP;
					this.maxHP = maxHealth;
					this.hpInitialized = true;
					return false; // No reset on first init
				}
				
				// Detect HP RESET: Current HP is suspiciously higher than last known (indicating respawn)
				if (currentHP > lastKnownHP + 100 && !wasReset) { // HP increased by more than 100 = likely reset
					this.wasReset = true;
					this.resetDetectionCooldown = 200;
					
					// Reset all attack states
					resetAttackState();
					return true; // Reset detected
				}
				
				// Count down the reset detection cooldown
				if (wasReset && resetDetectionCooldown > 0) {
					resetDetectionCooldown--;
					if (resetDetectionCooldown <= 0) {
						wasReset = false;
					}
				}
				
				// Update known values
				this.lastKnownHP = currentHP;
				this.maxHP = maxHealth;
				
				return false; // No reset
			}
			
			// Reset attack state completely
			public void resetAttackState() {
				this.isPerformingSpecialAttack = false;
				this.cooldownTicks = 40; // Small cooldown after reset
				this.forceAttackTimer = 0;
				this.consecutiveNormalAttacks = 0;
				this.fireBreathTimer = 0;
				this.dragonBallsToShoot = 0;
				this.dragonBallsShot = 0;
				this.fireballsToShoot = 0;
				this.fireballsShot = 0;
				this.landingCooldown = 0;
			}
			
			// Check if dragon is still active (updated recently)
			public boolean isActive() {
				// Data not refreshed within 100 ticks counts as stale. maintainDragonRegistry
				// drops it, and registerDragon replaces it with fresh state.
				return (globalTickCounter - this.lastUpdateTick) <= 100; // 5 seconds
			}
			
			// Check if attack is currently active
			public boolean hasActiveAttack() {
				// This also covers the crystal attack, which only sets isPerformingSpecialAttack
				// until its scheduled completion task clears it.
				return isPerformingSpecialAttack || 
					   fireBreathTimer > 0 ||
					   (dragonBallsToShoot > 0 && dragonBallsShot < dragonBallsToShoot) || 
					   (fireballsToShoot > 0 && fireballsShot < fireballsToShoot);
			}
		}

		@SubscribeEvent
		public static void serverLoad(ServerStartingEvent event) {
			// Reset all tracking data when server starts
			dragonRegistry.clear();
			activeAttacks.clear();
			trackedFireballs.clear();
			scheduledTasks.clear();
			// The counter restarts at zero, so scheduled keys and lastUpdateTick values from a
			// previous server would be meaningless. That is why every map is cleared together with
			// it.
			globalTickCounter = 0;
		}
		
		// Event handler for when dragon spawns - IMMEDIATE REGISTRATION AND HP MODIFICATION
		@SubscribeEvent
		public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
			if (event.getEntity() instanceof EnderDragon dragon) {
				if (dragon.isAlive()) {
					// HP MODIFICATION: Change dragon HP based on difficulty
					if (!dragon.level().isClientSide()) {
						ServerLevel level = (ServerLevel) dragon.level();
						// Deferred to the server thread's task queue so the attribute change runs
						// after the join event finishes; registration below still happens at once,
						// before the HP change.
						level.getServer().execute(() -> {
							modifyDragonHP(dragon, level);
						});
					}
					
					// Immediate registration for any dragon that spawns
					registerDragon(dragon);
				}
			}
		}
		
		// Method to modify dragon HP based on difficulty settings
		private static void modifyDragonHP(EnderDragon dragon, ServerLevel level) {
			if (!dragon.isAlive()) return;
			
			// Get world variables to check difficulty
			net.mcreator.onenighttodie.network.OnenighttodieModVariables.WorldVariables worldVars = 
				net.mcreator.onenighttodie.network.OnenighttodieModVariables.WorldVariables.get(level);
			
			// Calculate target HP based on difficulty
			// Standard Dragon: 200 HP (100 hearts)
			float newMaxHP = 200.0f; // Standard Ender Dragon HP
			
			if (MobsAbilities.usesUltraRules(worldVars)) {
				// Ultra mode: 1000 HP (500 hearts) - 5x more HP
				newMaxHP = 1000.0f;
			} else if (worldVars.is_extreme_mode_active) {
				// Extreme mode: 500 HP (250 hearts) - 2.5x more HP
				newMaxHP = 500.0f;
			}
			// Normal/Hard mode: 200 HP (100 hearts) - keep default
			
			// Get current max health from attribute
			float currentMaxHP = dragon.getMaxHealth();
			
			// Only modify if the difference is significant (more than 1 HP)
			if (Math.abs(currentMaxHP - newMaxHP) > 1.0f) {
				try {
					// Set max health
					net.minecraft.world.entity.ai.attributes.AttributeInstance healthAttribute = 
						dragon.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
					if (healthAttribute != null) {
						healthAttribute.setBaseValue(newMaxHP);
						// Set current health to new max health
						dragon.setHealth(newMaxHP);
					}
				} catch (Exception e) {
					// Silently handle any attribute errors
				}
			}
		}
		
		// Event handler for dragon death - IMMEDIATE CLEANUP
		@SubscribeEvent
		public static void onLivingDeath(LivingDeathEvent event) {
			if (event.getEntity() instanceof EnderDragon dragon) {
				UUID dragonUUID = dragon.getUUID();
				
				// Immediate cleanup when dragon dies
				dragonRegistry.remove(dragonUUID);
				activeAttacks.remove(dragonUUID);
			}
		}
		
		// Register a dragon if not already registered
		private static void registerDragon(EnderDragon dragon) {
			UUID dragonUUID = dragon.getUUID();
			
			// Check if dragon already exists and is active
			DragonData existingData = dragonRegistry.get(dragonUUID);
			// An active entry is kept so that a dragon re-joining the level does not lose its
			// cooldowns and attack progress.
			if (existingData != null && existingData.isActive()) {
				// Dragon already registered and active, just update last tick
				existingData.lastUpdateTick = globalTickCounter;
				return;
			}
			
			// Create new dragon data and register it
			DragonData newData = new DragonData();
			dragonRegistry.put(dragonUUID, newData);
			activeAttacks.remove(dragonUUID);
		}

		@SubscribeEvent
		public static void onServerTick(ServerTickEvent.Post event) {
			globalTickCounter++;
			
			// PROCESS SCHEDULED TASKS FIRST (background operations)
			List<Runnable> tasksToRun = scheduledTasks.remove(globalTickCounter);
			if (tasksToRun != null) {
				for (Runnable task : tasksToRun) {
					try {
						task.run();
					} catch (Exception e) {
						// Ignore errors in background tasks
						e.printStackTrace();
					}
				}
			}
			
			ServerLevel end = event.getServer().getLevel(Level.END);
			if (end != null) {
				// PHASE 1: DRAGON REGISTRY MANAGEMENT - Every 40 ticks (2 seconds)
				if (globalTickCounter % 40 == 0) {
					maintainDragonRegistry(end);
				}
				
				// PHASE 2: DRAGON ATTACK PROCESSING - Every tick for all registered dragons
				tickAllDragons(end);
				
				// PHASE 3: PROCESS TRACKED FIREBALLS - Every tick
				tickTrackedFireballs(end);
			}
		}
		
		// Maintain dragon registry - MEMORY LEAK PREVENTION
		private static void maintainDragonRegistry(ServerLevel level) {
			Set<UUID> foundDragons = new HashSet<>();
			
			// Scan for current dragons
			try {
				for (Entity entity : level.getAllEntities()) {
					if (entity instanceof EnderDragon dragon) {
						if (dragon.isAlive()) {
							UUID dragonUUID = dragon.getUUID();
							foundDragons.add(dragonUUID);
							
							// Register new dragons immediately
							DragonData data = dragonRegistry.get(dragonUUID);
							if (data == null) {
								registerDragon(dragon);
								data = dragonRegistry.get(dragonUUID);
							}
							
							if (data != null) {
								// Update HP data
								data.updateHP(dragon.getHealth(), dragon.getMaxHealth());
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Clean up dead dragons and inactive data
			dragonRegistry.entrySet().removeIf(entry -> {
				UUID uuid = entry.getKey();
				DragonData data = entry.getValue();
				
				// Remove if dragon not found OR data is too old
				if (!foundDragons.contains(uuid) || !data.isActive()) {
					activeAttacks.remove(uuid);
					return true;
				}
				return false;
			});
		}
		
		// Process all registered dragons
		private static void tickAllDragons(ServerLevel level) {
			try {
				// SAFE ITERATION: Create a snapshot of entities to avoid ConcurrentModificationException
				List<Entity> allEntities = new ArrayList<>();
				for (Entity entity : level.getAllEntities()) {
					allEntities.add(entity);
					// The copy is capped at 10001 entities. Dragons beyond that point in iteration
					// order are not processed this tick.
					if (allEntities.size() > 10000) break; // Emergency break
				}
				
				// Process dragons from the safe snapshot
				for (Entity entity : allEntities) {
					if (entity instanceof EnderDragon dragon) {
						if (dragon.isAlive()) {
							UUID dragonUUID = dragon.getUUID();
							DragonData data = dragonRegistry.get(dragonUUID);
							
							// Ensure dragon is registered
							if (data == null) {
								registerDragon(dragon);
								data = dragonRegistry.get(dragonUUID);
							}
							
							if (data != null) {
								// Process this dragon's attack logic
								try {
									tickSingleDragon(dragon, data, level);
								} catch (Exception e) {
									e.printStackTrace();
									// Reset this dragon's attack state on error
									data.isPerformingSpecialAttack = false;
									activeAttacks.remove(dragonUUID);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Process a single dragon with all its data
		private static void tickSingleDragon(EnderDragon dragon, DragonData data, ServerLevel level) {
			// Update HP and check for resets
			boolean wasReset = data.updateHP(dragon.getHealth(), dragon.getMaxHealth());
			
			// After a detected respawn, resetAttackState has just run. Skipping the tick lets its
			// 40-tick cooldown take effect before anything else.
			if (wasReset) {
				return; // Skip this dragon this tick if it was just reset
			}
			
			// Handle landing cooldown
			if (data.landingCooldown > 0) {
				data.landingCooldown--;
			}
			
			DragonPhaseInstance currentPhase = dragon.getPhaseManager().getCurrentPhase();
			EnderDragonPhase<?> phaseType = currentPhase.getPhase();
			
			// Prevent landing while the landing cooldown is active
			if (phaseType == EnderDragonPhase.LANDING_APPROACH || phaseType == EnderDragonPhase.LANDING) {
				if (data.landingCooldown > 0) {
					// While landingCooldown is above zero, any landing approach is forced back to
					// circling. This keeps the dragon from perching again right after a landing.
					dragon.getPhaseManager().setPhase(EnderDragonPhase.HOLDING_PATTERN);
				}
			}
			
			// If dragon has landed, start the landing cooldown to prevent repeated landings
			if ((phaseType == EnderDragonPhase.SITTING_FLAMING || 
				 phaseType == EnderDragonPhase.SITTING_SCANNING || 
				 phaseType == EnderDragonPhase.SITTING_ATTACKING)) {
				// The cooldown is armed only when it has run out, so it starts on the first
				// sitting tick and is not refreshed while the dragon stays perched. For example,
				// 700 ticks is 35 seconds, or 1000 ticks (50 seconds) under ultra rules.
				if (data.landingCooldown <= 0) {
					net.mcreator.onenighttodie.network.OnenighttodieModVariables.WorldVariables worldVars = 
						net.mcreator.onenighttodie.network.OnenighttodieModVariables.WorldVariables.get(level);
					
					int cooldown = 700;
					if (MobsAbilities.usesUltraRules(worldVars)) {
						cooldown = 1000;
					}
					data.landingCooldown = cooldown;
				}
			}
			
			// PROCESS ONGOING FIRE BREATH
			tickFireBreath(dragon, data, level);
			
			// PROCESS ONGOING ATTACKS THROUGH COOLDOWN
			tickDragonBallAttack(dragon, data, level);
			tickFireballAttack(dragon, data, level);
			
			// Skip new ATTACK SELECTION if any attack is active
			if (data.hasActiveAttack()) {
				return;
			}
			
			// ATTACK SELECTION LOGIC - Only if HP is tracked and dragon is not in cooldown
			processNewAttacks(dragon, data, level);
		}
		
		// Process new attack attempts
		private static void processNewAttacks(EnderDragon dragon, DragonData data, ServerLevel level) {
			net.mcreator.onenighttodie.network.OnenighttodieModVariables.WorldVariables worldVars = 
				net.mcreator.onenighttodie.network.OnenighttodieModVariables.WorldVariables.get(level);
			
			// Only in extreme or ultra mode
			if (!worldVars.is_extreme_mode_active && !MobsAbilities.usesUltraRules(worldVars)) {
				return;
			}
			
			// CHECK IF PLAYERS ARE NEARBY (100 blocks range)
			Player nearestPlayer = level.getNearestPlayer(dragon, 100);
			if (nearestPlayer == null) {
				return;
			}
			
			// Get current HP percentage
			if (!data.hpInitialized || data.maxHP <= 0) {
				return; // Wait for HP to be tracked first
			}
			
			// For example, 150 HP out of 500 gives 0.3, which lands in the "below 50%" branches.
			float hpPercentage = data.lastKnownHP / data.maxHP;
			
			// Update force attack timer modifier based on HP percentage
			if (hpPercentage < 0.5f) {
				// The timer grows only below 50% HP and is capped at 300. Above 50%, forcing
				// relies only on consecutiveNormalAttacks.
				data.forceAttackTimer = Math.min(data.forceAttackTimer + 1, 300);
			}
			
			// Determine if we should force an attack based on HP percentage
			boolean shouldForceAttack = false;
			
			// Forcing ignores the cooldown check below. Below 25% HP a forced attack comes after
			// more than 80 eligible ticks without an attack; below 50% after more than 150.
			if (hpPercentage < 0.25f && data.forceAttackTimer > 80) {
				// Critical HP (less than 25%): Force attack very frequently
				shouldForceAttack = true;
			} else if (hpPercentage < 0.5f && data.forceAttackTimer > 150) {
				// Low HP (less than 50%): Force attack frequently  
				shouldForceAttack = true;
			} else if (data.consecutiveNormalAttacks > 20) {
				// Force variety even at full HP
				shouldForceAttack = true;
			}
			
			// If cooldown is active and not forcing an attack, skip
			if (data.cooldownTicks > 0 && !shouldForceAttack) {
				// The cooldown is only counted down on ticks that reach this point: extreme or
				// ultra mode, a player nearby, HP tracked, and no attack running.
				data.cooldownTicks--;
				return;
			}
			
			RandomSource random = dragon.getRandom();
			
			// Determine attack type
			int attackType = 0;
			if (MobsAbilities.usesUltraRules(worldVars)) {
				int[] ultraAttacks = {4, 5, 6, 7}; // Fire breath + Crystal reactivation + Dragonball + Big fireballs
				// Ultra rules take precedence over the extreme flag when both apply.
				attackType = ultraAttacks[random.nextInt(ultraAttacks.length)];
			} else if (worldVars.is_extreme_mode_active) {
				int[] extremeAttacks = {4, 6, 7}; // Fire breath + Dragonball + Big fireballs
				attackType = extremeAttacks[random.nextInt(extremeAttacks.length)];
			}
			
			// Attack chance based on HP percentage
			float baseChance = 0.4f;
			// The chance rises as HP falls. For example, at 0.3 HP: 0.4 + 0.7 × 0.3 = 0.61.
			float hpBonus = (1.0f - hpPercentage) * 0.3f;
			float finalChance = Math.min(baseChance + hpBonus, 0.85f);
			
			// A forced attack runs even when attackType is 0. executeAttack then matches no case
			// and only sets the active flags.
			if ((attackType > 0 && random.nextFloat() < finalChance) || shouldForceAttack) {
				// Crystal reactivation is rarer: usually replace it with another attack
				if (attackType == 5 && random.nextFloat() > 0.3f) {
					int[] alternatives = {4, 6, 7};
					attackType = alternatives[random.nextInt(alternatives.length)];
				}
				
				executeAttack(dragon, data, attackType, nearestPlayer, level);
				
				// Set cooldown based on HP percentage
				int baseCooldown = DifficultyConfigHandler.getDragonBaseCooldown();
				if (hpPercentage < 0.25f) {
					// For example, a configured base of 100 becomes 60 below 25% HP, or 80 below
					// 50%, plus 0 to 19 random ticks.
					baseCooldown = (int)(baseCooldown * 0.6f);
				} else if (hpPercentage < 0.5f) {
					baseCooldown = (int)(baseCooldown * 0.8f);
				}
				
				data.cooldownTicks = baseCooldown + random.nextInt(20);
				data.lastAttackType = attackType;
				data.forceAttackTimer = 0;
				data.consecutiveNormalAttacks = 0;
			} else {
				data.consecutiveNormalAttacks++;
			}
		}
		
		// Execute an attack
		private static void executeAttack(EnderDragon dragon, DragonData data, int attackType, Player target, ServerLevel level) {
			// The flag is set before the switch. Fire breath, dragon balls and fireballs clear it
			// in their own finish paths; the crystal attack clears it from a scheduled task.
			data.isPerformingSpecialAttack = true;
			activeAttacks.add(dragon.getUUID());
			
			net.mcreator.onenighttodie.network.OnenighttodieModVariables.WorldVariables worldVars = 
				net.mcreator.onenighttodie.network.OnenighttodieModVariables.WorldVariables.get(level);
			// maxHP is at least above zero here, because processNewAttacks returns early
			// otherwise.
			float hpPercentage = data.lastKnownHP / data.maxHP;
			
			switch (attackType) {
				case 4: // Fire Breath
					data.fireBreathTimer = 100; // 5 SECONDS of continuous fire breathing (100 ticks)
					level.playSound(null, dragon.blockPosition(), 
						SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 2.0f, 0.8f);
					break;
				case 5: // Crystal Reactivation (variable number of crystals)
					startCrystalReactivation(dragon, data, level);
					break;
				case 6: // Dragon Ball (variable balls - more when low HP)
					int ballCount = MobsAbilities.usesUltraRules(worldVars) ? 15 : 
								   (worldVars.is_extreme_mode_active ? 12 : 10);
					// For example, extreme mode below 25% HP fires 12 + 4 = 16 dragon balls, one
					// every 7 ticks.
					if (hpPercentage < 0.25f) ballCount += 4;
					else if (hpPercentage < 0.5f) ballCount += 2;
					
					data.dragonBallsToShoot = ballCount;
					data.dragonBallsShot = 0;
					data.dragonBallDelay = 0;
					data.dragonBallTarget = target;
					level.playSound(null, dragon.blockPosition(), 
						SoundEvents.ENDER_DRAGON_SHOOT, SoundSource.HOSTILE, 2.0f, 0.8f);
					break;
				case 7: // Big Fireballs (like ghast fireballs)
					int fireballCount = 10;
					if (hpPercentage < 0.25f) {
						fireballCount = 14;
					} else if (hpPercentage < 0.5f) {
						fireballCount = 12;
					}
					
					data.fireballsToShoot = fireballCount;
					data.fireballsShot = 0;
					data.fireballDelay = 0;
					data.fireballTarget = target;
					level.playSound(null, dragon.blockPosition(), 
						SoundEvents.GHAST_SHOOT, SoundSource.HOSTILE, 2.0f, 0.5f);
					break;
			}
		}
		
		// Process fire breathing for a single dragon (continuous while timer is active)
		private static void tickFireBreath(EnderDragon dragon, DragonData data, ServerLevel level) {
			if (data.fireBreathTimer <= 0) return;
			
			// Check if dragon is in vulnerable state (landing/sitting)
			EnderDragonPhase<?> phaseType = dragon.getPhaseManager().getCurrentPhase().getPhase();
			// Any landing, sitting or takeoff phase cancels the breath at once.
			if (phaseType == EnderDragonPhase.LANDING_APPROACH || 
				phaseType == EnderDragonPhase.LANDING ||
				phaseType == EnderDragonPhase.SITTING_FLAMING ||
				phaseType == EnderDragonPhase.SITTING_SCANNING ||
				phaseType == EnderDragonPhase.SITTING_ATTACKING ||
				phaseType == EnderDragonPhase.TAKEOFF) {
				// Cancel fire breath if dragon lands
				data.fireBreathTimer = 0;
				data.isPerformingSpecialAttack = false;
				activeAttacks.remove(dragon.getUUID());
				return;
			}
			
			data.fireBreathTimer--;
			
			// Safety check for dying dragon
			if (!dragon.isAlive()) {
				data.fireBreathTimer = 0;
				data.isPerformingSpecialAttack = false;
				activeAttacks.remove(dragon.getUUID());
				return;
			}
			
			// Get target player for aiming
			Player nearestPlayer = level.getNearestPlayer(dragon, 20);
			if (nearestPlayer != null && nearestPlayer.isAlive()) {
				Vec3 playerPos = nearestPlayer.position();
				Vec3 dragonPos = dragon.position();
				
				// Distance check
				double distance = dragonPos.distanceTo(playerPos);
				if (distance > 50.0) {
					// Player too far, stop fire breath
					data.fireBreathTimer = 0;
					data.isPerformingSpecialAttack = false;
					activeAttacks.remove(dragon.getUUID());
					return;
				}
				
				// Safe rotation with error handling
				try {
					// Turn the dragon towards the player
					double dx = playerPos.x - dragonPos.x;
					double dz = playerPos.z - dragonPos.z;
					// atan2 gives the angle from the +X axis. Subtracting 90 degrees converts it
					// to Minecraft yaw, where 0 faces +Z.
					float yRot = (float)(Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0f;
					
					// Set body and head rotation
					dragon.setYRot(yRot);
					dragon.yRotO = yRot;
					dragon.setYHeadRot(yRot);
					
					if (distance > 15.0) {
						// Only very slight movement closer if far away
						Vec3 moveDir = playerPos.subtract(dragonPos).normalize();
						dragon.setDeltaMovement(moveDir.scale(0.3)); // Very slow movement
					}
					
					// Fire breath particles every 4th tick (less intense)
					if (data.fireBreathTimer % 4 == 0) {
						breathFire(dragon, nearestPlayer, level);
					}
				} catch (Exception e) {
					// Reset fire breath on any error
					e.printStackTrace();
					data.fireBreathTimer = 0;
					data.isPerformingSpecialAttack = false;
					activeAttacks.remove(dragon.getUUID());
					return;
				}
			}
			
			// Check if fire breath finished
			if (data.fireBreathTimer <= 0) {
				data.isPerformingSpecialAttack = false;
				activeAttacks.remove(dragon.getUUID());
			}
		}
		
		// Helper method for dragon fire breath
		private static void breathFire(EnderDragon dragon, Player target, ServerLevel level) {
			// Get dragon's head position and direction
			Vec3 lookDirection = dragon.getViewVector(1.0f);
			Vec3 dragonHead = dragon.position().add(0, dragon.getBbHeight() * 0.8, 0);
			// The stream starts 3 blocks ahead of the head along the view vector. It is aimed at
			// the player's mid-height, not along the view.
			Vec3 fireStart = dragonHead.add(lookDirection.scale(3.0));
			
			// Target direction towards player
			Vec3 playerCenter = target.position().add(0, target.getBbHeight() / 2, 0);
			Vec3 fireDirection = playerCenter.subtract(fireStart).normalize();
			
			// Create fire stream: 25 points
			int fireStreamLength = 25;
			double segmentDistance = 1.5; // Distance between fire points
			
			for (int i = 0; i < fireStreamLength; i++) {
				// 25 points spaced 1.5 blocks apart reach about 36 blocks from the start.
				Vec3 firePoint = fireStart.add(fireDirection.scale(i * segmentDistance));
				
				// Safety checks
				if (!level.hasChunkAt(BlockPos.containing(firePoint))) {
					break; // Stop if chunk not loaded
				}
				
				// Create fire particles (less intense)
				level.sendParticles(ParticleTypes.FLAME, 
					firePoint.x, firePoint.y, firePoint.z, 8, 0.8, 0.8, 0.8, 0.15);
					
				level.sendParticles(ParticleTypes.LARGE_SMOKE, 
					firePoint.x, firePoint.y, firePoint.z, 3, 0.6, 0.6, 0.6, 0.08);
				
				// Damage players in fire stream
				AABB fireArea = new AABB(firePoint.x - 2, firePoint.y - 2, firePoint.z - 2,
										firePoint.x + 2, firePoint.y + 2, firePoint.z + 2);
				
				try {
					List<Player> hitPlayers = level.getEntitiesOfClass(Player.class, fireArea);
					for (Player player : hitPlayers) {
						if (player != null && player.isAlive()) {
							// Deal continuous damage while in fire breath
							player.hurt(level.damageSources().dragonBreath(), 5.0f);
							player.setRemainingFireTicks(140); // Longer fire
						}
					}
				} catch (Exception e) {
					// On any error while damaging players, log it and stop the stream
					e.printStackTrace();
					return;
				}
				
				// Occasionally place fire blocks (less frequently)
				if (i % 3 == 0) {
					try {
						BlockPos firePos = BlockPos.containing(firePoint.x, firePoint.y - 1, firePoint.z);
						if (level.hasChunkAt(firePos)) {
							net.minecraft.world.level.block.state.BlockState state = level.getBlockState(firePos);
							
							// Check if we can place fire in the block above the target
							if (state.getBlock() != Blocks.AIR && 
								state.getBlock() != Blocks.FIRE) {
								BlockPos abovePos = firePos.above();
								if (level.getBlockState(abovePos).getBlock() == Blocks.AIR) {
									level.setBlock(abovePos, Blocks.FIRE.defaultBlockState(), 3);
								}
							}
						}
					} catch (Exception e) {
						// If there's any issue with block placement, fail silently
					}
				}
			}
		}
		
		// Process dragon ball attack for a single dragon
		private static void tickDragonBallAttack(EnderDragon dragon, DragonData data, ServerLevel level) {
			if (data.dragonBallsToShoot <= 0 || data.dragonBallsShot >= data.dragonBallsToShoot) return;
			
			// Check if dragon is in vulnerable state (landing/sitting)
			EnderDragonPhase<?> phaseType = dragon.getPhaseManager().getCurrentPhase().getPhase();
			if (phaseType == EnderDragonPhase.LANDING_APPROACH || 
				phaseType == EnderDragonPhase.LANDING ||
				phaseType == EnderDragonPhase.SITTING_FLAMING ||
				phaseType == EnderDragonPhase.SITTING_SCANNING ||
				phaseType == EnderDragonPhase.SITTING_ATTACKING ||
				phaseType == EnderDragonPhase.TAKEOFF) {
				// Cancel attack if dragon lands
				finishDragonBallAttack(dragon, data);
				return;
			}
			
			// Get target
			if (data.dragonBallTarget == null || !data.dragonBallTarget.isAlive()) {
				// A dead or missing target is replaced by the nearest player within 100 blocks. If
				// there is none, the attack ends.
				data.dragonBallTarget = level.getNearestPlayer(dragon, 100);
				if (data.dragonBallTarget == null) {
					finishDragonBallAttack(dragon, data);
					return;
				}
			}
			
			// Check delay
			if (data.dragonBallDelay > 0) {
				data.dragonBallDelay--;
				return;
			}
			
			// Shoot dragon ball
			shootDragonBall(dragon, data.dragonBallTarget, level);
			data.dragonBallsShot++;
			// A delay of 6 makes one shot every 7 ticks, because the shot happens on the tick
			// after the delay reaches zero.
			data.dragonBallDelay = 6; // 0.3 seconds between shots
			
			level.playSound(null, dragon.blockPosition(), 
				SoundEvents.ENDER_DRAGON_SHOOT, SoundSource.HOSTILE, 1.5f, 1.0f);
			
			// Finish attack if done
			if (data.dragonBallsShot >= data.dragonBallsToShoot) {
				finishDragonBallAttack(dragon, data);
			}
		}
		
		private static void finishDragonBallAttack(EnderDragon dragon, DragonData data) {
			data.dragonBallsToShoot = 0;
			data.dragonBallsShot = 0;
			data.dragonBallTarget = null;
			data.isPerformingSpecialAttack = false;
			activeAttacks.remove(dragon.getUUID());
		}
		
		// Helper method for dragon ball shooting - CLOSER TO DRAGON
		private static void shootDragonBall(EnderDragon dragon, Player target, ServerLevel level) {
			Vec3 dragonCenter = dragon.position().add(0, dragon.getBbHeight() * 0.5, 0);
			Vec3 targetCenter = target.position().add(0, target.getBbHeight() * 0.5, 0);
			
			// Direct direction to the player, used to place the spawn point
			Vec3 shootDirection = targetCenter.subtract(dragonCenter).normalize();
			
			// Spawn fireball 7 blocks from the dragon towards the player
			Vec3 spawnPos = dragonCenter.add(shootDirection.scale(7.0));
			
			// Predict future player position
			Vec3 playerVelocity = target.getDeltaMovement();
			double distanceToPlayer = spawnPos.distanceTo(targetCenter);
			// The speed matches the 2.5 blocks per tick set below. Player velocity is then
			// extrapolated over six times that estimate.
			double timeToReach = distanceToPlayer / 2.5; // Fireball speed (estimated)
			
			// Calculate predicted position
			Vec3 predictedTargetPos = targetCenter.add(playerVelocity.scale(timeToReach * 6.0));
			Vec3 finalShootDirection = predictedTargetPos.subtract(spawnPos).normalize();
			
			// Create actual dragon fireball entity
			try {
				// Create a real DragonFireball entity
				net.minecraft.world.entity.projectile.DragonFireball fireball = 
					new net.minecraft.world.entity.projectile.DragonFireball(
						net.minecraft.world.entity.EntityType.DRAGON_FIREBALL, level);
				
				// Set owner as dragon
				fireball.setOwner(dragon);
				
				// Set position and velocity
				fireball.setPos(spawnPos.x, spawnPos.y, spawnPos.z);
				// Velocity is set directly, with no acceleration power, so the speed stays at
				// whatever the entity itself applies.
				fireball.setDeltaMovement(finalShootDirection.scale(2.5)); // Dragon fireball speed
				
				// Spawn it in the world
				level.addFreshEntity(fireball);
				
				// Particle effects at spawn location only
				level.sendParticles(ParticleTypes.DRAGON_BREATH, 
					spawnPos.x, spawnPos.y, spawnPos.z, 30, 2.5, 2.5, 2.5, 0.4);
				level.sendParticles(ParticleTypes.PORTAL, 
					spawnPos.x, spawnPos.y, spawnPos.z, 20, 2.0, 2.0, 2.0, 0.3);
					
			} catch (Exception e) {
				// If we can't spawn the fireball, just ignore it
				e.printStackTrace();
			}
		}
		
		// Process large fireball attack (like ghast fireballs)
		private static void tickFireballAttack(EnderDragon dragon, DragonData data, ServerLevel level) {
			if (data.fireballsToShoot <= 0 || data.fireballsShot >= data.fireballsToShoot) return;
			
			// Check if dragon is in vulnerable state (landing/sitting)
			EnderDragonPhase<?> phaseType = dragon.getPhaseManager().getCurrentPhase().getPhase();
			if (phaseType == EnderDragonPhase.LANDING_APPROACH || 
				phaseType == EnderDragonPhase.LANDING ||
				phaseType == EnderDragonPhase.SITTING_FLAMING ||
				phaseType == EnderDragonPhase.SITTING_SCANNING ||
				phaseType == EnderDragonPhase.SITTING_ATTACKING ||
				phaseType == EnderDragonPhase.TAKEOFF) {
				// Cancel attack if dragon lands
				finishFireballAttack(dragon, data);
				return;
			}
			
			// Get target
			if (data.fireballTarget == null || !data.fireballTarget.isAlive()) {
				data.fireballTarget = level.getNearestPlayer(dragon, 100);
				if (data.fireballTarget == null) {
					finishFireballAttack(dragon, data);
					return;
				}
			}
			
			// Check delay
			if (data.fireballDelay > 0) {
				data.fireballDelay--;
				return;
			}
			
			// Shoot large fireball
			shootFireball(dragon, data.fireballTarget, level);
			data.fireballsShot++;
			// A delay of 4 makes one shot every 5 ticks.
			data.fireballDelay = 4; // 0.2 seconds between shots
			
			level.playSound(null, dragon.blockPosition(), 
				SoundEvents.GHAST_SHOOT, SoundSource.HOSTILE, 1.5f, 0.8f);
			
			// Finish attack if done
			if (data.fireballsShot >= data.fireballsToShoot) {
				finishFireballAttack(dragon, data);
			}
		}
		
		private static void finishFireballAttack(EnderDragon dragon, DragonData data) {
			data.fireballsToShoot = 0;
			data.fireballsShot = 0;
			data.fireballTarget = null;
			data.isPerformingSpecialAttack = false;
			activeAttacks.remove(dragon.getUUID());
		}
		
		// Helper method for large fireball shooting (like ghast fireballs)
		private static void shootFireball(EnderDragon dragon, Player target, ServerLevel level) {
			Vec3 dragonPos = dragon.position().add(0, dragon.getBbHeight() * 0.5, 0);
			Vec3 targetPos = target.position().add(0, target.getBbHeight() * 0.5, 0);
			
			// Predict future player position
			Vec3 playerVelocity = target.getDeltaMovement();
			double distanceToPlayer = dragonPos.distanceTo(targetPos);
			// The speed estimate is 3.0 blocks per tick, and player velocity is extrapolated over
			// five times that. Both numbers only shape the aim.
			double timeToReach = distanceToPlayer / 3.0; // Fireball speed (estimated)
			
			// Calculate predicted position
			Vec3 predictedPos = targetPos.add(playerVelocity.scale(timeToReach * 5.0));
			
			// Direction to predicted position
			Vec3 fireballDirection = predictedPos.subtract(dragonPos).normalize();
			
			// Spawn fireball 8 blocks from the dragon
			Vec3 fireballStart = dragonPos.add(fireballDirection.scale(8.0));
			
			// Create a larger fireball using LargeFireball entity
			try {
				net.minecraft.world.entity.projectile.LargeFireball fireball = 
					new net.minecraft.world.entity.projectile.LargeFireball(level, dragon, fireballDirection, 0);
				
				// Set position and direction
				fireball.setPos(fireballStart.x, fireballStart.y, fireballStart.z);
				// The owner is cleared after construction, so the fireball is not attributed to
				// the dragon.
				fireball.setOwner(null); // NO OWNER to prevent self-hit
				
				// Add to world
				level.addFreshEntity(fireball);
				
				// Track this fireball for lifetime management
				trackedFireballs.add(fireball.getUUID());
				
				// More power/explosive particle effect at spawn
				level.sendParticles(ParticleTypes.FLAME, 
					fireballStart.x, fireballStart.y, fireballStart.z, 40, 4.0, 4.0, 4.0, 0.5);
					
				level.sendParticles(ParticleTypes.LARGE_SMOKE, 
					fireballStart.x, fireballStart.y, fireballStart.z, 20, 3.0, 3.0, 3.0, 0.3);
				
			} catch (Exception e) {
				// If we can't spawn the fireball, just ignore it
				e.printStackTrace();
			}
		}
		
		// Crystal reactivation with varied counts
		private static void startCrystalReactivation(EnderDragon dragon, DragonData data, ServerLevel level) {
			level.playSound(null, dragon.blockPosition(), 
				SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 3.0f, 0.2f);
			
			// Find all possible crystal spawning positions with error handling
			List<BlockPos> allEndAltars;
			try {
				allEndAltars = findEndAltars(level);
			} catch (Exception e) {
				// If there's any issue finding altars, just finish the attack
				e.printStackTrace();
				data.isPerformingSpecialAttack = false;
				activeAttacks.remove(dragon.getUUID());
				return;
			}
			
			if (allEndAltars.isEmpty()) {
				data.isPerformingSpecialAttack = false;
				activeAttacks.remove(dragon.getUUID());
				return; // No altars found, cancel
			}
			
			// Filter out positions used in recent attacks to prevent repetition
			List<BlockPos> availableAltars = getAvailableCrystalPositions(data, allEndAltars);
			
			// Get difficulty settings for base crystal count
			net.mcreator.onenighttodie.network.OnenighttodieModVariables.WorldVariables worldVars = 
				net.mcreator.onenighttodie.network.OnenighttodieModVariables.WorldVariables.get(level);
			
			// The crystal count grows with difficulty and low HP. For example, ultra below 25% HP
			// gives 7 + 2 = 9, within the cap of 10.
			float hpPercentage = data.lastKnownHP / data.maxHP;
			
			// More crystals for higher difficulty
			int baseCrystals = 5;
			if (worldVars.is_extreme_mode_active) baseCrystals = 6;
			if (MobsAbilities.usesUltraRules(worldVars)) baseCrystals = 7;
			
			// Adjust based on HP percentage
			if (hpPercentage < 0.25f) {
				baseCrystals += 2;
			} else if (hpPercentage < 0.5f) {
				baseCrystals += 1;
			}
			
			// Limit to maximum of 10 crystals total, but don't exceed the number of available altars
			int crystalsToSpawn = Math.min(baseCrystals, 10);
			// The count is also capped by the available altars. When none remain, the else branch
			// ends the attack at once.
			crystalsToSpawn = Math.min(availableAltars.size(), crystalsToSpawn);
			
			if (crystalsToSpawn > 0) {
				try {
					// Shuffle altars to select random positions
					Collections.shuffle(availableAltars, new Random(level.getRandom().nextLong()));
					
					// Select random subset of altars for this attack
					List<BlockPos> selectedAltars = availableAltars.subList(0, crystalsToSpawn);
					
					// Update the positions used to prevent repetition in next attacks
					updateUsedCrystalPositions(data, selectedAltars);
					
					// Schedule crystal spawning with delays using background scheduler
					for (int i = 0; i < selectedAltars.size(); i++) {
						BlockPos altarPos = selectedAltars.get(i);
						// Crystals are spaced 10 ticks apart. The first one, with no delay, runs on
						// the next tick.
						int delay = i * 10; // 0.5 seconds between crystals
						
						// Schedule crystal spawning for later
						scheduleTask(delay, () -> {
							try {
								spawnEndCrystal(level, altarPos);
							} catch (Exception e) {
								// If spawning fails, just ignore it
								e.printStackTrace();
							}
						});
					}
					
					// Mark attack as completed after all crystals spawn
					UUID dragonUUID = dragon.getUUID();
					// For example, 7 crystals gives 7 × 10 + 20 = 90 ticks before the attack is
					// marked done. The lambda looks the dragon up again by UUID, in case its data
					// was replaced or removed.
					int finalDelay = crystalsToSpawn * 10 + 20; // Wait for all crystals + buffer
					
					scheduleTask(finalDelay, () -> {
						DragonData dragonData = dragonRegistry.get(dragonUUID);
						if (dragonData != null) {
							dragonData.isPerformingSpecialAttack = false;
							activeAttacks.remove(dragonUUID);
						}
					});
					
				} catch (Exception e) {
					// If anything goes wrong, just finish the attack
					e.printStackTrace();
					data.isPerformingSpecialAttack = false;
					activeAttacks.remove(dragon.getUUID());
				}
			} else {
				// No crystal positions available, cancel attack immediately
				data.isPerformingSpecialAttack = false;
				activeAttacks.remove(dragon.getUUID());
			}
		}
		
		// Background scheduler helper method
		private static void scheduleTask(int ticksFromNow, Runnable task) {
			// Tasks run when the tick counter equals the key exactly. The task list is a plain
			// ArrayList, shared per key. This tick's key has already been run, so a delay of 0
			// takes the next tick.
			long targetTick = globalTickCounter + Math.max(1, ticksFromNow);
			scheduledTasks.computeIfAbsent(targetTick, k -> new ArrayList<>()).add(task);
		}
		
		// Get available crystal positions that weren't used recently
		private static List<BlockPos> getAvailableCrystalPositions(DragonData data, List<BlockPos> allAltars) {
			if (data.lastUsedCrystalPositions.isEmpty()) {
				return new ArrayList<>(allAltars);
			}
			
			List<BlockPos> available = new ArrayList<>();
			for (BlockPos altarPos : allAltars) {
				if (!data.lastUsedCrystalPositions.contains(altarPos)) {
					available.add(altarPos);
				}
			}
			
			// If too few positions available, use all altars but clear recent history
			if (available.size() < 3) {
				available = new ArrayList<>(allAltars);
				data.lastUsedCrystalPositions.clear();
			}
			
			return available;
		}
		
		// Update the list of recently used crystal positions
		private static void updateUsedCrystalPositions(DragonData data, List<BlockPos> usedPositions) {
			data.lastUsedCrystalPositions.addAll(usedPositions);
			
			// Keep only the last 8 positions to allow reuse after several attacks
			if (data.lastUsedCrystalPositions.size() > 8) {
				List<BlockPos> recentPositions = new ArrayList<>(
					data.lastUsedCrystalPositions.subList(
						data.lastUsedCrystalPositions.size() - 8, 
						data.lastUsedCrystalPositions.size()
					)
				);
				data.lastUsedCrystalPositions.clear();
				data.lastUsedCrystalPositions.addAll(recentPositions);
			}
		}
		
		// HELPER METHOD: Find all End altars in the world with safety checks
		private static List<BlockPos> findEndAltars(ServerLevel level) {
			List<BlockPos> altars = new ArrayList<>();
			
			// End altar locations including additional positions for more variety
			int[][] altarCoordinates = {
				// Main altar positions
				{43, 0}, {-43, 0}, {0, 43}, {0, -43},
				{30, 30}, {30, -30}, {-30, 30}, {-30, -30},
				{61, 0}, {-61, 0}, {0, 61}, {0, -61},
				
				// Additional positions for more crystal spawning options
				{50, 25}, {50, -25}, {-50, 25}, {-50, -25},
				{25, 50}, {25, -50}, {-25, 50}, {-25, -50},
				{35, 15}, {35, -15}, {-35, 15}, {-35, -15},
				{15, 35}, {15, -35}, {-15, 35}, {-15, -35}
			};
			
			for (int[] coords : altarCoordinates) {
				// Look for obsidian blocks at the altar position (different heights)
				for (int y = 50; y <= 100; y++) {
					BlockPos pos = new BlockPos(coords[0], y, coords[1]);
					if (level.getBlockState(pos).getBlock() == Blocks.OBSIDIAN) {
						BlockPos crystalPos = pos.above();
						if (level.getBlockState(crystalPos).isAir() || 
							level.getBlockState(crystalPos).getBlock() == Blocks.BEDROCK) {
							altars.add(level.getBlockState(crystalPos).isAir() ? crystalPos : crystalPos.above());
							break; // Found altar for this coordinate, move to next
						}
					}
				}
				
				// Also check for bedrock altars
				if (!altars.stream().anyMatch(pos -> 
					pos.getX() == coords[0] && pos.getZ() == coords[1])) {
					BlockPos bedrockPos = new BlockPos(coords[0], 62, coords[1]);
					if (level.getBlockState(bedrockPos).getBlock() == Blocks.BEDROCK) {
						BlockPos crystalPos = bedrockPos.above();
						if (level.getBlockState(crystalPos).isAir()) {
							altars.add(crystalPos);
						}
					}
				}
			}
			
			return altars;
		}
		
		// Crystal spawning method with safety checks
		private static void spawnEndCrystal(ServerLevel level, BlockPos loc) {
			// Safety check: make sure chunk is loaded
			if (!level.hasChunkAt(loc)) {
				return;
			}
			
			try {
				// Check if the position is valid for spawning
				net.minecraft.world.level.block.state.BlockState blockState = level.getBlockState(loc);
				
				// Don't spawn crystal if there's already a block there
				if (!blockState.isAir()) {
					return;
				}
				
				// Check if there's already an end crystal nearby to prevent duplicates
				AABB checkArea = new AABB(loc).inflate(1.0);
				List<EndCrystal> existingCrystals = level.getEntitiesOfClass(EndCrystal.class, checkArea);
				if (!existingCrystals.isEmpty()) {
					return; // Crystal already exists nearby
				}
				
				// Spawn the end crystal with proper positioning
				EndCrystal crystal = new EndCrystal(
					net.minecraft.world.entity.EntityType.END_CRYSTAL, level);
				
				// Position crystal exactly on top of the obsidian block
				crystal.setPos(loc.getX() + 0.5, loc.getY(), loc.getZ() + 0.5);
				
				// Ensure crystal is properly placed and not invulnerable from spawn
				crystal.setInvulnerable(false);
				
				// Add to world safely
				boolean spawned = level.addFreshEntity(crystal);
				
				if (spawned) {
					// Create visual and sound effects only if spawn was successful
					level.sendParticles(ParticleTypes.END_ROD, 
						loc.getX() + 0.5, loc.getY() + 1, loc.getZ() + 0.5, 25, 2.5, 2.5, 2.5, 0.15);
					
					level.playSound(null, loc, 
						SoundEvents.END_PORTAL_FRAME_FILL, SoundSource.HOSTILE, 2.5f, 1.5f);
				}
				
			} catch (Exception e) {
				// If anything goes wrong during crystal spawning, fail silently
				// but log it for debugging
				e.printStackTrace();
			}
		}
		
		// Fireball hit detection and lifetime management
		private static void tickTrackedFireballs(ServerLevel level) {
			if (trackedFireballs.isEmpty()) return;
			
			Set<UUID> trackedFireballsToRemove = new HashSet<>();
			Set<UUID> seenFireballs = new HashSet<>();
			
			// Scan all entities for tracked fireballs
			for (Entity entity : level.getAllEntities()) {
				// Only tracked LargeFireballs are handled. Tracked UUIDs whose entity is no longer
				// in the level are not seen by this loop and are dropped after it.
				if (entity instanceof net.minecraft.world.entity.projectile.LargeFireball fireball) {
					if (!trackedFireballs.contains(fireball.getUUID())) continue;
					seenFireballs.add(fireball.getUUID());
					
					if (!fireball.isAlive()) {
						trackedFireballsToRemove.add(fireball.getUUID());
						continue;
					}
					
					Vec3 fireballPos = fireball.position();
					
					// Create detection area around the fireball
					AABB fireballArea = new AABB(
						fireballPos.x - 2, fireballPos.y - 2, fireballPos.z - 2,
						fireballPos.x + 2, fireballPos.y + 2, fireballPos.z + 2);
					
					boolean hitPlayer = false;
					// This 4-block cube acts as a proximity hit. It deals magic damage on its own,
					// separate from the fireball's normal impact.
					List<Player> nearbyPlayers = level.getEntitiesOfClass(Player.class, fireballArea);
					
					for (Player player : nearbyPlayers) {
						if (player.isAlive()) {
							// Damage and explode the player immediately
							player.hurt(level.damageSources().magic(), 8.0f);
							player.setRemainingFireTicks(120);
							
							// Small contained explosion effect at the hit location
							level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, 
								fireballPos.x, fireballPos.y, fireballPos.z, 3, 1.0, 1.0, 1.0, 0.0);
							
							level.sendParticles(ParticleTypes.FLAME, 
								fireballPos.x, fireballPos.y, fireballPos.z, 60, 2.0, 2.0, 2.0, 0.3);
							
							level.playSound(null, fireball.blockPosition(), 
								SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2.0f, 0.8f);
							
							hitPlayer = true;
						}
					}
					
					// Remove fireball if it hit a player OR if it's been alive too long (10 seconds)
					if (hitPlayer || fireball.tickCount > 200) {
						fireball.discard(); // Proper entity cleanup
						trackedFireballsToRemove.add(fireball.getUUID());
					}
				}
			}
			
			// Remove processed fireballs, and ones no longer in the level, from tracking
			trackedFireballs.retainAll(seenFireballs);
			trackedFireballs.removeAll(trackedFireballsToRemove);
		}
	}
}

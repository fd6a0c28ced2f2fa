/*
 * Reworks vanilla slimes while extreme or ultra-extreme mode is on and normal mode is off, as read
 * from the world variables. Each slime that joins the level is rolled into a mega variant (size 8,
 * scale 2), a giga variant (size 12, scale 3), a plain slime (scale 0), or is cancelled. The
 * result is kept in persistent-data tags under "onenighttodie:", which the death, drops and tick
 * handlers read back. On death the size is stored, the slime is shrunk, and its children are
 * spawned a tick later with the parent's scale. At night in the overworld, extra slimes are
 * spawned near players.
 */
package net.mcreator.onenighttodie;

import java.util.List;

import net.mcreator.onenighttodie.network.OnenighttodieModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(bus = EventBusSubscriber.Bus.MOD)
public class SlimeOverhaul {
	@SubscribeEvent
	public static void init(FMLCommonSetupEvent event) {
		// The instance is discarded; the class keeps no instance state, so all behaviour comes
		// from the static handlers in the nested class.
		new SlimeOverhaul();
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void clientLoad(FMLClientSetupEvent event) {
	}

	// --- Game Bus Events ---
	@EventBusSubscriber
	public static class SlimeOverhaulForgeBusEvents {
		/**
		 * Spawning near players is tried only on game ticks divisible by this value.
		 */
		private static final int SLIME_SPAWN_ATTEMPT_INTERVAL = 10;
		/**
		 * Half-width in X and Z of the box around each player, used both to count slimes and to
		 * pick spawn points; the vertical range is fixed at 16 blocks each way.
		 */
		private static final int SLIME_SPAWN_RADIUS = 48;
		/**
		 * When a player's box already holds this many vanilla-type slimes, no slime is spawned for
		 * that player.
		 */
		private static final int MAX_SLIMES_IN_AREA = 8;

		@SubscribeEvent
		public static void serverLoad(ServerStartingEvent event) {
		}

		/**
		 * Exact type match, so entities of other types that extend Slime, such as magma cubes, are
		 * left alone by every handler.
		 */
		private static boolean isVanillaSlime(Slime slime) {
			return slime.getType() == EntityType.SLIME;
		}

		@SubscribeEvent
		public static void onSlimeSpawn(EntityJoinLevelEvent event) {
			if (event.getEntity() instanceof Slime slime) {

				if (!isVanillaSlime(slime))
					return;

				Level level = event.getLevel();
				if (level.isClientSide())
					return;

				// Persistent data is saved with the entity, so this tag keeps a slime that reloads
				// with its chunk from being rolled again.
				if (slime.getPersistentData().contains("onenighttodie:processed"))
					return;

				OnenighttodieModVariables.WorldVariables worldVariables = OnenighttodieModVariables.WorldVariables.get(level);
				boolean isExtremeMode = worldVariables.is_extreme_mode_active;
				boolean isUltraExtremeMode = MobsAbilities.usesUltraRules(worldVariables);
				boolean isNormalMode = worldVariables.is_normal_mode_active;

				// Normal mode overrides the other flags; the slime is still tagged so later joins
				// skip it even if the mode changes.
				if (isNormalMode || (!isExtremeMode && !isUltraExtremeMode)) {
					slime.getPersistentData().putBoolean("onenighttodie:processed", true);
					return;
				}

				// Slimes created by this class's own spawn code already have their variant and
				// stats, so they are only tagged.
				if (slime.getPersistentData().getBoolean("onenighttodie:custom_spawn")) {
					slime.getPersistentData().putBoolean("onenighttodie:processed", true);
					return;
				}

				RandomSource random = level.getRandom();

				// Extreme table: a roll below 0.15625 gives a mega (15.625%), up to 0.625 a plain
				// slime (46.875%), and the remaining 37.5% are cancelled without a tag.
				if (isExtremeMode) {
					double roll = random.nextDouble();
					if (roll < 0.15625) {
						createMegaSlime(slime, 2);
					} else if (roll < 0.625) {
						slime.getPersistentData().putInt("onenighttodie:slime_scale", 0);
					} else {
						event.setCanceled(true);
						return;
					}
				} else if (isUltraExtremeMode) {
					// Ultra table: 7.5% giga, 21.875% mega (0.075 to 0.29375), 33.125% plain, and
					// 37.5% cancelled.
					double roll = random.nextDouble();
					if (roll < 0.075) {
						createGigaSlime(slime, 3);
					} else if (roll < 0.29375) {
						createMegaSlime(slime, 2);
					} else if (roll < 0.625) {
						slime.getPersistentData().putInt("onenighttodie:slime_scale", 0);
					} else {
						event.setCanceled(true);
						return;
					}
				}
				slime.getPersistentData().putBoolean("onenighttodie:processed", true);
			}
		}

		/**
		 * Runs at highest priority so the death size is stored and the size reset before listeners
		 * of lower priority see the slime.
		 */
		@SubscribeEvent(priority = EventPriority.HIGHEST)
		public static void onSlimeDeath(LivingDeathEvent event) {
			if (event.getEntity() instanceof Slime slime) {

				if (!isVanillaSlime(slime))
					return;

				Level level = slime.level();
				if (level.isClientSide())
					return;

				OnenighttodieModVariables.WorldVariables worldVariables = OnenighttodieModVariables.WorldVariables.get(level);
				boolean isExtremeMode = worldVariables.is_extreme_mode_active;
				boolean isUltraExtremeMode = MobsAbilities.usesUltraRules(worldVariables);
				boolean isNormalMode = worldVariables.is_normal_mode_active;

				if (isNormalMode || (!isExtremeMode && !isUltraExtremeMode))
					return;

				// A missing tag reads as 0, so a slime never rolled is split like a plain slime.
				int slimeScale = slime.getPersistentData().getInt("onenighttodie:slime_scale");
				int currentSize = slime.getSize();
				// The drops event comes after this one, so it reads the size kept here.
				slime.getPersistentData().putInt("onenighttodie:death_size", currentSize);
				// Shrinking to 1 means any later size-based splitting of the dead slime sees the
				// smallest size; its children come only from the task below.
				slime.setSize(1, false);

				if (currentSize <= 1)
					return;

				BlockPos deathPos = slime.blockPosition();
				// Integer halving gives 8→4→2→1 for megas and 12→6→3→1 for gigas, since 3/2 is 1.
				int nextSize = currentSize / 2;

				((ServerLevel) level).getServer().execute(new TickTask(((ServerLevel) level).getServer().getTickCount() + 1, () -> {
					// Plain slimes split into two vanilla children, megas into two scaled
					// children, and gigas into four; any other scale value spawns nothing.
					if (slimeScale == 0) {
						for (int i = 0; i < 2; i++) {
							spawnVanillaSlime(level, deathPos, nextSize);
						}
					} else if (slimeScale == 2) {
						for (int i = 0; i < 2; i++) {
							spawnSplitSlime(level, deathPos, nextSize, slimeScale);
						}
					} else if (slimeScale == 3) {
						for (int i = 0; i < 4; i++) {
							spawnSplitSlime(level, deathPos, nextSize, slimeScale);
						}
					}
				}));
			}
		}

		@SubscribeEvent
		public static void onSlimeDrops(LivingDropsEvent event) {
			if (event.getEntity() instanceof Slime slime) {
				if (!isVanillaSlime(slime))
					return;
				Level level = slime.level();
				if (level.isClientSide())
					return;

				OnenighttodieModVariables.WorldVariables worldVariables = OnenighttodieModVariables.WorldVariables.get(level);
				boolean isExtremeMode = worldVariables.is_extreme_mode_active;
				boolean isUltraExtremeMode = MobsAbilities.usesUltraRules(worldVariables);
				boolean isNormalMode = worldVariables.is_normal_mode_active;

				if (isNormalMode || (!isExtremeMode && !isUltraExtremeMode))
					return;

				int slimeScale = slime.getPersistentData().getInt("onenighttodie:slime_scale");
				// Plain slimes keep only their normal drops.
				if (slimeScale == 0)
					return;

				// The size the slime had when it died; the death handler has shrunk it since.
				int size = slime.getPersistentData().getInt("onenighttodie:death_size");
				// Mega: size 8 adds 4 balls, 4 adds 2, 2 adds 1, and size 1 adds none. Giga: 12
				// adds 6, 6 adds 4, 3 adds 2, and size 2 or less adds 1, so even its size-1
				// children drop a bonus ball.
				int bonusBalls = 0;
				if (slimeScale == 2) {
					if (size == 8)
						bonusBalls = 4;
					else if (size == 4)
						bonusBalls = 2;
					else if (size == 2)
						bonusBalls = 1;
				} else if (slimeScale == 3) {
					if (size == 12)
						bonusBalls = 6;
					else if (size == 6)
						bonusBalls = 4;
					else if (size == 3)
						bonusBalls = 2;
					else if (size <= 2)
						bonusBalls = 1;
				}

				if (bonusBalls > 0) {
					BlockPos pos = slime.blockPosition();
					RandomSource random = level.getRandom();

					for (int i = 0; i < bonusBalls; i++) {
						ItemStack slimeBall = new ItemStack(Items.SLIME_BALL);
						// Each ball starts at the block centre, with horizontal speed up to ±0.1
						// and upward speed from 0 to 0.3, so the balls scatter.
						ItemEntity itemEntity = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, slimeBall);
						itemEntity.setDefaultPickUpDelay();
						itemEntity.setDeltaMovement((random.nextDouble() - 0.5) * 0.2, random.nextDouble() * 0.3, (random.nextDouble() - 0.5) * 0.2);
						// Adding to the event's drop list lets the balls drop together with the
						// slime's normal loot.
						event.getDrops().add(itemEntity);
					}
				}
			}
		}

		@SubscribeEvent
		public static void onLevelTick(LevelTickEvent.Post event) {
			if (event.getLevel() instanceof ServerLevel level) {
				// Only the overworld gets extra spawns.
				if (!level.dimension().location().equals(BuiltinDimensionTypes.OVERWORLD.location()))
					return;

				OnenighttodieModVariables.WorldVariables worldVariables = OnenighttodieModVariables.WorldVariables.get(level);
				boolean isExtremeMode = worldVariables.is_extreme_mode_active;
				boolean isUltraExtremeMode = MobsAbilities.usesUltraRules(worldVariables);
				boolean isNormalMode = worldVariables.is_normal_mode_active;

				if (isNormalMode || (!isExtremeMode && !isUltraExtremeMode))
					return;

				// Night only, and only on every tenth game tick.
				if (!level.isNight()) {
					return;
				}

				long currentTick = level.getGameTime();
				if (currentTick % SLIME_SPAWN_ATTEMPT_INTERVAL != 0)
					return;

				List<? extends Player> players = level.players();
				for (Player player : players) {
					BlockPos playerPos = player.blockPosition();
					// The box is 96 blocks wide in X and Z and 32 blocks tall, centred on the
					// player's block.
					AABB searchArea = new AABB(playerPos.getX() - SLIME_SPAWN_RADIUS, playerPos.getY() - 16, playerPos.getZ() - SLIME_SPAWN_RADIUS, playerPos.getX() + SLIME_SPAWN_RADIUS, playerPos.getY() + 16,
							playerPos.getZ() + SLIME_SPAWN_RADIUS);

					// Magma cubes and other Slime subclasses do not count toward the cap.
					long slimeCount = level.getEntitiesOfClass(Slime.class, searchArea).stream().filter(SlimeOverhaulForgeBusEvents::isVanillaSlime).count();

					if (slimeCount >= MAX_SLIMES_IN_AREA)
						continue;

					RandomSource random = level.getRandom();
					// 2.5% per player on each attempt tick, so about one try in 40 attempt ticks,
					// or 400 game ticks.
					if (random.nextDouble() < 0.025) {
						int attempts = 0;
						int maxAttempts = 10;

						while (attempts < maxAttempts) {
							attempts++;
							// nextInt(96) - 48 gives offsets from -48 to 47; Y offsets range from
							// -16 to 15.
							int offsetX = random.nextInt(SLIME_SPAWN_RADIUS * 2) - SLIME_SPAWN_RADIUS;
							int offsetZ = random.nextInt(SLIME_SPAWN_RADIUS * 2) - SLIME_SPAWN_RADIUS;
							int offsetY = random.nextInt(32) - 16;

							BlockPos spawnPos = playerPos.offset(offsetX, offsetY, offsetZ);

							Holder<Biome> biomeHolder = level.getBiome(spawnPos);
							// Positions in biomes tagged c:is_snowy are skipped.
							if (biomeHolder.is(TagKey.create(Registries.BIOME, ResourceLocation.fromNamespaceAndPath("c", "is_snowy"))))
								continue;
							// Needs two air blocks for the slime to stand in and a non-air block
							// beneath.
							if (!level.getBlockState(spawnPos).isAir())
								continue;
							if (!level.getBlockState(spawnPos.above()).isAir())
								continue;
							if (level.getBlockState(spawnPos.below()).isAir())
								continue;

							Slime newSlime = EntityType.SLIME.create(level, EntitySpawnReason.TRIGGERED);
							if (newSlime != null) {
								newSlime.moveTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5, random.nextFloat() * 360.0F, 0.0F);

								// Ultra is tested first here, the reverse of the join handler's
								// order, so when both flags are set the ultra table applies. It
								// gives 6% giga, 17.5% mega and 26.5% size-4 plain; the other 50%
								// discard the new slime and move to the next attempt.
								if (isUltraExtremeMode) {
									double roll = random.nextDouble();
									if (roll < 0.06) {
										createGigaSlime(newSlime, 3);
									} else if (roll < 0.235) {
										createMegaSlime(newSlime, 2);
									} else if (roll < 0.5) {
										newSlime.setSize(4, true);
										newSlime.getPersistentData().putInt("onenighttodie:slime_scale", 0);
									} else {
										continue;
									}
								} else if (isExtremeMode) {
									double roll = random.nextDouble();
									if (roll < 0.125) {
										createMegaSlime(newSlime, 2);
									} else if (roll < 0.5) {
										newSlime.setSize(4, true);
										newSlime.getPersistentData().putInt("onenighttodie:slime_scale", 0);
									} else {
										continue;
									}
								}

								// These tags make the join handler leave this slime's variant as
								// set here.
								newSlime.getPersistentData().putBoolean("onenighttodie:custom_spawn", true);
								newSlime.getPersistentData().putBoolean("onenighttodie:processed", true);

								level.addFreshEntity(newSlime);
								// At most one slime is added per player on each attempt tick.
								break;
							}
						}
					}
				}
			}
		}

		/**
		 * setSize recalculates the slime's size-based attributes, so the stats must be scaled
		 * after it.
		 */
		private static void createMegaSlime(Slime slime, int scale) {
			slime.getPersistentData().putInt("onenighttodie:slime_scale", scale);
			slime.setSize(8, true);
			scaleSlimeStats(slime, 8, scale);
		}

		private static void createGigaSlime(Slime slime, int scale) {
			slime.getPersistentData().putInt("onenighttodie:slime_scale", scale);
			slime.setSize(12, true);
			scaleSlimeStats(slime, 12, scale);
		}

		/**
		 * Each child is placed within one block of the death position in X and Z and tagged so the
		 * join handler skips it.
		 */
		private static void spawnVanillaSlime(Level level, BlockPos pos, int size) {
			Slime vanillaSlime = EntityType.SLIME.create(level, EntitySpawnReason.TRIGGERED);
			if (vanillaSlime != null) {
				RandomSource random = level.getRandom();
				double offsetX = (random.nextDouble() - 0.5) * 2.0;
				double offsetZ = (random.nextDouble() - 0.5) * 2.0;
				vanillaSlime.moveTo(pos.getX() + offsetX, pos.getY(), pos.getZ() + offsetZ, random.nextFloat() * 360.0F, 0.0F);
				vanillaSlime.setSize(size, true);
				vanillaSlime.getPersistentData().putInt("onenighttodie:slime_scale", 0);
				vanillaSlime.getPersistentData().putBoolean("onenighttodie:custom_spawn", true);
				vanillaSlime.getPersistentData().putBoolean("onenighttodie:processed", true);
				level.addFreshEntity(vanillaSlime);
			}
		}

		/**
		 * The child keeps the parent's scale, so its own death splits again with the same rules.
		 * The size is set before scaling because setSize rewrites the attributes.
		 */
		private static void spawnSplitSlime(Level level, BlockPos pos, int size, int scale) {
			Slime splitSlime = EntityType.SLIME.create(level, EntitySpawnReason.TRIGGERED);
			if (splitSlime != null) {
				RandomSource random = level.getRandom();
				double offsetX = (random.nextDouble() - 0.5) * 2.0;
				double offsetZ = (random.nextDouble() - 0.5) * 2.0;
				splitSlime.moveTo(pos.getX() + offsetX, pos.getY(), pos.getZ() + offsetZ, random.nextFloat() * 360.0F, 0.0F);
				splitSlime.getPersistentData().putInt("onenighttodie:slime_scale", scale);
				splitSlime.getPersistentData().putBoolean("onenighttodie:custom_spawn", true);
				splitSlime.getPersistentData().putBoolean("onenighttodie:processed", true);
				splitSlime.setSize(size, true);
				scaleSlimeStats(splitSlime, size, scale);
				level.addFreshEntity(splitSlime);
			}
		}

		/**
		 * Scale 0 keeps vanilla stats. A mega child of size 1 falls into the last mega branch (8
		 * health, 4 damage, 1 armor). A giga of size 2 or less gets 15 health, 8 damage and 2
		 * armor. The 16/6/0 defaults stay only for a nonzero scale other than 2 or 3.
		 */
		private static void scaleSlimeStats(Slime slime, int size, int scale) {
			if (scale == 0)
				return;
			double finalHealth = 16.0;
			double finalDamage = 6.0;
			double finalArmor = 0.0;

			if (scale == 2) {
				if (size == 8) {
					finalHealth = 50.0;
					finalDamage = 16.0;
					finalArmor = 4.0;
				} else if (size == 4) {
					finalHealth = 32.0;
					finalDamage = 12.0;
					finalArmor = 3.0;
				} else if (size == 2) {
					finalHealth = 16.0;
					finalDamage = 8.0;
					finalArmor = 2.0;
				} else {
					finalHealth = 8.0;
					finalDamage = 4.0;
					finalArmor = 1.0;
				}
			} else if (scale == 3) {
				if (size == 12) {
					finalHealth = 75.0;
					finalDamage = 20.0;
					finalArmor = 7.0;
				} else if (size == 6) {
					finalHealth = 50.0;
					finalDamage = 16.0;
					finalArmor = 5.0;
				} else if (size == 3) {
					finalHealth = 30.0;
					finalDamage = 12.0;
					finalArmor = 3.0;
				} else if (size <= 2) {
					finalHealth = 15.0;
					finalDamage = 8.0;
					finalArmor = 2.0;
				}
			}

			var healthAttr = slime.getAttribute(Attributes.MAX_HEALTH);
			if (healthAttr != null) {
				healthAttr.setBaseValue(finalHealth);
				// Health is set after the max-health base so the slime starts at full new health.
				slime.setHealth((float) finalHealth);
			}
			var damageAttr = slime.getAttribute(Attributes.ATTACK_DAMAGE);
			if (damageAttr != null)
				damageAttr.setBaseValue(finalDamage);
			var armorAttr = slime.getAttribute(Attributes.ARMOR);
			if (armorAttr != null)
				armorAttr.setBaseValue(finalArmor);
		}
	}
}

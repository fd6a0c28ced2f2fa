/*
 * Makes phantoms tougher and more numerous while the world is in extreme or ultra mode and phantom
 * spawning is enabled in config. A vanilla phantom joining a server level gets boosted health and
 * attack damage once, recorded in persistent-data flags that the other handlers read. In ultra
 * mode a phantom not created here also triggers eight extra phantoms when some player has gone
 * three days without rest. Boosted phantoms are discarded outside night and kept on a player
 * target. Every 20 overworld ticks at night each player may get new phantoms spawned overhead.
 * Targets set by the join and spawn handlers go through the server task queue.
 */
package net.mcreator.onenighttodie;

import java.util.List;

import net.mcreator.onenighttodie.config.DifficultyConfigHandler;
import net.mcreator.onenighttodie.network.OnenighttodieModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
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
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Listens on the mod bus for setup events; the nested class, with no bus given, carries the
 * gameplay handlers on the default game bus.
 */
@EventBusSubscriber(bus = EventBusSubscriber.Bus.MOD)
public class PhantomOverhaul {

	@SubscribeEvent
	public static void init(FMLCommonSetupEvent event) {
		new PhantomOverhaul();
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void clientLoad(FMLClientSetupEvent event) {
	}

	@EventBusSubscriber
	public static class PhantomOverhaulForgeBusEvents {
        private static final int PHANTOM_SPAWN_ATTEMPT_INTERVAL = 20; // Одна секунда в тактах игры
        private static final int PHANTOM_SPAWN_RADIUS = 48;

        // Ограничиваем количество фантомов в радиусе, чтобы не спамить мир
        private static final int MAX_PHANTOMS_IN_AREA = 5;

        // Шансы спавна за попытку
        private static final double SPAWN_CHANCE_EXTREME = 0.0125; // 1.25%
        private static final double SPAWN_CHANCE_ULTRA = 0.0121875; // 1.25% * 0.975

        // Количество фантомов, создаваемых за одну успешную попытку
        private static final int PHANTOMS_PER_SPAWN_EXTREME = 1;
        private static final int PHANTOMS_PER_SPAWN_ULTRA = 2;

        /**
         * Compared with the TIME_SINCE_REST statistic, which counts ticks: 3 days × 24000 ticks
         * per game day gives 72000.
         */
        private static final int SLEEP_TICKS_THRESHOLD = 72000; // 3 суток

        @SubscribeEvent
        public static void serverLoad(ServerStartingEvent event) {
        }

        // Метод проверки: является ли моб ванильным фантомом
        private static boolean isVanillaPhantom(Phantom phantom) {
            return phantom.getType() == EntityType.PHANTOM;
        }

        // Проверяем, что игрок не спал 3 суток
        private static boolean playerNotSlept3Days(ServerPlayer player) {
            int ticksNotSlept = player.getStats().getValue(Stats.CUSTOM.get(Stats.TIME_SINCE_REST));
            return ticksNotSlept >= SLEEP_TICKS_THRESHOLD;
        }

        // Находим ближайшего игрока, который не спал 3 суток
        private static ServerPlayer findNearestNotSleptPlayer(ServerLevel level, BlockPos pos) {
            // Checks every player in the level with no range limit and compares squared distances,
            // which rank the same as real ones; returns null when no player has reached the rest
            // threshold.
            double bestDist = Double.MAX_VALUE;
            ServerPlayer result = null;
            for (Player p : level.players()) {
                if (p instanceof ServerPlayer sp && playerNotSlept3Days(sp)) {
                    double dist = sp.blockPosition().distSqr(pos);
                    if (dist < bestDist) {
                        bestDist = dist;
                        result = sp;
                    }
                }
            }
            return result;
        }

        @SubscribeEvent(priority = EventPriority.NORMAL)
        public static void onPhantomJoinWorld(EntityJoinLevelEvent event) {
            if (!(event.getEntity() instanceof Phantom phantom)) return;
            // Only entities of exactly the PHANTOM type are handled; those registered under
            // another entity type fall through.
            if (!isVanillaPhantom(phantom)) return;

            Level level = event.getLevel();
            if (level.isClientSide()) return;
            if (!(level instanceof ServerLevel serverLevel)) return;

            var worldVariables = OnenighttodieModVariables.WorldVariables.get(level);
            boolean isNormalMode = worldVariables.is_normal_mode_active;
            boolean isExtremeMode = worldVariables.is_extreme_mode_active;
            boolean isUltraExtremeMode = MobsAbilities.usesUltraRules(worldVariables);

            // Normal mode wins: while it is active nothing runs, even if an extreme flag is also
            // set; otherwise extreme or ultra must be on.
            if (isNormalMode || (!isExtremeMode && !isUltraExtremeMode)) return;

            if (!DifficultyConfigHandler.isSpawnPhantomEnabled()) return;

            // Если у данного фантома ещё не установлены статы, ставим их
            if (!phantom.getPersistentData().contains("onenighttodie:stats_applied")) {
                // Skipped when stats_applied is present, so a phantom reloaded from disk, or one
                // created by this class with the flag set before it was added, is not healed back
                // to full.
                if (isUltraExtremeMode) {
                    applyPhantomStats(phantom, 55.0D, 7.0D);
                } else {
                    applyPhantomStats(phantom, 35.0D, 5.0D);
                }
                phantom.getPersistentData().putBoolean("onenighttodie:stats_applied", true);
            }

            // Only this class sets these flags: custom_spawn on phantoms it creates, extra_spawned
            // on the extras and on joined phantoms already checked for the extra spawn.
            boolean isCustomSpawn = phantom.getPersistentData().getBoolean("onenighttodie:custom_spawn");
            boolean isExtraSpawn = phantom.getPersistentData().getBoolean("onenighttodie:extra_spawned");

            // Если это ULTRA режим и фантом не наш кастомный и не дополнительный, то сразу спавним дополнительные,
            // если в мире есть игрок, не спавший 3 суток
            if (isUltraExtremeMode && !isCustomSpawn && !isExtraSpawn) {
                // The nearest qualifying player is searched across the whole level, not just near
                // this phantom.
                ServerPlayer nearestNotSlept = findNearestNotSleptPlayer(serverLevel, phantom.blockPosition());
                if (nearestNotSlept != null) {
                    // Помечаем, что начали обработку доп. спавна
                    phantom.getPersistentData().putBoolean("onenighttodie:extra_spawned", true);
                    BlockPos spawnPos = phantom.blockPosition();
                    // Deferred to the server task queue, so the eight extras are added after this
                    // join event finishes; each carries custom_spawn and extra_spawned, so its own
                    // join event skips both branches and cannot start more spawns.
                    serverLevel.getServer().execute(() -> {
                        // Назначаем цель игроку, не спавшему 3 дня
                        phantom.setTarget(nearestNotSlept);
                        // Спавним дополнительных фантомов
                        for (int i = 0; i < 8; i++) {
                            spawnExtraPhantom(serverLevel, spawnPos, nearestNotSlept);
                        }
                    });
                } else {
                    // Если такого игрока нет, всё равно ставим флаг, чтобы не спавнить потом
                    phantom.getPersistentData().putBoolean("onenighttodie:extra_spawned", true);
                }
                // Ultra phantoms return here without the lookup below; any target comes from the
                // deferred task or later from onPhantomUpdate.
                return;
            }

            // Если фантом не из ULTRA доп. спавна, ищем цель
            if (!isExtraSpawn) {
                serverLevel.getServer().execute(() -> {
                    Player nearest = level.getNearestPlayer(phantom, 64.0D);
                    if (nearest instanceof ServerPlayer sp) {
                        phantom.setTarget(sp);
                    }
                });
            }
        }

        @SubscribeEvent
        public static void onPhantomUpdate(EntityTickEvent.Post event) {
            if (!(event.getEntity() instanceof Phantom phantom)) return;
            if (!isVanillaPhantom(phantom)) return;

            Level level = phantom.level();
            if (level.isClientSide()) return;

            // Phantoms without stats_applied, such as those that joined in normal mode or with
            // phantom spawning disabled, keep vanilla behaviour here.
            if (!phantom.getPersistentData().getBoolean("onenighttodie:stats_applied")) return;

            // Any boosted phantom still present once it is no longer night is removed outright, so
            // none survive into daytime.
            if (!level.isNight()) {
                phantom.discard();
                return;
            }

            // Fire is put out on every tick, whatever its source.
            if (phantom.isOnFire()) {
                phantom.clearFire();
            }

            // Retargets when the target is missing or dead; if no server player is within 64
            // blocks, the target stays as it was.
            if (phantom.getTarget() == null || !phantom.getTarget().isAlive()) {
                Player nearest = level.getNearestPlayer(phantom, 64.0D);
                if (nearest instanceof ServerPlayer sp) {
                    phantom.setTarget(sp);
                }
            }
        }

        @SubscribeEvent
        public static void onLevelTick(LevelTickEvent.Post event) {
            if (!(event.getLevel() instanceof ServerLevel level)) return;
            // New phantoms are spawned only in the overworld level.
            if (!level.dimension().location().equals(BuiltinDimensionTypes.OVERWORLD.location())) return;

            var worldVariables = OnenighttodieModVariables.WorldVariables.get(level);
            boolean isNormalMode = worldVariables.is_normal_mode_active;
            boolean isExtremeMode = worldVariables.is_extreme_mode_active;
            boolean isUltraExtremeMode = MobsAbilities.usesUltraRules(worldVariables);

            if (isNormalMode || (!isExtremeMode && !isUltraExtremeMode)) return;
            if (!DifficultyConfigHandler.isSpawnPhantomEnabled()) return;
            if (!level.isNight()) return;

            long currentTick = level.getGameTime();
            // Attempts run on game ticks divisible by 20, once per second at 20 ticks per second.
            if (currentTick % PHANTOM_SPAWN_ATTEMPT_INTERVAL != 0) return;

            // Для каждого игрока проверяем, нужно ли спавнить фантомов
            for (Player player : level.players()) {
                BlockPos playerPos = player.blockPosition();
                // Counting box around the player: 48 blocks each way horizontally, 32 below and 64
                // above.
                AABB searchArea = new AABB(
                        playerPos.getX() - PHANTOM_SPAWN_RADIUS, playerPos.getY() - 32, playerPos.getZ() - PHANTOM_SPAWN_RADIUS,
                        playerPos.getX() + PHANTOM_SPAWN_RADIUS, playerPos.getY() + 64, playerPos.getZ() + PHANTOM_SPAWN_RADIUS
                );

                List<Phantom> nearbyPhantoms = level.getEntitiesOfClass(Phantom.class, searchArea);
                long existingPhantoms = nearbyPhantoms.stream()
                        .filter(PhantomOverhaulForgeBusEvents::isVanillaPhantom)
                        .count();

                // The cap is checked once, before spawning: with 4 phantoms nearby, an ultra
                // success still adds 2, giving 6.
                if (existingPhantoms >= MAX_PHANTOMS_IN_AREA) continue;

                RandomSource random = level.getRandom();
                double spawnChance = isUltraExtremeMode ? SPAWN_CHANCE_ULTRA : SPAWN_CHANCE_EXTREME;
                // Each player rolls separately; at 1.25% per one-second attempt, an extreme-mode
                // player averages one success every 80 seconds of night.
                if (random.nextDouble() >= spawnChance) continue;

                int toSpawn = isUltraExtremeMode ? PHANTOMS_PER_SPAWN_ULTRA : PHANTOMS_PER_SPAWN_EXTREME;
                for (int s = 0; s < toSpawn; s++) {
                    int attempts = 0;
                    // Up to 10 random positions per phantom: a non-air block tries again, and the
                    // first air block ends the loop whether or not create returned a phantom.
                    while (attempts < 10) {
                        attempts++;
                        // nextInt(96) - 48 yields offsets from -48 to 47 blocks.
                        int offsetX = random.nextInt(PHANTOM_SPAWN_RADIUS * 2) - PHANTOM_SPAWN_RADIUS;
                        int offsetZ = random.nextInt(PHANTOM_SPAWN_RADIUS * 2) - PHANTOM_SPAWN_RADIUS;
                        int offsetY = random.nextInt(24) + 16; // 16-39 блоков выше игрока
                        BlockPos spawnPos = playerPos.offset(offsetX, offsetY, offsetZ);

                        // Only the single block at the spawn position has to be air.
                        if (!level.getBlockState(spawnPos).isAir()) continue;

                        Phantom phantom = EntityType.PHANTOM.create(level, EntitySpawnReason.MOB_SUMMONED);
                        if (phantom != null) {
                            phantom.moveTo(
                                    spawnPos.getX() + 0.5,
                                    spawnPos.getY(),
                                    spawnPos.getZ() + 0.5,
                                    random.nextFloat() * 360.0f,
                                    0.0f
                            );

                            if (isUltraExtremeMode) {
                                applyPhantomStats(phantom, 55.0D, 7.0D);
                            } else {
                                applyPhantomStats(phantom, 35.0D, 5.0D);
                            }

                            // Flags are written before addFreshEntity, so the join handler sees
                            // stats_applied and custom_spawn and neither reapplies stats nor
                            // starts the ultra extra spawn.
                            phantom.getPersistentData().putBoolean("onenighttodie:stats_applied", true);
                            // Помечаем кастомный спавн (может помочь при дополнительной логике)
                            phantom.getPersistentData().putBoolean("onenighttodie:custom_spawn", true);
                            level.addFreshEntity(phantom);

                            if (player instanceof ServerPlayer sp) {
                                // Назначаем цель игроку
                                level.getServer().execute(() -> phantom.setTarget(sp));
                            }
                        }
                        break;
                    }
                }
            }
        }

        private static void applyPhantomStats(Phantom phantom, double health, double damage) {
            AttributeInstance healthAttr = phantom.getAttribute(Attributes.MAX_HEALTH);
            if (healthAttr != null) {
                healthAttr.setBaseValue(health);
                // Max health is raised first because setHealth is capped at the current maximum,
                // so a lower old maximum would cut 35 down; this also leaves the phantom at full
                // health.
                phantom.setHealth((float) health);
            }
            AttributeInstance damageAttr = phantom.getAttribute(Attributes.ATTACK_DAMAGE);
            if (damageAttr != null) {
                damageAttr.setBaseValue(damage);
            }
        }

        private static void spawnExtraPhantom(ServerLevel level, BlockPos originPos, ServerPlayer target) {
            Phantom phantom = EntityType.PHANTOM.create(level, EntitySpawnReason.MOB_SUMMONED);
            if (phantom == null) return;
            RandomSource random = level.getRandom();

            // Extras spread over a 16-block square centred on the origin block and from 0 to 8
            // blocks above it.
            double offsetX = (random.nextDouble() - 0.5) * 16.0;
            double offsetZ = (random.nextDouble() - 0.5) * 16.0;
            double offsetY = random.nextDouble() * 8.0;

            phantom.moveTo(originPos.getX() + offsetX + 0.5, originPos.getY() + offsetY, originPos.getZ() + offsetZ + 0.5,
                    random.nextFloat() * 360.0F, 0.0F);

            // Пусть доп. фантомы тоже будут ULTRA уровня
            applyPhantomStats(phantom, 55.0D, 7.0D);
            phantom.getPersistentData().putBoolean("onenighttodie:stats_applied", true);
            phantom.getPersistentData().putBoolean("onenighttodie:extra_spawned", true);
            // Помечаем их как кастомный спавн, чтобы рекурсивно не спавнить ещё
            phantom.getPersistentData().putBoolean("onenighttodie:custom_spawn", true);

            level.addFreshEntity(phantom);
            // Назначаем цель тому же игроку, что и основной фантом
            if (target != null) {
                phantom.setTarget(target);
            }
        }
    }
}

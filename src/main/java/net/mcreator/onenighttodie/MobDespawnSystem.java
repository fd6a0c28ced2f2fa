/*
 * Burns away, then removes, naturally spawned vanilla monsters that stand under open sky in clear
 * daytime. Join and construction events flag monsters that spawned naturally or during chunk
 * generation. The per-level tick gives each flagged, eligible mob within 128 blocks of a player a
 * 120-tick countdown, and on later ticks burns it until the mob is discarded. Countdowns live only
 * in a static in-memory map keyed by dimension and mob UUID.
 */
package net.mcreator.onenighttodie;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "onenighttodie")
public class MobDespawnSystem {

    /**
     * Kept in the mob's persistent data, so shouldMobBeDespawned can still see the mark long after
     * the spawn event.
     */
    private static final String NATURAL_SPAWN_TAG = "onenighttodie_natural_spawn";
    private static final Set<ResourceLocation> BOSS_MOBS = Set.of(
        ResourceLocation.withDefaultNamespace("ender_dragon"),
        ResourceLocation.withDefaultNamespace("wither"),
        ResourceLocation.withDefaultNamespace("elder_guardian"),
        ResourceLocation.withDefaultNamespace("warden")
    );

    /**
     * Stores mobs to be despawned per dimension.
     */
    private static final java.util.Map<ResourceLocation, java.util.Map<UUID, Integer>> despawnByDimension = new HashMap<>();

    /**
     * Gets (or creates) a despawn list for the given dimension.
     */
    private static java.util.Map<UUID, Integer> getDespawnMap(ServerLevel level) {
        // Keyed by dimension location, so each dimension keeps its own countdowns; the inner map
        // is created empty on first use.
        ResourceLocation dimKey = level.dimension().location();
        return despawnByDimension.computeIfAbsent(dimKey, k -> new HashMap<>());
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;

        if (event.getEntity() instanceof Mob mob && mob instanceof Monster) {
            EntitySpawnReason spawnReason = mob.getSpawnType();
            // Only these two reasons are flagged; monsters from any other spawn reason stay
            // unflagged and are never scheduled.
            if (spawnReason != null && (spawnReason == EntitySpawnReason.NATURAL || spawnReason == EntitySpawnReason.CHUNK_GENERATION)) {
                mob.getPersistentData().putBoolean(NATURAL_SPAWN_TAG, true);
            }
        }
    }

    @SubscribeEvent
    public static void onEntityLoad(EntityEvent.EntityConstructing event) {
        if (event.getEntity() instanceof Mob mob && mob instanceof Monster) {
            if (mob.level() == null || mob.level().isClientSide()) return;
            
            EntitySpawnReason spawnReason = mob.getSpawnType();
            if (spawnReason != null && (spawnReason == EntitySpawnReason.NATURAL || spawnReason == EntitySpawnReason.CHUNK_GENERATION)) {
                if (!mob.getPersistentData().getBoolean(NATURAL_SPAWN_TAG)) {
                    mob.getPersistentData().putBoolean(NATURAL_SPAWN_TAG, true);
                }
            }
        }
    }

	@SubscribeEvent
	public static void onLevelTick(LevelTickEvent.Post event) {
	   if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;

	   // At night or in rain the whole tick returns here, so countdowns pause rather than reset
	   // and nothing new is scheduled.
	   if (!serverLevel.isDay() || serverLevel.isRaining()) return;

	   java.util.Map<UUID, Integer> mobsScheduledForDespawn = getDespawnMap(serverLevel);

	   // An explicit iterator lets entries be removed mid-loop; the put below only replaces the
	   // value of an existing key, which is not a structural HashMap change, so the iterator stays
	   // valid.
	   var iterator = mobsScheduledForDespawn.entrySet().iterator();
	   while (iterator.hasNext()) {
	       var entry = iterator.next();
	       UUID mobId = entry.getKey();
	       int despawnTime = entry.getValue();
	       // A UUID not found in this level, or a non-living entity, counts as gone and its entry
	       // is dropped.
	       LivingEntity mob = serverLevel.getEntity(mobId) instanceof LivingEntity le ? le : null;

	       if (mob == null || mob.isDeadOrDying()) {
	           iterator.remove();
	           continue;
	       }

	       // Trace: a mob added with 120 burns while its value runs from 120 down to 1, which is
	       // 120 ticks, and is discarded on the next tick when it reads 0.
	       if (despawnTime <= 0) {
	           mob.discard();
	           iterator.remove();
	           continue;
	       }

	       mob.setRemainingFireTicks(20);
	       mob.hurt(serverLevel.damageSources().onFire(), 1.0f);
	       serverLevel.sendParticles(ParticleTypes.CRIMSON_SPORE, mob.getX(), mob.getEyeY(), mob.getZ(), 5, 0.2, 0.2, 0.2, 0);
	       serverLevel.playSound(null, mob.getX(), mob.getY(), mob.getZ(), SoundEvents.GENERIC_BURN, SoundSource.NEUTRAL, 0.5f, 1.0f);

	       mobsScheduledForDespawn.put(mobId, despawnTime - 1);
	   }

	   for (Player player : serverLevel.players()) {
	       AABB playerArea = player.getBoundingBox().inflate(128.0D);
	       // The containsKey check stops a mob already counting down, or near a second player,
	       // from being reset to 120.
	       List<LivingEntity> mobsInArea = serverLevel.getEntitiesOfClass(LivingEntity.class, playerArea, mob ->
	           shouldMobBeDespawned(mob, serverLevel) && !mobsScheduledForDespawn.containsKey(mob.getUUID())
	       );

	       for (LivingEntity mob : mobsInArea) {
	           mobsScheduledForDespawn.put(mob.getUUID(), 120);
	       }
	   }
	}

    private static boolean shouldMobBeDespawned(LivingEntity mob, ServerLevel serverLevel) {
        if (!(mob instanceof Monster)) return false;
        if (mob instanceof Raider raider && raider.getCurrentRaid() != null) return false;

        ResourceLocation mobType = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());

        if (mobType == null || !mobType.getNamespace().equals("minecraft")) return false;
        if (BOSS_MOBS.contains(mobType)) return false;

        if (!mob.getPersistentData().getBoolean(NATURAL_SPAWN_TAG)) return false;

        if (!serverLevel.isDay()) return false;
        if (!serverLevel.canSeeSky(mob.blockPosition())) return false;

        return true;
    }
}

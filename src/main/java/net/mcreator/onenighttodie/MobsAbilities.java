/*
 * Gives hostile mobs extra server-side abilities, but only while the world's apocalypse flag and
 * the mob-abilities config option are both on. Each mob tick does one of three things: it applies
 * passive buffs, it advances an active timed attack kept in a shared map keyed by UUID, or it
 * starts at most one new ability. A new ability is chosen by exact entity type, distance and a
 * per-ability cooldown stored in the mob's persistent data. Follow-up tridents and arrows, tracked
 * fireballs and poison webs sit in static collections that each server level's tick drains for its
 * own entries. Event handlers cancel ability projectiles hitting allies, and leave, unload and
 * stop events prune the static collections.
 */
package net.mcreator.onenighttodie;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.mcreator.onenighttodie.config.DifficultyConfigHandler;
import net.mcreator.onenighttodie.network.OnenighttodieModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.RangedAttackGoal;
import net.minecraft.world.entity.ai.goal.ZombieAttackGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ShulkerBullet;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "onenighttodie")
public class MobsAbilities {
	/**
	 * Namespace for every persistent-data key written here; ready() also builds its cooldown keys
	 * from it, so "charge" is stored under PREFIX + "charge".
	 */
	private static final String PREFIX = "onenighttodie:ability_";
	/**
	 * Marks projectiles spawned by this class. onProjectileJoin skips tagged projectiles, so an
	 * extra arrow or bullet never queues further extras, and the damage and impact handlers let
	 * tagged projectiles pass harmlessly through allies.
	 */
	public static final String ABILITY_PROJECTILE = PREFIX + "projectile";
	/**
	 * Marks zombified piglin fireballs so that their player hits go through hitWithPiglinFireball
	 * rather than the normal impact.
	 */
	private static final String PIGLIN_FIREBALL = PREFIX + "piglin_fireball_projectile";

	/**
	 * Fixed modifier id; looking it up shows whether the silverfish bonus is already present, and
	 * it lets removePassives take out exactly that modifier.
	 */
	private static final ResourceLocation SILVERFISH_HEALTH = ResourceLocation.fromNamespaceAndPath("onenighttodie", "silverfish_health");
	/**
	 * Active ability state per mob UUID. state() creates entries lazily; they are removed when the
	 * entity leaves, when the feature is off during its tick, on level unload, and on server stop.
	 * The map is shared by all levels, so each state records its own level.
	 */
	private static final Map<UUID, AbilityState> STATES = new HashMap<>();
	/**
	 * Follow-up arrows waiting for their due game time; onLevelTick moves due entries out and
	 * fires them.
	 */
	private static final List<PendingArrow> ARROWS = new ArrayList<>();
	private static final List<PendingTrident> TRIDENTS = new ArrayList<>();
	/**
	 * Keyed by fireball UUID; the stored position is last tick's, which tickPiglinFireballs uses
	 * to sweep the path travelled since then.
	 */
	private static final Map<UUID, TrackedFireball> FIREBALLS = new HashMap<>();
	/**
	 * Poison web areas left by cave spider landings; each is dropped once its expiry time passes.
	 */
	private static final List<ToxicWeb> WEBS = new ArrayList<>();
	/**
	 * True when either the ultra extreme or the apocalypse flag is set in the level's world
	 * variables.
	 */
	public static boolean usesUltraRules(LevelAccessor level) {
		return usesUltraRules(OnenighttodieModVariables.WorldVariables.get(level));
	}

	public static boolean usesUltraRules(OnenighttodieModVariables.WorldVariables variables) {
		return variables.is_ultra_extreme_mode_active || variables.is_apocalypse_mode_active;
	}

	public static boolean isApocalypse(LevelAccessor level) {
		return OnenighttodieModVariables.WorldVariables.get(level).is_apocalypse_mode_active;
	}

	// Carries the apocalypse flag over from the old separate saved-data file.
	public static void migrateLegacyState(ServerLevel level) {
		// A world that already has any mode selected is left alone, so old data can only switch on
		// apocalypse in a world with no mode chosen.
		OnenighttodieModVariables.WorldVariables variables = OnenighttodieModVariables.WorldVariables.get(level);
		if (hasSelectedMode(variables))
			return;
		// Reads the old storage entry under its fixed name; both factory functions just wrap the
		// tag, and the null check covers storage returning no data. ToxicRain is called only when
		// the flag was actually copied across.
		LegacyApocalypseData legacy = level.getDataStorage().get(new SavedData.Factory<>(() -> new LegacyApocalypseData(new CompoundTag()),
				(tag, lookup) -> new LegacyApocalypseData(tag)), "onenighttodie_apocalypse");
		if (legacy != null && migrateLegacyState(variables, legacy.state))
			ToxicRain.restoreLegacyState(level, legacy.state);
	}

	/**
	 * True if any of the four mode flags is set; a world with none of them set counts as
	 * unconfigured.
	 */
	private static boolean hasSelectedMode(OnenighttodieModVariables.WorldVariables variables) {
		return variables.is_normal_mode_active || variables.is_extreme_mode_active || variables.is_ultra_extreme_mode_active || variables.is_apocalypse_mode_active;
	}

	/**
	 * Repeats the mode check, then copies the flag only if the old tag holds true. Marks the
	 * variables for sync and returns true only when it changed them. A tag without the key reads
	 * as false, so nothing happens.
	 */
	private static boolean migrateLegacyState(OnenighttodieModVariables.WorldVariables variables, CompoundTag legacy) {
		if (!hasSelectedMode(variables) && legacy.getBoolean("is_apocalypse_mode_active")) {
			variables.is_apocalypse_mode_active = true;
			variables.markSyncDirty();
			return true;
		}
		return false;
	}

	/**
	 * Minimal SavedData holder so the old file can be read through the level's data storage. save
	 * writes back a copy of the loaded tag, so the stored content passes through unchanged.
	 */
	private static final class LegacyApocalypseData extends SavedData {
		final CompoundTag state;
		LegacyApocalypseData(CompoundTag state) {
			this.state = state;
		}

		@Override
		public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
			return state.copy();
		}
	}

	/**
	 * Master switch checked by every ability, added goal and queue below. When the switch is off,
	 * goals stay attached but cannot start, and queued work for the level is discarded.
	 */
	private static boolean enabled(LevelAccessor level) {
		return isApocalypse(level) && DifficultyConfigHandler.DIFFICULTY_CONFIG.mobAbilitiesEnabled.get();
	}

	/**
	 * True for projectiles tagged by this class, for potions whose owner passes
	 * DarkMage.isDarkMage, and for arrows owned by a Pillager while the feature is enabled. The
	 * arrow case is the only one that depends on the current mode.
	 */
	public static boolean ownsProjectileVolley(Entity entity) {
		if (entity.getPersistentData().getBoolean(ABILITY_PROJECTILE))
			return true;
		if (entity instanceof ThrownPotion potion && DarkMage.isDarkMage(potion.getOwner()))
			return true;
		return entity instanceof AbstractArrow arrow && arrow.getOwner() instanceof Pillager && enabled(entity.level());
	}

	/**
	 * An empty attack means idle. windup counts down before the active phase, ticks is the
	 * remaining active duration, age counts active ticks from 1, and airborne records that a
	 * landing attack has left the ground. hit keeps each player from being damaged twice by one
	 * attack.
	 */
	private static final class AbilityState {
		final ServerLevel level;
		String attack = "";
		int windup, ticks, age;
		boolean airborne;
		Vec3 direction = Vec3.ZERO;
		Vec3 origin = Vec3.ZERO;
		final Set<UUID> hit = new HashSet<>();
		AbilityState(ServerLevel level) { this.level = level; }
		/**
		 * Resets everything except direction, so callers set direction after begin. origin
		 * defaults to the mob's position; the spiral overwrites it.
		 */
		void begin(String attack, int windup, int ticks, Mob mob) {
			this.attack = attack; this.windup = windup; this.ticks = ticks; this.age = 0; this.airborne = false; this.hit.clear();
			this.origin = mob.position();
		}

		/**
		 * Clearing attack makes AbilityControlGoal.canUse false on its next check, which hands
		 * movement back to ordinary AI.
		 */
		void finish() { attack = ""; hit.clear(); }
	}

	/**
	 * Added at priority 0 while an attack runs. Because it claims the MOVE, LOOK and JUMP flags,
	 * lower-priority goals that need those flags cannot run. It stops navigation every tick, so
	 * movement comes only from the attack code.
	 */
	private static final class AbilityControlGoal extends Goal {
		private final Mob mob;
		AbilityControlGoal(Mob mob) {
			this.mob = mob;
			setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
		}

		@Override
		public boolean canUse() {
			AbilityState state = STATES.get(mob.getUUID());
			return enabled(mob.level()) && state != null && !state.attack.isEmpty();
		}

		@Override
		public boolean canContinueToUse() {
			return canUse();
		}

		@Override
		public boolean requiresUpdateEveryTick() {
			return true;
		}

		@Override
		public void tick() {
			mob.getNavigation().stop();
			AbilityState state = STATES.get(mob.getUUID());
			// Faces the backshot retreat direction, which points away from the target. atan2(-x,
			// z) in degrees matches the game's yaw convention: direction (0,0,1) gives 0° and
			// (1,0,0) gives -90°. The look point is 4 blocks ahead along that direction.
			if (state != null && state.attack.equals("backshot")) {
				float yaw = (float) Math.toDegrees(Math.atan2(-state.direction.x, state.direction.z));
				mob.setYRot(yaw); mob.setYBodyRot(yaw); mob.setYHeadRot(yaw);
				mob.getLookControl().setLookAt(mob.getEyePosition().add(state.direction.scale(4.0)));
			}
		}
	}

	/**
	 * Snapshot of the first arrow in a volley: its velocity, damage, crit flag and item copies are
	 * reused for each follow-up fired at game time due.
	 */
	private record PendingArrow(ServerLevel level, UUID shooter, Vec3 velocity, double damage, boolean critical,
		ItemStack projectileItem, ItemStack weapon, long due) {}

	/**
	 * Only the shooter UUID and due time are kept; the extra trident is built fresh and aimed when
	 * it is fired.
	 */
	private record PendingTrident(ServerLevel level, UUID shooter, long due) {}

	private record TrackedFireball(ServerLevel level, Vec3 previous) {}

	private record ToxicWeb(ServerLevel level, Vec3 center, long expires) {}

	/**
	 * For the brain-driven types listed, the ATTACK_TARGET memory wins and getTarget() is the
	 * fallback when the memory is empty; every other mob uses getTarget() directly.
	 */
	private static LivingEntity attackTarget(Mob mob) {
		// These brain-driven mobs keep their target in the ATTACK_TARGET memory.
		if (exact(mob, EntityType.HOGLIN, EntityType.ZOGLIN, EntityType.PIGLIN, EntityType.PIGLIN_BRUTE))
			return mob.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(mob.getTarget());
		return mob.getTarget();
	}

	/**
	 * ranged=true requires a trident in the main hand and ranged=false requires none, so for any
	 * held item at most one of the two drowned attack goals can run.
	 */
	private static boolean drownedCanFight(Drowned drowned, boolean ranged) {
		return enabled(drowned.level()) && drowned.getTarget() instanceof Player player
				&& eligible(player) && drowned.getMainHandItem().is(Items.TRIDENT) == ranged;
	}

	/**
	 * RangedAttackGoal set up with speed 1.0, a 40-tick attack interval and a 10-block attack
	 * radius.
	 */
	private static final class DrownedTridentGoal extends RangedAttackGoal {
		private final Drowned drowned;
		DrownedTridentGoal(Drowned drowned) {
			super(drowned, 1.0, 40, 10.0F);
			this.drowned = drowned;
		}

		@Override
		public boolean canUse() {
			return drownedCanFight(drowned, true) && super.canUse();
		}

		@Override
		public boolean canContinueToUse() {
			// Re-runs the full canUse check, including super.canUse(), so the goal ends as soon as
			// the trident, the target or the mode is gone.
			return canUse();
		}

		@Override
		public void start() {
			super.start();
			// Sets the aggressive flag and starts the main-hand item use while the goal runs;
			// stop() clears both again.
			drowned.setAggressive(true);
			drowned.startUsingItem(InteractionHand.MAIN_HAND);
		}

		@Override
		public void stop() {
			super.stop();
			drowned.stopUsingItem();
			drowned.setAggressive(false);
		}
	}

	/**
	 * ZombieAttackGoal at speed 1.0 that keeps following the target even when it is out of sight,
	 * gated on holding no trident.
	 */
	private static final class DrownedMeleeGoal extends ZombieAttackGoal {
		private final Drowned drowned;
		DrownedMeleeGoal(Drowned drowned) {
			super(drowned, 1.0, true);
			this.drowned = drowned;
		}

		@Override
		public boolean canUse() {
			return drownedCanFight(drowned, false) && super.canUse();
		}

		@Override
		public boolean canContinueToUse() {
			return drownedCanFight(drowned, false) && super.canContinueToUse();
		}
	}

	/**
	 * The trident goal serves as the marker: all three goals are added together, so finding one
	 * means the others are present too. The goals are never removed; each checks enabled(), so
	 * they stay inert when the mode is off.
	 */
	private static void ensureDrownedGoals(Drowned drowned) {
		if (drowned.goalSelector.getAvailableGoals().stream().anyMatch(goal -> goal.getGoal() instanceof DrownedTridentGoal))
			return;
		drowned.goalSelector.addGoal(0, new DrownedTridentGoal(drowned));
		drowned.goalSelector.addGoal(0, new DrownedMeleeGoal(drowned));
		// Player targeting at priority 2 with the line-of-sight requirement (mustSee true), active
		// only while the feature is enabled.
		drowned.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(drowned, Player.class, true) {
			@Override public boolean canUse() { return enabled(drowned.level()) && super.canUse(); }
			@Override public boolean canContinueToUse() { return enabled(drowned.level()) && super.canContinueToUse(); }
		});
	}

	// Lets a mob held up on the water surface chase and hit its target.
	private static final class WaterPursuitGoal extends Goal {
		private final Mob mob;
		/**
		 * Ticks left before the next melee hit; each hit resets it to 20.
		 */
		private int attackCooldown;
		WaterPursuitGoal(Mob mob) { this.mob = mob; setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP)); }
		/**
		 * The water_support flag is set by walkOnWater only while the mob is held on a water
		 * surface, so this goal runs only there and only against a visible eligible player.
		 */
		@Override public boolean canUse() {
			return enabled(mob.level()) && mob.getPersistentData().getBoolean(PREFIX + "water_support")
					&& mob.getTarget() instanceof Player player && eligible(player) && mob.hasLineOfSight(player);
		}
		@Override public boolean canContinueToUse() { return canUse(); }
		@Override public boolean requiresUpdateEveryTick() { return true; }
		@Override public void tick() {
			LivingEntity target = mob.getTarget();
			if (target == null) return;
			mob.getNavigation().stop();
			mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
			// Distance is measured at the mob's own Y, so height difference is ignored. The step
			// is min(0.4, distance - 1.1): at 5 blocks it moves 0.4, at 1.3 it moves 0.2, and it
			// stops at 1.1 blocks.
			Vec3 towards = horizontal(target.position().subtract(mob.position()));
			double distance = Math.sqrt(mob.distanceToSqr(target.getX(), mob.getY(), target.getZ()));
			if (distance > 1.1) mob.move(MoverType.SELF, towards.scale(Math.min(0.4, distance - 1.1)));
			// Clears velocity so that only the step above moves the mob and it stays on the
			// surface.
			mob.setDeltaMovement(0.0, 0.0, 0.0);
			if (attackCooldown > 0) attackCooldown--;
			// A hit needs the mob's box, grown 0.8 horizontally and 0.4 vertically, to touch the
			// target, and no hit in the last 20 ticks.
			if (attackCooldown == 0 && mob.getBoundingBox().inflate(0.8, 0.4, 0.8).intersects(target.getBoundingBox())) {
				mob.doHurtTarget((ServerLevel) mob.level(), target);
				attackCooldown = 20;
			}
		}
	}

	// Matches the exact entity type, not subclasses.
	private static boolean exact(Entity mob, EntityType<?>... types) {
		for (EntityType<?> type : types)
			if (mob.getType() == type) return true;
		return false;
	}

	/**
	 * Cooldown gate that stores the next allowed game time under PREFIX + key. The first call only
	 * schedules a delay of 20 to 79 ticks and returns false. Later calls return true once that
	 * time is reached and push it to now + max(10, cooldown), so cooldown 160 at time 1000 gives
	 * 1160. The value lives in persistent data and is saved with the entity.
	 */
	private static boolean ready(Mob mob, String key, int cooldown) {
		long now = mob.level().getGameTime();
		String fullKey = PREFIX + key;
		if (!mob.getPersistentData().contains(fullKey)) {
			// First use waits a short random delay so mobs don't all fire at once.
			mob.getPersistentData().putLong(fullKey, now + 20L + mob.getRandom().nextInt(60));
			return false;
		}
		if (mob.getPersistentData().getLong(fullKey) > now) return false;
		// A floor of 10 ticks applies even if a caller passes a smaller or negative cooldown.
		cooldown = Math.max(10, cooldown);
		mob.getPersistentData().putLong(fullKey, now + cooldown);
		return true;
	}

	@SubscribeEvent
	public static void onLivingTick(EntityTickEvent.Pre event) {
		// Runs only for mobs on the server.
		if (!(event.getEntity() instanceof Mob mob) || !(mob.level() instanceof ServerLevel level)) return;
		// When the mode is off, every mob tick drops its state and undoes its passives;
		// removePassives only acts on flags left by applyPassives.
		if (!enabled(level)) {
			STATES.remove(mob.getUUID());
			removePassives(mob);
			return;
		}
		// Dead or no-AI mobs keep their passives but start and advance no abilities.
		if (!mob.isAlive() || mob.isNoAi()) return;

		applyPassives(mob);
		// Endermen stand on water. Ghasts get 35% of their velocity as an extra move each tick,
		// and phantoms get 25% during the flight boost window that the spiral sets when it ends.
		if (exact(mob, EntityType.ENDERMAN)) walkOnWater(mob, level);
		if (exact(mob, EntityType.GHAST) && !mob.isPassenger())
			mob.move(MoverType.SELF, mob.getDeltaMovement().scale(0.35));
		if (exact(mob, EntityType.PHANTOM)
				&& mob.getPersistentData().getLong(PREFIX + "flight_boost") > level.getGameTime())
			mob.move(MoverType.SELF, mob.getDeltaMovement().scale(0.25));

		AbilityState state = STATES.get(mob.getUUID());
		// An active attack takes over the tick, so no new ability is chosen until it finishes.
		if (state != null && !state.attack.isEmpty()) {
			tickAttack(mob, state);
			return;
		}

		// New abilities need an eligible player target in line of sight within 32 blocks. The
		// checks below run in a fixed order and each match returns, so a mob starts at most one
		// ability per tick. Each type-specific condition calls ready() last, so the cooldown is
		// used (or its first delay scheduled) only when the other conditions hold.
		LivingEntity target = attackTarget(mob);
		if (!(target instanceof Player player) || !eligible(player) || !mob.hasLineOfSight(target)) return;
		double distance = mob.distanceTo(target);
		if (distance > 32.0) return;

		// Tactical Skeleton: back away from the target, then shoot.
		if (exact(mob, EntityType.SKELETON, EntityType.STRAY) && distance > 3.0 && distance < 9.0
				&& mob.onGround() && ready(mob, "backshot", 160)) {
			// No windup and 16 active ticks; direction points from the target to the skeleton, so
			// it backs away while turning to fire.
			state = state(mob); state.begin("backshot", 0, 16, mob); state.direction = horizontal(mob.position().subtract(target.position()));
			return;
		}
		// Creepers already swelling past 0.55 lunge at the target with horizontal speed 0.70 and
		// upward speed 0.18.
		if (exact(mob, EntityType.CREEPER) && distance < 7.0 && mob.onGround()
				&& ((Creeper) mob).getSwelling(0.0F) > 0.55F
				&& ready(mob, "creeper_dash", 120)) { leap(mob, target, 0.70, 0.18); return; }
		// Leap between 3 and 7 blocks. Cave spiders also get a 60-tick web_landing state, which
		// places a web where they touch down.
		if (exact(mob, EntityType.SPIDER, EntityType.CAVE_SPIDER) && distance >= 3.0 && distance <= 7.0
				&& mob.onGround() && ready(mob, "predator_leap", 100)) {
			leap(mob, target, 0.85, 0.48);
			if (exact(mob, EntityType.CAVE_SPIDER)) {
				state = state(mob); state.begin("web_landing", 0, 60, mob);
			}
			return;
		}
		// Witches only use the blink check here; the return ends their tick whether or not they
		// teleport.
		if (exact(mob, EntityType.WITCH) && !DarkMage.isDarkMage(mob)) {
			tickWitchBlink((Witch) mob);
			return;
		}

		// Hoglins and zoglins charge from 1.2 blocks out, the others from 4, all under 18. Windup
		// is 15 ticks, then 16 active ticks for vindicators and 24 for the rest. Direction is
		// fixed now and is not re-aimed during the charge.
		if (exact(mob, EntityType.VINDICATOR, EntityType.RAVAGER, EntityType.HOGLIN, EntityType.ZOGLIN)
				&& distance > (exact(mob, EntityType.HOGLIN, EntityType.ZOGLIN) ? 1.2 : 4.0) && distance < 18.0
				&& mob.onGround()
				&& !isGigaRavager(mob) && ready(mob, "charge", 200)) {
			state = state(mob); state.begin("charge", 15, exact(mob, EntityType.VINDICATOR) ? 16 : 24, mob);
			state.direction = horizontal(target.position().subtract(mob.position()));
			level.playSound(null, mob.blockPosition(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 0.8F, 1.3F);
			return;
		}
		// Fangs appear around the player's current position, with no windup state.
		if (exact(mob, EntityType.EVOKER) && distance < 20.0 && ready(mob, "extra_fangs", 160)) {
			spawnFangs((Evoker) mob, player, level);
			return;
		}
		if (exact(mob, EntityType.PHANTOM) && distance > 5.0 && ready(mob, "spiral", 240)) {
			// Spiral lasts 40 ticks; origin is set to the target's position at the start.
			state = state(mob); state.begin("spiral", 0, 40, mob); state.origin = target.position();
			return;
		}
		// Slimes and magma cubes of size 4 or more jump at the target and get 80 ticks to land;
		// the slam resolves on touchdown.
		if (exact(mob, EntityType.SLIME, EntityType.MAGMA_CUBE) && ((Slime) mob).getSize() >= 4 && distance < 12.0
				&& mob.onGround() && ready(mob, "crushing_jump", 140)) {
			leap(mob, target, 0.65, 1.05);
			state = state(mob); state.begin("slam_landing", 0, 80, mob);
			return;
		}
		// Pulses every eligible player within 5 blocks of the guardian's box without a
		// line-of-sight check: knockback of strength 1.2 and height 0.40, plus Poison for 140
		// ticks.
		if (exact(mob, EntityType.GUARDIAN) && distance < 6.0 && ready(mob, "energy_pulse", 160)) {
			for (Player nearby : level.getEntitiesOfClass(Player.class, mob.getBoundingBox().inflate(5.0), MobsAbilities::eligible)) {
				knockBack(nearby, mob.position(), 1.2, 0.40);
				nearby.addEffect(new MobEffectInstance(MobEffects.POISON, 140, 0));
			}
			level.sendParticles(ParticleTypes.ELECTRIC_SPARK, mob.getX(), mob.getY() + 1.0, mob.getZ(), 40, 2.0, 1.0, 2.0, 0.05);
			level.playSound(null, mob.blockPosition(), SoundEvents.GUARDIAN_ATTACK, SoundSource.HOSTILE, 1.0F, 1.4F);
			return;
		}
		if (exact(mob, EntityType.BLAZE) && distance < 24.0 && ready(mob, "infernal_laser", 240)) {
			// 40 windup ticks track the target, then 30 ticks of beam; direction is set here in
			// case the target is lost.
			state = state(mob); state.begin("laser", 40, 30, mob);
			state.direction = target.getEyePosition().subtract(mob.getEyePosition()).normalize();
			level.playSound(null, mob.blockPosition(), SoundEvents.BLAZE_AMBIENT, SoundSource.HOSTILE, 1.5F, 0.6F);
			return;
		}
		if (exact(mob, EntityType.WITHER_SKELETON) && distance < 13.0 && ready(mob, "wither_slash", 160)) {
			// 12 windup ticks, then a wave that moves 1 block per tick for 12 ticks along the flat
			// direction from the wither skeleton's position at the start.
			state = state(mob); state.begin("slash", 12, 12, mob); state.direction = horizontal(target.position().subtract(mob.position()));
			return;
		}
		if (exact(mob, EntityType.ENDERMITE) && distance < 12.0 && ready(mob, "endermite_blink", 100)) {
			// Teleports 1.2 blocks behind the target and bites if that lands within 2 blocks, then
			// blinks 3 blocks behind it after 6 ticks. The cooldown is used even when no spot is
			// found.
			if (blink(mob, target, 1.2)) {
				if (mob.distanceTo(target) < 2.0F) mob.doHurtTarget(level, target);
				state = state(mob); state.begin("blink_escape", 0, 6, mob);
			}
			return;
		}
		if (exact(mob, EntityType.ZOMBIFIED_PIGLIN) && distance > 3.0 && distance < 20.0
				&& ready(mob, "piglin_fireball", 140)) {
			// Fired from the eyes toward the centre of the target's box, spawned 0.8 blocks out at
			// 0.65 blocks per tick. It is tracked for swept hits only if it actually joined the
			// level.
			Vec3 direction = target.getBoundingBox().getCenter().subtract(mob.getEyePosition()).normalize();
			SmallFireball fireball = new SmallFireball(level, mob, direction);
			fireball.setPos(mob.getEyePosition().add(direction.scale(0.8)));
			fireball.setDeltaMovement(direction.scale(0.65));
			fireball.getPersistentData().putBoolean(ABILITY_PROJECTILE, true);
			fireball.getPersistentData().putBoolean(PIGLIN_FIREBALL, true);
			if (level.addFreshEntity(fireball)) FIREBALLS.put(fireball.getUUID(), new TrackedFireball(level, fireball.position()));
			level.playSound(null, mob.blockPosition(), SoundEvents.BLAZE_SHOOT, SoundSource.HOSTILE, 1.0F, 0.8F);
			return;
		}
	}

	/**
	 * Creates the state on first use and attaches AbilityControlGoal once per mob; the goal list
	 * check keeps a second copy from being added after the state is removed.
	 */
	private static AbilityState state(Mob mob) {
		return STATES.computeIfAbsent(mob.getUUID(), id -> {
			// A priority 0 goal keeps ordinary AI from moving the mob while an ability runs.
			if (mob.goalSelector.getAvailableGoals().stream().noneMatch(goal -> goal.getGoal() instanceof AbilityControlGoal))
				mob.goalSelector.addGoal(0, new AbilityControlGoal(mob));
			return new AbilityState((ServerLevel) mob.level());
		});
	}

	private static boolean isGigaRavager(Mob mob) {
		// Identified only by a custom name containing that text; such ravagers are left out of the
		// charge.
		return mob instanceof Ravager && mob.hasCustomName() && mob.getName().getString().contains("GIGA RAVAGER");
	}

	private static void applyPassives(Mob mob) {
		if (mob instanceof Drowned drowned && exact(mob, EntityType.DROWNED)) ensureDrownedGoals(drowned);
		// On the first enderman tick the current water and water-border maluses are saved before
		// being zeroed. Later ticks only re-zero them, so the saved values stay the ones from
		// before, for removePassives to restore.
		if (exact(mob, EntityType.ENDERMAN) && !mob.getPersistentData().getBoolean(PREFIX + "water_path")) {
			mob.getPersistentData().putFloat(PREFIX + "old_water_cost", mob.getPathfindingMalus(PathType.WATER));
			mob.getPersistentData().putFloat(PREFIX + "old_water_border_cost", mob.getPathfindingMalus(PathType.WATER_BORDER));
			mob.getPersistentData().putBoolean(PREFIX + "water_path", true);
			mob.setPathfindingMalus(PathType.WATER, 0.0F); mob.setPathfindingMalus(PathType.WATER_BORDER, 0.0F);
		} else if (exact(mob, EntityType.ENDERMAN)) {
			mob.setPathfindingMalus(PathType.WATER, 0.0F); mob.setPathfindingMalus(PathType.WATER_BORDER, 0.0F);
		}
		if (exact(mob, EntityType.ENDERMAN)
				&& mob.goalSelector.getAvailableGoals().stream().noneMatch(goal -> goal.getGoal() instanceof WaterPursuitGoal))
			mob.goalSelector.addGoal(0, new WaterPursuitGoal(mob));

		// Adds 40% of total max health once and raises current health by the amount gained. Max 8
		// becomes 11.2: full health goes 8 to 11.2, and a silverfish at 5 goes to 8.2.
		if (exact(mob, EntityType.SILVERFISH)) {
			AttributeInstance health = mob.getAttribute(Attributes.MAX_HEALTH);
			if (health != null && health.getModifier(SILVERFISH_HEALTH) == null) {
				float oldMax = mob.getMaxHealth();
				health.addPermanentModifier(new AttributeModifier(SILVERFISH_HEALTH, 0.40,
						AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
				mob.setHealth(Math.min(mob.getMaxHealth(), mob.getHealth() + mob.getMaxHealth() - oldMax));
			}
		}
		// Strength lasting 40 ticks is renewed every 20 ticks, so it does not lapse while the mode
		// is on.
		if (exact(mob, EntityType.VEX) && mob.tickCount % 20 == 0)
			mob.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 40, 0));

		// Below a quarter of max health the brute keeps Resistance II (amplifier 1), renewed every
		// 20 ticks for 45. brute_resistance holds last tick's state, so needsBuff is true when the
		// brute first drops low or when the effect has ended while the flag is still set.
		if (exact(mob, EntityType.PIGLIN_BRUTE)) {
			boolean resistant = mob.getHealth() < mob.getMaxHealth() * 0.25F;
			boolean wasResistant = mob.getPersistentData().getBoolean(PREFIX + "brute_resistance");
			boolean needsBuff = !wasResistant || !mob.hasEffect(MobEffects.DAMAGE_RESISTANCE);
			if (resistant && needsBuff) {
				// Sound and particles play when the resistance starts, not on each refresh.
				ServerLevel level = (ServerLevel) mob.level();
				level.playSound(null, mob.blockPosition(), SoundEvents.PIGLIN_BRUTE_ANGRY,
						SoundSource.HOSTILE, 1.2F, 0.65F);
				level.sendParticles(ParticleTypes.ENCHANTED_HIT, mob.getX(), mob.getY() + 1.0,
						mob.getZ(), 32, 0.5, 0.7, 0.5, 0.12);
				level.sendParticles(ParticleTypes.ANGRY_VILLAGER, mob.getX(), mob.getEyeY() + 0.3,
						mob.getZ(), 5, 0.25, 0.15, 0.25, 0.0);
			}
			if (resistant && (needsBuff || mob.tickCount % 20 == 0))
				mob.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 45, 1));
			mob.getPersistentData().putBoolean(PREFIX + "brute_resistance", resistant);
		}
		// Raise the explosion radius by 35% once and remember the original value.
		if (exact(mob, EntityType.CREEPER) && !mob.getPersistentData().getBoolean(PREFIX + "radius_applied")) {
			CompoundTag saved = mob.saveWithoutId(new CompoundTag());
			int original = saved.getByte("ExplosionRadius");
			mob.getPersistentData().putInt(PREFIX + "original_radius", original);
			mob.getPersistentData().putBoolean(PREFIX + "radius_applied", true);
			// Setting the dash time to now lets creepers skip ready()'s random first-use delay for
			// their dash.
			mob.getPersistentData().putLong(PREFIX + "creeper_dash", mob.level().getGameTime());
			// Saved again after the persistent-data writes, because load replaces persistent data
			// from the tag; the first tag would wipe out the keys just added.
			saved = mob.saveWithoutId(new CompoundTag());
			saved.putByte("ExplosionRadius", (byte) Mth.clamp(Math.round(original * 1.35F), 1, 127));
			mob.load(saved);
		}
	}

	/**
	 * Undoes each passive for which applyPassives left a marker; a mob with no markers is
	 * unchanged.
	 */
	private static void removePassives(Mob mob) {
		restoreWaterGravity(mob);
		mob.getPersistentData().remove(PREFIX + "brute_resistance");
		if (exact(mob, EntityType.ENDERMAN) && mob.getPersistentData().getBoolean(PREFIX + "water_path")) {
			mob.setPathfindingMalus(PathType.WATER, mob.getPersistentData().getFloat(PREFIX + "old_water_cost"));
			mob.setPathfindingMalus(PathType.WATER_BORDER, mob.getPersistentData().getFloat(PREFIX + "old_water_border_cost"));
			mob.getPersistentData().remove(PREFIX + "water_path");
		}
		if (exact(mob, EntityType.SILVERFISH)) {
			AttributeInstance health = mob.getAttribute(Attributes.MAX_HEALTH);
			if (health != null && health.getModifier(SILVERFISH_HEALTH) != null) {
				health.removeModifier(SILVERFISH_HEALTH);
				// Removing the modifier lowers max health, so current health is capped to the new
				// maximum.
				mob.setHealth(Math.min(mob.getHealth(), mob.getMaxHealth()));
			}
		}
		// Restores the radius saved before the increase and clears the marker, so re-enabling the
		// mode applies the 35% once more.
		if (exact(mob, EntityType.CREEPER) && mob.getPersistentData().getBoolean(PREFIX + "radius_applied")) {
			int original = mob.getPersistentData().getInt(PREFIX + "original_radius");
			mob.getPersistentData().remove(PREFIX + "radius_applied");
			CompoundTag saved = mob.saveWithoutId(new CompoundTag());
			saved.putByte("ExplosionRadius", (byte) original);
			mob.load(saved);
		}
	}

	@SubscribeEvent
	public static void onDamage(LivingDamageEvent.Post event) {
		// Reacts only to positive damage dealt to a player by a mob, while the feature is enabled.
		if (!(event.getEntity() instanceof Player) || event.getNewDamage() <= 0.0F
				|| !(event.getSource().getEntity() instanceof Mob attacker) || !enabled(attacker.level())) return;
		// Zombies, zombie villagers and husks that hit directly (not through a projectile) gain
		// Speed II for 80 ticks.
		if (exact(attacker, EntityType.ZOMBIE, EntityType.ZOMBIE_VILLAGER, EntityType.HUSK)
				&& event.getSource().getDirectEntity() == attacker)
			attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 80, 1));
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onAttack(LivingIncomingDamageEvent event) {
		// Highest priority lets the cancel happen before other listeners see the damage.
		if (!enabled(event.getEntity().level())) return;
		// Endermen take no drowning damage, which lets them cross water.
		if (exact(event.getEntity(), EntityType.ENDERMAN) && event.getSource().is(DamageTypes.DROWN)) event.setCanceled(true);
		// Ability projectiles deal no damage to Enemy mobs or piglins, so volleys and extra
		// bullets don't hurt other hostiles.
		if (event.getSource().getDirectEntity() instanceof Projectile projectile
				&& projectile.getPersistentData().getBoolean(ABILITY_PROJECTILE) && isAlly(event.getEntity()))
			event.setCanceled(true);
	}

	@SubscribeEvent
	public static void onProjectileImpact(ProjectileImpactEvent event) {
		// A piglin fireball hitting an eligible player gets the custom hit, and the normal impact
		// is cancelled. Other ability projectiles simply pass through allies.
		if (event.getProjectile() instanceof SmallFireball fireball
				&& fireball.getPersistentData().getBoolean(PIGLIN_FIREBALL)
				&& event.getRayTraceResult() instanceof EntityHitResult hit
				&& hit.getEntity() instanceof Player player && eligible(player)) {
			hitWithPiglinFireball(fireball, player);
			event.setCanceled(true);
		} else if (event.getProjectile().getPersistentData().getBoolean(ABILITY_PROJECTILE)
				&& event.getRayTraceResult() instanceof EntityHitResult hit
				&& isAlly(hit.getEntity())) event.setCanceled(true);
	}

	/**
	 * The isAlive check stops a second hit when both the swept check and the impact event fire for
	 * one fireball. Sets the player alight for 5 seconds; if the 5 damage is rejected, the
	 * previous fire ticks are put back, so a blocked hit leaves no fire.
	 */
	private static void hitWithPiglinFireball(SmallFireball fireball, Player player) {
		if (!(fireball.level() instanceof ServerLevel level) || !fireball.isAlive()) return;
		int previousFire = player.getRemainingFireTicks();
		player.igniteForSeconds(5.0F);
		if (!player.hurtServer(level, level.damageSources().fireball(fireball, fireball.getOwner()), 5.0F))
			player.setRemainingFireTicks(previousFire);
		fireball.discard();
	}

	/**
	 * Anything implementing Enemy, plus all piglin types, counts as friendly to ability
	 * projectiles.
	 */
	private static boolean isAlly(Entity entity) { return entity instanceof Enemy || entity instanceof AbstractPiglin; }

	@SubscribeEvent
	public static void onProjectileJoin(EntityJoinLevelEvent event) {
		// Tagged projectiles are skipped so that the extras spawned here never trigger more
		// extras.
		if (!(event.getLevel() instanceof ServerLevel level) || !enabled(level)
				|| !(event.getEntity() instanceof Projectile projectile)
				|| projectile.getPersistentData().getBoolean(ABILITY_PROJECTILE)) return;
		// Each trident thrown by a vanilla drowned holding a trident queues one more throw 8 ticks
		// later.
		if (projectile instanceof ThrownTrident && projectile.getOwner() instanceof Drowned drowned
				&& drowned.getType() == EntityType.DROWNED && drowned.getMainHandItem().is(Items.TRIDENT)) {
			TRIDENTS.add(new PendingTrident(level, drowned.getUUID(), level.getGameTime() + 8L));
			return;
		}
		// Pillager and piglin arrows each queue two follow-ups, at +4 and +8 ticks.
		if (projectile instanceof AbstractArrow arrow && projectile.getOwner() instanceof Mob shooter
				&& exact(shooter, EntityType.PILLAGER, EntityType.PIGLIN)) {
			// Queue two follow-up arrows, copying the item stacks.
			long now = level.getGameTime(); String lock = PREFIX + "volley_lock";
			// The 12-tick lock means several arrows joining in the same burst, such as a multishot
			// crossbow's three, queue only one pair of follow-ups.
			if (shooter.getPersistentData().getLong(lock) > now) return;
			shooter.getPersistentData().putLong(lock, now + 12L);
			for (int delay : new int[] {4, 8})
				ARROWS.add(new PendingArrow(level, shooter.getUUID(), arrow.getDeltaMovement(),
					arrow.getBaseDamage(), arrow.isCritArrow(), arrow.getPickupItemStackOrigin().copy(),
					arrow.getWeaponItem() == null ? null : arrow.getWeaponItem().copy(), now + delay));
		} else if (projectile instanceof ShulkerBullet && projectile.getOwner() instanceof Shulker shulker
				&& shulker.getTarget() instanceof Player target && shulker.getRandom().nextFloat() < 0.65F) {
			// Add a second bullet and spread the two apart.
			ShulkerBullet extra = new ShulkerBullet(level, shulker, target, Direction.Axis.Y);
			extra.setPos(projectile.position().add(0.5, 0.0, -0.5));
			extra.setDeltaMovement(projectile.getDeltaMovement().yRot(-0.25F));
			extra.getPersistentData().putBoolean(ABILITY_PROJECTILE, true);
			level.addFreshEntity(extra);
			projectile.setDeltaMovement(projectile.getDeltaMovement().yRot(0.25F));
		}
	}

	@SubscribeEvent
	public static void onLevelTick(LevelTickEvent.Post event) {
		// Runs per server level; each shared queue holds entries for every level and handles only
		// those whose level matches.
		if (!(event.getLevel() instanceof ServerLevel level)) return;
		tickPiglinFireballs(level);

		List<PendingTrident> tridents = new ArrayList<>();
		// Due entries are moved to a local list inside removeIf and fired afterwards, so spawning
		// never happens while the queue is being iterated. With the mode off, every entry for this
		// level is discarded.
		TRIDENTS.removeIf(pending -> {
			if (pending.level() != level) return false;
			if (!enabled(level)) return true;
			if (pending.due() <= level.getGameTime()) { tridents.add(pending); return true; }
			return false;
		});
		for (PendingTrident shot : tridents) {
			// A queued throw is dropped if the drowned is gone, dead, without AI, without a
			// trident, or has no visible eligible player target.
			if (!(level.getEntity(shot.shooter()) instanceof Drowned drowned) || !drowned.isAlive()
					|| drowned.isNoAi() || !drowned.getMainHandItem().is(Items.TRIDENT)
					|| !(drowned.getTarget() instanceof Player player) || !eligible(player)
					|| !drowned.hasLineOfSight(player)) continue;
			ThrownTrident extra = new ThrownTrident(level, drowned, new ItemStack(Items.TRIDENT));
			// Aims at a third of the player's height, with extra lift of 0.2 times the horizontal
			// distance for the arc. Inaccuracy is 14 minus 4 per difficulty id: 14 on peaceful
			// down to 2 on hard.
			Vec3 direction = player.position().add(0.0, player.getBbHeight() / 3.0F, 0.0).subtract(extra.position());
			double horizontalDistance = Math.sqrt(direction.x * direction.x + direction.z * direction.z);
			extra.shoot(direction.x, direction.y + horizontalDistance * 0.2, direction.z,
					1.6F, 14 - level.getDifficulty().getId() * 4);
			// The extra trident cannot be picked up and is tagged, so it neither spawns another
			// trident nor hurts allies.
			extra.pickup = AbstractArrow.Pickup.DISALLOWED;
			extra.getPersistentData().putBoolean(ABILITY_PROJECTILE, true);
			level.addFreshEntity(extra);
			level.playSound(null, drowned.blockPosition(), SoundEvents.DROWNED_SHOOT, SoundSource.HOSTILE, 1.0F, 1.0F);
		}

		List<PendingArrow> due = new ArrayList<>();
		ARROWS.removeIf(pending -> {
			if (pending.level() != level) return false;
			if (!enabled(level)) return true;
			if (pending.due() <= level.getGameTime()) { due.add(pending); return true; }
			return false;
		});
		// Follow-ups are re-aimed at the shooter's current eligible target's eyes; otherwise they
		// reuse the first arrow's velocity. Speed is at least 1.6.
		for (PendingArrow shot : due) {
			if (!(level.getEntity(shot.shooter()) instanceof Mob shooter) || !shooter.isAlive() || shooter.isNoAi()) continue;
			Vec3 direction = shot.velocity();
			if (attackTarget(shooter) instanceof Player target && eligible(target))
				direction = target.getEyePosition().subtract(shooter.getEyePosition());
			shootArrow(shooter, direction, Math.max(1.6, shot.velocity().length()), shot.damage(),
					shot.critical(), shot.projectileItem(), shot.weapon());
		}

		// Webs expire, or vanish when the mode is off. Every 5 ticks they show particles and give
		// players in a 3.2-wide box (0.3 below to 1.8 above the centre) Slowness III for 15 ticks,
		// which spans the gap to the next pulse, and Poison for 60.
		WEBS.removeIf(web -> {
			if (web.level() != level) return false;
			if (!enabled(level) || web.expires() <= level.getGameTime()) return true;
			if (level.getGameTime() % 5L == 0L) {
				Vec3 p = web.center();
				level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.COBWEB.defaultBlockState()),
					p.x, p.y + 0.2, p.z, 10, 1.2, 0.1, 1.2, 0.0);
				level.sendParticles(ParticleTypes.SNEEZE, p.x, p.y + 0.3, p.z, 5, 1.0, 0.15, 1.0, 0.01);
				for (Player player : level.getEntitiesOfClass(Player.class, new AABB(
						p.x - 1.6, p.y - 0.3, p.z - 1.6, p.x + 1.6, p.y + 1.8, p.z + 1.6), MobsAbilities::eligible)) {
					player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 15, 2));
					player.addEffect(new MobEffectInstance(MobEffects.POISON, 60, 0));
				}
			}
			return false;
		});
	}

	/**
	 * Fireballs are tracked for at most 100 ticks. Each tick the path from last tick's position is
	 * clipped at the first block, and the player whose box (grown 0.25) is entered nearest the
	 * start of that path is hit. With no hit, the current position is stored for the next sweep.
	 */
	private static void tickPiglinFireballs(ServerLevel level) {
		FIREBALLS.entrySet().removeIf(entry -> {
			TrackedFireball tracked = entry.getValue();
			if (tracked.level() != level) return false;
			Entity found = level.getEntity(entry.getKey());
			if (!(found instanceof SmallFireball fireball) || !fireball.isAlive()) return true;
			if (fireball.tickCount > 100) { fireball.discard(); return true; }
			Vec3 from = tracked.previous(), to = fireball.position();
			BlockHitResult obstruction = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
					ClipContext.Fluid.NONE, fireball));
			Vec3 end = obstruction.getType() == HitResult.Type.MISS ? to : obstruction.getLocation();
			Player closest = null; double nearest = Double.MAX_VALUE;
			for (Player player : level.getEntitiesOfClass(Player.class, new AABB(from, end).inflate(0.30), MobsAbilities::eligible)) {
				var box = player.getBoundingBox().inflate(0.25);
				// A start point already inside the box counts as a hit at that point.
				var hit = box.contains(from) ? Optional.of(from) : box.clip(from, end);
				if (hit.isPresent() && hit.get().distanceToSqr(from) < nearest) {
					closest = player; nearest = hit.get().distanceToSqr(from);
				}
			}
			if (closest != null) { hitWithPiglinFireball(fireball, closest); return true; }
			entry.setValue(new TrackedFireball(level, to));
			return false;
		});
	}

	/**
	 * Landing attacks carry on without a target. Every other attack ends as soon as the target is
	 * lost, is no longer eligible, or is over 40 blocks away.
	 */
	private static void tickAttack(Mob mob, AbilityState state) {
		ServerLevel level = state.level; LivingEntity target = attackTarget(mob);
		if (!state.attack.endsWith("landing") && (!(target instanceof Player player) || !eligible(player) || mob.distanceTo(target) > 40.0F)) {
			state.finish(); return;
		}
		// During windup the mob is held in place. The laser re-aims every windup tick, so its
		// direction locks at the moment firing starts; other attacks show crit particles every
		// third tick.
		if (state.windup > 0) {
			state.windup--;
			mob.getNavigation().stop();
			if (state.attack.equals("laser")) {
				state.direction = target.getEyePosition().subtract(mob.getEyePosition()).normalize();
				if (state.windup % 4 == 0) level.sendParticles(ParticleTypes.FLAME, mob.getX(), mob.getEyeY(), mob.getZ(), 8, 0.25, 0.25, 0.25, 0.01);
			} else if (state.windup % 3 == 0) level.sendParticles(ParticleTypes.CRIT, mob.getX(), mob.getY() + 1.0, mob.getZ(), 8, 0.5, 0.5, 0.5, 0.05);
			return;
		}
		// age is 1 on the first active tick, which is what the backshot timing and spiral progress
		// count from.
		state.age++;
		switch (state.attack) {
			// Retreats at 0.25 blocks per tick, keeping vertical velocity, and fires one 2-damage
			// arrow at speed 1.8 on the sixth active tick.
			case "backshot" -> {
				mob.getNavigation().stop();
				Vec3 away = state.direction;
				mob.setDeltaMovement(away.x * 0.25, mob.getDeltaMovement().y, away.z * 0.25);
				mob.setYRot((float) Math.toDegrees(Math.atan2(-away.x, away.z)));
				if (state.age == 6)
					shootArrow(mob, target.getEyePosition().subtract(mob.getEyePosition()), 1.8, 2.0,
						false, new ItemStack(Items.ARROW), mob.getMainHandItem());
			}
			// Moves 0.85 (vindicator) or 1.05 blocks per tick. Players touching the swept box from
			// the start box to the new position, grown 0.35, are hit once per charge: 12 damage
			// from ravagers, 8 from the rest. Hoglins and zoglins knock higher (1.35). Vindicators
			// add Slowness V and Mining Fatigue III for 12 ticks.
			case "charge" -> {
				mob.getNavigation().stop();
				Vec3 movement = state.direction.scale(exact(mob, EntityType.VINDICATOR) ? 0.85 : 1.05);
				AABB before = mob.getBoundingBox(); Vec3 origin = mob.position();
				mob.move(MoverType.SELF, movement); Vec3 traveled = mob.position().subtract(origin);
				mob.setDeltaMovement(0.0, mob.getDeltaMovement().y, 0.0); mob.hasImpulse = true;
				for (Player player : level.getEntitiesOfClass(Player.class, before.expandTowards(traveled)
						.inflate(0.35), MobsAbilities::eligible)) {
					if (!mob.hasLineOfSight(player) || !state.hit.add(player.getUUID())) continue;
					player.hurtServer(level, level.damageSources().mobAttack(mob), mob instanceof Ravager ? 12.0F : 8.0F);
					knockBack(player, origin, 1.6, exact(mob, EntityType.HOGLIN, EntityType.ZOGLIN) ? 1.35 : 0.45);
					if (mob instanceof Vindicator) {
						player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 12, 4));
						player.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 12, 2));
					}
				}
				// Running into a wall ends the charge on this tick.
				if (mob.horizontalCollision) state.ticks = 0;
			}
			// Resolves only once the mob has been off the ground and then lands; a mob that never
			// lands ends when ticks run out. Size 4 slam: radius min(5, 2.5 + 0.6) = 3.1 and
			// damage min(12, 3 + 2) = 5, with knockback only if the damage lands.
			case "web_landing", "slam_landing" -> {
				if (!mob.onGround()) state.airborne = true;
				if (state.airborne && mob.onGround()) {
					if (state.attack.equals("web_landing")) WEBS.add(new ToxicWeb(level, mob.position(), level.getGameTime() + 80L));
					else {
						int size = ((Slime) mob).getSize(); double radius = Math.min(5.0, 2.5 + size * 0.15);
						for (Player player : level.getEntitiesOfClass(Player.class, mob.getBoundingBox()
								.inflate(radius, 1.5, radius), MobsAbilities::eligible)) {
							if (mob.hasLineOfSight(player) && player.hurtServer(level, level.damageSources().mobAttack(mob),
								Math.min(12.0F, 3.0F + size * 0.5F)))
								knockBack(player, mob.position(), 1.1, 0.55);
						}
						level.sendParticles(ParticleTypes.POOF, mob.getX(), mob.getY(), mob.getZ(), 40, radius, 0.15, radius, 0.05);
						level.playSound(null, mob.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 0.8F, 1.4F);
					}
					state.ticks = 0;
				}
			}
			// Over 40 ticks progress runs 0 to 1: 1.5 turns around the target while the radius
			// shrinks from 6 to 0 and the height from 6.6 to 0.6. At age 20 that is angle 1.5π,
			// radius 3, height 3.6. The phantom moves 0.6 per tick toward that point and bites
			// once for 5 within 2 blocks.
			case "spiral" -> {
				double progress = state.age / 40.0, angle = progress * Math.PI * 3.0, radius = 6.0 * (1.0 - progress);
				Vec3 destination = target.position().add(Math.cos(angle) * radius, 0.6 + 6.0 * (1.0 - progress), Math.sin(angle) * radius);
				mob.move(MoverType.SELF, destination.subtract(mob.position()).normalize().scale(0.60));
				mob.setDeltaMovement(Vec3.ZERO);
				mob.hasImpulse = true;
				if (mob.distanceTo(target) < 2.0F && state.hit.add(target.getUUID()))
					target.hurtServer(level, level.damageSources().mobAttack(mob), 5.0F);
				// ticks is decremented after the switch, so ticks <= 1 marks the final active
				// tick; the boost then lasts 60 ticks.
				if (state.ticks <= 1) mob.getPersistentData().putLong(PREFIX + "flight_boost", level.getGameTime() + 60L);
			}
			case "laser" -> tickLaser(mob, state);
			// The wave centre is origin plus age blocks along direction, 0.8 up, with 9 flame
			// points over 3.2 blocks across. Players within 1.8 horizontally and 1.0 vertically of
			// the centre are hit once for 6, plus Wither for 100 ticks if the damage lands.
			case "slash" -> {
				Vec3 center = state.origin.add(state.direction.scale(state.age)).add(0.0, 0.8, 0.0);
				Vec3 side = new Vec3(-state.direction.z, 0.0, state.direction.x);
				for (int i = -4; i <= 4; i++) {
					Vec3 p = center.add(side.scale(i * 0.4)); level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, p.x, p.y, p.z, 1, 0, 0.1, 0, 0);
				}
				for (Player player : level.getEntitiesOfClass(Player.class, new AABB(center, center).inflate(1.8, 1.0, 1.8), MobsAbilities::eligible)) {
					if (mob.hasLineOfSight(player) && state.hit.add(player.getUUID()) &&
							player.hurtServer(level, level.damageSources().mobAttack(mob), 6.0F))
						player.addEffect(new MobEffectInstance(MobEffects.WITHER, 100, 0));
				}
			}
			// On its final tick the endermite blinks 3 blocks behind the target.
			case "blink_escape" -> {
				if (state.ticks <= 1) blink(mob, target, 3.0);
			}
			// An unknown attack name ends at once.
			default -> state.ticks = 0;
		}
		// Ends the attack when ticks run out. A finished charge keeps only 20% of its horizontal
		// velocity, so the mob doesn't slide on.
		if (--state.ticks <= 0) {
			if (state.attack.equals("charge")) {
				Vec3 velocity = mob.getDeltaMovement(); mob.setDeltaMovement(velocity.x * 0.2, velocity.y, velocity.z * 0.2);
			}
			state.finish();
		}
	}

	/**
	 * The beam runs 24 blocks from the eyes and is cut at the first block. Flame particles every
	 * 0.7 blocks appear on even ages. On ages 10, 20 and 30 of the 30 active ticks, players whose
	 * box (grown 0.4) the segment crosses take 2 damage and burn for 4 seconds, which is three
	 * pulses per laser.
	 */
	private static void tickLaser(Mob mob, AbilityState state) {
		ServerLevel level = state.level;
		Vec3 start = mob.getEyePosition(), intended = start.add(state.direction.scale(24.0));
		BlockHitResult block = level.clip(new ClipContext(start, intended, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
		Vec3 end = block.getType() == HitResult.Type.MISS ? intended : block.getLocation();
		if (state.age % 2 == 0) {
			for (double d = 0.5; d < start.distanceTo(end); d += 0.7) {
				Vec3 p = start.add(state.direction.scale(d)); level.sendParticles(ParticleTypes.FLAME, p.x, p.y, p.z, 1, 0.03, 0.03, 0.03, 0);
			}
		}
		if (state.age % 10 == 0) {
			for (Player player : level.getEntitiesOfClass(Player.class, new AABB(start, end).inflate(0.75), MobsAbilities::eligible)) {
				if (player.getBoundingBox().inflate(0.40).clip(start, end).isPresent() &&
						player.hurtServer(level, level.damageSources().mobAttack(mob), 2.0F)) {
					player.igniteForSeconds(4.0F);
				}
			}
			level.playSound(null, mob.blockPosition(), SoundEvents.BLAZE_SHOOT, SoundSource.HOSTILE, 0.7F, 1.7F);
		}
	}

	/**
	 * Places 18 fangs in two rings of 9 around the player: the inner ring at 1.5 blocks with a
	 * 12-tick warmup, the outer at 3 with 20. i and i + 9 share an angle, so the rings line up. A
	 * spot gets no fang when no floor lies within 6 blocks below it or its chunk is not loaded.
	 */
	private static void spawnFangs(Evoker evoker, Player target, ServerLevel level) {
		Vec3 origin = target.position();
		for (int i = 0; i < 18; i++) {
			double angle = i * Math.PI * 2.0 / 9.0, radius = i < 9 ? 1.5 : 3.0;
			double x = origin.x + Math.cos(angle) * radius, z = origin.z + Math.sin(angle) * radius;
			// Search downwards from just above the target for a solid floor.
			BlockPos pos = BlockPos.containing(x, origin.y + 2.0, z);
			for (int y = 0; y < 6 && level.hasChunkAt(pos); y++, pos = pos.below()) {
				if (level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)
						&& level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
					level.addFreshEntity(new EvokerFangs(level, x, pos.getY(), z, (float) angle, i < 9 ? 12 : 20, evoker));
					break;
				}
			}
		}
		level.playSound(null, evoker.blockPosition(), SoundEvents.EVOKER_PREPARE_ATTACK, SoundSource.HOSTILE, 1.0F, 0.8F);
	}

	// Holds the mob on the water surface, otherwise pushes it up out of the water.
	private static void walkOnWater(Mob mob, ServerLevel level) {
		// Feet are sampled 0.1 below the mob. The mob is held up only within 0.5 of the surface of
		// the top water layer, and only if lifting it to 0.05 above the surface collides with
		// nothing. Otherwise gravity is restored and a mob in water gets 0.12 extra upward speed
		// each tick.
		BlockPos feet = BlockPos.containing(mob.getX(), mob.getY() - 0.1, mob.getZ());
		FluidState fluid = level.getFluidState(feet);
		if (!fluid.is(FluidTags.WATER) || mob.isPassenger()) { restoreWaterGravity(mob); return; }
		double surface = feet.getY() + fluid.getHeight(level, feet);
		if (mob.getY() >= surface - 0.5 && !level.getFluidState(feet.above()).is(FluidTags.WATER)) {
			double lift = Math.max(0.0, surface + 0.05 - mob.getY());
			if (level.noCollision(mob, mob.getBoundingBox().move(0.0, lift, 0.0))) {
				// The mob's own no-gravity setting is saved only on the first supported tick, so
				// later ticks don't overwrite it with the forced value.
				if (!mob.getPersistentData().getBoolean(PREFIX + "water_support"))
					mob.getPersistentData().putBoolean(PREFIX + "old_no_gravity", mob.isNoGravity());
				mob.getPersistentData().putBoolean(PREFIX + "water_support", true);
				mob.setNoGravity(true); mob.setPos(mob.getX(), mob.getY() + lift, mob.getZ());
				Vec3 v = mob.getDeltaMovement(); mob.setDeltaMovement(v.x, 0.0, v.z);
				mob.setOnGround(true); mob.fallDistance = 0.0F;
				return;
			}
		}
		restoreWaterGravity(mob);
		if (mob.isInWater()) mob.setDeltaMovement(mob.getDeltaMovement().add(0.0, 0.12, 0.0));
	}

	/**
	 * Does nothing unless walkOnWater is holding the mob. It restores the saved no-gravity setting
	 * and clears both markers.
	 */
	private static void restoreWaterGravity(Mob mob) {
		if (!mob.getPersistentData().getBoolean(PREFIX + "water_support")) return;
		mob.setNoGravity(mob.getPersistentData().getBoolean(PREFIX + "old_no_gravity"));
		mob.getPersistentData().remove(PREFIX + "water_support");
		mob.getPersistentData().remove(PREFIX + "old_no_gravity");
	}

	/**
	 * Checks once every 20 ticks while an eligible, visible target is within 5 blocks. A 35% roll
	 * and a 180-tick cooldown must both pass before the witch blinks 3.5 blocks behind the target.
	 */
	public static void tickWitchBlink(Witch witch) {
		if (!(witch.level() instanceof ServerLevel) || !witch.isAlive() || witch.isNoAi()) return;
		if (!(witch.getTarget() instanceof Player target) || !eligible(target) || !witch.hasLineOfSight(target)) return;
		if (witch.distanceTo(target) < 5.0F && witch.tickCount % 20 == 0 && witch.getRandom().nextFloat() < 0.35F
				&& ready(witch, "witch_blink", 180)) blink(witch, target, 3.5);
	}

	/**
	 * Tries up to 8 spots on the flat axis opposite the target's view: first directly behind, then
	 * turned by a random angle in (-1.5, 1.5) radians. Each spot is searched 5 blocks down from 2
	 * above the target for a sturdy floor with no fluid, inside the world border, where the mob's
	 * box fits. Returns true only if it teleported.
	 */
	private static boolean blink(Mob mob, LivingEntity target, double distance) {
		ServerLevel level = (ServerLevel) mob.level();
		Vec3 behind = horizontal(target.getLookAngle()).scale(-distance);
		for (int attempt = 0; attempt < 8; attempt++) {
			Vec3 offset = behind.yRot(attempt == 0 ? 0.0F : (mob.getRandom().nextFloat() - 0.5F) * 3.0F);
			BlockPos candidate = BlockPos.containing(target.getX() + offset.x, target.getY() + 2.0, target.getZ() + offset.z);
			if (!level.hasChunkAt(candidate)) continue;
			for (int down = 0; down < 5; down++, candidate = candidate.below()) {
				if (!level.getWorldBorder().isWithinBounds(candidate) || !level.getBlockState(candidate.below())
						.isFaceSturdy(level, candidate.below(), Direction.UP)
						|| !level.getFluidState(candidate).isEmpty()) continue;
				Vec3 destination = Vec3.atBottomCenterOf(candidate);
				if (!level.noCollision(mob, mob.getBoundingBox().move(destination.subtract(mob.position())))) continue;
				Vec3 old = mob.position();
				mob.teleportTo(destination.x, destination.y, destination.z);
				level.sendParticles(ParticleTypes.PORTAL, old.x, old.y + 0.5, old.z, 24, 0.3, 0.5, 0.3, 0.1);
				level.playSound(null, mob.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 0.8F, 1.2F);
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds an arrow from copies of the given stacks, tagged and not pickable, with 0.12 times
	 * the horizontal distance added to the aim for the arc and an inaccuracy of 1.5.
	 */
	private static void shootArrow(Mob mob, Vec3 direction, double speed, double damage, boolean critical,
			ItemStack projectileItem, ItemStack weapon) {
		Arrow arrow = new Arrow(mob.level(), mob, projectileItem.copy(),
				weapon == null ? null : weapon.copy());
		arrow.setBaseDamage(damage); arrow.setCritArrow(critical); arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
		arrow.getPersistentData().putBoolean(ABILITY_PROJECTILE, true);
		double horizontalDistance = Math.sqrt(direction.x * direction.x + direction.z * direction.z);
		arrow.shoot(direction.x, direction.y + horizontalDistance * 0.12, direction.z, (float) speed, 1.5F);
		mob.level().addFreshEntity(arrow);
		mob.level().playSound(null, mob.blockPosition(), SoundEvents.SKELETON_SHOOT, SoundSource.HOSTILE, 0.8F, 1.2F);
	}

	/**
	 * Replaces the mob's velocity rather than adding to it: horizontal speed toward the target
	 * plus a fixed upward speed, clearing onGround and navigation so the jump isn't cancelled.
	 */
	private static void leap(Mob mob, LivingEntity target, double speed, double height) {
		Vec3 direction = horizontal(target.position().subtract(mob.position()));
		mob.setDeltaMovement(direction.x * speed, height, direction.z * speed);
		mob.setOnGround(false); mob.hasImpulse = true; mob.getNavigation().stop();
	}
	/**
	 * Flattens a vector to the horizontal plane and scales it to length 1.
	 */
	private static Vec3 horizontal(Vec3 v) { return new Vec3(v.x, 0.0, v.z).normalize(); }

	/**
	 * Replaces the player's velocity, pushing them away from origin. hurtMarked makes the server
	 * send the new velocity to the client.
	 */
	private static void knockBack(Player player, Vec3 origin, double strength, double height) {
		Vec3 direction = horizontal(player.position().subtract(origin));
		player.setDeltaMovement(direction.x * strength, height, direction.z * strength);
		player.hurtMarked = true;
	}

	/**
	 * Living players in survival or adventure mode; creative and spectator players are never
	 * targeted or hit.
	 */
	private static boolean eligible(Player player) { return player.isAlive() && !player.isCreative() && !player.isSpectator(); }

	@SubscribeEvent
	public static void onEntityLeave(EntityLeaveLevelEvent event) {
		// Client-side leave events are ignored, since states exist only for server mobs.
		if (!event.getLevel().isClientSide())
			STATES.remove(event.getEntity().getUUID());
	}

	@SubscribeEvent
	public static void onLevelUnload(LevelEvent.Unload event) {
		// Drops every queued entry and state that holds the unloading server level.
		if (!(event.getLevel() instanceof ServerLevel)) return;
		STATES.values().removeIf(state -> state.level == event.getLevel());
		// Queued projectile data also contains a direct ServerLevel reference.
		ARROWS.removeIf(shot -> shot.level() == event.getLevel());
		WEBS.removeIf(web -> web.level() == event.getLevel());
		TRIDENTS.removeIf(shot -> shot.level() == event.getLevel());
		FIREBALLS.values().removeIf(shot -> shot.level() == event.getLevel());
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// Empties all shared collections so nothing carries into a later server started in the
		// same process.
		STATES.clear();
		ARROWS.clear();
		TRIDENTS.clear();
		FIREBALLS.clear();
		WEBS.clear();
	}
}

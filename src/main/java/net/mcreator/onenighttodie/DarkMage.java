/*
 * Turns some newly spawned witches into a "dark mage" boss while ultra rules and the config toggle
 * are on, and keeps that boss consistent across reloads, clients and its boss bar. On join, each
 * witch is rolled once against a configured chance and against a per-level saved list of mage
 * positions that keeps mages more than 600 blocks apart horizontally. A winner gets a persistent
 * tag, more health, a potion-burst goal, a player-target goal and an entry in BOSSES. Tick
 * handlers refresh settings, reservations and bar viewers, while death, leave, unload and stop
 * handlers drop bars and release or keep reservations. Clients learn which witches are mages
 * through a sync payload sent on tracking, and the witch renderer uses it to pick a texture.
 */
package net.mcreator.onenighttodie;

import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.onenighttodie.config.DifficultyConfigHandler;
import net.minecraft.client.renderer.entity.WitchRenderer;
import net.minecraft.client.renderer.entity.state.WitchRenderState;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(modid = "onenighttodie")
public class DarkMage {
    private static final String BOSS_TAG = "onenighttodie:dark_mage";
    /**
     * Set on a witch's first join whether or not the roll succeeds, so no witch is rolled twice.
     */
    private static final String ROLLED_TAG = "onenighttodie:dark_mage_roll_checked";
    private static final String PROJECTILE_TAG = "onenighttodie:dark_mage_potion";
    /**
     * Game time of the next allowed burst, kept in persistent data so the cooldown survives a save
     * and reload.
     */
    private static final String NEXT_BURST_TAG = "onenighttodie:dark_mage_next_burst";
    private static final int ULTRA_EXTREME_HEALTH = 200;
    private static final int APOCALYPSE_HEALTH = 300;
    private static final double POISON_CHANCE = 0.15D;
    /**
     * Potions in a burst are 6 ticks apart; the goal stores 5 in shotWait because the counter is
     * post-decremented before the test.
     */
    private static final int SHOT_INTERVAL_TICKS = 6;
    private static final int WINDUP_TICKS = 10;
    /**
     * 14 blocks squared.
     */
    private static final double ATTACK_RANGE_SQUARED = 196.0D;
    /**
     * 64 blocks squared.
     */
    private static final double BOSSBAR_RANGE_SQUARED = 4096.0D;
    /**
     * 600 blocks squared, compared against horizontal distance only.
     */
    private static final double MINIMUM_SPAWN_DISTANCE_SQUARED = 360000.0D;
    /**
     * Server-side, in-memory only; attach rebuilds an entry whenever a mage joins or ticks without
     * one.
     */
    private static final Map<UUID, BossData> BOSSES = new HashMap<>();

    /**
     * Saved per level: positions are written to disk, while knownMages lives only in memory and
     * lets blocks() still reach a mage object that level.getEntity does not return.
     */
    private static final class MageReservations extends SavedData {
        private static final String DATA_NAME = "onenighttodie_dark_mage_reservations";
        private final Map<UUID, Vec3> positions = new HashMap<>();
        private final Map<UUID, WeakReference<Witch>> knownMages = new HashMap<>();

        /**
         * Returns the level's stored instance, loading it from disk or creating an empty one on
         * first use.
         */
        static MageReservations get(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(MageReservations::new, MageReservations::load),
                    DATA_NAME);
        }

        static MageReservations load(CompoundTag tag, HolderLookup.Provider lookup) {
            MageReservations data = new MageReservations();
            // 10 is the NBT compound type, so only compound entries are read; entries without an
            // id are skipped.
            for (Tag value : tag.getList("mages", 10)) {
                CompoundTag mage = (CompoundTag) value;
                if (mage.hasUUID("id"))
                    data.positions.put(mage.getUUID("id"), new Vec3(mage.getDouble("x"), mage.getDouble("y"),
                            mage.getDouble("z")));
            }
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
            ListTag mages = new ListTag();
            positions.forEach((id, position) -> {
                CompoundTag mage = new CompoundTag();
                mage.putUUID("id", id);
                mage.putDouble("x", position.x);
                mage.putDouble("y", position.y);
                mage.putDouble("z", position.z);
                mages.add(mage);
            });
            tag.put("mages", mages);
            return tag;
        }

        void remember(Witch witch) {
            // The weak reference is replaced only when missing or when it points to a different
            // object with the same UUID, such as a reloaded entity.
            WeakReference<Witch> known = knownMages.get(witch.getUUID());
            if (known == null || known.get() != witch)
                knownMages.put(witch.getUUID(), new WeakReference<>(witch));
            Vec3 position = witch.position();
            // Map.put returns the previous position, which is null on first insert, so a new entry
            // or a moved mage marks the data dirty and a still one does not.
            if (!position.equals(positions.put(witch.getUUID(), position)))
                setDirty();
        }

        void forget(UUID id) {
            knownMages.remove(id);
            if (positions.remove(id) != null)
                setDirty();
        }

        // True if another living dark mage is reserved within the minimum horizontal spawn distance;
        // stale reservations are pruned along the way.
        boolean blocks(ServerLevel level, Witch candidate) {
            // An explicit iterator is used so stale entries can be removed during the scan; the
            // candidate's own entry is skipped.
            Iterator<Map.Entry<UUID, Vec3>> iterator = positions.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<UUID, Vec3> entry = iterator.next();
                if (entry.getKey().equals(candidate.getUUID()))
                    continue;
                Entity loaded = level.getEntity(entry.getKey());
                if (loaded == null && knownMages.containsKey(entry.getKey()))
                    loaded = knownMages.get(entry.getKey()).get();
                if (loaded != null) {
                    Entity.RemovalReason reason = loaded.getRemovalReason();
                    // An entry is pruned when its entity was destroyed, is a dead witch, or is
                    // still in the world but no longer carries the mage tag; entries whose entity
                    // cannot be found stay and keep blocking at their last saved position.
                    if ((reason != null && reason.shouldDestroy())
                            || (loaded instanceof Witch mage && mage.getHealth() <= 0.0F)
                            || (!loaded.isRemoved() && !isDarkMage(loaded))) {
                        iterator.remove();
                        knownMages.remove(entry.getKey());
                        setDirty();
                        continue;
                    }
                    // Live mages have their stored position updated so the distance check uses
                    // where they are now.
                    if (!loaded.isRemoved() && !loaded.position().equals(entry.getValue())) {
                        entry.setValue(loaded.position());
                        setDirty();
                    }
                }

                Vec3 position = entry.getValue();
                // Example: a reservation at the origin and a candidate at x 500, z 300 gives
                // 250000 + 90000 = 340000, which is at most 360000, so the spawn is blocked; at z
                // 400 the sum is 410000 and it is not. The method returns on the first blocking
                // entry, so later entries are not pruned in that call.
                double dx = candidate.getX() - position.x;
                double dz = candidate.getZ() - position.z;
                if (dx * dx + dz * dz <= MINIMUM_SPAWN_DISTANCE_SQUARED)
                    return true;
            }
            return false;
        }
    }

    /**
     * Pairs one Witch object with its bar; other handlers compare the object, not just the UUID,
     * so a new entity object with the same UUID gets a fresh bar.
     */
    private static final class BossData {
        final Witch witch;
        final ServerBossEvent bar = new ServerBossEvent(Component.literal("§5§lDARK MAGE"),
                BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.NOTCHED_10);

        BossData(Witch witch) {
            this.witch = witch;
        }
    }

    public static boolean isDarkMage(Entity entity) {
        // The exact type check leaves out witch subclasses with their own entity type, and a null
        // entity gives false. The server relies on the persistent tag, and the client also checks
        // the set filled by MageSyncMessage.
        return entity instanceof Witch && entity.getType() == EntityType.WITCH
                && (entity.getPersistentData().getBoolean(BOSS_TAG)
                        || (entity.level().isClientSide() && ClientState.mages.contains(entity.getUUID())));
    }

    /**
     * Carries a witch UUID and whether it should be shown as a mage; the codec writes the UUID and
     * then the boolean, and the buffer constructor reads them in the same order.
     */
    public static class MageSyncMessage implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<MageSyncMessage> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("onenighttodie", "dark_mage_sync"));
        public static final StreamCodec<FriendlyByteBuf, MageSyncMessage> STREAM_CODEC = StreamCodec.of(
                (buffer, message) -> encode(message, buffer), buffer -> new MageSyncMessage(buffer));
        private final UUID id;
        private final boolean mage;

        @Override
        public CustomPacketPayload.Type<MageSyncMessage> type() {
            return TYPE;
        }

        public MageSyncMessage(Witch witch, boolean mage) {
            this(witch.getUUID(), mage);
        }

        private MageSyncMessage(UUID id, boolean mage) {
            this.id = id;
            this.mage = mage;
        }

        public MageSyncMessage(FriendlyByteBuf buffer) {
            this(buffer.readUUID(), buffer.readBoolean());
        }

        public static void encode(MageSyncMessage message, FriendlyByteBuf buffer) {
            buffer.writeUUID(message.id);
            buffer.writeBoolean(message.mage);
        }

        public static void handle(MageSyncMessage message, IPayloadContext context) {
            // Only clientbound messages are applied, and the set change is queued onto the main
            // thread through enqueueWork.
            if (context.flow() == PacketFlow.CLIENTBOUND)
                context.enqueueWork(() -> {
                    if (message.mage)
                        ClientState.mages.add(message.id);
                    else
                        ClientState.mages.remove(message.id);
                });
        }
    }

    @EventBusSubscriber(modid = "onenighttodie", bus = EventBusSubscriber.Bus.MOD)
    public static class MageNetworkSetup {
        @SubscribeEvent
        public static void registerMagePackets(RegisterPayloadHandlersEvent event) {
            // Registered as play-to-client only under protocol version "1".
            event.registrar("1").playToClient(MageSyncMessage.TYPE, MageSyncMessage.STREAM_CODEC,
                    (message, context) -> MageSyncMessage.handle(message, context));
        }
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer player && event.getTarget() instanceof Witch witch
                && isDarkMage(witch))
            PacketDistributor.sendToPlayer(player, new MageSyncMessage(witch, true));
    }

    @SubscribeEvent
    public static void onStopTracking(PlayerEvent.StopTracking event) {
        if (event.getEntity() instanceof ServerPlayer player && event.getTarget() instanceof Witch witch
                && isDarkMage(witch))
            PacketDistributor.sendToPlayer(player, new MageSyncMessage(witch, false));
    }

    @EventBusSubscriber(modid = "onenighttodie", value = Dist.CLIENT)
    public static class ClientState {
        /**
         * Client-side set of mage UUIDs; it is cleared on logout and on client level unload so ids
         * from a previous world do not linger.
         */
        private static final Set<UUID> mages = new HashSet<>();

        @SubscribeEvent
        public static void disconnect(ClientPlayerNetworkEvent.LoggingOut event) {
            mages.clear();
        }

        @SubscribeEvent
        public static void unload(LevelEvent.Unload event) {
            if (event.getLevel().isClientSide())
                mages.clear();
        }
    }

    @EventBusSubscriber(modid = "onenighttodie", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static class ClientRenderers {
        /**
         * getTextureLocation receives only the render state, so the mage flag is copied into it
         * during extraction.
         */
        private static final class MageRenderState extends WitchRenderState {
            boolean darkMage;
        }

        private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("onenighttodie",
                "textures/entities/darkmagetexture.png");

        @SubscribeEvent
        public static void register(EntityRenderersEvent.RegisterRenderers event) {
            // Replaces the renderer for every witch; ordinary witches keep the default texture
            // through super. createRenderState must return MageRenderState, or the casts below
            // fail.
            event.registerEntityRenderer(EntityType.WITCH, context -> new WitchRenderer(context) {
                @Override
                public WitchRenderState createRenderState() {
                    return new MageRenderState();
                }

                @Override
                public void extractRenderState(Witch witch, WitchRenderState state, float partialTick) {
                    super.extractRenderState(witch, state, partialTick);
                    ((MageRenderState) state).darkMage = isDarkMage(witch);
                }

                @Override
                public ResourceLocation getTextureLocation(WitchRenderState state) {
                    return ((MageRenderState) state).darkMage ? TEXTURE : super.getTextureLocation(state);
                }
            });
        }
    }

    private static boolean active(LevelAccessor level) {
        // Both the ultra rules of MobsAbilities and the config toggle must be on; every goal and
        // handler below checks this.
        return MobsAbilities.usesUltraRules(level)
                && DifficultyConfigHandler.DIFFICULTY_CONFIG.darkMageEnabled.get();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof Witch witch)
                || witch.getType() != EntityType.WITCH)
            return;

        if (isDarkMage(witch)) {
            MageReservations.get(level).remember(witch);
            if (active(level))
                attach(witch, false);
            return;
        }
        if (witch.getPersistentData().getBoolean(ROLLED_TAG))
            return;
        // Marked before any eligibility check, so witches that fail or are ineligible are never
        // rolled again.
        witch.getPersistentData().putBoolean(ROLLED_TAG, true);

        DifficultyConfigHandler.DifficultyConfig config = DifficultyConfigHandler.DIFFICULTY_CONFIG;
        // Witches loaded from disk, named witches and inactive levels are skipped. The roll passes
        // when nextDouble is below the level's chance, for example 0.03 against a chance of 0.05.
        // The reservation scan runs last, only when everything else passed.
        if (event.loadedFromDisk() || witch.hasCustomName() || !active(level) || witch.getRandom()
                .nextDouble() >= (MobsAbilities.isApocalypse(level)
                        ? config.darkMageSpawnChanceApocalypse.get()
                        : config.darkMageSpawnChanceUltraExtreme.get())
                || MageReservations.get(level).blocks(level, witch))
            return;

        // The tag is set first so isDarkMage is true inside attach, and the heal starts the boss
        // at full health.
        witch.getPersistentData().putBoolean(BOSS_TAG, true);
        attach(witch, true);
        level.playSound(null, witch.blockPosition(), SoundEvents.WITCH_CELEBRATE, SoundSource.HOSTILE, 1.2F, 0.65F);
        level.sendParticles(ParticleTypes.WITCH, witch.getX(), witch.getY() + 1.0D, witch.getZ(), 35, 0.5D, 0.7D, 0.5D,
                0.05D);
    }

    /**
     * Safe to call repeatedly: the burst time, goals and bar are added only when absent or out of
     * date.
     */
    private static void attach(Witch witch, boolean heal) {
        MageReservations.get((ServerLevel) witch.level()).remember(witch);
        applySettings(witch, heal);
        witch.setCustomName(Component.literal("§5§lDARK MAGE"));
        witch.setCustomNameVisible(true);
        witch.setPersistenceRequired();
        // The first burst comes 20 ticks after the first attach; a stored time is kept so reloads
        // do not reset the cooldown.
        if (!witch.getPersistentData().contains(NEXT_BURST_TAG))
            witch.getPersistentData().putLong(NEXT_BURST_TAG, witch.level().getGameTime() + 20L);

        // The burst goal marks whether goals were already added, which stops duplicate goals on
        // re-attach; the target goal stops working whenever the mod's rules turn off.
        if (witch.goalSelector.getAvailableGoals().stream().noneMatch(goal -> goal.getGoal() instanceof PotionBurstGoal)) {
            witch.goalSelector.addGoal(0, new PotionBurstGoal(witch));
            witch.targetSelector.addGoal(0, new NearestAttackableTargetGoal<>(witch, Player.class, true) {
                @Override
                public boolean canUse() {
                    return active(witch.level()) && super.canUse();
                }

                @Override
                public boolean canContinueToUse() {
                    return active(witch.level()) && super.canContinueToUse();
                }
            });
        }

        // A bar is replaced only for a new witch object, after the old bar's viewers are removed.
        BossData old = BOSSES.get(witch.getUUID());
        if (old == null || old.witch != witch) {
            if (old != null)
                old.bar.removeAllPlayers();
            BOSSES.put(witch.getUUID(), new BossData(witch));
            // The sync packet goes out here only when looking the witch up by its network id
            // returns this same object; otherwise onStartTracking is what informs clients.
            if (((ServerLevel) witch.level()).getEntity(witch.getId()) == witch)
                PacketDistributor.sendToPlayersTrackingEntity(witch, new MageSyncMessage(witch, true));
        }
    }

    private static void applySettings(Witch witch, boolean heal) {
        // Max health is 300 under apocalypse rules and 200 otherwise.
        double health = MobsAbilities.isApocalypse(witch.level()) ? APOCALYPSE_HEALTH : ULTRA_EXTREME_HEALTH;
        AttributeInstance attribute = witch.getAttribute(Attributes.MAX_HEALTH);
        // The base value changes only when it differs by more than 0.001. The ratio is taken
        // before the change, so a witch at 13 of 26 that is not healed ends at 100 of 200.
        if (attribute != null && Math.abs(attribute.getBaseValue() - health) > 0.001D) {
            float ratio = witch.getHealth() / witch.getMaxHealth();
            attribute.setBaseValue(health);
            witch.setHealth(heal ? witch.getMaxHealth()
                    : Math.min(witch.getMaxHealth(), witch.getMaxHealth() * ratio));
        } else if (heal) {
            witch.setHealth(witch.getMaxHealth());
        }
        witch.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, -1, 0, false, false));
    }

    @SubscribeEvent
    public static void onLivingTick(EntityTickEvent.Pre event) {
        // The reservation is refreshed every tick, even when rules are off, but the method returns
        // before bar and settings work in that case.
        if (event.getEntity() instanceof Witch witch && witch.level() instanceof ServerLevel level && isDarkMage(witch)
                && witch.isAlive()) {
            MageReservations.get(level).remember(witch);
            if (!active(level))
                return;
            // Re-attaches mages that have no bar entry, such as after the map was cleared on
            // unload or stop.
            if (!BOSSES.containsKey(witch.getUUID()))
                attach(witch, false);
            // Settings are reapplied once a second, or at once if the speed effect was lost.
            if (witch.tickCount % 20 == 0 || !witch.hasEffect(MobEffects.MOVEMENT_SPEED))
                applySettings(witch, false);
            MobsAbilities.tickWitchBlink(witch);
        }
    }

    // Suppresses the vanilla witch potions of a dark mage; only potions from its own burst are let through.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPotionJoin(EntityJoinLevelEvent event) {
        // Potions owned by a mage that lack the burst tag are cancelled, so only the burst goal's
        // potions enter the world.
        if (event.getLevel() instanceof ServerLevel && event.getEntity() instanceof ThrownPotion potion
                && isDarkMage(potion.getOwner()) && active(event.getLevel())
                && !potion.getPersistentData().getBoolean(PROJECTILE_TAG))
            event.setCanceled(true);
    }

    /**
     * Works in three phases: a 10-tick windup, then one potion every 6 ticks until the burst runs
     * out, then a cooldown stored in NEXT_BURST_TAG. The MOVE and LOOK flags block other goals
     * that need them while it runs.
     */
    private static final class PotionBurstGoal extends Goal {
        private final Witch witch;
        private int remaining;
        private int burstSize;
        private int windup;
        private int shotWait;

        PotionBurstGoal(Witch witch) {
            this.witch = witch;
            this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            return isDarkMage(witch) && active(witch.level()) && witch.getTarget() instanceof Player player
                    && player.isAlive() && !player.isCreative() && !player.isSpectator();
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
        public void stop() {
            // Clears the burst so the next start begins fresh; NEXT_BURST_TAG was already
            // advanced, so a broken-off burst still uses up its cooldown.
            shotWait = 0;
            windup = 0;
            remaining = 0;
            witch.getNavigation().stop();
        }

        @Override
        public void tick() {
            if (!(witch.getTarget() instanceof Player target) || !(witch.level() instanceof ServerLevel level))
                return;
            witch.getLookControl().setLookAt(target, 30.0F, 30.0F);
            // Shooting needs the target within 14 blocks and in line of sight; otherwise the mage
            // walks toward the target and any burst in progress is dropped.
            boolean inRange = witch.distanceToSqr(target) <= ATTACK_RANGE_SQUARED && witch.hasLineOfSight(target);
            if (!inRange) {
                witch.getNavigation().moveTo(target, 1.0D);
                shotWait = 0;
                windup = 0;
                remaining = 0;
                return;
            }

            witch.getNavigation().stop();
            if (windup > 0) {
                // Particles appear when windup reaches 9, 6, 3 and 0; at 0 control falls through,
                // so the first potion is thrown that same tick with shotWait 0.
                windup--;
                if (windup % 3 == 0)
                    level.sendParticles(ParticleTypes.WITCH, witch.getX(), witch.getEyeY(), witch.getZ(), 4, 0.2D,
                            0.2D, 0.2D, 0.0D);
                if (windup > 0)
                    return;
            }
            if (remaining > 0) {
                if (shotWait-- > 0)
                    return;
                // The first potion of a burst is always harming
                boolean poison = remaining != burstSize && witch.getRandom().nextDouble() < POISON_CHANCE;
                throwPotion(witch, target, poison ? Potions.POISON : Potions.STRONG_HARMING);
                remaining--;
                shotWait = SHOT_INTERVAL_TICKS - 1;
                return;
            }

            long now = level.getGameTime();
            if (now < witch.getPersistentData().getLong(NEXT_BURST_TAG))
                return;
            DifficultyConfigHandler.DifficultyConfig config = DifficultyConfigHandler.DIFFICULTY_CONFIG;
            // A burst size of 0 or less sets no shots, so only the windup and the cooldown happen.
            remaining = burstSize = config.darkMageBurstSize.get();
            windup = WINDUP_TICKS;
            shotWait = 0;
            // The next burst time counts the windup and the spacing of the shots, so the cooldown
            // starts at the last shot. With 5 shots and a cooldown of 60 started at tick T, shots
            // land at T+10, 16, 22, 28 and 34, and the next burst is at T+94, which is 60 ticks
            // after the last.
            witch.getPersistentData().putLong(NEXT_BURST_TAG,
                    now + WINDUP_TICKS + (long) (burstSize - 1) * SHOT_INTERVAL_TICKS
                            + config.darkMageBurstCooldown.get());
            level.playSound(null, witch.blockPosition(), SoundEvents.EVOKER_PREPARE_ATTACK, SoundSource.HOSTILE, 0.9F,
                    1.4F);
        }
    }

    private static void throwPotion(Witch witch, Player target, Holder<Potion> potion) {
        ServerLevel level = (ServerLevel) witch.level();
        ThrownPotion projectile = new ThrownPotion(level, witch, PotionContents.createItemStack(Items.SPLASH_POTION, potion));
        // The burst tag lets the potion pass onPotionJoin; the second tag is also set on the
        // projectile's persistent data.
        projectile.getPersistentData().putBoolean(PROJECTILE_TAG, true);
        projectile.getPersistentData().putBoolean("onenighttodie:ability_projectile", true);
        Vec3 velocity = target.getDeltaMovement();
        // The aim leads the target by one tick of its current velocity on the horizontal axes.
        double dx = target.getX() + velocity.x - witch.getX();
        double dz = target.getZ() + velocity.z - witch.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Aims at 35% of the target's height and adds 20% of the horizontal distance upward to arc
        // the throw; a target 10 blocks away gets 2 blocks of lift.
        double dy = target.getY() + target.getBbHeight() * 0.35D - projectile.getY();
        projectile.shoot(dx, dy + horizontal * 0.2D, dz, 0.85F, 3.0F);
        level.addFreshEntity(projectile);
        level.playSound(null, witch.blockPosition(), SoundEvents.WITCH_THROW, SoundSource.HOSTILE, 1.0F,
                0.9F + witch.getRandom().nextFloat() * 0.2F);
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level))
            return;
        // Handles only this level's entries. A dead, removed or rule-disabled mage loses its bar,
        // but its reservation is released or kept only when it is removed or at zero health.
        BOSSES.entrySet().removeIf(entry -> {
            BossData data = entry.getValue();
            if (data.witch.level() != level)
                return false;
            if (!data.witch.isAlive() || data.witch.isRemoved() || !active(level)) {
                if (data.witch.isRemoved() || data.witch.getHealth() <= 0.0F)
                    releaseOrRemember(level, data.witch);
                data.bar.removeAllPlayers();
                return true;
            }
            MageReservations.get(level).remember(data.witch);
            // Progress is health over max health, clamped to 0 to 1.
            data.bar.setProgress(Mth.clamp(data.witch.getHealth() / data.witch.getMaxHealth(), 0.0F, 1.0F));
            Set<ServerPlayer> visible = new HashSet<>();
            // Viewers are living non-spectators within 64 blocks; a copy of the viewer set is
            // walked so removing from the bar does not disturb the loop.
            for (ServerPlayer player : level.players())
                if (player.isAlive() && !player.isSpectator()
                        && player.distanceToSqr(data.witch) <= BOSSBAR_RANGE_SQUARED) {
                    data.bar.addPlayer(player);
                    visible.add(player);
                }
            for (ServerPlayer player : new HashSet<>(data.bar.getPlayers()))
                if (!visible.contains(player))
                    data.bar.removePlayer(player);
            return false;
        });
    }

    private static void removeBoss(Entity entity) {
        BossData data = BOSSES.get(entity.getUUID());
        // Only acts when the map holds this same object, so an event for an old object cannot
        // remove the bar of its replacement.
        if (data != null && data.witch == entity) {
            data.bar.removeAllPlayers();
            BOSSES.remove(entity.getUUID());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        if (isDarkMage(event.getEntity()) && event.getEntity().level() instanceof ServerLevel level) {
            MageReservations.get(level).forget(event.getEntity().getUUID());
            removeBoss(event.getEntity());
        }
    }

    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        // Extra drops, ten golden apples and one totem, are added only when the doMobLoot game
        // rule is on.
        if (!(event.getEntity() instanceof Witch witch) || !(witch.level() instanceof ServerLevel level)
                || !isDarkMage(witch)
                || !level.getGameRules().getBoolean(GameRules.RULE_DOMOBLOOT))
            return;
        event.getDrops().add(new ItemEntity(level, witch.getX(), witch.getY(), witch.getZ(),
                new ItemStack(Items.GOLDEN_APPLE, 10)));
        event.getDrops().add(
                new ItemEntity(level, witch.getX(), witch.getY(), witch.getZ(), new ItemStack(Items.TOTEM_OF_UNDYING)));
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof Witch witch
                && isDarkMage(witch)) {
            // Whether the reservation is kept depends on why the mage left the level.
            releaseOrRemember(level, witch);
            removeBoss(witch);
        }
    }

    // Keeps the reservation for mages that are merely unloaded; drops it for dead, destroyed or dimension-changed ones.
    private static void releaseOrRemember(ServerLevel level, Witch witch) {
        Entity.RemovalReason reason = witch.getRemovalReason();
        // Zero health, a destroying removal reason or a dimension change forgets the reservation;
        // any other leave, such as chunk unloading, stores the last position so the area stays
        // reserved.
        if (witch.getHealth() <= 0.0F || (reason != null && (reason.shouldDestroy()
                || reason == Entity.RemovalReason.CHANGED_DIMENSION)))
            MageReservations.get(level).forget(witch.getUUID());
        else
            MageReservations.get(level).remember(witch);
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Drops bars for mages of the unloading level; attach rebuilds them when those mages join
        // or tick again.
        BOSSES.entrySet().removeIf(entry -> {
            BossData data = entry.getValue();
            if (data.witch.level() != event.getLevel())
                return false;
            data.bar.removeAllPlayers();
            return true;
        });
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // BOSSES is static and outlives a stopped server in the same process, so every bar is
        // emptied and the map cleared.
        BOSSES.values().forEach(data -> data.bar.removeAllPlayers());
        BOSSES.clear();
    }
}

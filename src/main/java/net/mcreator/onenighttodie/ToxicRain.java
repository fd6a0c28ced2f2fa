/*
 * Runs a toxic rain event that happens only in the Overworld on apocalypse nights. A saved state
 * for each world records whether rain is active, the game tick it ends on and the night it last
 * started. The server level tick starts rain by random chance, ends it at its end tick or when
 * night is over, and damages players exposed to the sky. Every state change is sent to players in
 * the dimension as a clientbound payload, and players also get a copy on login, respawn and
 * dimension change. On the client, that copy replaces a static state that drives green rain
 * sheets, tinted and shortened fog, rain sound and particles, while operator commands start or
 * stop the rain by hand.
 */
package net.mcreator.onenighttodie;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.FileNotFoundException;
import java.io.IOException;

import net.mcreator.onenighttodie.config.DifficultyConfigHandler;
import net.minecraft.SharedConstants;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.CoreShaders;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "onenighttodie")
public class ToxicRain
{
    /**
     * Damage lands every 40 game ticks, which is two seconds at 20 ticks per second; the client
     * plays its rain sound on the same interval.
     */
    private static final int DAMAGE_INTERVAL_TICKS = 40;
    private static final String DATA_NAME = "onenighttodie_toxic_rain";

    /**
     * On the server this lives in the level's data storage. On the client, a fresh instance holds
     * only active and endTick from the packet, so lastNight stays 0 there.
     */
    private static final class RainState extends SavedData
    {
        boolean active;
        long endTick;
        /**
         * The 1-based day number of the night the rain last started; it limits automatic starts to
         * one per night.
         */
        long lastNight;

        /**
         * Reads back the keys that save writes; missing keys read as false or 0, which gives an
         * inactive state.
         */
        static RainState load(CompoundTag tag, HolderLookup.Provider lookupProvider)
        {
            RainState state = new RainState();
            state.active = tag.getBoolean("active");
            state.endTick = tag.getLong("endTick");
            state.lastNight = tag.getLong("lastNight");
            return state;
        }

        /**
         * Reads the old flat keys. The state is marked dirty only when the old key exists, so a
         * migrated state gets written under the new name, while a tag without that key yields an
         * inactive state that is not written.
         */
        static RainState fromLegacy(CompoundTag data)
        {
            RainState state = new RainState();
            state.active = data.getBoolean("toxic_rain_active");
            state.endTick = data.getLong("toxic_rain_end_tick");
            state.lastNight = data.getLong("toxic_rain_last_night");

            if (data.contains("toxic_rain_active"))
                state.setDirty();

            return state;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookupProvider)
        {
            tag.putBoolean("active", active);
            tag.putLong("endTick", endTick);
            tag.putLong("lastNight", lastNight);

            return tag;
        }

        void start(long gameTime, long dayTime, int durationSeconds)
        {
            active = true;
            // Converts the duration from seconds to ticks; the 20L keeps the math in long. For
            // example, 300 seconds at gameTime 1000 gives endTick 7000.
            endTick = gameTime + durationSeconds * 20L;
            // Day number counting from 1: a dayTime of 13000 gives 0 + 1 = 1, and 37000 gives 2. A
            // night runs from tick 13000 to tick 22999 of one day, so the whole night shares one
            // number.
            lastNight = Math.floorDiv(dayTime, 24000L) + 1L;
            setDirty();
        }

        /**
         * Returns whether the state changed, so callers sync only on a real transition. lastNight
         * is left as it is, so an ended rain is not restarted by chance on the same night.
         */
        boolean stop()
        {
            if (!active)
                return false;

            active = false;
            endTick = 0L;
            setDirty();

            return true;
        }
    }

    // On first creation, the state is migrated from the old world variables file if present.
    private static RainState getState(ServerLevel level)
    {
        // An existing saved entry is loaded through RainState::load; the supplier runs only when
        // no entry exists yet.
        return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(
                () ->
                {
                    try
                    {
                        // If the old file is missing, a blank state is used. Any other read
                        // failure is logged and also gives a blank state, so the level keeps
                        // running.
                        CompoundTag legacy = level.getDataStorage().readTagFromDisk("onenighttodie_worldvars", null,
                                SharedConstants.getCurrentVersion().getDataVersion().getVersion());
                        return RainState.fromLegacy(legacy.getCompound("data"));
                    }
                    catch (FileNotFoundException ignored)
                    {
                        return new RainState();
                    }
                    catch (IOException e)
                    {
                        OnenighttodieMod.LOGGER.warn("Could not migrate previous toxic rain state", e);
                        return new RainState();
                    }
                },
                RainState::load), DATA_NAME);
    }

    /**
     * Only acts in the Overworld. It overwrites the saved fields with values from the given flat
     * tag and marks them dirty even when nothing differs.
     */
    static void restoreLegacyState(ServerLevel level, CompoundTag legacy)
    {
        if (level.dimension() != Level.OVERWORLD)
            return;

        RainState previous = RainState.fromLegacy(legacy);
        RainState state = getState(level);
        state.active = previous.active;
        state.endTick = previous.endTick;
        state.lastNight = previous.lastNight;
        state.setDirty();
    }

    public static class WeatherSyncMessage implements CustomPacketPayload
    {
        public static final CustomPacketPayload.Type<WeatherSyncMessage> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("onenighttodie", "toxic_rain_sync"));

        /**
         * The encoder writes a boolean, a long and a varint, and the decoding constructor reads
         * them back in that same order; both sides must be changed together.
         */
        public static final StreamCodec<FriendlyByteBuf, WeatherSyncMessage> STREAM_CODEC = StreamCodec.of(
                (buffer, message) -> WeatherSyncMessage.encode(message, buffer),
                WeatherSyncMessage::new);

        private final boolean active;
        private final long endTick;
        private final int fogDistance;

        @Override
        public CustomPacketPayload.Type<WeatherSyncMessage> type()
        {
            return TYPE;
        }

        public WeatherSyncMessage(boolean active, long endTick, int fogDistance)
        {
            this.active = active;
            this.endTick = endTick;
            this.fogDistance = fogDistance;
        }

        public WeatherSyncMessage(FriendlyByteBuf buffer)
        {
            this(buffer.readBoolean(), buffer.readLong(), buffer.readVarInt());
        }

        public static void encode(WeatherSyncMessage message, FriendlyByteBuf buffer)
        {
            buffer.writeBoolean(message.active);
            buffer.writeLong(message.endTick);
            buffer.writeVarInt(message.fogDistance);
        }

        /**
         * Acts only on clientbound packets. The work runs on the main client thread, and it swaps
         * in a whole new object rather than changing the shared one. The fog distance is clamped,
         * so 200 becomes 128 and 5 becomes 12.
         */
        public static void handle(WeatherSyncMessage message, IPayloadContext ctx)
        {
            if (ctx.flow() == PacketFlow.CLIENTBOUND)
                ctx.enqueueWork(() ->
                {
                    RainState state = new RainState();
                    state.active = message.active;
                    state.endTick = message.endTick;
                    clientState = state;
                    clientFogDistance = Mth.clamp(message.fogDistance, 12, 128);
                });
        }
    }

    @EventBusSubscriber(modid = "onenighttodie", bus = EventBusSubscriber.Bus.MOD)
    public static class RainNetworkSetup
    {
        @SubscribeEvent
        public static void registerRainPackets(RegisterPayloadHandlersEvent event)
        {
            // Payload protocol version "1". The payload is registered for server-to-client play
            // only.
            final PayloadRegistrar registrar = event.registrar("1");
            registrar.playToClient(WeatherSyncMessage.TYPE, WeatherSyncMessage.STREAM_CODEC,
                    (msg, ctx) -> WeatherSyncMessage.handle(msg, ctx));
        }
    }

    /**
     * The fog distance is read from config when each message is built, so config changes reach
     * clients at the next sync.
     */
    private static WeatherSyncMessage message(RainState state)
    {
        return new WeatherSyncMessage(
                state.active,
                state.endTick,
                DifficultyConfigHandler.DIFFICULTY_CONFIG.toxicRainFogDistance.get());
    }

    private static void sync(ServerLevel level, RainState state)
    {
        PacketDistributor.sendToPlayersInDimension(level, message(state));
    }

    /**
     * Players outside the Overworld get a blank inactive state, which clears any rain their client
     * still shows from the Overworld.
     */
    private static void syncPlayer(net.neoforged.neoforge.event.entity.player.PlayerEvent event)
    {
        if (event.getEntity() instanceof ServerPlayer player)
        {
            RainState state = player.serverLevel().dimension() == Level.OVERWORLD
                    ? getState(player.serverLevel())
                    : new RainState();
            PacketDistributor.sendToPlayer(player, message(state));
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event)
    {
        syncPlayer(event);
    }

    @SubscribeEvent
    public static void onPlayerDimensionChange(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent event)
    {
        syncPlayer(event);
    }

    @SubscribeEvent
    public static void onPlayerRespawn(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent event)
    {
        syncPlayer(event);
    }

    /**
     * Night is ticks 13000 through 22999 of each 24000-tick day. floorMod keeps negative times in
     * range: -1000 maps to 23000, which is not night, and 37000 maps to 13000, which is.
     */
    public static boolean isNightTime(long dayTime)
    {
        long tickTime = Math.floorMod(dayTime, 24000L);

        return tickTime >= 13000L && tickTime < 23000L;
    }

    /**
     * Both sides share this check. The server reads its saved state and the client reads
     * clientState. Comparing against endTick lets the rain stop locally at its end tick before any
     * stop packet arrives.
     */
    public static boolean isActive(LevelAccessor world)
    {
        if (world instanceof Level level
                && level.dimension() == Level.OVERWORLD
                && MobsAbilities.isApocalypse(level)
                && isNightTime(level.getDayTime()))
        {
            RainState state = world instanceof ServerLevel serverLevel ? getState(serverLevel) : clientState;

            return state.active && level.getGameTime() < state.endTick;
        }

        return false;
    }

    /**
     * Returns false and leaves the state unchanged when a condition fails. Otherwise it resets the
     * end tick even if rain is already active, then syncs and announces to every player in the
     * level.
     */
    public static boolean start(ServerLevel level)
    {
        if (level.dimension() != Level.OVERWORLD
                || !MobsAbilities.isApocalypse(level)
                || !isNightTime(level.getDayTime())
                || !DifficultyConfigHandler.DIFFICULTY_CONFIG.toxicRainEnabled.get())
            return false;

        RainState state = getState(level);
        state.start(level.getGameTime(), level.getDayTime(), DifficultyConfigHandler.DIFFICULTY_CONFIG.toxicRainDuration.get());
        sync(level, state);

        for (ServerPlayer player : level.players())
            player.displayClientMessage(Component.literal("§2[OneNightToDie] Toxic rain! Find shelter."), false);

        return true;
    }

    /**
     * A sync is sent only if rain was actually active.
     */
    public static void stop(ServerLevel level)
    {
        if (level.dimension() != Level.OVERWORLD)
            return;

        RainState state = getState(level);

        if (state.stop())
            sync(level, state);
    }

    /**
     * Counts as exposed when the player is alive, not in creative or spectator mode, not
     * underwater, and the block at eye level can see the sky.
     */
    public static boolean isExposed(ServerPlayer player)
    {
        return player.isAlive()
                && !player.isCreative()
                && !player.isSpectator()
                && !player.isUnderWater()
                && player.level().canSeeSky(BlockPos.containing(player.getEyePosition()));
    }

    /**
     * The order matters: failed conditions stop the rain and return, then expiry is checked, then
     * a start is rolled, then damage is dealt. Rain that expires is not restarted the same night,
     * because lastNight already equals the current night.
     */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event)
    {
        if (!(event.getLevel() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD)
            return;

        RainState state = getState(level);
        var config = DifficultyConfigHandler.DIFFICULTY_CONFIG;

        if (!MobsAbilities.isApocalypse(level) || !config.toxicRainEnabled.get() || !isNightTime(level.getDayTime()))
        {
            stop(level);

            return;
        }

        if (state.active && level.getGameTime() >= state.endTick)
            stop(level);

        // Uses the same day numbering as RainState.start, so the two values can be compared.
        long currentNight = Math.floorDiv(level.getDayTime(), 24000L) + 1L;

        // A start is rolled only on ticks that are multiples of 1200 (once a minute), only with
        // players present, and only once per night. Each roll is compared against the chance on
        // its own, so a chance of 0.1 gives 10% each minute.
        if (!state.active && !level.players().isEmpty() && level.getGameTime() % 1200L == 0L
                && state.lastNight != currentNight
                && level.random.nextDouble() < config.toxicRainChance.get())
            start(level);

        // Reads active after any start this tick, so a new rain can deal damage at once. Damage
        // uses the magic damage source, with sneeze particles at eye height.
        if (state.active && config.toxicRainDamage.get() > 0.0 && level.getGameTime() % DAMAGE_INTERVAL_TICKS == 0L)
        {
            for (ServerPlayer player : level.players())
                if (isExposed(player))
                {
                    player.hurtServer(level, level.damageSources().magic(), config.toxicRainDamage.get().floatValue());
                    level.sendParticles(ParticleTypes.SNEEZE, player.getX(), player.getEyeY(), player.getZ(),
                            5, 0.3D, 0.3D, 0.3D, 0.01D);
                }
        }
    }

    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event)
    {
        // Requires permission level 2. The start branch returns 0 when start refuses.
        event.getDispatcher().register(Commands.literal("toxicrain")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("start").executes(ctx ->
                {
                    if (!start(ctx.getSource().getLevel()))
                    {
                        ctx.getSource().sendFailure(Component.literal(
                                "Toxic rain requires APOCALYPSE, the Overworld, night and toxic_rain_enabled=true."));
                        return 0;
                    }

                    ctx.getSource().sendSuccess(() -> Component.literal("Toxic rain started."), true);

                    return 1;
                }))
                .then(Commands.literal("stop").executes(ctx ->
                {
                    // Reports success even when no rain was active or the command source is
                    // outside the Overworld.
                    stop(ctx.getSource().getLevel());
                    ctx.getSource().sendSuccess(() -> Component.literal("Toxic rain stopped."), true);

                    return 1;
                })));
    }

    /**
     * Client copies, written by the payload handler and read by ClientEffects and isActive. A fog
     * distance of 28 is the default before any sync and after logout.
     */
    private static RainState clientState = new RainState();
    private static int clientFogDistance = 28;

    @EventBusSubscriber(modid = "onenighttodie", value = Dist.CLIENT)
    public static class ClientEffects
    {
        private static final ResourceLocation RAIN = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/environment/rain.png");

        @SubscribeEvent
        public static void disconnect(ClientPlayerNetworkEvent.LoggingOut event)
        {
            // Reset so rain and fog settings do not carry over into the next world or server.
            clientState = new RainState();
            clientFogDistance = 28;
        }

        @SubscribeEvent
        public static void renderRain(RenderLevelStageEvent event)
        {
            // The event fires for several stages; drawing only in AFTER_WEATHER draws the sheets
            // once per frame, after vanilla weather.
            if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER)
                return;

            Minecraft minecraft = Minecraft.getInstance();
            ClientLevel level = minecraft.level;

            if (level == null || !isActive(level))
                return;

            Vec3 camera = event.getCamera().getPosition();
            // Half-width of the square of block columns around the camera, trimmed below to a
            // circle.
            int radius = Minecraft.useFancyGraphics() ? 12 : 8;
            int centerX = Mth.floor(camera.x);
            int centerZ = Mth.floor(camera.z);
            // Game time is wrapped at 100000 to keep float precision. The partial tick is added so
            // the scrolling stays smooth between ticks.
            float time = (level.getGameTime() % 100000L) + event.getPartialTick().getGameTimeDeltaPartialTick(false);

            Tesselator tesselator = Tesselator.getInstance();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableCull();
            RenderSystem.enableDepthTest();
            RenderSystem.setShader(CoreShaders.PARTICLE);
            RenderSystem.setShaderTexture(0, RAIN);
            minecraft.gameRenderer.lightTexture().turnOnLightLayer();

            // Builds one quad per column, with vertex positions relative to the camera.
            BufferBuilder buffer = tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);

            for (int x = centerX - radius; x <= centerX + radius; x++)
                for (int z = centerZ - radius; z <= centerZ + radius; z++)
                {
                    BlockPos column = new BlockPos(x, Mth.floor(camera.y), z);

                    if (!level.hasChunkAt(column))
                        continue;

                    double dx = x + 0.5D - camera.x;
                    double dz = z + 0.5D - camera.z;
                    double distance = Math.sqrt(dx * dx + dz * dz);

                    // Skips the column under the camera, where the later division by distance
                    // would blow up, and the corners outside the circle.
                    if (distance < 0.1D || distance > radius)
                        continue;

                    int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                    // Each sheet spans from the ground, or radius blocks below the camera if that
                    // is higher, up to radius blocks above. Columns whose ground lies above that
                    // top are skipped.
                    double bottom = Math.max(ground, camera.y - radius);
                    double top = camera.y + radius;

                    if (bottom >= top)
                        continue;

                    // A horizontal vector at right angles to the camera-to-column direction, of
                    // length 0.5, so each quad is one block wide and faces the camera. For
                    // example, dx=3 and dz=4 (distance 5) give a side vector of (-0.4, 0.3).
                    double sideX = -dz / distance * 0.5D;
                    double sideZ = dx / distance * 0.5D;
                    // The offset falls over time to scroll the texture. A hashed fraction from 0
                    // to 0.99 for each column keeps neighbouring columns out of step.
                    float offset = -time * 0.09F + Math.floorMod(x * 734287 + z * 912931, 100) / 100.0F;
                    // Opacity fades with the square of the distance, from 0.75 at the centre to 0
                    // at the radius. For example, distance 6 with radius 12 gives 0.75 × (1 −
                    // 36/144) = 0.5625.
                    float alpha = (float) (0.75D * (1.0D - distance * distance / (radius * radius)));
                    // V comes from world height times 0.25, so the texture repeats every 4 blocks
                    // and stays tied to world height rather than to sheet length.
                    float topV = -(float) top * 0.25F + offset;
                    float bottomV = -(float) bottom * 0.25F + offset;
                    // Full brightness, split into its low and high 16-bit halves for the two light
                    // coordinates.
                    int light = LightTexture.FULL_BRIGHT;

                    buffer.addVertex((float) (dx - sideX), (float) (top - camera.y), (float) (dz - sideZ))
                            .setUv(0.0F, topV).setColor(0.22F, 0.95F, 0.08F, alpha).setUv2(light & 65535, light >>> 16);
                    buffer.addVertex((float) (dx + sideX), (float) (top - camera.y), (float) (dz + sideZ))
                            .setUv(1.0F, topV).setColor(0.22F, 0.95F, 0.08F, alpha).setUv2(light & 65535, light >>> 16);
                    buffer.addVertex((float) (dx + sideX), (float) (bottom - camera.y), (float) (dz + sideZ))
                            .setUv(1.0F, bottomV).setColor(0.22F, 0.95F, 0.08F, alpha).setUv2(light & 65535, light >>> 16);
                    buffer.addVertex((float) (dx - sideX), (float) (bottom - camera.y), (float) (dz - sideZ))
                            .setUv(0.0F, bottomV).setColor(0.22F, 0.95F, 0.08F, alpha).setUv2(light & 65535, light >>> 16);
                }

            // The mesh can be null when every column was skipped; there is then nothing to draw.
            MeshData mesh = buffer.build();

            if (mesh != null)
                BufferUploader.drawWithShader(mesh);

            // Restores the light layer, culling and blending changed above, so later rendering is
            // not affected.
            minecraft.gameRenderer.lightTexture().turnOffLightLayer();
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
        }

        /**
         * Fog applies only during rain, with no fluid at the camera, and with the camera no more
         * than 8 blocks below the top motion-blocking block of its column. With the surface at 64,
         * that means y 56 and up.
         */
        private static boolean outdoorFog(Camera camera)
        {
            ClientLevel level = Minecraft.getInstance().level;

            if (level == null || !isActive(level) || camera.getFluidInCamera() != FogType.NONE)
                return false;

            BlockPos pos = camera.getBlockPosition();

            return pos.getY() >= level.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) - 8;
        }

        @SubscribeEvent
        public static void fogColor(net.neoforged.neoforge.client.event.ViewportEvent.ComputeFogColor event)
        {
            if (!outdoorFog(event.getCamera()))
                return;

            // Keeps a fraction of the original colour and adds a green bias. For example, a white
            // fog of 1.0 becomes red 0.295, green 0.47 and blue 0.225.
            event.setRed(event.getRed() * 0.25F + 0.045F);
            event.setGreen(event.getGreen() * 0.25F + 0.22F);
            event.setBlue(event.getBlue() * 0.20F + 0.025F);
        }

        @SubscribeEvent
        public static void fogDistance(net.neoforged.neoforge.client.event.ViewportEvent.RenderFog event)
        {
            if (!outdoorFog(event.getCamera()))
                return;

            // Never pushes the fog farther than vanilla, and pulls the near plane in to at most
            // 15% of the distance: at 28, near is at most 4.2. NeoForge applies changed fog
            // distances only when the event is cancelled.
            float distance = Math.min(event.getFarPlaneDistance(), clientFogDistance);
            event.setNearPlaneDistance(Math.min(event.getNearPlaneDistance(), distance * 0.15F));
            event.setFarPlaneDistance(distance);
            event.setCanceled(true);
        }

        @SubscribeEvent
        public static void clientTick(ClientTickEvent.Post event)
        {
            Minecraft minecraft = Minecraft.getInstance();
            ClientLevel level = minecraft.level;

            if (level == null || minecraft.player == null || minecraft.isPaused() || !isActive(level))
                return;

            LocalPlayer player = minecraft.player;

            // Quieter when the sky is blocked overhead, so the sound is muffled indoors.
            if (level.getGameTime() % DAMAGE_INTERVAL_TICKS == 0L)
                level.playLocalSound(player.getX(), player.getY(), player.getZ(), net.minecraft.sounds.SoundEvents.WEATHER_RAIN,
                        net.minecraft.sounds.SoundSource.WEATHER, level.canSeeSky(player.blockPosition()) ? 0.3F : 0.08F, 0.8F, false);

            // Surface particles spawn only every fifth tick.
            if (level.getGameTime() % 5L != 0L)
                return;

            for (int i = 0; i < 4; i++)
            {
                // nextInt(15) - 7 gives an offset from -7 to 7, a 15 by 15 block area. Particles
                // appear only where the ground is within 8 blocks of the player's height.
                int x = Mth.floor(player.getX()) + level.random.nextInt(15) - 7;
                int z = Mth.floor(player.getZ()) + level.random.nextInt(15) - 7;
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);

                if (Math.abs(y - player.getY()) < 8.0D)
                    level.addParticle(ParticleTypes.SNEEZE, x + level.random.nextDouble(), y + 0.05D,
                            z + level.random.nextDouble(), 0.0D, 0.01D, 0.0D);
            }
        }
    }
}

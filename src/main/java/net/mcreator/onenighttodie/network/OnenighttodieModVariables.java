/*
 * Keeps the four mode flags and the spawn rate as saved data in each server level and copies them
 * to clients with a play-to-client payload. Server code changes the object that get returns for a
 * level and calls markSyncDirty; at the end of that level's tick a snapshot goes to every player
 * in the dimension and the flag clears. A snapshot is also sent on login and on each dimension
 * change. The client holds one static copy, replaced on its main thread by each message and
 * returned by get for any non-server level.
 */
package net.mcreator.onenighttodie.network;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The per-level world variables (the Death Mode and the spawn rate), saved in each level's data
 * storage and mirrored to the client.
 */
@EventBusSubscriber(modid = "onenighttodie")
public class OnenighttodieModVariables {
    /**
     * Payload registration runs on the mod bus, apart from the game-bus player and tick handlers
     * of the outer class.
     */
    @EventBusSubscriber(modid = "onenighttodie", bus = EventBusSubscriber.Bus.MOD)
    public static class NetworkSetup {
        @SubscribeEvent
        public static void registerVariablePackets(RegisterPayloadHandlersEvent event) {
            // Only the clientbound direction is registered, under protocol version 1, with the
            // codec below for reading and writing.
            event.registrar("1").playToClient(WorldVariablesSyncMessage.TYPE, WorldVariablesSyncMessage.STREAM_CODEC,
                    (message, context) -> WorldVariablesSyncMessage.handle(message, context));
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Sends the data of the level the player is in, since each level keeps its own copy.
        if (event.getEntity() instanceof ServerPlayer player)
            PacketDistributor.sendToPlayer(player, new WorldVariablesSyncMessage(WorldVariables.get(player.serverLevel())));
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Levels hold separate data, so the client's copy must be replaced with the new level's on
        // every dimension change.
        if (event.getEntity() instanceof ServerPlayer player)
            PacketDistributor.sendToPlayer(player, new WorldVariablesSyncMessage(WorldVariables.get(player.serverLevel())));
    }

    /** Changes marked with markSyncDirty reach the level's players once the level has ticked. */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // The Post tick event fires for client levels too; only server levels own saved data and
        // players to send to.
        if (event.getLevel() instanceof ServerLevel level) {
            // get creates and registers the data on first use, so every ticking server level gets
            // an entry even if nothing ever marks it.
            WorldVariables variables = WorldVariables.get(level);
            if (variables.syncDirty) {
                PacketDistributor.sendToPlayersInDimension(level, new WorldVariablesSyncMessage(variables));
                // Cleared after sending so one message covers all of a tick's changes: three
                // markSyncDirty calls in one tick still send a single message.
                variables.syncDirty = false;
            }
        }
    }

    public static class WorldVariables extends SavedData {
        public static final String DATA_NAME = "onenighttodie_worldvars";
        // The client's copy, replaced by each sync message.
        static WorldVariables clientSide = new WorldVariables();

        /**
         * The four mode flags are independent fields; nothing in this class keeps only one of them
         * true.
         */
        public boolean is_normal_mode_active = false;
        public boolean is_extreme_mode_active = false;
        public boolean is_ultra_extreme_mode_active = false;
        public boolean is_apocalypse_mode_active = false;
        public double mob_spawn_rate_multiplier = 1;
        /**
         * save never writes it, so it starts false after every load and only a markSyncDirty call
         * sets it.
         */
        boolean syncDirty;

        /**
         * The provider is not used, which lets the sync message pass null for it.
         */
        public static WorldVariables load(CompoundTag tag, HolderLookup.Provider lookupProvider) {
            WorldVariables data = new WorldVariables();
            data.read(tag);
            return data;
        }

        void read(CompoundTag tag) {
            // getBoolean yields false for a missing key, so a file without these keys reads as no
            // mode active.
            is_normal_mode_active = tag.getBoolean("is_normal_mode_active");
            is_extreme_mode_active = tag.getBoolean("is_extreme_mode_active");
            is_ultra_extreme_mode_active = tag.getBoolean("is_ultra_extreme_mode_active");
            is_apocalypse_mode_active = tag.getBoolean("is_apocalypse_mode_active");
            // A file without the key keeps the default rate.
            if (tag.contains("mob_spawn_rate_multiplier"))
                mob_spawn_rate_multiplier = tag.getDouble("mob_spawn_rate_multiplier");
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookupProvider) {
            tag.putBoolean("is_normal_mode_active", is_normal_mode_active);
            tag.putBoolean("is_extreme_mode_active", is_extreme_mode_active);
            tag.putBoolean("is_ultra_extreme_mode_active", is_ultra_extreme_mode_active);
            tag.putBoolean("is_apocalypse_mode_active", is_apocalypse_mode_active);
            tag.putDouble("mob_spawn_rate_multiplier", mob_spawn_rate_multiplier);
            return tag;
        }

        /** Marks the data to be saved and sent to the level's players at the end of its tick. */
        public void markSyncDirty() {
            // setDirty gets the data written with the level's next save; syncDirty alone would
            // only reach the clients.
            setDirty();
            syncDirty = true;
        }

        /** A server level's saved copy (created when absent); on any other level, the client's copy. */
        public static WorldVariables get(LevelAccessor world) {
            if (world instanceof ServerLevel level)
                return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(WorldVariables::new, WorldVariables::load), DATA_NAME);
            return clientSide;
        }
    }

    public static class WorldVariablesSyncMessage implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<WorldVariablesSyncMessage> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("onenighttodie", "world_variables_sync"));
        /**
         * The encoder and the FriendlyByteBuf constructor must keep the same field order: four
         * one-byte booleans, then an eight-byte long, 12 bytes in all.
         */
        public static final StreamCodec<FriendlyByteBuf, WorldVariablesSyncMessage> STREAM_CODEC = StreamCodec.of(
                (buffer, message) -> encode(message, buffer), WorldVariablesSyncMessage::new);

        /**
         * Owned by the message; the receiving client adopts this very object as its copy.
         */
        private final WorldVariables data;

        @Override
        public CustomPacketPayload.Type<WorldVariablesSyncMessage> type() {
            return TYPE;
        }

        public WorldVariablesSyncMessage(WorldVariables variables) {
            // A copy, so later server changes don't reach the client without a message.
            this.data = WorldVariables.load(variables.save(new CompoundTag(), null), null);
        }

        public WorldVariablesSyncMessage(FriendlyByteBuf buffer) {
            data = new WorldVariables();
            data.is_normal_mode_active = buffer.readBoolean();
            data.is_extreme_mode_active = buffer.readBoolean();
            data.is_ultra_extreme_mode_active = buffer.readBoolean();
            data.is_apocalypse_mode_active = buffer.readBoolean();
            // Reverses the doubleToLongBits packing in encode, read at the same position in the
            // stream.
            data.mob_spawn_rate_multiplier = Double.longBitsToDouble(buffer.readLong());
        }

        public static void encode(WorldVariablesSyncMessage message, FriendlyByteBuf buffer) {
            buffer.writeBoolean(message.data.is_normal_mode_active);
            buffer.writeBoolean(message.data.is_extreme_mode_active);
            buffer.writeBoolean(message.data.is_ultra_extreme_mode_active);
            buffer.writeBoolean(message.data.is_apocalypse_mode_active);
            // The rate travels as the bits of the double, so it arrives exactly.
            buffer.writeLong(Double.doubleToLongBits(message.data.mob_spawn_rate_multiplier));
        }

        /** Only server-to-client messages replace the client's copy, on the main thread. */
        public static void handle(WorldVariablesSyncMessage message, IPayloadContext context) {
            if (context.flow() == PacketFlow.CLIENTBOUND)
                context.enqueueWork(() -> WorldVariables.clientSide = message.data);
        }
    }
}

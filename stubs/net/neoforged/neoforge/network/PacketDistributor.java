// Stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;
import java.util.concurrent.CompletableFuture;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    // The client-bound side: the task is run at once.
    private static final IPayloadContext CLIENTBOUND_CONTEXT = new IPayloadContext() {
        @Override
        public PacketFlow flow() {
            return PacketFlow.CLIENTBOUND;
        }

        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            task.run();
            return CompletableFuture.completedFuture(null);
        }
    };

    private PacketDistributor() {
    }

    // The payload is written with its registered codec and read back, as the wire would, then
    // handed to the handler of the one client in this process (none on a dedicated server).
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // The player argument is ignored, unlike NeoForge, which sends only to that player's
        // connection. So on a client process, sendToPlayersInDimension with three players runs the
        // one handler three times.
        send(payload, PayloadRegistrar.CLIENTBOUND.get(payload.type()));
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload) {
        for (ServerPlayer player : level.players())
            sendToPlayer(player, payload);
    }

    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload) {
        for (ServerPlayer player : ((ServerLevel) entity.level()).getPlayersTracking(entity))
            sendToPlayer(player, payload);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void send(CustomPacketPayload payload,
            PayloadRegistrar.Registration<T> registration) {
        if (registration == null)
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered");
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        registration.codec().encode(buffer, (T) payload);
        T received = registration.codec().decode(buffer);
        if (ModLoader.getDist() == Dist.CLIENT)
            registration.handler().handle(received, CLIENTBOUND_CONTEXT);
    }
}

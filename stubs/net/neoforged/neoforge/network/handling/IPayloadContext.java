// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadContext.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.network.protocol.PacketFlow;

/**
 * Only flow and enqueueWork exist here, while NeoForge's context also offers player() and reply.
 */
public interface IPayloadContext {
    PacketFlow flow();

    CompletableFuture<Void> enqueueWork(Runnable task);
}

/* Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadContext (no registry here serves it). */
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

public interface IPayloadContext {
    /** Runs task on the main thread's next frame. */
    CompletableFuture<Void> enqueueWork(Runnable task);

    /** The receiving side's player: the server player on the server, the local player on the client. */
    net.minecraft.world.entity.player.Player player();

    net.minecraft.network.protocol.PacketFlow flow();
}

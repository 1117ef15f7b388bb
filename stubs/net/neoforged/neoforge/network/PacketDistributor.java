/* Stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor (no registry here serves it). */
package net.neoforged.neoforge.network;

import java.util.concurrent.CompletableFuture;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Sends payloads within one process that plays both client and integrated server: the payload is
 * encoded with its codec into a netty buffer, decoded again, and handed to the handler of that
 * direction on the next frame.
 */
public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        ServerPlayer sender = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
        deliver(payload, PacketFlow.SERVERBOUND, sender);
    }

    /** Reaches the client only when player is this client's own player. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && player.getUUID().equals(mc.player.getUUID())) deliver(payload, PacketFlow.CLIENTBOUND, mc.player);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void deliver(CustomPacketPayload payload, PacketFlow flow, Player receiver) {
        PayloadRegistrar.Entry entry = PayloadRegistrar.entry(payload.type());
        if (entry == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        IPayloadHandler handler = flow.isServerbound() ? entry.toServer() : entry.toClient();
        if (handler == null) throw new IllegalStateException("Payload " + payload.type().id() + " can't be sent " + flow);
        ByteBuf buf = Unpooled.buffer();
        entry.codec().encode(buf, payload);
        Object copy = entry.codec().decode(buf);
        buf.release();
        IPayloadContext context = new IPayloadContext() {
            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                CompletableFuture<Void> done = new CompletableFuture<>();
                Minecraft.getInstance().execute(() -> {
                    task.run();
                    done.complete(null);
                });
                return done;
            }

            @Override public Player player() { return receiver; }
            @Override public PacketFlow flow() { return flow; }
        };
        Minecraft.getInstance().execute(() -> handler.handle(copy, context));
    }
}

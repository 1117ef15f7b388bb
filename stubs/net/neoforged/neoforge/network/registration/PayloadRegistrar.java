/* Stand-in for NeoForge's net.neoforged.neoforge.network.registration.PayloadRegistrar (no registry here serves it). */
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Records each payload type's codec and its handlers per direction. */
public class PayloadRegistrar {
    /** A registered payload: its codec and its handlers (null where it can't travel that way). */
    public record Entry<T extends CustomPacketPayload>(StreamCodec<? super ByteBuf, T> codec, IPayloadHandler<T> toServer, IPayloadHandler<T> toClient) {}

    private static final Map<CustomPacketPayload.Type<?>, Entry<?>> ENTRIES = new ConcurrentHashMap<>();

    private final String version;

    public PayloadRegistrar(String version) { this.version = version; }

    public static Entry<?> entry(CustomPacketPayload.Type<?> type) { return ENTRIES.get(type); }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type, StreamCodec<? super ByteBuf, T> codec, IPayloadHandler<T> handler) {
        ENTRIES.put(type, new Entry<>(codec, handler, handler));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type, StreamCodec<? super ByteBuf, T> codec, IPayloadHandler<T> handler) {
        ENTRIES.put(type, new Entry<>(codec, null, handler));
        return this;
    }
}

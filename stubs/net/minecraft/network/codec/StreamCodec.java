/* Stand-in for Minecraft 1.21.1's net.minecraft.network.codec.StreamCodec (no registry here serves it). */
package net.minecraft.network.codec;

/** Writes a value into a buffer and reads it back. */
public interface StreamCodec<B, V> {
    V decode(B buffer);

    void encode(B buffer, V value);

    @FunctionalInterface
    interface Encoder<B, V> { void encode(B buffer, V value); }

    @FunctionalInterface
    interface Decoder<B, V> { V decode(B buffer); }

    static <B, V> StreamCodec<B, V> of(Encoder<B, V> encoder, Decoder<B, V> decoder) {
        return new StreamCodec<>() {
            @Override public V decode(B buffer) { return decoder.decode(buffer); }
            @Override public void encode(B buffer, V value) { encoder.encode(buffer, value); }
        };
    }
}

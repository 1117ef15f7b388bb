/* Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.Component (no registry here serves it). */
package net.minecraft.network.chat;

/** A piece of styled text. */
public interface Component {
    String getString();

    Style getStyle();

    static MutableComponent literal(String text) { return new MutableComponent(text); }

    static MutableComponent empty() { return new MutableComponent(""); }

    default MutableComponent copy() { return new MutableComponent(getString()).withStyle(getStyle()); }
}

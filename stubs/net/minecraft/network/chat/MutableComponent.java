/* Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.MutableComponent (no registry here serves it). */
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

public class MutableComponent implements Component {
    private final String text;
    private Style style = Style.EMPTY;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text) { this.text = text; }

    /** The text with every appended sibling's text after it. */
    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(text);
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    @Override public Style getStyle() { return style; }

    public MutableComponent withStyle(Style style) { this.style = style; return this; }
    public MutableComponent withColor(int rgb) { this.style = style.withColor(rgb); return this; }
    public MutableComponent append(Component sibling) { siblings.add(sibling); return this; }
    public MutableComponent append(String text) { return append(Component.literal(text)); }

    /**
     * Plain text here, unlike the game, whose toString also lists the contents, siblings and
     * style.
     */
    @Override public String toString() { return getString(); }
}

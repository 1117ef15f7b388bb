/* Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.ai.attributes.AttributeInstance (no registry here serves it). */
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** A base value and its modifiers; getValue applies them as the game does. */
public class AttributeInstance {
    private final Object attribute;
    private final double base;
    private final Map<ResourceLocation, AttributeModifier> modifiers = new LinkedHashMap<>();

    public AttributeInstance(Object attribute, double base) { this.attribute = attribute; this.base = base; }

    public AttributeModifier getModifier(ResourceLocation id) { return modifiers.get(id); }
    public void addTransientModifier(AttributeModifier modifier) { modifiers.put(modifier.id(), modifier); }
    public void removeModifier(ResourceLocation id) { modifiers.remove(id); }

    public double getValue() {
        double v = base;
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_VALUE) v += m.amount();
        double total = v;
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) total += v * m.amount();
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) total *= 1 + m.amount();
        // Not clamped here, while the game's attribute clamps the result to its allowed range,
        // such as movement speed's bounds.
        return total;
    }
}

/* Stand-in for Minecraft 1.21.1's net.minecraft.util.FormattedCharSequence (no registry here serves it). */
package net.minecraft.util;

/** A run of text in display order. */
@FunctionalInterface
public interface FormattedCharSequence {
    String text();

    static FormattedCharSequence of(String text) { return () -> text; }
}

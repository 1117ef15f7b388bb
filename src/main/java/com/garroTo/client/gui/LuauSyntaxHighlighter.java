/*
 * Colors one line of Luau source for display. It scans the line with a single alternation regex
 * and appends each match as its own colored text component. The capture group that matched decides
 * the color, and identifiers are further looked up as keywords or globals. Whitespace and any
 * other single character also form tokens, so the matches follow one another across the whole line
 * and the text comes out without gaps.
 */
package com.garroTo.client.gui;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

/**
 * Luau syntax highlighting for the script editor.
 * Regex-based tokenizer returning multicolored MutableComponents.
 */
public final class LuauSyntaxHighlighter {

    /**
     * Lookups are exact and case-sensitive, so "End" or "LOCAL" stay in the default color.
     */
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList(
            "local", "function", "if", "then", "else", "elseif", "end", "return",
            "for", "while", "do", "in", "and", "or", "not", "repeat", "until",
            "break", "continue", "true", "false", "nil", "export", "type", "typeof"
    ));

    private static final Set<String> GLOBALS = new HashSet<>(Arrays.asList(
            "Vector3", "CFrame", "Color3", "Instance", "task", "math", "table",
            "string", "game", "workspace", "script", "ColorSequence", "NumberSequence",
            "NumberRange", "UDim2", "UDim", "BrickColor", "Ray", "Enum",
            "print", "warn", "error", "wait", "spawn", "delay", "tick", "time",
            "pcall", "ypcall"
    ));

    /**
     * The display colors are opaque ARGB values, one for each token class the tokenizer tells
     * apart.
     */
    public static final int COLOR_KEYWORD = 0xFFCF85FF; // Lilac
    public static final int COLOR_GLOBAL = 0xFF64B5F6;  // Light Sky Blue
    public static final int COLOR_STRING = 0xFF81C784;  // Light Green
    public static final int COLOR_COMMENT = 0xFF758A66; // Grey-green
    public static final int COLOR_NUMBER = 0xFFFFB74D;  // Orange
    public static final int COLOR_DEFAULT = 0xFFE0E0E0; // Default Text Color

    /**
     * At each position the regex tries the alternatives from left to right, so "--" is taken as a
     * comment before the symbol group can claim "-". The comment then runs to the end of the line.
     * A string ends at the next matching quote, and a lone unclosed quote falls through to group
     * 7. Digits inside a name like x1 are consumed by group 4, and "3.14" splits into 3, ".", 14.
     */
    private static final Pattern TOKEN_PATTERN = Pattern.compile(
            "(--.*)|" +                           // Group 1: Single-line Comment
            "(\"[^\"]*\"|'[^']*')|" +              // Group 2: String Literal (Double/Single quotes)
            "(\\b\\d+\\b)|" +                       // Group 3: Pure Integer Numbers
            "([a-zA-Z_][a-zA-Z0-9_]*)|" +           // Group 4: Identifiers (Keywords/Globals/Variables)
            "([+\\-*/%^#=~<>:,.;()\\[\\]{}])|" +    // Group 5: Special Symbols
            "(\\s+)|" +                             // Group 6: Whitespace
            "(.)"                                   // Group 7: Other Characters
    );

    /**
     * Highlights a single line of Luau source code and returns a Component sequence.
     */
    public static Component highlight(String line) {
        // Null and empty input both give an empty literal rather than an empty root.
        if (line == null || line.isEmpty()) {
            return Component.literal("");
        }

        MutableComponent root = Component.empty();
        Matcher matcher = TOKEN_PATTERN.matcher(line);

        // Each find resumes where the previous match ended, so tokens are appended in source
        // order.
        while (matcher.find()) {
            String token = matcher.group();
            int color = COLOR_DEFAULT;

            // Symbols, whitespace and other characters (groups 5 to 7) keep COLOR_DEFAULT, as do
            // identifiers found in neither set.
            if (matcher.group(1) != null) {
                color = COLOR_COMMENT;
            } else if (matcher.group(2) != null) {
                color = COLOR_STRING;
            } else if (matcher.group(3) != null) {
                color = COLOR_NUMBER;
            } else if (matcher.group(4) != null) {
                if (KEYWORDS.contains(token)) {
                    color = COLOR_KEYWORD;
                } else if (GLOBALS.contains(token)) {
                    color = COLOR_GLOBAL;
                }
            }

            root.append(Component.literal(token).withStyle(Style.EMPTY.withColor(TextColor.fromRgb(color))));
        }

        return root;
    }
}

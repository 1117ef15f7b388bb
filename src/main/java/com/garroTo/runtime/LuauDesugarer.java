package com.garroTo.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Desugars Luau-only syntax that Cobalt's Lua parser rejects into plain Lua
 * source. Operates at the line level.
 *
 * <p>Transformations: type definitions are replaced by comment lines and
 * type annotations and cast expressions are dropped;
 * {@code `...` with interpolation} becomes a {@code ..} concatenation
 * expression; ternary {@code if c then a else b} becomes an
 * {@code and}/{@code or} expression; compound assignment ({@code +=} etc.)
 * is expanded; long {@code local} declarations ending in {@code = false}
 * are flipped to {@code = true}; blocking "wait until" loops on a long
 * identifier are stubbed out; bare declarations of a few common Roblox
 * globals are given explicit lookups.</p>
 */
public final class LuauDesugarer {

    /**
     * A type: names (with generics, '?' and dots), table types and parenthesised types (with one
     * level of nesting inside), joined by '|', '&' or '->'. Spaces only stand inside brackets or
     * around the joins, so what follows a type (more arguments, a body) is not taken for part of it.
     */
    private static final String TYPE_ATOM = "(?:[A-Za-z0-9_.]+(?:<(?:[^<>]|<[^<>]*>)*>)?|\\{(?:[^{}]|\\{[^{}]*\\})*\\}|\\((?:[^()]|\\([^()]*\\))*\\))\\??";
    private static final String TYPE = TYPE_ATOM + "(?:\\s*(?:[|&]|->)\\s*" + TYPE_ATOM + ")*";
    // Type casts: <expr> :: <type>.
    private static final Pattern TYPE_CAST = Pattern.compile("::\\s*" + TYPE);
    /**
     * Must match the whole line, so a type keyword appearing later in a line does not count.
     */
    private static final Pattern TYPE_STATEMENT = Pattern.compile(
        "^\\s*(?:export\\s+)?type\\s+[A-Za-z0-9_]+.*");
    /**
     * Keeps group 1 and drops the annotation only when followed by '=' or end of line, e.g. "local
     * x: number = 5" becomes "local x  = 5".
     */
    private static final Pattern LOCAL_VAR_TYPE = Pattern.compile(
        "(\\blocal\\s+[A-Za-z0-9_]+)\\s*:\\s*[A-Za-z0-9_<>.,?|&{}\\[\\]\"'\\s]+(?=\\s*=|\\s*$)");
    /**
     * Any return annotation after ')' is consumed and dropped, because the replacement re-emits
     * only the prefix, the parameters and ')'. The annotation is one type, so a one-line body
     * after it stays ("function(a: number): number print(a) end").
     */
    private static final Pattern FUNCTION_HEADER = Pattern.compile(
        "(\\b(?:local\\s+)?function(?:\\s+[A-Za-z0-9_.:]+)?\\s*\\()(.*?)\\)(?:\\s*:\\s*" + TYPE + ")?");
    /**
     * The target is a name or index chain; the right-hand side runs up to ';', a comment, a
     * block keyword (end, else, elseif) or end of line.
     */
    private static final Pattern COMPOUND_ASSIGN = Pattern.compile(
        "([A-Za-z0-9_.\\[\\]\"']+)\\s*(\\+=|-=|\\*=|/=|%=|\\^=|\\.\\.=)\\s*(.+?)(?=;|$|\\s*--|\\s+(?:end|else|elseif)\\b)");
    private static final Pattern BACKTICK_INTERPOLATION = Pattern.compile("`([^`\\r\\n]*)`");
    private static final Pattern INTERPOLATION_HOLE = Pattern.compile("\\{([^}]+)\\}");

    private static final Set<String> STATEMENT_KEYWORDS = Set.of(
        "for", "while", "do", "repeat", "until", "function", "local", "end", "then");

    // Ternary scanner only requires 'if', 'then', and 'else' keywords.
    // It uses a non-greedy group for val1 to prevent gobbling the 'else' keyword.
    private static final Pattern TERNARY_IF = Pattern.compile(
        "([=(+\\-*/%^#<>&|~{\\[,]\\s*|\\breturn\\s+|\\blocal\\s+[A-Za-z0-9_,\\s]+=\\s*)" +
        "if\\s+([^\\r\\n]+?)\\s+then\\s+" +
        "([^\\r\\n]+?)\\s+else\\s+" +
        "([^\\r\\n,);}\\]]+)");

    // Valid Lua assignment/equality such as x = 5 or x == 5 must not be turned
    // into bogus ternaries like "((x) and (5) or (6))".
    private static final Pattern SINGLE_EQUALS = Pattern.compile("(?<![=~<>])=(?![=])");
    // An 'if' that starts a word, as a ternary after '(' or '=' does.
    private static final Pattern TERNARY_HINT = Pattern.compile("(?<![A-Za-z0-9_])if\\s");

    /**
     * Rewrites a Luau source string into plain Lua. Returns an empty string
     * for null/empty input.
     */
    public static String desugar(String code) {
        if (code == null || code.isEmpty()) {
            return "";
        }
        // The -1 limit keeps trailing empty lines. Every line-break style is written back as '\n'.
        String[] lines = code.split("\r\n|\r|\n", -1);
        StringBuilder out = new StringBuilder(code.length() + 256);
        boolean inTypeDef = false;
        int typeDepth = 0;

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            String trimmed = line.trim();

            // Each line of a type definition becomes exactly one comment line, so the output has
            // as many lines as the input and Lua error line numbers still match the source.
            if (inTypeDef) {
                // The definition ends on the line that closes its outermost '{'.
                typeDepth += braceDepth(trimmed);
                if (typeDepth <= 0) {
                    inTypeDef = false;
                }
                out.append("-- stripped type def\n");
                continue;
            }

            if (TYPE_STATEMENT.matcher(line).matches()) {
                // A definition opened and closed on one line does not enter multi-line mode.
                typeDepth = braceDepth(trimmed);
                if (typeDepth > 0) {
                    inTypeDef = true;
                }
                out.append("-- stripped type def\n");
                continue;
            }

            if (line.indexOf('`') != -1) {
                line = desugarBackticks(line);
            }
            if (line.contains("function")) {
                line = desugarFunctionTypes(line);
            }
            if (line.contains("local ") && line.contains(":")) {
                line = LOCAL_VAR_TYPE.matcher(line).replaceAll("$1 ");
            }
            if (line.contains("::")) {
                line = TYPE_CAST.matcher(line).replaceAll("");
            }
            // An 'if' at the start of a line (a statement) has no prefix that TERNARY_IF
            // accepts, so it is never rewritten.
            if (TERNARY_HINT.matcher(line).find() && line.contains(" then ") && line.contains(" else ")) {
                line = desugarTernaries(line);
            }
            if (hasCompoundAssign(line)) {
                line = desugarCompoundAssign(line);
            }
            // Tests the original trimmed text, not the rewritten line. Only text longer than 25
            // characters qualifies, so "local a = false" (15) is untouched; only the first "=
            // false" changes.
            if (trimmed.startsWith("local ")
                && trimmed.endsWith("= false")
                && trimmed.length() > 25) {
                line = line.replaceFirst("= false", "= true");
            }
            // Stub out loops that block the thread with repeat wait() until
            // on a long identifier.
            if (line.contains("repeat") && (line.contains("swait") || line.contains("wait")) && line.contains("until")) {
                // Only identifiers of 15 or more characters match; the loop becomes a block
                // comment, so the rest of the line still runs.
                line = line.replaceAll("repeat\\s*(?:swait|wait)\\s*\\(\\s*\\)\\s*until\\s+[A-Za-z0-9_]{15,}", "--[[ bypassed modal prompt ]]");
            }

            // Give bare declarations of these globals an explicit lookup.
            if (trimmed.equals("local Mouse") || trimmed.equals("local Mouse;")) {
                line = "local Mouse = (game:GetService(\"Players\").LocalPlayer or owner):GetMouse()";
            } else if (trimmed.equals("local UserInputService") || trimmed.equals("local UserInputService;")) {
                line = "local UserInputService = game:GetService(\"UserInputService\")";
            } else if (trimmed.equals("local ContextActionService") || trimmed.equals("local ContextActionService;")) {
                line = "local ContextActionService = game:GetService(\"ContextActionService\")";
            }

            out.append(line);
            if (i < lines.length - 1) {
                out.append('\n');
            }
        }
        return out.toString();
    }

    /**
     * Strips Luau type annotations from function parameter lists, leaving
     * Lua-compatible bare parameter names.
     */
    private static String desugarFunctionTypes(String line) {
        // "function f(a: number, b: {x: number, y: string}): boolean" becomes "function f(a, b)".
        Matcher m = FUNCTION_HEADER.matcher(line);
        if (!m.find()) {
            return line;
        }
        StringBuilder sb = new StringBuilder();
        do {
            String prefix = m.group(1);
            String paramsStr = m.group(2);
            List<String> cleanParams = new ArrayList<>();
            int depth = 0;
            StringBuilder cur = new StringBuilder();
            for (int j = 0; j < paramsStr.length(); j++) {
                char ch = paramsStr.charAt(j);
                // Bracket depth keeps commas inside table or generic types from splitting a
                // parameter.
                if (ch == '{' || ch == '[' || ch == '<' || ch == '(') {
                    depth++;
                    cur.append(ch);
                } else if (ch == '}' || ch == ']' || ch == '>' || ch == ')') {
                    depth--;
                    cur.append(ch);
                } else if (ch == ',' && depth == 0) {
                    cleanParams.add(cur.toString().trim());
                    cur.setLength(0);
                } else {
                    cur.append(ch);
                }
            }
            if (!cur.toString().trim().isEmpty()) {
                cleanParams.add(cur.toString().trim());
            }
            StringBuilder paramOut = new StringBuilder();
            for (int k = 0; k < cleanParams.size(); k++) {
                String p = cleanParams.get(k);
                int colonIdx = p.indexOf(':');
                if (colonIdx != -1) {
                    // Everything from the first ':' on is the annotation, so only the parameter
                    // name is kept.
                    paramOut.append(p.substring(0, colonIdx).trim());
                } else {
                    paramOut.append(p.trim());
                }
                if (k < cleanParams.size() - 1) {
                    paramOut.append(", ");
                }
            }
            String replacement = prefix + paramOut.toString() + ")";
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        } while (m.find());
        m.appendTail(sb);
        return sb.toString();
    }

    /** The '{' count less the '}' count of the text. */
    private static int braceDepth(String text) {
        return (int) (text.chars().filter(c -> c == '{').count() - text.chars().filter(c -> c == '}').count());
    }

    private static boolean hasCompoundAssign(String line) {
        return line.contains("+=")
            || line.contains("-=")
            || line.contains("*=")
            || line.contains("/=")
            || line.contains("%=")
            || line.contains("^=")
            || line.contains("..=");
    }

    private static String desugarCompoundAssign(String line) {
        Matcher m = COMPOUND_ASSIGN.matcher(line);
        if (!m.find()) {
            return line;
        }
        StringBuilder sb = new StringBuilder();
        do {
            String target = m.group(1).trim();
            String op = m.group(2);
            String expr = m.group(3).trim();
            // The default branch is never taken; the pattern captures only these seven operators.
            String luaOp = switch (op) {
                case "+=" -> "+";
                case "-=" -> "-";
                case "*=" -> "*";
                case "/=" -> "/";
                case "%=" -> "%";
                case "^=" -> "^";
                case "..=" -> "..";
                default -> "+";
            };
            // Parenthesising keeps precedence: "x *= a + b" becomes "x = x * (a + b)". The target
            // text appears twice, so index expressions are evaluated twice.
            String replacement = target + " = " + target + " " + luaOp + " (" + expr + ")";
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        } while (m.find());
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * A branch containing a single '=' or a statement keyword means the match spans a statement,
     * not an expression.
     */
    private static boolean isValidExpr(String s) {
        if (s == null || s.isBlank()) {
            return false;
        }
        if (SINGLE_EQUALS.matcher(s).find()) {
            return false;
        }
        String[] tokens = s.split("[^A-Za-z0-9_]+");
        for (String t : tokens) {
            if (STATEMENT_KEYWORDS.contains(t)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Iteratively transforms inline Luau ternary expressions into Lua
     * and/or chain logic.
     */
    public static String desugarTernaries(String line) {
        String current = line;
        // Up to four passes so nested ternaries are rewritten one level per pass.
        for (int i = 0; i < 4; i++) {
            Matcher m = TERNARY_IF.matcher(current);
            if (!m.find()) {
                break;
            }
            StringBuilder sb = new StringBuilder();
            boolean changed = false;
            do {
                String prefix = m.group(1);
                String cond = m.group(2).trim();
                String val1 = m.group(3).trim();
                String val2 = m.group(4).trim();

                if (!isValidExpr(val1) || !isValidExpr(val2) || SINGLE_EQUALS.matcher(cond).find()) {
                    // Re-emits the match unchanged; continue in a do-while jumps straight to
                    // m.find().
                    m.appendReplacement(sb, Matcher.quoteReplacement(m.group(0)));
                    continue;
                }

                // Each branch goes in a table, so a nil or false then-branch is still chosen.
                String replacement = prefix
                    + "(((" + cond + ") and {" + val1 + "} or {" + val2 + "})[1])";
                m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
                changed = true;
            } while (m.find());
            m.appendTail(sb);
            current = sb.toString();
            // A pass that changed nothing would find the same matches again, so stop.
            if (!changed) {
                break;
            }
        }
        return current;
    }

    /**
     * Transforms Luau backtick string interpolations (e.g. {@code `Value: {X}`})
     * into a sequence of {@code tostring()} concatenations.
     */
    public static String desugarBackticks(String line) {
        // A template cannot span lines, since the pattern excludes line breaks. `Hi {name}!`
        // becomes ("Hi " .. tostring(name) .. "!"), `{x}` becomes ("" .. tostring(x)) and ``
        // becomes ("").
        Matcher m = BACKTICK_INTERPOLATION.matcher(line);
        if (!m.find()) {
            return line;
        }
        StringBuilder sb = new StringBuilder();
        do {
            String content = m.group(1);
            Matcher holeMatcher = INTERPOLATION_HOLE.matcher(content);
            StringBuilder exprSb = new StringBuilder("(");
            int lastIndex = 0;
            boolean first = true;

            while (holeMatcher.find()) {
                String literal = content.substring(lastIndex, holeMatcher.start());
                // Empty text between holes is skipped, except before the first hole.
                if (!literal.isEmpty() || first) {
                    if (!first) exprSb.append(" .. ");
                    exprSb.append("\"").append(escapeLuaString(literal)).append("\"");
                    first = false;
                }
                String expr = holeMatcher.group(1);
                if (!first) exprSb.append(" .. ");
                exprSb.append("tostring(").append(expr).append(")");
                first = false;
                lastIndex = holeMatcher.end();
            }

            if (lastIndex < content.length() || first) {
                String literal = content.substring(lastIndex);
                if (!first) exprSb.append(" .. ");
                exprSb.append("\"").append(escapeLuaString(literal)).append("\"");
            }
            exprSb.append(")");
            m.appendReplacement(sb, Matcher.quoteReplacement(exprSb.toString()));
        } while (m.find());
        m.appendTail(sb);
        return sb.toString();
    }

    private static String escapeLuaString(String s) {
        // Escape sequences are kept as Lua reads them; only quotes not already escaped get one.
        return s.replaceAll("(?<!\\\\)\"", "\\\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }
}

/*
 * Stand-in for Cobalt's org.squiddev.cobalt.lib.StringLib (no registry here serves Cobalt): LuaJ's
 * string library, and the state's string metatable indexing it. string.format writes %e, %f and
 * %g as C's printf does, with their precision (LuaJ 3.0.1 ignores it); other conversions go to
 * LuaJ's.
 */
package org.squiddev.cobalt.lib;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.luaj.vm2.Buffer;
import org.luaj.vm2.LuaString;
import org.squiddev.cobalt.LuaError;
import org.squiddev.cobalt.LuaState;
import org.squiddev.cobalt.LuaTable;

public final class StringLib {
    private StringLib() {}

    private static final Pattern FLOAT_SPEC = Pattern.compile("%([-+ #0]*)(\\d*)(?:\\.(\\d*))?([eEfgG])");

    public static void add(LuaState state) throws LuaError {
        state.toLuaJ().load(new org.luaj.vm2.lib.StringLib());
        org.luaj.vm2.LuaValue string = state.globals().rawget("string").toLuaJ();
        string.rawset("format", new Format(string.get("format")));
        LuaTable mt = new LuaTable();
        mt.rawset("__index", state.globals().rawget("string"));
        state.stringMetatable = mt;
    }

    private static final class Format extends org.luaj.vm2.lib.VarArgFunction {
        private final org.luaj.vm2.LuaValue luaj;

        Format(org.luaj.vm2.LuaValue luaj) { this.luaj = luaj; }

        @Override
        public org.luaj.vm2.Varargs invoke(org.luaj.vm2.Varargs args) {
            LuaString fmt = args.checkstring(1);
            Buffer out = new Buffer(fmt.length());
            int arg = 2;
            for (int i = 0; i < fmt.length(); i++) {
                if (fmt.luaByte(i) != '%') {
                    out.append((byte) fmt.luaByte(i));
                } else if (i + 1 < fmt.length() && fmt.luaByte(i + 1) == '%') {
                    out.append((byte) '%');
                    i++;
                } else {
                    int start = i++;
                    while (i < fmt.length() && "-+ #0123456789.".indexOf(fmt.luaByte(i)) >= 0) i++;
                    String spec = fmt.substring(start, Math.min(i + 1, fmt.length())).tojstring();
                    Matcher m = FLOAT_SPEC.matcher(spec);
                    // The %e, %f, %g, %E and %G conversions are formatted here rather than by
                    // LuaJ, and the scan above takes any run of flag, digit and '.' characters, so
                    // this stub formats widths or precisions of three or more digits, unlike Lua
                    // 5.1's string.format, which Cobalt follows and which raises "invalid format
                    // (width or precision too long)" for them.
                    if (m.matches()) out.append(formatFloat(m, args.checkdouble(arg++)));
                    else out.append(luaj.call(valueOf(spec), args.arg(arg++)).checkstring());
                }
            }
            return out.tostring();
        }
    }

    /** One %e, %f or %g conversion, as C writes it. */
    private static String formatFloat(Matcher spec, double v) {
        String flags = spec.group(1);
        int precision = spec.group(3) == null ? 6 : spec.group(3).isEmpty() ? 0 : Integer.parseInt(spec.group(3));
        char conversion = spec.group(4).charAt(0);
        String alternate = flags.indexOf('#') >= 0 ? "#" : "";
        String body;
        if (Double.isNaN(v) || Double.isInfinite(v)) {
            body = Double.isNaN(v) ? "nan" : "inf";
        } else if (conversion == 'g' || conversion == 'G') {
            // %g: %e when the exponent is below -4 or not below the precision, else %f; trailing zeros go without '#'.
            int p = Math.max(precision, 1);
            int exponent = v == 0 ? 0 : Integer.parseInt(String.format(Locale.ROOT, "%." + (p - 1) + "e", Math.abs(v)).replaceAll(".*e", ""));
            body = p > exponent && exponent >= -4
                    ? String.format(Locale.ROOT, "%" + alternate + "." + (p - 1 - exponent) + "f", Math.abs(v))
                    : String.format(Locale.ROOT, "%" + alternate + "." + (p - 1) + "e", Math.abs(v));
            if (alternate.isEmpty() && body.contains(".")) body = body.replaceAll("(\\.\\d*?)0+(?=e|$)", "$1").replaceAll("\\.(?=e|$)", "");
        } else {
            body = String.format(Locale.ROOT, "%" + alternate + "." + precision + Character.toLowerCase(conversion), Math.abs(v));
        }
        if (Character.isUpperCase(conversion)) body = body.toUpperCase(Locale.ROOT);
        String sign = v < 0 || (v == 0 && 1 / v < 0) ? "-" : flags.indexOf('+') >= 0 ? "+" : flags.indexOf(' ') >= 0 ? " " : "";
        int width = spec.group(2).isEmpty() ? 0 : Integer.parseInt(spec.group(2));
        StringBuilder padded = new StringBuilder(body);
        while (sign.length() + padded.length() < width) {
            if (flags.indexOf('-') >= 0) padded.append(' ');
            else if (flags.indexOf('0') >= 0 && Character.isDigit(body.charAt(0))) padded.insert(0, '0');
            else sign = " " + sign;
        }
        return sign + padded;
    }
}

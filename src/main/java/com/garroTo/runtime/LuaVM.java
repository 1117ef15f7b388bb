/*
 * Builds one Cobalt Lua state that imitates a game-engine scripting API and runs scripts in it.
 * The constructor picks or creates the script Instance, loads the standard Lua libraries and
 * patches the string and nil metatables. It then calls setupGlobals, which installs the engine
 * globals (game, Instance, CFrame, Color3, wait, task, require and others) and finishes with
 * setupEnums. executeScript desugars the source, compiles it against the globals table and starts
 * it on a new LuaThread. The host then calls update once per frame to advance the
 * CoroutineScheduler and fire the RunService signals. print, warn and errors all go through log,
 * which writes to stdout and to every registered listener.
 */
package com.garroTo.runtime;

import com.garroTo.roblox.events.RBXScriptConnection;
import com.garroTo.roblox.events.RBXScriptSignal;
import com.garroTo.roblox.instance.Humanoid;
import com.garroTo.roblox.instance.Instance;
import com.garroTo.roblox.instance.InstanceFactory;
import com.garroTo.roblox.math.BrickColor;
import com.garroTo.roblox.math.CFrame;
import com.garroTo.roblox.math.Color3;
import com.garroTo.roblox.math.ColorSequence;
import com.garroTo.roblox.math.NumberRange;
import com.garroTo.roblox.math.NumberSequence;
import com.garroTo.roblox.math.Ray;
import com.garroTo.roblox.math.UDim2;
import com.garroTo.roblox.math.Vector2;
import com.garroTo.roblox.math.Vector3;
import com.garroTo.roblox.services.DataModel;
import com.garroTo.roblox.services.ReplicatedStorage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.squiddev.cobalt.Constants;
import org.squiddev.cobalt.LuaBoolean;
import org.squiddev.cobalt.LuaError;
import org.squiddev.cobalt.LuaState;
import org.squiddev.cobalt.LuaTable;
import org.squiddev.cobalt.LuaThread;
import org.squiddev.cobalt.LuaUserdata;
import org.squiddev.cobalt.LuaValue;
import org.squiddev.cobalt.OperationHelper;
import org.squiddev.cobalt.UnwindThrowable;
import org.squiddev.cobalt.ValueFactory;
import org.squiddev.cobalt.Varargs;
import org.squiddev.cobalt.compiler.CompileException;
import org.squiddev.cobalt.compiler.LoadState;
import org.squiddev.cobalt.debug.DebugFrame;
import org.squiddev.cobalt.function.LibFunction;
import org.squiddev.cobalt.function.LuaFunction;
import org.squiddev.cobalt.function.ResumableVarArgFunction;
import org.squiddev.cobalt.lib.BaseLib;
import org.squiddev.cobalt.lib.Bit32Lib;
import org.squiddev.cobalt.lib.CoroutineLib;
import org.squiddev.cobalt.lib.MathLib;
import org.squiddev.cobalt.lib.StringLib;
import org.squiddev.cobalt.lib.TableLib;

import static org.squiddev.cobalt.Constants.NIL;
import static org.squiddev.cobalt.Constants.NONE;
import static org.squiddev.cobalt.ValueFactory.valueOf;

public class LuaVM {
    /**
     * The one Lua state shared by every function built here. The constructor replaces its string
     * and nil metatables, and every global below is written into its globals table.
     */
    private final LuaState state;
    private final LuaTable globals;
    /**
     * Holds threads parked by wait, task.delay, spawn and delay. Only update advances it and only
     * cleanup clears it, so threads queued here do not move unless the host calls update.
     */
    private final CoroutineScheduler scheduler = new CoroutineScheduler();
    private final DataModel dataModel;
    /**
     * Exposed to Lua as the global script. It is never null once the constructor finishes, because
     * a default Instance is made when none is passed.
     */
    private final Instance scriptInstance;
    
    /**
     * Called by log with each formatted line, in registration order.
     */
    private final List<Consumer<String>> outputListeners = new ArrayList<>();
    
    /**
     * setupGlobals calls dataModel.getWorkspace() and other DataModel getters, so a null dataModel
     * fails with a NullPointerException even though the default-script branch checks for null.
     */
    public LuaVM(DataModel dataModel, Instance scriptInstance) {
        this.state = new LuaState();
        this.dataModel = dataModel;
        
        // With no script given, a LocalScript named Animate is made. It is parented to the local
        // player's character if one exists, otherwise to the Workspace, and it stays unparented
        // when dataModel is null.
        if (scriptInstance == null) {
            Instance defaultScript = new Instance("LocalScript");
            defaultScript.setName("Animate");
            if (dataModel != null) {
                Instance charInst = null;
                // Any exception while reaching the players service, local player or character
                // leaves charInst null, so the Workspace fallback is used instead of failing
                // construction.
                try {
                    if (dataModel.getPlayers() != null && dataModel.getPlayers().getLocalPlayer() != null) {
                        charInst = dataModel.getPlayers().getLocalPlayer().getCharacter();
                    }
                } catch (Exception ignored) {}
                
                if (charInst != null) {
                    defaultScript.setParent(charInst);
                } else if (dataModel.getWorkspace() != null) {
                    defaultScript.setParent(dataModel.getWorkspace());
                }
            }
            this.scriptInstance = defaultScript;
        } else {
            this.scriptInstance = scriptInstance;
        }
        
        // Library loading throws the checked LuaError. It is rethrown as a RuntimeException so the
        // constructor declares no checked exceptions.
        try {
            BaseLib.add(state);
            TableLib.add(state);
            StringLib.add(state);
            MathLib.add(state);
            CoroutineLib.add(state);
            Bit32Lib.add(state);
        } catch (org.squiddev.cobalt.LuaError e) {
            throw new RuntimeException("Failed to initialize Lua standard libraries", e);
        }
        
        // Every global set later is written into this table, and executeScript compiles chunks
        // against it.
        this.globals = state.globals();

        // Adds split to the string table that StringLib installed, then gives every string a
        // metatable pointing at that table so method calls such as s:split(",") and s:upper()
        // resolve.
        LuaTable strTable = (LuaTable) globals.rawget("string");
        if (strTable != null) {
            // Pattern.quote makes the separator literal, so "." splits on dots and not on every
            // character. The limit of -1 keeps trailing empty fields: "a,,b," gives
            // {"a","","b",""}. Parts are stored at indices 1..n.
            LibFunction splitFunc = LibFunction.create((s, strVal, sepVal) -> {
                String str = strVal.checkString();
                String sep = sepVal.optString(",");
                String[] parts = str.split(Pattern.quote(sep), -1);
                LuaTable res = new LuaTable();
                for (int i = 0; i < parts.length; i++) {
                    res.rawset(i + 1, valueOf(parts[i]));
                }
                return res;
            });
            strTable.rawset("split", splitFunc);
            
            LuaTable strMt = new LuaTable();
            strMt.rawset("__index", strTable);
            state.stringMetatable = strMt;
        }

        // The nil metatable makes indexing nil return nil instead of raising an error. For the
        // listed method names it returns a no-op function, so obj:Destroy() on a missing object
        // just returns nil. Writes into nil are discarded by __newindex.
        LuaTable nilMt = new LuaTable();
        nilMt.rawset("__index", LibFunction.create((s, a, b) -> {
            // The key is compared as a string, so a non-string key such as the number 1 becomes
            // "1", falls through to the default branch and yields nil.
            String key = b != null ? b.toString() : "";
            switch (key) {
                case "Destroy":
                case "destroy":
                case "Remove":
                case "remove":
                case "Disconnect":
                case "disconnect":
                case "Play":
                case "play":
                case "Stop":
                case "stop":
                case "Pause":
                case "pause":
                case "Fire":
                case "fire":
                case "ClearAllChildren":
                case "clearAllChildren":
                    return LibFunction.createV((st, args) -> NIL);
                default:
                    return NIL;
            }
        }));
        nilMt.rawset("__newindex", LibFunction.create((s, a, b, c) -> NIL));
        state.nilMetatable = nilMt;

        // This must run last. It needs globals and scriptInstance to be set and rebinds the
        // standard tostring that BaseLib installed.
        setupGlobals();
    }
    
    public LuaState getState() {
        return this.state;
    }
    
    /**
     * A listener added later does not receive lines that were logged before it was added.
     */
    public void addOutputListener(Consumer<String> listener) {
        outputListeners.add(listener);
    }
    
    /**
     * Produces "prefix: message", for example "[PRINT]: hello". The line is printed to stdout
     * first and then given to each listener, and an exception from a listener propagates to the
     * Lua call that logged it.
     */
    private void log(String prefix, String message) {
        String formatted = prefix + ": " + message;
        System.out.println(formatted);
        for (Consumer<String> l : outputListeners) {
            l.accept(formatted);
        }
    }
    
    /**
     * Entries are bound with rawset, so a later binding under the same key replaces an earlier
     * one.
     */
    private void setupGlobals() {
        // game wraps the DataModel itself. Workspace and workspace are wrapped through two
        // separate calls on the same Workspace object.
        globals.rawset("game", CobaltBridge.wrapInstance(state, dataModel));
        globals.rawset("Workspace", CobaltBridge.wrapInstance(state, dataModel.getWorkspace()));
        globals.rawset("workspace", CobaltBridge.wrapInstance(state, dataModel.getWorkspace()));
        globals.rawset("script", CobaltBridge.wrapInstance(state, scriptInstance));

        // Gives the script instance a BindableFunction child named PlayEmote, so scripts that look
        // up that child under script find one.
        Instance playEmote = new Instance("BindableFunction");
        playEmote.setName("PlayEmote");
        playEmote.setParent(scriptInstance);

        // UserSettings() returns this same table on every call. Its methods are called with a
        // colon, so self comes first: IsUserFeatureEnabled always returns false, and GetService
        // looks the name up in the DataModel, with a nil name becoming "".
        LuaTable userSettingsObj = new LuaTable();
        userSettingsObj.rawset("IsUserFeatureEnabled", LibFunction.create((st, self, feat) -> valueOf(false)));
        userSettingsObj.rawset("isUserFeatureEnabled", LibFunction.create((st, self, feat) -> valueOf(false)));
        userSettingsObj.rawset("GetService", LibFunction.create((st, self, svc) -> CobaltBridge.wrapInstance(st, dataModel.getService(svc != null ? svc.toString() : ""))));
        globals.rawset("UserSettings", LibFunction.create((st) -> userSettingsObj));
        
        // The property name is matched without regard to case. PlaybackLoudness is synthesised as
        // 50 + 30·sin(ms·0.005), which stays in 20..80 and repeats about every 1257 ms. Because
        // this check runs before the nil test, it works even for a nil target. Any other name is
        // an ordinary indexed read through OperationHelper.getTable, so __index metamethods apply,
        // and any exception turns the result into nil.
        ResumableVarArgFunction<Void> getPropFunc = new ResumableVarArgFunction<>() {
            @Override
            protected Varargs invoke(LuaState s, DebugFrame frame, Varargs args) throws LuaError, UnwindThrowable {
                LuaValue target = args.arg(1);
                String prop = args.count() >= 2 ? args.arg(2).optString("") : "";
                if ("PlaybackLoudness".equalsIgnoreCase(prop)) {
                    return ValueFactory.valueOf(50.0 + Math.sin(System.currentTimeMillis() * 0.005) * 30.0);
                }
                if (target == null || target.isNil()) return Constants.NIL;
                try {
                    return OperationHelper.getTable(s, target, args.arg(2));
                } catch (Exception ex) {
                    return Constants.NIL;
                }
            }
            
            // When resumed after a yield, the values it is given are passed through unchanged, and
            // null becomes NONE.
            @Override
            public Varargs resume(LuaState s, Void obj, Varargs val) {
                return val != null ? val : Constants.NONE;
            }
        };

        // Returns false only for a nil target. Otherwise it returns true even when setTable threw,
        // because the exception is swallowed.
        ResumableVarArgFunction<Void> setPropFunc = new ResumableVarArgFunction<>() {
            @Override
            protected Varargs invoke(LuaState s, DebugFrame frame, Varargs args) throws LuaError, UnwindThrowable {
                LuaValue target = args.arg(1);
                if (target == null || target.isNil()) return Constants.FALSE;
                try {
                    OperationHelper.setTable(s, target, args.arg(2), args.arg(3));
                } catch (Exception ignored) {}
                return Constants.TRUE;
            }
            
            @Override
            public Varargs resume(LuaState s, Void obj, Varargs val) {
                return val != null ? val : Constants.TRUE;
            }
        };

        // The same two function objects are bound under both capitalisations.
        globals.rawset("GetClientProperty", getPropFunc);
        globals.rawset("getclientproperty", getPropFunc);
        globals.rawset("GetHiddenProperty", getPropFunc);
        globals.rawset("gethiddenproperty", getPropFunc);
        globals.rawset("SetHiddenProperty", setPropFunc);
        globals.rawset("sethiddenproperty", setPropFunc);

        // Arguments are joined with single spaces after formatting by formatLuaValue. For example
        // print("a", 1, nil) logs "[PRINT]: a 1 nil", because count() includes explicit trailing
        // nils.
        globals.rawset("print", LibFunction.createV((s, args) -> {
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i <= args.count(); i++) {
                if (i > 1) sb.append(" ");
                sb.append(formatLuaValue(s, args.arg(i)));
            }
            log("[PRINT]", sb.toString());
            return NONE;
        }));

        globals.rawset("warn", LibFunction.createV((s, args) -> {
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i <= args.count(); i++) {
                if (i > 1) sb.append(" ");
                sb.append(formatLuaValue(s, args.arg(i)));
            }
            log("[WARN]", sb.toString());
            return NONE;
        }));

        // Replaces the standard tostring, so instances print as their Name and wrapped values use
        // formatLuaValue's formats.
        globals.rawset("tostring", LibFunction.create((s, val) -> valueOf(formatLuaValue(s, val))));

        LuaTable instTable = new LuaTable();
        // Instance.new(className [, parent]). The optional parent goes through
        // CobaltBridge.toInstance before InstanceFactory builds the object.
        instTable.rawset("new", LibFunction.createV((s, args) -> {
            String className = args.arg(1).checkString();
            Instance parent = args.count() >= 2 ? CobaltBridge.toInstance(args.arg(2)) : null;
            Instance created = InstanceFactory.create(className, parent);
            return CobaltBridge.wrapInstance(s, created);
        }));
        globals.rawset("Instance", instTable);

        LuaTable v3Table = new LuaTable();
        // Each missing component defaults to 0, so Vector3.new() is the origin and Vector3.new(1)
        // is (1, 0, 0).
        v3Table.rawset("new", LibFunction.createV((s, args) -> {
            double x = args.arg(1).optDouble(0.0);
            double y = args.arg(2).optDouble(0.0);
            double z = args.arg(3).optDouble(0.0);
            return CobaltBridge.wrapVector3(s, new Vector3(x, y, z));
        }));
        globals.rawset("Vector3", v3Table);

        LuaTable cfTable = new LuaTable();
        // Chooses the form by argument count: 0 gives identity, 1 a position, 2 lookAt(eye,
        // target), 3 x, y, z, and 12 or more a position plus a 3x3 rotation. Counts 4 to 11 fall
        // through to identity, so CFrame.new(1, 2, 3, 4) is the identity.
        cfTable.rawset("new", LibFunction.createV((s, args) -> {
            if (args.count() == 0) return CobaltBridge.wrapCFrame(s, CFrame.IDENTITY);
            if (args.count() == 1) {
                Vector3 pos = CobaltBridge.toVector3(args.arg(1));
                return CobaltBridge.wrapCFrame(s, new CFrame(pos));
            }
            if (args.count() == 2) {
                Vector3 eye = CobaltBridge.toVector3(args.arg(1));
                Vector3 look = CobaltBridge.toVector3(args.arg(2));
                return CobaltBridge.wrapCFrame(s, CFrame.lookAt(eye, look));
            }
            if (args.count() == 3) {
                double x = args.arg(1).checkDouble();
                double y = args.arg(2).checkDouble();
                double z = args.arg(3).checkDouble();
                return CobaltBridge.wrapCFrame(s, new CFrame(x, y, z));
            }
            if (args.count() >= 12) {
                return CobaltBridge.wrapCFrame(s, new CFrame(
                    args.arg(1).checkDouble(), args.arg(2).checkDouble(), args.arg(3).checkDouble(),
                    args.arg(4).checkDouble(), args.arg(5).checkDouble(), args.arg(6).checkDouble(),
                    args.arg(7).checkDouble(), args.arg(8).checkDouble(), args.arg(9).checkDouble(),
                    args.arg(10).checkDouble(), args.arg(11).checkDouble(), args.arg(12).checkDouble()
                ));
            }
            return CobaltBridge.wrapCFrame(s, CFrame.IDENTITY);
        }));
        // Each converter is registered in lower and upper camel case. Angles needs three numbers,
        // because checkDouble raises a Lua error for any other value.
        LibFunction cfAngles = LibFunction.create((s, a, b, c) -> CobaltBridge.wrapCFrame(s, CFrame.angles(a.checkDouble(), b.checkDouble(), c.checkDouble())));
        cfTable.rawset("Angles", cfAngles);
        cfTable.rawset("angles", cfAngles);
        cfTable.rawset("fromEulerAnglesXYZ", LibFunction.create((s, a, b, c) -> CobaltBridge.wrapCFrame(s, CFrame.fromEulerAnglesXYZ(a.checkDouble(), b.checkDouble(), c.checkDouble()))));
        cfTable.rawset("FromEulerAnglesXYZ", LibFunction.create((s, a, b, c) -> CobaltBridge.wrapCFrame(s, CFrame.fromEulerAnglesXYZ(a.checkDouble(), b.checkDouble(), c.checkDouble()))));
        cfTable.rawset("fromEulerAnglesYXZ", LibFunction.create((s, a, b, c) -> CobaltBridge.wrapCFrame(s, CFrame.fromEulerAnglesYXZ(a.checkDouble(), b.checkDouble(), c.checkDouble()))));
        cfTable.rawset("FromEulerAnglesYXZ", LibFunction.create((s, a, b, c) -> CobaltBridge.wrapCFrame(s, CFrame.fromEulerAnglesYXZ(a.checkDouble(), b.checkDouble(), c.checkDouble()))));
        cfTable.rawset("fromAxisAngle", LibFunction.create((s, a, b) -> CobaltBridge.wrapCFrame(s, CFrame.fromAxisAngle(CobaltBridge.toVector3(a), b.checkDouble()))));
        cfTable.rawset("FromAxisAngle", LibFunction.create((s, a, b) -> CobaltBridge.wrapCFrame(s, CFrame.fromAxisAngle(CobaltBridge.toVector3(a), b.checkDouble()))));
        cfTable.rawset("fromMatrix", LibFunction.createV((s, args) -> CobaltBridge.wrapCFrame(s, CFrame.fromMatrix(CobaltBridge.toVector3(args.arg(1)), CobaltBridge.toVector3(args.arg(2)), CobaltBridge.toVector3(args.arg(3)), CobaltBridge.toVector3(args.arg(4))))));
        cfTable.rawset("FromMatrix", LibFunction.createV((s, args) -> CobaltBridge.wrapCFrame(s, CFrame.fromMatrix(CobaltBridge.toVector3(args.arg(1)), CobaltBridge.toVector3(args.arg(2)), CobaltBridge.toVector3(args.arg(3)), CobaltBridge.toVector3(args.arg(4))))));
        globals.rawset("CFrame", cfTable);

        LuaTable tweenInfoTable = new LuaTable();
        // TweenInfo is a plain table, not userdata. Each field is stored under both
        // capitalisations and also at positions 1..6. Defaults are time 1, repeat count 0,
        // reverses false and delay 0. The easing style and direction are stored as given, and nil
        // when omitted.
        LibFunction tweenInfoNew = LibFunction.createV((s, args) -> {
            double time = args.arg(1).optDouble(1.0);
            LuaValue easingStyle = args.arg(2);
            LuaValue easingDirection = args.arg(3);
            int repeatCount = args.arg(4).optInteger(0);
            boolean reverses = args.arg(5).optBoolean(false);
            double delayTime = args.arg(6).optDouble(0.0);
            
            LuaTable tInfo = new LuaTable();
            tInfo.rawset("Time", valueOf(time));
            tInfo.rawset("time", valueOf(time));
            tInfo.rawset("EasingStyle", easingStyle != null ? easingStyle : NIL);
            tInfo.rawset("easingStyle", easingStyle != null ? easingStyle : NIL);
            tInfo.rawset("EasingDirection", easingDirection != null ? easingDirection : NIL);
            tInfo.rawset("easingDirection", easingDirection != null ? easingDirection : NIL);
            tInfo.rawset("RepeatCount", valueOf(repeatCount));
            tInfo.rawset("repeatCount", valueOf(repeatCount));
            tInfo.rawset("Reverses", valueOf(reverses));
            tInfo.rawset("reverses", valueOf(reverses));
            tInfo.rawset("DelayTime", valueOf(delayTime));
            tInfo.rawset("delayTime", valueOf(delayTime));
            
            tInfo.rawset(1, valueOf(time));
            tInfo.rawset(2, easingStyle != null ? easingStyle : NIL);
            tInfo.rawset(3, easingDirection != null ? easingDirection : NIL);
            tInfo.rawset(4, valueOf(repeatCount));
            tInfo.rawset(5, valueOf(reverses));
            tInfo.rawset(6, valueOf(delayTime));
            
            return tInfo;
        });
        tweenInfoTable.rawset("new", tweenInfoNew);
        tweenInfoTable.rawset("New", tweenInfoNew);
        globals.rawset("TweenInfo", tweenInfoTable);

        LuaTable colTable = new LuaTable();
        // Color3.new stores its components as given, with no 0..255 scaling, and each defaults to
        // 0. fromRGB and fromHSV leave the conversion to Color3.
        LibFunction colNew = LibFunction.createV((s, args) -> {
            double r = args.arg(1).optDouble(0.0);
            double g = args.arg(2).optDouble(0.0);
            double b = args.arg(3).optDouble(0.0);
            return CobaltBridge.wrapColor3(s, new Color3(r, g, b));
        });
        colTable.rawset("new", colNew);
        colTable.rawset("New", colNew);
        LibFunction fromRgb = LibFunction.create((s, a, b, c) -> CobaltBridge.wrapColor3(s, Color3.fromRGB(a.checkDouble(), b.checkDouble(), c.checkDouble())));
        colTable.rawset("fromRGB", fromRgb);
        colTable.rawset("FromRGB", fromRgb);
        LibFunction fromHsv = LibFunction.create((s, a, b, c) -> CobaltBridge.wrapColor3(s, Color3.fromHSV(a.checkDouble(), b.checkDouble(), c.checkDouble())));
        colTable.rawset("fromHSV", fromHsv);
        colTable.rawset("FromHSV", fromHsv);
        globals.rawset("Color3", colTable);

        LuaTable bcTable = new LuaTable();
        LibFunction bcNew = LibFunction.createV((s, args) -> {
            // The checks run in this order. An integral number is looked up by palette number
            // (checked first, since isString is true for numbers too). A string is looked up by
            // colour name. A Color3 userdata is matched to a colour. Anything else, including a
            // non-integral number such as 1.5, falls back to medium stone grey.
            if (args.arg(1).isNumber() && args.arg(1).toDouble() == Math.floor(args.arg(1).toDouble())) {
                return CobaltBridge.wrapBrickColor(s, BrickColor.fromNumber(args.arg(1).toInteger()));
            } else if (args.arg(1).isString()) {
                return CobaltBridge.wrapBrickColor(s, BrickColor.fromName(args.arg(1).toString()));
            } else {
                LuaValue arg = args.arg(1);
                if (arg instanceof LuaUserdata) {
                    Object instance = ((LuaUserdata) arg).instance;
                    if (instance instanceof Color3) {
                        return CobaltBridge.wrapBrickColor(s, BrickColor.fromColor((Color3) instance));
                    }
                }
                return CobaltBridge.wrapBrickColor(s, BrickColor.MEDIUM_STONE_GREY);
            }
        });
        bcTable.rawset("new", bcNew);
        bcTable.rawset("New", bcNew);
        // random, White, Black, Red and Blue are functions, so a script must call BrickColor.Red()
        // and cannot read it as a field.
        LibFunction bcRandom = LibFunction.create((s) -> CobaltBridge.wrapBrickColor(s, BrickColor.random()));
        bcTable.rawset("random", bcRandom);
        bcTable.rawset("Random", bcRandom);
        bcTable.rawset("White", LibFunction.create((s) -> CobaltBridge.wrapBrickColor(s, BrickColor.WHITE)));
        bcTable.rawset("Black", LibFunction.create((s) -> CobaltBridge.wrapBrickColor(s, BrickColor.BLACK)));
        bcTable.rawset("Red", LibFunction.create((s) -> CobaltBridge.wrapBrickColor(s, BrickColor.fromName("Bright red"))));
        bcTable.rawset("Blue", LibFunction.create((s) -> CobaltBridge.wrapBrickColor(s, BrickColor.BRIGHT_BLUE)));
        // palette(n) looks the colour up by number, and a missing argument is read as 0.
        bcTable.rawset("palette", LibFunction.create((s, idx) -> CobaltBridge.wrapBrickColor(s, BrickColor.fromNumber(idx.optInteger(0)))));
        globals.rawset("BrickColor", bcTable);

        LuaTable csTable = new LuaTable();
        // Two non-table arguments make a gradient between the two colours. A table first argument,
        // such as a keypoint list, is not read and gives constant white. Otherwise the result is
        // one constant colour. The result is a bare LuaUserdata, not made through a CobaltBridge
        // wrap helper.
        csTable.rawset("new", LibFunction.createV((s, args) -> {
            if (args.count() >= 2 && !(args.arg(1) instanceof LuaTable)) {
                Color3 c0 = CobaltBridge.toColor3(args.arg(1));
                Color3 c1 = CobaltBridge.toColor3(args.arg(2));
                return new LuaUserdata(new ColorSequence(c0, c1));
            } else if (args.arg(1) instanceof LuaTable) {
                return new LuaUserdata(new ColorSequence(Color3.WHITE));
            } else {
                Color3 c = CobaltBridge.toColor3(args.arg(1));
                return new LuaUserdata(new ColorSequence(c));
            }
        }));
        globals.rawset("ColorSequence", csTable);

        LuaTable cskTable = new LuaTable();
        // The keypoint is a plain table holding Time and a wrapped Value Color3. A non-number time
        // raises a Lua error.
        cskTable.rawset("new", LibFunction.createV((s, args) -> {
            double time = args.arg(1).checkDouble();
            Color3 val = CobaltBridge.toColor3(args.arg(2));
            LuaTable kp = new LuaTable();
            CobaltBridge.rawset(kp, "Time", valueOf(time));
            CobaltBridge.rawset(kp, "Value", CobaltBridge.wrapColor3(s, val));
            return kp;
        }));
        globals.rawset("ColorSequenceKeypoint", cskTable);

        LuaTable nsTable = new LuaTable();
        // The values are cast to float. With two non-table arguments the second defaults to the
        // first, and a table argument is ignored and gives a constant 0.
        nsTable.rawset("new", LibFunction.createV((s, args) -> {
            if (args.count() >= 2 && !(args.arg(1) instanceof LuaTable)) {
                float v0 = (float) args.arg(1).optDouble(0.0);
                float v1 = (float) args.arg(2).optDouble(v0);
                return new LuaUserdata(new NumberSequence(v0, v1));
            } else if (args.arg(1) instanceof LuaTable) {
                return new LuaUserdata(new NumberSequence(0.0f));
            } else {
                float v = (float) args.arg(1).optDouble(0.0);
                return new LuaUserdata(new NumberSequence(v));
            }
        }));
        globals.rawset("NumberSequence", nsTable);

        LuaTable nskTable = new LuaTable();
        // Time and value are required numbers, and the envelope defaults to 0. The result is a
        // plain table.
        nskTable.rawset("new", LibFunction.createV((s, args) -> {
            double time = args.arg(1).checkDouble();
            double val = args.arg(2).checkDouble();
            double env = args.arg(3).optDouble(0.0);
            LuaTable kp = new LuaTable();
            CobaltBridge.rawset(kp, "Time", valueOf(time));
            CobaltBridge.rawset(kp, "Value", valueOf(val));
            CobaltBridge.rawset(kp, "Envelope", valueOf(env));
            return kp;
        }));
        globals.rawset("NumberSequenceKeypoint", nskTable);

        LuaTable nrTable = new LuaTable();
        // max defaults to min, so NumberRange.new(5) is the range 5..5 and NumberRange.new() is
        // 0..0.
        nrTable.rawset("new", LibFunction.createV((s, args) -> {
            double min = args.arg(1).optDouble(0.0);
            double max = args.arg(2).optDouble(min);
            return CobaltBridge.wrapNumberRange(s, new NumberRange(min, max));
        }));
        globals.rawset("NumberRange", nrTable);

        LuaTable rayTable = new LuaTable();
        // Ray.new(origin, direction) converts both arguments through CobaltBridge.toVector3 and
        // returns a bare userdata.
        rayTable.rawset("new", LibFunction.create((s, a, b) -> new LuaUserdata(new Ray(CobaltBridge.toVector3(a), CobaltBridge.toVector3(b)))));
        globals.rawset("Ray", rayTable);

        LuaTable udimTable = new LuaTable();
        // The scales are read as doubles and the offsets as integers, for example UDim2.new(0.5,
        // 10, 0, 20).
        udimTable.rawset("new", LibFunction.createV((s, args) -> {
            double xs = args.arg(1).optDouble(0.0);
            int xo = args.arg(2).optInteger(0);
            double ys = args.arg(3).optDouble(0.0);
            int yo = args.arg(4).optInteger(0);
            return CobaltBridge.wrapUDim2(s, new UDim2(xs, xo, ys, yo));
        }));
        globals.rawset("UDim2", udimTable);

        LuaTable udim1Table = new LuaTable();
        // UDim is a plain table with Scale and Offset under both capitalisations, and its offset
        // is read as an integer.
        LibFunction udim1New = LibFunction.createV((s, args) -> {
            double scale = args.arg(1).optDouble(0.0);
            int offset = args.arg(2).optInteger(0);
            LuaTable ud = new LuaTable();
            ud.rawset("Scale", valueOf(scale));
            ud.rawset("scale", valueOf(scale));
            ud.rawset("Offset", valueOf(offset));
            ud.rawset("offset", valueOf(offset));
            return ud;
        });
        udim1Table.rawset("new", udim1New);
        udim1Table.rawset("New", udim1New);
        globals.rawset("UDim", udim1Table);

        LuaTable physTable = new LuaTable();
        // The defaults are density 0.7, friction 0.3, elasticity 0.5 and both weights 1. The
        // result is a plain table, not userdata.
        LibFunction physNew = LibFunction.createV((s, args) -> {
            LuaTable pProps = new LuaTable();
            double density = args.arg(1).optDouble(0.7);
            double friction = args.arg(2).optDouble(0.3);
            double elasticity = args.arg(3).optDouble(0.5);
            double frictionWeight = args.arg(4).optDouble(1.0);
            double elasticityWeight = args.arg(5).optDouble(1.0);
            
            pProps.rawset("Density", valueOf(density));
            pProps.rawset("density", valueOf(density));
            pProps.rawset("Friction", valueOf(friction));
            pProps.rawset("friction", valueOf(friction));
            pProps.rawset("Elasticity", valueOf(elasticity));
            pProps.rawset("elasticity", valueOf(elasticity));
            pProps.rawset("FrictionWeight", valueOf(frictionWeight));
            pProps.rawset("frictionWeight", valueOf(frictionWeight));
            pProps.rawset("ElasticityWeight", valueOf(elasticityWeight));
            pProps.rawset("elasticityWeight", valueOf(elasticityWeight));
            
            return pProps;
        });
        physTable.rawset("new", physNew);
        physTable.rawset("New", physNew);
        globals.rawset("PhysicalProperties", physTable);

        LuaTable v2Table = new LuaTable();
        v2Table.rawset("new", LibFunction.createV((s, args) -> {
            double x = args.arg(1).optDouble(0.0);
            double y = args.arg(2).optDouble(0.0);
            return CobaltBridge.wrapVector2(s, new Vector2(x, y));
        }));
        globals.rawset("Vector2", v2Table);

        // The wait handler registers the running thread with the scheduler for the given number of
        // seconds, defaulting to 0.03. The same object is also bound as task.wait.
        RobloxYieldFunction waitFunc = new RobloxYieldFunction((s, args) -> {
            double duration = args.arg(1).optDouble(0.03);
            scheduler.addWaiting(s.getCurrentThread(), duration);
        });
        globals.rawset("wait", waitFunc);
        
        LuaTable taskTable = new LuaTable();
        taskTable.rawset("wait", waitFunc);
        // task.spawn starts the new thread at once with the remaining arguments and returns it
        // after its first yield or finish. Errors from that run are swallowed. A non-function
        // argument returns nil.
        taskTable.rawset("spawn", LibFunction.createV((s, args) -> {
            LuaValue fn = args.arg(1);
            if (fn instanceof LuaFunction) {
                LuaThread th = new LuaThread(s, (LuaFunction) fn);
                try {
                    LuaThread.run(th, args.subargs(2));
                } catch (Exception ignored) {}
                return th;
            }
            return NIL;
        }));
        // task.delay(sec, fn) queues a new thread for sec seconds. Arguments after fn are not
        // passed to it.
        taskTable.rawset("delay", LibFunction.createV((s, args) -> {
            double sec = args.arg(1).optDouble(0.0);
            LuaValue fn = args.arg(2);
            if (fn instanceof LuaFunction) {
                LuaThread th = new LuaThread(s, (LuaFunction) fn);
                scheduler.addWaiting(th, sec);
                return th;
            }
            return NIL;
        }));
        taskTable.rawset("cancel", LibFunction.create((s, th) -> NIL));
        globals.rawset("task", taskTable);

        globals.rawset("spawn", taskTable.rawget("spawn"));
        globals.rawset("Spawn", taskTable.rawget("spawn"));
        globals.rawset("delay", taskTable.rawget("delay"));
        globals.rawset("Delay", taskTable.rawget("delay"));

        // The order matters. Numbers are tested before strings because isString is true for
        // numbers, so typeof(5) is "number". A wrapped object of an unlisted type reports
        // "userdata", and a table with a metatable, such as an enum item, reports "table".
        globals.rawset("typeof", LibFunction.create((s, arg) -> {
            if (arg == null || arg.isNil()) return valueOf("nil");
            if (arg.isNumber()) return valueOf("number");
            if (arg instanceof LuaBoolean) return valueOf("boolean");
            if (arg.isString()) return valueOf("string");
            if (arg instanceof LuaTable) return valueOf("table");
            if (arg instanceof LuaFunction) return valueOf("function");
            if (arg instanceof LuaThread) return valueOf("thread");
            if (arg instanceof LuaUserdata) {
                LuaUserdata ud = (LuaUserdata) arg;
                if (ud.instance instanceof Vector3) return valueOf("Vector3");
                if (ud.instance instanceof CFrame) return valueOf("CFrame");
                if (ud.instance instanceof Color3) return valueOf("Color3");
                if (ud.instance instanceof BrickColor) return valueOf("BrickColor");
                if (ud.instance instanceof UDim2) return valueOf("UDim2");
                if (ud.instance instanceof Vector2) return valueOf("Vector2");
                if (ud.instance instanceof Instance) return valueOf("Instance");
                if (ud.instance instanceof RBXScriptSignal) return valueOf("RBXScriptSignal");
                if (ud.instance instanceof RBXScriptConnection) return valueOf("RBXScriptConnection");
                if (ud.instance instanceof NumberSequence) return valueOf("NumberSequence");
                if (ud.instance instanceof ColorSequence) return valueOf("ColorSequence");
                if (ud.instance instanceof Ray) return valueOf("Ray");
                return valueOf("userdata");
            }
            return valueOf(arg.typeName());
        }));

        // Libraries are cached by lower-cased name, so LoadLibrary("rbxutility") and
        // LoadLibrary("RbxUtility") return the same table. An unknown name gets an empty table,
        // which is cached as well, and a missing name means RbxUtility.
        Map<String, LuaValue> loadedLibraries = new HashMap<>();
        LibFunction loadLibFunc = LibFunction.create((s, nameVal) -> {
            String libName = nameVal.optString("RbxUtility");
            String key = libName.toLowerCase();
            if (loadedLibraries.containsKey(key)) {
                return loadedLibraries.get(key);
            }
            
            LuaTable libTable = new LuaTable();
            
            if ("RbxUtility".equalsIgnoreCase(libName)) {
                // Create(className) returns a builder, used as Create("Part"){Name = "X", [1] =
                // child}. Number keys parent the given instance to the new one, and string keys
                // set properties. Pairs are visited in next() order. The first exception stops the
                // remaining assignments, but the instance is still returned.
                libTable.rawset("Create", LibFunction.create((st, classNameVal) -> {
                    String className = classNameVal.checkString();
                    return LibFunction.create((st2, propsVal) -> {
                        Instance inst = InstanceFactory.create(className, null);
                        LuaValue wrapped = CobaltBridge.wrapInstance(st2, inst);
                        LuaTable props = propsVal.optTable(new LuaTable());
                        try {
                            LuaValue k = NIL;
                            while (true) {
                                Varargs n = props.next(k);
                                if ((k = n.first()).isNil()) break;
                                LuaValue v = n.arg(2);
                                if (k.isNumber()) {
                                    Instance childInst = CobaltBridge.toInstance(v);
                                    if (childInst != null) childInst.setParent(inst);
                                } else if (k.isString()) {
                                    String propName = k.checkString();
                                    CobaltBridge.setInstanceProperty(st2, inst, propName, v);
                                }
                            }
                        } catch (Exception ignored) {}
                        return wrapped;
                    });
                }));
                // Each call makes a fresh signal named "Signal".
                libTable.rawset("CreateSignal", LibFunction.create((st) -> CobaltBridge.wrapSignal(st, new RBXScriptSignal("Signal"))));
            }
            
            loadedLibraries.put(key, libTable);
            return libTable;
        });
        globals.rawset("LoadLibrary", loadLibFunc);
        globals.rawset("loadLibrary", loadLibFunc);

        // tick is wall-clock seconds since the epoch with millisecond resolution, while time reads
        // the scheduler's own clock, so the two values differ.
        globals.rawset("tick", LibFunction.create((s) -> valueOf(System.currentTimeMillis() / 1000.0)));
        globals.rawset("time", LibFunction.create((s) -> valueOf(scheduler.getCurrentTime())));

        // These rawset calls replace the spawn and Spawn entries copied from task above. Global
        // spawn therefore queues the thread with a zero wait instead of running it at once, and it
        // passes no arguments to it.
        LibFunction spawnFunc = LibFunction.create((s, func) -> {
            if (func instanceof LuaFunction) {
                LuaFunction fn = (LuaFunction) func;
                LuaThread childThread = new LuaThread(s, fn);
                scheduler.addWaiting(childThread, 0.0);
                return childThread;
            }
            return NIL;
        });
        globals.rawset("spawn", spawnFunc);
        globals.rawset("Spawn", spawnFunc);

        // The order is delay(sec, fn), with sec defaulting to 0. A non-function fn returns nil and
        // queues nothing.
        LibFunction delayFunc = LibFunction.create((s, sec, func) -> {
            if (func instanceof LuaFunction) {
                double delaySec = sec.optDouble(0.0);
                LuaFunction fn = (LuaFunction) func;
                LuaThread childThread = new LuaThread(s, fn);
                scheduler.addWaiting(childThread, delaySec);
                return childThread;
            }
            return NIL;
        });
        globals.rawset("delay", delayFunc);
        globals.rawset("Delay", delayFunc);

        // Resolution order: a number gives a function that always returns nil. The string
        // "Collector" or "Debris", an instance with either name, or a CollectorModule gives the
        // wrapped Debris service. An instance named EzConvert gives a function that returns a
        // nil-returning function. Any other value also gives Debris.
        globals.rawset("require", LibFunction.create((s, modVal) -> {
            if (modVal.isNumber()) {
                return LibFunction.create((st, a) -> NIL);
            }
            if (modVal.isString()) {
                String str = modVal.checkString();
                if ("Collector".equalsIgnoreCase(str) || "Debris".equalsIgnoreCase(str)) {
                    return CobaltBridge.wrapInstance(s, dataModel.getDebris());
                }
            }
            Instance inst = CobaltBridge.toInstance(modVal);
            if (inst != null) {
                String name = inst.getName();
                if ("Collector".equalsIgnoreCase(name) || "Debris".equalsIgnoreCase(name) || inst instanceof ReplicatedStorage.CollectorModule) {
                    return CobaltBridge.wrapInstance(s, dataModel.getDebris());
                }
                if ("EzConvert".equalsIgnoreCase(name)) {
                    return LibFunction.create((st, a) -> LibFunction.create((st2, a2) -> NIL));
                }
            }
            return CobaltBridge.wrapInstance(s, dataModel.getDebris());
        }));
        // Enum is installed last, after every other global.
        setupEnums();
    }
    
    /**
     * Value is the zero-based position in the list, so in PartType Ball is 0 and CornerWedge is 4.
     * Each item is a table carrying Name and Value. Its __tostring gives text such as
     * "Enum.PartType.Ball", and every item shares CobaltBridge.ENUM_ITEM_EQ for ==.
     */
    private void registerEnum(LuaTable enumTable, String name, List<String> items) {
        LuaTable tbl = new LuaTable();
        LuaTable itemsArray = new LuaTable();
        int idx = 1;
        for (String itm : items) {
            LuaTable itemObj = new LuaTable();
            itemObj.rawset("Name", valueOf(itm));
            itemObj.rawset("Value", valueOf(idx - 1));
            // If setting the metatable fails, the item is kept without one and prints and compares
            // as a plain table.
            try {
                LuaTable itemMeta = new LuaTable();
                itemMeta.rawset(Constants.TOSTRING, LibFunction.create((s) -> valueOf("Enum." + name + "." + itm)));
                itemMeta.rawset(org.squiddev.cobalt.Constants.EQ, CobaltBridge.ENUM_ITEM_EQ);
                itemObj.setMetatable(state, itemMeta);
            } catch (Exception ignored) {}
            tbl.rawset(itm, itemObj);
            // itemsArray is one-based and follows list order. GetEnumItems returns this same table
            // on every call, so a caller that edits it changes what later calls see.
            itemsArray.rawset(idx++, itemObj);
        }
        LibFunction getItems = LibFunction.create((s) -> itemsArray);
        tbl.rawset("GetEnumItems", getItems);
        tbl.rawset("getEnumItems", getItems);

        try {
            LuaTable meta = new LuaTable();
            // This __index runs only for names that are not stored, so only other casings of
            // GetEnumItems reach its check. Any other unknown name gives a new table each time,
            // with that Name, Value 0 and a __tostring but no __eq. Two lookups of the same
            // unknown name are therefore not ==.
            meta.rawset(Constants.INDEX, LibFunction.create((st, t, key) -> {
                String k = key.toString();
                if ("GetEnumItems".equalsIgnoreCase(k)) return getItems;
                LuaTable unknownItem = new LuaTable();
                unknownItem.rawset("Name", key);
                unknownItem.rawset("Value", valueOf(0));
                try {
                    LuaTable unknownItemMeta = new LuaTable();
                    unknownItemMeta.rawset(Constants.TOSTRING, LibFunction.create((s) -> valueOf("Enum." + name + "." + k)));
                    unknownItem.setMetatable(st, unknownItemMeta);
                } catch (Exception ignored) {}
                return unknownItem;
            }));
            tbl.setMetatable(state, meta);
        } catch (Exception ignored) {}
        enumTable.rawset(name, tbl);
    }

    /**
     * Works like registerEnum, but Value comes from the map. Items are indexed in the map's
     * iteration order, which is why the callers pass a LinkedHashMap.
     */
    private void registerEnumWithValues(LuaTable enumTable, String name, Map<String, Integer> items) {
        LuaTable tbl = new LuaTable();
        LuaTable itemsArray = new LuaTable();
        int idx = 1;
        for (Map.Entry<String, Integer> entry : items.entrySet()) {
            String itm = entry.getKey();
            int val = entry.getValue();
            LuaTable itemObj = new LuaTable();
            itemObj.rawset("Name", valueOf(itm));
            itemObj.rawset("Value", valueOf(val));
            try {
                LuaTable itemMeta = new LuaTable();
                itemMeta.rawset(Constants.TOSTRING, LibFunction.create((s) -> valueOf("Enum." + name + "." + itm)));
                itemMeta.rawset(org.squiddev.cobalt.Constants.EQ, CobaltBridge.ENUM_ITEM_EQ);
                itemObj.setMetatable(state, itemMeta);
            } catch (Exception ignored) {}
            tbl.rawset(itm, itemObj);
            itemsArray.rawset(idx++, itemObj);
        }
        LibFunction getItems = LibFunction.create((s) -> itemsArray);
        tbl.rawset("GetEnumItems", getItems);
        tbl.rawset("getEnumItems", getItems);

        try {
            LuaTable meta = new LuaTable();
            meta.rawset(Constants.INDEX, LibFunction.create((st, t, key) -> {
                String k = key.toString();
                if ("GetEnumItems".equalsIgnoreCase(k)) return getItems;
                LuaTable unknownItem = new LuaTable();
                unknownItem.rawset("Name", key);
                unknownItem.rawset("Value", valueOf(0));
                try {
                    LuaTable unknownItemMeta = new LuaTable();
                    unknownItemMeta.rawset(Constants.TOSTRING, LibFunction.create((s) -> valueOf("Enum." + name + "." + k)));
                    unknownItem.setMetatable(st, unknownItemMeta);
                } catch (Exception ignored) {}
                return unknownItem;
            }));
            tbl.setMetatable(state, meta);
        } catch (Exception ignored) {}
        enumTable.rawset(name, tbl);
    }

    private void setupEnums() {
        LuaTable enumTable = new LuaTable();
        
        // Values follow list position: Plastic is 0, SmoothPlastic is 1, Neon is 2, and so on.
        registerEnum(enumTable, "Material", List.of("Plastic", "SmoothPlastic", "Neon", "Wood", "Metal", "Glass", "ForceField", "DiamondPlate", "Granite", "Marble", "Slate", "Concrete", "Brick", "Pebble", "Sand", "Fabric", "Ice", "Air", "Water", "Rock", "Glacier", "Snow", "Sandstone", "Mud", "Basalt", "Ground", "CrackedLava", "Asphalt", "LeafyGrass", "Salt", "Limestone", "Pavement", "WoodPlanks", "Cobblestone", "Foil"));
        registerEnum(enumTable, "PartType", List.of("Ball", "Block", "Cylinder", "Wedge", "CornerWedge"));
        registerEnum(enumTable, "Font", List.of("Arial", "ArialBold", "SourceSans", "SourceSansBold", "SourceSansLight", "SourceSansItalic", "SourceSansSemibold", "SourceSansBoldItalic", "Legacy", "Fantasy", "Cartoon", "Code", "Highway", "SciFi", "Arcade", "Bodoni", "Garamond", "Antique", "Creepster", "DenkOne", "Fondamento", "FredokaOne", "Guru", "Gotham", "GothamMedium", "GothamBold", "GothamBlack", "GothamSemibold", "GothamLight", "JosefinSans", "JosefinSlab", "Jura", "Kalam", "LuckiestGuy", "Merriweather", "Michroma", "Nunito", "Oswald", "PatrickHand", "PermanentMarker", "Roboto", "RobotoCondensed", "RobotoMono", "Sarpanch", "SpecialElite", "TitilliumWeb", "Ubuntu", "Zekton", "BuilderSans", "BuilderSansMedium", "BuilderSansBold", "BuilderSansExtraBold", "BuilderMono", "BuilderMonoBold", "Balthazar", "Bangers", "AmaticSC", "AccanthisADFStd"));
        // FontSize is the same table object as Font, so Enum.FontSize.Arial is Enum.Font.Arial.
        enumTable.rawset("FontSize", enumTable.rawget("Font"));
        registerEnum(enumTable, "SurfaceType", List.of("Smooth", "Glue", "Weld", "Studs", "Inlet", "Universal", "Hinge", "Motor", "SteppingMotor", "SmoothNoOutlines"));
        registerEnum(enumTable, "NormalId", List.of("Top", "Bottom", "Front", "Back", "Left", "Right"));
        registerEnum(enumTable, "MeshType", List.of("Brick", "Wedge", "Sphere", "Cylinder", "Head", "Torso", "FileMesh", "SpecialMesh"));
        registerEnum(enumTable, "EasingStyle", List.of("Linear", "Sine", "Back", "Bounce", "Elastic", "Exponential", "Circular", "Cubic", "Quad", "Quart", "Quint"));
        registerEnum(enumTable, "EasingDirection", List.of("In", "Out", "InOut"));
        // Names and values come from the Humanoid state enum, in declaration order.
        Map<String, Integer> humanoidStates = new LinkedHashMap<>();
        for (Humanoid.HumanoidStateType s : Humanoid.HumanoidStateType.values()) {
            humanoidStates.put(s.name, s.value);
        }
        registerEnumWithValues(enumTable, "HumanoidStateType", humanoidStates);
        Map<String, Integer> animPriorities = new LinkedHashMap<>();
        animPriorities.put("Idle", 0);
        animPriorities.put("Movement", 1);
        animPriorities.put("Action", 2);
        animPriorities.put("Action2", 3);
        animPriorities.put("Action3", 4);
        animPriorities.put("Action4", 5);
        // Core is 1000, so values here are not contiguous.
        animPriorities.put("Core", 1000);
        registerEnumWithValues(enumTable, "AnimationPriority", animPriorities);

        try {
            LuaTable enumMeta = new LuaTable();
            // Reading an unregistered enum type such as Enum.Foo creates an empty enum table and
            // stores it in Enum, so later reads return that same table. Its GetEnumItems returns
            // an empty table, and its own __index returns the key itself, so Enum.Foo.Bar is the
            // string "Bar".
            enumMeta.rawset(Constants.INDEX, LibFunction.create((st, tbl, key) -> {
                LuaTable sub = new LuaTable();
                LuaTable emptyItems = new LuaTable();
                LibFunction getItems = LibFunction.create((s1) -> emptyItems);
                sub.rawset("GetEnumItems", getItems);
                sub.rawset("getEnumItems", getItems);
                try {
                    LuaTable subMeta = new LuaTable();
                    subMeta.rawset(Constants.INDEX, LibFunction.create((st2, subTbl, subKey) -> {
                        if ("GetEnumItems".equalsIgnoreCase(subKey.toString())) return getItems;
                        return subKey;
                    }));
                    sub.setMetatable(st, subMeta);
                } catch (Exception ignored) {}
                ((LuaTable)tbl).rawset(key, sub);
                return sub;
            }));
            enumTable.setMetatable(state, enumMeta);
        } catch (Exception ignored) {}

        globals.rawset("Enum", enumTable);
    }
    
    public LuaThread executeScript(String source, String chunkName) throws CompileException, LuaError {
        try {
            String desugared = LuauDesugarer.desugar(source);
            InputStream is = new ByteArrayInputStream(desugared.getBytes(StandardCharsets.UTF_8));
            String chunk = (chunkName != null && (chunkName.startsWith("@") || chunkName.startsWith("="))) ? chunkName : "@" + (chunkName != null ? chunkName : "script.lua");
            LuaFunction func = LoadState.load(state, is, chunk, globals);
            LuaThread thread = new LuaThread(state, func);
            LuaThread.run(thread, NONE);
            return thread;
        } catch (Throwable t) {
            // Every failure, whether compiling or running, is logged as "[ERROR]: [LUA ERROR]
            // message" and then rethrown unchanged to the caller.
            String err = "[LUA ERROR] " + (t.getMessage() != null ? t.getMessage() : t.toString());
            log("[ERROR]", err);
            throw t;
        }
    }
    
    /**
     * The scheduler is advanced first, then Stepped(time, dt), RenderStepped(dt) and Heartbeat(dt)
     * are fired. Stepped therefore sees the clock after this frame's advance. Each step has its
     * own try, so a failure is logged by message or by class name and does not stop the later
     * steps.
     */
    public void update(double deltaTime) {
        try {
            scheduler.update(deltaTime);
        } catch (Exception e) {
            log("[ERROR]", "scheduler: " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
        }
        
        try {
            dataModel.getRunService().stepped.fire(state, ValueFactory.varargsOf(valueOf(scheduler.getCurrentTime()), valueOf(deltaTime)));
        } catch (Exception e) {
            log("[ERROR]", "RunService.Stepped: " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
        }
        
        try {
            dataModel.getRunService().renderStepped.fire(state, ValueFactory.varargsOf(valueOf(deltaTime)));
        } catch (Exception e) {
            log("[ERROR]", "RunService.RenderStepped: " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
        }
        
        try {
            dataModel.getRunService().heartbeat.fire(state, ValueFactory.varargsOf(valueOf(deltaTime)));
        } catch (Exception e) {
            log("[ERROR]", "RunService.Heartbeat: " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
        }
    }

    public DataModel getDataModel() {
        return dataModel;
    }
    
    public CoroutineScheduler getScheduler() {
        return scheduler;
    }
    
    /**
     * Only the scheduler is cleared, and any Throwable from it is dropped. The globals, the Lua
     * state and the listeners are left as they are.
     */
    public void cleanup() {
        try {
            scheduler.clear();
        } catch (Throwable ignored) {}
    }

    /**
     * The checks run in this order: nil; a string, number or boolean as its own text; an Instance
     * as its Name; a wrapped userdata object by its type; a table with __tostring; and finally the
     * value's own toString.
     */
    public static String formatLuaValue(LuaState s, LuaValue val) {
        if (val == null || val.isNil()) return "nil";
        if (val.isString() || val.isNumber() || val instanceof LuaBoolean) {
            return val.toString();
        }
        Instance inst = CobaltBridge.toInstance(val);
        if (inst != null) return inst.getName();
        // The to* converters never return null, so the wrapped object's own type decides.
        Object wrapped = val instanceof LuaUserdata ud ? ud.instance : null;
        // For example Vector3(1, 2, 3) prints as "1.000, 2.000, 3.000". String.format uses the
        // default locale, so the decimal separator follows that locale.
        if (wrapped instanceof Vector3 v3) return String.format("%.3f, %.3f, %.3f", v3.x, v3.y, v3.z);
        if (wrapped instanceof CFrame cf) return cf.toString();
        if (wrapped instanceof Color3 col) return col.toString();
        if (wrapped != null) return wrapped.toString();
        // Tables with a __tostring (enum items, Humanoid states) print through it, as in Lua.
        LuaTable meta = val instanceof LuaTable ? val.getMetatable(s) : null;
        // rawget reads the metatable without going through its own __index, so only a __tostring
        // stored directly in the metatable is used.
        if (meta != null && !meta.rawget(Constants.TOSTRING).isNil()) {
            try {
                return OperationHelper.call(s, meta.rawget(Constants.TOSTRING), val).toString();
            } catch (LuaError ignored) {
                // An erroring __tostring leaves the plain form below.
            }
        }
        return val.toString();
    }
}

/*
 * Lets Lua scripts running in the Cobalt VM read, write and call Java game objects. Math values,
 * signals and Instance objects are wrapped as LuaUserdata whose metatables send field reads,
 * method calls and operators back to Java. Reads on an instance go through one large __index that
 * checks the key against each Java class in a fixed order. Writes go through __newindex into
 * setInstanceProperty. The to* helpers unwrap userdata back into Java values and return a default
 * instead of raising when the value has the wrong kind. Moving the local character's root part
 * through a CFrame, Position or MoveTo write also moves the Minecraft player, by way of
 * checkPlayerTeleport.
 */
package com.garroTo.runtime;

import com.garroTo.client.animation.R6Rig;
import com.garroTo.client.animation.RigSyncManager;
import com.garroTo.roblox.animation.Animation;
import com.garroTo.roblox.animation.AnimationTrack;
import com.garroTo.roblox.animation.Animator;
import com.garroTo.roblox.events.RBXScriptConnection;
import com.garroTo.roblox.events.RBXScriptSignal;
import com.garroTo.roblox.instance.Attachment;
import com.garroTo.roblox.instance.BillboardGui;
import com.garroTo.roblox.instance.BindableEvent;
import com.garroTo.roblox.instance.BodyMovers;
import com.garroTo.roblox.instance.Effects;
import com.garroTo.roblox.instance.GuiObject;
import com.garroTo.roblox.instance.Humanoid;
import com.garroTo.roblox.instance.ImageButton;
import com.garroTo.roblox.instance.ImageLabel;
import com.garroTo.roblox.instance.Instance;
import com.garroTo.roblox.instance.Model;
import com.garroTo.roblox.instance.Motor6D;
import com.garroTo.roblox.instance.Part;
import com.garroTo.roblox.instance.ScriptInstance;
import com.garroTo.roblox.instance.Sound;
import com.garroTo.roblox.instance.SpecialMesh;
import com.garroTo.roblox.instance.TextButton;
import com.garroTo.roblox.instance.TextLabel;
import com.garroTo.roblox.instance.Trail;
import com.garroTo.roblox.instance.Values;
import com.garroTo.roblox.instance.Weld;
import com.garroTo.roblox.math.BrickColor;
import com.garroTo.roblox.math.CFrame;
import com.garroTo.roblox.math.Color3;
import com.garroTo.roblox.math.Ray;
import com.garroTo.roblox.math.UDim2;
import com.garroTo.roblox.math.Vector2;
import com.garroTo.roblox.math.Vector3;
import com.garroTo.roblox.services.AssetInfo;
import com.garroTo.roblox.services.Camera;
import com.garroTo.roblox.services.Debris;
import com.garroTo.roblox.services.MarketplaceService;
import com.garroTo.roblox.services.Mouse;
import com.garroTo.roblox.services.Player;
import com.garroTo.roblox.services.Players;
import com.garroTo.roblox.services.RobloxAssetCache;
import com.garroTo.roblox.services.RunService;
import com.garroTo.roblox.services.Workspace;

import net.minecraft.client.Minecraft;

import org.squiddev.cobalt.LuaError;
import org.squiddev.cobalt.LuaTable;
import org.squiddev.cobalt.LuaValue;
import org.squiddev.cobalt.ValueFactory;

public final class CobaltBridge {
    /**
     * A Lua value as JSON: a table whose keys are 1..n is an array (an empty one too), any other
     * table an object; whole numbers are written without a fraction.
     */
    private static com.google.gson.JsonElement toJson(LuaValue value) throws LuaError {
        // The whole table is walked with next and every value is converted before the code decides
        // between array and object. So every entry is visited once even when the table turns out
        // to be an array.
        if (value instanceof LuaTable table) {
            com.google.gson.JsonObject object = new com.google.gson.JsonObject();
            // The traversal starts from nil and feeds each returned key back into next until next
            // yields a nil key, which is the standard Lua iteration. Keys are turned into text, so
            // numeric keys 1 and 2 become "1" and "2" in the object form.
            for (org.squiddev.cobalt.Varargs entry = table.next(org.squiddev.cobalt.Constants.NIL); !entry.first().isNil(); entry = table.next(entry.first())) {
                object.add(entry.first().toString(), toJson(entry.arg(2)));
            }
            // The table counts as an array only when its entry count equals its border length.
            // {10, 20} has 2 entries and length 2, so it becomes [10,20]. {10, 20, x = 1} has 3
            // entries but length 2, so the object built above is returned. An empty table has 0 of
            // each and becomes [].
            if (object.size() != table.length()) return object;
            com.google.gson.JsonArray array = new com.google.gson.JsonArray();
            // The array is built again from rawget 1..n, so each element is converted a second
            // time in index order. The object built above is discarded.
            for (int i = 1; i <= table.length(); i++) array.add(toJson(table.rawget(i)));
            return array;
        }
        // Values that are not tables are chosen by their Lua type name. Functions, userdata and
        // threads fall to the default branch and are written as their tostring text.
        return switch (value.typeName()) {
            case "nil" -> com.google.gson.JsonNull.INSTANCE;
            case "boolean" -> new com.google.gson.JsonPrimitive(value.toBoolean());
            // A whole number whose magnitude is below 1e15 becomes a long, so 3.0 is written as 3.
            // Values like 2.5 or 1e16 stay doubles. The bound keeps the cast well inside the range
            // where a double holds every integer exactly, so the long equals the double.
            case "number" -> value.toDouble() == Math.rint(value.toDouble()) && Math.abs(value.toDouble()) < 1e15
                    ? new com.google.gson.JsonPrimitive((long) value.toDouble()) : new com.google.gson.JsonPrimitive(value.toDouble());
            default -> new com.google.gson.JsonPrimitive(value.toString());
        };
    }

    /**
     * Utility method to abstract rawset call which throws a checked LuaError in Cobalt's LuaTable.
     */
    public static void rawset(LuaTable table, String key, LuaValue val) {
        // Cobalt's rawset with a LuaValue key declares the checked LuaError. Rethrowing it
        // unchecked lets the many lambdas that build metatables call this without their own try
        // blocks.
        try {
            table.rawset(ValueFactory.valueOf(key), val);
        } catch (LuaError e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * This integer-key overload fills the 1-based array tables returned by GetChildren,
     * GetDescendants, GetPlayers and GetPlayingAnimationTracks.
     */
    public static void rawset(LuaTable table, int key, LuaValue val) {
        table.rawset(key, val);
    }

    /**
     * Holds the one Vector3 metatable. It is built on the first wrap and then shared by every
     * Vector3 userdata in every LuaState, and it is only read or written inside the synchronized
     * getter below.
     */
    private static org.squiddev.cobalt.LuaTable vector3Metatable = null;

    /**
     * Synchronized so that two threads wrapping their first Vector3 at the same time do not build
     * two tables. The state argument is not used to build the table, because each closure uses the
     * state it is called with.
     */
    private static synchronized org.squiddev.cobalt.LuaTable getVector3Metatable(org.squiddev.cobalt.LuaState state) {
        if (vector3Metatable != null) {
            return vector3Metatable;
        }
        org.squiddev.cobalt.LuaTable mt = new org.squiddev.cobalt.LuaTable();
        // This handler serves both fields and methods. A field key returns a number or a new
        // vector. A method key returns a fresh function that has captured the vector read here. So
        // v:Dot(w) first indexes "Dot", then calls the returned closure with v and w.
        rawset(mt, "__index", org.squiddev.cobalt.function.LibFunction.create((s, self, arg) -> {
            // self is unwrapped again on every lookup. A self that is not a Vector3 becomes
            // Vector3.ZERO rather than an error.
            Vector3 v = toVector3(self);
            // checkString raises a Lua error when the key is not a string, so numeric indexing
            // such as v[1] fails instead of returning nil.
            String key = arg.checkString();
            switch (key) {
                case "x":
                case "X":
                    // Each field accepts both a lower-case and a capitalised spelling, as do the
                    // method names below.
                    return org.squiddev.cobalt.ValueFactory.valueOf(v.x);
                case "y":
                case "Y":
                    return org.squiddev.cobalt.ValueFactory.valueOf(v.y);
                case "z":
                case "Z":
                    return org.squiddev.cobalt.ValueFactory.valueOf(v.z);
                case "magnitude":
                case "Magnitude":
                    return org.squiddev.cobalt.ValueFactory.valueOf(v.magnitude());
                case "unit":
                case "Unit":
                    // Unit returns a newly wrapped vector built by Vector3.unit. The captured v is
                    // not changed.
                    return wrapVector3(s, v.unit());
                case "Dot":
                case "dot":
                    // The returned closure ignores self2 and uses the captured v. So a Dot
                    // function read from one vector and then called with another vector as self
                    // still uses the first vector.
                    return org.squiddev.cobalt.function.LibFunction.create((s2, self2, other) -> {
                        return org.squiddev.cobalt.ValueFactory.valueOf(v.dot(toVector3(other)));
                    });
                case "Cross":
                case "cross":
                    return org.squiddev.cobalt.function.LibFunction.create((s2, self2, other) -> {
                        return wrapVector3(s2, v.cross(toVector3(other)));
                    });
                case "Lerp":
                case "lerp":
                    return org.squiddev.cobalt.function.LibFunction.create((s2, self2, other, alpha) -> {
                        return wrapVector3(s2, v.lerp(toVector3(other), alpha.checkDouble()));
                    });
                case "components":
                case "Components":
                case "GetComponents":
                case "getComponents":
                    // createV returns the three numbers as multiple results, so local x, y, z =
                    // v:GetComponents() unpacks them directly.
                    return org.squiddev.cobalt.function.LibFunction.createV((s2, args) -> {
                        return org.squiddev.cobalt.ValueFactory.varargsOf(
                                org.squiddev.cobalt.ValueFactory.valueOf(v.x),
                                org.squiddev.cobalt.ValueFactory.valueOf(v.y),
                                org.squiddev.cobalt.ValueFactory.valueOf(v.z));
                    });
                case "isA":
                case "IsA":
                    return org.squiddev.cobalt.function.LibFunction.create((s2, self2, classVal) -> {
                        // The check only succeeds for the class name Vector3, compared without
                        // case. "vector3" is true and "Instance" is false.
                        return org.squiddev.cobalt.ValueFactory.valueOf("Vector3".equalsIgnoreCase(classVal.checkString()));
                    });
                case "FuzzyEq":
                case "fuzzyEq":
                    return org.squiddev.cobalt.function.LibFunction.create((s2, self2, other, epsilon) -> {
                        Vector3 vOther = toVector3(other);
                        // A nil epsilon defaults to 0.00001, and every axis must differ by no more
                        // than eps. With the default, (0,0,0) and (0.000005,0,0) are equal, but
                        // (0,0,0) and (0.0001,0,0) are not.
                        double eps = epsilon.isNil() ? 0.00001 : epsilon.checkDouble();
                        return org.squiddev.cobalt.ValueFactory.valueOf(
                                Math.abs(v.x - vOther.x) <= eps &&
                                Math.abs(v.y - vOther.y) <= eps &&
                                Math.abs(v.z - vOther.z) <= eps);
                    });
                case "Min":
                case "min":
                    return org.squiddev.cobalt.function.LibFunction.create((s2, self2, other) -> {
                        Vector3 vOther = toVector3(other);
                        // Min and Max work per component. (1,5,3):Min((4,2,6)) gives (1,2,3), and
                        // Max of the same pair gives (4,5,6).
                        return wrapVector3(s2, new Vector3(
                                Math.min(v.x, vOther.x),
                                Math.min(v.y, vOther.y),
                                Math.min(v.z, vOther.z)));
                    });
                case "Max":
                case "max":
                    return org.squiddev.cobalt.function.LibFunction.create((s2, self2, other) -> {
                        Vector3 vOther = toVector3(other);
                        return wrapVector3(s2, new Vector3(
                                Math.max(v.x, vOther.x),
                                Math.max(v.y, vOther.y),
                                Math.max(v.z, vOther.z)));
                    });
                case "Abs":
                case "abs":
                    return org.squiddev.cobalt.function.LibFunction.create((s2, self2) -> {
                        return wrapVector3(s2, new Vector3(Math.abs(v.x), Math.abs(v.y), Math.abs(v.z)));
                    });
                case "Floor":
                case "floor":
                    return org.squiddev.cobalt.function.LibFunction.create((s2, self2) -> {
                        return wrapVector3(s2, new Vector3(Math.floor(v.x), Math.floor(v.y), Math.floor(v.z)));
                    });
                case "Ceil":
                case "ceil":
                    return org.squiddev.cobalt.function.LibFunction.create((s2, self2) -> {
                        return wrapVector3(s2, new Vector3(Math.ceil(v.x), Math.ceil(v.y), Math.ceil(v.z)));
                    });
                default:
                    // An unknown key returns nil instead of raising, so a misspelled method name
                    // only fails when the nil is called.
                    return org.squiddev.cobalt.Constants.NIL;
            }
        }));
        // Every arithmetic metamethod unwraps both sides with toVector3. An operand that is not a
        // vector, other than the scalar cases below, is silently read as the zero vector.
        rawset(mt, "__add", org.squiddev.cobalt.function.LibFunction.create((s, a_raw, b_raw) -> {
            return wrapVector3(s, toVector3(a_raw).add(toVector3(b_raw)));
        }));
        rawset(mt, "__sub", org.squiddev.cobalt.function.LibFunction.create((s, a_raw, b_raw) -> {
            return wrapVector3(s, toVector3(a_raw).sub(toVector3(b_raw)));
        }));
        rawset(mt, "__mul", org.squiddev.cobalt.function.LibFunction.create((s, a_raw, b_raw) -> {
            // Scalar multiplication works on either side, so 2 * v and v * 2 both scale v. When
            // both sides are vectors, Vector3.mul multiplies them per component.
            if (a_raw.isNumber())
                return wrapVector3(s, toVector3(b_raw).mul(a_raw.toDouble()));
            if (b_raw.isNumber())
                return wrapVector3(s, toVector3(a_raw).mul(b_raw.toDouble()));
            return wrapVector3(s, toVector3(a_raw).mul(toVector3(b_raw)));
        }));
        rawset(mt, "__div", org.squiddev.cobalt.function.LibFunction.create((s, a_raw, b_raw) -> {
            // Only a number on the right is treated as a scalar divisor: v / 2 halves v. Any other
            // right operand is read as a vector and divided per component.
            if (b_raw.isNumber())
                return wrapVector3(s, toVector3(a_raw).div(b_raw.toDouble()));
            return wrapVector3(s, toVector3(a_raw).div(toVector3(b_raw)));
        }));
        rawset(mt, "__unm", org.squiddev.cobalt.function.LibFunction.create((s, a_raw) -> {
            return wrapVector3(s, toVector3(a_raw).negate());
        }));
        // Every Vector3 carries this one cached metatable, so any two Vector3 values reach this
        // handler. Equality is left to Vector3.equals, even though every wrap creates a separate
        // userdata.
        rawset(mt, "__eq", org.squiddev.cobalt.function.LibFunction.create((s, a_raw, b_raw) -> {
            return org.squiddev.cobalt.ValueFactory
                    .valueOf(toVector3(a_raw).equals(toVector3(b_raw)));
        }));
        rawset(mt, "__tostring", org.squiddev.cobalt.function.LibFunction.create((s, a_raw) -> {
            return org.squiddev.cobalt.ValueFactory.valueOf(toVector3(a_raw).toString());
        }));
        // The table is stored in the static field only after all metamethods are set. Another
        // caller waiting on the lock therefore never sees a half-filled metatable.
        vector3Metatable = mt;
        return mt;
    }

    /**
     * A null vector becomes Vector3.ZERO, so a Java getter that returns null still gives Lua a
     * usable value. Each call creates a new userdata, and it gets the shared cached metatable.
     */
    public static org.squiddev.cobalt.LuaUserdata wrapVector3(org.squiddev.cobalt.LuaState state,
            Vector3 v) {
        if (v == null)
            v = Vector3.ZERO;
        org.squiddev.cobalt.LuaUserdata ud = new org.squiddev.cobalt.LuaUserdata(v);
        ud.setMetatable(state, getVector3Metatable(state));
        return ud;
    }

    /**
     * Returns the wrapped Vector3 reference itself. Every other value, including nil, numbers and
     * tables, gives Vector3.ZERO, so this never returns null.
     */
    public static Vector3 toVector3(org.squiddev.cobalt.LuaValue v) {
        if (v instanceof org.squiddev.cobalt.LuaUserdata) {
            Object inst = ((org.squiddev.cobalt.LuaUserdata) v).instance;
            if (inst instanceof Vector3) {
                return (Vector3) inst;
            }
        }
        return Vector3.ZERO;
    }

    /**
     * Holds the one CFrame metatable. It uses the same lazy, lock-guarded build as the Vector3
     * metatable and is shared by all CFrame userdata.
     */
    private static org.squiddev.cobalt.LuaTable cframeMetatable = null;

    private static synchronized org.squiddev.cobalt.LuaTable getCFrameMetatable(org.squiddev.cobalt.LuaState state) {
        if (cframeMetatable != null) {
            return cframeMetatable;
        }
        org.squiddev.cobalt.LuaTable mt = new org.squiddev.cobalt.LuaTable();
        // x, y and z read the translation directly. p, Position and position return that same
        // translation as a wrapped Vector3.
        rawset(mt, "__index", org.squiddev.cobalt.function.LibFunction.create((s, self, arg) -> {
            CFrame cf = toCFrame(self);
            String key = arg.checkString();
            switch (key) {
                case "x":
                case "X":
                    return org.squiddev.cobalt.ValueFactory.valueOf(cf.x);
                case "y":
                case "Y":
                    return org.squiddev.cobalt.ValueFactory.valueOf(cf.y);
                case "z":
                case "Z":
                    return org.squiddev.cobalt.ValueFactory.valueOf(cf.z);
                case "p":
                case "Position":
                case "position":
                    return wrapVector3(s, cf.getPosition());
                case "lookVector":
                case "LookVector":
                    // The direction vectors come from CFrame getters and are wrapped as new
                    // Vector3 userdata on every read.
                    return wrapVector3(s, cf.getLookVector());
                case "rightVector":
                case "RightVector":
                    return wrapVector3(s, cf.getRightVector());
                case "upVector":
                case "UpVector":
                    return wrapVector3(s, cf.getUpVector());
                case "lerp":
                case "Lerp":
                    return org.squiddev.cobalt.function.LibFunction.create((s2, self2, other, alpha) -> {
                        // Lerp and the space conversions return closures that have captured cf.
                        // Each call returns a new wrapped CFrame, and the argument is read through
                        // toCFrame, so a value that is not a CFrame acts as the identity.
                        return wrapCFrame(s2, cf.lerp(toCFrame(other), alpha.checkDouble()));
                    });
                case "inverse":
                case "Inverse":
                    return org.squiddev.cobalt.function.LibFunction.create((s2, self2) -> {
                        return wrapCFrame(s2, cf.inverse());
                    });
                case "toWorldSpace":
                case "ToWorldSpace":
                    return org.squiddev.cobalt.function.LibFunction.create((s2, self2, other) -> {
                        return wrapCFrame(s2, cf.toWorldSpace(toCFrame(other)));
                    });
                case "toObjectSpace":
                case "ToObjectSpace":
                    return org.squiddev.cobalt.function.LibFunction.create((s2, self2, other) -> {
                        return wrapCFrame(s2, cf.toObjectSpace(toCFrame(other)));
                    });
                // The point conversions take and return a Vector3, while toWorldSpace and
                // toObjectSpace take and return a CFrame.
                case "pointToWorldSpace":
                case "PointToWorldSpace":
                    return org.squiddev.cobalt.function.LibFunction.create((s2, self2, other) -> {
                        return wrapVector3(s2, cf.pointToWorldSpace(toVector3(other)));
                    });
                case "pointToObjectSpace":
                case "PointToObjectSpace":
                    return org.squiddev.cobalt.function.LibFunction.create((s2, self2, other) -> {
                        return wrapVector3(s2, cf.pointToObjectSpace(toVector3(other)));
                    });
                case "components":
                case "Components":
                case "GetComponents":
                case "getComponents":
                    return org.squiddev.cobalt.function.LibFunction.createV((s2, args) -> {
                        // cf.components() is read as twelve numbers, and all twelve are returned
                        // as multiple results in the order that method gives.
                        double[] c = cf.components();
                        org.squiddev.cobalt.LuaValue[] vals = new org.squiddev.cobalt.LuaValue[12];
                        for (int i = 0; i < 12; i++)
                            vals[i] = org.squiddev.cobalt.ValueFactory.valueOf(c[i]);
                        return org.squiddev.cobalt.ValueFactory.varargsOf(vals);
                    });
                // The orientation aliases and the YXZ extractor use one formula, computed straight
                // from the matrix entries r12, r02, r22, r10 and r11. The asin argument is clamped
                // to [-1, 1], so a rounding result such as 1.0000001 gives π/2 instead of NaN.
                case "toEulerAnglesYXZ":
                case "ToEulerAnglesYXZ":
                case "toOrientation":
                case "ToOrientation":
                    // The angles of Y * X * Z, the order fromEulerAnglesYXZ composes them in.
                    return org.squiddev.cobalt.function.LibFunction.createV((s2, args) -> org.squiddev.cobalt.ValueFactory.varargsOf(
                            org.squiddev.cobalt.ValueFactory.valueOf(Math.asin(Math.clamp(-cf.r12, -1.0, 1.0))),
                            org.squiddev.cobalt.ValueFactory.valueOf(Math.atan2(cf.r02, cf.r22)),
                            org.squiddev.cobalt.ValueFactory.valueOf(Math.atan2(cf.r10, cf.r11))));
                case "toEulerAnglesXYZ":
                case "ToEulerAnglesXYZ":
                    return org.squiddev.cobalt.function.LibFunction.createV((s2, args) -> {
                        // The XYZ order is left to CFrame.toEulerAnglesXYZ, whose three angles are
                        // returned as multiple results.
                        double[] angles = cf.toEulerAnglesXYZ();
                        return org.squiddev.cobalt.ValueFactory.varargsOf(
                                org.squiddev.cobalt.ValueFactory.valueOf(angles[0]),
                                org.squiddev.cobalt.ValueFactory.valueOf(angles[1]),
                                org.squiddev.cobalt.ValueFactory.valueOf(angles[2]));
                    });
                default:
                    return org.squiddev.cobalt.Constants.NIL;
            }
        }));
        // A CFrame times a Vector3 transforms the point and returns a Vector3. A CFrame times a
        // CFrame composes them and returns a CFrame. Any other right operand is read as
        // CFrame.IDENTITY.
        rawset(mt, "__mul", org.squiddev.cobalt.function.LibFunction.create((s, a_raw, b_raw) -> {
            CFrame a = toCFrame(a_raw);
            if (b_raw instanceof org.squiddev.cobalt.LuaUserdata) {
                Object bInst = ((org.squiddev.cobalt.LuaUserdata) b_raw).instance;
                if (bInst instanceof Vector3) {
                    return wrapVector3(s, a.mul((Vector3) bInst));
                }
            }
            return wrapCFrame(s, a.mul(toCFrame(b_raw)));
        }));
        // Adding or subtracting moves the CFrame by a Vector3. The right side is always read with
        // toVector3, so a number there counts as zero.
        rawset(mt, "__add", org.squiddev.cobalt.function.LibFunction.create((s, a_raw, b_raw) -> {
            return wrapCFrame(s, toCFrame(a_raw).add(toVector3(b_raw)));
        }));
        rawset(mt, "__sub", org.squiddev.cobalt.function.LibFunction.create((s, a_raw, b_raw) -> {
            return wrapCFrame(s, toCFrame(a_raw).sub(toVector3(b_raw)));
        }));
        rawset(mt, "__eq", org.squiddev.cobalt.function.LibFunction.create((s, a_raw, b_raw) -> {
            return org.squiddev.cobalt.ValueFactory
                    .valueOf(toCFrame(a_raw).equals(toCFrame(b_raw)));
        }));
        rawset(mt, "__tostring", org.squiddev.cobalt.function.LibFunction.create((s, a_raw) -> {
            return org.squiddev.cobalt.ValueFactory.valueOf(toCFrame(a_raw).toString());
        }));
        cframeMetatable = mt;
        return mt;
    }

    /**
     * A null CFrame becomes CFrame.IDENTITY. Each call creates a new userdata that gets the shared
     * cached metatable.
     */
    public static org.squiddev.cobalt.LuaUserdata wrapCFrame(org.squiddev.cobalt.LuaState state,
            CFrame cf) {
        if (cf == null)
            cf = CFrame.IDENTITY;
        org.squiddev.cobalt.LuaUserdata ud = new org.squiddev.cobalt.LuaUserdata(cf);
        ud.setMetatable(state, getCFrameMetatable(state));
        return ud;
    }

    /**
     * Returns the wrapped CFrame reference, or CFrame.IDENTITY for anything else, so this never
     * returns null.
     */
    public static CFrame toCFrame(org.squiddev.cobalt.LuaValue v) {
        if (v instanceof org.squiddev.cobalt.LuaUserdata) {
            Object inst = ((org.squiddev.cobalt.LuaUserdata) v).instance;
            if (inst instanceof CFrame) {
                return (CFrame) inst;
            }
        }
        return CFrame.IDENTITY;
    }

    /**
     * Unlike Vector3 and CFrame, each Color3 wrap builds its own metatable, with only __index and
     * __tostring. With no __eq, two wraps of the same colour compare by identity in Lua.
     */
    public static org.squiddev.cobalt.LuaUserdata wrapColor3(org.squiddev.cobalt.LuaState state,
            Color3 c) {
        org.squiddev.cobalt.LuaUserdata ud = new org.squiddev.cobalt.LuaUserdata(c);
        org.squiddev.cobalt.LuaTable mt = new org.squiddev.cobalt.LuaTable();
        rawset(mt, "__index", org.squiddev.cobalt.function.LibFunction.create((s, self, arg) -> {
            // The colour is read from self on every access rather than captured. A self whose
            // instance is not a Color3, such as a wrapped null, reads as Color3.WHITE.
            Color3 c2 = toColor3(self);
            String key = arg.checkString();
            switch (key) {
                case "r":
                case "R":
                    // The r, g and b components are returned exactly as Color3 stores them, with
                    // no scaling.
                    return org.squiddev.cobalt.ValueFactory.valueOf(c2.r);
                case "g":
                case "G":
                    return org.squiddev.cobalt.ValueFactory.valueOf(c2.g);
                case "b":
                case "B":
                    return org.squiddev.cobalt.ValueFactory.valueOf(c2.b);
                case "lerp":
                case "Lerp":
                    return org.squiddev.cobalt.function.LibFunction.create((s2, self2, other, alpha) -> {
                        // Lerp returns a function that blends the captured colour toward the
                        // argument. An argument that is not a Color3 blends toward white.
                        return wrapColor3(s2, c2.lerp(toColor3(other), alpha.checkDouble()));
                    });
                default:
                    return org.squiddev.cobalt.Constants.NIL;
            }
        }));
        rawset(mt, "__tostring", org.squiddev.cobalt.function.LibFunction.create((s, a_raw) -> {
            return org.squiddev.cobalt.ValueFactory.valueOf(toColor3(a_raw).toString());
        }));
        ud.setMetatable(state, mt);
        return ud;
    }

    /**
     * Returns the wrapped Color3, or Color3.WHITE for every other value.
     */
    public static Color3 toColor3(org.squiddev.cobalt.LuaValue v) {
        if (v instanceof org.squiddev.cobalt.LuaUserdata) {
            Object inst = ((org.squiddev.cobalt.LuaUserdata) v).instance;
            if (inst instanceof Color3) {
                return (Color3) inst;
            }
        }
        return Color3.WHITE;
    }

    /**
     * Each BrickColor wrap builds its own metatable. Color returns a newly wrapped Color3 on each
     * read, while r, g and b read straight through getColor.
     */
    public static org.squiddev.cobalt.LuaUserdata wrapBrickColor(org.squiddev.cobalt.LuaState state,
            BrickColor bc) {
        org.squiddev.cobalt.LuaUserdata ud = new org.squiddev.cobalt.LuaUserdata(bc);
        org.squiddev.cobalt.LuaTable mt = new org.squiddev.cobalt.LuaTable();
        rawset(mt, "__index", org.squiddev.cobalt.function.LibFunction.create((s, self, arg) -> {
            // self is unwrapped with toBrickColor. A BrickColor userdata is returned as is, and a
            // null inside falls through to the number and string checks.
            BrickColor b = toBrickColor(self);
            String key = arg.checkString();
            switch (key) {
                case "Color":
                case "color":
                    return wrapColor3(s, b.getColor());
                case "Name":
                case "name":
                    return org.squiddev.cobalt.ValueFactory.valueOf(b.getName());
                case "Number":
                case "number":
                    return org.squiddev.cobalt.ValueFactory.valueOf(b.getNumber());
                case "r":
                case "R":
                    return org.squiddev.cobalt.ValueFactory.valueOf(b.getColor().r);
                case "g":
                case "G":
                    return org.squiddev.cobalt.ValueFactory.valueOf(b.getColor().g);
                case "b":
                case "B":
                    return org.squiddev.cobalt.ValueFactory.valueOf(b.getColor().b);
                default:
                    return org.squiddev.cobalt.Constants.NIL;
            }
        }));
        rawset(mt, "__tostring", org.squiddev.cobalt.function.LibFunction.create((s, a_raw) -> {
            // tostring gives the palette name, so print(part.BrickColor) prints the same text as
            // reading .Name.
            return org.squiddev.cobalt.ValueFactory.valueOf(toBrickColor(a_raw).getName());
        }));
        ud.setMetatable(state, mt);
        return ud;
    }

    /**
     * Each NumberRange wrap has its own metatable that exposes only Min and Max, in either
     * spelling.
     */
    public static org.squiddev.cobalt.LuaUserdata wrapNumberRange(
            org.squiddev.cobalt.LuaState state,
            com.garroTo.roblox.math.NumberRange nr) {
        org.squiddev.cobalt.LuaUserdata ud = new org.squiddev.cobalt.LuaUserdata(nr);
        org.squiddev.cobalt.LuaTable mt = new org.squiddev.cobalt.LuaTable();
        rawset(mt, "__index", org.squiddev.cobalt.function.LibFunction.create((s, self, arg) -> {
            com.garroTo.roblox.math.NumberRange r = toNumberRange(self);
            String key = arg.checkString();
            switch (key) {
                case "Min":
                case "min":
                    return org.squiddev.cobalt.ValueFactory.valueOf(r.min);
                case "Max":
                case "max":
                    return org.squiddev.cobalt.ValueFactory.valueOf(r.max);
                default:
                    return org.squiddev.cobalt.Constants.NIL;
            }
        }));
        rawset(mt, "__tostring",
                org.squiddev.cobalt.function.LibFunction.create((s, a_raw) -> {
                    // The text is min and max joined by a comma, so a range from 1 to 3 prints as
                    // "1.0, 3.0".
                    com.garroTo.roblox.math.NumberRange r = toNumberRange(a_raw);
                    return org.squiddev.cobalt.ValueFactory
                            .valueOf(r.min + ", " + r.max);
                }));
        ud.setMetatable(state, mt);
        return ud;
    }

    /**
     * Returns the wrapped NumberRange. A plain number n becomes the range n..n, so 5 gives 5..5.
     * Anything else gives 0..0.
     */
    public static com.garroTo.roblox.math.NumberRange toNumberRange(
            org.squiddev.cobalt.LuaValue v) {
        if (v instanceof org.squiddev.cobalt.LuaUserdata) {
            Object inst = ((org.squiddev.cobalt.LuaUserdata) v).instance;
            if (inst instanceof com.garroTo.roblox.math.NumberRange) {
                return (com.garroTo.roblox.math.NumberRange) inst;
            }
        }
        if (v != null && v.isNumber()) {
            double d = v.toDouble();
            return new com.garroTo.roblox.math.NumberRange(d, d);
        }
        return new com.garroTo.roblox.math.NumberRange(0.0, 0.0);
    }

    /**
     * Reduces an enum value in any of several forms to the bare item name that the setters store.
     */
    public static String toEnumString(org.squiddev.cobalt.LuaValue v) {
        if (v == null || v.isNil()) {
            return "";
        }
        // For a string, only the text after the last dot is kept, so "Enum.Material.Plastic"
        // becomes "Plastic" and "Plastic" stays as it is.
        if (v.isString()) {
            String s = v.toString();
            int dot = s.lastIndexOf('.');
            return dot != -1 ? s.substring(dot + 1) : s;
        }
        // Numbers go through the fixed table below. A number not listed there becomes its decimal
        // text, so 4 gives "4".
        if (v.isNumber()) {
            int val = v.toInteger();
            switch (val) {
                case 0: return "Head";
                case 1: return "Cylinder";
                case 2: return "Wedge";
                case 3: return "Sphere";
                case 6: return "Torso";
                default: return String.valueOf(val);
            }
        }
        // Enum-item tables are read raw. A Name entry wins. Failing that, a numeric Value goes
        // through the number table, so {Value = 3} gives "Sphere".
        if (v instanceof org.squiddev.cobalt.LuaTable) {
            try {
                org.squiddev.cobalt.LuaTable tbl = (org.squiddev.cobalt.LuaTable) v;
                org.squiddev.cobalt.LuaValue nameVal = tbl.rawget("Name");
                if (nameVal != null && !nameVal.isNil()) {
                    return nameVal.toString();
                }
                org.squiddev.cobalt.LuaValue valVal = tbl.rawget("Value");
                if (valVal != null && valVal.isNumber()) {
                    return toEnumString(valVal);
                }
            } catch (Exception e) {}
        }
        // Booleans, userdata and tables without Name or Value use their tostring text, trimmed
        // after the last dot in the same way as strings.
        String s = v.toString();
        int dot = s.lastIndexOf('.');
        return dot != -1 ? s.substring(dot + 1) : s;
    }

    /**
     * Turns the many ways a script may name a humanoid state into a HumanoidStateType. Nil gives
     * Running, and numbers are looked up with fromValue.
     */
    public static com.garroTo.roblox.instance.Humanoid.HumanoidStateType toHumanoidStateType(org.squiddev.cobalt.LuaValue v) {
        if (v == null || v.isNil()) {
            return com.garroTo.roblox.instance.Humanoid.HumanoidStateType.Running;
        }
        if (v.isNumber()) {
            return com.garroTo.roblox.instance.Humanoid.HumanoidStateType.fromValue(v.toInteger());
        }
        // Tables are read like Enum items: Name goes to fromName, and otherwise a numeric Value
        // goes to fromValue. Read errors are swallowed.
        if (v instanceof org.squiddev.cobalt.LuaTable) {
            try {
                org.squiddev.cobalt.LuaTable tbl = (org.squiddev.cobalt.LuaTable) v;
                org.squiddev.cobalt.LuaValue nameVal = tbl.rawget("Name");
                if (nameVal != null && !nameVal.isNil()) {
                    return com.garroTo.roblox.instance.Humanoid.HumanoidStateType.fromName(nameVal.toString());
                }
                org.squiddev.cobalt.LuaValue valVal = tbl.rawget("Value");
                if (valVal != null && !valVal.isNil() && valVal.isNumber()) {
                    return com.garroTo.roblox.instance.Humanoid.HumanoidStateType.fromValue(valVal.toInteger());
                }
            } catch (Exception e) {}
        }
        // Strings and any other values pass their full text to fromName. Unlike toEnumString, no
        // prefix is trimmed here.
        return com.garroTo.roblox.instance.Humanoid.HumanoidStateType.fromName(v.toString());
    }

    /**
     * The one __eq of every enum item, so that Lua calls it for any two items (it does so only
     * when both sides share the handler). Items are equal when Name and Value match.
     */
    public static final org.squiddev.cobalt.function.LibFunction ENUM_ITEM_EQ = org.squiddev.cobalt.function.LibFunction.create(
            (s, a, b) -> org.squiddev.cobalt.ValueFactory.valueOf(
                    a instanceof org.squiddev.cobalt.LuaTable ta && b instanceof org.squiddev.cobalt.LuaTable tb
                            && ta.rawget("Name").toString().equalsIgnoreCase(tb.rawget("Name").toString())
                            && ta.rawget("Value").toDouble() == tb.rawget("Value").toDouble()));

    /**
     * Builds a plain table with Name and Value, the same shape that toHumanoidStateType reads, so
     * the result of GetState can be passed straight to ChangeState.
     */
    public static org.squiddev.cobalt.LuaValue wrapHumanoidState(org.squiddev.cobalt.LuaState s, com.garroTo.roblox.instance.Humanoid.HumanoidStateType state) {
        org.squiddev.cobalt.LuaTable obj = new org.squiddev.cobalt.LuaTable();
        obj.rawset("Name", org.squiddev.cobalt.ValueFactory.valueOf(state.name));
        obj.rawset("Value", org.squiddev.cobalt.ValueFactory.valueOf(state.value));
        try {
            org.squiddev.cobalt.LuaTable meta = new org.squiddev.cobalt.LuaTable();
            // The tostring closure captures state rather than reading the table, so it always
            // prints "Enum.HumanoidStateType." followed by the original name.
            meta.rawset(org.squiddev.cobalt.Constants.TOSTRING, org.squiddev.cobalt.function.LibFunction.create((s2) -> {
                return org.squiddev.cobalt.ValueFactory.valueOf("Enum.HumanoidStateType." + state.name);
            }));
            // Using the shared ENUM_ITEM_EQ lets two separately built items of the same state
            // compare equal with ==.
            meta.rawset(org.squiddev.cobalt.Constants.EQ, ENUM_ITEM_EQ);
            obj.setMetatable(s, meta);
        } catch (Exception e) {}
        return obj;
    }

    /**
     * A wrapped BrickColor is returned as is. Integral numbers are looked up by palette number,
     * and other strings by name.
     */
    public static BrickColor toBrickColor(org.squiddev.cobalt.LuaValue v) {
        if (v instanceof org.squiddev.cobalt.LuaUserdata) {
            Object inst = ((org.squiddev.cobalt.LuaUserdata) v).instance;
            if (inst instanceof BrickColor) {
                return (BrickColor) inst;
            }
        }
        if (v.isNumber() && v.toDouble() == Math.floor(v.toDouble())) {
            return BrickColor.fromNumber(v.toInteger());
        }
        if (v.isString()) {
            return BrickColor.fromName(v.toString());
        }
        // Every other value, such as a fractional number or a table, gives MEDIUM_STONE_GREY.
        return BrickColor.MEDIUM_STONE_GREY;
    }

    /**
     * Converts a Lua value to a double without raising. Nil gives the default, numbers pass
     * through, and booleans become 1.0 or 0.0.
     */
    public static double safeToDouble(org.squiddev.cobalt.LuaValue v, double defaultVal) {
        if (v == null || v.isNil())
            return defaultVal;
        if (v.isNumber())
            return v.toDouble();
        if (v instanceof org.squiddev.cobalt.LuaBoolean)
            return v.toBoolean() ? 1.0 : 0.0;
        // Other strings are parsed with Double.parseDouble, so "2.5" gives 2.5 and "fast" gives
        // the default. Tables and userdata also give the default.
        if (v.isString()) {
            try {
                return Double.parseDouble(v.toString());
            } catch (Exception e) {
                return defaultVal;
            }
        }
        return defaultVal;
    }

    /**
     * Converts a Lua value to a boolean without raising. Nil gives the default, and a number is
     * true unless it is 0.
     */
    public static boolean safeToBoolean(org.squiddev.cobalt.LuaValue v, boolean defaultVal) {
        if (v == null || v.isNil())
            return defaultVal;
        if (v instanceof org.squiddev.cobalt.LuaBoolean)
            return v.toBoolean();
        if (v.isNumber())
            return v.toDouble() != 0.0;
        // A string is true only when it is "true" in any case. "yes" or "1" give false, not the
        // default.
        if (v.isString())
            return "true".equalsIgnoreCase(v.toString());
        return defaultVal;
    }

    /**
     * Each wrap builds a metatable whose closures capture the Java signal, so the handler never
     * reads self. Instance properties wrap their signal again on every read, so each read is a new
     * Lua value that feeds the same Java signal.
     */
    public static org.squiddev.cobalt.LuaUserdata wrapSignal(org.squiddev.cobalt.LuaState state,
            RBXScriptSignal signal) {
        org.squiddev.cobalt.LuaUserdata ud = new org.squiddev.cobalt.LuaUserdata(signal);
        org.squiddev.cobalt.LuaTable mt = new org.squiddev.cobalt.LuaTable();
        rawset(mt, "__index", org.squiddev.cobalt.function.LibFunction.create((s, self, arg) -> {
            String key = arg.checkString();
            switch (key) {
                case "connect":
                case "Connect":
                    return org.squiddev.cobalt.function.LibFunction.create((s2, self2, func) -> {
                        // The handler is passed to signal.connect without a type check. The
                        // returned connection is wrapped so Lua can call Disconnect on it.
                        RBXScriptConnection conn = signal.connect(func);
                        return wrapConnection(s2, conn);
                    });
                case "wait":
                case "Wait":
                    // Wait returns a RobloxYieldFunction that registers the calling Lua thread
                    // with addWaiter, so the thread is handed to the signal at the moment Wait is
                    // called.
                    return new RobloxYieldFunction((s2, args) -> signal.addWaiter(s2.getCurrentThread()));
                default:
                    return org.squiddev.cobalt.Constants.NIL;
            }
        }));
        ud.setMetatable(state, mt);
        return ud;
    }

    /**
     * A connection only exposes Disconnect. Every other key, including Connected, reads as nil.
     */
    public static org.squiddev.cobalt.LuaUserdata wrapConnection(
            org.squiddev.cobalt.LuaState state, RBXScriptConnection conn) {
        org.squiddev.cobalt.LuaUserdata ud = new org.squiddev.cobalt.LuaUserdata(conn);
        org.squiddev.cobalt.LuaTable mt = new org.squiddev.cobalt.LuaTable();
        rawset(mt, "__index", org.squiddev.cobalt.function.LibFunction.create((s, self, arg) -> {
            String key = arg.checkString();
            switch (key) {
                case "disconnect":
                case "Disconnect":
                    return org.squiddev.cobalt.function.LibFunction.create((s2, self2) -> {
                        conn.disconnect();
                        return org.squiddev.cobalt.Constants.NIL;
                    });
                default:
                    return org.squiddev.cobalt.Constants.NIL;
            }
        }));
        ud.setMetatable(state, mt);
        return ud;
    }

    /**
     * A null vector becomes new Vector2(). The __index closures read the captured finalV rather
     * than self.
     */
    public static org.squiddev.cobalt.LuaUserdata wrapVector2(org.squiddev.cobalt.LuaState state,
            Vector2 v) {
        if (v == null)
            v = new Vector2();
        org.squiddev.cobalt.LuaUserdata ud = new org.squiddev.cobalt.LuaUserdata(v);
        org.squiddev.cobalt.LuaTable mt = new org.squiddev.cobalt.LuaTable();
        final Vector2 finalV = v;
        rawset(mt, "__index", org.squiddev.cobalt.function.LibFunction.create((s, self, arg) -> {
            String key = arg.checkString();
            switch (key) {
                case "x":
                case "X":
                    return org.squiddev.cobalt.ValueFactory.valueOf(finalV.x);
                case "y":
                case "Y":
                    return org.squiddev.cobalt.ValueFactory.valueOf(finalV.y);
                case "Magnitude":
                case "magnitude":
                    return org.squiddev.cobalt.ValueFactory.valueOf(finalV.magnitude());
                case "Unit":
                case "unit":
                    // Unit and Lerp return newly wrapped vectors. Lerp reads its target through
                    // toVector2, so a plain {X=, Y=} table is accepted as well.
                    return wrapVector2(s, finalV.unit());
                case "Lerp":
                case "lerp":
                    return org.squiddev.cobalt.function.LibFunction.create((s2, self2, vOther_raw, alpha) -> {
                        Vector2 vOther = toVector2(vOther_raw);
                        return wrapVector2(s2, finalV.lerp(vOther, alpha.checkDouble()));
                    });
                default:
                    return org.squiddev.cobalt.Constants.NIL;
            }
        }));
        // The arithmetic metamethods unwrap both operands with toVector2, which also accepts plain
        // tables. So v + {X = 1, Y = 2} works.
        rawset(mt, "__add", org.squiddev.cobalt.function.LibFunction.create((s, a_raw, b_raw) -> {
            return wrapVector2(s, toVector2(a_raw).add(toVector2(b_raw)));
        }));
        rawset(mt, "__sub", org.squiddev.cobalt.function.LibFunction.create((s, a_raw, b_raw) -> {
            return wrapVector2(s, toVector2(a_raw).sub(toVector2(b_raw)));
        }));
        // A scalar may be on either side for multiplication. When both sides are vectors,
        // Vector2.mul multiplies them per component.
        rawset(mt, "__mul", org.squiddev.cobalt.function.LibFunction.create((s, a_raw, b_raw) -> {
            if (a_raw.isNumber())
                return wrapVector2(s, toVector2(b_raw).mul(a_raw.toDouble()));
            if (b_raw.isNumber())
                return wrapVector2(s, toVector2(a_raw).mul(b_raw.toDouble()));
            return wrapVector2(s, toVector2(a_raw).mul(toVector2(b_raw)));
        }));
        rawset(mt, "__div", org.squiddev.cobalt.function.LibFunction.create((s, a_raw, b_raw) -> {
            // Only a number on the right is a scalar divisor. Any other right operand is read as a
            // vector.
            if (b_raw.isNumber())
                return wrapVector2(s, toVector2(a_raw).div(b_raw.toDouble()));
            return wrapVector2(s, toVector2(a_raw).div(toVector2(b_raw)));
        }));
        rawset(mt, "__unm", org.squiddev.cobalt.function.LibFunction.create((s, a_raw) -> {
            return wrapVector2(s, toVector2(a_raw).negate());
        }));
        rawset(mt, "__tostring", org.squiddev.cobalt.function.LibFunction.create((s, a_raw) -> {
            // tostring prints the captured vector as "x, y" with Java double formatting, so (1, 2)
            // prints as "1.0, 2.0".
            return org.squiddev.cobalt.ValueFactory.valueOf(finalV.x + ", " + finalV.y);
        }));
        ud.setMetatable(state, mt);
        return ud;
    }

    /**
     * Returns a wrapped Vector2 as is. A table is read with X preferred over x and Y over y, each
     * defaulting to 0, so {x = 3, Y = 4} gives (3, 4).
     */
    public static Vector2 toVector2(org.squiddev.cobalt.LuaValue v) {
        if (v instanceof org.squiddev.cobalt.LuaUserdata) {
            Object inst = ((org.squiddev.cobalt.LuaUserdata) v).instance;
            if (inst instanceof Vector2) {
                return (Vector2) inst;
            }
        }
        if (v instanceof org.squiddev.cobalt.LuaTable) {
            try {
                org.squiddev.cobalt.LuaTable t = (org.squiddev.cobalt.LuaTable) v;
                double x = t.rawget("X").optDouble(t.rawget("x").optDouble(0.0));
                double y = t.rawget("Y").optDouble(t.rawget("y").optDouble(0.0));
                return new Vector2(x, y);
            } catch (Exception e) {}
        }
        return new Vector2(0, 0);
    }

    /**
     * A null UDim2 becomes new UDim2(). Each wrap gets its own metatable whose closures read the
     * captured finalU.
     */
    public static org.squiddev.cobalt.LuaUserdata wrapUDim2(org.squiddev.cobalt.LuaState state,
            UDim2 u) {
        if (u == null)
            u = new UDim2();
        org.squiddev.cobalt.LuaUserdata ud = new org.squiddev.cobalt.LuaUserdata(u);
        org.squiddev.cobalt.LuaTable mt = new org.squiddev.cobalt.LuaTable();
        final UDim2 finalU = u;
        rawset(mt, "__index", org.squiddev.cobalt.function.LibFunction.create((s, self, arg) -> {
            String key = arg.checkString();
            switch (key) {
                case "X":
                case "x":
                    // X and Y return a new plain table on every read, holding Scale and Offset in
                    // both spellings. Writing into that table does not change the UDim2.
                    org.squiddev.cobalt.LuaTable uX = new org.squiddev.cobalt.LuaTable();
                    uX.rawset("Scale", org.squiddev.cobalt.ValueFactory.valueOf(finalU.xScale));
                    uX.rawset("scale", org.squiddev.cobalt.ValueFactory.valueOf(finalU.xScale));
                    uX.rawset("Offset", org.squiddev.cobalt.ValueFactory.valueOf(finalU.xOffset));
                    uX.rawset("offset", org.squiddev.cobalt.ValueFactory.valueOf(finalU.xOffset));
                    return uX;
                case "Y":
                case "y":
                    org.squiddev.cobalt.LuaTable uY = new org.squiddev.cobalt.LuaTable();
                    uY.rawset("Scale", org.squiddev.cobalt.ValueFactory.valueOf(finalU.yScale));
                    uY.rawset("scale", org.squiddev.cobalt.ValueFactory.valueOf(finalU.yScale));
                    uY.rawset("Offset", org.squiddev.cobalt.ValueFactory.valueOf(finalU.yOffset));
                    uY.rawset("offset", org.squiddev.cobalt.ValueFactory.valueOf(finalU.yOffset));
                    return uY;
                case "Width":
                case "width":
                    return wrapUDim2(s, finalU); // Simplification for width
                case "Height":
                case "height":
                    return wrapUDim2(s, finalU); // Simplification for height
                default:
                    return org.squiddev.cobalt.Constants.NIL;
            }
        }));
        // Addition and subtraction work per field. {0.5, 10},{0, 0} plus {0.25, 5},{0, 0} gives
        // {0.75, 15},{0, 0}. A value that is not a UDim2 counts as new UDim2().
        rawset(mt, "__add", org.squiddev.cobalt.function.LibFunction.create((s, a_raw, b_raw) -> {
            UDim2 u1 = toUDim2(a_raw);
            UDim2 u2 = toUDim2(b_raw);
            return wrapUDim2(s, new UDim2(
                    u1.xScale + u2.xScale, u1.xOffset + u2.xOffset,
                    u1.yScale + u2.yScale, u1.yOffset + u2.yOffset));
        }));
        rawset(mt, "__sub", org.squiddev.cobalt.function.LibFunction.create((s, a_raw, b_raw) -> {
            UDim2 u1 = toUDim2(a_raw);
            UDim2 u2 = toUDim2(b_raw);
            return wrapUDim2(s, new UDim2(
                    u1.xScale - u2.xScale, u1.xOffset - u2.xOffset,
                    u1.yScale - u2.yScale, u1.yOffset - u2.yOffset));
        }));
        // tostring prints "{xScale, xOffset}, {yScale, yOffset}" with Java number formatting.
        rawset(mt, "__tostring", org.squiddev.cobalt.function.LibFunction.create((s, a_raw) -> {
            return org.squiddev.cobalt.ValueFactory
                    .valueOf("{" + finalU.xScale + ", " + finalU.xOffset + "}, {" + finalU.yScale + ", " + finalU.yOffset + "}");
        }));
        ud.setMetatable(state, mt);
        return ud;
    }

    /**
     * Returns the wrapped UDim2 reference, or a new default UDim2 for anything else. Unlike
     * toVector2, plain tables are not read.
     */
    public static UDim2 toUDim2(org.squiddev.cobalt.LuaValue v) {
        if (v instanceof org.squiddev.cobalt.LuaUserdata) {
            Object inst = ((org.squiddev.cobalt.LuaUserdata) v).instance;
            if (inst instanceof UDim2) {
                return (UDim2) inst;
            }
        }
        return new UDim2();
    }

    /**
     * The write path behind __newindex. Name and Parent are handled first, then scripts and
     * Model.PrimaryPart, then one block per class. Most class blocks return whether or not the key
     * matched, so unmatched keys on those classes are dropped. The GuiObject, Values and remaining
     * paths continue into the generic property-map fallback at the end.
     */
    public static void setInstanceProperty(org.squiddev.cobalt.LuaState s, Instance inst, String key, org.squiddev.cobalt.LuaValue value) {
        // A null instance or key makes the call do nothing.
        if (inst == null || key == null) return;
        switch (key) {
            case "Name":
            case "name":
                inst.setName(value != null ? value.toString() : "");
                return;
            case "Parent":
            case "parent":
                // Parent takes whatever toInstance returns. Any value that does not wrap an
                // Instance, nil included, passes null to setParent.
                inst.setParent(toInstance(value));
                return;
        }
        // Script keys fall through when they do not match, so a ScriptInstance may still reach the
        // later class blocks and the generic fallback.
        if (inst instanceof ScriptInstance) {
            ScriptInstance scr = (ScriptInstance) inst;
            switch (key) {
                case "Source":
                case "source":
                case "Content":
                case "content":
                    scr.setSource(value != null ? value.toString() : "");
                    return;
                case "Disabled":
                case "disabled":
                    scr.setDisabled(safeToBoolean(value, false));
                    return;
            }
        }
        // Only the PrimaryPart key returns here. Other keys on a Model go on to the checks below.
        if (inst instanceof Model model && ("PrimaryPart".equals(key) || "primaryPart".equals(key))) {
            model.setPrimaryPart(toInstance(value));
            return;
        }
        // Inside the Part block every path returns, so a key not listed here is never stored in
        // the property map and reads back through __index as nil.
        if (inst instanceof Part) {
            Part part = (Part) inst;
            switch (key) {
                case "Size": case "size": part.setSize(toVector3(value)); return;
                case "CFrame": case "cframe": {
                    CFrame cf = toCFrame(value);
                    part.setCFrame(cf);
                    // The teleport check runs after setCFrame. If the moved part is the local
                    // character's root or torso, the Minecraft player is then moved to match.
                    checkPlayerTeleport(part, cf);
                    return;
                }
                case "Position": case "position": {
                    Vector3 pos = toVector3(value);
                    part.setPosition(pos);
                    // For Position the teleport check gets a CFrame built from the point alone, so
                    // only its translation drives the move and the yaw step depends on that
                    // constructor's rotation.
                    checkPlayerTeleport(part, new CFrame(pos));
                    return;
                }
                case "BrickColor": case "brickColor": part.setBrickColor(toBrickColor(value)); return;
                case "Color": case "color": part.setColor(toColor3(value)); return;
                case "Transparency": case "transparency": part.setTransparency(safeToDouble(value, 0.0)); return;
                case "Reflectance": case "reflectance": part.setReflectance(safeToDouble(value, 0.0)); return;
                case "Material": case "material": part.setMaterial(toEnumString(value)); return;
                case "Anchored": case "anchored": part.setAnchored(safeToBoolean(value, false)); return;
                // CanCollide falls back to true when the value cannot be read, while Anchored and
                // Locked fall back to false.
                case "CanCollide": case "canCollide": part.setCanCollide(safeToBoolean(value, true)); return;
                case "Locked": case "locked": part.setLocked(safeToBoolean(value, false)); return;
                case "Shape": case "shape": part.setShape(toEnumString(value)); return;
                case "Velocity": case "velocity": part.setVelocity(toVector3(value)); return;
                case "RotVelocity": case "rotVelocity": part.setRotVelocity(toVector3(value)); return;
                // These keys are accepted and discarded so that scripts which set them do not
                // fail.
                case "TopSurface": case "BottomSurface": case "FrontSurface": case "BackSurface": case "LeftSurface": case "RightSurface":
                case "topSurface": case "bottomSurface": case "frontSurface": case "backSurface": case "leftSurface": case "rightSurface":
                case "CastShadow": case "castShadow": case "Massless": case "massless": case "EnableFluidForces": case "enableFluidForces":
                case "CollisionGroupId": case "collisionGroupId": case "CustomPhysicalProperties": case "customPhysicalProperties":
                case "LocalTransparencyModifier": case "localTransparencyModifier":
                    return;
            }
            return;
        }
        // Part0 and Part1 are only set when the value wraps a Part. Nil or any other value leaves
        // the joint unchanged, so motor.Part0 = nil does not clear it.
        if (inst instanceof Motor6D) {
            Motor6D motor = (Motor6D) inst;
            switch (key) {
                case "Part0": case "part0": {
                    Instance p0 = toInstance(value);
                    if (p0 instanceof Part) motor.setPart0((Part)p0);
                    return;
                }
                case "Part1": case "part1": {
                    Instance p1 = toInstance(value);
                    if (p1 instanceof Part) motor.setPart1((Part)p1);
                    return;
                }
                case "C0": case "c0": motor.setC0(toCFrame(value)); return;
                case "C1": case "c1": motor.setC1(toCFrame(value)); return;
                case "Transform": case "transform": motor.setTransform(toCFrame(value)); return;
                case "DesiredAngle": case "desiredAngle": motor.setDesiredAngle(safeToDouble(value, 0.0)); return;
                case "CurrentAngle": case "currentAngle": motor.setCurrentAngle(safeToDouble(value, 0.0)); return;
                // Angles default to 0.0 and MaxVelocity to 0.1 when the value is not readable as a
                // number.
                case "MaxVelocity": case "maxVelocity": motor.setMaxVelocity(safeToDouble(value, 0.1)); return;
            }
            return;
        }
        // Weld follows the Motor6D rules: Part0 and Part1 must be Parts, and C0 and C1 go through
        // toCFrame, so an invalid value becomes the identity.
        if (inst instanceof Weld) {
            Weld weld = (Weld) inst;
            switch (key) {
                case "Part0": case "part0": {
                    Instance p0 = toInstance(value);
                    if (p0 instanceof Part) weld.setPart0((Part)p0);
                    return;
                }
                case "Part1": case "part1": {
                    Instance p1 = toInstance(value);
                    if (p1 instanceof Part) weld.setPart1((Part)p1);
                    return;
                }
                case "C0": case "c0": weld.setC0(toCFrame(value)); return;
                case "C1": case "c1": weld.setC1(toCFrame(value)); return;
            }
            return;
        }
        // An unreadable value sets the fallback shown rather than leaving the field alone.
        // hum.WalkSpeed = "fast" sets 16, and hum.Health = nil sets 100.
        if (inst instanceof Humanoid) {
            Humanoid hum = (Humanoid) inst;
            switch (key) {
                case "Health": case "health": hum.setHealth(safeToDouble(value, 100.0)); return;
                case "MaxHealth": case "maxHealth": hum.setMaxHealth(safeToDouble(value, 100.0)); return;
                case "WalkSpeed": case "walkSpeed": hum.setWalkSpeed(safeToDouble(value, 16.0)); return;
                case "JumpPower": case "jumpPower": hum.setJumpPower(safeToDouble(value, 50.0)); return;
                case "AutoRotate": case "autoRotate": hum.setAutoRotate(safeToBoolean(value, true)); return;
                case "PlatformStand": case "platformStand": hum.setPlatformStand(safeToBoolean(value, false)); return;
                case "Sit": case "sit": hum.setSit(safeToBoolean(value, false)); return;
                case "Jump": case "jump": hum.setJump(safeToBoolean(value, false)); return;
                case "CameraOffset": case "cameraOffset": hum.setCameraOffset(toVector3(value)); return;
                // Display settings are accepted and dropped.
                case "DisplayDistanceType": case "displayDistanceType": 
                case "HealthDisplayType": case "healthDisplayType":
                    return;
            }
            return;
        }
        if (inst instanceof AnimationTrack) {
            AnimationTrack track = (AnimationTrack) inst;
            switch (key) {
                case "TimePosition": case "timePosition": track.setTimePosition(safeToDouble(value, 0.0)); return;
                case "Speed": case "speed": track.setSpeed(safeToDouble(value, 1.0)); return;
                case "Looped": case "looped": track.setLooped(safeToBoolean(value, true)); return;
                case "Priority": case "priority": 
                    // Priority only takes an integer from a number. An Enum item table or a string
                    // sets priority 0.
                    track.setPriority(value != null && value.isNumber() ? value.toInteger() : 0);
                    return;
            }
            return;
        }
        if (inst instanceof Sound) {
            Sound snd = (Sound) inst;
            switch (key) {
                case "SoundId": case "soundId": snd.setSoundId(value != null ? value.toString() : ""); return;
                // Volume, Pitch and PlaybackSpeed default to 1.0, and TimeLength defaults to
                // 120.0, when the value is not numeric.
                case "Volume": case "volume": snd.setVolume(safeToDouble(value, 1.0)); return;
                case "Pitch": case "pitch": snd.setPitch(safeToDouble(value, 1.0)); return;
                case "PlaybackSpeed": case "playbackSpeed": snd.setPlaybackSpeed(safeToDouble(value, 1.0)); return;
                case "TimeLength": case "timeLength": snd.setTimeLength(safeToDouble(value, 120.0)); return;
                case "Looped": case "looped": snd.setLooped(safeToBoolean(value, false)); return;
                case "TimePosition": case "timePosition": snd.setTimePosition(safeToDouble(value, 0.0)); return;
                case "Playing": case "playing": {
                    boolean playing = safeToBoolean(value, false);
                    // Writing true calls resume, and writing false calls stop, so snd.Playing =
                    // false behaves like Stop rather than Pause.
                    if (playing) snd.resume();
                    else snd.stop();
                    return;
                }
            }
            return;
        }
        // ParticleEmitter settings are written straight into the emitter's public fields, with no
        // setter in between.
        if (inst instanceof Effects.ParticleEmitter) {
            Effects.ParticleEmitter pe = (Effects.ParticleEmitter) inst;
            switch (key) {
                case "Rate": case "rate": pe.rate = safeToDouble(value, 20.0); return;
                // The range fields accept a NumberRange userdata as is, or a number n, which
                // becomes a one-value range through the float constructor. Any other value leaves
                // the field unchanged.
                case "Speed": case "speed": 
                    if (value instanceof org.squiddev.cobalt.LuaUserdata) {
                        org.squiddev.cobalt.LuaUserdata rud = (org.squiddev.cobalt.LuaUserdata) value;
                        if (rud.instance instanceof com.garroTo.roblox.math.NumberRange) {
                            pe.speed = (com.garroTo.roblox.math.NumberRange) rud.instance; return;
                        }
                    }
                    // The number path narrows to float, so 0.1 is stored as the nearest float and
                    // not the exact double.
                    if (value.isNumber()) pe.speed = new com.garroTo.roblox.math.NumberRange((float)value.toDouble());
                    return;
                case "Lifetime": case "lifetime":
                    if (value instanceof org.squiddev.cobalt.LuaUserdata) {
                        org.squiddev.cobalt.LuaUserdata rud = (org.squiddev.cobalt.LuaUserdata) value;
                        if (rud.instance instanceof com.garroTo.roblox.math.NumberRange) {
                            pe.lifetime = (com.garroTo.roblox.math.NumberRange) rud.instance; return;
                        }
                    }
                    if (value.isNumber()) pe.lifetime = new com.garroTo.roblox.math.NumberRange((float)value.toDouble());
                    return;
                case "RotSpeed": case "rotSpeed":
                    if (value instanceof org.squiddev.cobalt.LuaUserdata) {
                        org.squiddev.cobalt.LuaUserdata rud = (org.squiddev.cobalt.LuaUserdata) value;
                        if (rud.instance instanceof com.garroTo.roblox.math.NumberRange) {
                            pe.rotSpeed = (com.garroTo.roblox.math.NumberRange) rud.instance; return;
                        }
                    }
                    if (value.isNumber()) pe.rotSpeed = new com.garroTo.roblox.math.NumberRange((float)value.toDouble());
                    return;
                case "Rotation": case "rotation":
                    if (value instanceof org.squiddev.cobalt.LuaUserdata) {
                        org.squiddev.cobalt.LuaUserdata rud = (org.squiddev.cobalt.LuaUserdata) value;
                        if (rud.instance instanceof com.garroTo.roblox.math.NumberRange) {
                            pe.rotation = (com.garroTo.roblox.math.NumberRange) rud.instance; return;
                        }
                    }
                    if (value.isNumber()) pe.rotation = new com.garroTo.roblox.math.NumberRange((float)value.toDouble());
                    return;
                // SpreadAngle accepts a Vector2 userdata, or a number a, which becomes (a, a).
                // Other values are ignored.
                case "SpreadAngle": case "spreadAngle":
                    if (value instanceof org.squiddev.cobalt.LuaUserdata) {
                        org.squiddev.cobalt.LuaUserdata vud = (org.squiddev.cobalt.LuaUserdata) value;
                        if (vud.instance instanceof com.garroTo.roblox.math.Vector2) {
                            pe.spreadAngle = (com.garroTo.roblox.math.Vector2) vud.instance; return;
                        }
                    }
                    if (value.isNumber()) {
                        float a = (float)value.toDouble();
                        pe.spreadAngle = new com.garroTo.roblox.math.Vector2(a, a);
                    }
                    return;
                // EmissionDirection is stored as the bare item name from toEnumString, so
                // Enum.NormalId.Top becomes "Top".
                case "EmissionDirection": case "emissionDirection": pe.emissionDirection = toEnumString(value); return;
                case "VelocityInheritance": case "velocityInheritance": pe.velocityInheritance = safeToDouble(value, 0.0); return;
                case "Acceleration": case "acceleration": pe.acceleration = toVector3(value); return;
                case "LightEmission": case "lightEmission": pe.lightEmission = safeToDouble(value, 0.0); return;
                case "LightInfluence": case "lightInfluence": pe.lightInfluence = safeToDouble(value, 0.0); return;
                case "Drag": case "drag": pe.drag = safeToDouble(value, 0.0); return;
                case "ZOffset": case "zOffset": pe.zOffset = safeToDouble(value, 0.0); return;
                case "LockedToPart": case "lockedToPart": pe.lockedToPart = safeToBoolean(value, false); return;
                // Enabled falls back to true when the value cannot be read, which matches the
                // other enable flags in this method.
                case "Enabled": case "enabled": pe.enabled = safeToBoolean(value, true); return;
                case "Texture": case "texture": pe.texture = value.toString(); return;
                // Color takes a ColorSequence userdata as is, or a Color3 wrapped into a
                // one-colour sequence. Anything else, such as a BrickColor, is ignored.
                case "Color": case "color":
                    if (value instanceof org.squiddev.cobalt.LuaUserdata) {
                        org.squiddev.cobalt.LuaUserdata cud = (org.squiddev.cobalt.LuaUserdata) value;
                        if (cud.instance instanceof com.garroTo.roblox.math.ColorSequence) {
                            pe.color = (com.garroTo.roblox.math.ColorSequence) cud.instance; return;
                        }
                        if (cud.instance instanceof com.garroTo.roblox.math.Color3) {
                            pe.color = new com.garroTo.roblox.math.ColorSequence((com.garroTo.roblox.math.Color3) cud.instance);
                        }
                    }
                    return;
                // Size, Transparency and Squash take a NumberSequence userdata, or a number turned
                // into a constant sequence through the float constructor.
                case "Size": case "size":
                    if (value instanceof org.squiddev.cobalt.LuaUserdata) {
                        org.squiddev.cobalt.LuaUserdata nud = (org.squiddev.cobalt.LuaUserdata) value;
                        if (nud.instance instanceof com.garroTo.roblox.math.NumberSequence) {
                            pe.size = (com.garroTo.roblox.math.NumberSequence) nud.instance; return;
                        }
                    }
                    if (value.isNumber()) pe.size = new com.garroTo.roblox.math.NumberSequence((float)value.toDouble());
                    return;
                case "Transparency": case "transparency":
                    if (value instanceof org.squiddev.cobalt.LuaUserdata) {
                        org.squiddev.cobalt.LuaUserdata nud = (org.squiddev.cobalt.LuaUserdata) value;
                        if (nud.instance instanceof com.garroTo.roblox.math.NumberSequence) {
                            pe.transparency = (com.garroTo.roblox.math.NumberSequence) nud.instance; return;
                        }
                    }
                    if (value.isNumber()) pe.transparency = new com.garroTo.roblox.math.NumberSequence((float)value.toDouble());
                    return;
                case "Squash": case "squash":
                    if (value instanceof org.squiddev.cobalt.LuaUserdata) {
                        org.squiddev.cobalt.LuaUserdata nud = (org.squiddev.cobalt.LuaUserdata) value;
                        if (nud.instance instanceof com.garroTo.roblox.math.NumberSequence) {
                            pe.squash = (com.garroTo.roblox.math.NumberSequence) nud.instance; return;
                        }
                    }
                    if (value.isNumber()) pe.squash = new com.garroTo.roblox.math.NumberSequence((float)value.toDouble());
                    return;
            }
            return;
        }
        if (inst instanceof Trail) {
            Trail trail = (Trail) inst;
            switch (key) {
                // The attachment is cast from toInstance, so nil passes null and clears the
                // attachment.
                case "Attachment0": case "attachment0": trail.setAttachment0((Attachment)toInstance(value)); return;
                case "Attachment1": case "attachment1": trail.setAttachment1((Attachment)toInstance(value)); return;
                // Lifetime defaults to 1.0, MinLength to 0.1 and MaxLength to 0.0 when the value
                // is not numeric.
                case "Lifetime": case "lifetime": trail.setLifetime(safeToDouble(value, 1.0)); return;
                case "MinLength": case "minLength": trail.setMinLength(safeToDouble(value, 0.1)); return;
                case "MaxLength": case "maxLength": trail.setMaxLength(safeToDouble(value, 0.0)); return;
                case "LightEmission": case "lightEmission": trail.setLightEmission(safeToDouble(value, 0.0)); return;
                // Color and the sequence keys follow the same rules as on ParticleEmitter: a
                // sequence userdata is used as is, and a Color3 or a number is turned into a
                // constant sequence.
                case "Color": case "color":
                    if (value instanceof org.squiddev.cobalt.LuaUserdata) {
                        org.squiddev.cobalt.LuaUserdata cud = (org.squiddev.cobalt.LuaUserdata) value;
                        if (cud.instance instanceof com.garroTo.roblox.math.ColorSequence) {
                            trail.setColor((com.garroTo.roblox.math.ColorSequence) cud.instance); return;
                        }
                        if (cud.instance instanceof com.garroTo.roblox.math.Color3) {
                            trail.setColor(new com.garroTo.roblox.math.ColorSequence((com.garroTo.roblox.math.Color3) cud.instance));
                        }
                    }
                    return;
                case "Transparency": case "transparency":
                    if (value instanceof org.squiddev.cobalt.LuaUserdata) {
                        org.squiddev.cobalt.LuaUserdata nud = (org.squiddev.cobalt.LuaUserdata) value;
                        if (nud.instance instanceof com.garroTo.roblox.math.NumberSequence) {
                            trail.setTransparency((com.garroTo.roblox.math.NumberSequence) nud.instance); return;
                        }
                    }
                    if (value.isNumber()) trail.setTransparency(new com.garroTo.roblox.math.NumberSequence((float)value.toDouble()));
                    return;
                case "WidthScale": case "widthScale":
                    if (value instanceof org.squiddev.cobalt.LuaUserdata) {
                        org.squiddev.cobalt.LuaUserdata nud = (org.squiddev.cobalt.LuaUserdata) value;
                        if (nud.instance instanceof com.garroTo.roblox.math.NumberSequence) {
                            trail.setWidthScale((com.garroTo.roblox.math.NumberSequence) nud.instance); return;
                        }
                    }
                    if (value.isNumber()) trail.setWidthScale(new com.garroTo.roblox.math.NumberSequence((float)value.toDouble()));
                    return;
                case "Enabled": case "enabled": trail.setEnabled(safeToBoolean(value, true)); return;
                case "Texture": case "texture": trail.setTexture(value.toString()); return;
            }
            return;
        }
        // An Attachment takes only Position and CFrame. Other keys are dropped.
        if (inst instanceof Attachment) {
            Attachment att = (Attachment) inst;
            switch (key) {
                case "Position": case "position": att.setPosition(toVector3(value)); return;
                case "CFrame": case "cframe": att.setCFrame(toCFrame(value)); return;
            }
            return;
        }
        if (inst instanceof SpecialMesh) {
            SpecialMesh mesh = (SpecialMesh) inst;
            switch (key) {
                // MeshType is stored through toEnumString, so the item Enum.MeshType.Sphere, the
                // string "Sphere" and the number 3 all store "Sphere".
                case "MeshType": case "meshType": mesh.setMeshType(toEnumString(value)); return;
                case "Scale": case "scale": mesh.setScale(toVector3(value)); return;
                case "Offset": case "offset": mesh.setOffset(toVector3(value)); return;
                case "MeshId": case "meshId": mesh.setMeshId(value != null ? value.toString() : ""); return;
                case "TextureId": case "textureId": mesh.setTextureId(value != null ? value.toString() : ""); return;
            }
            return;
        }
        // BillboardGui takes Size only as a UDim2 userdata. Any other value is ignored, not
        // replaced with a default.
        if (inst instanceof BillboardGui) {
            BillboardGui bgui = (BillboardGui) inst;
            switch (key) {
                case "Adornee": case "adornee": bgui.setAdornee(toInstance(value)); return;
                case "StudsOffset": case "studsOffset": bgui.setStudsOffset(toVector3(value)); return;
                case "StudsOffsetWorldSpace": case "studsOffsetWorldSpace": bgui.setStudsOffsetWorldSpace(toVector3(value)); return;
                case "ExtentsOffset": case "extentsOffset": bgui.setExtentsOffset(toVector3(value)); return;
                case "ExtentsOffsetWorldSpace": case "extentsOffsetWorldSpace": bgui.setExtentsOffsetWorldSpace(toVector3(value)); return;
                case "Size": case "size":
                    if (value instanceof org.squiddev.cobalt.LuaUserdata) {
                        Object obj = ((org.squiddev.cobalt.LuaUserdata) value).instance;
                        if (obj instanceof UDim2) bgui.setSize((UDim2)obj);
                    }
                    return;
                case "Enabled": case "enabled": bgui.setEnabled(safeToBoolean(value, true)); return;
                case "AlwaysOnTop": case "alwaysOnTop": bgui.setAlwaysOnTop(safeToBoolean(value, false)); return;
            }
            return;
        }
        // Matching GuiObject keys use break rather than return. After the setter, control
        // continues to the TextLabel and ImageLabel blocks and, for other GUI classes, to the
        // generic fallback below.
        if (inst instanceof GuiObject) {
            GuiObject guiObj = (GuiObject) inst;
            switch (key) {
                case "Position": case "position":
                    if (value instanceof org.squiddev.cobalt.LuaUserdata) {
                        Object obj = ((org.squiddev.cobalt.LuaUserdata) value).instance;
                        if (obj instanceof UDim2) guiObj.setPosition((UDim2)obj);
                    }
                    break;
                case "Size": case "size":
                    if (value instanceof org.squiddev.cobalt.LuaUserdata) {
                        Object obj = ((org.squiddev.cobalt.LuaUserdata) value).instance;
                        if (obj instanceof UDim2) guiObj.setSize((UDim2)obj);
                    }
                    break;
                case "AnchorPoint": case "anchorPoint": guiObj.setAnchorPoint(toVector2(value)); break;
                case "BackgroundColor3": case "backgroundColor3": guiObj.setBackgroundColor3(toColor3(value)); break;
                case "BorderColor3": case "borderColor3": guiObj.setBorderColor3(toColor3(value)); break;
                case "BackgroundTransparency": case "backgroundTransparency": guiObj.setBackgroundTransparency(safeToDouble(value, 0.0)); break;
                // BorderSizePixel and ZIndex are cut to int, so 2.9 becomes 2. ZIndex falls back
                // to 1 when the value is not numeric.
                case "BorderSizePixel": case "borderSizePixel": guiObj.setBorderSizePixel((int)safeToDouble(value, 0.0)); break;
                case "Visible": case "visible": guiObj.setVisible(safeToBoolean(value, true)); break;
                case "ZIndex": case "zIndex": guiObj.setZIndex((int)safeToDouble(value, 1.0)); break;
                case "ClipsDescendants": case "clipsDescendants": guiObj.setClipsDescendants(safeToBoolean(value, false)); break;
                case "Rotation": case "rotation": guiObj.setRotation(safeToDouble(value, 0.0)); break;
            }
        }
        // TextLabel keys return even when they do not match, so other keys on a TextLabel stop
        // here after the GuiObject block.
        if (inst instanceof TextLabel) {
            TextLabel tlabel = (TextLabel) inst;
            switch (key) {
                case "Text": case "text": tlabel.setText(value != null ? value.toString() : ""); return;
                // TextColor is accepted as an alias of TextColor3.
                case "TextColor3": case "textColor3": case "TextColor": case "textColor": tlabel.setTextColor3(toColor3(value)); return;
                case "TextStrokeColor3": case "textStrokeColor3": tlabel.setTextStrokeColor3(toColor3(value)); return;
                case "TextTransparency": case "textTransparency": tlabel.setTextTransparency(safeToDouble(value, 0.0)); return;
                case "TextStrokeTransparency": case "textStrokeTransparency": tlabel.setTextStrokeTransparency(safeToDouble(value, 1.0)); return;
                case "TextScaled": case "textScaled": tlabel.setTextScaled(safeToBoolean(value, false)); return;
                case "TextSize": case "textSize": tlabel.setTextSize(safeToDouble(value, 14.0)); return;
                case "FontSize": case "fontSize":
                    // Accepts a number, or a string or Enum.FontSize item that starts with "Size".
                    // "Size24" gives a text size of 24. Strings that do not parse after the prefix
                    // are ignored.
                    if (value.isNumber()) tlabel.setTextSize(value.toDouble());
                    else {
                        String sVal = toEnumString(value);
                        if (sVal.startsWith("Size")) {
                            try { tlabel.setTextSize(Double.parseDouble(sVal.substring(4))); } catch (Exception e) {}
                        }
                    }
                    return;
                case "Font": case "font": tlabel.setFont(toEnumString(value)); return;
                case "TextXAlignment": case "textXAlignment": tlabel.setTextXAlignment(toEnumString(value)); return;
                case "TextYAlignment": case "textYAlignment": tlabel.setTextYAlignment(toEnumString(value)); return;
            }
            return;
        }
        // The image string is stored first. A texture lookup is then started whenever
        // RobloxAssetCache.parseAssetId finds a positive id in it.
        if (inst instanceof ImageLabel) {
            ImageLabel ilabel = (ImageLabel) inst;
            switch (key) {
                case "Image": case "image": {
                    String imageStr = value != null ? value.toString() : "";
                    ilabel.setImage(imageStr);
                    try {
                        long assetId = com.garroTo.roblox.services.RobloxAssetCache.parseAssetId(imageStr);
                        if (assetId > 0) {
                            com.garroTo.roblox.services.RobloxAssetCache.getInstance().resolveImageTexture(assetId);
                        }
                    } catch (NoClassDefFoundError e) {
                    }
                    return;
                }
                case "ImageTransparency": case "imageTransparency": ilabel.setImageTransparency(safeToDouble(value, 0.0)); return;
                case "ImageColor3": case "imageColor3": ilabel.setImageColor3(toColor3(value)); return;
                // ScaleType is accepted and dropped.
                case "ScaleType": case "scaleType": return;
            }
            return;
        }
        if (inst instanceof BodyMovers.BodyVelocity) {
            BodyMovers.BodyVelocity bv = (BodyMovers.BodyVelocity) inst;
            switch (key) {
                case "Velocity": case "velocity": bv.velocity = toVector3(value); return;
                case "MaxForce": case "maxForce": bv.maxForce = toVector3(value); return;
                // An unreadable P on a BodyVelocity becomes 1250.0.
                case "P": case "p": bv.p = safeToDouble(value, 1250.0); return;
            }
            return;
        }
        if (inst instanceof BodyMovers.BodyPosition) {
            BodyMovers.BodyPosition bp = (BodyMovers.BodyPosition) inst;
            switch (key) {
                case "Position": case "position": bp.position = toVector3(value); return;
                case "MaxForce": case "maxForce": bp.maxForce = toVector3(value); return;
                // On a BodyPosition the fallbacks are 10000.0 for P and 500.0 for D.
                case "P": case "p": bp.p = safeToDouble(value, 10000.0); return;
                case "D": case "d": bp.d = safeToDouble(value, 500.0); return;
            }
            return;
        }
        if (inst instanceof BodyMovers.BodyGyro) {
            BodyMovers.BodyGyro bg = (BodyMovers.BodyGyro) inst;
            switch (key) {
                case "CFrame": case "cframe": bg.cframe = toCFrame(value); return;
                case "MaxTorque": case "maxTorque": bg.maxTorque = toVector3(value); return;
                // On a BodyGyro the fallbacks are 3000.0 for P and 500.0 for D.
                case "P": case "p": bg.p = safeToDouble(value, 3000.0); return;
                case "D": case "d": bg.d = safeToDouble(value, 500.0); return;
            }
            return;
        }
        // On the Value objects only the key Value is handled, in any case. The if/else-if chain
        // stops at the first matching type, and the generic fallback below then also stores the
        // value under the same key.
        if (inst instanceof Values.BoolValue) {
            Values.BoolValue bv = (Values.BoolValue) inst;
            if ("Value".equalsIgnoreCase(key)) {
                bv.setValue(safeToBoolean(value, false));
            }
        } else if (inst instanceof Values.NumberValue) {
            Values.NumberValue nv = (Values.NumberValue) inst;
            if ("Value".equalsIgnoreCase(key)) {
                nv.setValue(safeToDouble(value, 0.0));
            }
        } else if (inst instanceof Values.StringValue) {
            Values.StringValue sv = (Values.StringValue) inst;
            if ("Value".equalsIgnoreCase(key)) {
                sv.setValue(value != null ? value.toString() : "");
            }
        } else if (inst instanceof Values.ObjectValue) {
            Values.ObjectValue ov = (Values.ObjectValue) inst;
            if ("Value".equalsIgnoreCase(key)) {
                ov.setValue(toInstance(value));
            }
        } else if (inst instanceof Values.CFrameValue) {
            Values.CFrameValue cv = (Values.CFrameValue) inst;
            if ("Value".equalsIgnoreCase(key)) {
                cv.setValue(toCFrame(value));
            }
        } else if (inst instanceof Values.Vector3Value) {
            Values.Vector3Value vv = (Values.Vector3Value) inst;
            if ("Value".equalsIgnoreCase(key)) {
                vv.setValue(toVector3(value));
            }
        } else if (inst instanceof Animation anim && ("AnimationId".equals(key) || "animationId".equals(key))) {
            // AnimationId takes the text of the value with no enum trimming.
            anim.setAnimationId(value.toString());
        } else if (("RemoteFunction".equalsIgnoreCase(inst.getClassName()) || "BindableFunction".equalsIgnoreCase(inst.getClassName()))
                && ("OnServerInvoke".equals(key) || "OnClientInvoke".equals(key) || "OnInvoke".equals(key))) {
            // The invoke methods read the callback under these names.
            key = "OnInvoke".equals(key) ? "__invoke" : "__" + key.toLowerCase();
        }
        // Fallback
        if (value instanceof org.squiddev.cobalt.LuaUserdata) {
            // The generic store turns Lua values into Java ones. Userdata keep their Java object,
            // booleans become Boolean, numbers Double and strings String, and tables, functions
            // and nil are kept as the LuaValue itself. The property-map read in __index reverses
            // this mapping.
            inst.setProperty(key, ((org.squiddev.cobalt.LuaUserdata) value).instance);
        } else if (value instanceof org.squiddev.cobalt.LuaBoolean) {
            inst.setProperty(key, value.toBoolean());
        } else if (value.isNumber()) {
            inst.setProperty(key, value.toDouble());
        } else if (value.isString()) {
            inst.setProperty(key, value.toString());
        } else {
            // Functions are stored as LuaValue, which is the type the invoke methods check for
            // under their renamed keys.
            inst.setProperty(key, value);
        }
    }

    /**
     * Climbs the parent chain to find the local player. A DataModel ancestor answers with its
     * Players service's local player, and a Player ancestor answers with itself.
     */
    private static Player getLocalPlayer(Instance inst) {
        Instance cur = inst;
        while (cur != null) {
            if (cur instanceof com.garroTo.roblox.services.DataModel) {
                com.garroTo.roblox.services.DataModel dm = (com.garroTo.roblox.services.DataModel) cur;
                // A DataModel without a Players service does not stop the climb. Reaching the root
                // with no match returns null.
                if (dm.getPlayers() != null) return dm.getPlayers().getLocalPlayer();
            }
            if (cur instanceof Player) {
                return (Player) cur;
            }
            cur = cur.getParent();
        }
        return null;
    }

    /**
     * Holds the one Instance metatable, shared by every wrapped instance and built lazily under
     * the lock like the math metatables.
     */
    private static org.squiddev.cobalt.LuaTable instanceMetatable = null;

    private static synchronized org.squiddev.cobalt.LuaTable getInstanceMetatable(org.squiddev.cobalt.LuaState state) {
        if (instanceMetatable != null) {
            return instanceMetatable;
        }
        org.squiddev.cobalt.LuaTable mt = new org.squiddev.cobalt.LuaTable();
        
        // Every read of an instance property creates a new userdata, so equality compares the Java
        // objects. Two reads of workspace compare equal even though they are different Lua values.
        rawset(mt, "__eq", org.squiddev.cobalt.function.LibFunction.create((s, a_raw, b_raw) -> {
            Instance i1 = toInstance(a_raw);
            Instance i2 = toInstance(b_raw);
            return org.squiddev.cobalt.ValueFactory.valueOf(i1 == i2);
        }));
        
        // tostring gives the instance's Name, so print(part) prints the part's name.
        rawset(mt, "__tostring", org.squiddev.cobalt.function.LibFunction.create((s, a_raw) -> {
            Instance inst = toInstance(a_raw);
            return org.squiddev.cobalt.ValueFactory
                    .valueOf(inst != null ? inst.getName() : "nil");
        }));
        
        rawset(mt, "__index", org.squiddev.cobalt.function.LibFunction.create((s, self_raw, key_raw) -> {
            Instance inst = toInstance(self_raw);
            // A userdata that does not hold an Instance reads every key as nil.
            if (inst == null)
                return org.squiddev.cobalt.Constants.NIL;
            String key = key_raw.checkString();

            // 1. Instance methods and core queries
            switch (key) {
                case "FindFirstChild":
                case "findFirstChild":
                    return org.squiddev.cobalt.function.LibFunction.createV((s2, args) -> {
                        // arg 1 is the instance passed by the colon call. The name is arg 2, and
                        // the recursive flag is arg 3, defaulting to false.
                        String name = args.arg(2).checkString();
                        boolean recursive = args.arg(3).optBoolean(false);
                        // wrapInstance turns a null search result into nil, so failed lookups
                        // return nil to Lua.
                        return wrapInstance(s2, inst.findFirstChild(name, recursive));
                    });
                case "FindFirstChildOfClass":
                case "findFirstChildOfClass":
                    return org.squiddev.cobalt.function.LibFunction.create(
                            (s2, self2, arg) -> {
                                // The class and ancestor finders take one string argument. All
                                // their matching logic lives in Instance.
                                return wrapInstance(s2, inst.findFirstChildOfClass(arg.checkString()));
                            });
                case "FindFirstChildWhichIsA":
                case "findFirstChildWhichIsA":
                    return org.squiddev.cobalt.function.LibFunction.createV((s2, args) -> {
                        String className = args.arg(2).checkString();
                        boolean recursive = args.arg(3).optBoolean(false);
                        return wrapInstance(s2, inst.findFirstChildWhichIsA(className, recursive));
                    });
                case "FindFirstAncestor":
                case "findFirstAncestor":
                    return org.squiddev.cobalt.function.LibFunction.create(
                            (s2, self2, arg) -> {
                                return wrapInstance(s2, inst.findFirstAncestor(arg.checkString()));
                            });
                case "FindFirstAncestorOfClass":
                case "findFirstAncestorOfClass":
                    return org.squiddev.cobalt.function.LibFunction.create(
                            (s2, self2, arg) -> {
                                return wrapInstance(s2, inst.findFirstAncestorOfClass(arg.checkString()));
                            });
                case "FindFirstAncestorWhichIsA":
                case "findFirstAncestorWhichIsA":
                    return org.squiddev.cobalt.function.LibFunction.create(
                            (s2, self2, arg) -> {
                                return wrapInstance(s2, inst.findFirstAncestorWhichIsA(arg.checkString()));
                            });
                case "GetChildren":
                case "getChildren":
                case "children":
                    return org.squiddev.cobalt.function.LibFunction
                            .create((s2, self2) -> {
                                // Live-sync Players children before returning them
                                if (inst instanceof com.garroTo.roblox.services.Players) {
                                    try {
                                        com.garroTo.client.ClientEvents.syncMinecraftPlayers(
                                            ((com.garroTo.roblox.services.Players) inst).getDataModel(), 
                                            net.minecraft.client.Minecraft.getInstance()
                                        );
                                    } catch (Throwable t) {}
                                }

                                org.squiddev.cobalt.LuaTable tab = new org.squiddev.cobalt.LuaTable();
                                java.util.List<Instance> kids = inst.getChildren();
                                for (int i = 0; i < kids.size(); i++) {
                                    // Children are stored at indices 1..n in list order, so ipairs
                                    // walks them in that order.
                                    rawset(tab, i + 1, wrapInstance(s2, kids.get(i)));
                                }
                                return tab;
                            });
                case "GetDescendants":
                case "getDescendants":
                    return org.squiddev.cobalt.function.LibFunction
                            .create((s2, self2) -> {
                                org.squiddev.cobalt.LuaTable tab = new org.squiddev.cobalt.LuaTable();
                                java.util.List<Instance> desc = inst.getDescendants();
                                for (int i = 0; i < desc.size(); i++) {
                                    rawset(tab, i + 1, wrapInstance(s2, desc.get(i)));
                                }
                                return tab;
                            });
                case "Changed":
                case "changed":
                    // The instance's signals are wrapped again on every read. Connections made
                    // through different reads still attach to the same Java signal.
                    return wrapSignal(s, inst.changed);
                case "ChildAdded":
                case "childAdded":
                    return wrapSignal(s, inst.childAdded);
                case "ChildRemoved":
                case "childRemoved":
                    return wrapSignal(s, inst.childRemoved);
                case "AncestryChanged":
                case "ancestryChanged":
                    return wrapSignal(s, inst.ancestryChanged);
                case "IsA":
                case "isA":
                    return org.squiddev.cobalt.function.LibFunction.create(
                            (s2, self2, arg) -> {
                                return org.squiddev.cobalt.ValueFactory
                                        .valueOf(inst.isA(arg.checkString()));
                            });
                case "IsDescendantOf":
                case "isDescendantOf":
                    return org.squiddev.cobalt.function.LibFunction.create(
                            (s2, self2, arg) -> {
                                return org.squiddev.cobalt.ValueFactory
                                        .valueOf(inst.isDescendantOf(toInstance(arg)));
                            });
                case "Destroy":
                case "destroy":
                case "Remove":
                case "remove":
                    return org.squiddev.cobalt.function.LibFunction
                            .create((s2, self2) -> {
                                // Destroy or Remove on Workspace, DataModel, Players or RunService
                                // returns nil and leaves the instance in place.
                                if (inst instanceof Workspace || inst instanceof com.garroTo.roblox.services.DataModel || inst instanceof com.garroTo.roblox.services.Players || inst instanceof com.garroTo.roblox.services.RunService) {
                                    return org.squiddev.cobalt.Constants.NIL;
                                }
                                inst.destroy();
                                return org.squiddev.cobalt.Constants.NIL;
                            });
                case "ClearAllChildren":
                case "clearAllChildren":
                    return org.squiddev.cobalt.function.LibFunction
                            .create((s2, self2) -> {
                                inst.clearAllChildren();
                                return org.squiddev.cobalt.Constants.NIL;
                            });
                case "Clone":
                case "clone":
                    return org.squiddev.cobalt.function.LibFunction
                            .create((s2, self2) -> {
                                // The clone is wrapped, or is nil if cloneInstance returns null.
                                return wrapInstance(s2, inst.cloneInstance());
                            });
                // Returns straight away with whatever the lookups find and does not read a timeout
                // argument. It looks for a direct child first, then, on Workspace only, a child of
                // the local rig character, then runs a recursive search. Failing all three it
                // returns nil.
                case "WaitForChild":
                case "waitForChild":
                    return org.squiddev.cobalt.function.LibFunction.create(
                            (s2, self2, arg) -> {
                                String childName = arg.checkString();
                                Instance child = inst.findFirstChild(childName);
                                if (child == null && inst instanceof Workspace) {
                                    try {
                                        // Errors from RigSyncManager are swallowed, and the search
                                        // continues with the recursive lookup.
                                        Instance char_ = com.garroTo.client.animation.RigSyncManager.getLocalRigCharacter();
                                        if (char_ != null) {
                                            child = char_.findFirstChild(childName);
                                        }
                                    } catch (Exception e) {}
                                }
                                if (child == null) {
                                    child = inst.findFirstChild(childName, true);
                                }
                                return child != null ? wrapInstance(s2, child)
                                        : org.squiddev.cobalt.Constants.NIL;
                            });
                case "BreakJoints":
                case "breakJoints":
                    return org.squiddev.cobalt.function.LibFunction
                            .create((s2, self2) -> {
                                if (inst instanceof Model) {
                                    ((Model) inst).breakJoints();
                                } else if (inst instanceof Part) {
                                    ((Part) inst).breakJoints();
                                }
                                return org.squiddev.cobalt.Constants.NIL;
                            });
                case "TweenPosition":
                case "tweenPosition":
                    // The tween methods apply the target at once and always return true. Easing,
                    // time and callback arguments are not read, and classes other than GuiObject
                    // are left unchanged.
                    return org.squiddev.cobalt.function.LibFunction.createV((s2, args) -> {
                        if (inst instanceof GuiObject && args.count() >= 2) {
                            ((GuiObject) inst).setPosition(toUDim2(args.arg(2)));
                        }
                        return org.squiddev.cobalt.Constants.TRUE;
                    });
                case "TweenSize":
                case "tweenSize":
                    return org.squiddev.cobalt.function.LibFunction.createV((s2, args) -> {
                        if (inst instanceof GuiObject && args.count() >= 2) {
                            ((GuiObject) inst).setSize(toUDim2(args.arg(2)));
                        }
                        return org.squiddev.cobalt.Constants.TRUE;
                    });
                case "TweenSizeAndPosition":
                case "tweenSizeAndPosition":
                    return org.squiddev.cobalt.function.LibFunction.createV((s2, args) -> {
                        // TweenSizeAndPosition reads the size from arg 2 and the position from arg
                        // 3, and needs both before it changes anything.
                        if (inst instanceof GuiObject && args.count() >= 3) {
                            ((GuiObject) inst).setSize(toUDim2(args.arg(2)));
                            ((GuiObject) inst).setPosition(toUDim2(args.arg(3)));
                        }
                        return org.squiddev.cobalt.Constants.TRUE;
                    });
            }

            // 2. Base properties
            switch (key) {
                case "Name":
                case "name":
                    // Name, ClassName and Parent are answered before any class block, so no
                    // subclass can answer these keys differently.
                    return org.squiddev.cobalt.ValueFactory.valueOf(inst.getName());
                case "ClassName":
                case "className":
                    return org.squiddev.cobalt.ValueFactory.valueOf(inst.getClassName());
                case "Parent":
                case "parent":
                    return wrapInstance(s, inst.getParent());
            }

            // 2.1 Click events on anything but a button: a fresh signal that fires as soon as it
            // is connected. Buttons answer below with the signals that clicks fire.
            if (!(inst instanceof TextButton) && !(inst instanceof ImageButton) && (key.equals("MouseButton1Click") || key.equals("mouseButton1Click") ||
                    key.equals("MouseButton1Down") || key.equals("mouseButton1Down") ||
                    key.equals("MouseButton1Up") || key.equals("mouseButton1Up") ||
                    key.equals("MouseButton2Click") || key.equals("mouseButton2Click") ||
                    key.equals("Activated") || key.equals("activated"))) {
                // The signal exists only for this read, so nothing else can fire it. Connecting
                // calls the handler once, straight away, with no arguments, and errors from that
                // call are swallowed. Each read creates a new signal, so two connects each run
                // once.
                com.garroTo.roblox.events.RBXScriptSignal signal = new com.garroTo.roblox.events.RBXScriptSignal();
                org.squiddev.cobalt.LuaUserdata sigUd = new org.squiddev.cobalt.LuaUserdata(signal);
                org.squiddev.cobalt.LuaTable sigMt = new org.squiddev.cobalt.LuaTable();
                rawset(sigMt, "__index", org.squiddev.cobalt.function.LibFunction.create((s2, self2, arg) -> {
                    String k = arg.checkString();
                    if (k.equalsIgnoreCase("connect") || k.equalsIgnoreCase("Connect")) {
                        return org.squiddev.cobalt.function.LibFunction.create(
                                (s3, self3, func) -> {
                                    com.garroTo.roblox.events.RBXScriptConnection conn = signal.connect(func);
                                    try {
                                        signal.fire(s3, org.squiddev.cobalt.Constants.NONE);
                                    } catch (Exception e) {}
                                    return wrapConnection(s3, conn);
                                });
                    }
                    return org.squiddev.cobalt.Constants.NIL;
                }));
                sigUd.setMetatable(s, sigMt);
                return sigUd;
            }

            // 3. Class: Part
            if (inst instanceof Part) {
                Part part = (Part) inst;
                switch (key) {
                    case "Size":
                    case "size":
                        // Part getters return newly wrapped values. Changing a returned Vector3
                        // does not move the part; the whole Size or Position has to be assigned
                        // back.
                        return wrapVector3(s, part.getSize());
                    case "CFrame":
                    case "cframe":
                        return wrapCFrame(s, part.getCFrame());
                    case "Position":
                    case "position":
                        return wrapVector3(s, part.getPosition());
                    case "BrickColor":
                    case "brickColor":
                        return wrapBrickColor(s, part.getBrickColor());
                    case "Color":
                    case "color":
                        return wrapColor3(s, part.getColor());
                    case "Transparency":
                    case "transparency":
                        return org.squiddev.cobalt.ValueFactory.valueOf(part.getTransparency());
                    case "Reflectance":
                    case "reflectance":
                        return org.squiddev.cobalt.ValueFactory.valueOf(part.getReflectance());
                    case "Material":
                    case "material":
                        return org.squiddev.cobalt.ValueFactory.valueOf(part.getMaterial());
                    case "Anchored":
                    case "anchored":
                        return org.squiddev.cobalt.ValueFactory.valueOf(part.isAnchored());
                    case "CanCollide":
                    case "canCollide":
                        return org.squiddev.cobalt.ValueFactory.valueOf(part.isCanCollide());
                    case "Locked":
                    case "locked":
                        return org.squiddev.cobalt.ValueFactory.valueOf(part.isLocked());
                    case "Shape":
                    case "shape":
                        return org.squiddev.cobalt.ValueFactory.valueOf(part.getShape());
                    case "Velocity":
                    case "velocity":
                        return wrapVector3(s, part.getVelocity());
                    case "RotVelocity":
                    case "rotVelocity":
                        return wrapVector3(s, part.getRotVelocity());
                    case "Touched":
                    case "touched":
                        // Touched and TouchEnded are wrapped from the part's own signals.
                        return wrapSignal(s, part.touched);
                    case "TouchEnded":
                    case "touchEnded":
                        return wrapSignal(s, part.touchEnded);
                    case "SetNetworkOwner":
                    case "setNetworkOwner":
                    case "SetNetworkOwnershipAuto":
                    case "setNetworkOwnershipAuto":
                        // The network-ownership setters accept and discard their argument.
                        // GetNetworkOwner always returns nil and CanSetNetworkOwnership always
                        // returns true.
                        return org.squiddev.cobalt.function.LibFunction.create(
                                (callState, self, arg) -> org.squiddev.cobalt.Constants.NIL);
                    case "GetNetworkOwner":
                    case "getNetworkOwner":
                        return org.squiddev.cobalt.function.LibFunction.create(
                                (callState, self) -> org.squiddev.cobalt.Constants.NIL);
                    case "CanSetNetworkOwnership":
                    case "canSetNetworkOwnership":
                        return org.squiddev.cobalt.function.LibFunction.create(
                                (callState, self) -> org.squiddev.cobalt.Constants.TRUE);
                }
            }

            // 4. Class: Model
            if (inst instanceof Model) {
                Model model = (Model) inst;
                switch (key) {
                    case "PrimaryPart":
                    case "primaryPart":
                        return wrapInstance(s, model.getPrimaryPart());
                    case "GetScale":
                    case "getScale":
                    case "Scale":
                    case "scale":
                        // Both the method names and the Scale keys return a function that always
                        // returns 1.0.
                        return org.squiddev.cobalt.function.LibFunction
                                .create((s2, self2) -> {
                                    return org.squiddev.cobalt.ValueFactory.valueOf(1.0);
                                });
                    case "SetPrimaryPartCFrame":
                    case "setPrimaryPartCFrame":
                        return org.squiddev.cobalt.function.LibFunction.create(
                                (s2, self2, arg) -> {
                                    // Only the primary part's CFrame is set, and then the teleport
                                    // check runs. A Model without a primary Part is left
                                    // unchanged.
                                    CFrame cf = toCFrame(arg);
                                    Instance pp = model.getPrimaryPart();
                                    if (pp instanceof Part) {
                                        ((Part) pp).setCFrame(cf);
                                        checkPlayerTeleport((Part) pp, cf);
                                    }
                                    return org.squiddev.cobalt.Constants.NIL;
                                });
                    case "MoveTo":
                    case "moveTo":
                        return org.squiddev.cobalt.function.LibFunction.create(
                                (s2, self2, arg) -> {
                                    // MoveTo sets the primary part's position. Without a primary
                                    // Part it sets a direct child named Torso, and with neither it
                                    // does nothing. In both moving cases the teleport check
                                    // follows.
                                    Vector3 pos = toVector3(arg);
                                    Instance pp = model.getPrimaryPart();
                                    if (pp instanceof Part) {
                                        ((Part) pp).setPosition(pos);
                                        checkPlayerTeleport((Part) pp, new CFrame(pos));
                                    } else {
                                        Instance torso = model.findFirstChild("Torso");
                                        if (torso instanceof Part) {
                                            ((Part) torso).setPosition(pos);
                                            checkPlayerTeleport((Part) torso, new CFrame(pos));
                                        }
                                    }
                                    return org.squiddev.cobalt.Constants.NIL;
                                });
                }
            }

            // 5. Class: Motor6D
            if (inst instanceof Motor6D) {
                Motor6D motor = (Motor6D) inst;
                switch (key) {
                    case "Transform":
                    case "transform":
                        // A Motor6D exposes its joint fields, and SetDesiredAngle and
                        // SetCurrentAngle read their argument through safeToDouble, so a
                        // non-number sets 0.0.
                        return wrapCFrame(s, motor.getTransform());
                    case "CurrentAngle":
                    case "currentAngle":
                        return org.squiddev.cobalt.ValueFactory.valueOf(motor.getCurrentAngle());
                    case "DesiredAngle":
                    case "desiredAngle":
                        return org.squiddev.cobalt.ValueFactory.valueOf(motor.getDesiredAngle());
                    case "MaxVelocity":
                    case "maxVelocity":
                        return org.squiddev.cobalt.ValueFactory.valueOf(motor.getMaxVelocity());
                    case "SetDesiredAngle":
                    case "setDesiredAngle":
                        return org.squiddev.cobalt.function.LibFunction.create(
                                (s2, self2, arg) -> {
                                    motor.setDesiredAngle(safeToDouble(arg, 0.0));
                                    return org.squiddev.cobalt.Constants.NIL;
                                });
                    case "SetCurrentAngle":
                    case "setCurrentAngle":
                        return org.squiddev.cobalt.function.LibFunction.create(
                                (s2, self2, arg) -> {
                                    motor.setCurrentAngle(safeToDouble(arg, 0.0));
                                    return org.squiddev.cobalt.Constants.NIL;
                                });
                    case "Part0":
                    case "part0":
                        return wrapInstance(s, motor.getPart0());
                    case "Part1":
                    case "part1":
                        return wrapInstance(s, motor.getPart1());
                    case "C0":
                    case "c0":
                        return wrapCFrame(s, motor.getC0());
                    case "C1":
                    case "c1":
                        return wrapCFrame(s, motor.getC1());
                }
            }

            // 5.5 Class: Weld
            if (inst instanceof Weld) {
                Weld weld = (Weld) inst;
                switch (key) {
                    case "Part0":
                    case "part0":
                        // Weld getters mirror the Motor6D ones for Part0, Part1, C0 and C1.
                        return wrapInstance(s, weld.getPart0());
                    case "Part1":
                    case "part1":
                        return wrapInstance(s, weld.getPart1());
                    case "C0":
                    case "c0":
                        return wrapCFrame(s, weld.getC0());
                    case "C1":
                    case "c1":
                        return wrapCFrame(s, weld.getC1());
                }
            }

            // 6. Class: Humanoid
            if (inst instanceof Humanoid) {
                Humanoid hum = (Humanoid) inst;
                switch (key) {
                    case "Health":
                    case "health":
                        return org.squiddev.cobalt.ValueFactory.valueOf(hum.getHealth());
                    case "MaxHealth":
                    case "maxHealth":
                        return org.squiddev.cobalt.ValueFactory.valueOf(hum.getMaxHealth());
                    case "WalkSpeed":
                    case "walkSpeed":
                        return org.squiddev.cobalt.ValueFactory.valueOf(hum.getWalkSpeed());
                    case "JumpPower":
                    case "jumpPower":
                        return org.squiddev.cobalt.ValueFactory.valueOf(hum.getJumpPower());
                    case "CameraOffset":
                    case "cameraOffset":
                        return wrapVector3(s, hum.getCameraOffset());
                    case "MoveDirection":
                    case "moveDirection":
                        // MoveDirection can be read but not written: setInstanceProperty has no
                        // case for it, so a write is dropped.
                        return wrapVector3(s, hum.getMoveDirection());
                    case "PlatformStand":
                    case "platformStand":
                        return org.squiddev.cobalt.ValueFactory.valueOf(hum.isPlatformStand());
                    case "Sit":
                    case "sit":
                        return org.squiddev.cobalt.ValueFactory.valueOf(hum.isSit());
                    case "Jump":
                    case "jump":
                        return org.squiddev.cobalt.ValueFactory.valueOf(hum.isJump());
                    case "AutoRotate":
                    case "autoRotate":
                        return org.squiddev.cobalt.ValueFactory.valueOf(hum.isAutoRotate());
                    case "FloorMaterial":
                    case "floorMaterial":
                        return org.squiddev.cobalt.ValueFactory.valueOf(hum.getFloorMaterial());
                    case "RigType":
                    case "rigType":
                        // RigType always reports R6 as a new plain table, {Name = "R6", Value =
                        // 0}, with no metatable.
                        org.squiddev.cobalt.LuaTable r6Obj = new org.squiddev.cobalt.LuaTable();
                        r6Obj.rawset("Name", org.squiddev.cobalt.ValueFactory.valueOf("R6"));
                        r6Obj.rawset("Value", org.squiddev.cobalt.ValueFactory.valueOf(0));
                        return r6Obj;
                    case "Animator":
                    case "animator":
                        return wrapInstance(s, hum.getAnimator());
                    case "Died":
                    case "died":
                        // Each humanoid event key wraps the matching Java signal on the humanoid.
                        return wrapSignal(s, hum.died);
                    case "HealthChanged":
                    case "healthChanged":
                        return wrapSignal(s, hum.healthChanged);
                    case "StateChanged":
                    case "stateChanged":
                        return wrapSignal(s, hum.stateChanged);
                    case "Running":
                    case "running":
                        return wrapSignal(s, hum.running);
                    case "Jumping":
                    case "jumping":
                        return wrapSignal(s, hum.jumping);
                    case "FreeFalling":
                    case "freeFalling":
                        return wrapSignal(s, hum.freeFalling);
                    case "Swimming":
                    case "swimming":
                        return wrapSignal(s, hum.swimming);
                    case "Climbing":
                    case "climbing":
                        return wrapSignal(s, hum.climbing);
                    case "GettingUp":
                    case "gettingUp":
                        return wrapSignal(s, hum.gettingUp);
                    case "FallingDown":
                    case "fallingDown":
                        return wrapSignal(s, hum.fallingDown);
                    case "Seated":
                    case "seated":
                        return wrapSignal(s, hum.seated);
                    case "PlatformStanding":
                    case "platformStanding":
                        return wrapSignal(s, hum.platformStanding);
                    case "GetState":
                    case "getState":
                        return org.squiddev.cobalt.function.LibFunction.create((callState, self) -> {
                            // The state comes back as an Enum-like table from wrapHumanoidState,
                            // so printing it shows "Enum.HumanoidStateType." and the name.
                            return wrapHumanoidState(callState, hum.getState());
                        });
                    case "ChangeState":
                    case "changeState":
                        return org.squiddev.cobalt.function.LibFunction.create((callState, self, arg) -> {
                            // ChangeState and the enable methods accept a number, a string or an
                            // Enum item table through toHumanoidStateType, so a missing argument
                            // counts as Running.
                            hum.changeState(toHumanoidStateType(arg));
                            return org.squiddev.cobalt.Constants.NIL;
                        });
                    case "SetStateEnabled":
                    case "setStateEnabled":
                        return org.squiddev.cobalt.function.LibFunction.create((callState, self, arg1, arg2) -> {
                            // SetStateEnabled treats a missing second argument as true.
                            hum.setStateEnabled(toHumanoidStateType(arg1), safeToBoolean(arg2, true));
                            return org.squiddev.cobalt.Constants.NIL;
                        });
                    case "GetStateEnabled":
                    case "getStateEnabled":
                        return org.squiddev.cobalt.function.LibFunction.create((callState, self, arg) -> {
                            return org.squiddev.cobalt.ValueFactory.valueOf(hum.getStateEnabled(toHumanoidStateType(arg)));
                        });
                    case "LoadAnimation":
                    case "loadAnimation":
                        return org.squiddev.cobalt.function.LibFunction.create(
                                (s2, self2, arg) -> {
                                    // LoadAnimation only accepts a userdata wrapping an Animation.
                                    // Any other argument returns nil instead of raising.
                                    if (arg instanceof org.squiddev.cobalt.LuaUserdata
                                            && ((org.squiddev.cobalt.LuaUserdata) arg).instance instanceof Animation) {
                                        return wrapInstance(s2, hum.loadAnimation((Animation) ((org.squiddev.cobalt.LuaUserdata) arg).instance));
                                    }
                                    return org.squiddev.cobalt.Constants.NIL;
                                });
                    case "TakeDamage":
                    case "takeDamage":
                        return org.squiddev.cobalt.function.LibFunction.create(
                                (s2, self2, arg) -> {
                                    // checkDouble raises a Lua error when the damage is not a
                                    // number.
                                    hum.takeDamage(arg.checkDouble());
                                    return org.squiddev.cobalt.Constants.NIL;
                                });
                }
            }

            // 6.5 Class: Animator
            if (inst instanceof Animator) {
                Animator animator = (Animator) inst;
                switch (key) {
                    case "LoadAnimation":
                    case "loadAnimation":
                        return org.squiddev.cobalt.function.LibFunction.create(
                                (s2, self2, arg) -> {
                                    if (arg instanceof org.squiddev.cobalt.LuaUserdata
                                            && ((org.squiddev.cobalt.LuaUserdata) arg).instance instanceof Animation) {
                                        return wrapInstance(s2, animator.loadAnimation((Animation) ((org.squiddev.cobalt.LuaUserdata) arg).instance));
                                    }
                                    return org.squiddev.cobalt.Constants.NIL;
                                });
                    case "GetPlayingAnimationTracks":
                    case "getPlayingAnimationTracks":
                        return org.squiddev.cobalt.function.LibFunction.create(
                                (s2, self2) -> {
                                    org.squiddev.cobalt.LuaTable tbl = new org.squiddev.cobalt.LuaTable();
                                    // The playing tracks are wrapped into a new 1-based table on
                                    // each call.
                                    java.util.List<AnimationTrack> list = animator.getPlayingAnimationTracks();
                                    for (int i = 0; i < list.size(); i++) {
                                        rawset(tbl, i + 1, wrapInstance(s2, list.get(i)));
                                    }
                                    return tbl;
                                });
                }
            }

            // 6.6 Class: Animation
            if (inst instanceof Animation) {
                Animation anim = (Animation) inst;
                switch (key) {
                    case "AnimationId":
                    case "animationId":
                        return org.squiddev.cobalt.ValueFactory.valueOf(anim.getAnimationId());
                }
            }

            // 6.7 Class: AnimationTrack
            if (inst instanceof AnimationTrack) {
                AnimationTrack track = (AnimationTrack) inst;
                switch (key) {
                    case "Animation":
                    case "animation":
                        // An AnimationTrack exposes its Animation, its state fields and its four
                        // signals, each wrapped again on every read.
                        return wrapInstance(s, track.getAnimation());
                    case "IsPlaying":
                    case "isPlaying":
                        return org.squiddev.cobalt.ValueFactory.valueOf(track.isPlaying());
                    case "Length":
                    case "length":
                        return org.squiddev.cobalt.ValueFactory.valueOf(track.getLength());
                    case "TimePosition":
                    case "timePosition":
                        return org.squiddev.cobalt.ValueFactory.valueOf(track.getTimePosition());
                    case "Speed":
                    case "speed":
                        return org.squiddev.cobalt.ValueFactory.valueOf(track.getSpeed());
                    case "Looped":
                    case "looped":
                        return org.squiddev.cobalt.ValueFactory.valueOf(track.isLooped());
                    case "Priority":
                    case "priority":
                        return org.squiddev.cobalt.ValueFactory.valueOf(track.getPriority());
                    case "WeightCurrent":
                    case "weightCurrent":
                        return org.squiddev.cobalt.ValueFactory.valueOf(track.getWeightCurrent());
                    case "Stopped":
                    case "stopped":
                        return wrapSignal(s, track.stopped);
                    case "KeyframeReached":
                    case "keyframeReached":
                        return wrapSignal(s, track.keyframeReached);
                    case "Ended":
                    case "ended":
                        return wrapSignal(s, track.ended);
                    case "DidLoop":
                    case "didLoop":
                        return wrapSignal(s, track.didLoop);
                    case "Play":
                    case "play":
                        return org.squiddev.cobalt.function.LibFunction.createV((s2, args) -> {
                            // The play arguments are read by position, and a value that is not
                            // numeric takes the default. track:Play(0.3) plays with fade 0.3,
                            // weight 1.0 and speed 1.0.
                            double fade = args.count() >= 2 && args.arg(2).isNumber() ? args.arg(2).toDouble() : 0.1;
                            double weight = args.count() >= 3 && args.arg(3).isNumber() ? args.arg(3).toDouble() : 1.0;
                            double speed = args.count() >= 4 && args.arg(4).isNumber() ? args.arg(4).toDouble() : 1.0;
                            track.play(fade, weight, speed);
                            return org.squiddev.cobalt.Constants.NIL;
                        });
                    case "Stop":
                    case "stop":
                        return org.squiddev.cobalt.function.LibFunction.create(
                                (s2, self2, arg) -> {
                                    // Stop takes an optional fade time that defaults to 0.1 when
                                    // absent or not a number.
                                    double fade = arg.isNumber() ? arg.toDouble() : 0.1;
                                    track.stop(fade);
                                    return org.squiddev.cobalt.Constants.NIL;
                                });
                    case "AdjustSpeed":
                    case "adjustSpeed":
                        return org.squiddev.cobalt.function.LibFunction.create(
                                (s2, self2, arg) -> {
                                    track.adjustSpeed(safeToDouble(arg, 1.0));
                                    return org.squiddev.cobalt.Constants.NIL;
                                });
                    case "AdjustWeight":
                    case "adjustWeight":
                        return org.squiddev.cobalt.function.LibFunction.create(
                                (s2, self2, arg1, arg2) -> {
                                    // AdjustWeight takes the weight, defaulting to 1.0, then the
                                    // fade time, defaulting to 0.1.
                                    track.adjustWeight(safeToDouble(arg1, 1.0), safeToDouble(arg2, 0.1));
                                    return org.squiddev.cobalt.Constants.NIL;
                                });
                }
            }

            // 7. Class: Sound
            if (inst instanceof Sound) {
                Sound snd = (Sound) inst;
                switch (key) {
                    case "SoundId":
                    case "soundId":
                        return org.squiddev.cobalt.ValueFactory.valueOf(snd.getSoundId());
                    case "Volume":
                    case "volume":
                        return org.squiddev.cobalt.ValueFactory.valueOf(snd.getVolume());
                    case "Pitch":
                    case "pitch":
                        return org.squiddev.cobalt.ValueFactory.valueOf(snd.getPitch());
                    case "PlaybackSpeed":
                    case "playbackSpeed":
                        return org.squiddev.cobalt.ValueFactory.valueOf(snd.getPlaybackSpeed());
                    case "PlaybackLoudness":
                    case "playbackLoudness":
                        return org.squiddev.cobalt.ValueFactory.valueOf(snd.getPlaybackLoudness());
                    case "TimeLength":
                    case "timeLength":
                        return org.squiddev.cobalt.ValueFactory.valueOf(snd.getTimeLength());
                    case "Looped":
                    case "looped":
                        return org.squiddev.cobalt.ValueFactory.valueOf(snd.isLooped());
                    case "TimePosition":
                    case "timePosition":
                        return org.squiddev.cobalt.ValueFactory.valueOf(snd.getTimePosition());
                    case "Playing":
                    case "playing":
                    case "IsPlaying":
                    case "isPlaying":
                        // Playing and IsPlaying are aliases for the same isPlaying result.
                        return org.squiddev.cobalt.ValueFactory.valueOf(snd.isPlaying());
                    case "Played":
                    case "played":
                        return wrapSignal(s, snd.played);
                    case "Stopped":
                    case "stopped":
                        return wrapSignal(s, snd.stopped);
                    case "Ended":
                    case "ended":
                        return wrapSignal(s, snd.ended);
                    case "Play":
                    case "play":
                        return org.squiddev.cobalt.function.LibFunction
                                .create((s2, self2) -> {
                                    // Play, Stop, Pause and Resume map directly onto the matching
                                    // Sound methods and take no arguments.
                                    snd.play();
                                    return org.squiddev.cobalt.Constants.NIL;
                                });
                    case "Stop":
                    case "stop":
                        return org.squiddev.cobalt.function.LibFunction
                                .create((s2, self2) -> {
                                    snd.stop();
                                    return org.squiddev.cobalt.Constants.NIL;
                                });
                    case "Pause":
                    case "pause":
                        return org.squiddev.cobalt.function.LibFunction
                                .create((s2, self2) -> {
                                    snd.pause();
                                    return org.squiddev.cobalt.Constants.NIL;
                                });
                    case "Resume":
                    case "resume":
                        return org.squiddev.cobalt.function.LibFunction
                                .create((s2, self2) -> {
                                    snd.resume();
                                    return org.squiddev.cobalt.Constants.NIL;
                                });
                }
            }

            // 7.5 Class: BindableEvent
            if (inst instanceof BindableEvent) {
                // This block comes before the name-based RemoteEvent and BindableEvent block
                // further down, so a Java BindableEvent answers Event and Fire here.
                BindableEvent be = (BindableEvent) inst;
                switch (key) {
                    case "Event":
                    case "event":
                        return wrapSignal(s, be.getEvent());
                    case "Fire":
                    case "fire":
                        return org.squiddev.cobalt.function.LibFunction.createV((s2, args) -> {
                            // subargs(2) drops self, so be:Fire(1, 2) passes 1 and 2 to the
                            // handlers.
                            be.fire(s2, args.subargs(2));
                            return org.squiddev.cobalt.Constants.NIL;
                        });
                }
            }

            // 8. Class: Players
            if (inst instanceof Players) {
                Players pls = (Players) inst;
                switch (key) {
                    case "LocalPlayer":
                    case "localPlayer":
                        // LocalPlayer is read without a sync, while the list methods below sync
                        // from Minecraft first.
                        return wrapInstance(s, pls.getLocalPlayer());
                    case "GetPlayers":
                    case "getPlayers":
                    case "players":
                        return org.squiddev.cobalt.function.LibFunction
                                .create((s2, self2) -> {
                                    // Live sync from Minecraft state
                                    try {
                                        com.garroTo.client.ClientEvents.syncMinecraftPlayers(
                                            pls.getDataModel(), 
                                            net.minecraft.client.Minecraft.getInstance()
                                        );
                                    } catch (Throwable t) {}

                                    org.squiddev.cobalt.LuaTable tab = new org.squiddev.cobalt.LuaTable();
                                    java.util.List<Player> all = pls.getPlayers();
                                    for (int i = 0; i < all.size(); i++) {
                                        rawset(tab, i + 1, wrapInstance(s2, all.get(i)));
                                    }
                                    return tab;
                                });
                    case "GetPlayerFromCharacter":
                    case "getPlayerFromCharacter":
                        return org.squiddev.cobalt.function.LibFunction.create(
                                (s2, self2, arg) -> {
                                    // Live Sync first
                                    try {
                                        com.garroTo.client.ClientEvents.syncMinecraftPlayers(
                                            pls.getDataModel(), 
                                            net.minecraft.client.Minecraft.getInstance()
                                        );
                                    } catch (Throwable t) {}

                                    // A match is either the player's character itself or the
                                    // direct parent of the argument. Passing a character, or a
                                    // part directly inside it, finds the player, but deeper
                                    // descendants do not.
                                    Instance char_ = toInstance(arg);
                                    if (char_ != null) {
                                        for (Player p : pls.getPlayers()) {
                                            if (p.getCharacter() == char_ || (char_.getParent() != null && p.getCharacter() == char_.getParent())) {
                                                return wrapInstance(s2, p);
                                            }
                                        }
                                    }
                                    return org.squiddev.cobalt.Constants.NIL;
                                });
                    case "GetPlayerByUserId":
                    case "getPlayerByUserId":
                        return org.squiddev.cobalt.function.LibFunction.create(
                            (s2, self2, arg) -> {
                                // Live Sync first
                                try {
                                    com.garroTo.client.ClientEvents.syncMinecraftPlayers(
                                        pls.getDataModel(), 
                                        net.minecraft.client.Minecraft.getInstance()
                                    );
                                } catch (Throwable t) {}

                                // A missing id counts as 0, and the players are scanned in list
                                // order.
                                long uid = arg.optLong(0L);
                                for (Player p : pls.getPlayers()) {
                                    if (p.getUserId() == uid) {
                                        return wrapInstance(s2, p);
                                    }
                                }
                                return org.squiddev.cobalt.Constants.NIL;
                            });
                    case "PlayerAdded":
                    case "playerAdded":
                        return wrapSignal(s, pls.playerAdded);
                    case "PlayerRemoving":
                    case "playerRemoving":
                        return wrapSignal(s, pls.playerRemoving);
                }
            }

            // 9. Class: Player
            if (inst instanceof Player) {
                Player plr = (Player) inst;
                switch (key) {
                    case "Character":
                    case "character":
                        return wrapInstance(s, plr.getCharacter());
                    case "PlayerGui":
                    case "playerGui":
                        return wrapInstance(s, plr.getPlayerGui());
                    case "Backpack":
                    case "backpack":
                        return wrapInstance(s, plr.getBackpack());
                    case "PlayerScripts":
                    case "playerScripts":
                        return wrapInstance(s, plr.getPlayerScripts());
                    case "UserId":
                    case "userId":
                        return org.squiddev.cobalt.ValueFactory.valueOf(plr.getUserId());
                    case "DisplayName":
                    case "displayName":
                        // DisplayName returns the player's Name.
                        return org.squiddev.cobalt.ValueFactory.valueOf(plr.getName());
                    case "Chatted":
                    case "chatted":
                        return wrapSignal(s, plr.chatted);
                    case "CharacterAdded":
                    case "characterAdded":
                        return wrapSignal(s, plr.characterAdded);
                    case "CharacterRemoving":
                    case "characterRemoving":
                        return wrapSignal(s, plr.characterRemoving);
                    case "GetMouse":
                    case "getMouse":
                        return org.squiddev.cobalt.function.LibFunction
                                .create((s2, self2) -> {
                                    // GetMouse wraps whatever plr.getMouse returns, or nil if it
                                    // returns null.
                                    return wrapInstance(s2, plr.getMouse());
                                });
                }
            }

            // 9. Class: Mouse
            if (inst instanceof Mouse) {
                Mouse mouse = (Mouse) inst;
                switch (key) {
                    case "Hit":
                    case "hit":
                        // Mouse Hit and Target are read fresh on each access, and the key and
                        // button events wrap the mouse's own signals.
                        return wrapCFrame(s, mouse.getHit());
                    case "Target":
                    case "target":
                        return wrapInstance(s, mouse.getTarget());
                    case "X":
                    case "x":
                        return org.squiddev.cobalt.ValueFactory.valueOf(mouse.getX());
                    case "Y":
                    case "y":
                        return org.squiddev.cobalt.ValueFactory.valueOf(mouse.getY());
                    case "KeyDown":
                    case "keyDown":
                        return wrapSignal(s, mouse.keyDown);
                    case "KeyUp":
                    case "keyUp":
                        return wrapSignal(s, mouse.keyUp);
                    case "Button1Down":
                    case "button1Down":
                        return wrapSignal(s, mouse.button1Down);
                    case "Button1Up":
                    case "button1Up":
                        return wrapSignal(s, mouse.button1Up);
                }
            }

            // 9.5 Classes: ParticleEmitter, Trail, Attachment
            if (inst instanceof com.garroTo.roblox.instance.Effects.ParticleEmitter) {
                com.garroTo.roblox.instance.Effects.ParticleEmitter pe = (com.garroTo.roblox.instance.Effects.ParticleEmitter) inst;
                switch (key) {
                    case "Rate":
                    case "rate":
                        return org.squiddev.cobalt.ValueFactory.valueOf(pe.rate);
                    case "Speed":
                    case "speed":
                        // The ranges and sequences are returned as bare userdata with no
                        // metatable. Assigning one back works because the setter takes the wrapped
                        // object as is.
                        return new org.squiddev.cobalt.LuaUserdata(pe.speed);
                    case "Lifetime":
                    case "lifetime":
                        return new org.squiddev.cobalt.LuaUserdata(pe.lifetime);
                    case "RotSpeed":
                    case "rotSpeed":
                        return new org.squiddev.cobalt.LuaUserdata(pe.rotSpeed);
                    case "Rotation":
                    case "rotation":
                        return new org.squiddev.cobalt.LuaUserdata(pe.rotation);
                    case "SpreadAngle":
                    case "spreadAngle":
                        return wrapVector2(s, pe.spreadAngle);
                    case "EmissionDirection":
                    case "emissionDirection":
                        return org.squiddev.cobalt.ValueFactory.valueOf(pe.emissionDirection);
                    case "VelocityInheritance":
                    case "velocityInheritance":
                        return org.squiddev.cobalt.ValueFactory.valueOf(pe.velocityInheritance);
                    case "Acceleration":
                    case "acceleration":
                        return wrapVector3(s, pe.acceleration);
                    case "LightEmission":
                    case "lightEmission":
                        return org.squiddev.cobalt.ValueFactory.valueOf(pe.lightEmission);
                    case "Drag":
                    case "drag":
                        return org.squiddev.cobalt.ValueFactory.valueOf(pe.drag);
                    case "LockedToPart":
                    case "lockedToPart":
                        return org.squiddev.cobalt.ValueFactory.valueOf(pe.lockedToPart);
                    case "Enabled":
                    case "enabled":
                        return org.squiddev.cobalt.ValueFactory.valueOf(pe.enabled);
                    case "Texture":
                    case "texture":
                        return org.squiddev.cobalt.ValueFactory.valueOf(pe.texture);
                    case "Color":
                    case "color":
                        return new org.squiddev.cobalt.LuaUserdata(pe.color);
                    case "Size":
                    case "size":
                        return new org.squiddev.cobalt.LuaUserdata(pe.size);
                    case "Transparency":
                    case "transparency":
                        return new org.squiddev.cobalt.LuaUserdata(pe.transparency);
                    case "Emit":
                    case "emit":
                        return org.squiddev.cobalt.function.LibFunction.create(
                            (s2, self2, arg) -> {
                                // Emit defaults to one particle when called without a count.
                                pe.emit(arg.isNil() ? 1 : arg.toInteger());
                                return org.squiddev.cobalt.Constants.NIL;
                            });
                    case "Clear":
                    case "clear":
                        return org.squiddev.cobalt.function.LibFunction.create(
                            (s2, self2) -> {
                                // Clear calls clear() on the shared ParticleSystemManager
                                // instance.
                                com.garroTo.client.renderer.ParticleSystemManager.getInstance().clear();
                                return org.squiddev.cobalt.Constants.NIL;
                            });
                }
            }

            if (inst instanceof Trail) {
                Trail trail = (Trail) inst;
                switch (key) {
                    case "Attachment0":
                    case "attachment0":
                        // Trail getters return the stored attachments and sequences. The sequences
                        // come back as bare userdata, as they do on ParticleEmitter.
                        return wrapInstance(s, trail.getAttachment0());
                    case "Attachment1":
                    case "attachment1":
                        return wrapInstance(s, trail.getAttachment1());
                    case "Lifetime":
                    case "lifetime":
                        return org.squiddev.cobalt.ValueFactory.valueOf(trail.getLifetime());
                    case "MinLength":
                    case "minLength":
                        return org.squiddev.cobalt.ValueFactory.valueOf(trail.getMinLength());
                    case "MaxLength":
                    case "maxLength":
                        return org.squiddev.cobalt.ValueFactory.valueOf(trail.getMaxLength());
                    case "LightEmission":
                    case "lightEmission":
                        return org.squiddev.cobalt.ValueFactory.valueOf(trail.getLightEmission());
                    case "Color":
                    case "color":
                        return new org.squiddev.cobalt.LuaUserdata(trail.getColor());
                    case "Transparency":
                    case "transparency":
                        return new org.squiddev.cobalt.LuaUserdata(trail.getTransparency());
                    case "WidthScale":
                    case "widthScale":
                        return new org.squiddev.cobalt.LuaUserdata(trail.getWidthScale());
                    case "Enabled":
                    case "enabled":
                        return org.squiddev.cobalt.ValueFactory.valueOf(trail.isEnabled());
                    case "Texture":
                    case "texture":
                        return org.squiddev.cobalt.ValueFactory.valueOf(trail.getTexture());
                }
            }

            if (inst instanceof Attachment) {
                Attachment att = (Attachment) inst;
                switch (key) {
                    case "Position":
                    case "position":
                        // Attachment Position and CFrame are wrapped newly on each read.
                        return wrapVector3(s, att.getPosition());
                    case "CFrame":
                    case "cframe":
                        return wrapCFrame(s, att.getCFrame());
                }
            }

            // 9.6 Classes: SpecialMesh, BillboardGui, GuiObject, TextLabel, ImageLabel, TextButton, ImageButton
            if (inst instanceof SpecialMesh) {
                SpecialMesh mesh = (SpecialMesh) inst;
                switch (key) {
                    case "MeshType":
                    case "meshType":
                        // MeshType reads back the bare name stored by the setter, such as
                        // "Sphere".
                        return org.squiddev.cobalt.ValueFactory.valueOf(mesh.getMeshType());
                    case "Scale":
                    case "scale":
                        return wrapVector3(s, mesh.getScale());
                    case "Offset":
                    case "offset":
                        return wrapVector3(s, mesh.getOffset());
                    case "MeshId":
                    case "meshId":
                        return org.squiddev.cobalt.ValueFactory.valueOf(mesh.getMeshId());
                    case "TextureId":
                    case "textureId":
                        return org.squiddev.cobalt.ValueFactory.valueOf(mesh.getTextureId());
                }
            }

            if (inst instanceof BillboardGui) {
                BillboardGui bgui = (BillboardGui) inst;
                switch (key) {
                    case "Size":
                    case "size":
                        // BillboardGui Size comes back as a UDim2 wrap, matching the UDim2-only
                        // setter.
                        return wrapUDim2(s, bgui.getSize());
                    case "Adornee":
                    case "adornee":
                        return wrapInstance(s, bgui.getAdornee());
                    case "StudsOffset":
                    case "studsOffset":
                        return wrapVector3(s, bgui.getStudsOffset());
                    case "StudsOffsetWorldSpace":
                    case "studsOffsetWorldSpace":
                        return wrapVector3(s, bgui.getStudsOffsetWorldSpace());
                    case "ExtentsOffset":
                    case "extentsOffset":
                        return wrapVector3(s, bgui.getExtentsOffset());
                    case "ExtentsOffsetWorldSpace":
                    case "extentsOffsetWorldSpace":
                        return wrapVector3(s, bgui.getExtentsOffsetWorldSpace());
                    case "Enabled":
                    case "enabled":
                        return org.squiddev.cobalt.ValueFactory.valueOf(bgui.isEnabled());
                    case "AlwaysOnTop":
                    case "alwaysOnTop":
                        return org.squiddev.cobalt.ValueFactory.valueOf(bgui.isAlwaysOnTop());
                }
            }

            if (inst instanceof GuiObject) {
                GuiObject guiObj = (GuiObject) inst;
                switch (key) {
                    case "Position":
                    case "position":
                        // GuiObject getters also serve TextLabel, ImageLabel and button
                        // subclasses, because the class blocks before them do not return for these
                        // keys.
                        return wrapUDim2(s, guiObj.getPosition());
                    case "Size":
                    case "size":
                        return wrapUDim2(s, guiObj.getSize());
                    case "AnchorPoint":
                    case "anchorPoint":
                        return wrapVector2(s, guiObj.getAnchorPoint());
                    case "BackgroundColor3":
                    case "backgroundColor3":
                        return wrapColor3(s, guiObj.getBackgroundColor3());
                    case "BorderColor3":
                    case "borderColor3":
                        return wrapColor3(s, guiObj.getBorderColor3());
                    case "BackgroundTransparency":
                    case "backgroundTransparency":
                        return org.squiddev.cobalt.ValueFactory.valueOf(guiObj.getBackgroundTransparency());
                    case "BorderSizePixel":
                    case "borderSizePixel":
                        return org.squiddev.cobalt.ValueFactory.valueOf(guiObj.getBorderSizePixel());
                    case "Visible":
                    case "visible":
                        return org.squiddev.cobalt.ValueFactory.valueOf(guiObj.isVisible());
                    case "ZIndex":
                    case "zIndex":
                        return org.squiddev.cobalt.ValueFactory.valueOf(guiObj.getZIndex());
                    case "ClipsDescendants":
                    case "clipsDescendants":
                        return org.squiddev.cobalt.ValueFactory.valueOf(guiObj.isClipsDescendants());
                    case "Rotation":
                    case "rotation":
                        return org.squiddev.cobalt.ValueFactory.valueOf(guiObj.getRotation());
                }
            }

            if (inst instanceof TextLabel) {
                TextLabel tlabel = (TextLabel) inst;
                switch (key) {
                    case "Text":
                    case "text":
                        // TextLabel getters return the stored values. Font and alignments are the
                        // bare names kept by the setter.
                        return org.squiddev.cobalt.ValueFactory.valueOf(tlabel.getText());
                    case "TextColor3":
                    case "textColor3":
                        return wrapColor3(s, tlabel.getTextColor3());
                    case "TextStrokeColor3":
                    case "textStrokeColor3":
                        return wrapColor3(s, tlabel.getTextStrokeColor3());
                    case "TextTransparency":
                    case "textTransparency":
                        return org.squiddev.cobalt.ValueFactory.valueOf(tlabel.getTextTransparency());
                    case "TextStrokeTransparency":
                    case "textStrokeTransparency":
                        return org.squiddev.cobalt.ValueFactory.valueOf(tlabel.getTextStrokeTransparency());
                    case "TextScaled":
                    case "textScaled":
                        return org.squiddev.cobalt.ValueFactory.valueOf(tlabel.isTextScaled());
                    case "TextSize":
                    case "textSize":
                        return org.squiddev.cobalt.ValueFactory.valueOf(tlabel.getTextSize());
                    case "Font":
                    case "font":
                        return org.squiddev.cobalt.ValueFactory.valueOf(tlabel.getFont());
                    case "TextXAlignment":
                    case "textXAlignment":
                        return org.squiddev.cobalt.ValueFactory.valueOf(tlabel.getTextXAlignment());
                    case "TextYAlignment":
                    case "textYAlignment":
                        return org.squiddev.cobalt.ValueFactory.valueOf(tlabel.getTextYAlignment());
                }
            }

            if (inst instanceof TextButton) {
                TextButton tb = (TextButton) inst;
                switch (key) {
                    case "MouseButton1Click":
                    case "mouseButton1Click":
                        return wrapSignal(s, tb.mouseButton1Click);
                    case "MouseButton1Down":
                    case "mouseButton1Down":
                        return wrapSignal(s, tb.mouseButton1Down);
                    case "MouseButton1Up":
                    case "mouseButton1Up":
                        return wrapSignal(s, tb.mouseButton1Up);
                    case "MouseButton2Click":
                    case "mouseButton2Click":
                        return wrapSignal(s, tb.mouseButton2Click);
                    case "Activated":
                    case "activated":
                        return wrapSignal(s, tb.activated);
                }
            }

            if (inst instanceof ImageButton) {
                ImageButton ib = (ImageButton) inst;
                switch (key) {
                    case "MouseButton1Click":
                    case "mouseButton1Click":
                        return wrapSignal(s, ib.mouseButton1Click);
                    case "MouseButton1Down":
                    case "mouseButton1Down":
                        return wrapSignal(s, ib.mouseButton1Down);
                    case "MouseButton1Up":
                    case "mouseButton1Up":
                        return wrapSignal(s, ib.mouseButton1Up);
                    case "MouseButton2Click":
                    case "mouseButton2Click":
                        return wrapSignal(s, ib.mouseButton2Click);
                    case "Activated":
                    case "activated":
                        return wrapSignal(s, ib.activated);
                }
            }

            if (inst instanceof ImageLabel) {
                ImageLabel ilabel = (ImageLabel) inst;
                switch (key) {
                    case "Image":
                    case "image":
                        // Image returns the string as it was set, not the resolved texture.
                        return org.squiddev.cobalt.ValueFactory.valueOf(ilabel.getImage());
                    case "ImageTransparency":
                    case "imageTransparency":
                        return org.squiddev.cobalt.ValueFactory.valueOf(ilabel.getImageTransparency());
                    case "ImageColor3":
                    case "imageColor3":
                        return wrapColor3(s, ilabel.getImageColor3());
                }
            }

            // 9.7 Classes: ScriptInstance
            if (inst instanceof ScriptInstance) {
                ScriptInstance scr = (ScriptInstance) inst;
                switch (key) {
                    case "Source":
                    case "source":
                    case "Content":
                    case "content":
                        // Source and Content read the same script source.
                        return org.squiddev.cobalt.ValueFactory.valueOf(scr.getSource());
                    case "Disabled":
                    case "disabled":
                        return org.squiddev.cobalt.ValueFactory.valueOf(scr.isDisabled());
                }
            }

            // 9.8 Class: MarketplaceService
            if (inst instanceof MarketplaceService) {
                MarketplaceService mps = (MarketplaceService) inst;
                switch (key) {
                    case "GetProductInfo":
                    case "getProductInfo":
                        return org.squiddev.cobalt.function.LibFunction.createV((s2, args) -> {
                            // arg 2 is turned into text and parsed with
                            // RobloxAssetCache.parseAssetId, so a number or a string id is
                            // accepted as far as that parser allows.
                            long assetId = RobloxAssetCache.parseAssetId(args.arg(2).toString());
                            AssetInfo info = mps.getProductInfo(assetId);
                            // When no info is found, the result is a table with Name "Unknown", an
                            // empty Description and AssetTypeId 0, and it has no Creator field.
                            if (info == null) {
                                org.squiddev.cobalt.LuaTable result = new org.squiddev.cobalt.LuaTable();
                                rawset(result, "Name", org.squiddev.cobalt.ValueFactory.valueOf("Unknown"));
                                rawset(result, "Description", org.squiddev.cobalt.ValueFactory.valueOf(""));
                                rawset(result, "AssetTypeId", org.squiddev.cobalt.ValueFactory.valueOf(0));
                                return result;
                            }
                            org.squiddev.cobalt.LuaTable result = new org.squiddev.cobalt.LuaTable();
                            rawset(result, "Name", org.squiddev.cobalt.ValueFactory.valueOf(info.name()));
                            rawset(result, "Description", org.squiddev.cobalt.ValueFactory.valueOf(info.description()));
                            rawset(result, "AssetTypeId", org.squiddev.cobalt.ValueFactory.valueOf(info.assetTypeId()));
                            rawset(result, "Creator", org.squiddev.cobalt.ValueFactory.valueOf(info.creatorName()));
                            return result;
                        });
                }
            }

            // 10. Class: DataModel
            if (inst instanceof com.garroTo.roblox.services.DataModel) {
                com.garroTo.roblox.services.DataModel dm = (com.garroTo.roblox.services.DataModel) inst;
                switch (key) {
                    case "GetService":
                    case "getService":
                    case "service":
                        return org.squiddev.cobalt.function.LibFunction.create(
                                (s2, self2, arg) -> {
                                    // GetService passes the name straight to the DataModel and
                                    // wraps the result, so an unknown service gives nil if
                                    // getService returns null.
                                    return wrapInstance(s2, dm.getService(arg.checkString()));
                                });
                    case "Workspace":
                    case "workspace":
                        return wrapInstance(s, dm.getWorkspace());
                    case "Players":
                    case "players":
                        return wrapInstance(s, dm.getPlayers());
                    case "RunService":
                    case "runService":
                        return wrapInstance(s, dm.getRunService());
                    case "Debris":
                    case "debris":
                        return wrapInstance(s, dm.getDebris());
                    case "ReplicatedStorage":
                    case "replicatedStorage":
                        return wrapInstance(s, dm.getReplicatedStorage());
                    case "ServerStorage":
                    case "serverStorage":
                        // The named shortcuts without their own getter go through getService by
                        // name.
                        return wrapInstance(s, dm.getService("ServerStorage"));
                    case "Lighting":
                    case "lighting":
                        return wrapInstance(s, dm.getService("Lighting"));
                    case "SoundService":
                    case "soundService":
                        return wrapInstance(s, dm.getService("SoundService"));
                    case "UserInputService":
                    case "userInputService":
                        return wrapInstance(s, dm.getService("UserInputService"));
                    case "TweenService":
                    case "tweenService":
                        return wrapInstance(s, dm.getService("TweenService"));
                    case "MarketplaceService":
                    case "marketplaceService":
                        return wrapInstance(s, dm.getService("MarketplaceService"));
                    case "HttpService":
                    case "httpService":
                        return wrapInstance(s, dm.getService("HttpService"));
                }
            }

            // 11. Class: Workspace
            if (inst instanceof Workspace) {
                Workspace ws = (Workspace) inst;
                switch (key) {
                    case "CurrentCamera":
                    case "currentCamera":
                        // CurrentCamera is wrapped on each read.
                        return wrapInstance(s, ws.getCurrentCamera());
                    case "FindPartOnRay":
                    case "findPartOnRay":
                        return org.squiddev.cobalt.function.LibFunction.createV((s2, args) -> {
                            // toRay gives a zero ray for a value that is not a Ray. The results
                            // are the hit part, the position and the normal, returned as three
                            // values.
                            Ray ray = toRay(args.arg(2));
                            Instance ignore = toInstance(args.arg(3));
                            Workspace.RayResult res = ws.findPartOnRay(ray, ignore);
                            return org.squiddev.cobalt.ValueFactory.varargsOf(
                                    wrapInstance(s2, res.part()),
                                    wrapVector3(s2, res.position()),
                                    wrapVector3(s2, res.normal()));
                        });
                    case "FindPartOnRayWithIgnoreList":
                    case "findPartOnRayWithIgnoreList":
                        return org.squiddev.cobalt.function.LibFunction.createV((s2, args) -> {
                            Ray ray = toRay(args.arg(2));
                            java.util.List<Instance> ignoreList = new java.util.ArrayList<>();
                            org.squiddev.cobalt.LuaValue ignArg = args.arg(3);
                            // Every table value that wraps an Instance is ignored, under any key,
                            // not only the array part. A single Instance in place of a table is
                            // accepted too.
                            if (ignArg instanceof org.squiddev.cobalt.LuaTable) {
                                org.squiddev.cobalt.LuaTable tbl = (org.squiddev.cobalt.LuaTable) ignArg;
                                org.squiddev.cobalt.LuaValue k = org.squiddev.cobalt.Constants.NIL;
                                while (true) {
                                    org.squiddev.cobalt.Varargs next = tbl.next(k);
                                    k = next.first();
                                    if (k.isNil()) break;
                                    Instance item = toInstance(next.arg(2));
                                    if (item != null) ignoreList.add(item);
                                }
                            } else {
                                Instance single = toInstance(ignArg);
                                if (single != null) ignoreList.add(single);
                            }
                            Workspace.RayResult res = ws.findPartOnRayWithIgnoreList(ray, ignoreList);
                            return org.squiddev.cobalt.ValueFactory.varargsOf(
                                    wrapInstance(s2, res.part()),
                                    wrapVector3(s2, res.position()),
                                    wrapVector3(s2, res.normal()));
                        });
                    case "FindPartOnRayWithWhitelist":
                    case "findPartOnRayWithWhitelist":
                        return org.squiddev.cobalt.function.LibFunction.createV((s2, args) -> {
                            Ray ray = toRay(args.arg(2));
                            // The whitelist is ignored; a plain ray test is used
                            Workspace.RayResult res = ws.findPartOnRay(ray, null);
                            return org.squiddev.cobalt.ValueFactory.varargsOf(
                                    wrapInstance(s2, res.part()),
                                    wrapVector3(s2, res.position()),
                                    wrapVector3(s2, res.normal()));
                        });
                    case "Raycast":
                    case "raycast":
                        // Origin is arg 2 and direction is arg 3. A userdata holding an Instance
                        // in arg 4 is passed as the single instance to ignore.
                        return org.squiddev.cobalt.function.LibFunction.createV((s2, args) -> {
                            Vector3 origin = toVector3(args.arg(2));
                            Vector3 direction = toVector3(args.arg(3));
                            if (origin == null || direction == null) return org.squiddev.cobalt.Constants.NIL;
                            
                            Ray ray = new Ray(origin, direction);
                            Instance filterInstance = null;
                            org.squiddev.cobalt.LuaValue paramsVal = args.arg(4);
                            if (paramsVal != null && !paramsVal.isNil() && paramsVal instanceof org.squiddev.cobalt.LuaUserdata) {
                                org.squiddev.cobalt.LuaUserdata pud = (org.squiddev.cobalt.LuaUserdata) paramsVal;
                                if (pud.instance instanceof Instance) {
                                    filterInstance = (Instance) pud.instance;
                                }
                            }
                            Workspace.RayResult res = ws.findPartOnRay(ray, filterInstance);
                            if (res != null && res.part() != null) {
                                org.squiddev.cobalt.LuaTable ret = new org.squiddev.cobalt.LuaTable();
                                ret.rawset("Instance", wrapInstance(s2, res.part()));
                                ret.rawset("Position", wrapVector3(s2, res.position()));
                                ret.rawset("Normal", wrapVector3(s2, res.normal()));
                                // Distance is measured from the origin to the hit point. With
                                // origin (0, 10, 0) and a hit at (0, 2, 0) it is 8.
                                ret.rawset("Distance", org.squiddev.cobalt.ValueFactory.valueOf(res.position().sub(origin).magnitude()));
                                return ret;
                            }
                            // A miss returns nil rather than a result table.
                            return org.squiddev.cobalt.Constants.NIL;
                        });
                }
            }

            // 12. Class: Camera
            if (inst instanceof Camera) {
                Camera cam = (Camera) inst;
                switch (key) {
                    case "CFrame":
                    case "cframe":
                    case "CoordinateFrame":
                    case "coordinateFrame":
                        // CFrame and CoordinateFrame are aliases. CameraType is returned as a
                        // plain value.
                        return wrapCFrame(s, cam.getCFrame());
                    case "Focus":
                    case "focus":
                        return wrapCFrame(s, cam.getFocus());
                    case "CameraType":
                    case "cameraType":
                        return org.squiddev.cobalt.ValueFactory.valueOf(cam.getCameraType());
                    case "FieldOfView":
                    case "fieldOfView":
                        return org.squiddev.cobalt.ValueFactory.valueOf(cam.getFieldOfView());
                }
            }

            // 13. Class: RunService
            if (inst instanceof RunService) {
                RunService rs = (RunService) inst;
                switch (key) {
                    case "Stepped":
                    case "stepped":
                        // The three frame events are wrapped from RunService's own signals.
                        return wrapSignal(s, rs.stepped);
                    case "RenderStepped":
                    case "renderStepped":
                        return wrapSignal(s, rs.renderStepped);
                    case "Heartbeat":
                    case "heartbeat":
                        return wrapSignal(s, rs.heartbeat);
                    case "IsClient":
                    case "isClient":
                        return org.squiddev.cobalt.function.LibFunction
                                .create((s2, self2) -> {
                                    return org.squiddev.cobalt.ValueFactory.valueOf(rs.isClient());
                                });
                    case "IsServer":
                    case "isServer":
                        return org.squiddev.cobalt.function.LibFunction
                                .create((s2, self2) -> {
                                    return org.squiddev.cobalt.ValueFactory.valueOf(rs.isServer());
                                });
                    case "IsStudio":
                    case "isStudio":
                        return org.squiddev.cobalt.function.LibFunction
                                .create((s2, self2) -> {
                                    return org.squiddev.cobalt.ValueFactory.valueOf(rs.isStudio());
                                });
                    case "IsRunning":
                    case "isRunning":
                        return org.squiddev.cobalt.function.LibFunction
                                .create((s2, self2) -> {
                                    // IsRunning always reports true.
                                    return org.squiddev.cobalt.ValueFactory.valueOf(true);
                                });
                }
            }

            // 14. Class: HttpService
            if ("HttpService".equalsIgnoreCase(inst.getClassName())) {
                // HttpService is matched by class name rather than Java type, so any instance
                // whose class name matches gets these methods.
                switch (key) {
                    case "GenerateGUID":
                    case "generateGUID":
                    case "GenerateGuid":
                    case "generateGuid":
                        return org.squiddev.cobalt.function.LibFunction.create(
                            (s2, self2, arg) -> {
                                // Braces are added unless false is passed. A random UUID in upper
                                // case becomes "{XXXXXXXX-...}" by default.
                                boolean wrap = arg.optBoolean(true);
                                String uuid = java.util.UUID.randomUUID().toString().toUpperCase();
                                return org.squiddev.cobalt.ValueFactory.valueOf(wrap ? "{" + uuid + "}" : uuid);
                            });
                    case "JSONEncode":
                    case "jsonEncode":
                        return org.squiddev.cobalt.function.LibFunction.create(
                            (s2, self2, arg) -> {
                                // The output is compact Gson text. {1, 2} gives "[1,2]", {a = 1}
                                // gives "{"a":1}", and an empty table gives "[]".
                                return org.squiddev.cobalt.ValueFactory.valueOf(arg != null ? toJson(arg).toString() : "{}");
                            });
                    case "JSONDecode":
                    case "jsonDecode":
                        return org.squiddev.cobalt.function.LibFunction.create(
                            (s2, self2, arg) -> {
                                return new org.squiddev.cobalt.LuaTable(); // Fallback new table
                            });
                    case "UrlEncode":
                    case "urlEncode":
                        return org.squiddev.cobalt.function.LibFunction.create(
                            (s2, self2, arg) -> {
                                try {
                                    // URL form encoding turns spaces into "+", so "a b&c" becomes
                                    // "a+b%26c". On error, such as a non-string argument, the
                                    // argument itself is returned.
                                    return org.squiddev.cobalt.ValueFactory.valueOf(java.net.URLEncoder.encode(arg.checkString(), "UTF-8"));
                                } catch (Exception e) {
                                    return arg;
                                }
                            });
                }
            }

            // 15. Class: Debris
            if (inst instanceof Debris) {
                Debris deb = (Debris) inst;
                switch (key) {
                    case "AddItem":
                    case "addItem":
                        return org.squiddev.cobalt.function.LibFunction.create(
                            (s2, self2, item, lifetime) -> {
                                // The lifetime defaults to 1.0 when nil, and an item that is not
                                // an Instance is passed as null.
                                deb.addItem(toInstance(item), lifetime.optDouble(1.0));
                                return org.squiddev.cobalt.Constants.NIL;
                            });
                }
            }

            // 16. Class: RemoteEvent / BindableEvent
            if ("RemoteEvent".equalsIgnoreCase(inst.getClassName()) || "BindableEvent".equalsIgnoreCase(inst.getClassName())) {
                // RemoteEvent and BindableEvent are matched by class name. Their signals are
                // created lazily in the property map.
                switch (key) {
                    case "OnServerEvent":
                    case "onServerEvent":
                    case "OnClientEvent":
                    case "onClientEvent":
                    case "Event":
                    case "event": {
                        // The key is lower-cased, so OnServerEvent and onServerEvent share
                        // "__signal_onserverevent". The first read creates the signal, and later
                        // reads reuse it.
                        String sigKey = "__signal_" + key.toLowerCase();
                        if (!inst.hasProperty(sigKey)) {
                            inst.setProperty(sigKey, new com.garroTo.roblox.events.RBXScriptSignal(key));
                        }
                        return wrapSignal(s, (com.garroTo.roblox.events.RBXScriptSignal) inst.getProperty(sigKey));
                    }
                    case "FireServer":
                    case "fireServer":
                        return org.squiddev.cobalt.function.LibFunction.createV((s2, args) -> {
                            String sigKey = "__signal_onserverevent";
                            // Nothing fires until OnServerEvent has been read once, since that
                            // read creates the signal.
                            if (inst.hasProperty(sigKey)) {
                                Player lp = getLocalPlayer(inst);
                                org.squiddev.cobalt.LuaValue plrVal = lp != null ? wrapInstance(s2, lp) : org.squiddev.cobalt.Constants.NIL;
                                org.squiddev.cobalt.Varargs payload = args.subargs(2);
                                // The local player is placed first. remote:FireServer(1, 2) calls
                                // handlers with (player, 1, 2), or (nil, 1, 2) when getLocalPlayer
                                // finds none.
                                org.squiddev.cobalt.Varargs combined = org.squiddev.cobalt.ValueFactory.varargsOf(plrVal, payload);
                                ((com.garroTo.roblox.events.RBXScriptSignal) inst.getProperty(sigKey)).fire(s2, combined);
                            }
                            return org.squiddev.cobalt.Constants.NIL;
                        });
                    case "FireClient":
                    case "fireClient":
                        return org.squiddev.cobalt.function.LibFunction.createV((s2, args) -> {
                            String sigKey = "__signal_onclientevent";
                            if (inst.hasProperty(sigKey)) {
                                // subargs(3) skips self and the target player, so
                                // remote:FireClient(plr, "x") calls handlers with "x" alone.
                                org.squiddev.cobalt.Varargs payload = args.subargs(3);
                                ((com.garroTo.roblox.events.RBXScriptSignal) inst.getProperty(sigKey)).fire(s2, payload);
                            }
                            return org.squiddev.cobalt.Constants.NIL;
                        });
                    case "FireAllClients":
                    case "fireAllClients":
                        return org.squiddev.cobalt.function.LibFunction.createV((s2, args) -> {
                            String sigKey = "__signal_onclientevent";
                            if (inst.hasProperty(sigKey)) {
                                // FireAllClients only skips self, so all given arguments reach the
                                // OnClientEvent handlers.
                                org.squiddev.cobalt.Varargs payload = args.subargs(2);
                                ((com.garroTo.roblox.events.RBXScriptSignal) inst.getProperty(sigKey)).fire(s2, payload);
                            }
                            return org.squiddev.cobalt.Constants.NIL;
                        });
                    case "Fire":
                    case "fire":
                        return org.squiddev.cobalt.function.LibFunction.createV((s2, args) -> {
                            // Fire uses the Event signal. A Java BindableEvent is answered by the
                            // earlier block, so this path serves other instances whose class name
                            // matches.
                            String sigKey = "__signal_event";
                            if (inst.hasProperty(sigKey)) {
                                org.squiddev.cobalt.Varargs payload = args.subargs(2);
                                ((com.garroTo.roblox.events.RBXScriptSignal) inst.getProperty(sigKey)).fire(s2, payload);
                            }
                            return org.squiddev.cobalt.Constants.NIL;
                        });
                }
            }

            // 17. Class: RemoteFunction / BindableFunction
            if ("RemoteFunction".equalsIgnoreCase(inst.getClassName()) || "BindableFunction".equalsIgnoreCase(inst.getClassName())) {
                switch (key) {
                    case "OnServerInvoke":
                    case "onServerInvoke": {
                        // Callbacks assigned as OnServerInvoke are stored by the setter under
                        // "__onserverinvoke". Reading the key returns that Lua value, or nil.
                        Object fn = inst.getProperty("__onserverinvoke");
                        return fn instanceof org.squiddev.cobalt.LuaValue ? (org.squiddev.cobalt.LuaValue) fn : org.squiddev.cobalt.Constants.NIL;
                    }
                    case "OnClientInvoke":
                    case "onClientInvoke": {
                        Object fn = inst.getProperty("__onclientinvoke");
                        return fn instanceof org.squiddev.cobalt.LuaValue ? (org.squiddev.cobalt.LuaValue) fn : org.squiddev.cobalt.Constants.NIL;
                    }
                    case "InvokeServer":
                    case "invokeServer":
                        return org.squiddev.cobalt.function.LibFunction.createV((s2, args) -> {
                            Object fn = inst.getProperty("__onserverinvoke");
                            if (fn instanceof org.squiddev.cobalt.function.LuaFunction) {
                                Player lp = getLocalPlayer(inst);
                                org.squiddev.cobalt.LuaValue plrVal = lp != null ? wrapInstance(s2, lp) : org.squiddev.cobalt.Constants.NIL;
                                org.squiddev.cobalt.Varargs payload = args.subargs(2);
                                org.squiddev.cobalt.Varargs combined = org.squiddev.cobalt.ValueFactory.varargsOf(plrVal, payload);
                                // The callback runs on a new LuaThread with the local player
                                // first, and its return values are handed back to the caller. A
                                // missing callback returns nil.
                                return org.squiddev.cobalt.LuaThread.run(new org.squiddev.cobalt.LuaThread(s2, (org.squiddev.cobalt.function.LuaFunction) fn), combined);
                            }
                            return org.squiddev.cobalt.Constants.NIL;
                        });
                    case "InvokeClient":
                    case "invokeClient":
                        return org.squiddev.cobalt.function.LibFunction.createV((s2, args) -> {
                            Object fn = inst.getProperty("__onclientinvoke");
                            if (fn instanceof org.squiddev.cobalt.function.LuaFunction) {
                                // InvokeClient drops self and the target player, then runs the
                                // client callback with the rest.
                                org.squiddev.cobalt.Varargs payload = args.subargs(3);
                                return org.squiddev.cobalt.LuaThread.run(new org.squiddev.cobalt.LuaThread(s2, (org.squiddev.cobalt.function.LuaFunction) fn), payload);
                            }
                            return org.squiddev.cobalt.Constants.NIL;
                        });
                    case "Invoke":
                    case "invoke":
                        return org.squiddev.cobalt.function.LibFunction.createV((s2, args) -> {
                            Object fn = inst.getProperty("__invoke");
                            if (fn instanceof org.squiddev.cobalt.function.LuaFunction) {
                                // Invoke passes everything after self to the callback stored under
                                // "__invoke".
                                org.squiddev.cobalt.Varargs payload = args.subargs(2);
                                return org.squiddev.cobalt.LuaThread.run(new org.squiddev.cobalt.LuaThread(s2, (org.squiddev.cobalt.function.LuaFunction) fn), payload);
                            }
                            return org.squiddev.cobalt.Constants.NIL;
                        });
                }
            }

            // 18. Class: CollectorModule
            if (inst instanceof com.garroTo.roblox.services.ReplicatedStorage.CollectorModule) {
                com.garroTo.roblox.services.ReplicatedStorage.CollectorModule col = (com.garroTo.roblox.services.ReplicatedStorage.CollectorModule) inst;
                switch (key) {
                    case "AddItem":
                    case "addItem":
                        return org.squiddev.cobalt.function.LibFunction.create(
                            (s2, self2, item, lifetime) -> {
                                // AddItem passes the instance and a lifetime that defaults to 1.0.
                                col.addItem(toInstance(item), lifetime.optDouble(1.0));
                                return org.squiddev.cobalt.Constants.NIL;
                            });
                }
            }

            // 19. Classes: BodyMovers
            if (inst instanceof BodyMovers.BodyVelocity) {
                BodyMovers.BodyVelocity bv = (BodyMovers.BodyVelocity) inst;
                switch (key) {
                    case "Velocity":
                    case "velocity":
                        // BodyMover getters mirror the setters' fields. Vectors and CFrames are
                        // wrapped again on each read.
                        return wrapVector3(s, bv.velocity);
                    case "MaxForce":
                    case "maxForce":
                        return wrapVector3(s, bv.maxForce);
                    case "P":
                    case "p":
                        return org.squiddev.cobalt.ValueFactory.valueOf(bv.p);
                }
            }
            if (inst instanceof BodyMovers.BodyPosition) {
                BodyMovers.BodyPosition bp = (BodyMovers.BodyPosition) inst;
                switch (key) {
                    case "Position":
                    case "position":
                        return wrapVector3(s, bp.position);
                    case "MaxForce":
                    case "maxForce":
                        return wrapVector3(s, bp.maxForce);
                    case "P":
                    case "p":
                        return org.squiddev.cobalt.ValueFactory.valueOf(bp.p);
                    case "D":
                    case "d":
                        return org.squiddev.cobalt.ValueFactory.valueOf(bp.d);
                }
            }
            if (inst instanceof BodyMovers.BodyGyro) {
                BodyMovers.BodyGyro bg = (BodyMovers.BodyGyro) inst;
                switch (key) {
                    case "CFrame":
                    case "cframe":
                        return wrapCFrame(s, bg.cframe);
                    case "MaxTorque":
                    case "maxTorque":
                        return wrapVector3(s, bg.maxTorque);
                    case "P":
                    case "p":
                        return org.squiddev.cobalt.ValueFactory.valueOf(bg.p);
                    case "D":
                    case "d":
                        return org.squiddev.cobalt.ValueFactory.valueOf(bg.d);
                }
            }

            // 20. Classes: Values types
            if (inst instanceof Values.BoolValue) {
                // Value objects answer only the key Value, in any case. Other keys continue to the
                // children and property lookups below.
                if ("Value".equalsIgnoreCase(key)) return org.squiddev.cobalt.ValueFactory.valueOf(((Values.BoolValue)inst).getValue());
            } else if (inst instanceof Values.NumberValue) {
                if ("Value".equalsIgnoreCase(key)) return org.squiddev.cobalt.ValueFactory.valueOf(((Values.NumberValue)inst).getValue());
            } else if (inst instanceof Values.StringValue) {
                if ("Value".equalsIgnoreCase(key)) return org.squiddev.cobalt.ValueFactory.valueOf(((Values.StringValue)inst).getValue());
            } else if (inst instanceof Values.ObjectValue) {
                if ("Value".equalsIgnoreCase(key)) return wrapInstance(s, ((Values.ObjectValue)inst).getValue());
            } else if (inst instanceof Values.CFrameValue) {
                if ("Value".equalsIgnoreCase(key)) return wrapCFrame(s, ((Values.CFrameValue)inst).getValue());
            } else if (inst instanceof Values.Vector3Value) {
                if ("Value".equalsIgnoreCase(key)) return wrapVector3(s, ((Values.Vector3Value)inst).getValue());
            }

            // Live force-sync if any children are requested from Players
            if (inst instanceof com.garroTo.roblox.services.Players) {
                // Players is synced again before the child search, so players.SomeName can find a
                // player who just joined. This only runs after every class key above has missed.
                try {
                    com.garroTo.client.ClientEvents.syncMinecraftPlayers(
                        ((com.garroTo.roblox.services.Players) inst).getDataModel(), 
                        net.minecraft.client.Minecraft.getInstance()
                    );
                } catch (Throwable t) {}
            }

            // Search children by name
            Instance child = inst.findFirstChild(key);
            if (child != null) {
                // A matching child is returned before the property map is checked.
                return wrapInstance(s, child);
            }

            // Handle arbitrary attributes or properties
            if (inst.hasProperty(key)) {
                // Stored values are mapped back to Lua types. LuaValues come back as they are, and
                // Java numbers come back as doubles. Other Java types fall through to the
                // attribute methods and finally to nil.
                Object prop = inst.getProperty(key);
                if (prop instanceof org.squiddev.cobalt.LuaValue) {
                    return (org.squiddev.cobalt.LuaValue) prop;
                } else if (prop instanceof Instance) {
                    return wrapInstance(s, (Instance) prop);
                } else if (prop instanceof com.garroTo.roblox.math.Vector3) {
                    return wrapVector3(s, (com.garroTo.roblox.math.Vector3) prop);
                } else if (prop instanceof com.garroTo.roblox.math.CFrame) {
                    return wrapCFrame(s, (com.garroTo.roblox.math.CFrame) prop);
                } else if (prop instanceof com.garroTo.roblox.math.Color3) {
                    return wrapColor3(s, (com.garroTo.roblox.math.Color3) prop);
                } else if (prop instanceof BrickColor) {
                    return wrapBrickColor(s, (BrickColor) prop);
                } else if (prop instanceof Boolean) {
                    return org.squiddev.cobalt.ValueFactory.valueOf((Boolean) prop);
                } else if (prop instanceof Number) {
                    return org.squiddev.cobalt.ValueFactory.valueOf(((Number) prop).doubleValue());
                } else if (prop instanceof String) {
                    return org.squiddev.cobalt.ValueFactory.valueOf((String) prop);
                }
            }

            // 20. Handle rbx attributes
            switch (key) {
                case "GetAttribute":
                case "getAttribute":
                    return org.squiddev.cobalt.function.LibFunction.create((s2, self2, arg) -> {
                        // Attributes live in the property map under the prefix "attr_". Only
                        // stored LuaValues are returned, so a missing attribute gives nil.
                        Object val = inst.getProperty("attr_" + arg.checkString());
                        return val instanceof org.squiddev.cobalt.LuaValue ? (org.squiddev.cobalt.LuaValue) val : org.squiddev.cobalt.Constants.NIL;
                    });
                case "SetAttribute":
                case "setAttribute":
                    return org.squiddev.cobalt.function.LibFunction.create((s2, self2, arg1, arg2) -> {
                        // SetAttribute stores the raw Lua value, so GetAttribute returns the same
                        // value, and a table stays the same table.
                        inst.setProperty("attr_" + arg1.checkString(), arg2);
                        return org.squiddev.cobalt.Constants.NIL;
                    });
                case "GetAttributes":
                case "getAttributes":
                    return org.squiddev.cobalt.function.LibFunction.create((s2, self2) -> {
                        org.squiddev.cobalt.LuaTable attributes = new org.squiddev.cobalt.LuaTable();
                        for (String name : inst.getPropertyNames()) {
                            // GetAttributes strips the prefix, so "attr_Speed" appears under
                            // Speed, and entries that are not LuaValues are skipped.
                            if (name.startsWith("attr_") && inst.getProperty(name) instanceof org.squiddev.cobalt.LuaValue v) attributes.rawset(name.substring(5), v);
                        }
                        return attributes;
                    });
                case "GetPropertyChangedSignal":
                case "getPropertyChangedSignal":
                    return org.squiddev.cobalt.function.LibFunction.create((s2, self2, arg) -> {
                        // The signal comes from the instance for that property name and is wrapped
                        // newly on each call.
                        return wrapSignal(s2, inst.getPropertyChangedSignal(arg.checkString()));
                    });
                case "Emit":
                case "emit":
                case "Play":
                case "play":
                case "Stop":
                case "stop":
                case "Pause":
                case "pause":
                case "Resume":
                case "resume":
                    // These method names return a function that does nothing and returns no
                    // values. Any instance not answered by a class block above can call them.
                    return org.squiddev.cobalt.function.LibFunction.createV((s2, args) -> {
                        return org.squiddev.cobalt.Constants.NONE;
                    });
            }

            // 21. Terrain material colors
            if ("Terrain".equalsIgnoreCase(inst.getClassName()) || "Terrain".equalsIgnoreCase(inst.getName())) {
                // Terrain is matched by class name or by the instance's name, so a Model named
                // Terrain gets these methods too.
                switch (key) {
                    case "GetMaterialColor":
                    case "getMaterialColor":
                        return org.squiddev.cobalt.function.LibFunction.create(
                            (s2, self2, arg) -> {
                                String matName = "";
                                // An Enum item table is read by its Name, and other values by
                                // their text. The "Enum.Material." prefix is then stripped.
                                if (arg instanceof org.squiddev.cobalt.LuaTable) {
                                    org.squiddev.cobalt.LuaTable tbl = (org.squiddev.cobalt.LuaTable) arg;
                                    org.squiddev.cobalt.LuaValue nameVal = tbl.rawget("Name");
                                    if (nameVal != null && !nameVal.isNil()) {
                                        matName = nameVal.toString();
                                    }
                                } else if (arg != null) {
                                    matName = arg.toString();
                                }
                                
                                if (matName.startsWith("Enum.Material.")) {
                                    matName = matName.substring("Enum.Material.".length());
                                }

                                // Names are matched without case, so "Grass" and "grass" return
                                // the same colour. Several materials share one colour, as the
                                // cases show.
                                switch (matName.toLowerCase()) {
                                    case "grass": return wrapColor3(s2, new com.garroTo.roblox.math.Color3(106.0/255, 127.0/255, 63.0/255));
                                    case "leafygrass": return wrapColor3(s2, new com.garroTo.roblox.math.Color3(106.0/255, 127.0/255, 63.0/255)); // Alias as grass
                                    case "sand": return wrapColor3(s2, new com.garroTo.roblox.math.Color3(218.0/255, 197.0/255, 149.0/255));
                                    case "rock": return wrapColor3(s2, new com.garroTo.roblox.math.Color3(102.0/255, 108.0/255, 111.0/255));
                                    case "basalt": return wrapColor3(s2, new com.garroTo.roblox.math.Color3(102.0/255, 108.0/255, 111.0/255)); // Alias as rock
                                    case "ground": return wrapColor3(s2, new com.garroTo.roblox.math.Color3(102.0/255, 108.0/255, 111.0/255)); // Alias as rock
                                    case "mud": return wrapColor3(s2, new com.garroTo.roblox.math.Color3(88.0/255, 63.0/255, 48.0/255));
                                    case "snow": return wrapColor3(s2, new com.garroTo.roblox.math.Color3(240.0/255, 248.0/255, 1.0));
                                    case "glacier": return wrapColor3(s2, new com.garroTo.roblox.math.Color3(240.0/255, 248.0/255, 1.0)); // Alias as snow
                                    case "ice": return wrapColor3(s2, new com.garroTo.roblox.math.Color3(129.0/255, 194.0/255, 220.0/255));
                                    case "water": return wrapColor3(s2, new com.garroTo.roblox.math.Color3(12.0/255, 84.0/255, 91.0/255));
                                    case "brick": return wrapColor3(s2, new com.garroTo.roblox.math.Color3(138.0/255, 59.0/255, 49.0/255));
                                    case "crackedlava": return wrapColor3(s2, new com.garroTo.roblox.math.Color3(138.0/255, 59.0/255, 49.0/255)); // Alias as brick
                                    case "granite":
                                    case "slate":
                                    case "limestone":
                                    case "pavement":
                                    case "asphalt":
                                    case "salt":
                                    case "sandstone":
                                    case "cobblestone":
                                        return wrapColor3(s2, new com.garroTo.roblox.math.Color3(120.0/255, 120.0/255, 120.0/255));
                                    default:
                                        // A name not listed raises a Lua error with the name in
                                        // the message rather than returning nil.
                                        throw new org.squiddev.cobalt.LuaError("Material " + matName + " is not a terrain material");
                                }
                            });
                    case "SetMaterialColor":
                    case "setMaterialColor":
                        return org.squiddev.cobalt.function.LibFunction.create(
                            (s2, self2, arg1, arg2) -> {
                                // Material colors are not stored
                                return org.squiddev.cobalt.Constants.NIL;
                            });
                    case "Clear":
                    case "clear":
                        return org.squiddev.cobalt.function.LibFunction.create(
                            (s2, self2) -> {
                                // Clear and the Fill methods accept any arguments and do nothing.
                                return org.squiddev.cobalt.Constants.NIL;
                            });
                    case "FillBlock":
                    case "fillBlock":
                    case "FillBall":
                    case "fillBall":
                    case "FillCylinder":
                    case "fillCylinder":
                    case "FillWedge":
                    case "fillWedge":
                        return org.squiddev.cobalt.function.LibFunction.createV((s2, args) -> {
                            return org.squiddev.cobalt.Constants.NIL;
                        });
                }
            }

            // Anything still unmatched reads as nil.
            return org.squiddev.cobalt.Constants.NIL;
        }));

        // __newindex covers only keys without a raw entry, which always holds for userdata. Writes
        // to userdata without an Instance do nothing.
        rawset(mt, "__newindex", org.squiddev.cobalt.function.LibFunction.create((s, self_raw, k_raw, v_raw) -> {
            Instance inst = toInstance(self_raw);
            if (inst == null) return org.squiddev.cobalt.Constants.NIL;

            // The key is turned into text, so a numeric key 1 arrives at setInstanceProperty as
            // "1".
            String key = k_raw != null ? k_raw.toString() : "";
            setInstanceProperty(s, inst, key, v_raw);

            return org.squiddev.cobalt.Constants.NIL;
        }));
        // The table is published only after all three metamethods are set.
        instanceMetatable = mt;
        return mt;
    }

    /**
     * A null instance becomes nil. Each call creates a new userdata with the shared metatable, so
     * equality relies on its __eq.
     */
    public static org.squiddev.cobalt.LuaValue wrapInstance(org.squiddev.cobalt.LuaState state,
            Instance inst) {
        if (inst == null)
            return org.squiddev.cobalt.Constants.NIL;
        org.squiddev.cobalt.LuaUserdata ud = new org.squiddev.cobalt.LuaUserdata(inst);
        ud.setMetatable(state, getInstanceMetatable(state));
        return ud;
    }

    /**
     * Returns null for any value that does not wrap an Instance, nil included, so callers must
     * handle null.
     */
    public static Instance toInstance(org.squiddev.cobalt.LuaValue v) {
        if (v instanceof org.squiddev.cobalt.LuaUserdata) {
            Object inst = ((org.squiddev.cobalt.LuaUserdata) v).instance;
            if (inst instanceof Instance) {
                return (Instance) inst;
            }
        }
        return null;
    }

    /**
     * A value that is not a Ray becomes a ray with zero origin and zero direction.
     */
    public static Ray toRay(org.squiddev.cobalt.LuaValue v) {
        if (v instanceof org.squiddev.cobalt.LuaUserdata) {
            Object inst = ((org.squiddev.cobalt.LuaUserdata) v).instance;
            if (inst instanceof Ray) return (Ray) inst;
        }
        return new Ray(Vector3.ZERO, Vector3.ZERO);
    }

    /**
     * Moves the Minecraft player when a script moves the local character. Only parts named
     * HumanoidRootPart, RootPart or Torso count, and only when they are the local rig's root part
     * or torso or lie inside its character.
     */
    public static void checkPlayerTeleport(Part part, CFrame cf) {
        if (part == null || cf == null) return;
        String pName = part.getName();
        if ("HumanoidRootPart".equals(pName) || "RootPart".equals(pName) || "Torso".equals(pName)) {
            R6Rig localRig = RigSyncManager.getLocalRig();
            if (localRig != null && (part == localRig.humanoidRootPart || part == localRig.torso || part.isDescendantOf(localRig.character))) {
                try {
                    Minecraft mc = Minecraft.getInstance();
                    if (mc.player != null) {
                        // Stud positions are scaled by PartWorldRenderer.ROBLOX_STUD_TO_MC, and Y
                        // is then lowered by 1.08. So (10, 5, 0) targets (10·k, 5·k − 1.08, 0) for
                        // scale k.
                        double scale = com.garroTo.client.renderer.PartWorldRenderer.ROBLOX_STUD_TO_MC;
                        double tx = cf.x * scale;
                        double ty = cf.y * scale - 1.08;
                        double tz = cf.z * scale;

                        double dx = tx - mc.player.getX();
                        double dy = ty - mc.player.getY();
                        double dz = tz - mc.player.getZ();
                        double distSq = dx * dx + dy * dy + dz * dz;

                        // The move is skipped when the squared distance is 0.3 or less, about 0.55
                        // blocks, so small adjustments do not snap the player.
                        if (distSq > 0.3) {
                            // The yaw comes from the rotation's r02 and r22 entries. With r02 = −1
                            // and r22 = 0 it is atan2(1, 0), which is 90 degrees.
                            double yaw = Math.toDegrees(Math.atan2(-cf.r02, cf.r22));
                            // mc.execute runs the move on the client thread. The player is checked
                            // again there because it may be gone by the time the task runs.
                            mc.execute(() -> {
                                if (mc.player != null) {
                                    mc.player.setPos(tx, ty, tz);
                                    // The previous-tick positions are set to the target too, so
                                    // Minecraft does not interpolate the player across the jump
                                    // during rendering.
                                    mc.player.xo = tx;
                                    mc.player.yo = ty;
                                    mc.player.zo = tz;
                                    // The yaw is only applied when it is a number and r02 or r22
                                    // is above 0.001, so a rotation with both near zero leaves the
                                    // facing unchanged.
                                    if (!Double.isNaN(yaw) && (Math.abs(cf.r02) > 0.001 || Math.abs(cf.r22) > 0.001)) {
                                        mc.player.setYRot((float) yaw);
                                        mc.player.setYHeadRot((float) yaw);
                                        mc.player.yRotO = (float) yaw;
                                    }
                                }
                            });
                        }
                    }
                } catch (NoClassDefFoundError e) {
                }
            }
        }
    }
}

/*
 * Turns a class name string into the matching Instance subclass, matching case-insensitively, with
 * several aliases mapping to one type. A name it does not know falls back to a plain Instance that
 * carries the caller's name. The two-argument form also attaches the result to a parent.
 */
package com.garroTo.roblox.instance;

import com.garroTo.roblox.animation.Animation;
import com.garroTo.roblox.animation.Animator;
import com.garroTo.roblox.animation.Keyframe;
import com.garroTo.roblox.animation.KeyframeSequence;
import com.garroTo.roblox.animation.Pose;

import java.util.Locale;

public final class InstanceFactory {

    public static Instance create(String className) {
        // A null name gives a plain instance whose class name is "Instance".
        if (className == null) return new Instance("Instance");
        
        // Lowercasing under Locale.ROOT uses locale-independent case rules, so "PART" maps to
        // "part" whatever the default locale is.
        switch (className.toLowerCase(Locale.ROOT)) {
            case "part": return new Part();
            case "wedgepart": return new WedgePart();
            case "cornerwedgepart": return new CornerWedgePart();
            case "model": return new Model();
            
            // All of these joint names share the Weld type, and each receives the caller's own
            // spelling; "ManualWeld" gives a Weld built with "ManualWeld".
            case "weld":
            case "manualweld":
            case "snap":
            case "glue":
            case "weldconstraint":
            case "jointinstance":
                return new Weld(className);
            case "motor6d":
            case "motor":
                return new Motor6D(className);
            case "attachment": return new Attachment();
            case "trail": return new Trail();
            case "specialmesh": return new SpecialMesh();
            case "sound": return new Sound();
            case "billboardgui": return new BillboardGui();
            case "humanoid": return new Humanoid();
            
            case "boolvalue": return new Values.BoolValue();
            case "numbervalue": return new Values.NumberValue();
            case "stringvalue": return new Values.StringValue();
            case "objectvalue": return new Values.ObjectValue();
            case "bodygyro": return new BodyMovers.BodyGyro();
            case "bodyvelocity": return new BodyMovers.BodyVelocity();
            case "bodyposition": return new BodyMovers.BodyPosition();
            case "forcefield": return new Effects.ForceField();
            case "decal": return new Effects.Decal();
            case "pointlight": return new Effects.PointLight();
            case "particleemitter": return new Effects.ParticleEmitter();
            case "cframevalue": return new Values.CFrameValue();
            case "vector3value": return new Values.Vector3Value();

            // "GuiMain" is an alias that also produces a ScreenGui.
            case "screengui":
            case "guimain":
                return new ScreenGui();
            case "frame": return new Frame();
            case "textlabel": return new TextLabel();
            case "textbutton": return new TextButton();
            // A TextBox is a TextLabel constructed with the class name "TextBox".
            case "textbox": return new TextLabel("TextBox");
            case "imagelabel": return new ImageLabel();
            case "imagebutton": return new ImageButton();
            case "bindableevent": return new BindableEvent();
            
            // All three script kinds share one type and keep the caller's spelling of the class
            // name.
            case "script":
            case "localscript":
            case "modulescript":
                return new ScriptInstance(className);

            case "animation": return new Animation();
            case "animator": return new Animator();
            case "keyframesequence": return new KeyframeSequence();
            case "keyframe": return new Keyframe();
            case "pose": return new Pose();
                
            // An unknown name keeps the caller's casing as its class name, so isA on it matches
            // only that name or "Instance".
            default: return new Instance(className);
        }
    }

    /**
     * The parent is assigned after construction, so ChildAdded fires with the finished instance; a
     * null parent leaves it detached.
     */
    public static Instance create(String className, Instance parent) {
        Instance inst = create(className);
        if (parent != null) {
            inst.setParent(parent);
        }
        return inst;
    }
}

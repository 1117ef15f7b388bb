/*
 * Builds a default six-part character in its constructor. Each part is created and parented to the
 * Model, the root part is made invisible and set as the primary part, and a Humanoid is added. Six
 * Motor6D joints then link the root to the torso, and the torso to the head and the four limbs.
 * The Part fields keep the parts made here, while the getActive methods look each joint up by name
 * on every call, so they reflect scripts that replace or delete joints.
 */
package com.garroTo.client.animation;

import com.garroTo.roblox.instance.Humanoid;
import com.garroTo.roblox.instance.Instance;
import com.garroTo.roblox.instance.Model;
import com.garroTo.roblox.instance.Motor6D;
import com.garroTo.roblox.instance.Part;
import com.garroTo.roblox.math.BrickColor;
import com.garroTo.roblox.math.CFrame;
import com.garroTo.roblox.math.Vector3;

/**
 * A standard R6 character: a Model named after the player with its six parts, a Humanoid, and
 * the Motor6D joints that Animator.step and WeldSolver look for (RootJoint under
 * HumanoidRootPart; Neck, shoulders and hips under Torso).
 */
public class R6Rig {
    public final Model character;
    public final Humanoid humanoid;
    public final Part humanoidRootPart, torso, head, rightArm, leftArm, rightLeg, leftLeg;

    public R6Rig(String name) {
        character = new Model();
        character.setName(name);
        // The root part gets no color and full transparency; it carries the RootJoint and serves
        // as the primary part.
        humanoidRootPart = part("HumanoidRootPart", new Vector3(2, 2, 1), null);
        humanoidRootPart.setTransparency(1);
        torso = part("Torso", new Vector3(2, 2, 1), "Bright blue");
        head = part("Head", new Vector3(2, 1, 1), "Bright yellow");
        rightArm = part("Right Arm", new Vector3(1, 2, 1), "Bright yellow");
        leftArm = part("Left Arm", new Vector3(1, 2, 1), "Bright yellow");
        rightLeg = part("Right Leg", new Vector3(1, 2, 1), "Br. yellowish green");
        leftLeg = part("Left Leg", new Vector3(1, 2, 1), "Br. yellowish green");
        character.setPrimaryPart(humanoidRootPart);
        humanoid = new Humanoid();
        humanoid.setParent(character);

        // The usual R6 joint frames: C0 in the parent part's space, C1 in the limb's.
        joint("RootJoint", humanoidRootPart, torso, new CFrame(0, 0, 0, -1, 0, 0, 0, 0, 1, 0, 1, 0), new CFrame(0, 0, 0, -1, 0, 0, 0, 0, 1, 0, 1, 0));
        // The neck offsets are half the torso height up (1, torso height 2) and half the head
        // height down (-0.5, head height 1), so both meet at the torso's top face.
        joint("Neck", torso, head, new CFrame(0, 1, 0, -1, 0, 0, 0, 0, 1, 0, 1, 0), new CFrame(0, -0.5, 0, -1, 0, 0, 0, 0, 1, 0, 1, 0));
        // C0 sits at x = 1, the torso's right edge for width 2, and 0.5 up; the left shoulder
        // mirrors this with x = -1 and the sign-flipped rotation.
        joint("Right Shoulder", torso, rightArm, new CFrame(1, 0.5, 0, 0, 0, 1, 0, 1, 0, -1, 0, 0), new CFrame(-0.5, 0.5, 0, 0, 0, 1, 0, 1, 0, -1, 0, 0));
        joint("Left Shoulder", torso, leftArm, new CFrame(-1, 0.5, 0, 0, 0, -1, 0, 1, 0, 1, 0, 0), new CFrame(0.5, 0.5, 0, 0, 0, -1, 0, 1, 0, 1, 0, 0));
        // Hips sit at the torso's bottom edge (y = -1 for height 2), one stud either side of
        // centre; C1 at y = 1 reaches the top of the 2-stud leg.
        joint("Right Hip", torso, rightLeg, new CFrame(1, -1, 0, 0, 0, 1, 0, 1, 0, -1, 0, 0), new CFrame(0.5, 1, 0, 0, 0, 1, 0, 1, 0, -1, 0, 0));
        joint("Left Hip", torso, leftLeg, new CFrame(-1, -1, 0, 0, 0, -1, 0, 1, 0, 1, 0, 0), new CFrame(-0.5, 1, 0, 0, 0, -1, 0, 1, 0, 1, 0, 0));
    }

    /**
     * A null color leaves the part's default BrickColor. Each part is parented to character, which
     * the constructor assigns before calling this.
     */
    private Part part(String name, Vector3 size, String color) {
        Part p = new Part();
        p.setName(name);
        p.setSize(size);
        if (color != null) p.setBrickColor(BrickColor.fromName(color));
        p.setParent(character);
        return p;
    }

    /**
     * All properties are set before parenting, and the joint goes under part0, which is where
     * activeJoint later looks for it.
     */
    private static void joint(String name, Part part0, Part part1, CFrame c0, CFrame c1) {
        Motor6D m = new Motor6D();
        m.setName(name);
        m.setPart0(part0);
        m.setPart1(part1);
        m.setC0(c0);
        m.setC1(c1);
        m.setParent(part0);
    }

    /** The joint of that name now under the part (scripts may replace or remove it); null if none. */
    private static Instance activeJoint(Part part, String name) {
        Instance j = part.findFirstChild(name);
        // A child with the right name but a class other than Motor6D counts as no joint.
        return j instanceof Motor6D ? j : null;
    }

    public Instance getActiveRootJoint() { return activeJoint(humanoidRootPart, "RootJoint"); }
    public Instance getActiveNeck() { return activeJoint(torso, "Neck"); }
    public Instance getActiveRightShoulder() { return activeJoint(torso, "Right Shoulder"); }
    public Instance getActiveLeftShoulder() { return activeJoint(torso, "Left Shoulder"); }
    public Instance getActiveRightHip() { return activeJoint(torso, "Right Hip"); }
    public Instance getActiveLeftHip() { return activeJoint(torso, "Left Hip"); }
}

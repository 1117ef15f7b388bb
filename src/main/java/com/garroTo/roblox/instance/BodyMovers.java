package com.garroTo.roblox.instance;

import com.garroTo.roblox.math.CFrame;
import com.garroTo.roblox.math.Vector3;

/**
 * Container for Roblox physics controllers (BodyVelocity, BodyGyro, BodyPosition).
 * These instances hold the parameters describing how to move/rotate an attached Part.
 */
public final class BodyMovers {

    /**
     * BodyGyro — constrains a Part's rotation to a target orientation.
     */
    public static class BodyGyro extends Instance {
        /**
         * Fields are public and set without checks. Code reading them must cope with whatever a
         * script assigned, including null.
         */
        public Vector3 maxTorque = new Vector3(400000, 400000, 400000);
        public double p = 3000;
        public double d = 500;
        public CFrame cframe = CFrame.IDENTITY;

        public BodyGyro() { super("BodyGyro"); }
    }

    /**
     * BodyVelocity — maintains a constant velocity on a Part.
     */
    public static class BodyVelocity extends Instance {
        /**
         * BodyVelocity and BodyPosition start with the same maxForce, but p differs between them.
         */
        public Vector3 maxForce = new Vector3(4000, 4000, 4000);
        public double p = 1250;
        public Vector3 velocity = Vector3.ZERO;

        public BodyVelocity() { super("BodyVelocity"); }
    }

    /**
     * BodyPosition — maintains a target position on a Part.
     */
    public static class BodyPosition extends Instance {
        public Vector3 maxForce = new Vector3(4000, 4000, 4000);
        public double p = 10000;
        public double d = 1250;
        public Vector3 position = Vector3.ZERO;

        public BodyPosition() { super("BodyPosition"); }
    }
}

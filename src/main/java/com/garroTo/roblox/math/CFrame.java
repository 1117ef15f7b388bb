/*
 * Represents a rigid transform as twelve public doubles and derives every operation from them. The
 * factories compose rotations from the private rotX, rotY and rotZ matrices using mul, and mul,
 * inverse and the space conversions are matrix algebra on those numbers. Each method returns a new
 * frame or vector, and every field is final. lerp turns both rotations into quaternions through
 * toQuaternion, blends them and turns the result back into a matrix, while toEulerAnglesXYZ undoes
 * fromEulerAnglesXYZ. equals and hashCode compare the exact components, so two frames that differ
 * only by rounding are unequal.
 */
package com.garroTo.roblox.math;

/**
 * Immutable coordinate frame, mirroring Roblox CFrame: a position (x, y, z) and a 3x3 rotation
 * matrix whose columns are the right, up and back vectors.
 */
public final class CFrame {
    public static final CFrame IDENTITY = new CFrame(0, 0, 0);

    public final double x, y, z;
    public final double r00, r01, r02, r10, r11, r12, r20, r21, r22;

    public CFrame(Vector3 pos) { this(pos.x, pos.y, pos.z); }

    public CFrame(double x, double y, double z) { this(x, y, z, 1, 0, 0, 0, 1, 0, 0, 0, 1); }

    public CFrame(double x, double y, double z,
                  double r00, double r01, double r02,
                  double r10, double r11, double r12,
                  double r20, double r21, double r22) {
        this.x = x; this.y = y; this.z = z;
        this.r00 = r00; this.r01 = r01; this.r02 = r02;
        this.r10 = r10; this.r11 = r11; this.r12 = r12;
        this.r20 = r20; this.r21 = r21; this.r22 = r22;
    }

    // -------------------------------------------------------------------------
    // Factories
    // -------------------------------------------------------------------------

    /** Same as fromEulerAnglesXYZ: the rotation Rx(rx) * Ry(ry) * Rz(rz). */
    public static CFrame angles(double rx, double ry, double rz) { return fromEulerAnglesXYZ(rx, ry, rz); }

    public static CFrame fromEulerAnglesXYZ(double rx, double ry, double rz) {
        // The product is composed left to right, so a vector is rotated about Z first and about X
        // last.
        return rotX(rx).mul(rotY(ry)).mul(rotZ(rz));
    }

    /** The rotation Ry(ry) * Rx(rx) * Rz(rz). */
    public static CFrame fromEulerAnglesYXZ(double rx, double ry, double rz) {
        // With only rx nonzero this gives the same frame as fromEulerAnglesXYZ; the two orders
        // differ once two angles are nonzero.
        return rotY(ry).mul(rotX(rx)).mul(rotZ(rz));
    }

    private static CFrame rotX(double a) {
        double c = Math.cos(a), s = Math.sin(a);
        // The matrix is row-major: row 1 is (0, c, -s) and row 2 is (0, s, c).
        return new CFrame(0, 0, 0, 1, 0, 0, 0, c, -s, 0, s, c);
    }

    private static CFrame rotY(double a) {
        double c = Math.cos(a), s = Math.sin(a);
        // The sine signs are placed opposite to rotX and rotZ: at a = π/2 the X axis turns to (0,
        // 0, -1).
        return new CFrame(0, 0, 0, c, 0, s, 0, 1, 0, -s, 0, c);
    }

    private static CFrame rotZ(double a) {
        double c = Math.cos(a), s = Math.sin(a);
        return new CFrame(0, 0, 0, c, -s, 0, s, c, 0, 0, 0, 1);
    }

    /** Rotation by angle radians about axis (normalised here); a zero axis gives the identity. */
    public static CFrame fromAxisAngle(Vector3 axis, double angle) {
        Vector3 u = axis.unit();
        if (u.magnitude() == 0) return IDENTITY;
        // This is Rodrigues' formula with t = 1 - cos; for the axis (0, 0, 1) it reduces to
        // rotZ(angle).
        double c = Math.cos(angle), s = Math.sin(angle), t = 1 - c;
        return new CFrame(0, 0, 0,
                t * u.x * u.x + c, t * u.x * u.y - s * u.z, t * u.x * u.z + s * u.y,
                t * u.x * u.y + s * u.z, t * u.y * u.y + c, t * u.y * u.z - s * u.x,
                t * u.x * u.z - s * u.y, t * u.y * u.z + s * u.x, t * u.z * u.z + c);
    }

    /** Columns vX, vY, vZ at pos; a zero vZ becomes vX cross vY. */
    public static CFrame fromMatrix(Vector3 pos, Vector3 vX, Vector3 vY, Vector3 vZ) {
        // vZ may be null, and vX and vY are used as given, without normalising them or making them
        // orthogonal.
        if (vZ == null || vZ.magnitude() == 0) vZ = vX.cross(vY).unit();
        // The vectors become columns, which is why each row of arguments reads one coordinate from
        // all three.
        return new CFrame(pos.x, pos.y, pos.z, vX.x, vY.x, vZ.x, vX.y, vY.y, vZ.y, vX.z, vY.z, vZ.z);
    }

    /** A frame at eye whose look vector points at target, kept upright where it can be. */
    public static CFrame lookAt(Vector3 eye, Vector3 target) {
        Vector3 look = target.sub(eye).unit();
        if (look.magnitude() == 0) return new CFrame(eye);
        // Crossing with world up gives a horizontal right vector; looking straight up or down
        // makes it zero, so world X is used instead.
        Vector3 right = look.cross(Vector3.Y_AXIS).unit();
        if (right.magnitude() == 0) right = new Vector3(1, 0, 0);
        Vector3 up = right.cross(look);
        // The back column is the negated look vector, matching getLookVector, which negates the
        // third column.
        return fromMatrix(eye, right, up, look.negate());
    }

    // -------------------------------------------------------------------------
    // Composition
    // -------------------------------------------------------------------------

    public CFrame mul(CFrame o) {
        // The rotation is the matrix product, and the position is o's position rotated by this
        // frame plus this frame's position, which takes o from this frame's space into world
        // space.
        return new CFrame(
                r00 * o.x + r01 * o.y + r02 * o.z + x,
                r10 * o.x + r11 * o.y + r12 * o.z + y,
                r20 * o.x + r21 * o.y + r22 * o.z + z,
                r00 * o.r00 + r01 * o.r10 + r02 * o.r20, r00 * o.r01 + r01 * o.r11 + r02 * o.r21, r00 * o.r02 + r01 * o.r12 + r02 * o.r22,
                r10 * o.r00 + r11 * o.r10 + r12 * o.r20, r10 * o.r01 + r11 * o.r11 + r12 * o.r21, r10 * o.r02 + r11 * o.r12 + r12 * o.r22,
                r20 * o.r00 + r21 * o.r10 + r22 * o.r20, r20 * o.r01 + r21 * o.r11 + r22 * o.r21, r20 * o.r02 + r21 * o.r12 + r22 * o.r22);
    }

    /** The point v taken from this frame's space into world space. */
    public Vector3 mul(Vector3 v) { return vectorToWorldSpace(v).add(getPosition()); }

    /**
     * Only the position moves; the rotation is kept as it is.
     */
    public CFrame add(Vector3 v) { return new CFrame(x + v.x, y + v.y, z + v.z, r00, r01, r02, r10, r11, r12, r20, r21, r22); }

    public CFrame sub(Vector3 v) { return add(v.negate()); }

    public CFrame inverse() {
        // Relies on the rotation being orthonormal, so its transpose serves as its inverse and the
        // new position is -Rᵀp: an unrotated frame at (5, 0, 0) inverts to (-5, 0, 0).
        return new CFrame(
                -(r00 * x + r10 * y + r20 * z), -(r01 * x + r11 * y + r21 * z), -(r02 * x + r12 * y + r22 * z),
                r00, r10, r20, r01, r11, r21, r02, r12, r22);
    }

    /** Position interpolates linearly and rotation spherically (through quaternions). */
    public CFrame lerp(CFrame goal, double alpha) {
        double[] q0 = toQuaternion(), q1 = goal.toQuaternion();
        double d = q0[0] * q1[0] + q0[1] * q1[1] + q0[2] * q1[2] + q0[3] * q1[3];
        // q and -q describe the same rotation, so flipping q1 when the dot product is negative
        // makes the blend take the shorter arc.
        if (d < 0) { d = -d; for (int i = 0; i < 4; i++) q1[i] = -q1[i]; }
        double w0 = 1 - alpha, w1 = alpha;
        // Nearly parallel quaternions keep the plain linear weights, which avoids dividing by a
        // sine close to zero.
        if (d < 0.9995) {
            double theta = Math.acos(d), sin = Math.sin(theta);
            w0 = Math.sin((1 - alpha) * theta) / sin;
            w1 = Math.sin(alpha * theta) / sin;
        }
        double qx = w0 * q0[0] + w1 * q1[0], qy = w0 * q0[1] + w1 * q1[1];
        double qz = w0 * q0[2] + w1 * q1[2], qw = w0 * q0[3] + w1 * q1[3];
        double n = Math.sqrt(qx * qx + qy * qy + qz * qz + qw * qw);
        // Renormalising makes the quaternion unit length, so the matrix rebuilt below is a proper
        // rotation on either weighting path.
        qx /= n; qy /= n; qz /= n; qw /= n;
        Vector3 p = getPosition().lerp(goal.getPosition(), alpha);
        return new CFrame(p.x, p.y, p.z,
                1 - 2 * (qy * qy + qz * qz), 2 * (qx * qy - qz * qw), 2 * (qx * qz + qy * qw),
                2 * (qx * qy + qz * qw), 1 - 2 * (qx * qx + qz * qz), 2 * (qy * qz - qx * qw),
                2 * (qx * qz - qy * qw), 2 * (qy * qz + qx * qw), 1 - 2 * (qx * qx + qy * qy));
    }

    /** The rotation as a unit quaternion {x, y, z, w}. */
    private double[] toQuaternion() {
        double tr = r00 + r11 + r22, qx, qy, qz, qw;
        // A positive trace uses the w-first formula; otherwise the branch follows the largest
        // diagonal entry, keeping s away from zero. The identity has trace 3, giving s = 4 and {0,
        // 0, 0, 1}.
        if (tr > 0) {
            double s = Math.sqrt(tr + 1) * 2;
            qw = s / 4; qx = (r21 - r12) / s; qy = (r02 - r20) / s; qz = (r10 - r01) / s;
        } else if (r00 > r11 && r00 > r22) {
            double s = Math.sqrt(1 + r00 - r11 - r22) * 2;
            qw = (r21 - r12) / s; qx = s / 4; qy = (r01 + r10) / s; qz = (r02 + r20) / s;
        } else if (r11 > r22) {
            double s = Math.sqrt(1 + r11 - r00 - r22) * 2;
            qw = (r02 - r20) / s; qx = (r01 + r10) / s; qy = s / 4; qz = (r12 + r21) / s;
        } else {
            double s = Math.sqrt(1 + r22 - r00 - r11) * 2;
            qw = (r10 - r01) / s; qx = (r02 + r20) / s; qy = (r12 + r21) / s; qz = s / 4;
        }
        return new double[]{qx, qy, qz, qw};
    }

    public CFrame toWorldSpace(CFrame cf) { return mul(cf); }

    /**
     * The inverse maps world space into this frame's space: seen from a frame at (5, 0, 0), a
     * world frame at (7, 0, 0) sits at local (2, 0, 0).
     */
    public CFrame toObjectSpace(CFrame cf) { return inverse().mul(cf); }

    public Vector3 pointToWorldSpace(Vector3 v) { return mul(v); }

    public Vector3 pointToObjectSpace(Vector3 v) { return inverse().mul(v); }

    /** The direction v rotated into world space, without the translation. */
    public Vector3 vectorToWorldSpace(Vector3 v) {
        return new Vector3(r00 * v.x + r01 * v.y + r02 * v.z, r10 * v.x + r11 * v.y + r12 * v.z, r20 * v.x + r21 * v.y + r22 * v.z);
    }

    // -------------------------------------------------------------------------
    // Accessors
    // -------------------------------------------------------------------------

    public Vector3 getPosition() { return new Vector3(x, y, z); }

    /**
     * The look vector is the negated third column, so the identity looks along -Z.
     */
    public Vector3 getLookVector() { return new Vector3(-r02, -r12, -r22); }

    public Vector3 getRightVector() { return new Vector3(r00, r10, r20); }

    public Vector3 getUpVector() { return new Vector3(r01, r11, r21); }

    /** x, y, z, r00, r01, r02, r10, r11, r12, r20, r21, r22. */
    public double[] components() { return new double[]{x, y, z, r00, r01, r02, r10, r11, r12, r20, r21, r22}; }

    /** The angles {rx, ry, rz} with this rotation = Rx(rx) * Ry(ry) * Rz(rz). */
    public double[] toEulerAnglesXYZ() {
        // For Rx*Ry*Rz, r02 equals sin(ry); the clamp keeps asin defined when rounding pushes it
        // just past ±1.
        double ry = Math.asin(Math.clamp(r02, -1.0, 1.0));
        if (Math.abs(r02) < 0.9999999) {
            return new double[]{Math.atan2(-r12, r22), ry, Math.atan2(-r01, r00)};
        }
        // Gimbal lock: rx and rz turn about the same axis, so rz is taken as 0.
        return new double[]{Math.atan2(r21, r11), ry, 0};
    }

    @Override
    public boolean equals(Object o) {
        // Compares all twelve numbers exactly through Arrays.equals, which treats NaN as equal to
        // NaN and 0.0 as different from -0.0.
        return o instanceof CFrame c && java.util.Arrays.equals(components(), c.components());
    }

    @Override
    public int hashCode() { return java.util.Arrays.hashCode(components()); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Values are comma-separated in components order, and Vector3.format shortens whole
        // numbers: the identity prints as "0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1".
        for (double d : components()) sb.append(sb.length() == 0 ? "" : ", ").append(Vector3.format(d));
        return sb.toString();
    }
}

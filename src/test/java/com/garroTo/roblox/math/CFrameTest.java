/*
 * Checks CFrame arithmetic against hand-worked values: composition and inverse, Euler angle round
 * trips and order, lookAt, object-to-world round trips, and lerp. Most cases build a frame as a
 * translation times CFrame.angles, then compare positions, look vectors or the twelve components
 * within 1e-9.
 */
package com.garroTo.roblox.math;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CFrameTest {
    private static void near(Vector3 expected, Vector3 actual) {
        assertEquals(0, expected.sub(actual).magnitude(), 1e-9, expected + " vs " + actual);
    }

    @Test
    void compositionAndInverse() {
        CFrame a = new CFrame(1, 2, 3).mul(CFrame.angles(0, Math.PI / 2, 0));
        // A quarter turn about Y takes local -Z (forward) to world -X.
        near(new Vector3(-1, 0, 0), a.getLookVector());
        // Local (2,0,0) turned a quarter about Y becomes (0,0,-2). Adding the position (1,2,3)
        // gives (1,2,1); pointToObjectSpace takes it back.
        near(new Vector3(1, 2, 1), a.mul(new Vector3(2, 0, 0)));
        near(new Vector3(2, 0, 0), a.pointToObjectSpace(new Vector3(1, 2, 1)));
        // A frame times its inverse is the identity: zero position and ones on the diagonal.
        CFrame id = a.mul(a.inverse());
        near(Vector3.ZERO, id.getPosition());
        assertEquals(1, id.r00, 1e-9);
        assertEquals(1, id.r22, 1e-9);
    }

    @Test
    void anglesRoundTrip() {
        double[] e = CFrame.fromEulerAnglesXYZ(0.3, -0.7, 1.1).toEulerAnglesXYZ();
        assertArrayEquals(new double[]{0.3, -0.7, 1.1}, e, 1e-9);
        // YXZ applies Y outermost, so it differs from XYZ for the same angles.
        CFrame yxz = CFrame.fromEulerAnglesYXZ(0.5, 0.5, 0);
        near(CFrame.fromAxisAngle(Vector3.Y_AXIS, 0.5).mul(CFrame.angles(0.5, 0, 0)).getLookVector(), yxz.getLookVector());
        assertNotEquals(CFrame.angles(0.5, 0.5, 0), yxz);
    }

    @Test
    void lookAtPointsAtTarget() {
        CFrame cf = CFrame.lookAt(new Vector3(0, 0, 0), new Vector3(0, 5, -5));
        // From the origin toward (0,5,-5) the look vector is (0,1,-1)/√2, and the right vector
        // stays level with y 0.
        near(new Vector3(0, 1, -1).unit(), cf.getLookVector());
        assertEquals(0, cf.getRightVector().y, 1e-9);
    }

    @Test
    void objectSpaceRoundTripsThroughWorldSpace() {
        CFrame base = new CFrame(4, -1, 2).mul(CFrame.angles(0.2, 1.3, -0.4));
        CFrame other = new CFrame(-3, 7, 1).mul(CFrame.angles(1, 0, 0.5));
        CFrame back = base.toWorldSpace(base.toObjectSpace(other));
        double[] a = other.components(), b = back.components();
        assertArrayEquals(a, b, 1e-9);
    }

    @Test
    void lerpInterpolatesPositionAndRotation() {
        CFrame from = CFrame.IDENTITY;
        CFrame to = new CFrame(10, 0, 0).mul(CFrame.angles(0, Math.PI / 2, 0));
        CFrame half = from.lerp(to, 0.5);
        near(new Vector3(5, 0, 0), half.getPosition());
        // Halfway from identity to a quarter turn about Y is an eighth turn, π/4, and the position
        // is halfway to (10,0,0).
        assertArrayEquals(new double[]{0, Math.PI / 4, 0}, half.toEulerAnglesXYZ(), 1e-9);
        // At t = 1 lerp must reproduce the target's components.
        assertArrayEquals(to.components(), from.lerp(to, 1).components(), 1e-9);
    }
}

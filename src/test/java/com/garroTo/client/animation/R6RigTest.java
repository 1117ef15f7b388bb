/*
 * Turns a fresh R6 rig's root a quarter about Y at height 10, solves its welds, and checks where
 * the torso, head, right arm and left leg land, and that the torso's Neck is the active neck.
 */
package com.garroTo.client.animation;

import com.garroTo.roblox.instance.WeldSolver;
import com.garroTo.roblox.math.CFrame;
import com.garroTo.roblox.math.Vector3;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class R6RigTest {
    private static void near(Vector3 expected, Vector3 actual) {
        assertEquals(0, expected.sub(actual).magnitude(), 1e-9, expected + " vs " + actual);
    }

    @Test
    void weldSolverPlacesTheLimbsAroundTheRoot() {
        R6Rig rig = new R6Rig("Tester");
        rig.humanoidRootPart.setCFrame(new CFrame(0, 10, 0).mul(CFrame.angles(0, Math.PI / 2, 0)));
        WeldSolver.solve(rig.character);
        near(new Vector3(0, 10, 0), rig.torso.getCFrame().getPosition());
        near(new Vector3(0, 11.5, 0), rig.head.getCFrame().getPosition());
        // Turned a quarter about Y, the right side (+X) points to world -Z.
        near(new Vector3(0, 10, -1.5), rig.rightArm.getCFrame().getPosition());
        // The left leg hangs 2 below and half a stud to local -X. The turn sends local -X to world
        // +Z, so z is 0.5.
        near(new Vector3(0, 8, 0.5), rig.leftLeg.getCFrame().getPosition());
        assertSame(rig.torso.findFirstChild("Neck"), rig.getActiveNeck());
    }
}

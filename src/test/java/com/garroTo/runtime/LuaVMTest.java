/*
 * Runs scripts through LuaVM to check print and warn routing, instance properties and Destroy, and
 * the scheduler for wait, spawn and delay. It also checks signals and Wait, Luau syntax, error
 * reporting, and a keyframe animation loaded from an rbxmx file and stepped on an R6 rig.
 * Suspended script threads resume only when update advances time, so the scheduler test steps time
 * by hand and checks the output between steps.
 */
package com.garroTo.runtime;

import com.garroTo.client.animation.R6Rig;
import com.garroTo.roblox.instance.Motor6D;
import com.garroTo.roblox.instance.Part;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The Lua runtime jobs, through LuaVM as ScriptExecutionManager uses it. */
class LuaVMTest extends LuaTestBase {
    @Test
    void printAndWarnReachTheListener() {
        run("print('hello', 1, nil, true) warn('careful')");
        assertEquals(List.of("[PRINT]: hello 1 nil true", "[WARN]: careful"), out);
    }

    @Test
    void instancesGetPropertiesParentsAndAreDestroyed() {
        run("""
                local p = Instance.new('Part')
                p.Name = 'Brick'
                p.Position = Vector3.new(1, 2, 3)
                p.Parent = workspace
                local q = Instance.new('Part', workspace)
                q.CFrame = CFrame.new(4, 5, 6)
                print(workspace:FindFirstChild('Brick') == p, p.Position.Y, q.Position.Z)
                p:Destroy()
                print(workspace:FindFirstChild('Brick'))
                """);
        assertEquals(List.of("[PRINT]: true 2 6", "[PRINT]: nil"), out);
        Part q = (Part) dm.getWorkspace().findFirstChildOfClass("Part");
        // The CFrame set from Lua is read back on the Java side.
        assertEquals(5.0, q.getCFrame().y);
    }

    @Test
    @org.junit.jupiter.api.Timeout(10)
    void waitResumesOnlyAfterItsTimeAndSpawnAndDelayRun() {
        run("""
                spawn(function() print('spawned') end)
                delay(0.2, function() print('delayed') end)
                wait(0.5)
                print('woke')
                wait(0.1)
                print('woke again')
                """);
        // Nothing prints while run returns: spawn and delay are queued, and the main thread is
        // suspended at wait(0.5).
        assertEquals(List.of(), out);
        vm.update(0.25);
        // At 0.25 s both the spawned function and the 0.2 s delay have run. Their order isn't
        // fixed, so sets are compared.
        assertEquals(java.util.Set.of("[PRINT]: spawned", "[PRINT]: delayed"), java.util.Set.copyOf(out));
        vm.update(0.2);
        // 0.45 s in total, still short of 0.5.
        assertFalse(out.contains("[PRINT]: woke"));
        vm.update(0.06);
        // 0.51 s passes 0.5, so "woke" prints and the second wait begins.
        assertEquals("[PRINT]: woke", out.get(out.size() - 1));
        vm.update(0.1);
        // Another 0.1 s covers the second wait.
        assertEquals("[PRINT]: woke again", out.get(out.size() - 1));
    }

    @Test
    void connectedHandlersFireAndWaitReturnsTheArguments() {
        run("""
                local be = Instance.new('BindableEvent')
                be.Event:Connect(function(a, b) print('fired', a, b) end)
                task.spawn(function() print('waited', be.Event:Wait()) end)
                local p = Instance.new('Part')
                p.Changed:Connect(function(name) print('changed', name) end)
                be:Fire('A', 'B')
                p:SetAttribute('Hp', 5)
                """);
        // Handler, waiter and Changed output may come in any order, so each line is looked for on
        // its own.
        assertTrue(out.contains("[PRINT]: fired A B"), out.toString());
        assertTrue(out.contains("[PRINT]: waited A B"), out.toString());
        // SetAttribute fires Changed; only the line's prefix is checked, not the name it passes.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[PRINT]: changed")), out.toString());
    }

    @Test
    void luauSyntaxRuns() {
        run("""
                local x: number = 5
                x += 2
                type Point = { x: number }
                local s = `x is {x}`
                print(s, if x > 6 then 'big' else 'small')
                """);
        assertEquals(List.of("[PRINT]: x is 7 big"), out);
    }

    @Test
    void runtimeErrorsAreReported() {
        // Concatenating a table raises a runtime error; the print never happens and a single
        // [ERROR] line is reported.
        run("local n = 1\nprint(n .. {})");
        assertEquals(1, out.size());
        assertTrue(out.get(0).startsWith("[ERROR]: [LUA ERROR] "), out.get(0));
    }

    @Test
    void animationFilePlayedOnAHumanoidMovesItsMotors() throws Exception {
        Path dir = Path.of("scriptbuilder", "animations");
        Files.createDirectories(dir);
        // Saved under 4242, the id the script's AnimationId names. The second keyframe at time 1
        // turns Right Arm a quarter about X, with matrix rows 1,0,0 / 0,0,-1 / 0,1,0.
        Files.writeString(dir.resolve("4242.rbxmx"), """
                <roblox version="4"><Item class="KeyframeSequence"><Properties><bool name="Loop">true</bool></Properties>
                  <Item class="Keyframe"><Properties><float name="Time">0</float></Properties>
                    <Item class="Pose"><Properties><string name="Name">HumanoidRootPart</string></Properties>
                      <Item class="Pose"><Properties><string name="Name">Torso</string></Properties>
                        <Item class="Pose"><Properties><string name="Name">Right Arm</string>
                          <CoordinateFrame name="CFrame"><X>0</X><Y>0</Y><Z>0</Z><R00>1</R00><R01>0</R01><R02>0</R02><R10>0</R10><R11>1</R11><R12>0</R12><R20>0</R20><R21>0</R21><R22>1</R22></CoordinateFrame>
                        </Properties></Item></Item></Item></Item>
                  <Item class="Keyframe"><Properties><float name="Time">1</float><string name="Name">K1</string></Properties>
                    <Item class="Pose"><Properties><string name="Name">HumanoidRootPart</string></Properties>
                      <Item class="Pose"><Properties><string name="Name">Torso</string></Properties>
                        <Item class="Pose"><Properties><string name="Name">Right Arm</string><token name="EasingStyle">0</token>
                          <CoordinateFrame name="CFrame"><X>0</X><Y>0</Y><Z>0</Z><R00>1</R00><R01>0</R01><R02>0</R02><R10>0</R10><R11>0</R11><R12>-1</R12><R20>0</R20><R21>1</R21><R22>0</R22></CoordinateFrame>
                        </Properties></Item></Item></Item></Item>
                </Item></roblox>
                """);
        R6Rig rig = new R6Rig("Tester");
        // Parented into the workspace so the script finds it as workspace.Tester.
        rig.character.setParent(dm.getWorkspace());
        run("""
                local hum = workspace.Tester:FindFirstChildOfClass('Humanoid')
                local anim = Instance.new('Animation')
                anim.AnimationId = 'rbxassetid://4242'
                local track = hum:LoadAnimation(anim)
                track.KeyframeReached:Connect(function(name) print('reached', name) end)
                track:Play()
                """);
        // The Animator is stepped directly with the rig's character.
        rig.humanoid.getAnimator().step(0.5, rig.character);
        Motor6D shoulder = (Motor6D) rig.getActiveRightShoulder();
        // At 0.5 s the pose is halfway from identity to a quarter turn about X, so π/4.
        assertEquals(Math.PI / 4, shoulder.getTransform().toEulerAnglesXYZ()[0], 1e-3, out.toString());
        // K1 sits at time 1, not yet reached, so nothing prints.
        assertEquals(List.of(), out);
        // A further 0.6 s brings the track to 1.1, past K1, which is reported once.
        rig.humanoid.getAnimator().step(0.6, rig.character);
        assertEquals(List.of("[PRINT]: reached K1"), out);
        // Stopped with a fade before any step, while the fade-in weight is still 0.
        run("""
                local anim = Instance.new('Animation')
                anim.AnimationId = 'rbxassetid://4242'
                local track = workspace.Tester:FindFirstChildOfClass('Humanoid'):LoadAnimation(anim)
                track.Stopped:Connect(function() print('stopped') end)
                track:Play(0.5)
                track:Stop(0.5)
                """);
        rig.humanoid.getAnimator().step(0.1, rig.character);
        // Stopped fires within a 0.1 s step, shorter than the 0.5 s fade.
        assertTrue(out.contains("[PRINT]: stopped"), out.toString());
    }
}

/*
 * Runs Lua snippets on the LuaVM set up by LuaTestBase and compares the printed lines. They cover
 * print formatting by type, GUI click dispatch, mouse coordinates, BindableFunction callbacks,
 * BrickColor numbers, enum equality and instance tree events and clones. They also cover Humanoid
 * damage, value type and string.format output, JSON and orientation, and Luau one-line blocks.
 * Each print yields one string with the "[PRINT]: " prefix and its values separated by spaces.
 */
package com.garroTo.runtime;

import com.garroTo.client.gui.ScreenGuiRenderer;
import com.garroTo.client.renderer.PartWorldRenderer;
import com.garroTo.roblox.services.Player;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Values that scripts set under one name and read under another, and slips in the Lua API. */
class LuaApiTest extends LuaTestBase {
    @Test
    void printShowsEachValueByItsOwnType() {
        run("print(CFrame.new(1, 2, 3), Color3.new(1, 0, 0), Vector3.new(1, 2, 3), {})");
        // A CFrame prints its position then its rotation matrix row by row, twelve numbers in all.
        // Color3 and Vector3 print three decimals each, and a table prints as "table".
        assertTrue(out.get(0).startsWith("[PRINT]: 1, 2, 3, 1, 0, 0, 0, 1, 0, 0, 0, 1 1.000, 0.000, 0.000 1.000, 2.000, 3.000 table"), out.get(0));
    }

    @Test
    void buttonHandlersRunOnClickNotOnConnect() {
        Player player = new Player("Tester");
        dm.getPlayers().setLocalPlayer(player);
        // The active DataModel is set to this test's, so the click below reaches the ScreenGui
        // under its local player.
        PartWorldRenderer.setActiveDataModel(dm);
        run("""
                local gui = Instance.new('ScreenGui')
                gui.Parent = game.Players.LocalPlayer.PlayerGui
                local button = Instance.new('TextButton')
                button.Size = UDim2.new(0, 100, 0, 100)
                button.Parent = gui
                button.MouseButton1Click:Connect(function() print('clicked') end)
                """);
        // Connecting alone must not run the handler.
        assertEquals(List.of(), out);
        // A press then a release with button 0 at (10,10), inside the 100x100 button at the
        // origin. Both calls must report the input as handled, and the pair prints "clicked" once.
        assertTrue(ScreenGuiRenderer.dispatchMouseClick(10, 10, 0, true));
        assertTrue(ScreenGuiRenderer.dispatchMouseClick(10, 10, 0, false));
        assertEquals(List.of("[PRINT]: clicked"), out);
    }

    @Test
    void mouseCoordinatesFedByTheGameReachScripts() {
        Player player = new Player("Tester");
        dm.getPlayers().setLocalPlayer(player);
        // As ClientEvents feeds the cursor each frame.
        player.getMouse().setX(120);
        player.getMouse().setY(45);
        run("local m = game.Players.LocalPlayer:GetMouse() print(m.X, m.Y)");
        assertEquals(List.of("[PRINT]: 120 45"), out);
    }

    @Test
    void invokeCallsTheCallbackThatWasSet() {
        run("""
                local bf = Instance.new('BindableFunction')
                bf.OnInvoke = function(a) return a * 2 end
                print(bf:Invoke(21))
                """);
        assertEquals(List.of("[PRINT]: 42"), out);
    }

    @Test
    void brickColorNumberIsAPaletteNumber() {
        // 21 is a palette number that names Bright red, and a name gives back the same name.
        run("print(BrickColor.new(21).Name, BrickColor.new('Bright blue').Name)");
        assertEquals(List.of("[PRINT]: Bright red Bright blue"), out);
    }

    @Test
    void equalEnumItemsCompareEqual() {
        // A new Humanoid's state is Running, and the enum items compare equal by value.
        run("""
                local hum = Instance.new('Humanoid')
                print(hum:GetState() == Enum.HumanoidStateType.Running, hum:GetState() == Enum.HumanoidStateType.Dead)
                """);
        assertEquals(List.of("[PRINT]: true false"), out);
    }

    @Test
    void instanceTreeEventsAndPropertiesReachScripts() {
        run("""
                local m = Instance.new('Model')
                m.ChildAdded:Connect(function(c) print('added', c) end)
                m.ChildRemoved:Connect(function(c) print('removed', c) end)
                local a = Instance.new('Part', m)
                local b = Instance.new('Part') b.Name = 'B' b.Parent = m
                b:Destroy()
                m.PrimaryPart = a
                m:SetPrimaryPartCFrame(CFrame.new(5, 6, 7))
                local hum = Instance.new('Humanoid')
                hum.Jump = true
                print(m.PrimaryPart == a, a.Position.Y, hum.Jump)
                m:GetPropertyChangedSignal('Level'):Connect(function() print('level changed') end)
                m:SetAttribute('Hp', 5)
                m.Other = 1
                m.Level = 2
                for k, v in pairs(m:GetAttributes()) do print(k, v) end
                local nv = Instance.new('NumberValue') nv.Value = 7
                local sv = Instance.new('StringValue') sv.Value = 'hi'
                print(nv:Clone().Value, sv:Clone().Value, Instance.new('ScreenGui').Enabled)
                local s = Instance.new('Sound') s.TimeLength = 30 a.Color = Color3.new(0.1, 0.2, 0.3)
                print(s:Clone().TimeLength, a:Clone().Color)
                local pe = Instance.new('ParticleEmitter', a)
                pe.EmissionDirection = Enum.NormalId.Bottom
                local label = Instance.new('TextLabel')
                label.FontSize = Enum.FontSize.Size24
                print(pe.EmissionDirection, label.TextSize)
                print(pcall(function() m.Parent = a end), m.Parent)
                """);
        // Destroy fires ChildRemoved, and SetPrimaryPartCFrame moves the primary part to Y 6.
        // Assigning m.Other and m.Level raises no error, and only Hp shows among the attributes.
        // Clones keep Value, TimeLength and Color, and FontSize.Size24 sets TextSize to 24.
        // Parenting m under its own child a fails, leaving m.Parent nil.
        assertEquals(List.of("[PRINT]: added Part", "[PRINT]: added B", "[PRINT]: removed B", "[PRINT]: true 6 true",
                "[PRINT]: level changed", "[PRINT]: Hp 5", "[PRINT]: 7 hi true", "[PRINT]: 30 0.100, 0.200, 0.300", "[PRINT]: Bottom 24", "[PRINT]: false nil"), out);
    }

    @Test
    void infiniteDamageKillsTheHumanoid() {
        run("""
                local hum = Instance.new('Humanoid')
                hum.Died:Connect(function() print('died') end)
                hum:TakeDamage(math.huge)
                print(hum.Health)
                """);
        // Died fires, and Health reads 0 after math.huge damage.
        assertEquals(List.of("[PRINT]: died", "[PRINT]: 0"), out);
    }

    @Test
    void enumItemsStatesValueTypesAndFormatsPrintReadably() {
        run("""
                print(tostring(Enum.Material.Neon), Instance.new('Humanoid'):GetState())
                print(UDim2.new(0.5, 10, 1, -20), Vector2.new(1, 2.5), NumberRange.new(1, 3))
                print(string.format('%.2f|%5.1f|%g|%e', 1/3, 2, 0.0001, 12345.678))
                """);
        // UDim2 prints as {scale, offset} pairs, Vector2 without padding, and NumberRange as min
        // then max. In string.format, %5.1f pads to width 5 and %e gives six digits and a
        // two-digit exponent.
        assertEquals(List.of("[PRINT]: Enum.Material.Neon Enum.HumanoidStateType.Running",
                "[PRINT]: {0.5, 10}, {1, -20} 1, 2.5 1 3", "[PRINT]: 0.33|  2.0|0.0001|1.234568e+04"), out);
    }

    @Test
    void jsonEncodeAndOrientationGiveTheirValues() {
        run("""
                print(game:GetService('HttpService'):JSONEncode({list = {1, 2.5, true, 'x'}}))
                print(string.format('%.3f %.3f %.3f', (CFrame.Angles(0, 0.5, 0) * CFrame.Angles(0.3, 0, 0) * CFrame.Angles(0, 0, 0.7)):ToOrientation()))
                """);
        // Integral numbers encode without a decimal point. ToOrientation gives back the X, Y and Z
        // angles of a Y-then-X-then-Z product, so 0.3, 0.5, 0.7.
        assertEquals(List.of("[PRINT]: {\"list\":[1,2.5,true,\"x\"]}", "[PRINT]: 0.300 0.500 0.700"), out);
    }

    @Test
    void luauOneLineBlocksKeepTheirEnds() {
        run("""
                type Pair = {
                    inner: { a: number }
                }
                local n, b = 0, 3
                for _, k in ipairs({1, 2, 3}) do n += k end
                if n > 100 then n -= 1 else n *= 2 end
                local f = function(a: number): number return a * b end
                print(n, f(2))
                local g = function(t: {number}): number n = #t return n end
                local v = (if g({1, 2}) == 2 then nil else 5)
                print(v, math.max(n :: number, 1), `a\\tb {n}`) n += 1 -- one more
                print(n)
                """);
        // n sums to 6 and is doubled to 12 since it isn't above 100; f(2) is 2 * 3 = 6. g sets n
        // to 2 and returns 2, so v is nil, and the tab escape and {n} give "a\tb 2". The n += 1
        // after the print on the same line, before the comment, makes n 3.
        assertEquals(List.of("[PRINT]: 12 6", "[PRINT]: nil 2 a\tb 2", "[PRINT]: 3"), out);
    }
}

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
        assertTrue(out.get(0).startsWith("[PRINT]: 1, 2, 3, 1, 0, 0, 0, 1, 0, 0, 0, 1 1.000, 0.000, 0.000 1.000, 2.000, 3.000 table"), out.get(0));
    }

    @Test
    void buttonHandlersRunOnClickNotOnConnect() {
        Player player = new Player("Tester");
        dm.getPlayers().setLocalPlayer(player);
        PartWorldRenderer.setActiveDataModel(dm);
        run("""
                local gui = Instance.new('ScreenGui')
                gui.Parent = game.Players.LocalPlayer.PlayerGui
                local button = Instance.new('TextButton')
                button.Size = UDim2.new(0, 100, 0, 100)
                button.Parent = gui
                button.MouseButton1Click:Connect(function() print('clicked') end)
                """);
        assertEquals(List.of(), out);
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
        run("print(BrickColor.new(21).Name, BrickColor.new('Bright blue').Name)");
        assertEquals(List.of("[PRINT]: Bright red Bright blue"), out);
    }

    @Test
    void equalEnumItemsCompareEqual() {
        run("""
                local hum = Instance.new('Humanoid')
                print(hum:GetState() == Enum.HumanoidStateType.Running, hum:GetState() == Enum.HumanoidStateType.Dead)
                """);
        assertEquals(List.of("[PRINT]: true false"), out);
    }
}

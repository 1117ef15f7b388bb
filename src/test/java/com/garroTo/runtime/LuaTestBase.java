package com.garroTo.runtime;

import com.garroTo.roblox.instance.Instance;
import com.garroTo.roblox.services.DataModel;

import java.util.ArrayList;
import java.util.List;

/** A LuaVM as ScriptExecutionManager sets one up, with its output collected. */
abstract class LuaTestBase {
    final DataModel dm = new DataModel(true);
    final LuaVM vm = new LuaVM(dm, new Instance("LocalScript"));
    final List<String> out = new ArrayList<>();

    LuaTestBase() {
        vm.addOutputListener(out::add);
        // As ScriptExecutionManager binds the local session: signals fired without a state use it.
        com.garroTo.client.gui.ScriptBuilderScreen.setClientVM(vm);
    }

    void run(String code) {
        try {
            vm.executeScript(code, "Test");
        } catch (Throwable ignored) {
            // Reported to the listener as [LUA ERROR].
        }
    }
}

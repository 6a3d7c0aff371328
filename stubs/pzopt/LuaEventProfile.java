// Stand-in for the game's class: only the members the chad agents use.
package pzopt;

import se.krka.kahlua.integration.LuaCaller;
import se.krka.kahlua.vm.LuaClosure;
import zombie.Lua.LuaManager;

public class LuaEventProfile {
    /** Runs one handler of an event on LuaManager.thread. */
    public static void call(LuaCaller caller, LuaClosure handler, Object[] args, String event) {
        caller.pcall(LuaManager.thread, handler, args);
    }
}

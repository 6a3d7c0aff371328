// Stand-in for the game's class: only the members the chad agents use.
package zombie.Lua;

import java.util.ArrayList;

import pzopt.LuaEventProfile;
import se.krka.kahlua.integration.LuaCaller;
import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.LuaClosure;

/** A Lua event: its handlers run one by one through pzopt's per-handler entry. */
public class Event {
    public final String name;
    public final ArrayList<LuaClosure> callbacks = new ArrayList<>();

    public Event(String name) {
        this.name = name;
    }

    /** env is not used by the stand-in; returns whether any handler ran. */
    public boolean trigger(KahluaTable env, LuaCaller caller, Object[] params) {
        for (LuaClosure cl : callbacks) LuaEventProfile.call(caller, cl, params, name);
        return !callbacks.isEmpty();
    }
}

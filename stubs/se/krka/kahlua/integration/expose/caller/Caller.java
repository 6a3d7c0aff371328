// Stand-in for the game's class: only the members the chad agents use.
package se.krka.kahlua.integration.expose.caller;

import se.krka.kahlua.converter.KahluaConverterManager;
import se.krka.kahlua.vm.LuaCallFrame;

public interface Caller {
    boolean hasVararg();

    boolean needsMultipleReturnValues();

    boolean hasSelf();

    /** The Lua-visible parameters, without self. */
    Class<?>[] getParameterTypes();

    /** Runs the Java side with converted arguments and pushes its results on frame; returns their count. */
    int call(LuaCallFrame frame, KahluaConverterManager manager, Object self, Object[] args);
}

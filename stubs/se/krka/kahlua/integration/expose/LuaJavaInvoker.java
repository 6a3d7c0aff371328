// Stand-in for the game's class: only the members the chad agents use.
package se.krka.kahlua.integration.expose;

import se.krka.kahlua.converter.KahluaConverterManager;
import se.krka.kahlua.integration.expose.caller.Caller;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;

/** A Java method exposed to Lua: converts the Lua arguments and hands them to its Caller. */
public class LuaJavaInvoker implements JavaFunction {
    private final KahluaConverterManager manager;
    private final Class<?> clazz;
    private final String name;
    private final Caller caller;

    public LuaJavaInvoker(KahluaConverterManager manager, Class<?> clazz, String name, Caller caller) {
        this.manager = manager;
        this.clazz = clazz;
        this.name = name;
        this.caller = caller;
    }

    @Override
    public int call(LuaCallFrame frame, int nArgs) {
        int off = caller.hasSelf() ? 1 : 0;
        Class<?>[] types = caller.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length && i + off < nArgs; i++) args[i] = manager.fromLuaToJava(frame.get(i + off), types[i]);
        return caller.call(frame, manager, off == 1 && nArgs > 0 ? frame.get(0) : null, args);
    }

    @Override
    public String toString() {
        return clazz.getSimpleName() + "." + name;
    }
}

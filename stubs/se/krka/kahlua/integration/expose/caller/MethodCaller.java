// Stand-in for the game's class: only the members the chad agents use.
package se.krka.kahlua.integration.expose.caller;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import se.krka.kahlua.converter.KahluaConverterManager;
import se.krka.kahlua.vm.LuaCallFrame;
import zombie.core.logger.ExceptionLogger;

/** Calls a Java method on owner, or on the Lua self when owner is null. An Object[] return is several results. */
public class MethodCaller implements Caller {
    /**
     * A reflective failure, or an exception thrown by the method itself (logged as its cause), is
     * logged and gives zero results instead of propagating; a null Object[] return also gives zero
     * results.
     */
    private final Method method;
    private final Object owner;
    private final boolean hasSelf;

    public MethodCaller(Method method, Object owner, boolean hasSelf) {
        method.setAccessible(true);
        this.method = method;
        this.owner = owner;
        this.hasSelf = hasSelf;
    }

    @Override public boolean hasVararg() { return method.isVarArgs(); }

    @Override public boolean needsMultipleReturnValues() { return method.getReturnType() == Object[].class; }

    @Override public boolean hasSelf() { return hasSelf; }

    @Override public Class<?>[] getParameterTypes() { return method.getParameterTypes(); }

    @Override
    public int call(LuaCallFrame frame, KahluaConverterManager manager, Object self, Object[] args) {
        Object r;
        try {
            r = method.invoke(owner != null ? owner : self, args);
        } catch (InvocationTargetException e) {
            logException(e.getCause());
            return 0;
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            logException(e);
            return 0;
        }
        if (method.getReturnType() == void.class) return 0;
        if (!needsMultipleReturnValues()) return frame.push(manager.fromJavaToLua(r));
        int n = 0;
        if (r != null) for (Object o : (Object[]) r) n += frame.push(manager.fromJavaToLua(o));
        return n;
    }

    private static void logException(Throwable t) {
        ExceptionLogger.logException(t);
    }
}

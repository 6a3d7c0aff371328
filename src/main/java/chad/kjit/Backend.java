package chad.kjit;

import se.krka.kahlua.vm.KahluaThread;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.Prototype;

/** How a prepared Prototype becomes something we can call, and back. */
public interface Backend {
    /**
     * Appears in the agent's startup log.
     */
    String name();

    /** Translate this Prototype; non-null on success. */
    Object prepare(Prototype proto) throws Throwable;

    String refusal(Prototype proto);

    /** Make `prepared` callable. */
    void install(Prototype proto, Object prepared) throws Throwable;

    /**
     * Receives the object install was given; the default backend ignores it and disables by
     * Prototype.
     */
    void uninstall(Prototype proto, Object prepared);

    int call(Object prepared, KahluaThread thread, LuaClosure cl, int nArgs);

    /** Entry from the OP_CALL site: starts from the live LuaCallFrame. */
    int callFromFrame(Object prepared, KahluaThread thread, LuaClosure cl, LuaCallFrame frame, int nArgs);

    /** True if this throwable was already logged by the backend itself;
        by default nothing is. */
    default boolean consumeLogged(Throwable t) { return false; }

    /**
     * Whether a class name belongs to the backend's generated code, and
     * the Prototype such a class was translated from.
     */
    boolean isBackendClass(String className);

    /**
     * Meant for names isBackendClass accepts; the default backend returns null for classes it
     * never prepared.
     */
    Prototype protoOfClass(String className);

    String stats();
}

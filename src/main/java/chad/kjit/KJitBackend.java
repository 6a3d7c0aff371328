/*
 * Each Backend method forwards to a static kjit.KJit method, and the object passed back in as
 * prepared is the Compiled that prepare returned. The only state kept here is the class-name map,
 * which prepare fills and protoOfClass reads.
 */
package chad.kjit;

import java.util.concurrent.ConcurrentHashMap;

import kjit.Compiled;
import kjit.KJit;

import se.krka.kahlua.vm.KahluaThread;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.Prototype;

/**
 * The default backend: forwards to kjit.KJit. KJit's own call
 * threshold is set to Integer.MAX_VALUE, so only Rt decides what gets
 * compiled. Generated classes are remembered with their Prototype so
 * that protoOfClass can map them back.
 */
final class KJitBackend implements Backend {
    /**
     * Keys are generated class names. With putIfAbsent, the first Prototype recorded under a name
     * stays.
     */
    final ConcurrentHashMap<String, Prototype> byClass = new ConcurrentHashMap<>();

    KJitBackend() {
        KJit.threshold = Integer.MAX_VALUE;
    }

    @Override public String name() { return "kjit.KJit (compile on worker)"; }

    @Override public Object prepare(Prototype p) {
        Compiled c = KJit.prepare(p);
        // A null from KJit.prepare is returned unchanged and nothing is recorded, so only
        // successful translations can be mapped back.
        if (c != null) byClass.putIfAbsent(c.getClass().getName(), p);
        return c;
    }

    @Override public String refusal(Prototype p) { return KJit.refusal(p); }

    @Override public void install(Prototype p, Object prepared) { KJit.install((Compiled) prepared); }

    /**
     * The prepared object is not used; KJit disables by Prototype.
     */
    @Override public void uninstall(Prototype p, Object prepared) { KJit.disable(p); }

    @Override public int call(Object prepared, KahluaThread t, LuaClosure cl, int nArgs) {
        return KJit.callCompiled((Compiled) prepared, t, nArgs);
    }

    @Override public int callFromFrame(Object prepared, KahluaThread t, LuaClosure cl, LuaCallFrame f, int nArgs) {
        return KJit.callFromFrame((Compiled) prepared, t, cl, f, nArgs);
    }

    @Override public boolean consumeLogged(Throwable t) { return KJit.consumeLogged(t); }

    @Override public boolean isBackendClass(String className) {
        // This is a name-prefix test, so every class in the kjit package counts, not only
        // translated ones.
        return className.startsWith("kjit.");
    }

    /**
     * Yields null for any class name that prepare never recorded.
     */
    @Override public Prototype protoOfClass(String className) { return byClass.get(className); }

    @Override public String stats() { return KJit.stats(); }
}

// Stand-in for the translator's class: only the members the chad agents and the stand-in translator use.
package kjit;

import java.io.InputStream;
import java.lang.classfile.ClassFile;
import java.lang.classfile.ClassTransform;
import java.lang.constant.ClassDesc;
import java.lang.invoke.MethodHandles;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import se.krka.kahlua.vm.Coroutine;
import se.krka.kahlua.vm.KahluaThread;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.Prototype;

/** The stand-in translator: each Prototype becomes a class kjit.Fn<n> of its own. */
public final class KJit {
    /** Calls after which KJit would translate a function by itself; the stand-in never does. */
    public static int threshold = 1000;
    static final AtomicInteger classes = new AtomicInteger();
    static final Set<Prototype> installed = ConcurrentHashMap.newKeySet();
    static int calls, errors;
    /** The last error KJit logged itself. */
    static volatile Throwable logged;

    public static Compiled prepare(Prototype p) {
        if (refusal(p) != null) return null;
        try (InputStream in = KJit.class.getResourceAsStream("Fn.class")) {
            ClassFile cf = ClassFile.of();
            byte[] b = cf.transformClass(cf.parse(in.readAllBytes()), ClassDesc.of("kjit.Fn" + classes.incrementAndGet()),
                    ClassTransform.ACCEPT_ALL);
            return (Compiled) MethodHandles.lookup().defineClass(b).getDeclaredConstructor(Prototype.class).newInstance(p);
        } catch (Exception e) {
            throw new IllegalStateException("kjit: no code for " + p.name, e);
        }
    }

    /** Why p is not translated, or null. */
    public static String refusal(Prototype p) {
        return p.isVararg ? "vararg function" : null;
    }

    public static void install(Compiled c) {
        installed.add(c.proto);
    }

    public static void disable(Prototype p) {
        installed.remove(p);
    }

    /** Entry from Java: the closure is at objectStack[top-nArgs-1], as for KahluaThread.call. */
    public static int callCompiled(Compiled c, KahluaThread t, int nArgs) {
        Coroutine co = t.currentCoroutine;
        int base = co.getTop() - nArgs - 1;
        LuaCallFrame caller = co.currentCallFrame();
        co.pushNewCallFrame((LuaClosure) co.objectStack[base], null, base + 1, base, nArgs, false, false);
        try {
            return run(c, t, base, nArgs);
        } finally {
            while (co.currentCallFrame() != null && co.currentCallFrame() != caller) co.popCallFrame();
        }
    }

    /** Entry from the interpreter's OP_CALL: the frame f is already pushed. */
    public static int callFromFrame(Compiled c, KahluaThread t, LuaClosure cl, LuaCallFrame f, int nArgs) {
        return run(c, t, f.returnBase, nArgs);
    }

    private static int run(Compiled c, KahluaThread t, int base, int nArgs) {
        calls++;
        try {
            return c.call(t, base, nArgs);
        } catch (RuntimeException e) {
            if (e != logged) {
                errors++;
                logged = e;
                System.out.println("kjit: error in " + c.proto.name + ": " + e);
            }
            throw e;
        }
    }

    /** True if KJit has already logged t. */
    public static boolean consumeLogged(Throwable t) {
        return t != null && t == logged;
    }

    public static String stats() {
        return "kjit stand-in: classes=" + classes + " installed=" + installed.size() + " calls=" + calls + " errors=" + errors;
    }
}

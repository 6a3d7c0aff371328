package chad.kjit;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import se.krka.kahlua.vm.Coroutine;
import se.krka.kahlua.vm.KahluaThread;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.Prototype;
import zombie.core.logger.ExceptionLogger;

/**
 * What the hooks on KahluaThread call. Each Lua function (Prototype) has a State: its entries are
 * counted, at the threshold it is checked against the allow list and queued, a worker thread
 * prepares it, and the Lua thread installs it at its next entry. From then on call() (Java to Lua)
 * and opcall() (OP_CALL, through an OpWrapper) run the compiled code. A throw out of compiled code
 * turns that function's compiled code off; the interpreter runs it again.
 *
 * Settings: -Dchad.kjit.threshold (entries before a function is compiled, default 100) and
 * -Dchad.kjit.opcall=off (no compiled entry at OP_CALL).
 */
public final class Rt {
    private Rt() {}

    static final int COUNTING = 0, QUEUED = 1, READY = 2, INSTALLED = 3, REFUSED = 4, FAILED = 5, FAULTED = 6;

    /** One per Prototype; phase is one of the constants above. */
    static final class State {
        final Prototype proto;
        final AtomicInteger entries = new AtomicInteger();
        volatile int phase = COUNTING;
        volatile Object prepared; // the backend's object, set when READY
        volatile String sha;

        State(Prototype proto) {
            this.proto = proto;
        }
    }

    public static volatile boolean ON;
    static volatile Backend backend;
    static volatile Policy policy;
    static volatile int threshold = 100;
    static volatile boolean opcallOn = true;
    /** The throwable the backend has already logged: the interpreter's catch block skips it. */
    static volatile Throwable suppress;

    static final ConcurrentHashMap<Prototype, State> states = new ConcurrentHashMap<>();
    static final LinkedBlockingQueue<State> queue = new LinkedBlockingQueue<>();
    static final ThreadLocal<Boolean> skipping = new ThreadLocal<>();
    static final AtomicInteger compiled = new AtomicInteger(), refused = new AtomicInteger(),
            failed = new AtomicInteger(), faults = new AtomicInteger(), javaRuns = new AtomicInteger(),
            opRuns = new AtomicInteger();
    private static Method debugException, doStacktraceProper;

    static boolean killSwitch() {
        if ("off".equalsIgnoreCase(System.getProperty("chad.kjit"))) return true;
        try {
            return new File(System.getProperty("user.home"), "Zomboid/chad-kjit.off").exists();
        } catch (Throwable t) {
            return false;
        }
    }

    static void log(String msg) {
        System.out.println("[ChadKJit] " + msg);
    }

    /** Sets backend and allow list, reads the settings, starts the compile worker and the exit summary. */
    static void configure(Backend b, Policy p) {
        backend = b;
        policy = p;
        threshold = Math.max(1, Integer.getInteger("chad.kjit.threshold", 100));
        opcallOn = !"off".equalsIgnoreCase(System.getProperty("chad.kjit.opcall"));
        Thread w = new Thread(Rt::work, "chad-kjit-compile");
        w.setDaemon(true);
        w.setPriority(Thread.MIN_PRIORITY);
        w.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> log("exit: " + stats())));
    }

    /** Before KahluaThread.call(nArgs): -1 lets the interpreter run, else the compiled code ran and returned this many results. */
    public static int call(KahluaThread thread, int nArgs) {
        if (!ON) return -1;
        LuaClosure cl;
        State s;
        try {
            // The callee sits below its arguments.
            Coroutine co = thread.currentCoroutine;
            Object fn = co.objectStack[co.getTop() - nArgs - 1];
            if (!(fn instanceof LuaClosure) || (s = enter((cl = (LuaClosure) fn).prototype)) == null) return -1;
        } catch (Throwable t) {
            return -1;
        }
        javaRuns.incrementAndGet();
        try {
            return backend.call(s.prepared, thread, cl, nArgs);
        } catch (Throwable t) {
            try {
                if (backend.consumeLogged(t)) suppress = t;
            } catch (Throwable ignored) {}
            fault(t, s);
            throw sneaky(t);
        }
    }

    /** At OP_CALL: the callable the interpreter goes on with, an OpWrapper for a compiled closure. Never throws. */
    public static Object opcall(Object callable, Object orig, KahluaThread thread) {
        try {
            // A __call redirect (callable != orig) stays interpreted.
            if (!ON || !opcallOn || callable != orig || !(callable instanceof LuaClosure)) return callable;
            LuaClosure cl = (LuaClosure) callable;
            State s = enter(cl.prototype);
            if (s == null) return callable;
            opRuns.incrementAndGet();
            return new OpWrapper(s, cl, s.prepared);
        } catch (Throwable t) {
            return callable;
        }
    }

    /** Counts one entry; returns the State when its compiled code is to run, else null. */
    static State enter(Prototype p) {
        State s = states.computeIfAbsent(p, State::new);
        if (s.phase == READY) install(s);
        if (s.phase == INSTALLED) return s;
        if (s.phase == COUNTING && s.entries.incrementAndGet() == threshold) {
            s.sha = Policy.sha(p);
            String why = policy.check(p, s.sha);
            if (why != null) {
                refuse(s, why);
            } else {
                s.phase = QUEUED;
                queue.add(s);
            }
        }
        return null;
    }

    private static void work() {
        for (;;) {
            State s;
            try {
                s = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            try {
                Object h = backend.prepare(s.proto);
                if (h == null) {
                    refuse(s, backend.refusal(s.proto));
                } else {
                    s.prepared = h;
                    s.phase = READY;
                }
            } catch (Throwable t) {
                s.phase = FAILED;
                failed.incrementAndGet();
                log("compile failed: " + what(s) + ": " + t);
            }
        }
    }

    /** On the Lua thread, at the first entry after the worker prepared it. */
    private static synchronized void install(State s) {
        if (s.phase != READY) return;
        try {
            backend.install(s.proto, s.prepared);
            s.phase = INSTALLED;
            compiled.incrementAndGet();
            log("compiled: " + what(s));
        } catch (Throwable t) {
            s.phase = FAILED;
            failed.incrementAndGet();
            log("install failed: " + what(s) + ": " + t);
        }
    }

    /** The line names the file and digest an allow rule takes. */
    private static void refuse(State s, String why) {
        s.phase = REFUSED;
        refused.incrementAndGet();
        log("not compiled: " + what(s) + ": " + why);
    }

    private static String what(State s) {
        return Policy.fileOf(s.proto) + " " + s.sha + " " + s.proto.name;
    }

    /**
     * Compiled code threw t: the function whose generated class is nearest the throw in t's stack
     * trace, else s, is uninstalled and runs interpreted from now on; logged once per function.
     * Never throws.
     */
    static void fault(Throwable t, State s) {
        try {
            faults.incrementAndGet();
            for (StackTraceElement e : t.getStackTrace()) {
                String cn = e.getClassName();
                Prototype p = backend.isBackendClass(cn) ? backend.protoOfClass(cn) : null;
                State b = p == null ? null : states.get(p);
                if (b != null) {
                    s = b;
                    break;
                }
            }
            synchronized (Rt.class) {
                if (s.phase != INSTALLED) return;
                s.phase = FAULTED;
            }
            try {
                backend.uninstall(s.proto, s.prepared);
            } catch (Throwable ignored) {}
            log("fault in " + what(s) + ": " + t + "; compiled code off");
        } catch (Throwable ignored) {}
    }

    /** Throws t unchanged; the return type only lets callers write `throw sneaky(t)`. */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException sneaky(Throwable t) throws T {
        throw (T) t;
    }

    /** luaMainloop's ExceptionLogger.logException(t). */
    public static void mlLog(Throwable t) {
        try {
            if (t != null && t == suppress) {
                skipping.set(Boolean.TRUE);
                return;
            }
            ExceptionLogger.logException(t);
        } catch (Throwable ignored) {}
    }

    /** luaMainloop's thread.debugException(t). */
    public static void mlDebug(KahluaThread thread, Throwable t) {
        try {
            if (t != null && t == suppress) {
                skipping.set(Boolean.TRUE);
                return;
            }
            if (debugException == null) debugException = host("debugException");
            debugException.invoke(thread, t);
        } catch (Throwable ignored) {}
    }

    /** luaMainloop's thread.doStacktraceProper(frame), the last of the three: ends a skip. */
    public static void mlStack(KahluaThread thread, LuaCallFrame frame) {
        try {
            if (skipping.get() != null) {
                skipping.remove();
                suppress = null;
                return;
            }
            if (doStacktraceProper == null) doStacktraceProper = host("doStacktraceProper");
            doStacktraceProper.invoke(thread, frame);
        } catch (Throwable ignored) {}
    }

    /** The one-argument KahluaThread method of that name, whatever its access. */
    private static Method host(String name) {
        for (Method m : KahluaThread.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == 1) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new IllegalStateException("no KahluaThread." + name);
    }

    static String stats() {
        return states.size() + " functions seen, " + compiled + " compiled, " + refused + " refused, " + failed
            + " failed, " + faults + " faults; compiled runs: " + javaRuns + " from Java, " + opRuns + " at OP_CALL"
            + "; hook " + Agent.installState + "; backend: " + backend.stats();
    }
}

/*
 * Runs Lua calls into Java methods through a cached method handle instead of the general Kahlua
 * invoker path. For each invoker object, plan looks up or builds a Plan in a shared identity hash
 * table, reading the fields of the invoker and its MethodCaller by reflection. call and compiled
 * check the argument count, receiver and each argument against the plan and then run invoke, which
 * uses one invokeExact per arity. The result is converted for Lua by conv or toLua. Any check that
 * fails returns -1 so the caller falls back to the stock path, and a refused invoker is cached as
 * NONE.
 */
package chad.jcall;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kjit.Res;

import pzopt.UiDeps;

import se.krka.kahlua.converter.JavaToLuaConverter;
import se.krka.kahlua.converter.KahluaConverterManager;
import se.krka.kahlua.integration.expose.LuaJavaInvoker;
import se.krka.kahlua.integration.expose.caller.Caller;
import se.krka.kahlua.integration.expose.caller.MethodCaller;
import se.krka.kahlua.vm.Coroutine;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.KahluaThread;
import se.krka.kahlua.vm.LuaCallFrame;

/**
 * Fast path for {@code LuaJavaInvoker} calls: builds a cached plan per invoker and dispatches through a
 * single {@link MethodHandle#invokeExact}.
 *
 * <p>Guards are exact: identity, {@code instanceof}, or a {@code Double}/{@code Boolean} tag. A guard miss
 * returns {@code -1} so the original Kahlua path runs for that call.</p>
 */
public final class JCall {

    /**
     * Defaults to on unless the system property chad.jcall is "off" or "false"; being volatile, a
     * runtime change is seen by every thread on its next call.
     */
    public static volatile boolean enabled =
            !"off".equals(System.getProperty("chad.jcall")) && !"false".equals(System.getProperty("chad.jcall"));

    /** Diagnostic counters; not synchronized. */
    public static long fast, slow, plans, refused;

    /**
     * Kind codes double as indexes into ARG_FILTER; slot K_REF stays null because reference
     * arguments pass through unfiltered.
     */
    static final byte K_REF = 0, K_DOUBLE = 1, K_INT = 2, K_FLOAT = 3, K_LONG = 4, K_SHORT = 5, K_BYTE = 6,
            K_CHAR = 7, K_BOOL = 8;
    /**
     * How a result goes back to Lua: nothing pushed, converted through the cached box converter,
     * or looked up per runtime class in toLua.
     */
    static final byte R_VOID = 0, R_CONV = 1, R_REF = 2;

    static final Field F_CALLER, F_CLAZZ, F_MANAGER, F_NAME, M_METHOD, M_OWNER;
    static final MethodHandle LOG_EXC, JAVA_CACHE;
    static final MethodHandle[] ARG_FILTER = new MethodHandle[9];
    /**
     * Sentinel for refused invokers, compared by identity; storing it in the table means a refused
     * invoker is not rebuilt on later calls.
     */
    static final Plan NONE = new Plan();
    /**
     * Assigned after the try block so a missing NULL_CONVERTER field leaves it null rather than
     * failing class initialisation.
     */
    static final Object NULL_CONV;

    static {
        try {
            F_CALLER = acc(LuaJavaInvoker.class, "caller");
            F_CLAZZ = acc(LuaJavaInvoker.class, "clazz");
            F_MANAGER = acc(LuaJavaInvoker.class, "manager");
            F_NAME = acc(LuaJavaInvoker.class, "name");
            M_METHOD = acc(MethodCaller.class, "method");
            M_OWNER = acc(MethodCaller.class, "owner");

            MethodHandles.Lookup lk = MethodHandles.lookup();
            Method m = MethodCaller.class.getDeclaredMethod("logException", Throwable.class);
            m.setAccessible(true);
            LOG_EXC = lk.unreflect(m);
            m = KahluaConverterManager.class.getDeclaredMethod("getJavaCache", Class.class);
            m.setAccessible(true);
            JAVA_CACHE = lk.unreflect(m);

            Class<?> c = JCall.class;
            ARG_FILTER[K_DOUBLE] = lk.findStatic(c, "aD", MethodType.methodType(double.class, Object.class));
            ARG_FILTER[K_INT] = lk.findStatic(c, "aI", MethodType.methodType(int.class, Object.class));
            ARG_FILTER[K_FLOAT] = lk.findStatic(c, "aF", MethodType.methodType(float.class, Object.class));
            ARG_FILTER[K_LONG] = lk.findStatic(c, "aL", MethodType.methodType(long.class, Object.class));
            ARG_FILTER[K_SHORT] = lk.findStatic(c, "aS", MethodType.methodType(short.class, Object.class));
            ARG_FILTER[K_BYTE] = lk.findStatic(c, "aB", MethodType.methodType(byte.class, Object.class));
            ARG_FILTER[K_CHAR] = lk.findStatic(c, "aC", MethodType.methodType(char.class, Object.class));
            ARG_FILTER[K_BOOL] = lk.findStatic(c, "aZ", MethodType.methodType(boolean.class, Object.class));
        } catch (Throwable t) {
            throw new ExceptionInInitializerError(t);
        }
        NULL_CONV = nullConverter();
    }

    private static Field acc(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    // Argument filters: unbox a Lua number or boolean to the parameter's primitive type.
    static double aD(Object o) {
        return (Double) o;
    }
    static int aI(Object o) {
        // Narrowing follows Java double-to-int rules: 127.9 gives 127, -1.5 gives -1, NaN gives 0,
        // and 2147483648.0 saturates to Integer.MAX_VALUE.
        return (int) (double) (Double) o;
    }
    static float aF(Object o) {
        return (float) (double) (Double) o;
    }
    static long aL(Object o) {
        return (long) (double) (Double) o;
    }
    /**
     * Java narrows double to int first, then int to short, so 40000.7 becomes 40000 and then wraps
     * to -25536.
     */
    static short aS(Object o) {
        return (short) (double) (Double) o;
    }
    /**
     * Same two-step narrowing: -129.0 becomes -129 and then wraps to byte 127.
     */
    static byte aB(Object o) {
        return (byte) (double) (Double) o;
    }
    static char aC(Object o) {
        return (char) (int) (double) (Double) o;
    }
    static boolean aZ(Object o) {
        return (Boolean) o;
    }

    /**
     * One-entry cache from a runtime result class to its Lua converter, kept in Plan.last; its
     * fields are final, so a thread reading Plan.last sees the pair fully built.
     */
    static final class ConvPair {
        final Class<?> cls;
        final JavaToLuaConverter conv;
        final boolean ident;

        ConvPair(Class<?> cls, JavaToLuaConverter conv) {
            this.cls = cls;
            this.conv = conv;
            // The null converter returns null, so the value passes through unchanged.
            this.ident = NULL_CONV != null && conv == NULL_CONV;
        }
    }

    static Object nullConverter() {
        try {
            Field f = KahluaConverterManager.class.getDeclaredField("NULL_CONVERTER");
            f.setAccessible(true);
            Object o = f.get(null);
            // The field is kept only if converting a fresh Object yields null, which is the
            // behaviour ConvPair.ident depends on.
            return (o != null && ((JavaToLuaConverter) o).fromJavaToLua(new Object()) == null) ? o : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Cached call plan for one invoker. */
    public static final class Plan {
        /**
         * Always typed (Object x (nParams + 1)) -> Object, so invoke can call it with invokeExact.
         */
        MethodHandle mh;
        Class<?> clazz;
        KahluaConverterManager manager;
        byte[] kinds;
        Class<?>[] ptypes;
        int nParams;
        boolean hasSelf;
        byte ret;
        JavaToLuaConverter retConv;
        String name;
        /**
         * Written without a lock by toLua; at worst a racing call replaces it with another equal
         * pair.
         */
        ConvPair last;
    }

    /**
     * Immutable invoker-to-plan pair; final fields let lock-free readers of TABLE see both values
     * set.
     */
    static final class Entry {
        final Object inv;
        final Plan plan;

        Entry(Object i, Plan p) {
            inv = i;
            plan = p;
        }
    }

    // Open-addressed identity table mapping invokers to plans; lookups run without the lock, inserts take LOCK.
    private static volatile Entry[] TABLE = new Entry[8192];
    private static int used;
    private static final Object LOCK = new Object();

    /** The decision cache. Lookup is identity; a miss builds a plan and memoizes it. */
    public static Plan plan(Object invoker) {
        // Reads the volatile table once, so the probe loop works on one array even if insert
        // publishes a larger one meanwhile; a miss goes to insert, which rechecks under the lock.
        Entry[] t = TABLE;
        int mask = t.length - 1;
        int i = slot(invoker, mask);
        for (;;) {
            Entry e = t[i];
            if (e == null) {
                return insert(invoker);
            }
            if (e.inv == invoker) {
                return e.plan;
            }
            i = (i + 1) & mask;
        }
    }

    private static int slot(Object k, int mask) {
        int h = System.identityHashCode(k);
        // Folds high hash bits into the low bits kept by the mask, so identity hashes that differ
        // only above the mask still spread over slots.
        h ^= h >>> 15;
        return h & mask;
    }

    private static Plan insert(Object invoker) {
        synchronized (LOCK) {
            Entry[] t = TABLE;
            int mask = t.length - 1;
            int i = slot(invoker, mask);
            for (;;) {
                Entry e = t[i];
                if (e == null) {
                    break;
                }
                if (e.inv == invoker) {
                    return e.plan;
                }
                i = (i + 1) & mask;
            }
            Plan p = build(invoker);
            if (p == NONE) {
                refused++;
            } else {
                plans++;
            }
            // With 8192 slots, insertion number 4096 still fits since 4096*2 is 8192, but number
            // 4097 gives 8194 and doubles the table to 16384 before the new entry goes in.
            if ((used + 1) * 2 > t.length) { // keep load <= 50%
                Entry[] nt = new Entry[t.length * 2];
                for (Entry e : t) {
                    if (e != null) {
                        put(nt, e);
                    }
                }
                t = nt;
            }
            put(t, new Entry(invoker, p));
            used++;
            // Publishing through the volatile field makes the new entry visible to readers of plan
            // after it.
            TABLE = t;
            return p;
        }
    }

    private static void put(Entry[] t, Entry e) {
        int mask = t.length - 1;
        int i = slot(e.inv, mask);
        while (t[i] != null) {
            i = (i + 1) & mask;
        }
        t[i] = e;
    }

    /** Resolve and validate one invoker. Returns {@link #NONE} for anything not provably safe. */
    static Plan build(Object s) {
        try {
            // Exact class match: subclasses of LuaJavaInvoker are refused, because the reflected
            // fields and calls below assume the stock class.
            if (s == null || s.getClass() != LuaJavaInvoker.class) {
                return NONE;
            }
            LuaJavaInvoker inv = (LuaJavaInvoker) s;
            Caller c = (Caller) F_CALLER.get(inv);
            if (c.getClass() != MethodCaller.class) {
                return NONE;
            }
            if (c.hasVararg() || c.needsMultipleReturnValues()) {
                return NONE;
            }
            Method m = (Method) M_METHOD.get(c);
            Object owner = M_OWNER.get(c);
            boolean self = c.hasSelf();
            boolean stat = Modifier.isStatic(m.getModifiers());
            Class<?>[] pt = c.getParameterTypes();
            // call and compiled carry at most four argument slots, so wider methods stay on the
            // Kahlua path.
            if (pt.length > 4) {
                return NONE;
            }
            // With no self argument, no static modifier and no bound owner, there is no receiver
            // to call the method on.
            if (!self && !stat && owner == null) {
                return NONE; // unbound instance method
            }

            Plan p = new Plan();
            p.clazz = (Class<?>) F_CLAZZ.get(inv);
            p.hasSelf = self;
            p.nParams = pt.length;
            p.ptypes = pt;
            p.manager = (KahluaConverterManager) F_MANAGER.get(inv);
            p.name = (String) F_NAME.get(inv);
            p.kinds = new byte[pt.length];

            // Every handle takes a leading receiver slot; static and bound methods ignore it.
            MethodHandle mh = MethodHandles.lookup().unreflect(m);
            // Every shape puts the receiver in slot 0, so parameter i always sits at handle
            // position i + 1.
            int shift;
            if (stat) {
                mh = MethodHandles.dropArguments(mh, 0, Object.class);
                shift = 1;
            } else {
                shift = 1;
                if (self) {
                    // The receiver is typed Object here and cast inside the handle; call and
                    // compiled check it against clazz before invoking.
                    mh = mh.asType(mh.type().changeParameterType(0, Object.class));
                } else {
                    // Binding the owner and then dropping a leading Object keeps the same slot
                    // layout as the static and self cases.
                    mh = MethodHandles.dropArguments(mh.bindTo(owner), 0, Object.class);
                }
            }
            for (int i = 0; i < pt.length; i++) {
                byte k = kindOf(pt[i]);
                // A primitive parameter is accepted only if the manager's own conversion matches
                // the filter on every probe value; otherwise the whole invoker is refused.
                if (k != K_REF && !stockConverts(p.manager, pt[i], k)) {
                    return NONE;
                }
                p.kinds[i] = k;
                if (k != K_REF) {
                    mh = MethodHandles.filterArguments(mh, i + shift, ARG_FILTER[k]);
                }
            }

            Class<?> rt = m.getReturnType();
            if (rt == void.class) {
                p.ret = R_VOID;
            } else if (rt.isPrimitive()) {
                // Finds the box class, for example int to Integer, so the converter matches the
                // boxed value the erased handle returns.
                Class<?> box = MethodType.methodType(rt).wrap().returnType();
                p.retConv = (JavaToLuaConverter) JAVA_CACHE.invoke(p.manager, box);
                p.ret = R_CONV;
            } else {
                p.ret = R_REF;
            }

            // erase to all-Object so invoke can call it with invokeExact
            p.mh = mh.asType(MethodType.genericMethodType(pt.length + 1));
            return p;
        } catch (Throwable t) {
            return NONE; // any failure: leave the call to Kahlua
        }
    }

    static final double[] PROBES = {0, -0.0, 1.5, -1.5, 127.9, -129.0, 40000.7, 2147483648.0, -1e300,
            Double.NaN, Double.POSITIVE_INFINITY};

    /**
     * Checks that the manager converts the probe values to the same results as the argument filter for
     * this kind. Any difference leaves the method to Kahlua.
     */
    static boolean stockConverts(KahluaConverterManager m, Class<?> pt, byte k) throws Throwable {
        if (k == K_BOOL) {
            return Boolean.TRUE.equals(m.fromLuaToJava(Boolean.TRUE, pt))
                    && Boolean.FALSE.equals(m.fromLuaToJava(Boolean.FALSE, pt));
        }
        for (double d : PROBES) {
            Object got = m.fromLuaToJava(Double.valueOf(d), pt);
            if (got == null) {
                return false;
            }
            // Runs the same filter the call would use, boxed back to pt's wrapper; for K_INT and
            // probe 127.9 the expected value is Integer 127.
            Object expect = MethodHandles.filterReturnValue(ARG_FILTER[k], MethodHandles.identity(pt))
                    .asType(MethodType.methodType(Object.class, Object.class))
                    .invoke(Double.valueOf(d));
            // Double.equals treats -0.0 and 0.0 as different and NaN as equal to NaN, so for
            // K_DOUBLE the manager must keep the sign of zero exactly.
            if (!got.equals(expect)) {
                return false; // NaN, signed zero, out-of-range and fractional all fall out of this
            }
        }
        return true;
    }

    static byte kindOf(Class<?> pt) {
        if (pt == double.class) return K_DOUBLE;
        if (pt == int.class) return K_INT;
        if (pt == float.class) return K_FLOAT;
        if (pt == long.class) return K_LONG;
        if (pt == short.class) return K_SHORT;
        if (pt == byte.class) return K_BYTE;
        if (pt == char.class) return K_CHAR;
        if (pt == boolean.class) return K_BOOL;
        return K_REF;
    }

    static boolean argOk(Plan p, int i, Object a) {
        byte k = p.kinds[i];
        if (k == K_REF) {
            // References may be null or any instance of the declared parameter type; subtypes
            // pass.
            return a == null || p.ptypes[i].isInstance(a);
        }
        // Primitive parameters accept only Lua numbers (Double) or booleans (Boolean).
        return k == K_BOOL ? a instanceof Boolean : a instanceof Double;
    }

    /** The fast lane. Returns {@code -1} on any miss so the original code path runs. */
    public static int call(LuaJavaInvoker invoker, LuaCallFrame frame, int nArguments) {
        if (!enabled || UiDeps.on) {
            return -1;
        }
        return call(plan(invoker), frame, nArguments);
    }

    public static int call(Plan p, LuaCallFrame frame, int nArguments) {
        if (!enabled || UiDeps.on) {
            return -1;
        }
        if (p == NONE) {
            slow++;
            return -1;
        }
        // When the method takes self, frame slot 0 holds the receiver and the declared parameters
        // start at slot 1.
        int off = p.hasSelf ? 1 : 0;
        if (nArguments != p.nParams + off) {
            slow++;
            return -1;
        }
        Object self = null;
        if (off != 0) {
            self = frame.get(0);
            if (self == null || !p.clazz.isInstance(self)) {
                slow++;
                return -1;
            }
        }
        Object a0 = null, a1 = null, a2 = null, a3 = null;
        // The cases fall through on purpose: for four parameters it checks slots 3, 2, 1 and then
        // 0, each at frame index off + i.
        switch (p.nParams) {
            case 4:
                a3 = frame.get(off + 3);
                if (!argOk(p, 3, a3)) {
                    slow++;
                    return -1;
                }
            case 3:
                a2 = frame.get(off + 2);
                if (!argOk(p, 2, a2)) {
                    slow++;
                    return -1;
                }
            case 2:
                a1 = frame.get(off + 1);
                if (!argOk(p, 1, a1)) {
                    slow++;
                    return -1;
                }
            case 1:
                a0 = frame.get(off);
                if (!argOk(p, 0, a0)) {
                    slow++;
                    return -1;
                }
            default:
                break;
        }
        fast++;
        Object r;
        try {
            r = invoke(p, self, a0, a1, a2, a3);
        } catch (Throwable t) {
            logException(t);
            return 0;
        }
        if (p.ret == R_VOID) {
            return 0;
        }
        // Returns whatever frame.push returns for the one converted result.
        return frame.push(p.ret == R_REF ? toLua(p, r) : conv(p, r));
    }

    /** One exact invoke per arity. */
    static Object invoke(Plan p, Object self, Object a0, Object a1, Object a2, Object a3) throws Throwable {
        // invokeExact needs the call-site types to match the handle exactly: all Object arguments
        // and an Object result, as set by genericMethodType in build. Arity 4 uses default since
        // build refuses more than four parameters.
        switch (p.nParams) {
            case 0:
                return p.mh.invokeExact(self);
            case 1:
                return p.mh.invokeExact(self, a0);
            case 2:
                return p.mh.invokeExact(self, a0, a1);
            case 3:
                return p.mh.invokeExact(self, a0, a1, a2);
            default:
                return p.mh.invokeExact(self, a0, a1, a2, a3);
        }
    }

    static Object conv(Plan p, Object r) {
        if (p.retConv == null) {
            return p.manager.fromJavaToLua(r); // no cached converter for the box: let the manager resolve it
        }
        Object v = p.retConv.fromJavaToLua(r);
        // When the converter returns null, the boxed Java value is passed to Lua unchanged.
        return v == null ? r : v;
    }

    static Object toLua(Plan p, Object r) throws RuntimeException {
        if (r == null) {
            return null;
        }
        // The cache holds one class only; calls whose results alternate between classes replace
        // p.last each time.
        Class<?> c = r.getClass();
        ConvPair cp = p.last;
        JavaToLuaConverter cv;
        if (cp != null && cp.cls == c) {
            if (cp.ident) {
                return r; // null converter: value passes through
            }
            cv = cp.conv;
        } else {
            // Arrays skip the cache and go straight to the manager.
            if (c.isArray()) {
                return p.manager.fromJavaToLua(r);
            }
            try {
                cv = (JavaToLuaConverter) JAVA_CACHE.invoke(p.manager, c);
            } catch (Throwable t) {
                return p.manager.fromJavaToLua(r);
            }
            if (cv == null) {
                return p.manager.fromJavaToLua(r); // no cached converter: let the manager resolve it
            }
            p.last = new ConvPair(c, cv);
        }
        Object v = cv.fromJavaToLua(r);
        return v == null ? r : v;
    }

    /** Forwards to {@code MethodCaller.logException}. */
    public static void logException(Throwable r) {
        try {
            LOG_EXC.invokeExact(r);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    public static String stats() {
        return "jcall fast=" + fast + " slow=" + slow + " plans=" + plans + " refused=" + refused;
    }

    /**
     * Fast lane for compiled code: arguments arrive unpacked and the result is written into {@code res}.
     *
     * @return result count handled (0 = void), or {@code -1} to fall through to the original code.
     */
    public static int compiled(KahluaThread thread, JavaFunction func, Res res,
                               int nArguments, Object p0, Object p1, Object p2, Object p3, Object[] rest) {
        // Any trailing argument array or more than five arguments is refused before the plan
        // lookup.
        if (!enabled || rest != null || nArguments > 5 || UiDeps.on
                || func == null || func.getClass() != LuaJavaInvoker.class) {
            return -1;
        }
        Plan p = plan(func);
        if (p == NONE) {
            slow++;
            return -1;
        }
        int off = p.hasSelf ? 1 : 0;
        // The combined limit of four means a method with self can take at most three parameters
        // here.
        if (nArguments != p.nParams + off || nArguments > 4) {
            slow++;
            return -1;
        }
        Object self = null, a0 = p0, a1 = p1, a2 = p2, a3 = p3;
        if (off != 0) {
            // With self, p0 is the receiver and p1 to p3 move down to become parameters 0 to 2.
            self = p0;
            a0 = p1;
            a1 = p2;
            a2 = p3;
            a3 = null;
            if (self == null || !p.clazz.isInstance(self)) {
                slow++;
                return -1;
            }
        }
        // Checks only the slots the method declares; the short-circuit stops at the first failing
        // argument.
        if ((p.nParams > 0 && !argOk(p, 0, a0)) || (p.nParams > 1 && !argOk(p, 1, a1))
                || (p.nParams > 2 && !argOk(p, 2, a2)) || (p.nParams > 3 && !argOk(p, 3, a3))) {
            slow++;
            return -1;
        }
        fast++;
        Object r;
        try {
            r = invoke(p, self, a0, a1, a2, a3);
        } catch (Throwable t) {
            // Push a call frame for this function so the exception is logged against it.
            Coroutine c = thread.currentCoroutine;
            // Places func and its original arguments above the current top, pushes a frame over
            // them for logException, then pops it and restores top so the stack is left as it was.
            int top = c.getTop();
            c.setTop(top + 1 + nArguments);
            Object[] o = c.objectStack;
            o[top] = func;
            if (nArguments > 0) o[top + 1] = p0;
            if (nArguments > 1) o[top + 2] = p1;
            if (nArguments > 2) o[top + 3] = p2;
            if (nArguments > 3) o[top + 4] = p3;
            c.pushNewCallFrame(null, func, top + 1, top, nArguments, false, false);
            logException(t);
            c.popCallFrame();
            c.setTop(top);
            return 0;
        }
        if (p.ret == R_VOID) {
            return 0;
        }
        // The single converted result is written to slot 0 of the array that res.cap(1) returns,
        // and the method reports one result.
        Object[] out = res.cap(1);
        out[0] = p.ret == R_REF ? toLua(p, r) : conv(p, r);
        return 1;
    }
}

package chad.hordewaits;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.atomic.LongAdder;

import pzopt.FrameBatch;

/**
 * Per-batch snapshot of {@code NetworkZombieSimulator.authoriseZombies}.
 *
 * <p>Before each batch the ids in the set are copied, under the set's
 * lock, into a flag array, so membership reads during the batch can
 * come from the array instead of the locked set.
 *
 * <p>The snapshot is switched off for the session when pzopt's
 * {@code Config.SEPARATE_ASYNC} is true or cannot be read, or when
 * taking a snapshot fails once.
 *
 * <p>{@link #look} counts every read as "fromSnap" or "fromStock".
 */
public final class SnapHook {

    /** The pieces the live game provides; tests replace them. */
    interface Env {
        /** {@code GameClient.client}. */
        boolean isClient() throws Throwable;
        /** pzopt's separateAsync, or null when it is not readable.
         * Only ever called on a client. */
        Boolean separateAsync();
        /** The simulator, resolved lazily; may be null. */
        Object sim() throws Throwable;
        Throwable run(int count, FrameBatch.Runner runner);
    }

    /** Only non-private for the test. */
    static volatile Env env = new RealEnv();
    /** When true, a snapshot is only taken once {@code HW.snapPatched} is set. */
    static volatile boolean requirePatched = true;

    /** True while the snapshot taken for the current batch is being read. */
    public static volatile boolean active;

    /**
     * LongAdder keeps contended increments on the hot read cheap.
     */
    static final LongAdder fromSnap = new LongAdder();
    static final LongAdder fromStock = new LongAdder();
    static volatile long snapshots;

    // 0 unchecked, 1 on, -1 off for the rest of the session
    private static volatile int state;

    /**
     * Allocated on first use at 65536 entries, one for each short value.
     */
    private static boolean[] snap;
    private static int[] ids = new int[1024];
    private static int nIds;
    /** The simulator the flags were taken from. */
    private static volatile Object owner;
    private static Field setField;

    private SnapHook() {
    }

    static String stateName() {
        return state == 0 ? "unchecked" : state > 0 ? "on" : "off";
    }

    static void resetForTest() {
        state = 0;
        active = false;
        owner = null;
        nIds = 0;
        snap = null;
        setField = null;
        snapshots = 0;
        fromSnap.reset();
        fromStock.reset();
    }

    /**
     * Runs the batch, with a fresh snapshot of the authorised ids when
     * one can be taken.
     */
    public static Throwable runSnap(int count, FrameBatch.Runner runner) {
        boolean snapped = false;
        try {
            snapped = begin();
        } catch (Throwable e) {
            // Any failure turns the snapshot off for the session.
            active = false;
            // With state at -1, every later begin returns false before doing any work.
            state = -1;
            HW.log("simsnap: snapshot failed (" + e + "); stock lock path for the rest of the session");
        }
        try {
            // The batch always runs, whether or not a snapshot was taken.
            return env.run(count, runner);
        } finally {
            // Only the call that set active clears it, and a failed or skipped snapshot never
            // clears a flag it did not set.
            if (snapped) {
                active = false;
            }
        }
    }

    /** Returns true when reads this batch may come from the fresh snapshot. */
    static boolean begin() throws Throwable {
        // A nested batch started while a snapshot is being read gets false, so its finally leaves
        // the outer batch's active flag alone.
        if (state < 0 || active) return false;
        if (!HW.partOn("simsnap")) return false;
        if (requirePatched && !HW.snapPatched) return false;
        Env e = env;
        if (!e.isClient()) return false;
        if (state == 0) {
            Boolean sep = e.separateAsync();
            // An unreadable value is treated like true, so the snapshot stays off.
            if (sep == null || sep) {
                state = -1;
                HW.log("simsnap: off (pzopt separateAsync "
                        + (sep == null ? "cannot be read" : "is true")
                        + "); stock lock path");
                return false;
            }
            state = 1;
            HW.log("simsnap: on (GameClient.client, pzopt separateAsync=false)");
        }
        Object sim = e.sim();
        if (sim == null) return false;
        // Cached per simulator class.
        Field f = setField;
        // The field is looked up again if the simulator's class differs from the class the cached
        // field belongs to.
        if (f == null || f.getDeclaringClass() != sim.getClass()) {
            f = sim.getClass().getDeclaredField("authoriseZombies");
            f.setAccessible(true);
            setField = f;
        }
        Object set = f.get(sim);
        boolean[] s = snap;
        if (s == null)
            snap = s = new boolean[65536];
        // Clear only the ids set last time rather than the whole array.
        for (int i = 0; i < nIds; i++) s[ids[i]] = false;
        nIds = 0;
        try {
            synchronized (set) {
                for (Object o : (Collection<?>) set) {
                    // Masking maps every short to 0..65535, so negative ids still index the
                    // 65536-entry array; for example (short) -1 becomes 65535.
                    int id = ((Short) o) & 0xffff;
                    // Duplicates are recorded once, so ids never holds more than 65536 entries and
                    // the clearing loop touches each flag once.
                    if (!s[id]) {
                        s[id] = true;
                        // Doubles when full, for example 1024 to 2048; earlier entries keep their
                        // order.
                        if (nIds == ids.length) ids = Arrays.copyOf(ids, nIds * 2);
                        ids[nIds++] = id;
                    }
                }
            }
        } catch (Throwable ex) {
            // Undo a partial fill before rethrowing.
            for (int i = 0; i < nIds; i++) s[ids[i]] = false;
            nIds = 0;
            throw ex;
        }
        // Stamp only after a successful fill.
        owner = sim;
        snapshots++;
        return active = true;
    }

    /**
     * The hot read. A null id, or a simulator other than the one the
     * snapshot was taken from, is stock (-1). Otherwise returns 0 when
     * the snapshot says no and 1 when it says yes.
     */
    public static int look(Object sim, Short id) {
        // A simulator other than the one the flags came from, or none yet, falls back to the stock
        // path.
        if (id == null || sim != owner) {
            fromStock.increment();
            return -1;
        }
        fromSnap.increment();
        return snap[id & 0xffff] ? 1 : 0;
    }

    /** Count a read served by the stock lock path. */
    public static void stock() {
        fromStock.increment();
    }

    static final class RealEnv implements Env {
        private Field client;
        private Method getInstance;

        @Override public boolean isClient() throws Throwable {
            Field f = client;
            if (f == null)
                client = f = Class.forName("zombie.network.GameClient", false,
                        ClassLoader.getSystemClassLoader()).getField("client");
            return f.getBoolean(null);
        }

        @Override public Boolean separateAsync() {
            try {
                return Class.forName("pzopt.Config", false, ClassLoader.getSystemClassLoader())
                        .getField("SEPARATE_ASYNC").getBoolean(null);
            } catch (Throwable ignored) {
                return null;
            }
        }

        @Override public Object sim() throws Throwable {
            Method m = getInstance;
            if (m == null)
                getInstance = m = Class.forName("zombie.popman.NetworkZombieSimulator", false,
                        ClassLoader.getSystemClassLoader()).getMethod("getInstance");
            return m.invoke(null);
        }

        @Override public Throwable run(int count, FrameBatch.Runner runner) {
            return FrameBatch.run(count, runner);
        }
    }
}

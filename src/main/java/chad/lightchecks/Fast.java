package chad.lightchecks;

import java.util.IdentityHashMap;
import java.util.Stack;
import java.util.concurrent.atomic.LongAdder;

/**
 * Static hooks called from the code the agent injects into the target method, plus the
 * periodic report of their counters.
 */
public final class Fast {
    private Fast() {
    }

    /** Full scan every N calls (system property chad.lightchecks.every, clamped 1..600, default 15). */
    static volatile int every = parseEvery(System.getProperty("chad.lightchecks.every"));

    static int parseEvery(String s) {
        try {
            // null or non-numeric input falls back to 15; 0 becomes 1 and 1000 becomes 600.
            return Math.max(1, Math.min(Integer.parseInt(s.trim()), 600));
        } catch (Throwable t) {
            return 15;
        }
    }

    // Counters for the periodic report.
    static final LongAdder FRAMES = new LongAdder();
    static final LongAdder FULL = new LongAdder();
    static final LongAdder THROTTLED = new LongAdder();
    static final LongAdder CONTAINS = new LongAdder();
    static int phase;

    /** true: run the full scan this call; false: skip it. */
    public static synchronized boolean scan() {
        FRAMES.increment();
        // This is a countdown. With every = 15, the first call runs full and sets phase to 14, the
        // next 14 calls are throttled, and the 16th runs full again, so one scan in 15 runs.
        if (phase-- > 0) {
            THROTTLED.increment();
            return false;
        }
        // every is read only here, so a change takes effect after the current countdown ends.
        phase = every - 1;
        FULL.increment();
        // drop the cached set so has() rebuilds it
        SET.get().owner = null;
        return true;
    }

    /** One stack's element set, tagged with the stack that built it. */
    static final class IdSet {
        Stack<?> owner;

        final IdentityHashMap<Object, Boolean> set = new IdentityHashMap<>();
    }

    /** Per-thread cache for has(). */
    static final ThreadLocal<IdSet> SET = ThreadLocal.withInitial(IdSet::new);

    /**
     * Replacement for Stack.contains: an identity lookup in a set built from the stack's
     * elements, reused until another stack is passed or scan() starts a full scan.
     */
    public static boolean has(Stack<?> stack, Object marker) {
        IdSet is = SET.get();
        // The set is rebuilt only when a different Stack object is passed. Changes to the same
        // stack go unseen until scan() drops the cache.
        if (is.owner != stack) {
            is.set.clear();
            for (Object o : stack.toArray()) is.set.put(o, Boolean.TRUE);
            is.owner = stack;
        }
        CONTAINS.increment();
        // Membership is by reference (IdentityHashMap), not by equals().
        return is.set.containsKey(marker);
    }

    /** The report line, from deltas. */
    static String line(long frames, long full, long throttled, long contains, String window) {
        return "ChadLightChecks " + window + ": frames=" + frames + " fullScans=" + full
                + " throttledScans=" + throttled + " containsReplaced=" + contains
                + " every=" + every;
    }

    /** Prints the counter deltas every 60 s while frames were counted. */
    static void startReporter() {
        Thread t = new Thread(() -> {
            long pf = 0, pfull = 0, pthr = 0, pc = 0;
            while (true) {
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    return;
                }
                long f = FRAMES.sum(), fu = FULL.sum(), th = THROTTLED.sum(), c = CONTAINS.sum();
                // Minutes with no frames print nothing. The baselines advance every time, so each
                // line covers only its own window.
                if (f != pf)
                    System.out.println(line(f - pf, fu - pfull, th - pthr, c - pc, "60s"));
                pf = f;
                pfull = fu;
                pthr = th;
                pc = c;
            }
        }, "ChadLightChecks-report");
        t.setDaemon(true);
        t.start();
    }
}

/*
 * Static methods called by the code injected into the rewritten method bump LongAdder counters. A
 * daemon reporter prints the per-minute change in those counters.
 */
package chad.lightstamp;

import java.util.concurrent.atomic.LongAdder;

/** Static targets of the calls injected into the rewritten method, plus their counters. */
public final class Fast {
    private Fast() {}

    static final LongAdder READS = new LongAdder();
    static final LongAdder DIRTY = new LongAdder();
    static final LongAdder CLEAN = new LongAdder();
    static final LongAdder STAMPED = new LongAdder();
    static final LongAdder FIRST = new LongAdder(); // clean with stored -1: left polling

    /** Counts entries to the target method. */
    public static void entry() {
        READS.increment();
    }

    /** Counts writes to the dirty field. */
    public static void dirty() {
        DIRTY.increment();
    }

    /**
     * state is the current tick field value. -1 is kept and counted as FIRST, and any other value
     * is replaced by the counter value, e.g. stamp(5, 42) returns 42 and stamp(-1, 42) returns -1.
     */
    public static int stamp(int state, int tick) {
        CLEAN.increment();
        if (state == -1) {
            FIRST.increment();
            return -1;
        }
        STAMPED.increment();
        return tick;
    }

    static String line(long reads, long dirty, long clean, long stamped, long first, String label) {
        // stamp runs after each notDirty store, so dirty plus clean counts the native dirty calls.
        // For example, reads=100, dirty=10 and clean=30 give nativeDirtyCalls=40 and
        // skippedBeforeNative=60.
        long nativeDirties = dirty + clean;
        return "ChadLightStamp " + label
                + ": reads=" + reads
                + " nativeDirtyCalls=" + nativeDirties
                + " (dirty=" + dirty + " clean=" + clean + ")"
                + " cleanStamped=" + stamped
                + " cleanFirstRead(left polling)=" + first
                + " skippedBeforeNative=" + (reads - nativeDirties)
                + " [skipped includes stock early-outs; compare nativeDirtyCalls per read"
                + " with -Dchad.lightstamp=off for the avoided count]";
    }

    static void startReporter() {
        Thread t = new Thread(() -> {
            long lr = 0, ld = 0, lc = 0, ls = 0, lf = 0;
            while (true) {
                try {
                    Thread.sleep(60_000);
                } catch (InterruptedException e) {
                    // An interrupt ends the reporter.
                    return;
                }
                // Deltas since the last wake are printed only when reads changed, but the
                // baselines update every minute regardless.
                long r = READS.sum(), d = DIRTY.sum(), c = CLEAN.sum(), s = STAMPED.sum(), f = FIRST.sum();
                if (r != lr) {
                    System.out.println(line(r - lr, d - ld, c - lc, s - ls, f - lf, "60s"));
                }
                lr = r; ld = d; lc = c; ls = s; lf = f;
            }
        }, Agent.NAME + "-report");
        t.setDaemon(true);
        t.start();
    }
}

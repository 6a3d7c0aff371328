package chad.hordewaits;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Switches, patched flags, the queued log and the status daemon. */
final class HW {
    private HW() {}

    /** Lines queued by log and printed in order by flushLog. */
    static final ConcurrentLinkedQueue<String> pending = new ConcurrentLinkedQueue<>();

    static volatile boolean snapPatched;
    static volatile boolean slackPatched;
    static volatile boolean poolPatched;

    /** Queues a tagged line; runs inside transform and in the batch path, so it never prints or throws. */
    static void log(String line) {
        try { pending.add("[ChadHordeWaits] ".concat(String.valueOf(line))); } catch (Throwable ignored) { }
    }

    /** Prints the queued lines in order; a line leaves the queue only once printed. */
    static synchronized void flushLog() {
        String line;
        while ((line = pending.peek()) != null) {
            try {
                System.out.println(line);
            } catch (Throwable t) {
                // Kept queued for the shutdown hook.
                return;
            }
            pending.poll();
        }
    }

    static boolean masterOff() {
        if ("off".equalsIgnoreCase(System.getProperty("chad.hordewaits"))) return true;
        try {
            return new File(System.getProperty("user.home"), "Zomboid/chad-hordewaits.off").exists();
        } catch (Throwable t) {
            return false;
        }
    }

    /** Read on every batch, so only a property read: absent means on. */
    static boolean partOn(String part) {
        return !"off".equalsIgnoreCase(System.getProperty("chad.hordewaits." + part));
    }

    static boolean linux() {
        return System.getProperty("os.name", "").regionMatches(true, 0, "Linux", 0, 5);
    }

    static String status() {
        return "status: simsnap " + SnapHook.stateName() + " patched=" + snapPatched
                + " snapshots=" + SnapHook.snapshots + " fromSnap=" + SnapHook.fromSnap.sum()
                + " fromStock=" + SnapHook.fromStock.sum()
                + " | slack patched=" + slackPatched + " | pool patched=" + poolPatched;
    }

    /**
     * Flushes the log every 500 ms for the whole session (SnapHook logs at the first batch, after
     * the log thread may have ended) and logs a status line every chad.hordewaits.period.ms
     * (default 60000).
     */
    static void startStatus() {
        try {
            Thread t = new Thread(() -> {
                long last = System.nanoTime();
                while (true) {
                    try {
                        long period = Long.getLong("chad.hordewaits.period.ms", 60_000L);
                        Thread.sleep(Math.min(500L, period));
                        if (System.nanoTime() - last >= period * 1_000_000L) {
                            last = System.nanoTime();
                            log(status());
                        }
                        flushLog();
                    } catch (InterruptedException e) {
                        return;
                    } catch (Throwable ignored) {
                        // A failure must not stop later flushes.
                    }
                }
            }, "chad-hordewaits-status");
            t.setDaemon(true);
            t.start();
        } catch (Throwable ignored) { }
    }
}

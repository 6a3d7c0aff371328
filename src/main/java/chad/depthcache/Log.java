package chad.depthcache;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The agent's console lines, prefixed so they can be picked out of the game's output. */
final class Log {
    /** Loading counts as quiet once no cached load has finished for this long. */
    static final long QUIET_NS = 2_000_000_000L;

    private static final Set<String> KINDS = ConcurrentHashMap.newKeySet();
    private static volatile Thread reporter;

    private Log() {
    }

    /** One line to stdout; never throws, as it runs in premain, class loading and arm(). */
    static void line(String msg) {
        try {
            System.out.println("[ChadDepthCache] " + msg);
        } catch (Throwable ignored) {
        }
    }

    /** Prints only the first message of each kind, the text before " (". */
    static void once(String msg) {
        int cut = msg.indexOf(" (");
        if (KINDS.add(cut < 0 ? msg : msg.substring(0, cut))) {
            line(msg);
        }
    }

    /**
     * Called after every cached load. The first call starts a daemon thread that prints
     * Hook.summary() each time loading has gone quiet after new activity.
     */
    static void activity() {
        if (reporter != null) {
            return;
        }
        synchronized (Log.class) {
            if (reporter != null) {
                return;
            }
            try {
                Thread t = new Thread(Log::report, "chad-depthcache-summary");
                t.setDaemon(true);
                t.start();
                reporter = t;
            } catch (Throwable ignored) {
            }
        }
    }

    private static void report() {
        String last = "";
        try {
            while (true) {
                Thread.sleep(1000);
                String now = Hook.summary();
                if (System.nanoTime() - Hook.lastNs.get() > QUIET_NS && !now.equals(last)) {
                    line(now);
                    last = now;
                }
            }
        } catch (InterruptedException ignored) {
        }
    }
}

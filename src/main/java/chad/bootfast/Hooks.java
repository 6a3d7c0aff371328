package chad.bootfast;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import zombie.DebugFileWatcher;
import zombie.core.Core;

public final class Hooks {
    private Hooks() {}

    public static final AtomicInteger SKIPPED = new AtomicInteger();
    public static final AtomicInteger KEPT = new AtomicInteger();

    private static volatile String gameMedia;
    private static volatile boolean reporter;

    static String gameMedia() {
        // Racing threads compute the same path, so an unsynchronized lazy cache is harmless.
        String g = gameMedia;
        if (g == null) {
            g = new File(System.getProperty("user.dir", "."), "media").getAbsolutePath() + File.separator;
            gameMedia = g;
        }
        return g;
    }

    /**
     * Replacement body for DebugFileWatcher.recurse(String), called with the watcher instance.
     * Returns true when the directory was handled here (mod media gets a single watch, no walk),
     * false to let the original recursive walk run.
     */
    public static boolean recurse(Object watcher, String targetFile) {
        if (Core.debug || targetFile == null) {
            KEPT.incrementAndGet();
            return false; // debug: exact current behavior
        }
        String abs = new File(targetFile).getAbsolutePath();
        // Appending the separator lets the game media directory itself match while sibling names
        // like "media2" do not.
        if ((abs + File.separator).startsWith(gameMedia())) {
            KEPT.incrementAndGet();
            return false; // vanilla media walks kept
        }
        ((DebugFileWatcher) watcher).addDirectory(targetFile); // mod media: one watch, no walk
        SKIPPED.incrementAndGet();
        startReporter();
        return true;
    }

    private static void startReporter() {
        // The second check under the lock ensures only one reporter thread ever starts.
        if (reporter) return;
        synchronized (Hooks.class) {
            if (reporter) return;
            reporter = true;
        }
        Thread t = new Thread(() -> {
            try {
                int last = -1;
                for (int i = 0; i < 600; i++) {
                    Thread.sleep(1000);
                    int n = SKIPPED.get() + KEPT.get();
                    // Reports once the combined count stays unchanged across a one-second tick, or
                    // after at most 600 ticks.
                    if (n == last) break; // settled
                    last = n;
                }
            } catch (InterruptedException ignored) {
                return;
            }
            System.out.println("[ChadBootFast] media watches skipped: " + SKIPPED.get()
                    + " mod media dirs not walked (1 watch each; recursive kept: " + KEPT.get()
                    + "); mp tile preload: " + Agent.mpState);
        }, "ChadBootFast-report");
        // Daemon, so a pending report never keeps the JVM alive.
        t.setDaemon(true);
        t.start();
    }
}

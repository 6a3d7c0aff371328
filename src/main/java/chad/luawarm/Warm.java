package chad.luawarm;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

final class Warm {

    /** Files put into the cache and compiled here, summed over the session. */
    static final AtomicInteger queued = new AtomicInteger();
    /** Files left alone because the cache already had an entry for them. */
    static final AtomicInteger skipped = new AtomicInteger();
    static final AtomicInteger unreadable = new AtomicInteger();

    /**
     * Each call starts its own set of workers, all sharing one index. The threads are returned,
     * not joined.
     */
    static Thread[] start(Game g, List<String> files, int threads, boolean verify) throws Exception {
        ConcurrentMap<String, Object> cache = g.cache();
        AtomicInteger next = new AtomicInteger();
        Thread[] out = new Thread[threads];
        for (int t = 0; t < threads; t++) {
            Thread w = new Thread(() -> {
                int i;
                // one AtomicInteger is the whole queue: each worker takes the next file in order
                while ((i = next.getAndIncrement()) < files.size()) {
                    String path = files.get(i);
                    try {
                        String src = read(path);
                        // the bare file name, extension included
                        String name = path.substring(path.lastIndexOf('/') + 1);
                        WarmTask task = new WarmTask(g, src, name, verify);
                        // only a file not yet in the cache is ours to compile
                        Object existing = cache.putIfAbsent(g.key(name, src), task);
                        if (existing != null) {
                            skipped.incrementAndGet();
                            continue;
                        }
                        queued.incrementAndGet();
                        // a no-op if a requesting thread has already started it
                        task.run();
                    } catch (Throwable thrown) {
                        // counted; the game will load the file itself
                        unreadable.incrementAndGet();
                    }
                }
            }, "chad-luawarm-" + (t + 1));
            w.setDaemon(true);
            // just below normal, above the watcher
            w.setPriority(Thread.NORM_PRIORITY - 1);
            out[t] = w;
            w.start();
        }
        return out;
    }

    static String read(String path) throws Exception {
        // No charset is given, so the platform default decodes the file.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(path)))) {
            StringBuilder sb = new StringBuilder(16 * 1024);
            char[] buf = new char[16 * 1024];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = r.read(buf)) > 0; ) {
                sb.append(buf, 0, n);
            }
            return sb.toString();
        }
    }
}

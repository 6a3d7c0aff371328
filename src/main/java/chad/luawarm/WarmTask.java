package chad.luawarm;

import java.util.Objects;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/** Compiles one file in whichever thread, a worker or a requester, gets to it first.
 *
 *  Sits in pzopt's cache as the entry for its file; a requester polling isDone() either finds the
 *  compile finished, runs it itself, or waits for the worker that holds it. */
final class WarmTask extends FutureTask<Object> {

    /** Requests answered with a warm prototype. */
    static final AtomicInteger served = new AtomicInteger();
    /**
     * Requests that ran the compile on their own thread.
     */
    static final AtomicInteger stolen = new AtomicInteger();
    /**
     * Requests that found a worker compiling and waited for it.
     */
    static final AtomicInteger waited = new AtomicInteger();
    /**
     * Total time requests spent running or waiting for a compile.
     */
    static final AtomicLong waitNanos = new AtomicLong();
    /**
     * Later requests refused because their paths differed from the first one's.
     */
    static final AtomicInteger refusedPath = new AtomicInteger();
    static final AtomicInteger failed = new AtomicInteger();
    static final AtomicInteger verifyMismatch = new AtomicInteger();

    private final Game g;
    private final String name;
    /** The source, kept only to recompile under -Dchad.luawarm.verify. Null after that has run. */
    private volatile String verifyContent;

    private String file, full;
    /** Set once a requester has taken the prototype; its paths are then fixed. */
    private boolean handedOut;
    /** Set when verify found a difference; the prototype is then never handed out. */
    private boolean rejected;

    WarmTask(Game g, String source, String name, boolean verify) {
        super(() -> g.compile(source, name));
        this.g = g;
        this.name = name;
        this.verifyContent = verify ? source : null;
    }

    /**
     * Plain completion state, without the compile-or-wait that isDone adds.
     */
    boolean rawDone() {
        return super.isDone();
    }

    @Override
    protected void setException(Throwable t) {
        failed.incrementAndGet();
        super.setException(t);
    }

    /** Finishes or waits for the compile, stamps the requester's paths on first hand-out, and
     *  answers false whenever the game should compile the file itself. */
    @Override
    public boolean isDone() {
        try {
            if (!super.isDone()) {
                long t0 = System.nanoTime();
                // FutureTask runs its callable at most once, so only one thread ever compiles.
                run(); // a no-op when already started; otherwise the compile runs on this thread
                if (!super.isDone()) {
                    // a worker is compiling it: wait for it, up to 20 s
                    waited.incrementAndGet();
                    try {
                        get(20, TimeUnit.SECONDS);
                    } catch (Throwable deadline) {
                        // timeout or failure, checked below
                    }
                } else {
                    stolen.incrementAndGet();
                }
                waitNanos.addAndGet(System.nanoTime() - t0);
                if (!super.isDone()) {
                    return false;
                }
            }

            Object p;
            try {
                // The task is done by now, so get does not block.
                p = super.get();
            } catch (Throwable failed) {
                // a failed compile: the game compiles the file itself
                return false;
            }

            // the paths of the requesting load
            String cf = g.currentFile();
            String cfull = g.currentFull();
            // The lock makes the first hand-out stamp and verify exactly once. Later requests
            // compare against the recorded paths under the same lock.
            synchronized (this) {
                if (rejected) {
                    return false;
                }
                if (handedOut) {
                    // later requests are served only under the same paths
                    if (!Objects.equals(cf, file) || !Objects.equals(cfull, full)) {
                        refusedPath.incrementAndGet();
                        return false;
                    }
                    served.incrementAndGet();
                    return true;
                }
                // the first requester's paths are stamped on the prototype
                file = cf;
                full = cfull;
                // Stamping changes the one shared prototype, which is why later requests with
                // other paths are refused.
                g.stamp(p, file, full);

                String vc = verifyContent;
                if (vc != null) {
                    // Clearing it first frees the source and makes the check run once.
                    verifyContent = null;
                    Object serial = g.compile(vc, name);
                    String diff = g.diff(p, serial, name);
                    if (diff != null) {
                        rejected = true;
                        verifyMismatch.incrementAndGet();
                        Log.say("verify MISMATCH, serial compile used: " + diff);
                        return false; // the game compiles the file serially instead
                    }
                }
                handedOut = true;
                served.incrementAndGet();
                return true;
            }
        } catch (Throwable firewall) {
            // any fault here only means the game compiles the file itself
            return false;
        }
    }
}

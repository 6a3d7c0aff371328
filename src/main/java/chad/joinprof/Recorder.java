/*
 * Times nested calls per thread and writes them out as a TSV and a Markdown report. Each thread
 * owns a State with a reusable frame stack. begin and beginAgg push a frame and return the new
 * depth as a token, and end with that token on the same thread pops it. Popping computes inclusive
 * and self time and charges the inclusive time to the parent frame. An aggregated frame adds into
 * its Agg; any other frame appends one RawRow. writeNow stops recording, merges every registered
 * State through collect, maps rows to mods with a PathMapper and hands them to Report.
 */
package chad.joinprof;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The recording core: per-thread timed frames and aggregates, written out
 * as a TSV and a Markdown report.
 */
public final class Recorder {
    /**
     * beginAgg reads elements 0 and 1 of the result as path and hint, so a labeler must return at
     * least two elements.
     */
    public interface Labeler { String[] label(Object key); } // -> {path, hint}

    /**
     * Every start time is a nanoTime value, and collect reports it as milliseconds after T0.
     */
    public static final long T0 = System.nanoTime();
    public static final long WALL0 = System.currentTimeMillis();
    /**
     * writeNow clears this, after which begin, beginAgg and the phase hooks return 0 or do
     * nothing.
     */
    public static volatile boolean active = true;

    /**
     * One cap shared by all threads, counting both plain rows and newly created aggregates. With
     * the default of 300000, the 300001st increment and every later one is counted in dropped
     * instead of being kept.
     */
    static final int CAP = Integer.getInteger("chad.join.cap", 300_000);
    static final AtomicInteger rowCount = new AtomicInteger();
    static final AtomicInteger dropped = new AtomicInteger();
    /**
     * Each thread's State is registered here so that collect, on another thread, can reach it;
     * only resetForTest empties it.
     */
    static final ConcurrentLinkedQueue<State> STATES = new ConcurrentLinkedQueue<>();
    static final ThreadLocal<State> LOCAL = ThreadLocal.withInitial(Recorder::newState);
    public static volatile Labeler labeler;

    // the first thread seen calling phaseStart is reported as the main thread
    static volatile String firstPhaseThread;

    // -- per-thread recording state
    static final class Frame {
        /**
         * Frames are reused from call to call, so begin and beginAgg overwrite every field end
         * relies on.
         */
        String cat, path, hint, detail;
        long start;
        /**
         * Sum of the inclusive times of the frames that ended directly inside this one; end
         * subtracts it to get self time.
         */
        long children;
        Agg agg;
    }

    static final class Agg {
        String cat, path, hint, detail, thread;
        /**
         * first stays -1 until the first end on this aggregate and then holds that call's start.
         */
        long calls, self, incl, first;
    }

    static final class State {
        final String thread;
        final ArrayList<Frame> frames = new ArrayList<>();
        /**
         * Number of open frames; frames only grows, and entries at or above depth are spare.
         */
        int depth = 0;
        /**
         * Counts tokens that end skipped or frames it discarded because they were never ended.
         */
        long imbalance = 0;
        final ArrayList<RawRow> rows = new ArrayList<>();
        final IdentityHashMap<Object, HashMap<String, Agg>> aggs = new IdentityHashMap<>();
        State(String t) { thread = t; }
    }

    static final class RawRow {
        String cat, path, hint, thread, detail;
        long start, self, incl, calls;
    }

    static State newState() {
        Thread t = Thread.currentThread();
        // The thread id is appended so that two threads with the same name keep separate labels.
        State s = new State(t.getName() + "#" + t.threadId());
        STATES.add(s);
        return s;
    }

    static long now() {
        return System.nanoTime();
    }

    // -- begin/end
    public static int begin(String cat, String path, String hint, String detail) {
        if (!active) {
            return 0;
        }
        State s = LOCAL.get();
        // A new Frame is allocated only when every existing one is in use.
        if (s.depth == s.frames.size()) {
            s.frames.add(new Frame());
        }
        Frame fr = s.frames.get(s.depth++);
        fr.cat = cat;
        fr.path = path;
        fr.hint = hint;
        fr.detail = detail;
        fr.agg = null;
        fr.children = 0;
        fr.start = now();
        // The token is the depth after the push, so the outermost frame gets 1 and a nested one 2;
        // 0 stays free to mean nothing was recorded.
        return s.depth;
    }

    // aggregate per (key, detail) instead of one row per call
    public static int beginAgg(String cat, Object key, String detail) {
        if (!active || key == null) {
            return 0;
        }
        State s = LOCAL.get();
        // Keys are compared by identity, so two equal but distinct key objects get separate
        // aggregates.
        HashMap<String, Agg> m = s.aggs.get(key);
        if (m == null) {
            m = new HashMap<>();
            // Only the owning thread writes this map, but collect iterates it from another thread
            // under the same lock.
            synchronized (s.aggs) { // guards against the reader in collect()
                s.aggs.put(key, m);
            }
        }
        Agg a = m.get(detail);
        if (a == null) {
            // The cap is checked only when a new key and detail pair first appears; later calls
            // into an existing Agg add no rows.
            if (rowCount.incrementAndGet() > CAP) {
                dropped.incrementAndGet();
                return 0;
            }
            a = new Agg();
            Labeler l = labeler;
            String[] lbl = l != null ? l.label(key) : new String[]{String.valueOf(key), ""};
            a.cat = cat;
            a.path = lbl[0];
            a.hint = lbl[1];
            a.detail = detail;
            a.thread = s.thread;
            a.first = -1;
            synchronized (s.aggs) {
                m.put(detail, a);
            }
        }
        if (s.depth == s.frames.size()) {
            s.frames.add(new Frame());
        }
        Frame fr = s.frames.get(s.depth++);
        // Path, hint and detail are left stale because end takes the aggregate branch whenever agg
        // is set.
        fr.agg = a;
        fr.cat = cat;
        fr.children = 0;
        fr.start = now();
        return s.depth;
    }

    public static void end(int token) {
        if (token == 0) {
            return;
        }
        long t1 = now();
        State s = LOCAL.get();
        // A token deeper than the stack means this frame was already discarded by an outer end, so
        // it is skipped.
        if (token > s.depth) {
            s.imbalance++;
            return; // error-unwound frames: skip rather than corrupt
        }
        // Example: at depth 3, end(1) discards frames 3 and 2, adds 2 to imbalance and then pops
        // frame 1. The discarded frames' time was never added to children, so it counts as self
        // time of frame 1.
        while (s.depth > token) { // error-unwound descendants above us
            s.depth--;
            s.imbalance++;
        }
        Frame fr = s.frames.get(--s.depth);
        // Clamped to zero so a negative interval never enters the totals.
        long incl = Math.max(0, t1 - fr.start);
        long self = Math.max(0, incl - fr.children);
        if (s.depth > 0) {
            s.frames.get(s.depth - 1).children += incl;
        }
        if (fr.agg != null) {
            Agg a = fr.agg;
            synchronized (s.aggs) { // guards against the reader in collect()
                if (a.first < 0) {
                    a.first = fr.start;
                }
                a.calls++;
                a.self += self;
                a.incl += incl;
            }
            fr.agg = null;
            return;
        }
        addRow(s, fr.cat, fr.path, fr.hint, fr.detail, fr.start, self, incl, 1);
    }

    static void addRow(State s, String cat, String path, String hint, String detail,
                       long start, long self, long incl, long calls) {
        if (rowCount.incrementAndGet() > CAP) {
            dropped.incrementAndGet();
            return;
        }
        RawRow r = new RawRow();
        r.cat = cat; r.path = path; r.hint = hint; r.detail = detail; r.thread = s.thread;
        // Aggregates use the same cap, so the total of plain rows and aggregate entries stays
        // bounded by CAP.
        r.start = start; r.self = self; r.incl = incl; r.calls = calls;
        synchronized (s.rows) { // guards against the reader in collect()
            s.rows.add(r);
        }
    }

    // -- engine phases ------------------------------------------------------
    static final HashMap<String, long[]> PHASE_OPEN = new HashMap<>();

    /**
     * Open phases are keyed by name, so starting a name again before it ends replaces the earlier
     * start time.
     */
    public static void phaseStart(String phase) {
        if (!active) {
            return;
        }
        if (firstPhaseThread == null) {
            firstPhaseThread = LOCAL.get().thread;
        }
        synchronized (PHASE_OPEN) {
            PHASE_OPEN.put(phase, new long[]{now()});
        }
    }

    /**
     * The phase row goes to the State of the thread that ends the phase, which may differ from the
     * one that started it; an end with no open start is ignored.
     */
    public static void phaseEnd(String phase) {
        if (!active) {
            return;
        }
        long t = now();
        long[] o;
        synchronized (PHASE_OPEN) {
            o = PHASE_OPEN.remove(phase);
        }
        if (o == null) {
            return;
        }
        long dur = t - o[0];
        addRow(LOCAL.get(), "phase", phase, "-", "", o[0], dur, dur, 1);
    }

    // -- write lifecycle: a delayed write plus a JVM shutdown hook
    public static synchronized void scheduleWrite(long afterMs) {
        // An interrupted sleep writes at once; the thread is a daemon so it never keeps the JVM
        // alive.
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(afterMs);
            } catch (InterruptedException ignore) {
            }
            writeNow("10 s after IngameState.enter");
        }, "ChadJoinProfiler-writer");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Because writeNow returns early once written is set, only the first of the delayed write and
     * this exit hook produces files.
     */
    public static void installShutdownHook() {
        Runtime.getRuntime().addShutdownHook(
            new Thread(() -> writeNow("JVM exit"), "ChadJoinProfiler-exit"));
    }

    static double ms(long ns) {
        // Example: 1500000 ns gives 1.5 ms.
        return ns / 1_000_000.0;
    }

    // Merge all recorder state into labeled rows, attributing each row to a
    // mod with the given mapper; rows are sorted by start time.
    static List<Report.Row> collect(PathMapper pm) {
        // Rows and aggregates are copied under each State's lock so that threads can keep
        // recording during the merge; each aggregate becomes one row with its call count.
        List<RawRow> raw = new ArrayList<>();
        for (State s : STATES) {
            synchronized (s.rows) {
                raw.addAll(s.rows);
            }
            synchronized (s.aggs) {
                for (HashMap<String, Agg> m : s.aggs.values()) {
                    for (Agg a : m.values()) {
                        if (a.calls == 0) {
                            continue;
                        }
                        RawRow r = new RawRow();
                        r.cat = a.cat;
                        r.path = a.path;
                        r.hint = a.hint;
                        r.thread = a.thread;
                        r.detail = a.detail;
                        r.start = a.first;
                        r.self = a.self;
                        r.incl = a.incl;
                        r.calls = a.calls;
                        raw.add(r);
                    }
                }
            }
        }
        // map each pack name to the mod of its packload row
        Map<String, String> packMod = new HashMap<>();
        for (RawRow r : raw) {
            if (r.cat.equals("packload")) {
                // modOf with a null path returns the hint, or "other" when the hint is null or
                // empty.
                packMod.put(r.path, pm.modOf(null, r.hint));
            }
        }
        List<Report.Row> rows = new ArrayList<>(raw.size());
        for (RawRow r : raw) {
            String mod;
            switch (r.cat) {
                case "phase":
                case "wait":
                    mod = "-";
                    break;
                case "script": {
                    // upgrade a generic verdict to the loading mod when the hint supplies it
                    String sm = pm.modOf(r.path, null);
                    // A script path that resolves only to base game or other takes the non-empty
                    // hint as its mod; any specific mod id found from the path wins over the hint.
                    mod = (sm.equals(PathMapper.BASE) || sm.equals(PathMapper.OTHER))
                        && r.hint != null && !r.hint.isEmpty() ? r.hint : sm;
                    break;
                }
                case "packload":
                    mod = packMod.getOrDefault(r.path, PathMapper.OTHER);
                    break;
                case "modscan":
                    // A modscan row with a hint maps that hint as a path; with no hint the row
                    // covers all mods.
                    mod = r.hint != null && !r.hint.isEmpty() ? pm.modOf(r.hint, r.hint) : "(all mods)";
                    break;
                default: {
                    // "pack:<name>/<page>" rows take the mod of that pack, else base game
                    if (r.path != null && r.path.startsWith("pack:")) {
                        String pack = r.path.substring("pack:".length());
                        int slash = pack.indexOf('/');
                        if (slash >= 0) {
                            pack = pack.substring(0, slash);
                        }
                        mod = packMod.getOrDefault(pack, PathMapper.BASE);
                    } else {
                        mod = pm.modOf(r.path, r.hint);
                    }
                    break;
                }
            }
            rows.add(new Report.Row(r.cat, mod, r.path, r.thread,
                ms(r.start - T0), ms(r.self), ms(r.incl), r.calls, r.detail));
        }
        // The list sort is stable, so rows with equal start keep their merge order.
        rows.sort(Comparator.comparingDouble((Report.Row r) -> r.start));
        return rows;
    }

    /** Write chad-join-profile-<UTC>.{tsv,md} to the output dir; idempotent. */
    public static synchronized void writeNow(String reason) {
        // The method is synchronized, so concurrent callers see written already set and return.
        if (written) {
            return;
        }
        written = true;
        active = false; // stop recording before the write
        try {
            // A fresh mapper per write, so mod.info files are read from disk at write time.
            List<Report.Row> rows = collect(new PathMapper()); // reads mod.info from disk
            String stamp = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'")
                .format(ZonedDateTime.now(ZoneOffset.UTC));
            Files.createDirectories(outDir);
            Path tsv = outDir.resolve("chad-join-profile-" + stamp + ".tsv");
            Path md = outDir.resolve("chad-join-profile-" + stamp + ".md");
            StringBuilder sb = new StringBuilder();
            sb.append("# ChadJoinProfiler v1; written because: ").append(reason)
                .append("; agent start (epoch ms): ").append(WALL0)
                .append("; start_ms is relative to agent start; main thread: ")
                .append(firstPhaseThread).append("; dropped: ").append(dropped.get()).append('\n');
            sb.append("category\tmod\tpath\tthread\tstart_ms\tself_ms\tincl_ms\tcalls\tdetail").append('\n');
            for (Report.Row r : rows) {
                sb.append(Report.tsvLine(r)).append('\n');
            }
            Files.write(tsv, sb.toString().getBytes(StandardCharsets.UTF_8));
            Files.write(md, Report.markdown(rows, "ChadJoinProfiler report (" + stamp + ")",
                dropped.get()).getBytes(StandardCharsets.UTF_8));
            // Phase and wait rows carry "-" as their mod and are left out of the mod count.
            Set<String> mods = new HashSet<>();
            for (Report.Row r : rows) {
                if (!r.cat.equals("phase") && !r.cat.equals("wait")) {
                    mods.add(r.mod);
                }
            }
            System.out.println("[ChadJoinProfiler] wrote " + tsv + " (" + rows.size() + " rows, "
                + mods.size() + " mods)");
        } catch (Throwable t) {
            // Errors are printed rather than thrown, since this also runs inside the shutdown
            // hook.
            System.err.println("[ChadJoinProfiler] write failed: " + t);
        }
    }

    // -- test seams -----------------------------------------------------------
    static volatile boolean written = false;
    /**
     * The chad.join.dir system property overrides the default of a Zomboid folder under the user's
     * home.
     */
    static Path outDir = Path.of(System.getProperty("chad.join.dir",
        System.getProperty("user.home", ".") + "/Zomboid"));

    static void resetForTest(Path dir) {
        STATES.clear();
        rowCount.set(0);
        dropped.set(0);
        written = false;
        active = true;
        firstPhaseThread = null;
        synchronized (PHASE_OPEN) {
            PHASE_OPEN.clear();
        }
        Hooks.resetDiagnostics();
        outDir = dir;
        // Only the calling thread's State is dropped here; other threads' States are no longer in
        // STATES, so anything they record afterwards is never collected.
        LOCAL.remove();
    }
}

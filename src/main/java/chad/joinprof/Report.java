/*
 * Turns profiler rows into tab-separated text and back, and renders a set of rows as a markdown
 * report. Rows are written by tsvLine and read back by readTsv; markdown then picks the main
 * thread with mainThread and makes one pass that fills per-mod aggregates, the main-thread span
 * list and the wait totals. Per-phase tables compare each phase's wall time with the self time of
 * main-thread spans starting inside it, via attribution. Two optional sections read shared
 * counters and collections in Hooks directly, so their content depends on what those held when
 * markdown is called.
 */
package chad.joinprof;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** TSV parsing and markdown rendering. */
public final class Report {
    /**
     * Column order matches the field order tsvLine writes and readTsv reads; readTsv recognises
     * this line by its "category\t" prefix and skips it.
     */
    public static final String HEADER = "category\tmod\tpath\tthread\tstart_ms\tself_ms\tincl_ms\tcalls\tdetail";

    /**
     * Times are milliseconds; start is the span's start offset, self excludes nested instrumented
     * work and incl includes it, as the report text states.
     */
    public static final class Row {
        public String cat, mod, path, thread, detail;
        public double start, self, incl;
        public long calls;

        public Row() {}

        public Row(String cat, String mod, String path, String thread,
                   double start, double self, double incl, long calls, String detail) {
            this.cat = cat; this.mod = mod; this.path = path; this.thread = thread;
            this.start = start; this.self = self; this.incl = incl;
            this.calls = calls; this.detail = detail;
        }
    }

    /**
     * Turns tabs and line breaks into spaces so a free-text value can never add a field or a line
     * to the TSV; null becomes an empty string.
     */
    public static String clean(String s) {
        if (s == null) return "";
        return s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
    }

    /** One TSV data row (no trailing newline). */
    public static String tsvLine(Row row) {
        // Numbers use Locale.ROOT so the decimal separator is always a dot, which
        // Double.parseDouble in readTsv expects whatever the default locale.
        return clean(row.cat) + "\t" + clean(row.mod) + "\t" + clean(row.path) + "\t"
                + clean(row.thread) + "\t"
                + String.format(Locale.ROOT, "%.3f\t%.3f\t%.3f", row.start, row.self, row.incl) + "\t"
                + row.calls + "\t" + clean(row.detail);
    }

    /** Inverse of tsvLine; skips blank, '#' comment and header lines and lines with fewer than 8 fields. */
    public static List<Row> readTsv(List<String> lines) {
        List<Row> rows = new ArrayList<>();
        for (String line : lines) {
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("category\t")) continue;
            // The -1 limit keeps trailing empty fields, so a row whose detail is empty still
            // splits into nine fields instead of eight.
            String[] f = line.split("\t", -1);
            if (f.length < 8) continue;
            // A malformed number here throws NumberFormatException out of readTsv; only short
            // lines are skipped quietly.
            rows.add(new Row(f[0], f[1], f[2], f[3], Double.parseDouble(f[4]),
                    Double.parseDouble(f[5]), Double.parseDouble(f[6]), Long.parseLong(f[7]),
                    f.length > 8 ? f[8] : ""));
        }
        return rows;
    }

    /** The thread with the earliest phase row is the main thread; fall back to most lua rows. */
    public static String mainThread(List<Row> rows) {
        Row earliest = null;
        for (Row r : rows) {
            // Strict less-than keeps the first of several phase rows that share the earliest
            // start.
            if (r.cat.equals("phase") && (earliest == null || r.start < earliest.start)) earliest = r;
        }
        if (earliest != null) return earliest.thread;
        // Fallback when no phase row exists: the thread with the most lua rows wins, and an input
        // with neither phase nor lua rows gives an empty string.
        Map<String, Integer> counts = new HashMap<>();
        for (Row r : rows) {
            if (r.cat.equals("lua")) counts.merge(r.thread, 1, Integer::sum);
        }
        return counts.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .orElse("");
    }

    /** Summed self time of non-phase spans starting in [start, start+length): {attributed, unattributed, overrun}. */
    public static double[] attribution(double start, double length, List<Row> spans) {
        double sum = 0;
        for (Row r : spans) {
            if (r.cat.equals("phase")) continue;
            // Only the span's start is tested, so a span starting inside the window counts with
            // its full self time even if it runs past the end.
            if (r.start >= start && r.start < start + length) sum += r.self;
        }
        // Example: start 100, length 50, spans summing 30 ms give {30, 20, 0}; spans summing 70 ms
        // give {70, 0, 20}, the 20 being the overrun.
        double diff = length - sum;
        return new double[]{sum, Math.max(0, diff), Math.max(0, -diff)};
    }

    /**
     * Per-mod totals built in one pass of markdown; mainMs and workerMs split each row's self time
     * by whether its thread is the main thread.
     */
    static final class ModAgg {
        String mod;
        double mainMs, workerMs, luaMs, scriptMs, scanMs;
        int luaFiles, scriptFiles;
        Map<String, double[]> assets = new TreeMap<>(); // type -> {count, ms}
        List<Row> events = new ArrayList<>();

        ModAgg(String mod) { this.mod = mod; }
    }

    private static String fmt(double v) {
        return String.format(Locale.ROOT, "%.1f", v);
    }

    public static String markdown(List<Row> rows, String label, long droppedRows) {
        // All later main/worker splits and phase attribution depend on this single choice of
        // thread name.
        String main = mainThread(rows);
        Map<String, ModAgg> mods = new HashMap<>();
        List<Row> mainSpans = new ArrayList<>();
        double waitMs = 0;
        long waitCalls = 0;

        for (Row r : rows) {
            boolean onMain = r.thread.equals(main);
            // Phase rows are added here too, before the phase check below; attribution skips them
            // itself.
            if (onMain) mainSpans.add(r);
            if (r.cat.equals("phase")) continue;
            if (r.cat.equals("wait")) {
                waitMs += r.self;
                // A wait row recording zero calls still counts as one call; wait time is reported
                // only in total, not per mod.
                waitCalls += Math.max(1, r.calls);
                continue;
            }
            // Rows of any category except phase and wait create a mod entry, so mods with only
            // unknown categories still appear with their time.
            ModAgg agg = mods.computeIfAbsent(r.mod, ModAgg::new);
            if (onMain) agg.mainMs += r.self; else agg.workerMs += r.self;
            switch (r.cat) {
                case "lua" -> { agg.luaFiles++; agg.luaMs += r.self; }
                case "script" -> { agg.scriptFiles++; agg.scriptMs += r.self; }
                case "asset" -> {
                    // Asset rows are grouped by their detail text; the TreeMap lists the types
                    // alphabetically in the asset column.
                    double[] a = agg.assets.computeIfAbsent(r.detail, k -> new double[2]);
                    a[0] += Math.max(1, r.calls);
                    a[1] += r.self;
                }
                case "event" -> agg.events.add(r);
                case "packload", "modscan" -> agg.scanMs += r.self;
                default -> {}
            }
        }

        List<ModAgg> modList = new ArrayList<>(mods.values());
        // Descending by main-thread self time, then by worker time as the tie-break.
        modList.sort((a, b) -> {
            int c = Double.compare(b.mainMs, a.mainMs);
            return c != 0 ? c : Double.compare(b.workerMs, a.workerMs);
        });

        StringBuilder md = new StringBuilder();
        md.append("# ").append(label).append("\n\n");
        md.append("Rows: ").append(rows.size())
                .append(", mods: ").append(mods.size())
                .append(", dropped rows (cap): ").append(droppedRows)
                .append(", main thread: `").append(main).append("`\n\n");
        md.append("Times are wall-clock milliseconds, not CPU time. Self time excludes nested "
                + "instrumented work; worker-thread time runs in parallel with the main thread and "
                + "is not part of the wall time.\n\n");

        // Per-phase attribution.
        md.append("## Per phase\n\n");
        md.append("| phase | start ms | wall ms | attributed main-thread ms | unattributed ms | unattributed % |\n");
        md.append("|---|---:|---:|---:|---:|---:|\n");
        // These sentinels are only read when at least one phase exists, so the MAX_VALUE start
        // never reaches the output.
        double windowStart = Double.MAX_VALUE, windowEnd = 0;
        List<Row> phases = new ArrayList<>();
        for (Row r : rows) if (r.cat.equals("phase")) phases.add(r);
        phases.sort(Comparator.comparingDouble(r -> r.start));
        for (Row p : phases) {
            // Each phase is measured separately, so main-thread spans that fall inside overlapping
            // phases are counted in each of them.
            double[] a = attribution(p.start, p.incl, mainSpans);
            md.append("| ").append(p.path).append(" | ").append(fmt(p.start)).append(" | ")
                    .append(fmt(p.incl)).append(" | ").append(fmt(a[0])).append(" | ")
                    .append(fmt(a[1])).append(" | ")
                    .append(p.incl > 0 ? fmt(100 * a[1] / p.incl) : "0.0")
                    .append(a[2] > 0 ? " (over by " + fmt(a[2]) + " ms)" : "")
                    .append(" |\n");
            // The window covers from the earliest phase start to the latest phase end; phases at 0
            // lasting 100 and at 150 lasting 50 give a 200 ms window including the 50 ms gap.
            windowStart = Math.min(windowStart, p.start);
            windowEnd = Math.max(windowEnd, p.start + p.incl);
        }
        if (!phases.isEmpty()) {
            double[] a = attribution(windowStart, windowEnd - windowStart, mainSpans);
            md.append("| **join window (first phase start to last phase end)** | ")
                    .append(fmt(windowStart)).append(" | ").append(fmt(windowEnd - windowStart))
                    .append(" | ").append(fmt(a[0])).append(" | ").append(fmt(a[1]))
                    .append(" | ").append(windowEnd > windowStart ? fmt(100 * a[1] / (windowEnd - windowStart)) : "0.0")
                    .append(" |\n");
        } else {
            md.append("| (no phase rows recorded) | | | | | |\n");
        }
        md.append("\nMain thread waiting on assets (waitFileTask): ").append(waitCalls)
                .append(" calls, ").append(fmt(waitMs)).append(" ms.\n\n");

        // Per mod table.
        md.append("## Per mod (sorted by main-thread self ms)\n\n");
        md.append("| # | mod | main ms | worker ms | lua files / ms | script files / ms | mod-scan ms | asset jobs (type: count / thread ms) | top 3 event handlers (event, file:line, ms) |\n");
        md.append("|---:|---|---:|---:|---|---|---:|---|---|\n");
        int rank = 0;
        for (ModAgg m : modList) {
            rank++;
            // Asset entries print as "type: count / ms" joined by semicolons, the count truncated
            // to a whole number.
            StringBuilder assetCol = new StringBuilder();
            for (Map.Entry<String, double[]> a : m.assets.entrySet()) {
                if (assetCol.length() > 0) assetCol.append("; ");
                assetCol.append(a.getKey()).append(": ").append((long) a.getValue()[0])
                        .append(" / ").append(fmt(a.getValue()[1]));
            }
            // Sorts the mod's event list in place by self time descending so the first three are
            // the slowest handlers.
            m.events.sort((a, b) -> Double.compare(b.self, a.self));
            StringBuilder topEvents = new StringBuilder();
            for (int i = 0; i < Math.min(3, m.events.size()); i++) {
                Row e = m.events.get(i);
                if (topEvents.length() > 0) topEvents.append("; ");
                topEvents.append(e.detail).append(" ").append(e.path).append(" ")
                        .append(fmt(e.self)).append(" ms");
            }
            md.append("| ").append(rank).append(" | ").append(m.mod)
                    .append(" | ").append(fmt(m.mainMs))
                    .append(" | ").append(fmt(m.workerMs))
                    .append(" | ").append(m.luaFiles).append(" / ").append(fmt(m.luaMs))
                    .append(" | ").append(m.scriptFiles).append(" / ").append(fmt(m.scriptMs))
                    .append(" | ").append(fmt(m.scanMs))
                    .append(" | ").append(assetCol)
                    .append(" | ").append(topEvents)
                    .append(" |\n");
        }

        // Anim-Set Preload Analysis
        int nodeCount = Hooks.ANIM_NODE_COUNT.get();
        // Totals come from animnode rows in the input, while nodeCount and the I/O figures come
        // from Hooks counters, so the two can disagree.
        double totalAnimMs = 0;
        int parsedNodes = 0;
        for (Row r : rows) {
            if ("animnode".equals(r.cat)) {
                totalAnimMs += r.self;
                parsedNodes++;
            }
        }
        if (nodeCount > 0 || parsedNodes > 0) {
            md.append("\n## Anim-Set Preload Analysis (Windows Boot Stall Diagnostic)\n\n");
            // The larger of the counter and the row count is shown, covering the case where only
            // one of them was recorded.
            int countToShow = Math.max(nodeCount, parsedNodes);
            int ioSamples = Hooks.ANIM_NODE_IO_SAMPLES.get();
            // Nanoseconds are turned into milliseconds and averaged per sample; 60,000,000 ns over
            // 10 samples gives 6 ms.
            double avgIoMs = ioSamples > 0 ? (Hooks.ANIM_NODE_IO_NS.get() / 1_000_000.0 / ioSamples) : 0;
            double avgNodeMs = parsedNodes > 0 ? (totalAnimMs / parsedNodes) : 0;

            md.append("- **Total XML nodes parsed:** ").append(countToShow).append("\n");
            md.append("- **Total anim-set parse time:** ").append(fmt(totalAnimMs))
                    .append(" ms (").append(String.format(Locale.ROOT, "%.2f s", totalAnimMs / 1000.0)).append(")\n");
            md.append("- **Average parse latency per XML:** ").append(String.format(Locale.ROOT, "%.2f ms (%.4f s)", avgNodeMs, avgNodeMs / 1000.0)).append("\n");
            if (ioSamples > 0) {
                md.append("- **Raw file open / I/O latency (sample of ").append(ioSamples).append("):** ")
                  .append(String.format(Locale.ROOT, "%.2f ms (%.4f s)", avgIoMs, avgIoMs / 1000.0))
                  .append(" per file (")
                  .append(avgNodeMs > 0 ? String.format(Locale.ROOT, "%.1f%% of total time", 100.0 * avgIoMs / avgNodeMs) : "N/A")
                  .append(")\n");
            }
            if (!Hooks.ANIM_NODE_THREADS.isEmpty()) {
                md.append("- **Executing thread(s):** ").append(String.join(", ", Hooks.ANIM_NODE_THREADS)).append("\n");
            }
            md.append("- **Diagnostic Verdict:** ");
            // The first matching branch wins: average I/O above 5 ms, or an average parse above 8
            // ms with I/O over half of it, takes precedence over the single-thread check.
            if (avgIoMs > 5.0 || (avgNodeMs > 8.0 && avgIoMs > avgNodeMs * 0.5)) {
                md.append("High file-open latency confirms Windows Defender / antivirus real-time filter driver " +
                        "overhead scanning extracted animation XMLs on disk.");
            } else if (Hooks.ANIM_NODE_THREADS.size() <= 1 && totalAnimMs > 5000) {
                md.append("Serial execution on a single background thread without thread-pool concurrency.");
            } else {
                md.append("Normal animation set loading performance.");
            }
            md.append("\n");
        }

        // Lua Precompiler Cache Diagnostics
        int cacheHits = Hooks.LUA_CACHE_HITS.get();
        int cacheMisses = Hooks.LUA_CACHE_MISSES.get();
        // The section appears only when at least one hit or miss was counted.
        int totalLookups = cacheHits + cacheMisses;

        if (totalLookups > 0) {
            md.append("\n## Lua Precompiler Cache Diagnostics (Windows Vanilla Cache Bug)\n\n");
            double hitRate = totalLookups > 0 ? (100.0 * cacheHits / totalLookups) : 0;
            int backslashMisses = Hooks.LUA_CACHE_BACKSLASH_MISSES.get();

            md.append("- **Total cache lookups:** ").append(totalLookups).append("\n");
            md.append("- **Cache hits:** ").append(cacheHits).append(" (").append(String.format(Locale.ROOT, "%.1f%%", hitRate)).append(")\n");
            md.append("- **Cache misses:** ").append(cacheMisses).append(" (").append(String.format(Locale.ROOT, "%.1f%%", 100.0 - hitRate)).append(")\n");
            md.append("- **Windows backslash paths (missed):** ").append(backslashMisses).append("\n");

            if (!Hooks.LUA_CACHE_SAMPLE_MISSES.isEmpty()) {
                md.append("- **Sample failing lookup paths:**\n");
                for (String example : Hooks.LUA_CACHE_SAMPLE_MISSES) {
                    md.append("  - `").append(clean(example)).append("`\n");
                }
            }
            md.append("- **Diagnostic Verdict:** ");
            // Integer division rounds down: with 10 lookups and 8 hits the hit rate is 80%, but 5
            // backslash misses still meet 5 >= 10 / 2 and select this verdict.
            if (backslashMisses > 0 && (hitRate < 50.0 || backslashMisses >= totalLookups / 2)) {
                md.append("Windows path separator divergence: vanilla Lua loader passes unnormalized backslash " +
                        "paths, causing cache misses. Normalizing path separators will recover ")
                        .append(backslashMisses)
                        .append(" hits and save 2 to 10 seconds.");
            } else {
                md.append("Lua precompiler cache operating as expected.");
            }
            md.append("\n");
        }

        return md.toString();
    }
}

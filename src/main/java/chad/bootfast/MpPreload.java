package chad.bootfast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32C;

import zombie.ZomboidFileSystem;
import zombie.core.Core;
import zombie.core.Language;
import zombie.core.Translator;
import zombie.network.GameClient;
import zombie.network.GameServer;

/**
 * Lets pzopt's tile-definition preload run for a multiplayer join.
 *
 * At boot the tile-definition inputs are recorded (stat, then a background CRC32C). At the join the
 * inputs are resolved again and compared against that record; only when nothing changed, no Workshop
 * download happened and the property values verify is pzopt's preload allowed. pzopt's mod-list and
 * language checks are relaxed when the join differs from the menu only in ways that do not change
 * the inputs; both relaxations have their own kill switch.
 */
public final class MpPreload {

    private MpPreload() {
    }

    /** Base-game tile-definition files and their file numbers. */
    static final String[] BASE = {"newtiledefinitions.tiles", "tiledefinitions_erosion.tiles", "tiledefinitions_overlays.tiles",
            "tiledefinitions_b42chunkcaching.tiles", "tiledefinitions_noiseworks.patch.tiles", "jumbo_trees_big.tiles", "jumbo_trees.tiles"};

    /**
     * File number for the BASE name at the same index. Both arrays must stay the same length,
     * since resolveInputs reads both with one index.
     */
    static final int[] BASE_NUM = {1, 2, 4, 5, -1, 6, 8};

    /** Non-null once the boot fingerprint exists; the join is allowed only if nothing changed since. */
    public static volatile Fingerprint boot;

    /** One tile-definition input at stat time. */
    public static final class Entry {

        /** The file number the input is loaded under. */
        public final int fileNumber;

        /** The resolved path of the input. */
        public final String path;

        /** -1 = the path resolved to no file at stat time. */
        public final long size;
        /**
         * Last-modified time in nanoseconds, -1 when the path resolved to no file.
         */
        public final long mtimeNs;

        /** File key plus ctime, or plus creation time where ctime is not available. */
        public final String key;

        /** CRC32C of the content, -1 until hashed, -2 when the hash itself failed. */
        public long crc = -1;

        Entry(int fileNumber, String path, long size, long mtimeNs, String key) {
            this.fileNumber = fileNumber;
            this.path = path;
            this.size = size;
            this.mtimeNs = mtimeNs;
            this.key = key;
        }

        String stat() {
            return "size " + this.size + ", mtime " + this.mtimeNs + ", key " + this.key;
        }

        @Override
        public String toString() {
            return this.fileNumber + " " + this.path + " (" + this.stat() + ", crc32c "
                    + (this.crc < 0 ? "-" : Long.toHexString(this.crc)) + ")";
        }
    }

    /** A point-in-time record of every tile-definition input. */
    public static final class Fingerprint {

        public final List<Entry> entries = new ArrayList<>();

        /** ms for the stat fingerprint, ms for the crc32c content hash, total bytes read. */
        public long statMs;
        public long hashMs;
        public long bytes;

        /** True once the content hash completed. Only then is crc a comparable signal. */
        public volatile boolean hashed;

        /** Non-null once anything has been observed that makes the boot preload unusable for this session. */
        public volatile String unusable;

        /** The background content hash, awaited by the join decision. */
        volatile Thread hasher;
    }

    static boolean flag(String sysProp, String marker, String value) {
        // The property match ignores case; otherwise the marker file under the home directory's
        // Zomboid folder decides.
        if (value.equalsIgnoreCase(System.getProperty(sysProp, ""))) {
            return true;
        }
        return new File(System.getProperty("user.home", ""), "Zomboid" + File.separator + marker).exists();
    }

    /**
     * True iff multiplayer tile-preload participation must be refused outright. Off unless enabled
     * with -Dchad.bootfast.mppreload=on or the marker file; an explicit off wins.
     */
    public static boolean mpOff() {
        // An explicit off wins over on; with neither set, multiplayer preload is refused.
        if (flag("chad.bootfast.mppreload", "chad-bootfast-mppreload.off", "off")) {
            return true;
        }
        return !flag("chad.bootfast.mppreload", "chad-bootfast-mppreload.on", "on");
    }

    /** Enable with -Dchad.bootfast.tilehash=on or the marker file. */
    public static boolean tileHashOn() {
        return flag("chad.bootfast.tilehash", "chad-bootfast-tilehash.on", "on");
    }

    /** Kill switch for the mod-list relaxation, -Dchad.bootfast.mporder=off or the marker file. */
    public static boolean mpOrderOff() {
        return flag("chad.bootfast.mporder", "chad-bootfast-mporder.off", "off");
    }

    /** Kill switch for the language relaxation, -Dchad.bootfast.mplang=off or the marker file. */
    public static boolean mpLangOff() {
        return flag("chad.bootfast.mplang", "chad-bootfast-mplang.off", "off");
    }

    /** Background content hashing, on unless -Dchad.bootfast.mppreload.hash=off. */
    static boolean hashContent() {
        // Any value other than "off", including none, keeps hashing on.
        return !"off".equalsIgnoreCase(System.getProperty("chad.bootfast.mppreload.hash", ""));
    }

    /** Workshop download events observed this session. */
    public static final AtomicInteger DOWNLOADS = new AtomicInteger();

    /** The first Workshop event after the boot record, as "operation item". */
    public static volatile String firstDownload;

    /** The thread allowed to run pzopt's preload for the current join, null otherwise. */
    static volatile Thread allowThread;

    /** The last join decision, null when the preload was allowed. */
    public static volatile String lastDecision = "none";

    private static volatile Method resolve;
    private static volatile Fingerprint pending;
    public static volatile MpGuard.Join join;
    static volatile String lastOff;
    private static volatile String classesKey;
    private static volatile Field fMods;
    private static volatile Field fToBind;
    private static volatile Field fBound;
    private static volatile Field fLang;
    public static volatile String relaxed;
    public static volatile String langRelaxed;
    public static volatile boolean learnOnly;

    static void log(String s) {
        System.out.println("[ChadBootFast] " + s);
    }

    // ---------------------------------------------------------------------
    // Fingerprint
    // ---------------------------------------------------------------------

    /** Resolves the base inputs and, through pzopt, the mod tile definitions. */
    static void resolveInputs(List<String> names, List<Integer> nums) throws Exception {
        ZomboidFileSystem zfs = ZomboidFileSystem.instance;
        for (int i = 0; i < BASE.length; i++) {
            names.add(zfs.getMediaPath(BASE[i]));
            nums.add(BASE_NUM[i]);
        }
        Method m = MpPreload.resolve;
        if (m == null) {
            // Looked up without initializing the class. Two threads racing here resolve the same
            // method, so the unsynchronized cache is harmless.
            Class<?> tdp = Class.forName("pzopt.TileDefPreload", false, ClassLoader.getSystemClassLoader());
            m = tdp.getDeclaredMethod("resolveModTileDefs", List.class, List.class);
            m.setAccessible(true);
            MpPreload.resolve = m;
        }
        // The mod inputs go into the same two lists after the base entries, so boot and join must
        // resolve in the same order for the positional comparison to hold.
        m.invoke(null, names, nums);
    }

    /** Fast, stat-only fingerprint. */
    public static Fingerprint stat(List<String> names, List<Integer> nums) {
        long t0 = System.nanoTime();
        Fingerprint fp = new Fingerprint();
        for (int i = 0; i < names.size(); i++) {
            fp.entries.add(statOne(nums.get(i), names.get(i)));
        }
        // Truncated to whole ms: 1.9 ms is recorded as 1.
        fp.statMs = (System.nanoTime() - t0) / 1_000_000;
        return fp;
    }

    static Entry statOne(int fileNumber, String path) {
        Path p = Path.of(path);
        try {
            BasicFileAttributes a = Files.readAttributes(p, BasicFileAttributes.class);
            String key = String.valueOf(a.fileKey());
            try {
                // ctime is part of the key, so a rewrite that restores size and mtime still shows
                // as a change. Platforms without the unix attribute view fall back to the creation
                // time.
                key += " ctime " + ((FileTime) Files.getAttribute(p, "unix:ctime")).to(TimeUnit.NANOSECONDS);
            } catch (Exception | LinkageError ignored) {
                key += " created " + a.creationTime().to(TimeUnit.NANOSECONDS);
            }
            return new Entry(fileNumber, path, a.size(), a.lastModifiedTime().to(TimeUnit.NANOSECONDS), key);
        } catch (Exception e) {
            // Any failure, including an unparsable path, gives size -1, mtime -1 and key
            // "missing". Two missing entries compare equal, so a file absent at both boot and join
            // counts as unchanged.
            return new Entry(fileNumber, path, -1, -1, "missing");
        }
    }

    /**
     * CRC32C over every existing input. Returns total bytes read.
     */
    public static long hashAll(Fingerprint fp) {
        long t0 = System.nanoTime();
        long total = 0;
        // One 1 MiB direct buffer is reused for every file: clear before each read, flip before
        // the crc update.
        ByteBuffer buf = ByteBuffer.allocateDirect(1 << 20);
        for (Entry e : fp.entries) {
            // Missing inputs are not read and keep crc -1.
            if (e.size < 0) {
                continue;
            }
            CRC32C crc = new CRC32C();
            try (FileChannel ch = FileChannel.open(Path.of(e.path), StandardOpenOption.READ)) {
                int n;
                while ((n = ch.read(buf.clear())) > 0) {
                    buf.flip();
                    crc.update(buf);
                    // Bytes count toward the total even when the read later fails and the crc
                    // becomes -2.
                    total += n;
                }
                e.crc = crc.getValue();
            } catch (Exception ex) {
                // Unreadable now while readable in the fast-stat record is itself a "changed" signal.
                e.crc = -2;
            }
        }
        fp.bytes = total;
        fp.hashMs = (System.nanoTime() - t0) / 1_000_000;
        // Set only after every crc and the byte total are written; a thread that reads hashed as
        // true through the volatile field also sees those values, so crc is comparable only then.
        fp.hashed = true;
        return total;
    }

    /** First difference between two fingerprints, null when identical. */
    public static String firstDifference(Fingerprint a, Fingerprint b) {
        int n = Math.min(a.entries.size(), b.entries.size());
        // Entries are compared by position. One mod input inserted early shifts every later entry,
        // so it is reported as "resolves differently" at the first shifted index rather than as
        // added.
        for (int i = 0; i < n; i++) {
            Entry x = a.entries.get(i);
            Entry y = b.entries.get(i);
            if (!x.path.equals(y.path) || x.fileNumber != y.fileNumber) {
                return "input #" + i + " resolves differently: boot " + x.fileNumber + " " + x.path
                        + " -> join " + y.fileNumber + " " + y.path;
            }
            if (x.size != y.size || x.mtimeNs != y.mtimeNs || !x.key.equals(y.key)) {
                return "input #" + i + " changed on disk: " + x.path + " (boot " + x.stat()
                        + "; join " + y.stat() + ")";
            }
            if (x.crc != y.crc) {
                return "input #" + i + " content changed (crc32c " + Long.toHexString(x.crc)
                        + " -> " + Long.toHexString(y.crc) + "): " + x.path;
            }
        }
        if (a.entries.size() > n) {
            return "input removed at join: " + a.entries.get(n).fileNumber + " " + a.entries.get(n).path
                    + " (boot " + a.entries.size() + " inputs, join " + b.entries.size() + ")";
        }
        if (b.entries.size() > n) {
            return "input added at join: " + b.entries.get(n).fileNumber + " " + b.entries.get(n).path
                    + " (boot " + a.entries.size() + " inputs, join " + b.entries.size() + ")";
        }
        return null;
    }

    // ---------------------------------------------------------------------
    // Boot side, onStartEnter .. onStartExit
    // ---------------------------------------------------------------------

    /**
     * onStartEnter hook: on the first single-player, non-debug start without a boot preload thread,
     * seeds the property values and takes the stat-only boot fingerprint.
     */
    public static void onStartEnter(Thread preloadThread) {
        if (MpPreload.learnOnly) {
            return;
        }
        // A fingerprint is taken only when no boot preload thread exists yet at entry, while
        // onStartExit publishes it only once one does.
        if (preloadThread != null || boot != null) {
            return;
        }
        if (GameClient.client || GameServer.server || Core.debug) {
            return;
        }
        try {
            // Guarded: this method must never throw into onStartEnter.
            if (pzoptEnabled()) {
                PropValues.seed();
            }
        } catch (Throwable t) {
            log("mp tile preload: boot property values not seeded (" + t + ")");
            MpGuard.noteFailure("boot seed", t);
        }
        // Runs even when seeding failed; the seed and the fingerprint fail independently.
        try {
            List<String> ins = new ArrayList<>();
            List<Integer> nums = new ArrayList<>();
            resolveInputs(ins, nums);
            pending = stat(ins, nums);
        } catch (Throwable t) {
            pending = null;
            log("mp tile preload: boot fingerprint failed (" + t
                    + "); multiplayer joins load tile definitions as stock");
            MpGuard.noteFailure("boot fingerprint", t);
        }
    }

    /**
     * onStartExit hook: publishes the pending fingerprint as the boot record when a boot preload
     * thread exists, and starts the background content hash.
     */
    public static void onStartExit(Thread preloadThread) {
        try {
            startExit(preloadThread);
        } catch (Throwable t) {
            MpGuard.noteFailure("start exit", t);
        }
    }

    private static void startExit(Thread preloadThread) {
        // The pending record is consumed whatever happens next, so a later exit cannot publish a
        // fingerprint from an earlier start.
        Fingerprint fp = pending;
        pending = null;
        if (preloadThread == null) {
            // Without a boot preload thread the seeded property values have no use.
            PropValues.unseed();
        }
        // The boot record is set at most once per session; later starts keep the first one.
        if (preloadThread == null || fp == null || boot != null) {
            return;
        }
        // Published before the hasher field is set. A join that reads boot in between sees no
        // hasher and, with hashed still false, compares stat only.
        boot = fp;
        if (!hashContent()) {
            log("mp tile preload: boot record of " + fp.entries.size() + " inputs (stat "
                    + fp.statMs + " ms, content hash off)");
            return;
        }
        Thread t = new Thread(() -> {
            hashAll(fp);
            // A file that changed while it was being hashed makes the boot record unusable.
            for (Entry at : fp.entries) {
                Entry now = statOne(at.fileNumber, at.path);
                if (now.size != at.size || now.mtimeNs != at.mtimeNs || !now.key.equals(at.key)) {
                    fp.unusable = "input changed while the boot preload read it: " + at.path;
                    break;
                }
            }
            log("mp tile preload: boot record of " + fp.entries.size() + " inputs, " + fp.bytes
                    + " bytes (stat " + fp.statMs + " ms, crc32c " + fp.hashMs + " ms)"
                    + (fp.unusable == null ? "" : "; UNUSABLE: " + fp.unusable));
        }, "ChadBootFast-tiledef-fingerprint");
        // As a daemon thread it cannot hold the JVM open at exit, and minimum priority keeps it
        // behind the rest of startup.
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        fp.hasher = t;
        t.start();
    }

    // ---------------------------------------------------------------------
    // Download tracking
    // ---------------------------------------------------------------------

    /**
     * Workshop hook: any download after the boot record makes the next multiplayer join load
     * tile definitions as stock.
     */
    public static void onWorkshop(String op, long item) {
        try {
            workshop(op, item);
        } catch (Throwable t) {
            MpGuard.noteFailure("workshop hook", t);
        }
    }

    private static void workshop(String op, long item) {
        if (boot == null) {
            return;
        }
        // Only the first event after the boot record sets firstDownload and logs; later ones only
        // count. Events before the boot record are ignored.
        if (DOWNLOADS.getAndIncrement() == 0) {
            // Printed unsigned, so an item id above Long.MAX_VALUE does not show as negative.
            firstDownload = op + " " + Long.toUnsignedString(item);
            log("mp tile preload: Workshop " + firstDownload
                    + " after the boot preload; the next multiplayer join loads tile definitions as stock");
        }
    }

    // ---------------------------------------------------------------------
    // Join side, onInstallEnter .. onInstallExit of every multiplayer join
    // ---------------------------------------------------------------------

    /** The game build as Core reports it. */
    static String gameVersion() {
        try {
            return Core.getInstance().getVersion() + " " + Core.getInstance().getGameAndBuildVersion();
        } catch (Throwable x) {
            return "unknown";
        }
    }

    /** Cached classes key from PropValues. */
    static String classesKey() {
        String k = MpPreload.classesKey;
        if (k == null) {
            // A race may compute the key twice; both threads store the same result.
            MpPreload.classesKey = k = PropValues.key();
        }
        return k;
    }

    /** The guard key of a join under the given alias signature. */
    static String keyFor(MpGuard.Join j, String aliasSig) {
        return MpGuard.key(gameVersion(), classesKey(), j.inputsDigest, j.propsDigest, aliasSig);
    }

    /** Why the last multiplayer join refused the tile preload, or the current state. */
    public static String lastOffReason() {
        String r = MpPreload.lastOff;
        if (r != null) {
            return r;
        }
        if (MpPreload.mpOff()) {
            return MpGuard.offReason();
        }
        return Core.debug ? "debug mode" : "no preload decision for this join (pzopt install() was not reached)";
    }

    /** Digest of the resolved input set (file numbers, paths, sizes, crc). */
    static String inputsDigest(Fingerprint fp) {
        StringBuilder sb = new StringBuilder();
        for (Entry e : fp.entries) {
            // mtime and key are left out, so a file touched but identical in size and content
            // keeps the same digest.
            sb.append(e.fileNumber).append('|').append(e.path).append('|').append(e.size)
                    .append('|').append(e.crc).append('\n');
        }
        return MpGuard.sha(sb.toString());
    }

    /** Digest of the join property snapshot. */
    static String propsDigest(List<Map.Entry<String, List<String>>> snap) {
        StringBuilder sb = new StringBuilder();
        // A null snapshot digests the same as an empty one.
        if (snap != null) {
            // Sorted, so the capture order does not change the digest.
            for (Map.Entry<String, List<String>> e : PropValues.sorted(snap)) {
                sb.append(e.getKey());
                for (String v : e.getValue()) {
                    sb.append('\t').append(v);
                }
                sb.append('\n');
            }
        }
        return MpGuard.sha(sb.toString());
    }

    /**
     * onInstallEnter hook: a multiplayer join entering pzopt's preload. Captures the join input
     * fingerprint, computes the join key, and either allows the preload or refuses it.
     */
    public static void onInstallEnter(Thread preloadThread, boolean preloadUsed) {
        // Reset at every entry, including the early return, so no decision from an earlier join
        // carries over.
        allowThread = null;
        join = null;
        lastOff = null;
        if (!GameClient.client || GameServer.server || Core.debug) {
            return;
        }
        try {
            // The join snapshot is captured even in learn-only mode, before any decision.
            PropValues.captureJoin();
            if (MpPreload.learnOnly) {
                return;
            }
            install(preloadThread, preloadUsed);
        } catch (Throwable t) {
            allowThread = null;
            lastDecision = "error: " + MpGuard.describe(t);
            lastOff = "error, stock load: " + MpGuard.describe(t);
            log("mp tile preload not allowed: " + lastDecision + "; pzopt loads tile definitions as stock");
            MpGuard.noteFailure("install enter", t);
        }
    }

    private static void install(Thread preloadThread, boolean preloadUsed) throws Exception {
        // The inputs are resolved and hashed here for the guard key, and again inside decide for
        // the comparison with boot.
        Fingerprint jfp = joinInputs();
        String aliases = PropValues.aliasSig();
        String inDigest = inputsDigest(jfp);
        String propDigest = propsDigest(PropValues.joinSnapshot);
        MpGuard.Join j = MpGuard.begin(MpGuard.key(gameVersion(), classesKey(), inDigest, propDigest, aliases));
        j.inputsDigest = inDigest;
        j.propsDigest = propDigest;
        join = j;
        // Only the explicit off switch is checked again here, not the requirement that the feature
        // be switched on.
        if (j.allow && flag("chad.bootfast.mppreload", "chad-bootfast-mppreload.off", "off")) {
            j.allow = false;
            j.word = "off";
            j.reason = MpGuard.offReason();
        }
        // Only a join with a boot preload thread that has not been used yet can carry the boot preload.
        if (j.allow && (preloadThread == null || preloadUsed)) {
            j.refuse(preloadThread == null ? "no boot preload thread" : "boot preload already used");
        }
        if (!j.allow) {
            lastDecision = j.reason;
        } else {
            // The boot comparison runs first; property verification runs only when it passes.
            // Either non-null reason refuses.
            lastDecision = decide();
            if (lastDecision == null) {
                lastDecision = PropValues.verify(preloadThread);
            }
            if (lastDecision == null) {
                try {
                    prepareInstall();
                    MpGuard.markOpen(j.key);
                    // Published last, after the preparation above.
                    allowThread = Thread.currentThread();
                } catch (Throwable t) {
                    lastDecision = "could not prepare pzopt's install (" + t + ")";
                    log("mp tile preload not allowed: " + lastDecision + "; pzopt loads tile definitions as stock");
                    j.refuse(lastDecision);
                    MpGuard.noteFailure("prepare install", t);
                }
            } else {
                log("mp tile preload not allowed: " + lastDecision + "; pzopt loads tile definitions as stock");
                j.refuse(lastDecision);
            }
        }
    }

    /** Stat and content hash of the inputs as resolved at the join. */
    static Fingerprint joinInputs() throws Exception {
        List<String> ins = new ArrayList<>();
        List<Integer> nums = new ArrayList<>();
        resolveInputs(ins, nums);
        Fingerprint fp = stat(ins, nums);
        hashAll(fp);
        return fp;
    }

    /** The join decision, returns null when the boot preload stays usable, else the reason. */
    static String decide() {
        Fingerprint fp = boot;
        if (fp == null) {
            return "no boot record of the preload inputs";
        }
        Thread h = fp.hasher;
        if (h != null) {
            try {
                // The wait is bounded at 30 s. On interrupt the flag is restored and the join is
                // refused.
                h.join(30000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return "interrupted";
            }
            if (h.isAlive()) {
                return "boot content hash still running after 30 s";
            }
        }
        if (fp.unusable != null) {
            return fp.unusable;
        }
        // Nothing in this class resets the count, so one Workshop event after boot refuses the
        // preload for every later join.
        if (DOWNLOADS.get() > 0) {
            return "Workshop " + firstDownload + " during this session (" + DOWNLOADS.get() + " event(s))";
        }
        // A fresh stat first, then, if the boot record was hashed, a fresh content hash.
        try {
            long t0 = System.nanoTime();
            ArrayList<String> ins = new ArrayList<>();
            ArrayList<Integer> nums = new ArrayList<>();
            resolveInputs(ins, nums);
            Fingerprint join = stat(ins, nums);
            // statOnly copies the boot crc into each join entry, so this pass reports only path,
            // file-number and stat differences; content is compared afterwards.
            String d = firstDifference(fp, statOnly(join, fp));
            if (d != null) {
                return d;
            }
            // When the boot record was never hashed, the join is not hashed either, and every crc
            // stays -1 on both sides.
            if (fp.hashed) {
                hashAll(join);
                d = firstDifference(fp, join);
                if (d != null) {
                    return d;
                }
            }
            log("mp tile preload: " + join.entries.size() + " inputs unchanged since boot ("
                    + join.bytes + " bytes; join check " + (System.nanoTime() - t0) / 1_000_000
                    + " ms: stat " + join.statMs + ", crc32c " + join.hashMs + "); allowing pzopt's preload for this multiplayer join");
            return null;
        } catch (Throwable t) {
            return "join fingerprint failed (" + t + ")";
        }
    }

    static Class<?> tdp() throws Exception {
        Class<?> c = Class.forName("pzopt.TileDefPreload", false, ClassLoader.getSystemClassLoader());
        // fMods is both the cache test and the last field written. A thread that sees it non-null
        // through the volatile read therefore also sees fLang, fToBind and fBound set.
        if (fMods == null) {
            Field f = c.getDeclaredField("mods");
            Field tb = c.getDeclaredField("toBind");
            Field bd = c.getDeclaredField("bound");
            Field ln = c.getDeclaredField("language");
            ln.setAccessible(true);
            fLang = ln;
            f.setAccessible(true);
            tb.setAccessible(true);
            bd.setAccessible(true);
            fToBind = tb;
            fBound = bd;
            fMods = f;
        }
        return c;
    }

    /**
     * Clears pzopt's toBind and bound, relaxes the language check, and replaces pzopt's captured
     * mod list with the current one when they differ (unless the mod-list relaxation is off).
     */
    static void prepareInstall() throws Exception {
        Class<?> c = tdp();
        relaxed = null;
        langRelaxed = null;
        synchronized (c) {
            // Clearing toBind and bound makes every texture bind again at the join.
            fToBind.set(null, null);
            fBound.setInt(null, 0);
            relaxLanguage();
            @SuppressWarnings("unchecked")
            List<String> capturedMods = (List<String>) fMods.get(null);
            List<String> currentMods = ZomboidFileSystem.instance.getModIDs();
            // A null captured list, or one equal to the menu list, leaves nothing to relax.
            if (capturedMods == null || capturedMods.equals(currentMods)) {
                return;
            }
            String d = modListDifference(capturedMods, currentMods);
            if (mpOrderOff()) {
                log("mp tile preload: join mod list differs from the menu (" + d
                        + "); mod-list relaxation is off (-Dchad.bootfast.mporder=off or ~/Zomboid/chad-bootfast-mporder.off), pzopt will refuse");
                return;
            }
            // A copy, so pzopt's field does not share the list object returned by getModIDs.
            fMods.set(null, new ArrayList<>(currentMods));
            relaxed = d;
            log("mp tile preload: relaxed pzopt's mod-list check (" + d + ") because the "
                    + boot().entries.size() + " tile-definition inputs re-resolved from the join mods are identical to the boot preload's (same files, paths, numbers, order, size/mtime/ctime, CRC32C); every texture is bound again at the join");
        }
    }

    /**
     * Relaxes pzopt's language check when the captured and the current Language differ by identity
     * but not by name: the current object is stored in pzopt's field. A name mismatch is left in
     * place so pzopt declines.
     */
    static void relaxLanguage() throws Exception {
        Object captured = fLang.get(null);
        Language cur = Translator.getLanguage();
        // Same object: nothing to relax. A non-Language captured value or a null current language
        // is left for pzopt to judge.
        if (captured == cur || !(captured instanceof Language pinned) || cur == null) {
            return;
        }
        String pn = pinned.name();
        String cn = cur.name();
        // A null captured name also leaves the check in place.
        if (pn == null || !pn.equals(cn)) {
            log("mp tile preload: language differs from the menu (" + pn + " vs " + cn + "); pzopt will refuse");
            return;
        }
        if (mpLangOff()) {
            log("mp tile preload: language " + pn + " is a new object at the join; language relaxation is off (-Dchad.bootfast.mplang=off or ~/Zomboid/chad-bootfast-mplang.off), pzopt will refuse");
            return;
        }
        fLang.set(null, cur);
        langRelaxed = pn;
        log("mp tile preload: relaxed pzopt's language check: " + pn + " (boot object) vs " + cn + " (join object), same name (Core.ResetLua re-created the Language objects; the tile loaders read the language only in debug mode)");
    }

    static Fingerprint boot() {
        return boot;
    }

    /** One human line naming the differences between the menu mod list and the join mod list. */
    public static String modListDifference(List<String> boot, List<String> join) {
        int i = 0;
        int n = Math.min(boot.size(), join.size());
        // i ends at the length of the common prefix. Menu [a, b, c] and join [a, c] give i = 1 ("b
        // vs c"), menu only [b] and join only [].
        while (i < n && boot.get(i).equals(join.get(i))) {
            i++;
        }
        LinkedHashSet<String> only = new LinkedHashSet<>(boot);
        LinkedHashSet<String> add = new LinkedHashSet<>(join);
        only.removeAll(join);
        add.removeAll(boot);
        return "menu " + boot.size() + " ids, join " + join.size() + " ids, first order difference at #" + i
                + " (" + (i < boot.size() ? boot.get(i) : "-") + " vs " + (i < join.size() ? join.get(i) : "-")
                + "), menu only " + head(only) + ", join only " + head(add);
    }

    static String head(Collection<String> ids) {
        StringBuilder sb = new StringBuilder("[");
        int n = 0;
        for (String s : ids) {
            // At most three ids are listed: five ids give "[a, b, c, +2 more]".
            if (n++ == 3) {
                sb.append(", +").append(ids.size() - 3).append(" more");
                break;
            }
            sb.append(n > 1 ? ", " : "").append(s);
        }
        return sb.append(']').toString();
    }

    /** Copies the join's stat entries with the boot record's crc values, so only stat differences show. */
    static Fingerprint statOnly(Fingerprint join, Fingerprint withCrcFrom) {
        Fingerprint out = new Fingerprint();
        for (int i = 0; i < join.entries.size(); i++) {
            Entry je = join.entries.get(i);
            Entry e = new Entry(je.fileNumber, je.path, je.size, je.mtimeNs, je.key);
            // Join entries beyond the end of the boot record get crc -1.
            e.crc = i < withCrcFrom.entries.size() ? withCrcFrom.entries.get(i).crc : -1;
            out.entries.add(e);
        }
        return out;
    }

    /**
     * onInstallExit hook: records whether an allowed join used the preload, or why it did not.
     */
    public static void onInstallExit(boolean installed, Throwable thrown) {
        try {
            // Cleared before anything else, so enabledFor stops re-evaluating for this thread even
            // if the rest of this hook throws.
            Thread allowed = allowThread;
            allowThread = null;
            MpGuard.Join j = join;
            // A throw from pzopt refuses the join key even when the preload was not allowed for
            // this join.
            if (thrown != null && j != null) {
                j.refuse("pzopt install threw " + thrown);
                MpGuard.noteFailure("pzopt install", thrown);
            }
            if (allowed == null) {
                return;
            }
            // Counts as used only when the game called install and it returned normally. A decline
            // or a throw closes the marker instead.
            if (installed && thrown == null) {
                PropValues.afterUsed();
                if (j != null) {
                    j.used = true;
                }
            } else {
                MpGuard.closeMarker();
                if (j != null && thrown == null) {
                    j.refuse("pzopt declined it");
                }
            }
            log(installed
                    ? "mp tile preload USED for this multiplayer join (mod-list check relaxed: " + (relaxed == null ? "no" : "yes")
                    + "; language check relaxed: " + (langRelaxed == null ? "no" : "yes")
                    + "; all textures bound at the join; pzopt line above has the timings)"
                    : "mp tile preload allowed by ChadBootFast but pzopt declined it (see the pzopt line above); stock load");
        } catch (Throwable t) {
            MpGuard.noteFailure("install exit", t);
        }
    }

    // ---------------------------------------------------------------------
    // Reflective pzopt internals
    // ---------------------------------------------------------------------

    private static volatile Method pzEnabled;
    private static volatile Field cfg;
    private static volatile Method ovr;

    static boolean pzoptEnabled() throws Exception {
        Method enabled = MpPreload.pzEnabled;
        if (enabled == null) {
            enabled = Class.forName("pzopt.TileDefPreload", false, ClassLoader.getSystemClassLoader())
                    .getDeclaredMethod("enabled");
            enabled.setAccessible(true);
            MpPreload.pzEnabled = enabled;
        }
        return (Boolean) enabled.invoke(null);
    }

    /**
     * pzopt's enabled() result for the allowed join thread: when pzopt's own answer is false, it is
     * re-evaluated from pzopt's Config and Overrides switches, without pzopt's multiplayer check.
     */
    public static boolean enabledFor(boolean stock) {
        // Threads other than the allowed join thread, and any call where pzopt already said yes,
        // get pzopt's answer unchanged.
        if (stock || allowThread != Thread.currentThread()) {
            return stock;
        }
        try {
            Field f = MpPreload.cfg;
            Method e = MpPreload.ovr;
            if (f == null || e == null) {
                ClassLoader ld = ClassLoader.getSystemClassLoader();
                f = Class.forName("pzopt.Config", false, ld).getField("TILE_DEF_PRELOAD");
                e = Class.forName("pzopt.Overrides", false, ld).getMethod("enabled");
                MpPreload.cfg = f;
                MpPreload.ovr = e;
            }
            // pzopt's config and override switches, debug mode and the server check are applied
            // again; pzopt's multiplayer check is the one left out.
            return f.getBoolean(null) && (Boolean) e.invoke(null) && !Core.debug && !GameServer.server;
        } catch (Throwable t) {
            log("mp tile preload: could not evaluate pzopt's own switches (" + t + "); stock load");
            MpGuard.noteFailure("enabled()", t);
            return false;
        }
    }
}

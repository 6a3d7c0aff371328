package chad.bootfast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * The persisted safety layer around {@link MpPreload}: the state file, the session marker,
 * and the per-join preload-versus-stock fingerprint decision.
 *
 * Every state mutation is synchronized so two threads cannot clobber the shared state file.
 */
public final class MpGuard {

    // ---- identity --------------------------------------------------------------------

    public static final String JAR_VERSION = "5-20261027";
    static final String MAGIC = "chad-bootfast-mppreload-state 1";

    public static final String LEARNING = "LEARNING", PROBATION = "PROBATION",
            VERIFIED = "VERIFIED", DISABLED = "DISABLED";

    static final int STATUS_LINES = 50;

    // ---- state file ------------------------------------------------------------------

    /** One persisted record: the key under inspection, its state, and the stock fingerprint. */
    public static final class Rec {
        public final String key;
        public final String state;
        public final String stockFp;   // null when no stock fingerprint has been recorded yet
        public final String reason;

        public Rec(String key, String state, String stockFp, String reason) {
            this.key = key;
            this.state = state;
            this.stockFp = stockFp;
            this.reason = reason == null ? "" : reason;
        }
    }

    public static File dir() {
        return new File(System.getProperty("user.home", ""), "Zomboid");
    }

    public static File stateFile() {
        return new File(dir(), "chad-bootfast-mppreload-state.txt");
    }

    public static File statusFile() {
        return new File(dir(), "chad-bootfast-mppreload-status.txt");
    }

    public static File sessionFile() {
        return new File(dir(), "chad-bootfast-mppreload.session");
    }

    /** Why load returned what it did. */
    public static volatile String lastLoadNote = "";

    /** Reads the state, or null when it is missing, corrupt, or written by another jar. */
    public static synchronized Rec load() {
        lastLoadNote = "";
        try {
            File f = stateFile();
            if (!f.isFile()) { lastLoadNote = "no state file"; return null; }

            String text = Files.readString(f.toPath(), StandardCharsets.UTF_8);
            // The stamp is taken from the last "sha256\t", so the checksum covers every byte
            // before it, and the final newline is excluded from the stamp itself.
            int cut = text.lastIndexOf("sha256\t");
            if (cut < 0 || !text.endsWith("\n")) { lastLoadNote = "state file truncated"; return null; }
            String body = text.substring(0, cut);
            String stamp = text.substring(cut + "sha256\t".length(), text.length() - 1);
            if (!PropValues.hex(MessageDigest.getInstance("SHA-256")
                    .digest(body.getBytes(StandardCharsets.UTF_8))).equals(stamp)) {
                lastLoadNote = "state file corrupt (checksum)"; return null;
            }

            // Splitting with limit -1 keeps the empty string after the final newline, so the six
            // fields plus that trailing element make seven entries; fewer means a line is missing.
            String[] line = body.split("\n", -1);
            if (line.length < 7 || !MAGIC.equals(line[0]) || !line[1].startsWith("jar\t")
                    || !line[2].startsWith("key\t") || !line[3].startsWith("state\t")
                    || !line[4].startsWith("stock\t") || !line[5].startsWith("reason\t")) {
                lastLoadNote = "state file has an unknown format"; return null;
            }
            // A record from a different jar is treated as absent, so each new jar build relearns
            // its fingerprints from scratch.
            if (!JAR_VERSION.equals(line[1].substring("jar\t".length()))) {
                lastLoadNote = "state file written by jar " + line[1].substring("jar\t".length());
                return null;
            }

            String state = line[3].substring("state\t".length());
            if (!List.of(LEARNING, PROBATION, VERIFIED, DISABLED).contains(state)) {
                lastLoadNote = "state file has an unknown state"; return null;
            }
            String stock = line[4].substring("stock\t".length());
            String key = line[2].substring("key\t".length());
            if (key.isEmpty()) { lastLoadNote = "state file has no key"; return null; }
            // "-" on the stock line stands for no fingerprint, so a fingerprint equal to "-"
            // cannot be stored.
            return new Rec(key, state, "-".equals(stock) ? null : stock,
                    PropValues.unesc(line[5].substring("reason\t".length())));
        } catch (Throwable t) {
            lastLoadNote = "state file unreadable (" + t + ")";
            return null;
        }
    }

    /** Writes the state atomically, followed by a checksum line over the body. */
    public static synchronized void save(Rec r) throws Exception {
        StringBuilder b = new StringBuilder();
        b.append(MAGIC).append('\n');
        b.append("jar\t").append(JAR_VERSION).append('\n');
        b.append("key\t").append(r.key).append('\n');
        b.append("state\t").append(r.state).append('\n');
        b.append("stock\t").append(r.stockFp == null ? "-" : r.stockFp).append('\n');
        // The reason is the only free-text field; it goes through esc here, and load reverses it
        // with unesc.
        b.append("reason\t").append(PropValues.esc(r.reason)).append('\n');
        String body = b.toString();
        String sum = PropValues.hex(MessageDigest.getInstance("SHA-256").digest(body.getBytes(StandardCharsets.UTF_8)));
        atomicWrite(stateFile().toPath(), body + "sha256\t" + sum + '\n');
    }

    static void atomicWrite(Path dst, String text) throws Exception {
        Files.createDirectories(dst.getParent());
        // The temporary file sits next to the target so the rename stays within one directory; a
        // crash leaves either the old file or the new one, plus at most a stray .tmp.
        Path tmp = dst.resolveSibling(dst.getFileName() + ".tmp");
        Files.writeString(tmp, text, StandardCharsets.UTF_8);
        try {
            Files.move(tmp, dst, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // Where the file system cannot move atomically, a plain replace is used, so a crash
            // mid-move can leave a partial file; load's checksum then rejects it.
            Files.move(tmp, dst, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // ---- key --------------------------------------------------------------------------

    public static String sha(String s) {
        try {
            return PropValues.hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) { throw new IllegalStateException(e); } // SHA-256 always exists
    }

    /** The key string is hashed with its fields. */
    public static String key(String gameVer, String classes, String inputsDigest,
                             String propsFp, String aliasClass) {
        // The jar version is part of the key, so any change of jar, game, classes, inputs, props
        // or alias yields a new key and starts learning again.
        String keyStr = "jar " + JAR_VERSION + "\ngame " + gameVer + "\nclasses " + classes
                + "\ninputs " + inputsDigest + "\nprops " + propsFp + "\nalias " + aliasClass + "\n";
        return sha(keyStr);
    }

    public static String s12(String s) {
        // This returns a 12-character prefix for logs, e.g. a 64-digit SHA-256 hex is cut to its
        // first 12 digits.
        return s == null ? "-" : (s.length() <= 12 ? s : s.substring(0, 12));
    }

    // ---- session marker ---------------------------------------------------------------

    public static volatile boolean uncleanPrevious;
    private static volatile boolean shutdownHookAdded;
    /** A failure noticed while no key is in play parks here and is recorded by the next join. */
    public static volatile String pendingFailure;

    /**
     * Remembers which key is in play: the join writes its key here, and any persisted
     * failure is recorded against it.
     */
    public static volatile String currentKey;

    /** Consumes a session marker left behind by a previous run. */
    public static void init() {
        try {
            File f = sessionFile();
            if (f.exists()) {
                uncleanPrevious = true;   // a previous run never removed its marker
                Files.deleteIfExists(f.toPath());
            }
        } catch (Throwable t) { noteFailure("session marker", t); }
    }

    /**
     * Writes the session marker and, once, registers a shutdown hook that removes it on exit.
     */
    public static synchronized void markOpen(String phase) throws Exception {
        atomicWrite(sessionFile().toPath(),
                "open " + phase + " " + System.currentTimeMillis() + "\n");
        // The hook is registered at most once per process, however many phases call markOpen.
        if (!shutdownHookAdded) {
            shutdownHookAdded = true;
            Runtime.getRuntime().addShutdownHook(
                    new Thread(MpGuard::closeMarker, "ChadBootFast-mppreload-exit"));
        }
    }

    /** Removes the session marker; failures are ignored. */
    public static void closeMarker() {
        try { Files.deleteIfExists(sessionFile().toPath()); } catch (Throwable t) { /* exiting */ }
    }

    // ---- persisted failure ------------------------------------------------------------

    /** A compact description of a throwable including its message. */
    public static String describe(Throwable t) {
        return t.getClass().getName() + ": " + t.getMessage();
    }

    /**
     * Records a failure against the current key (or parks it for the next join when no key
     * is in play). Self-guarded: it runs from within failure paths and must not itself throw.
     */
    public static void noteFailure(String where, Throwable t) {
        String reason = where + ": " + describe(t);
        try {
            MpPreload.log("mp preload failure " + reason);
            String k = currentKey;
            if (k != null) fail(k, reason);
            else pendingFailure = reason;
        } catch (Throwable t2) {
            pendingFailure = reason;   // the file is the unreliable part; the flag is not
        }
    }

    /**
     * Disables the key persistently, keeping its stock fingerprint when the record is for
     * the same key.
     */
    public static synchronized void fail(String key, String reason) throws Exception {
        Rec prev = load();
        // The stock fingerprint is carried over only from a record of the same key; a record for
        // another key contributes nothing.
        String stock = (prev != null && key.equals(prev.key)) ? prev.stockFp : null;
        save(new Rec(key, DISABLED, stock, reason));
    }

    // ---- the join decision --------------------------------------------------------------

    /** What the hooks do for this join: words for the log, one decision, one reason. */
    public static final class Join {
        public final String key;
        public String word, reason;
        public boolean allow;             // false forces the stock slow paths (learning/off/disabled)
        public String expectedFp;         // non-null only on probation/verified
        public volatile boolean used;     // set when the preload actually served this join
        public String inputsDigest, propsDigest;

        Join(String key, String word, String reason, boolean allow, String expectedFp) {
            this.key = key; this.word = word; this.reason = reason;
            this.allow = allow; this.expectedFp = expectedFp;
        }

        /**
         * The caller learned mid-join that the preload did not serve the join: the log words
         * switch to learning (unless off) and the preload is no longer allowed.
         */
        public void refuse(String why) {
            allow = false;
            // An "off" word stays "off", so a disabled join is never reported as learning.
            if (!"off".equals(word)) word = "learning";
            reason = "preload not used: " + why;
        }
    }

    public static synchronized Join begin(String key) throws Exception {
        currentKey = key;   // registered before anything can call noteFailure

        // A failure recorded after the previous join disables the key now, before
        // anything else: this join must not run what just broke.
        String late = pendingFailure;
        if (late != null) {
            pendingFailure = null;
            fail(key, late);
            return new Join(key, "off", "disabled for this key: " + late, false, null);
        }

        Rec r = load();
        if (uncleanPrevious) {
            uncleanPrevious = false;
            // This drops the stored stock fingerprint, so the key must be learned again before the
            // preload is allowed. A key already disabled stays disabled.
            if (r == null || !key.equals(r.key) || !DISABLED.equals(r.state)) {
                save(new Rec(key, LEARNING, null, "previous preload session did not end cleanly"));
                return new Join(key, "learning", "previous preload session did not end cleanly",
                        false, null);
            }
        }
        // A record for another key is ignored here, and the join learns; finish then overwrites it
        // with this key.
        if (r != null && key.equals(r.key)) {
            switch (r.state) {
                case PROBATION: return new Join(key, "probation", "preload used; fingerprint check pending",
                        true, r.stockFp);
                case VERIFIED:  return new Join(key, "verified",  "preload used; fingerprint checked every join",
                        true, r.stockFp);
                case DISABLED:  return new Join(key, "off", "disabled for this key: " + r.reason,
                        false, null);
                default:        return new Join(key, "learning", "no stock fingerprint for this key yet",
                        false, null);
            }
        }
        return new Join(key, "learning",
                r == null ? "no stock fingerprint yet (" + lastLoadNote + ")"
                        : "input key changed since the last join: no stock fingerprint for this key",
                false, null);
    }

    public static final class Result {
        /**
         * "recorded" means a stock fingerprint was stored or the key was already disabled; "match"
         * and "MISMATCH" report the comparison.
         */
        public final String check, state, detail;   // check: recorded|match|MISMATCH
        Result(String c, String s, String d) { check = c; state = s; detail = d; }
    }

    public static synchronized Result finish(Join j, String key, String stockFp) throws Exception {
        Rec r = load();

        if (j.used) {   // the preloaded path actually served this join
            // j.key is the key the join began with, and key is the one computed at the end.
            if (!key.equals(j.key)) {
                // Inputs moved during the join: this fingerprint belongs to no recorded key,
                // so record nothing and disable the original key.
                String reason = "input key changed during the join " + s12(j.key) + "->" + s12(key);
                fail(j.key, reason);
                return new Result("MISMATCH", DISABLED, reason);
            }
            // A served join with no learned stock fingerprint for its key cannot be checked, so it
            // is treated as a mismatch.
            if (r == null || !j.key.equals(r.key) || r.stockFp == null) {
                String reason = "no stock fingerprint to compare with";   // fail-safe: can't verify a key we never learned
                fail(j.key, reason);
                return new Result("MISMATCH", DISABLED, reason);
            }
            // A key disabled while this join ran stays disabled and its reason is kept.
            if (DISABLED.equals(r.state)) {
                return new Result("recorded", DISABLED, "already disabled: " + r.reason);
            }
            if (stockFp.equals(r.stockFp)) {
                // Probation is promoted to verified on the first match; a record already verified
                // is not rewritten.
                if (!VERIFIED.equals(r.state)) save(new Rec(j.key, VERIFIED, r.stockFp, "fingerprint match"));
                return new Result("match", VERIFIED, "preload fp " + s12(stockFp) + " == stock fp " + s12(r.stockFp));
            }
            String reason = "fingerprint mismatch " + s12(stockFp) + "!=" + s12(r.stockFp);
            save(new Rec(j.key, DISABLED, r.stockFp, reason));   // a mismatched key is never tried again
            return new Result("MISMATCH", DISABLED, reason);
        }
        // Learning/recorded path.
        if (r != null && key.equals(r.key)) {
            if (DISABLED.equals(r.state)) {
                return new Result("recorded", DISABLED, "stock fp " + s12(stockFp) + " (key stays disabled)");
            }
            // A LEARNING record has a null fingerprint and never matches here, so it falls through
            // to probation.
            if (stockFp.equals(r.stockFp)) {
                return new Result("match", r.state, "stock fp " + s12(stockFp) + " == recorded stock fp");
            }
        }
        // A new or changed key, or a new stock fingerprint for the same key, replaces the record
        // and starts probation.
        save(new Rec(key, PROBATION, stockFp, "stock fingerprint recorded"));
        return new Result("recorded", PROBATION, "stock fp " + s12(stockFp));
    }

    // ---- log words ----------------------------------------------------------------------

    public static String statusLine(String mode, String reason, String key, String fp) {
        return "[ChadBootFast] mp preload status: " + mode + " (" + reason + ") key="
                + (key == null ? "-" : s12(key)) + " fp=" + (fp == null ? "-" : s12(fp));
    }

    /**
     * Prints the line and keeps the last STATUS_LINES status lines in the status file,
     * rewriting it atomically.
     */
    public static synchronized void emit(String line) {
        System.out.println(line);   // best effort with the file: a failure here must never stop the log
        try {
            Path p = statusFile().toPath();
            List<String> lines = new ArrayList<>();
            if (Files.isRegularFile(p)) lines.addAll(Files.readAllLines(p, StandardCharsets.UTF_8));
            lines.add(line);
            while (lines.size() > STATUS_LINES) lines.remove(0);
            atomicWrite(p, String.join("\n", lines) + "\n");
        } catch (Throwable t) {
            System.out.println("[ChadBootFast] mp preload status file not written: " + t);
        }
    }

    public static String offReason() {
        // The off switch is checked first, so it wins even when the on flag is also set.
        if (MpPreload.flag("chad.bootfast.mppreload", "chad-bootfast-mppreload.off", "off"))
            return "off switch: -Dchad.bootfast.mppreload=off or chad-bootfast-mppreload.off";
        if (!MpPreload.flag("chad.bootfast.mppreload", "chad-bootfast-mppreload.on", "on"))
            return "not enabled (default off)";
        // Reaching here means the preload is enabled but was not installed.
        return "not installed: " + Agent.mpState;
    }

    private MpGuard() {}
}

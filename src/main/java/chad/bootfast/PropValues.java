package chad.bootfast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import zombie.core.TilePropertyAliasMap;
import zombie.core.properties.IsoPropertyType;
import zombie.iso.IsoWorld;
import zombie.scripting.ScriptManager;
import zombie.scripting.entity.GameEntityScript;

/**
 * Learns IsoWorld.PropertyValueMap at a stock multiplayer join and seeds it into the boot preload
 * at the next start, so the boot tile property alias map comes out the same as at the join.
 *
 * A seed is only used when it can match: the learned file carries a key (hashes of the game and
 * pzopt classes involved), an aliasSig (a hash of the whole alias map), and the property list,
 * which verify() compares against this session's join snapshot. The learned file lives in the
 * game home unless the chad.bootfast.propvalues.file property names another path.
 */
public final class PropValues {

    static final String MAGIC = "chad-bootfast-propvalues 1";

    /** A learned file's contents: key, alias-map hash and the property list. */
    public static final class Learned {
        public final String key;
        public final String aliasSig;
        public final List<Map.Entry<String, List<String>>> snapshot;

        Learned(String key, String aliasSig, List<Map.Entry<String, List<String>>> snapshot) {
            this.key = key;
            this.aliasSig = aliasSig;
            this.snapshot = snapshot;
        }
    }

    /** The learned set seed() put into the property map, or null. */
    public static volatile Learned seeded;

    /** The outcome of the last seed() or unseed(), for the log and verify(). */
    public static volatile String seedState = "not seeded";

    /** The property map as captured at the join, and the thread that captured it. */
    static volatile List<Map.Entry<String, List<String>>> joinSnapshot;
    /**
     * It is set by captureJoin() and cleared by onGenerated() or afterUsed(). Only a match with
     * the current thread allows learning.
     */
    static volatile Thread joinThread;

    public static volatile String lastLearn = "none";
    public static volatile long generation;

    /** The property map as it was before seed() replaced it, so unseed() can restore it. */
    private static volatile HashMap<String, ArrayList<String>> before;

    private PropValues() { }

    /** The learned-file path: the chad.bootfast.propvalues.file property if set, else the game home. */
    public static File file() {
        String over = System.getProperty("chad.bootfast.propvalues.file", "");
        if (!over.isEmpty()) return new File(over);
        return new File(System.getProperty("user.home", ""),
                "Zomboid" + File.separator + "chad-bootfast-propvalues.txt");
    }

    /** The kill switch: chad.bootfast.mplearn JVM property, else the chad-bootfast-mplearn.off file. */
    public static boolean learnOff() {
        return MpPreload.flag("chad.bootfast.mplearn", "chad-bootfast-mplearn.off", "off");
    }

    /** The property map as (name, ordered values) pairs. */
    public static List<Map.Entry<String, List<String>>> snapshot() {
        List<Map.Entry<String, List<String>>> out = new ArrayList<>();
        for (Map.Entry<String, ArrayList<String>> e : IsoWorld.PropertyValueMap.entrySet()) {
            // Each value list is copied into an immutable list, so later changes to
            // PropertyValueMap (such as afterUsed's clear) do not alter a capture.
            out.add(new AbstractMap.SimpleImmutableEntry<>(e.getKey(), List.copyOf(new ArrayList<>(e.getValue()))));
        }
        return out;
    }

    /** The first difference between two property lists, ignoring entry order; null when equal. */
    public static String snapshotDifference(List<Map.Entry<String, List<String>>> learned,
                                            List<Map.Entry<String, List<String>>> join) {
        // Both lists are sorted by name because the property map is a HashMap with no stable entry
        // order. Value lists are still compared in order.
        return orderedDifference(sorted(learned), sorted(join));
    }

    /** A copy of the list sorted by property name. */
    static List<Map.Entry<String, List<String>>> sorted(List<Map.Entry<String, List<String>>> snap) {
        List<Map.Entry<String, List<String>>> copy = new ArrayList<>(snap);
        copy.sort(Map.Entry.comparingByKey());
        return copy;
    }

    /** The first entry or value list that differs position by position; null when equal. */
    static String orderedDifference(List<Map.Entry<String, List<String>>> a, List<Map.Entry<String, List<String>>> b) {
        int min = Math.min(a.size(), b.size());
        for (int i = 0; i < min; i++) {
            Map.Entry<String, List<String>> ea = a.get(i), eb = b.get(i);
            if (!ea.getKey().equals(eb.getKey())) {
                return "entry #" + i + " is " + eb.getKey() + " now, " + ea.getKey() + " learned";
            }
            if (!ea.getValue().equals(eb.getValue())) {
                return ea.getKey() + " values " + eb.getValue() + " now, " + ea.getValue() + " learned";
            }
        }
        // The first min entries all matched, so the extra entry at index min exists only in the
        // longer list. For example, learned [A, B] against now [A] gives "entry B gone (1 now, 2
        // learned)".
        if (a.size() != b.size()) {
            return (b.size() > min ? "new entry " + b.get(min).getKey()
                    : "entry " + a.get(min).getKey() + " gone")
                    + " (" + b.size() + " now, " + a.size() + " learned)";
        }
        return null;
    }

    /** "N properties (name xK, ...)" for the log lines. */
    static String describe(List<Map.Entry<String, List<String>>> snap) {
        StringBuilder names = new StringBuilder();
        for (Map.Entry<String, List<String>> e : snap) {
            names.append(names.length() == 0 ? "" : ", ").append(e.getKey()).append(" x").append(e.getValue().size());
        }
        return snap.size() + " propert" + (snap.size() == 1 ? "y" : "ies")
                + (snap.isEmpty() ? "" : " (" + names + ")");
    }

    /** A consumer of the alias-map lines. */
    public interface Sink {
        void line(String s) throws Exception;
    }

    /** SHA-256 over the alias-map lines, as hex. */
    public static String aliasSig() throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // Every line ends in "\n", so line boundaries are part of the hash and two different
        // splits of the same text hash differently.
        aliasLines((String s) -> md.update(s.getBytes(StandardCharsets.UTF_8)));
        return hex(md.digest());
    }

    /** The alias map line by line: the property list in order, then the name->id index sorted by name. */
    public static void aliasLines(Sink out) throws Exception {
        TilePropertyAliasMap map = TilePropertyAliasMap.instance;
        ArrayList<TilePropertyAliasMap.TileProperty> props = map.properties;
        for (int i = 0; i < props.size(); i++) {
            TilePropertyAliasMap.TileProperty p = props.get(i);
            out.line("A " + i + " " + p.propertyName + "=" + p.possibleValues + "\n");
        }
        // The name->id index is hashed through a TreeMap, so the hash does not depend on the
        // source map's iteration order. The property list keeps its own order because its index is
        // the id.
        for (Map.Entry<String, Integer> e : new TreeMap<>(map.propertyToId).entrySet()) {
            out.line("AK " + e.getKey() + "=" + e.getValue() + "\n");
        }
    }

    /** Compares the alias map's entity-script values with the registered entity scripts; null when equal. */
    public static String entityDifference() {
        TilePropertyAliasMap map = TilePropertyAliasMap.instance;
        int idx = map.getIDFromPropertyName(IsoPropertyType.lookupOrDefaultStr(IsoPropertyType.ENTITY_SCRIPT_NAME.getName()));
        // The id is used below as an index into the property list, so it is range-checked first.
        if (idx < 0 || idx >= map.properties.size()) return "alias map has no entity-script property";
        List<String> live = new ArrayList<>();
        for (GameEntityScript s : ScriptManager.instance.getAllGameEntities()) {
            live.add(s.getName());
        }
        List<String> built = map.properties.get(idx).possibleValues;
        // The comparison is ordered: the same names in a different order count as a difference.
        if (!built.equals(live)) {
            return "entity scripts differ from the menu (" + built.size() + " at boot, " + live.size() + " now)";
        }
        return null;
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // %02x prints a negative byte as its unsigned value, so every byte is two digits and a
        // SHA-256 is 64 characters.
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** Fingerprint of the game and pzopt classes the property values depend on. */
    public static String key() {
        return "IsoWorld " + Agent.sha256("zombie/iso/IsoWorld.class")
                + ", TilePropertyAliasMap " + Agent.sha256("zombie/core/TilePropertyAliasMap.class")
                + ", TileDefPreload " + Agent.sha256("pzopt/TileDefPreload.class");
    }

    /** The learned file's escape for names and values (backslashes, tabs and line breaks). */
    static String esc(String s) {
        // Backslashes are doubled first, so the backslashes added for tabs and line breaks are not
        // doubled again. Tab and newline are the file's field and line separators. For example,
        // "a<tab>b" becomes "a\tb".
        return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
    }

    static String unesc(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') { out.append(c); continue; }
            // A lone backslash at the end of a field is rejected rather than dropped.
            if (++i >= s.length()) throw new IllegalArgumentException("dangling escape");
            char n = s.charAt(i);
            char decoded;
            if (n == 't') decoded = '\t';
            else if (n == 'n') decoded = '\n';
            else if (n == 'r') decoded = '\r';
            else if (n == '\\') decoded = '\\';
            else decoded = bad(n);
            out.append(decoded);
        }
        return out.toString();
    }

    /** Throws for an unknown escape; typed as char so it fits the decoder's branches. */
    static char bad(char n) { throw new IllegalArgumentException("bad escape \\" + n); }

    /** The learned file as text: magic, key, aliasSig, one line per property, then a SHA-256 of the body. */
    public static String format(Learned learned) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append(MAGIC).append('\n');
        sb.append("key\t").append(esc(learned.key)).append('\n');
        sb.append("alias\t").append(learned.aliasSig).append('\n');
        for (Map.Entry<String, List<String>> e : learned.snapshot) {
            sb.append("p\t").append(esc(e.getKey()));
            for (String v : e.getValue()) sb.append('\t').append(esc(v));
            sb.append('\n');
        }
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        String body = sb.toString();
        // The checksum covers everything up to, but not including, the sha256 line itself.
        return body + "sha256\t" + hex(md.digest(body.getBytes(StandardCharsets.UTF_8))) + "\n";
    }

    /** Parses and checks a learned file; throws IllegalStateException with a short reason when it is not one. */
    public static Learned read(File file) throws Exception {
        if (!file.isFile()) throw new IllegalStateException("no learned file " + file);
        String text = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        // lastIndexOf, because a property value of "sha256" followed by the field tab also
        // contains "sha256\t"; the checksum trailer is always the last such text.
        int split = text.lastIndexOf("sha256\t");
        if (split < 0 || !text.endsWith("\n")) throw new IllegalStateException("learned file is truncated");
        String body = text.substring(0, split);
        // The 7 is the length of "sha256\t", and the final character dropped is the trailing
        // newline.
        String digest = text.substring(split + 7, text.length() - 1);
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        if (!hex(md.digest(body.getBytes(StandardCharsets.UTF_8))).equals(digest)) {
            throw new IllegalStateException("learned file checksum mismatch (corrupt)");
        }
        // The limit of -1 keeps trailing empty strings. A body always ends in "\n", so a file with
        // no properties splits into magic, key, alias and one empty string: 4 elements, the
        // minimum accepted.
        String[] lines = body.split("\n", -1);
        if (lines.length < 4 || !MAGIC.equals(lines[0])) {
            throw new IllegalStateException("learned file has an unknown format");
        }
        if (!lines[1].startsWith("key\t") || !lines[2].startsWith("alias\t")) {
            throw new IllegalStateException("learned file header is bad");
        }
        // The key is escaped in the file, while the alias hash is hex and is stored as written.
        String key = unesc(lines[1].substring(4));
        String aliasSig = lines[2].substring(6);
        List<Map.Entry<String, List<String>>> snapshot = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (int i = 3; i < lines.length; i++) {
            // Only the final empty element is skipped. An empty line anywhere else splits to one
            // part and is rejected below.
            if (lines[i].isEmpty() && i == lines.length - 1) break; // the trailing newline's tail
            String[] parts = lines[i].split("\t", -1);
            // "p" with a name and no values is a valid property with an empty value list. A bare
            // "p" is not.
            if (parts.length < 2 || !"p".equals(parts[0])) {
                throw new IllegalStateException("learned file line " + (i + 1) + " is bad");
            }
            List<String> values = new ArrayList<>();
            for (int j = 2; j < parts.length; j++) values.add(unesc(parts[j]));
            String name = unesc(parts[1]);
            // A repeated name would collapse into one map entry when seeded, so the file is
            // rejected instead.
            if (!seen.add(name)) throw new IllegalStateException("learned file repeats " + name);
            snapshot.add(new AbstractMap.SimpleImmutableEntry<>(name, List.copyOf(values)));
        }
        return new Learned(key, aliasSig, snapshot);
    }

    /**
     * Writes the learned file through a temporary file and a move. An unchanged file is not
     * rewritten.
     */
    static void write(File file, Learned learned) throws Exception {
        String text = format(learned);
        Path path = file.getAbsoluteFile().toPath();
        // An identical file is left untouched, so its timestamp only changes when the content
        // does.
        if (Files.exists(path) && text.equals(Files.readString(path, StandardCharsets.UTF_8))) return;
        Files.createDirectories(path.getParent());
        Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
        Files.writeString(tmp, text, StandardCharsets.UTF_8);
        try {
            // With an atomic move, a reader sees either the old file or the whole new one. The
            // plain move below is the fallback where the file system cannot do that.
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Replaces the property map with the learned set if the learned file exists and its key matches. */
    public static void seed() {
        // These are cleared first, so any early return leaves nothing for unseed() to restore or
        // verify() to accept.
        seeded = null;
        before = null;
        Learned learned;
        try {
            learned = read(file());
        } catch (Throwable t) {
            // IllegalStateException is read()'s own "not a usable learned file" reason and is only
            // logged. Anything else is reported as a failure.
            if (!(t instanceof IllegalStateException)) MpGuard.noteFailure("read learned file", t);
            seedState = "not seeded: " + t.getMessage();
            MpPreload.log("mp tile preload: boot property values " + seedState
                    + " (multiplayer joins load tile definitions as stock and learn)");
            return;
        }
        String now = key();
        // The key names class hashes, so a changed game or pzopt class discards the learned set.
        if (!now.equals(learned.key)) {
            seedState = "not seeded: learned with other game/pzopt classes";
            MpPreload.log("mp tile preload: boot property values " + seedState
                    + " (learned " + learned.key + "; now " + now + ")");
            return;
        }
        HashMap<String, ArrayList<String>> map = IsoWorld.PropertyValueMap;
        // This copy is what unseed() puts back. The learned entries go in as fresh ArrayLists, so
        // they do not share lists with the Learned object.
        before = new HashMap<>(map);
        map.clear();
        for (Map.Entry<String, List<String>> e : learned.snapshot) {
            map.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
        seeded = learned;
        seedState = "seeded " + describe(learned.snapshot);
        MpPreload.log("mp tile preload: boot property values " + seedState
                + " learned at the last stock multiplayer join"
                + (before.isEmpty() ? "" : " (replaced " + before.size() + " menu entries)"));
    }

    /** Restores the property map seed() replaced, when the preload did not start. */
    public static void unseed() {
        HashMap<String, ArrayList<String>> prior = PropValues.before;
        // This does nothing unless seed() replaced the map and it has not been restored already.
        if (seeded == null || prior == null) return;
        IsoWorld.PropertyValueMap.clear();
        IsoWorld.PropertyValueMap.putAll(prior);
        seeded = null;
        PropValues.before = null;
        seedState = "not seeded: the preload did not start";
    }

    /** Captures the property map at the join and marks the current thread as the join's. */
    public static void captureJoin() {
        joinSnapshot = snapshot();
        // Only onGenerated() running on this same thread learns from this capture.
        joinThread = Thread.currentThread();
    }

    /**
     * Checks that the join snapshot equals the learned set, waits up to 60 s for {@code thread}
     * when given, then checks the alias map against the learned hash and the entity scripts.
     * Returns null when all match, or the first problem.
     */
    public static String verify(Thread thread) {
        Learned learned = seeded;
        if (learned == null) return "boot tile property values were not seeded (" + seedState + ")";
        List<Map.Entry<String, List<String>>> join = joinSnapshot;
        if (join == null) return "no join snapshot of the tile property values";
        // The snapshot is compared before waiting on the thread, so a mismatch returns without the
        // up-to-60 s join.
        String diff = snapshotDifference(learned.snapshot, join);
        if (diff != null) return "mod-added tile property values differ from the learned set: " + diff;
        if (thread != null) {
            // The interrupt flag is set again so callers still see the interrupt.
            try { thread.join(60000); } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return "interrupted";
            }
            // While the preload runs, the alias map may be incomplete, so its hash is not checked.
            if (thread.isAlive()) return "boot preload still running after 60 s";
        }
        try {
            String boot = aliasSig();
            if (!boot.equals(learned.aliasSig)) {
                return "boot property alias map " + boot.substring(0, 12)
                        + " differs from the last stock join's " + learned.aliasSig.substring(0, 12);
            }
            String entity = entityDifference();
            if (entity != null) return entity;
            MpPreload.log("mp tile preload: mod-added tile property values match the learned set ("
                    + describe(join) + "); boot alias map " + boot.substring(0, 12) + " = last stock join's");
            return null;
        } catch (Throwable t) {
            return "alias map check failed (" + t + ")";
        }
    }

    /**
     * Bumps the generation, and on the thread that captured the join writes the join snapshot
     * and the current alias-map hash to the learned file, unless learning is switched off.
     */
    public static void onGenerated() {
        // The generation counts every call, on any thread. Learning below happens only on the join
        // thread.
        generation++;
        if (Thread.currentThread() != joinThread) return;
        List<Map.Entry<String, List<String>>> join = joinSnapshot;
        // The join mark is used once.
        joinThread = null;
        if (join == null || learnOff()) return;
        try {
            Learned fresh = new Learned(key(), aliasSig(), join);
            Learned existed = null;
            // The previous file is read only to tell "unchanged" from "learned". An unreadable or
            // missing file counts as changed.
            try { existed = read(file()); } catch (Throwable ignore) { }
            write(file(), fresh);
            boolean unchanged = existed != null && existed.key.equals(fresh.key)
                    && existed.aliasSig.equals(fresh.aliasSig)
                    && snapshotDifference(existed.snapshot, join) == null;
            lastLearn = (unchanged ? "unchanged " : "learned ") + describe(join)
                    + ", alias map " + fresh.aliasSig.substring(0, 12);
            MpPreload.log("mp tile preload: stock join " + lastLearn
                    + (unchanged ? "" : "; the next boot seeds them into the preload")
                    + " (" + file() + ")");
        } catch (Throwable t) {
            lastLearn = "failed (" + t + ")";
            MpPreload.log("mp tile preload: could not learn the tile property values: " + t);
            MpGuard.noteFailure("learn", t);
        }
    }

    /** Clears the property map, as stock tile loading does, and ends the join window. */
    public static void afterUsed() {
        int cleared = IsoWorld.PropertyValueMap.size();
        IsoWorld.PropertyValueMap.clear();
        // This also ends the join window, so a later onGenerated() on the join thread writes
        // nothing.
        joinThread = null;
        if (cleared > 0) {
            MpPreload.log("mp tile preload: cleared " + cleared
                    + " mod-added PropertyValueMap entries, as stock tile loading does");
        }
    }
}

package chad.joinprof;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Map a game file path to the mod that owns it:
 *  - "/mods/<name>/..." -> the id declared in that folder's mod.info, else the
 *    folder name.
 *  - "/mods/<name>/<version>/..." -> the version folder's mod.info is tried first.
 *  - "/media/" (and paths under a base-game install) -> "base game".
 *  - anything else -> the hint if given, else "other".
 */
public final class PathMapper {
    public static final String BASE = "base game";
    /** Fallback for paths no mod root claims. */
    public static final String OTHER = "other";

    /** Injected so the mapper can be used without a real /mods tree. */
    public interface Reader { String read(String absMetaPath); }

    /**
     * Matches dotted digit folders such as "42" or "41.78", but not "v42" or "42.".
     */
    private static final Pattern VERSION = Pattern.compile("^\\d+(\\.\\d+)*$");
    /**
     * Takes the first line of the form id = value and trims the spaces around the value, so "  id
     * = Foo  " gives "Foo". The key is case-sensitive; an id line with no value does not count.
     */
    private static final Pattern ID_LINE = Pattern.compile("(?m)^\\s*id\\s*=\\h*(\\S.*?)\\s*$");

    private final Reader reader;
    /**
     * Keyed by mod root as written. A folder-name fallback is cached too, so each root is read at
     * most once per mapper.
     */
    private final Map<String, String> idCache = new HashMap<>();
    public int reads = 0; // mod.info lookups per mod root

    public PathMapper() { this(PathMapper::readFromDisk); }
    public PathMapper(Reader reader) { this.reader = reader; }

    // Fail-safe: any IO error is "no info", never an exception into the game.
    static String readFromDisk(String absMetaPath) {
        try {
            Path p = Path.of(absMetaPath);
            // A missing path or one that is not a regular file also reads as null.
            return Files.isRegularFile(p) ? Files.readString(p) : null;
        } catch (Throwable t) {
            return null;
        }
    }

    public static String norm(String p) {
        return p.replace('\\', '/');
    }

    /** Owning mod id for a path. */
    public synchronized String modOf(String rawPath, String hint) {
        // Synchronized because idCache and reads are shared. An empty hint counts as none.
        String fallback = hint != null && !hint.isEmpty() ? hint : OTHER;
        if (rawPath == null || rawPath.isEmpty()) {
            return fallback;
        }
        String p = norm(rawPath);
        String lower = p.toLowerCase(Locale.ROOT);
        // A path starting with "mods/" or containing "/mods/" is a mod path. The first match is
        // used: it is found case-insensitively and cut from the original path.
        int i = lower.startsWith("mods/") ? 0 : lower.indexOf("/mods/");
        if (i >= 0) {
            int nameStart = i == 0 && lower.startsWith("mods/") ? "mods/".length() : i + "/mods/".length();
            // e.g. "/g/mods/Foo/42/media/a.lua" gives mod "Foo", root "/g/mods/Foo" and version
            // "42".
            int slash = p.indexOf('/', nameStart);
            String modName = slash < 0 ? p.substring(nameStart) : p.substring(nameStart, slash);
            // An empty name, as in "/mods//x", falls through to the base-game checks.
            if (!modName.isEmpty()) {
                String root = p.substring(0, nameStart) + modName;
                // a version subfolder right below the mod root is tried first
                String version = null;
                if (slash >= 0) {
                    int nextSlash = p.indexOf('/', slash + 1);
                    String sub = nextSlash < 0 ? p.substring(slash + 1) : p.substring(slash + 1, nextSlash);
                    if (VERSION.matcher(sub).matches()) version = sub;
                }
                // The cache key ignores the version, so the first path seen for a root decides its
                // id.
                return idOf(root, modName, version);
            }
        }
        // Checked after the mods test, so mods inside an install folder still map to their mod.
        if (lower.startsWith("media/") || lower.contains("projectzomboid/media/")
                || lower.contains("/steamapps/common/projectzomboid/")) {
            return BASE;
        }
        return fallback;
    }

    // one mod.info lookup per mod root, memoized
    private String idOf(String root, String modName, String version) {
        String cached = idCache.get(root);
        if (cached != null) return cached;
        // Counts cache misses only.
        reads++;
        String[] candidates = {
            version != null ? root + "/" + version + "/mod.info" : null,
            root + "/mod.info",
            root + "/common/mod.info",
            root + "/42/mod.info",
        };
        String id = null;
        // Candidates are tried in order. A file without an id line is skipped rather than ending
        // the search.
        for (String c : candidates) {
            if (c == null) continue;
            String content = reader.read(c);
            if (content == null) continue;
            Matcher m = ID_LINE.matcher(content);
            if (m.find()) { id = m.group(1); break; }
        }
        // With no id anywhere, the folder name is used.
        if (id == null || id.isEmpty()) id = modName;
        idCache.put(root, id);
        return id;
    }
}

// Stand-in for the game's class: only the members the chad agents use.
package pzopt;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;

/** Compiled Lua files by key(bare file name, source); an entry is a Prototype or a Future of one. */
public class LuaPrecompiler {
    static ConcurrentMap<String, Object> cache = new ConcurrentHashMap<>();
    static boolean started;

    static String key(String name, String src) {
        return name + "#" + src.length() + "#" + src.hashCode();
    }

    static boolean enabled() {
        return Overrides.enabled();
    }

    public static void start() {
        started = true;
    }

    /**
     * The cached Prototype for a file, or null when the caller must compile it. The bare name is taken
     * after the last '/' only, so a path with '\' separators misses.
     */
    public static Object lookup(String path, String src) {
        Object e = cache.get(key(path.substring(path.lastIndexOf('/') + 1), src));
        if (!(e instanceof Future<?> f)) return e;
        try {
            return f.isDone() ? f.get() : null;
        } catch (Exception x) {
            return null;
        }
    }
}

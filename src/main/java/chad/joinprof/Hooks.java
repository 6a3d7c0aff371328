package chad.joinprof;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.Prototype;

import zombie.scripting.ScriptManager;

/**
 * Static entry points called from instrumented game code. The begin-style
 * hooks return a token for Recorder.end, or 0 when nothing was recorded.
 */
public final class Hooks {
    static {
        // Lua prototypes are labeled "file:firstLine name", with the file as hint
        Recorder.labeler = o -> {
            // Returns {label, hint}: a prototype with filename "a.lua", first line 12 and name "f"
            // gives "a.lua:12 f" with hint "a.lua". Without a line table the line is -1.
            if (o instanceof Prototype) {
                Prototype p = (Prototype) o;
                String fn = p.filename != null ? p.filename : p.file;
                int line = (p.lines != null && p.lines.length > 0) ? p.lines[0] : -1;
                return new String[]{(fn == null ? "?" : fn) + ":" + line + (p.name != null ? " " + p.name : ""), fn};
            }
            // Any other key is labeled by its string form, with an empty hint.
            return new String[]{String.valueOf(o), ""};
        };
    }

    private Hooks() {}

    // -- Lua functions ---------------------------------------------------
    public static int lua(String name) {
        return Recorder.begin("lua", name, null, "");
    }

    // Lua event handlers aggregate per prototype and event name.
    public static int event(Object callable, String eventName) {
        // Callables that are not closures are not timed, and the 0 token makes Recorder.end a
        // no-op.
        if (!(callable instanceof LuaClosure)) {
            return 0;
        }
        Prototype p = ((LuaClosure) callable).prototype;
        return p == null ? 0 : Recorder.beginAgg("event", p, eventName == null ? "?" : eventName);
    }

    // -- Java-side event objects ------------------------------------------
    // Aggregated per event class and the object's "name" field.
    public static int stockEvent(Object event) {
        // A missing or unreadable name field becomes the string "null", so such events share one
        // aggregate per class. The event must be non-null.
        String name = String.valueOf(fieldValue(event, "name"));
        return Recorder.beginAgg("event", event.getClass(), name);
    }

    // -- Script files (ScriptManager) -------------------------------------
    public static int script(String path) {
        // Checked before touching ScriptManager, so nothing is queried once recording has stopped.
        if (!Recorder.active) {
            return 0;
        }
        // Prefer the absolute path of the file being loaded when it ends with
        // the given path, and pass the loading mod as the hint.
        String abs = path;
        String runningMod = null;
        try {
            runningMod = ScriptManager.getCurrentLoadFileMod();
            String loadFileAbsPath = ScriptManager.getCurrentLoadFileAbsPath();
            // Both sides are normalized so backslash and slash separators still match, e.g.
            // "C:\g\media\a.txt" ends with "media/a.txt".
            if (loadFileAbsPath != null && path != null && PathMapper.norm(loadFileAbsPath).endsWith(PathMapper.norm(path))) {
                abs = loadFileAbsPath;
            }
        } catch (Throwable ignore) {}
        return Recorder.begin("script", abs, runningMod, "");
    }

    // -- Asset load tasks -------------------------------------------------
    // Field lookups are resolved once per concrete task class.
    private static final ClassValue<Extractor> EXTRACTORS = new ClassValue<>() {
        @Override
        protected Extractor computeValue(Class<?> c) {
            Extractor x = new Extractor();
            String cn = c.getName();
            // Simple class name with known prefixes stripped, e.g. "x.FileTask_Foo" gives "Foo".
            x.type = cn.substring(cn.lastIndexOf('.') + 1)
                .replace("FileTask_", "")
                .replace("AiSceneAssetManager$", "")
                .replace("TexCompress$Task", "TexCompress");
            Field packName = find(c, "packName");
            Field pack = find(c, "pack");
            // packName wins over pack and imageName over page, and path falls back to key.
            x.pack = (packName != null) ? packName : pack;
            Field imageName = find(c, "imageName");
            Field page = find(c, "page");
            x.page = (imageName != null) ? imageName : page;
            x.fileName = find(c, "fileName");
            x.filename = find(c, "filename");
            x.path = find(c, "path");
            if (x.path == null) {
                x.path = find(c, "key");
            }
            return x;
        }
    };

    private static final class Extractor {
        Field pack, page, fileName, filename, path;
        String type;
    }

    static Field find(Class<?> c, String name) {
        // Walks up to but not including Object, and the nearest declaration wins. A field that is
        // missing, or cannot be made accessible, at one level falls through to the superclass.
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (Throwable ignore) {}
        }
        return null;
    }

    static Object fieldValue(Object obj, String name) {
        // obj must be non-null.
        Field f = find(obj.getClass(), name);
        try {
            return f == null ? null : f.get(obj);
        } catch (Throwable t) {
            return null;
        }
    }

    // Returns the field's value as a string, or null when the field is
    // missing, null or unreadable.
    static String get(Field f, Object obj) {
        try {
            Object v = f == null ? null : f.get(obj);
            return v == null ? null : v.toString();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Order: "pack:<pack>/<page>" when both are set (Recorder.collect parses this prefix). Next
     * comes page alone if the class declares no pack or file-name fields, then the first non-null
     * of fileName, filename and path, then page, then the class name.
     */
    public static String taskName(Object task) {
        Extractor x = EXTRACTORS.get(task.getClass());
        String pack = get(x.pack, task);
        String page = get(x.page, task);
        if (pack != null && page != null) {
            return "pack:" + pack + "/" + page;
        }
        if (page != null && x.pack == null && x.fileName == null && x.filename == null) {
            return page;
        }
        for (Field f : new Field[]{x.fileName, x.filename, x.path}) {
            String s = get(f, task);
            if (s != null) {
                return s;
            }
        }
        return (page != null) ? page : task.getClass().getName();
    }

    public static int asset(Object task) {
        // Returning early also skips the reflective name lookup while recording is off.
        if (!Recorder.active) {
            return 0;
        }
        Extractor x = EXTRACTORS.get(task.getClass());
        return Recorder.begin("asset", taskName(task), null, x.type);
    }

    public static String taskType(Class<?> c) {
        return EXTRACTORS.get(c).type;
    }

    // -- AnimNode parse ---------------------------------------------------
    // Counts parsed nodes and the threads parsing them, and samples the time
    // to read the first byte of the node's file.
    public static final AtomicInteger ANIM_NODE_COUNT = new AtomicInteger();
    public static final AtomicLong ANIM_NODE_TOTAL_NS = new AtomicLong();
    public static final AtomicLong ANIM_NODE_IO_NS = new AtomicLong();      // sum of sampled first-byte read times
    public static final AtomicInteger ANIM_NODE_IO_SAMPLES = new AtomicInteger();
    public static final Set<String> ANIM_NODE_THREADS = Collections.synchronizedSet(new LinkedHashSet<String>()); // parser thread(s)

    public static int animNodeEnter(String path) {
        if (!Recorder.active) {
            return 0;
        }
        ANIM_NODE_THREADS.add(Thread.currentThread().getName());
        // The count advances for every node, sampled or not.
        int n = ANIM_NODE_COUNT.incrementAndGet();
        // sample the first 50 nodes, then every 10th
        if (path != null && (n <= 50 || n % 10 == 0)) {
            // The probe read runs before Recorder.begin, so its time is not part of the node's
            // frame. A missing or unreadable file just skips the sample.
            try {
                long t0 = System.nanoTime();
                try (FileInputStream in = new FileInputStream(path)) {
                    in.read();
                }
                ANIM_NODE_IO_NS.addAndGet(System.nanoTime() - t0);
                ANIM_NODE_IO_SAMPLES.incrementAndGet();
            } catch (Throwable ignore) {
            }
        }
        return Recorder.begin("animnode", path, "base game", "AnimNode.Parse");
    }

    /**
     * path is not used; idx is the token returned by animNodeEnter.
     */
    public static void animNodeExit(int idx, String path) {
        Recorder.end(idx);
    }

    // -- Lua precompile cache ---------------------------------------------
    // Hits and misses are only counted. Misses whose path contains a
    // backslash are counted separately, keeping up to 10 distinct samples.
    public static final AtomicInteger LUA_CACHE_HITS = new AtomicInteger();
    public static final AtomicInteger LUA_CACHE_MISSES = new AtomicInteger();
    public static final AtomicInteger LUA_CACHE_BACKSLASH_MISSES = new AtomicInteger();
    public static final List<String> LUA_CACHE_SAMPLE_MISSES = Collections.synchronizedList(new ArrayList<String>());

    public static void luaPrecompileEnter(String path, String source) {
        // Nothing is recorded on entry; hits and misses are counted on exit.
    }

    public static void luaPrecompileExit(String path, String source, Object registered) {
        if (!Recorder.active) {
            return;
        }
        if (registered != null) {
            LUA_CACHE_HITS.incrementAndGet();
        } else {
            LUA_CACHE_MISSES.incrementAndGet();
            if (path != null && path.indexOf('\\') >= 0) {
                LUA_CACHE_BACKSLASH_MISSES.incrementAndGet();
                synchronized (LUA_CACHE_SAMPLE_MISSES) {
                    if (LUA_CACHE_SAMPLE_MISSES.size() < 10 && !LUA_CACHE_SAMPLE_MISSES.contains(path)) {
                        LUA_CACHE_SAMPLE_MISSES.add(path);
                    }
                }
            }
        }
    }

    // Resets all diagnostic counters.
    public static void resetDiagnostics() {
        ANIM_NODE_COUNT.set(0);
        ANIM_NODE_TOTAL_NS.set(0);
        ANIM_NODE_IO_NS.set(0);
        ANIM_NODE_IO_SAMPLES.set(0);
        ANIM_NODE_THREADS.clear();
        LUA_CACHE_HITS.set(0);
        LUA_CACHE_MISSES.set(0);
        LUA_CACHE_BACKSLASH_MISSES.set(0);
        LUA_CACHE_SAMPLE_MISSES.clear();
    }
}
